/*
 * A remote object that turns one RMI call into a blocking provisioning request. Each instance owns
 * one InteriorWorkOrder, reused by every call. remoteCall fills that order from the caller's
 * table, hands it to synAccess.addRequest, then waits on the order's monitor until
 * SynchronalAccess.returnWorkOrder marks it DONE and notifies, or until the timeout runs out. The
 * String overload parses its argument into a table with DataFormatter and joins the reply with
 * "|". synAccess must be set before calls arrive.
 */
package com.welvitor.provisioning.dataaccesses;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.IRemote;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.InteriorWorkOrderType;
import com.welvitor.provisioning.common.SynchronalRequestState;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.provcore.DataFormatter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SynchronalRequest extends UnicastRemoteObject implements IRemote {
	private static final long serialVersionUID = DefineData.VERSIONID;

	private static final Logger logger = Logger
			.getLogger(SynchronalRequest.class);

	private int sendSN;

	/**
	 * A static lock shared by all instances, so constructors take their ids one at a time.
	 */
	private static byte[] synObj = new byte[0];

	private int reqId;

	private int state;

	private InteriorWorkOrder interiorWorkOrder;

	public SynchronalAccess synAccess;

	public SynchronalRequest() throws RemoteException {
		state = SynchronalRequestState.INITNEW;
		synAccess = null;
		interiorWorkOrder = new InteriorWorkOrder();
		synchronized (synObj) {
			// sid and reqId get the same value: addRequest stores the request by reqId, and
			// returnWorkOrder looks it up by the order's sid.
			interiorWorkOrder.setSid(getSendSN());
			reqId = interiorWorkOrder.getSid();
			interiorWorkOrder.setPriority(1);
			interiorWorkOrder.setWorkOrderType(InteriorWorkOrderType.INTIME_WO);
		}
	}

	private int getSendSN() {
		// The time of day plus a trailing "1", taken modulo Integer.MAX_VALUE. For example,
		// 14:03:25.123 gives 1403251231, and 23:59:59.999 gives 2359599991 % 2147483647 =
		// 212116344.
		String s = new SimpleDateFormat("HHmmssSSS").format(new Date());
		int snow = (int) (Long.parseLong(s + "1") % Integer.MAX_VALUE);
		// If the value equals this instance's previous one, it is raised by one.
		if (sendSN == snow)
			snow++;
		sendSN = snow;
		return sendSN;
	}

	/**
	 * Returns a fresh request with a new id and an empty order; nothing is copied from this one.
	 */
	public Object clone() {
		try {
			return new SynchronalRequest();
		} catch (RemoteException r) {
			logger.warn(r);
			return null;
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public InteriorWorkOrder getInteriorWorkOrder() {
		return interiorWorkOrder;
	}

	public void setInteriorWorkOrder(InteriorWorkOrder interiorWorkOrder) {
		this.interiorWorkOrder = interiorWorkOrder;
	}

	public int getReqId() {
		return reqId;
	}

	public void setReqId(int reqId) {
		this.reqId = reqId;
	}

	public boolean send() {
		if ((synAccess == null) || (synAccess.owner == null))
			return false;
		return synAccess.addRequest(this) > 0;
	}

	/**
	 * An int overload, separate from Object.wait. DONE is checked under the lock before waiting,
	 * so a reply that already arrived is not waited for. An interrupt ends the wait early, and the
	 * result is then read from state.
	 */
	public boolean wait(int time) {
		synchronized (interiorWorkOrder) {
			if (state == SynchronalRequestState.DONE)
				return true;
			try {
				interiorWorkOrder.wait(time);
			} catch (InterruptedException r) {
			}
		}
		return state == SynchronalRequestState.DONE;
	}

	/**
	 * synchronized, so one object serves one call at a time.
	 */
	public synchronized Hashtable remoteCall(Hashtable ht, int timeoutMillis) {
		Object neId = ht.get("ne_id");
		Object event = ht.get("event");

		// A missing ne_id or event becomes "".
		if (neId == null)
			neId = "";
		if (event == null)
			event = "";
		interiorWorkOrder.setNeId((String) neId);
		interiorWorkOrder.setEvent((String) event);

		// With no event, the _tag entry is used as the event.
		if (interiorWorkOrder.getEvent().length() <= 0) {
			Object tag = ht.get("_tag");
			interiorWorkOrder.setEvent((String) tag);
		}

		interiorWorkOrder.Fields = ht;
		// The order gets 90% of the caller's timeout, for example 10000 ms gives 9000, so it times
		// out before the caller stops waiting.
		interiorWorkOrder.setTimeOut(timeoutMillis * 9 / 10);
		// The one work order is reused for every call, one call at a time: the previous call's answer is dropped.
		interiorWorkOrder.backParams.clear();
		// When sending fails, the caller's own table comes back with retn "-1" and a description.
		if (!send()) {
			interiorWorkOrder.Fields.put("retn", "-1");
			interiorWorkOrder.Fields.put("desc", "Send failed");
			return interiorWorkOrder.Fields;
		}
		if (wait(timeoutMillis)) {
			return interiorWorkOrder.Fields;
		}
		// The timeout passed without DONE.
		return null;
	}

	public String remoteCall(String paramString, int timeoutMillis) {
		Hashtable ht = new Hashtable();
		DataFormatter.toParams(ht, paramString);
		return StringHelper.MaptoString(remoteCall(ht, timeoutMillis), "|");
	}
}
