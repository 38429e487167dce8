/*
 * Starts the service from SA.xml with stubs for an eMML HLR, an AAA, a CDMA HLR and a voicemail
 * system, and sends orders to each through SynReq. startService waits until each of the four NE
 * threads reports net state 2 and NE state 0 before any test runs. The tests then compare the
 * replies with what each stub last received.
 */
package com.welvitor.provisioning.protocols;

import static com.welvitor.provisioning.ServiceHarness.call;
import static com.welvitor.provisioning.ServiceHarness.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import netstub.NetworkElementStub;
import netstub.VoicemailStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.provcore.NetworkElementThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/** The shipped SA.xml's eMML HLR, AAA, CDMA HLR and voicemail NEs answer through SynReq. */
public class OtherNetworkElementsTest
{
	private static NetworkElementStub emml = new NetworkElementStub("emml", 7002, "prov", "prov123");
	/**
	 * These stubs are given null user and password, so they are started with no login credentials.
	 */
	private static NetworkElementStub aaa = new NetworkElementStub("aaa", 7003, null, null);
	private static NetworkElementStub cdma = new NetworkElementStub("cdma", 7004, null, null);
	private static VoicemailStub vms = new VoicemailStub(7005);

	@BeforeClass
	public static void startService() throws Exception
	{
		emml.start();
		aaa.start();
		cdma.start();
		vms.start();
		ServiceHarness.start("SA.xml");
		for (final String ne : new String[] { "hlr2", "aaa1", "cdma1", "vms1" })
			assertTrue(ne, ServiceHarness.waitFor(30000, new Callable<Boolean>() {
				public Boolean call()
				{
					NetworkElementThread t = (NetworkElementThread) ProvisioningRun.getInstance().getMainControlThread()
							.getNeInsList().get(ne);
					// Net state 2 is CONNECTED in NetState. If the NE is not configured, t is
					// null, and the wait fails with a NullPointerException.
					return t.getNetState() == 2 && t.getNeState() == 0;
				}
			}));
	}

	@AfterClass
	public static void stopStubs()
	{
		emml.stop();
		aaa.stop();
		cdma.stop();
		vms.stop();
	}

	/**
	 * Builds an order from event, ne_id and pairs read as key, value, key, value. An odd count
	 * makes pairs[i + 1] run past the end and throw.
	 */
	private static Hashtable order(String event, String ne, String... pairs)
	{
		Hashtable ht = new Hashtable();
		ht.put("event", event);
		ht.put("ne_id", ne);
		for (int i = 0; i < pairs.length; i += 2)
			ht.put(pairs[i], pairs[i + 1]);
		return ht;
	}

	private static String last(List<String> received)
	{
		// Returns the stub's latest message. It throws if the stub has received nothing.
		return received.get(received.size() - 1);
	}

	@Test
	public void emmlAddIgnoredErrorAndServiceRights() throws Exception
	{
		assertEquals("0", fields(call("add_sub:ne_id=hlr2,msisdn=8613900000011,imsi=460001234500011", 30000)).get("retn"));
		assertEquals("3001", fields(call("add_sub:ne_id=hlr2,msisdn=8613900000011,imsi=460001234500011", 30000)).get("retn"));
		// 3002 (no such subscriber) is listed in _ignoreerror
		assertEquals("0", fields(call("del_sub:ne_id=hlr2,msisdn=8613900000099", 30000)).get("retn"));
		assertEquals("DEL SUB:MSISDN=8613900000099;", last(emml.received()));

		// servarea_id 12,13 with srvoptlst 1 is expected to become one SRVRGTLST entry per area,
		// joined by &.
		Hashtable r = call(order("modisa", "hlr2", "msisdn", "8613900000011", "servarea_id", "12,13", "srvoptlst", "1"), 30000);
		assertEquals(r.toString(), "0", r.get("retn"));
		assertEquals("MOD SUB:MSISDN=8613900000011,SRVRGTLST=12-0-100000000000000000&13-0-100000000000000000;",
				last(emml.received()));
	}

