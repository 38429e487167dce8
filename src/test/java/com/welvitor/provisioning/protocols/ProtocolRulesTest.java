/*
 * Unit tests of the protocol classes, run without a service. Each test builds a protocol object on
 * a fresh InteriorParams, assigns config and calls init before use. It then checks framing, reply
 * parsing, service-option lists or const escapes.
 */
package com.welvitor.provisioning.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.welvitor.provisioning.common.InteriorParams;

/** The rules of the AAA, eMML and CDMA plug-ins and the templates of every NE: framing, service options, consts. */
public class ProtocolRulesTest
{
	@Test
	public void aaaFrameAfterStrayBytesIsTakenWhole()
	{
		// head, node, filler, time, 16 + 2 filler, command at 46, body length at 52, body at 56
		byte[] frame = ("MHF00000" + "201" + "118" + "20261212120000" + "000000000000000000" + "ADDUSR" + "0008"
				+ "RTCODE=0").getBytes();
		// Two zero bytes ahead of the frame stand in for stray input. checkPkt is expected to
		// consume all of buf and to write only the frame to out.
		byte[] buf = new byte[2 + frame.length];
		System.arraycopy(frame, 0, buf, 2, frame.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(buf.length, new ProtoZXAAA().checkPkt(out, buf));
		assertArrayEquals(frame, out.toByteArray());
	}

	@Test
	public void aaaHeartbeatAndReplyWithoutDescription()
	{
		InteriorParams config = new InteriorParams();
		ProtoZXAAA aaa = new ProtoZXAAA();
		aaa.config = config;
		aaa.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// no build_ template: the frame is made from the empty command, a header alone
		assertEquals(56, aaa.buildPkt(out, null, "hbhb", config));
		assertEquals("      0000", new String(out.toByteArray(), 46, 10));

		aaa.parseData("RTCODE=3001".getBytes(), "add_usr", config);
		assertEquals("3001", config.BackParams.get("retn"));
	}

	@Test
	public void emmlAndTemplateSetsEveryPairOfASuccessfulReply()
	{
		InteriorParams config = new InteriorParams();
		// The template copies reply fields into config keys. {imsi} and {class} take the IMSI and
		// CLASS values of the parsed reply.
		config.setConfig("tmpls.qry_sub_and_", "imsi_saved={imsi},class_saved={class}");
		ProtoHLReMML emml = new ProtoHLReMML();
		emml.config = config;
		emml.init();
		emml.parseData("RETN=0,DESC=ok,IMSI=460001234500051,CLASS=GOLD;".getBytes(), "qry_sub", config);
		assertEquals("460001234500051", config.getStr("imsi_saved"));
		assertEquals("GOLD", config.getStr("class_saved"));
	}

	@Test
	public void cdmaServiceOptionsAreAddedToTheExistingList()
	{
		InteriorParams params = new InteriorParams();
		// Byte 0 holds the count, and each option takes two bytes from byte 1 on, so 4 sits at
		// byte 1 and 5 at byte 3. Adding 13 is expected to put it at byte 5 and raise the count
		// from 2 to 3.
		byte[] existing = new byte[81];
		existing[0] = 2;
		existing[1] = 4;
		existing[3] = 5;
		params.put("tservoptlist", existing);
		params.put("servopts_add", "13");
		ProtoZXCMA300 cdma = new ProtoZXCMA300();
		cdma.config = params;
		cdma.init();
		cdma.fmtData(new ByteArrayOutputStream(), "230145", params);
		byte[] list = (byte[]) params.get("tservoptlist");
		assertEquals(3, list[0]);
		assertEquals(13, list[5]);
		assertEquals(5, list[3]);
	}

	@Test
	public void constsEscapesGiveTheirCharacters()
	{
		InteriorParams config = new InteriorParams();
		// #13#10 gives characters by decimal code and #$0D#$0A by hex code. init stores the
		// results under vars.* with the same names.
		config.setConfig("consts.crlf", "#13#10");
		config.setConfig("consts.hex", "#$0D#$0A");
		ProtoZXAAA aaa = new ProtoZXAAA();
		aaa.config = config;
		aaa.init();
		assertEquals("\r\n", config.getStr("vars.crlf"));
		assertEquals("\r\n", config.getStr("vars.hex"));
	}
}
