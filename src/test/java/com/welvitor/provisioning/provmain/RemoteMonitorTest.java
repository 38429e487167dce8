/*
 * Starts an NE stub for hlr1 on port 7001 and then the service, using a copy of the monitor config
 * with every block marked "added" cut out, and checks the monitor's answers, sent over RMI, as
 * fields. The show test polls until hlr1 reports Connected, then checks the counts, ids and
 * states, and the codes for a missing or unknown id. The manage test first writes the full config
 * back so that hlr2 and syn2 can be added. It then checks that reset gives a new thread id and
 * that del removes the entry and the RMI binding.
 */
package com.welvitor.provisioning.provmain;

import static com.welvitor.provisioning.ServiceHarness.fields;
import static com.welvitor.provisioning.ServiceHarness.monitor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitor.provisioning.ServiceHarness;

/** The monitor's show and manage commands, through RMI, on the running service. */
public class RemoteMonitorTest
{
	private static final File MAIN_CONFIG = new File("target/monitor/SA.xml");
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");
	private static String fullConfig;

	@BeforeClass
	public static void startService() throws Exception
	{
		hlr.start();
		fullConfig = new String(Files.readAllBytes(new File("src/test/resources/monitor/SA.xml").toPath()),
				StandardCharsets.UTF_8);
		MAIN_CONFIG.getParentFile().mkdirs();
		// (?s) lets the dot match line breaks, and the lazy .*? cuts each marked block on its own,
		// so text lying between two blocks is kept.
		writeConfig(fullConfig.replaceAll("(?s)<!-- added -->.*?<!-- /added -->", ""));
		ServiceHarness.start("../target/monitor/SA.xml");
	}

	@AfterClass
	public static void stopStub()
	{
		hlr.stop();
	}

	private static void writeConfig(String text) throws Exception
	{
		Files.write(MAIN_CONFIG.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The monitor's answer to command once field has value (waiting up to 30 s), as fields. */
	private static Hashtable await(final String command, final String field, final String value) throws Exception
	{
		// A one-element array lets the anonymous Callable hand its latest answer back, since
		// captured locals must not be reassigned.
		final Hashtable[] answer = new Hashtable[1];
		ServiceHarness.waitFor(30000, new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				answer[0] = fields(monitor(command));
				return value.equals(answer[0].get(field));
			}
		});
		// Checks again after the wait, with the last answer as the message, so a value that never
		// arrived shows what was received instead.
		assertEquals(answer[0].toString(), value, answer[0].get(field));
		return answer[0];
	}

	private static String retn(String command) throws Exception
	{
		return (String) fields(monitor(command)).get("retn");
	}

	@Test
	public void showCommandsReturnTheRunningThreadsState() throws Exception
	{
		Hashtable main = fields(monitor("show mainthread:"));
		assertEquals(main.toString(), "Alive", main.get("state"));

		// Polled rather than read once, because hlr1's netstate need not be Connected yet when the
		// service has just started.
		Hashtable nes = await("show nes:", "netstate_0", "Connected");
		assertEquals("1", nes.get("necount"));
		assertEquals("hlr1", nes.get("neid_0"));
		assertEquals("Alive", nes.get("state_0"));
		Hashtable ne = fields(monitor("show ne:neid=hlr1"));
		assertEquals(ne.toString(), "Connected", ne.get("netstate"));
		assertEquals("8", retn("show ne:"));
		assertEquals("100", retn("show ne:neid=nosuch"));

		Hashtable accesses = fields(monitor("show accesses:"));
		assertEquals(accesses.toString(), "1", accesses.get("accesscount"));
		assertEquals("Alive", accesses.get("state_0"));
		assertEquals("Alive", fields(monitor("show access:moduleid=syn")).get("state"));
		assertEquals("200", retn("show access:moduleid=nosuch"));
	}

	@Test
	public void manageCommandsAddResetAndDeleteAnNeAndAnAccessModule() throws Exception
	{
		// Not yet in the main config: the add fails, and does not stand in the way of a later one.
		assertEquals("101", retn("add ne:neid=hlr2"));
		writeConfig(fullConfig);

		// The same command that answered 101 succeeds once the file holds hlr2's section.
		assertEquals("0", retn("add ne:neid=hlr2"));
		String thread = (String) await("show ne:neid=hlr2", "netstate", "Connected").get("threadid");
		assertEquals("0", fields(ServiceHarness.call("add_sub:ne_id=hlr2,msisdn=8613900000101,imsi=460001234500101",
				30000)).get("retn"));
		// Adding an NE that is already running still answers 0.
		assertEquals("0", retn("add ne:neid=hlr2"));

		assertEquals("0", retn("reset ne:neid=hlr2"));
		Hashtable reset = await("show ne:neid=hlr2", "netstate", "Connected");
		assertEquals("Alive", reset.get("state"));
		// Reset starts a new thread for the NE, so its thread id must differ from the one taken
		// before.
		assertNotEquals(thread, reset.get("threadid"));

		assertEquals("0", retn("del ne:neid=hlr2"));
		assertEquals("100", retn("show ne:neid=hlr2"));
		// Once deleted, hlr2 is answered with the same code FlowTest gets for an unknown NE id.
		assertEquals("900005", fields(ServiceHarness.call("qry_sub:ne_id=hlr2,msisdn=8613900000101", 30000))
				.get("retn"));

		String syn2 = "//127.0.0.1:10001/SynReq";
		assertEquals("0", retn("add access:moduleid=syn2"));
		assertEquals("Alive", fields(monitor("show access:moduleid=syn2")).get("state"));
		assertEquals("0", fields(ServiceHarness.lookup(syn2).remoteCall("qry_sub:ne_id=hlr1,msisdn=8613900000101",
				30000)).get("retn"));
		assertEquals("0", retn("reset access:moduleid=syn2"));
		assertEquals("Alive", fields(monitor("show access:moduleid=syn2")).get("state"));
		assertEquals("0", fields(ServiceHarness.lookup(syn2).remoteCall("qry_sub:ne_id=hlr1,msisdn=8613900000101",
				30000)).get("retn"));
		assertEquals("0", retn("del access:moduleid=syn2"));
		assertEquals("200", retn("show access:moduleid=syn2"));
		// Any exception from the lookup counts as a pass; only a successful lookup fails the test.
		try
		{
			Naming.lookup(syn2);
			fail(syn2 + " still bound");
		}
		catch (Exception e)
		{
		}

		assertEquals("1", retn("no such:neid=hlr1"));
	}
}
