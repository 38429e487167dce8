package com.welvitor.provisioning.provcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.config.XmlConfig;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

/**
 * dict_in rules of every mode, loaded from an XML config the way an NE (PlugIn.DictionaryClass)
 * and an access module (DictClass) load theirs, applied as NetworkElementThread applies them.
 */
public class DictionaryTest {

	/**
	 * Loads dict.xml afresh on each call, builds the dictionary class named by classKey, applies
	 * its add_sub rules to fields and returns only what the rules wrote.
	 */
	private static Hashtable trans(String classKey, Hashtable fields) {
		XmlConfig cfg = new XmlConfig();
		cfg.InitConfig(new File("src/test/resources/dict.xml").getAbsolutePath());
		cfg.loadConfig();
		InteriorParams config = new InteriorParams();
		cfg.setConfigParams(config);
		Dictionary dict = Dictionary.CreateInstance(config.getStr(classKey));
		dict.config = config;
		dict.init();
		config.InputParams = fields;
		Hashtable out = new Hashtable();
		dict.transInParams("add_sub", out, config);
		return out;
	}

	/**
	 * level is always 007, so the _inherit 2 check sees it come back as 7. With msisdn
	 * 13912345678, substr gives 9123 (characters 2 to 5). With imsi 460001, it gives 001 (from
	 * index 3 on).
	 */
	private static Hashtable fields(String svc, String grade, String lai) {
		Hashtable f = new Hashtable();
		f.put("svc", svc);
		f.put("grade", grade);
		f.put("level", "007");
		f.put("msisdn", "13912345678");
		f.put("imsi", "460001");
		f.put("open_day", "20240131");
		f.put("lai", lai);
		f.put("upstream_rate", "64");
		f.put("downstream_rate", "128");
		return f;
	}

	@Test
	public void everyModeConverts() {
		// lai items are hex. 1a2b, 3 to 9 and a make ten values, written as a count byte of 10 and
		// then two bytes each, high byte first. b is the eleventh value and is dropped.
		Hashtable out = trans("PlugIn.DictionaryClass", fields("5", "007", "1a2b,0,zz,3,4,5,6,7,8,9,a,b"));
		assertEquals("gold", out.get("svc_name"));       // int, key written _5
		assertEquals("9123", out.get("short_no"));       // substr
		assertEquals("001", out.get("msin"));            // substr without _len: the rest
		assertEquals("31/01/2024", out.get("open_day")); // date
		assertEquals("8613912345678-460001", out.get("msisdn")); // multi
		assertEquals("007", out.get("grade"));           // _inherit 1: the value as given
		assertEquals("7", out.get("level"));             // _inherit 2: the converted value
		// LAINumber: skipped items (0, zz) leave no gap, at most 10 values are kept
		assertArrayEquals(new byte[] {10, 0x1a, 0x2b, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10},
				java.util.Arrays.copyOf((byte[]) out.get("lai"), 19));

		// "0,3" keeps only 3: the count is 1, then 0x00 0x03. copyOf pads with zeros if the array
		// is shorter than 5.
		out = trans("PlugIn.DictionaryClass", fields("6", "1", "0,3"));
		assertEquals("basic", out.get("svc_name"));      // _else
		assertEquals("silver", out.get("grade"));
		assertArrayEquals(new byte[] {1, 0, 3, 0, 0}, java.util.Arrays.copyOf((byte[]) out.get("lai"), 5));
		// A negative svc also falls to the _else value.
		assertEquals("basic", trans("PlugIn.DictionaryClass", fields("-1", "1", "3")).get("svc_name"));

		Hashtable f = fields("5", "1", "3");
		// The rates sum to 192 here and 320 below, and the two sums map to different qos values.
		assertEquals("QOS2", trans("DictClass", f).get("qos")); // _formate_qos: up+down rate
		f.put("downstream_rate", "256");
		assertEquals("QOS0", trans("DictClass", f).get("qos"));
	}
}
