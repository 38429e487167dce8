package com.welvitor.provisioning.provcore;

import static org.junit.Assert.assertEquals;

import com.welvitor.provisioning.ServiceHarness;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.config.XmlConfig;
import com.welvitor.provisioning.provmain.ProvisioningRun;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import netstub.NetworkElementStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Access checks, flows, login and vars through the shipped SA.xml: its open_sub flow runs on hlr1 (stand-in
 * on 7001) then hlr3 (7006), called through SynReq.
 */
public class FlowTest {
	/**
	 * Fixed ports and the login user and password must match hlr1 and hlr3 in SA.xml.
	 */
	private static NetworkElementStub hlr1 = new NetworkElementStub("zxmml", 7001, "prov", "prov123");
	private static NetworkElementStub hlr3 = new NetworkElementStub("zxmml", 7006, "prov", "prov123");

	@BeforeClass
	public static void startService() throws Exception {
		hlr1.start();
		hlr3.start();
		// Both elements listen before the service starts.
		ServiceHarness.start("SA.xml");
	}

	@AfterClass
	public static void stopStubs() {
		hlr1.stop();
		hlr3.stop();
	}

	private static String retn(String request) throws Exception {
		Hashtable reply = ServiceHarness.fields(ServiceHarness.call(request, 60000));
		return (String) reply.get("retn");
	}

	/** The commands the stand-in received from index from on. */
	private static List<String> since(NetworkElementStub ne, int from) {
		List<String> all = ne.received();
		return all.subList(from, all.size());
	}

	@Test
	public void accessChecksMapAndFillDefaults() throws Exception {
		assertEquals("8", retn("open_sub:imsi=460001234500010,workordertype=2")); // msisdn missing
		assertEquals("8", retn("open_sub:msisdn=8613900000010,imsi=460001234500010,vip=5")); // vip > max
		// Counts are taken after the two rejected orders, so only the third order's commands are
		// compared.
		int n1 = hlr1.received().size(), n2 = hlr3.received().size();
		// workorder_type makes it a flow (type 0); tel is mapped to msisdn; vip defaults to 0, so
		// the vip step is skipped
		assertEquals("0", retn("open_sub:tel=8613900000011,imsi=460001234500011"));
		assertEquals(Arrays.asList("ADD SUB:MSISDN=8613900000011,IMSI=460001234500011;"), since(hlr1, n1));
		assertEquals(Arrays.asList("ADD SUB:MSISDN=8613900000011,IMSI=460001234500011,VIP=N;"), since(hlr3, n2));
	}

	@Test
	public void flowRunsAcrossNesAndRollsBack() throws Exception {
		int n1 = hlr1.received().size(), n2 = hlr3.received().size();
		// vip=1 turns into VIP=Y on hlr3 and adds the MOD SUB step.
		assertEquals("0", retn("open_sub:msisdn=8613900000020,imsi=460001234500020,vip=1,workordertype=0"));
		assertEquals(Arrays.asList("ADD SUB:MSISDN=8613900000020,IMSI=460001234500020;"), since(hlr1, n1));
		assertEquals(Arrays.asList("ADD SUB:MSISDN=8613900000020,IMSI=460001234500020,VIP=Y;",
				"MOD SUB:MSISDN=8613900000020,CLASS=GOLD;"), since(hlr3, n2)); // GOLD from <vars>
		// Type 2 goes straight to hlr3 and reads back the class the flow stored.
		Hashtable stored = ServiceHarness.fields(ServiceHarness.call("qry_sub:ne_id=hlr3,msisdn=8613900000020,workordertype=2", 60000));
		assertEquals("GOLD", stored.get("class"));

		// the second step fails (already on hlr3): hlr1 gets the rollback, the caller hlr3's answer
		assertEquals("0", retn("add_sub:ne_id=hlr3,msisdn=8613900000021,imsi=460001234500021,workordertype=2"));
		// The prior direct add on hlr3 makes the flow's hlr3 step fail with 3001.
		n1 = hlr1.received().size();
		assertEquals("3001", retn("open_sub:msisdn=8613900000021,imsi=460001234500021,workordertype=0"));
		assertEquals(Arrays.asList("ADD SUB:MSISDN=8613900000021,IMSI=460001234500021;",
				"DEL SUB:MSISDN=8613900000021;"), since(hlr1, n1));
		// After the rollback, hlr1 no longer holds the subscriber.
		assertEquals("3002", retn("qry_sub:ne_id=hlr1,msisdn=8613900000021,workordertype=2"));


		assertEquals("900002", retn("no_such_event:ne_id=hlr1,msisdn=8613900000023,workordertype=0"));
		assertEquals("900005", retn("add_sub:ne_id=nosuch,msisdn=8613900000023,workordertype=0"));
	}

	@Test
	public void loginStepsAllRunBeforeTheFirstOrder() throws Exception {
		// subList(0, 3) checks the first three commands hlr3 received since start. This holds
		// whatever order the tests run in.
		assertEquals("3002", retn("qry_sub:ne_id=hlr3,msisdn=8613900000030,workordertype=2"));
		assertEquals(Arrays.asList("LOGIN:USER=prov,PSWD=prov123;", "SET SESSION:TIMEOUT=600;",
				"SET SESSION:CHARSET=ASCII;"), hlr3.received().subList(0, 3));
	}

	@Test
	public void varsReachAccessModulesAndNes() throws Exception {
		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		// vip_class comes from <vars>.
		assertEquals("GOLD", ((AccessThread) main.getAccessInsList().get("syn")).config.getStr("vip_class"));
		assertEquals("GOLD", ((NetworkElementThread) main.getNeInsList().get("hlr3")).config.getStr("vip_class"));

		// a value of the NE's own section wins over the one of <vars>
		XmlConfig cfg = new XmlConfig();
		cfg.InitConfig(new File("src/test/resources/vars.xml").getAbsolutePath());
		cfg.loadConfig();
		InteriorParams ne = new InteriorParams();
		// Reads the hlr3 section, whose own class overrides the <vars> value.
		cfg.setConfigParams(ne, "nes.hlr3");
		assertEquals("SILVER", ne.getStr("class"));
	}
}
