/*
 * Client-side RMI stub for IRemote. Each remoteCall overload sends its arguments through the
 * RemoteRef kept by RemoteStub, naming the interface method looked up by reflection when the class
 * loads, and casts the reply. Runtime and remote exceptions pass through unchanged; any other
 * checked exception is wrapped in UnexpectedException.
 */
package com.welvitor.provisioning.dataaccesses;

import com.welvitor.provisioning.common.IRemote;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Hashtable;

public final class SynchronalRequest_Stub 
	extends RemoteStub 
	implements IRemote, Remote 
{
	private static final long serialVersionUID = 2; 
	private static Method methodRemoteCallString = null;
	private static Method methodRemoteCallHashtable = null;
	static {
		try {
		  methodRemoteCallString = IRemote.class.getMethod("remoteCall", new Class[] { java.lang.String.class,int.class });
		} 
		catch (NoSuchMethodException e) {
		  throw new NoSuchMethodError("stub class initialization failed");
		}
		try {
		  methodRemoteCallHashtable = IRemote.class.getMethod("remoteCall",
														 new Class[] {java.util.Hashtable.class,int.class});
		} 
		catch (NoSuchMethodException e) {
		  throw new NoSuchMethodError("stub class initialization failed");
		}                                                  
	}

	public SynchronalRequest_Stub(RemoteRef ref) {
		super(ref);
	}
	
	@SuppressWarnings("rawtypes")
	public String remoteCall(String arg1, int arg2) 
		throws RemoteException 
	{
		String retn = "";
		try {
					// The int is boxed because invoke takes an Object array. The long constant is
					// the method hash RMI uses to pick the method on the server, so it must stay
					// paired with methodRemoteCallString.
					Object result = ref.invoke(this,methodRemoteCallString,new Object[]{arg1,new Integer(arg2)},-3720850904295388651L);
					retn = ((String)result);
		} catch(RuntimeException e) {
					throw e;
		} catch(RemoteException e) {
					throw e;
		} catch(Exception e) {
					throw new UnexpectedException("undeclared checked exception",e);
		}
		return retn;
	}
	
	@SuppressWarnings("rawtypes")
	public Hashtable remoteCall(Hashtable arg1,int arg2)
		throws RemoteException 
	{
		Hashtable retn = new Hashtable();
		try {
					// This overload uses its own hash. A reply that is not a Hashtable throws
					// ClassCastException, which the RuntimeException catch rethrows.
					Object result = ref.invoke(this,methodRemoteCallHashtable,new Object[]{arg1,new Integer(arg2)},6345516165598343405L);
					retn = ((Hashtable)result);
		} catch(RuntimeException e) {
					throw e;
		} catch(RemoteException e) {
					throw e;
		} catch(Exception e) {
					throw new UnexpectedException("undeclared checked exception",e);
		}
		return retn;
	}
}
