package com.welvitor.provisioning.provcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.provmain.ProvisioningRun;

import java.util.Hashtable;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Orders whose NE never answers time out (900004), and the next order of the event sends each
 * step once; type 3 goes to the least loaded NE.
 */
public class FlowTimeoutTest {
	/**
	 * hlr3 is never started, so its steps never get an answer.
	 */
	private static NetworkElementStub hlr1 = new NetworkElementStub("zxmml", 7001, "prov", "prov123");

	@BeforeClass
	public static void startService() throws Exception {
		hlr1.start();
		ServiceHarness.start("../src/test/resources/timeout.xml");
	}

	@AfterClass
	public static void stopStub() {
		hlr1.stop();
	}

	private static String retn(String request) throws Exception {
		return (String) ServiceHarness.fields(ServiceHarness.call(request, 60000)).get("retn");
	}

	@Test
	public void timedOutOrdersAndLeastLoadedNe() throws Exception {
		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		assertEquals("900004", retn("open_sub:msisdn=8613900000040,imsi=460001234500040,workordertype=0"));
		// Each timed-out order leaves exactly one step queued for hlr3: 1, then 2.
		assertEquals(1, main.getQueueCount("hlr3"));
		// the next order of the event sends its second step once, not again with the timed-out one
		assertEquals("900004", retn("open_sub:msisdn=8613900000041,imsi=460001234500041,workordertype=0"));
		assertEquals(2, main.getQueueCount("hlr3"));

		Hashtable order = new Hashtable();
		order.put("event", "add_sub");
		// hlr3 already has 2 orders queued, so type 3 picks hlr1.
		order.put("ne_id", "hlr3,hlr1");
		order.put("msisdn", "8613900000042");
		order.put("imsi", "460001234500042");
		order.put("workordertype", "3");
		assertEquals("0", ServiceHarness.call(order, 60000).get("retn"));
		assertEquals("ADD SUB:MSISDN=8613900000042,IMSI=460001234500042;",
				hlr1.received().get(hlr1.received().size() - 1));

		// direct orders to an NE that is down are answered by the access module's own time-out,
		// and the module goes on taking orders
		assertEquals("900004", retn("add_sub:ne_id=hlr3,msisdn=8613900000043,workordertype=2"));
		assertEquals("900004", retn("add_sub:ne_id=hlr3,msisdn=8613900000044,workordertype=2"));
		// hlr1 sends a failed command twice (its sendMaxCount), then answers the NE's code
		int sent = hlr1.received().size();
		// The msisdn was added just above, so the add fails with 3001. The size check shows it was
		// sent twice.
		assertEquals("3001", retn("add_sub:ne_id=hlr1,msisdn=8613900000042,imsi=460001234500042,workordertype=2"));
		assertEquals(sent + 2, hlr1.received().size());
		// a call that ends before its answer comes gets none
		order.put("ne_id", "hlr3");
		order.put("workordertype", "2");
		// 1000 ms ends before any answer can come from hlr3, so the call gives null.
		assertNull(ServiceHarness.call(order, 1000));
	}
}
