/*
 * Starts the service from the shipped SA.xml against one HLR stub on port 7001. It checks that RMI
 * calls to SynReq, made one after another or two at once, each get the answer to their own order.
 * startService first shifts the default time zone so the service starts at 23:00 local time. The
 * tests share one service and the stub's subscriber data, so each test uses its own MSISDNs.
 */
package com.welvitor.provisioning.dataaccesses;

import static com.welvitor.provisioning.ServiceHarness.call;
import static com.welvitor.provisioning.ServiceHarness.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.provcore.AccessThread;
import com.welvitor.provisioning.provcore.MainControlThread;
import com.welvitor.provisioning.provcore.NetworkElementThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/** The shipped SA.xml starts, and synchronous calls through RMI get the NE's answer. */
public class SynchronalAccessTest
{
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");

	@BeforeClass
	public static void startService() throws Exception
	{
		hlr.start();
		// the service starts late in the evening (23:00 local time)
		int offset = (int) (23 * 3600000L - System.currentTimeMillis() % 86400000L);
		TimeZone.setDefault(new SimpleTimeZone(offset > 12 * 3600000 ? offset - 24 * 3600000 : offset, "evening"));
		ServiceHarness.start("SA.xml");
	}

	@AfterClass
	public static void stopStub()
	{
		hlr.stop();
	}

	@Test
	public void shippedConfigStartsAccessAndNe() throws Exception
	{
		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		assertTrue(main.isAlive());
		assertTrue(((AccessThread) main.getAccessInsList().get("syn")).isAlive());
		assertTrue(((NetworkElementThread) main.getNeInsList().get("hlr1")).isAlive());
		// The monitor answers through RemoteMonitor, which is separate from SynReq.
		assertEquals("0", fields(ServiceHarness.monitor("show mainthread:")).get("retn"));
	}

	@Test
	public void callsInARowEachGetTheirOwnNeResult() throws Exception
	{
		Hashtable first = fields(call("add_sub:ne_id=hlr1,msisdn=8613900000001,imsi=460001234500001", 30000));
		assertEquals(first.toString(), "0", first.get("retn"));

		Hashtable again = new Hashtable();
		again.put("event", "add_sub");
		again.put("ne_id", "hlr1");
		again.put("msisdn", "8613900000001");
		again.put("imsi", "460001234500001");
		// The same order, sent as a Hashtable, repeats the MSISDN, so the stub refuses it with
		// 3001. The reply comes back as a Hashtable that needs no parsing.
		Hashtable second = call(again, 30000);
		assertEquals(second.toString(), "3001", second.get("retn"));
		assertEquals("Subscriber already exists", second.get("desc"));

		Hashtable query = fields(call("qry_sub:ne_id=hlr1,msisdn=8613900000001", 30000));
		assertEquals(query.toString(), "0", query.get("retn"));
		assertEquals("460001234500001", query.get("imsi"));

		// an asynchronous order (type 1) also goes straight to the NE, and its answer comes back
		Hashtable async = fields(call("add_sub:ne_id=hlr1,msisdn=8613900000005,imsi=460001234500005,workordertype=1", 30000));
		assertEquals(async.toString(), "0", async.get("retn"));

		// An NE id that SA.xml does not configure is expected to give 900005.
		Hashtable unknownNe = fields(call("add_sub:ne_id=nosuch,msisdn=8613900000002,workordertype=2", 30000));
		assertEquals(unknownNe.toString(), "900005", unknownNe.get("retn"));
	}

	@Test
	public void callsAtTheSameTimeEachGetTheirOwnNeResult() throws Exception
	{
		CyclicBarrier together = new CyclicBarrier(2);
		ExecutorService clients = Executors.newFixedThreadPool(2);
		// Both tasks wait on the barrier so the two calls start together. await returns the
		// arrival index 0 or 1, so the null branch is never taken. The expression lets the
		// Callable wait first and then return the call's reply.
		Future<String> add = clients.submit(() -> together.await() < 0 ? null
				: call("add_sub:ne_id=hlr1,msisdn=8613900000003,imsi=460001234500003", 30000));
		Future<String> query = clients.submit(() -> together.await() < 0 ? null
				: call("qry_sub:ne_id=hlr1,msisdn=8613900000004", 30000));
		Hashtable added = fields(add.get());
		assertEquals(added.toString(), "0", added.get("retn"));
		// Checking each reply's MSISDN shows the two concurrent answers were not swapped between
		// callers.
		assertEquals("8613900000003", added.get("msisdn"));
		Hashtable unknown = fields(query.get());
		assertEquals(unknown.toString(), "3002", unknown.get("retn"));
		assertEquals("8613900000004", unknown.get("msisdn"));
		clients.shutdown();
	}
}
