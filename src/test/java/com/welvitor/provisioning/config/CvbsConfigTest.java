/*
 * Starts the service with a -cvbs connect string and checks that the network elements in the OM_*
 * inventory tables are synced into PROV_CONFIG_MODULES. startService seeds the example database
 * with one new inventory NE (21) and with two modules that are absent from the inventory, one
 * reserved and one not. It then starts two NE stubs, launches the service and waits for SynReq.
 * The test reads the module table and the running NE threads, then sends an order to the new NE.
 */
package com.welvitor.provisioning.config;

import static com.welvitor.provisioning.ServiceHarness.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.TreeSet;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.welvitor.provisioning.ExampleDatabase;
import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.provcore.MainControlThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/** "-cvbs ... -start" syncs the NEs of the OM_* inventory into PROV_CONFIG_MODULES first. */
public class CvbsConfigTest
{
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");
	private static NetworkElementStub hlr2 = new NetworkElementStub("zxmml", 7006, "prov", "prov123");
	private static JdbcTemplate db;

	@BeforeClass
	public static void startService() throws Exception
	{
		db = ExampleDatabase.load();
		// HLR 21 appears in the inventory; modules 12 (unreserved) and 13 (reserved) are not in it
		db.update("INSERT INTO OM_NE (NE_ID, NE_NAME, NE_TYPE, NE_VER) VALUES (21, 'HLR 2', 1, 'V1')");
		db.update("INSERT INTO OM_AUTO_WS (WS_ID, NE_ID) VALUES (1, 21)");
		// Parameters 1 to 3 of NE 21 hold the address, user and password of the second stub, on
		// port 7006.
		db.update("INSERT INTO OM_NE_PARAM_INST (NE_ID, PARAM_ID, DEFAULT_VALUE) VALUES "
				+ "(21, 1, '127.0.0.1:7006'), (21, 2, 'prov'), (21, 3, 'prov123')");
		db.update("INSERT INTO PROV_CONFIG_MODULES (ID, NAME, CONFIG_ID, CONFIG_TYPE, ENABLE, RESERVED) VALUES "
				+ "(12, 'gone', 4, 3, 1, 'N'), (13, 'kept', 4, 3, 1, 'Y')");
		db.update("INSERT INTO PROV_CONFIG_DEFAULT_PARAMS (MODULE_ID, PARAM_CODE, PARAM_VALUE) VALUES "
				+ "(13, 8, '127.0.0.1:7001'), (13, 6, 'prov'), (13, 7, 'prov123')");
		hlr.start();
		hlr2.start();
		ProvisioningRun.main(new String[] { "-cvbs", ExampleDatabase.connectInfo("prov", "configvername"), "-start" });
		ServiceHarness.lookup(ServiceHarness.SYNREQ);
	}

	@AfterClass
	public static void stopStubs()
	{
		hlr.stop();
		hlr2.stop();
	}

	@Test
	public void inventoryNesAreSyncedAndTheNewOneAnswers() throws Exception
	{
		// Module 12 ends up disabled because it is neither in the inventory nor reserved. Module
		// 13 stays enabled with RESERVED 'Y', 21 is added, and 11 comes from the example rows.
		assertEquals("[{ID=11, CONFIG_ID=4, ENABLE=1}, {ID=12, CONFIG_ID=4, ENABLE=0}, "
				+ "{ID=13, CONFIG_ID=4, ENABLE=1}, {ID=21, CONFIG_ID=4, ENABLE=1}]",
				db.queryForList("SELECT ID, CONFIG_ID, ENABLE FROM PROV_CONFIG_MODULES WHERE CONFIG_TYPE = 3 ORDER BY ID").toString());
		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		// Module 12, disabled above, has no entry among the running NEs.
		assertEquals("[11, 13, 21]", new TreeSet(main.getNeInsList().keySet()).toString());

		Hashtable reply = fields(ServiceHarness.call("add_sub:ne_id=21,msisdn=8613900000401,imsi=460001234500401", 30000));
		assertEquals(reply.toString(), "0", reply.get("retn"));
		// The order reached the stub for NE 21, which shows the synced parameters were used to
		// connect.
		assertTrue(hlr2.received().toString().contains("MSISDN=8613900000401"));
	}
}
