/*
 * Starts the service from database configuration with -db and -dblog, then checks which modules it
 * loads and how orders in PROV_WORKORDER are processed and written back. startService loads the
 * example rows and inserts three pending orders before the start, so the DatabaseAccess module
 * finds them. It also starts the HLR stub and waits for SynReq. All tests share that one running
 * service and database, and each waits on the rows it needs instead of relying on test order.
 */
package com.welvitor.provisioning.config;

import static com.welvitor.provisioning.ServiceHarness.fields;
import static com.welvitor.provisioning.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.welvitor.provisioning.ExampleDatabase;
import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.provcore.AccessThread;
import com.welvitor.provisioning.provcore.MainControlThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/**
 * "-db ... -dblog -start" on the example rows runs the SynchronalAccess module, the
 * DatabaseAccess module and the HLR; orders leave their trail in the database.
 */
public class DatabaseConfigTest
{
	private static NetworkElementStub hlr = new NetworkElementStub("zxmml", 7001, "prov", "prov123");
	private static JdbcTemplate db;
	private static String add;

	@BeforeClass
	public static void startService() throws Exception
	{
		db = ExampleDatabase.load();
		// new work orders, waiting for the DatabaseAccess module's first poll
		add = "INSERT INTO PROV_WORKORDER (EVENT, NEID, MSISDN, IMSI) VALUES ('add_sub', '11', ?, ?)";
		db.update(add, "8613900000201", "460001234500201");
		// This order has no IMSI and is expected to be checked in with RETN 8.
		db.update(add, "8613900000202", null);
		db.update(add, "8613900000301", "460001234500301");
		hlr.start();
		// connectInfo appends configmoduleid=1, and timeout=10 follows as one more comma-separated
		// field.
		ProvisioningRun.main(new String[] { "-db", ExampleDatabase.connectInfo("prov", "configmoduleid") + ",timeout=10",
				"-dblog", "-start" });
		ServiceHarness.lookup(ServiceHarness.SYNREQ);
	}

	@AfterClass
	public static void stopStub()
	{
		hlr.stop();
	}

	/** The PROV_WORKORDER row once DatabaseAccess has checked it in. */
	private static Map<String, Object> checkedIn(String msisdn) throws Exception
	{
		String sql = "SELECT * FROM PROV_WORKORDER WHERE MSISDN = ?";
		// STATE 2 marks a checked-in row, and up to 60 s is allowed for the module to pick the
		// order up and answer it. queryForMap throws if no row matches, and the exception
		// propagates out of waitFor and fails the test.
		assertTrue(waitFor(60000, () -> Integer.valueOf(2).equals(db.queryForMap(sql, msisdn).get("STATE"))));
		return db.queryForMap(sql, msisdn);
	}

	@Test
	public void modulesComeFromTheDatabaseAndAnOrderIsAnswered() throws Exception
	{
		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		// Access modules 2 and 3 and NE module 11 all come from the database rows.
		assertEquals("[2, 3]", new TreeSet(main.getAccessInsList().keySet()).toString());
		assertEquals("[11]", main.getNeInsList().keySet().toString());

		Hashtable reply = fields(ServiceHarness.call("add_sub:ne_id=11,msisdn=8613900000101,imsi=460001234500101", 30000));
		assertEquals(reply.toString(), "0", reply.get("retn"));
	}

	@Test
	public void workOrderRowsAreCheckedInWithTheAnswer() throws Exception
	{
		Map<String, Object> done = checkedIn("8613900000201");
		assertEquals("0", done.get("RETN"));
		assertEquals("Operation succeeded", done.get("RETN_DESC"));
		assertTrue(hlr.received().toString().contains("MSISDN=8613900000201"));

		Map<String, Object> noImsi = checkedIn("8613900000202");
		assertEquals("8", noImsi.get("RETN"));
		// one after an answered order is checked in with no description, not that order's
		db.update(add, "8613900000203", "460001234500203");
		checkedIn("8613900000203");
		db.update(add, "8613900000204", null);
		assertEquals("", checkedIn("8613900000204").get("RETN_DESC"));

		// an answer is checked in as it is, quotes too
		InteriorWorkOrder answered = new InteriorWorkOrder();
		// Only the id field ties this answer to the row of order 202. retn and desc go in
		// backParams, as a reply would.
		answered.Fields.put("id", String.valueOf(noImsi.get("ID")));
		answered.backParams.put("retn", "3002");
		answered.backParams.put("desc", "Subscriber's IMSI is missing");
		// Access module "3" is the DatabaseAccess one, whose access object writes answers back. A
		// return of 1 is expected for this single order.
		AccessThread dbAccess = (AccessThread) ProvisioningRun.getInstance().getMainControlThread().getAccessInsList().get("3");
		assertEquals(1, dbAccess.access.returnWorkOrder(answered));
		assertEquals("Subscriber's IMSI is missing", checkedIn("8613900000202").get("RETN_DESC"));
	}

	@Test
	public void resetDatabaseAccessModuleLeavesNoConnectionOpen() throws Exception
	{
		// The count includes the test's own template connection. The reset is therefore judged by
		// comparing the count with its value just before the reset, not with a fixed number.
		String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'prov'";
		int before = db.queryForObject(connections, Integer.class);
		assertEquals("0", fields(ServiceHarness.monitor("reset access:moduleid=3")).get("retn"));
		// The count is polled for up to 5 s, so connections closed after the monitor reply still
		// pass.
		assertTrue(waitFor(5000, () -> db.queryForObject(connections, Integer.class) == before));
	}

	@Test
	public void trailTablesHoldTheOrderInItsFinalStates() throws Exception
	{
		checkedIn("8613900000301");
		// The trail is followed through its links: access WO_ID to dispatch ACCESS_WO_ID, then
		// dispatch WO_ID to NE DISPATCH_WO_ID. Each row is expected at STATE 2.
		Map<String, Object> access = db.queryForMap("SELECT * FROM PROV_ACCESS_WORKORDER WHERE MISIDN = '8613900000301'");
		assertEquals(2, access.get("STATE"));
		assertNotNull(access.get("COMPLETED_DATE"));
		Map<String, Object> dispatch = db.queryForMap("SELECT * FROM PROV_DISPATCH_WORKORDER WHERE ACCESS_WO_ID = ?",
				access.get("WO_ID"));
		assertEquals(2, dispatch.get("STATE"));
		Map<String, Object> ne = db.queryForMap("SELECT * FROM PROV_NE_WORKORDER WHERE DISPATCH_WO_ID = ?",
				dispatch.get("WO_ID"));
		assertEquals(2, ne.get("STATE"));
		// An EXECUTE_COUNT of 1 means the order went to the NE once, with no retry.
		assertEquals(1, ne.get("EXECUTE_COUNT"));
		assertNotNull(ne.get("COMPLETE_DATE"));
	}
}
