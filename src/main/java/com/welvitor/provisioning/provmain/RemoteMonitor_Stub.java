/*
 * Client-side proxy that forwards two overloads of remoteCall over Java RMI through the RemoteRef
 * given at construction. The static initializer resolves both reflective Method objects from
 * IRemote before any instance can be used. Each call boxes the int code, hands the arguments and a
 * per-overload hash to RemoteRef.invoke, and casts the reply to the declared return type.
 */
package com.welvitor.provisioning.provmain;

import com.welvitor.provisioning.common.IRemote;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Hashtable;

public final class RemoteMonitor_Stub extends RemoteStub implements IRemote, Remote {
    private static final long serialVersionUID = 2L;
    /**
     * Shared by all instances and assigned only in the static initializer.
     */
    private static Method $method_remoteCall_0;
    private static Method $method_remoteCall_1;
    // Lazily resolved class references used to look up the remote methods
    static Class class$java$lang$String;
    static Class class$com$welvitor$provisioning$common$IRemote;
    static Class class$java$util$Hashtable;

    public RemoteMonitor_Stub(RemoteRef remoteRef) {
        super(remoteRef);
    }

    public String remoteCall(String text, int code)
            throws RemoteException {
        try {
            // The long constant is the operation hash that identifies this overload to the remote
            // side, and the int is boxed because invoke takes an Object array.
            Object result = this.ref.invoke(this, $method_remoteCall_0, new Object[]{text, new Integer(code)}, -3720850904295388651L);
            return (String) result;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Hashtable remoteCall(Hashtable table, int code)
            throws RemoteException {
        try {
            Object result = this.ref.invoke(this, $method_remoteCall_1, new Object[]{table, new Integer(code)}, 6345516165598343405L);
            // A reply of another type raises ClassCastException, which the RuntimeException branch
            // rethrows as is.
            return (Hashtable) result;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    static {
        try {
            // Each class reference is loaded on first use and cached, so the IRemote lookup on the
            // next statement reuses the class resolved here.
            $method_remoteCall_0 = (class$com$welvitor$provisioning$common$IRemote == null ? (class$com$welvitor$provisioning$common$IRemote = class$("com.welvitor.provisioning.common.IRemote"))
                    : class$com$welvitor$provisioning$common$IRemote).getMethod("remoteCall", new Class[]{class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String"))
                    : class$java$lang$String, Integer.TYPE});
            $method_remoteCall_1 = (class$com$welvitor$provisioning$common$IRemote == null ? (class$com$welvitor$provisioning$common$IRemote = class$("com.welvitor.provisioning.common.IRemote"))
                    : class$com$welvitor$provisioning$common$IRemote).getMethod("remoteCall", new Class[]{class$java$util$Hashtable == null ? (class$java$util$Hashtable = class$("java.util.Hashtable"))
                    : class$java$util$Hashtable, Integer.TYPE});
        } catch (NoSuchMethodException e) {
            // A missing overload on IRemote becomes an error, so class initialization fails and
            // the stub cannot be constructed.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // NoClassDefFoundError has no cause constructor, so initCause attaches the
            // ClassNotFoundException.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
