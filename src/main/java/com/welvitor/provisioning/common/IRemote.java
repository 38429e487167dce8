/*
 * RMI remote interface offering a call that passes operation information, with a timeout, as
 * either a Hashtable or a String and returns the same kind.
 */
package com.welvitor.provisioning.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * interface for remote provisioning event call
 */

public interface IRemote extends Remote {
	public Hashtable remoteCall(Hashtable operateInfo, int timeout)
			throws RemoteException;

	public String remoteCall(String operateInfo, int timeout)
			throws RemoteException;
}
