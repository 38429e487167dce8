/*
 * Abstract base for a communication channel: subclasses supply init, connect, disconnect, read,
 * write and getState, while the base keeps a buffer list, a 10 KB read size, the owning
 * WorkThread, configuration and a network state starting at -1.
 */
package com.welvitor.provisioning.common;

import com.welvitor.provisioning.provcore.WorkThread;

import java.util.ArrayList;

public abstract class CommBase {
	protected ArrayList buffers;
	public final int READ_BUFFER_SIZE = 10 * 1024;
	protected byte[] readBuffer;
	public WorkThread owner;
	protected int netState; // 网络状态
	public InteriorParams config;

	public CommBase() {
		buffers = new ArrayList();
		netState = -1;
	}

	public abstract boolean init();

	public abstract void connect(String serviceaddr) throws Exception;
	
	public abstract void connect() throws Exception;

	public abstract boolean disconnect();

	public abstract byte[] read();

	public abstract int write(byte[] buffer);

	public abstract int getState();

	
}
