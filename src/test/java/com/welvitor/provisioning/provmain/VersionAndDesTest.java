/*
 * Checks that ProvisioningRun prints its version for -v, and that RemoteMonitor's des commands
 * round-trip a string and reject input that is not cipher text.
 */
package com.welvitor.provisioning.provmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.welvitor.provisioning.config.XmlConfig;
import com.welvitor.provisioning.provcore.MainControlThread;

public class VersionAndDesTest {

	@Test
	public void versionOptionPrintsTheVersion() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures stdout for the version print; the finally block restores it even if main
		// throws.
		System.setOut(new PrintStream(out, true));
		try {
			ProvisioningRun.main(new String[] { "-v" });
		} finally {
			System.setOut(old);
		}
		assertEquals("7.00.00.01", out.toString().trim());
	}

	@Test
	public void desEncryptThenDecryptGivesTheInputBack() throws Exception {
		RemoteMonitor monitor = new RemoteMonitor();
		// The des commands are run without starting the service, on a main thread built from an
		// empty config.
		monitor.mainControlThread = new MainControlThread(new XmlConfig());

		String enc = monitor.remoteCall("des encrypt:inputstring=secret", 0);
		// Pulls the hex digits after OUTPUTSTRING= so they can be fed back to decrypt.
		String cipherText = enc.replaceAll("(?s).*OUTPUTSTRING=([0-9A-F]+).*", "$1");
		assertTrue(enc, enc.contains("RETN=0,"));
		String dec = monitor.remoteCall("des decrypt:inputstring=" + cipherText, 0);
		assertTrue(dec, dec.contains("OUTPUTSTRING=secret"));

		String bad = monitor.remoteCall("des decrypt:inputstring=not-a-cipher", 0);
		assertTrue(bad, bad.contains("RETN=300,"));
	}
}
