/*
 * Starts the service from sa-short-timeout.xml with one HLR stub and checks two waits. Calls
 * spaced 3.5 s apart are still answered, and a WorkThread post made while nothing is waiting wakes
 * the next wait at once.
 */
package com.welvitor.provisioning.dataaccesses;

import static com.welvitor.provisioning.ServiceHarness.call;
import static com.welvitor.provisioning.ServiceHarness.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.provcore.WorkThread;

/** A call made longer than WorkOrderTimeOut after the previous one is still answered. */
public class SynchronalAccessIdleTest
{
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");

	@BeforeClass
	public static void startService() throws Exception
	{
		hlr.start();
		ServiceHarness.start("../src/test/resources/sa-short-timeout.xml");
	}

	@AfterClass
	public static void stopStub()
	{
		hlr.stop();
	}

	@Test
	public void callAfterIdleLongerThanTheTimeoutIsAnswered() throws Exception
	{
		for (int i = 1; i <= 2; i++)
		{
			Thread.sleep(3500); // the idle time is what this test is about
			// Each pass uses its own MSISDN, 8613900000021 then 8613900000022, so the second add
			// is not refused as a duplicate.
			assertEquals("call " + i, "0", fields(call("add_sub:ne_id=hlr1,msisdn=861390000002" + i + ",imsi=4600012345" + i, 10000)).get("retn"));
		}
	}

	@Test
	public void aPostAfterWaitsThatTimedOutIsNotLost() throws Exception
	{
		WorkThread worker = new WorkThread() {
			public void doWork()
			{
			}
		};
		worker.start();
		// Two 1 ms waits expire with no post, so the post below meets no waiter. The next wait
		// must still return well under its 5 s limit.
		worker.wait(1);
		worker.wait(1);
		worker.post(); // made while the worker is not waiting
		long start = System.currentTimeMillis();
		worker.wait(5000);
		assertTrue(System.currentTimeMillis() - start < 1000);
	}
}