	@Test
	public void aaaAddAndError() throws Exception
	{
		Hashtable r = fields(call("add_usr:ne_id=aaa1,msisdn=8613900000021,password=pw21", 30000));
		assertEquals(r.toString(), "0", r.get("retn"));
		assertEquals("ADDUSR MSISDN=8613900000021\tPASSWORD=pw21", last(aaa.received()));
		r = fields(call("add_usr:ne_id=aaa1,msisdn=8613900000021,password=pw21", 30000));
		assertEquals(r.toString(), "3001", r.get("retn"));
		assertEquals("Subscriber already exists", r.get("desc"));

		// the AAA needs no login: after a dropped connection it takes orders again
		final NetworkElementThread ne = (NetworkElementThread) ProvisioningRun.getInstance().getMainControlThread()
				.getNeInsList().get("aaa1");
		// Drops the stub's sockets, then waits first for the thread to leave state 2 and then for
		// it to return to state 2 unaided. Up to 60 s is allowed for the reconnect.
		aaa.dropConnections();
		assertTrue(ServiceHarness.waitFor(10000, () -> ne.getNetState() != 2));
		assertTrue(ServiceHarness.waitFor(60000, () -> ne.getNetState() == 2 && ne.getNeState() == 0));
		assertEquals("0", fields(call("add_usr:ne_id=aaa1,msisdn=8613900000022,password=pw22", 30000)).get("retn"));
	}

	@Test
	public void cdmaAddWithServiceAreaBlockAndOptionsAndHeartbeat() throws Exception
	{
		Hashtable r = call(order("230145", "cdma1", "min", "13900000031", "servarea_id", "12,13", "sa_callterm", "0",
				"servopts_add", "4,5,13", "servopts_del", "5"), 30000);
		assertEquals(r.toString(), "0", r.get("retn"));
		// count 2; area 12 then 13 (low byte first) each with its 17 feature bytes, 27 bytes apart
		String features = "0200000001010100000101010101010101";
		String sent = last(cdma.received());
		assertTrue(sent, sent.startsWith("ADD SUB:MSISDN=13900000031,SERVAREA=020C00" + features + "00000000000000000D00"
				+ features + "0000"));
		// servopts_add 4,5,13 less servopts_del 5 leaves 4 and 13, joined with a slash.
		assertTrue(sent, sent.endsWith(",SERVOPTS=4/13"));

		// A second add for the same MIN, even with fewer fields, is refused with 3001.
		r = call(order("230145", "cdma1", "min", "13900000031"), 30000);
		assertEquals(r.toString(), "3001", r.get("retn"));
		// A MIN the stub does not hold is expected to give 3002.
		assertEquals("3002", fields(call("230146:ne_id=cdma1,min=13900000039", 30000)).get("retn"));
		// Allows up to 15 s for the CDMA NE to send the stub at least one heartbeat.
		assertTrue(ServiceHarness.waitFor(15000, new Callable<Boolean>() {
			public Boolean call()
			{
				return cdma.heartbeats() > 0;
			}
		}));
	}

	@Test
	public void voicemailUpdateCodeAndQueryRecord() throws Exception
	{
		Hashtable r = fields(call("vms_add:ne_id=vms1,msisdn=8613900000041,password=1234,serviceclass=3,language=en", 30000));
		assertEquals(r.toString(), "0", r.get("retn"));
		r = fields(call("vms_add:ne_id=vms1,msisdn=8613900000041,password=1234,serviceclass=3,language=en", 30000));
		// A repeated add is expected to return 1, the voicemail system's own code, not 3001.
		assertEquals(r.toString(), "1", r.get("retn"));

		// The query reply is a Hashtable carrying each field of the stored record.
		r = call(order("vms_qry", "vms1", "msisdn", "8613900000041"), 30000);
		assertEquals(r.toString(), "0", r.get("retn"));
		assertEquals("8613900000041", r.get("username"));
		assertEquals("1234", r.get("password"));
		assertEquals("3", r.get("serviceclass"));
		assertEquals("en", r.get("language"));
		assertEquals("1", r.get("userstatus"));
		// An MSISDN with no record is expected to give 2.
		assertEquals("2", fields(call("vms_qry:ne_id=vms1,msisdn=8613900000049", 30000)).get("retn"));
	}
}
