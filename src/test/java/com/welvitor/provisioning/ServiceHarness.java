package com.welvitor.provisioning;

import com.welvitor.provisioning.common.IRemote;
import com.welvitor.provisioning.provcore.DataFormatter;
import com.welvitor.provisioning.provmain.ProvisioningRun;

import java.rmi.Naming;
import java.util.Hashtable;
import java.util.concurrent.Callable;

/**
 * Starts the service in-process as the README does and calls it through RMI like a client in
 * another JVM. One service per JVM (surefire forks a JVM per test class).
 */
public final class ServiceHarness
{
	/**
	 * These are the RMI names the started service binds. lookup polls them until they appear.
	 */
	public static final String SYNREQ = "//127.0.0.1:10000/SynReq";
	public static final String MONITOR = "//127.0.0.1:9527/RemoteMonitor";

	private ServiceHarness()
	{
	}

	/**
	 * Runs "-file mainConfig -start" (mainConfig is relative to config/, e.g. "SA.xml" or
	 * "../src/test/resources/x.xml") and waits until SynReq is bound.
	 */
	public static void start(String mainConfig) throws Exception
	{
		ProvisioningRun.main(new String[] { "-file", mainConfig, "-start" });
		lookup(SYNREQ);
	}

	/** The remote object bound at url, waiting up to 30 s for it to be bound. */
	public static IRemote lookup(final String url) throws Exception
	{
		// A one-element array lets the anonymous Callable hand its result back out.
		final IRemote[] found = new IRemote[1];
		waitFor(30000, new Callable<Boolean>() {
			public Boolean call()
			{
				// Lookup fails while the registry or name is not up yet, which just means try
				// again.
				try
				{
					found[0] = (IRemote) Naming.lookup(url);
				}
				catch (Exception e)
				{
				}
				return found[0] != null;
			}
		});
		// waitFor's result is not used, so the found object decides.
		if (found[0] == null)
			throw new IllegalStateException(url + " is not bound");
		return found[0];
	}

	public static String call(String request, int timeoutMs) throws Exception
	{
		// SynReq is looked up on every call, waiting up to 30 s if it is not bound.
		return lookup(SYNREQ).remoteCall(request, timeoutMs);
	}

	public static Hashtable call(Hashtable request, int timeoutMs) throws Exception
	{
		return lookup(SYNREQ).remoteCall(request, timeoutMs);
	}

	/** A String reply ("RETN=0|DESC=..") as fields, keys lower-cased, read by the program's own parser. */
	public static Hashtable fields(String reply)
	{
		Hashtable ht = new Hashtable();
		DataFormatter.toParams(ht, reply);
		return ht;
	}

	public static String monitor(String command) throws Exception
	{
		// The monitor is called with a timeout of 0.
		return lookup(MONITOR).remoteCall(command, 0);
	}

	/** Polls every 100 ms until the condition holds or ms pass; true if it held. */
	public static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception
	{
		// The condition is always checked at least once. With ms = 0 the result is true only if it
		// already holds.
		long end = System.currentTimeMillis() + ms;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}
}
