/*
 * Runs the service with the default config/SA.xml and a ZXMML HLR stub on port 7001, and checks
 * the NE session. It expects a login before the first order, a new login after the stub drops the
 * connection, and a correct reply read after stray bytes. A second test drives a CommTCP directly.
 */
package com.welvitor.provisioning.protocols;

import static com.welvitor.provisioning.ServiceHarness.call;
import static com.welvitor.provisioning.ServiceHarness.fields;
import static com.welvitor.provisioning.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.communications.CommTCP;
import com.welvitor.provisioning.provcore.NetworkElementThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/** The NE session over CommTCP with ProtoZXMML, as shipped in SA.xml. */
public class ZxmmlSessionTest
{
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");

	@BeforeClass
	public static void startService() throws Exception
	{
		hlr.start();
		// -file without a name takes the default config/SA.xml; -start follows it
		ProvisioningRun.main(new String[] { "-file", "-start" });
		ServiceHarness.lookup(ServiceHarness.SYNREQ);
	}

	@AfterClass
	public static void stopStub()
	{
		hlr.stop();
	}

	@Test
	public void logsInFirstReconnectsAfterDropAndReadsReplyAfterStrayBytes() throws Exception
	{
		assertEquals("0", fields(call("add_sub:ne_id=hlr1,msisdn=8613900000011,imsi=460001234500011", 30000)).get("retn"));
		List<String> seen = hlr.received();
		// The stub keeps messages in arrival order, so index 0 is the login and index 1 the first
		// order. The login after the reconnect is expected at index 2.
		assertEquals("LOGIN:USER=prov,PSWD=prov123;", seen.get(0));
		assertEquals("ADD SUB:MSISDN=8613900000011,IMSI=460001234500011;", seen.get(1));

		NetworkElementThread ne = (NetworkElementThread) ProvisioningRun.getInstance().getMainControlThread()
				.getNeInsList().get("hlr1");
		hlr.dropConnections();
		assertTrue(waitFor(10000, () -> ne.getNetState() != 2));
		// the NE waits 20 s after a broken connection, then connects and logs in again; an order
		// handed to it meanwhile is sent then
		Hashtable flow = fields(call("qry_sub:ne_id=hlr1,msisdn=8613900000011,workordertype=0", 60000));
		assertEquals(flow.toString(), "0", flow.get("retn"));
		assertEquals("LOGIN:USER=prov,PSWD=prov123;", hlr.received().get(2));

		// Bytes sent unasked sit ahead of the next reply. That reply must still be parsed and give
		// the stored IMSI.
		hlr.sendStrayBytes("\r\n?!");
		Hashtable query = fields(call("qry_sub:ne_id=hlr1,msisdn=8613900000011,workordertype=2", 30000));
		assertEquals(query.toString(), "0", query.get("retn"));
		assertEquals("460001234500011", query.get("imsi"));
	}

	@Test
	public void connectWithoutDestinationReconnectsToTheLastOne() throws Exception
	{
		CommTCP comm = new CommTCP();
		comm.config = new InteriorParams();
		comm.init();
		comm.connect("127.0.0.1:7001");
		// A second connect without an address must end in state 2, CONNECTED in NetState.
		// disconnect then frees the stub's connection.
		comm.connect();
		assertEquals(2, comm.getState());
		comm.disconnect();
	}
}
