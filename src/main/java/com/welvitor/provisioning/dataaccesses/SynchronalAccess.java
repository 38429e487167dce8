/*
 * Serves synchronous requests over RMI. start creates a registry on the configured port and binds
 * one SynchronalRequest under the name SynReq. A remote call on that object reaches addRequest,
 * which queues its work order in woCache, records the request by id and wakes the owner with post.
 * When the order comes back, returnWorkOrder finds the request by the order's sid, marks it DONE
 * and notifies the thread waiting on the order. init must run before start, because start needs
 * serverIP and port.
 */
package com.welvitor.provisioning.dataaccesses;

import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.SynchronalRequestState;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.provcore.DataAccessPlugin;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

public class SynchronalAccess extends DataAccessPlugin {
	private static Logger logger = Logger.getLogger(SynchronalAccess.class);

	/**
	 * Holds pending requests keyed by Integer request id; an entry is removed when its work order
	 * is returned.
	 */
	private Hashtable SynchronalReqs = new Hashtable();

	public String serverIP;

	public int port;

	private Registry registry;

	private SynchronalRequest synReq;

	public int init() {
		serverIP = config.getStr("bindAddr", "127.0.0.1");
		port = config.getInt("port", 10000);
		return super.init();
	}

	public int start() throws Exception {
		registry = LocateRegistry.createRegistry(port);
		synReq = new SynchronalRequest();
		synReq.synAccess = this;
		// rebind replaces any object already bound under this name.
		Naming.rebind("//" + serverIP + ":" + port + "/SynReq", synReq);
		return super.start();
	}

	/**
	 * Unexports the registry and SynReq, so a reset or re-added module can bind its port again.
	 */
	public boolean stop() {
		try {
			// With the force flag true, objects are unexported even while calls are still in
			// progress.
			UnicastRemoteObject.unexportObject(synReq, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e) {
			logger.warn("Fail to unexport SynReq", e);
		}
		return super.stop();
	}

	/**
	 * Always returns 1; an order whose request is no longer pending is ignored.
	 */
	public int returnWorkOrder(InteriorWorkOrder interiorWorkOrder) {
		SynchronalRequest request = (SynchronalRequest) SynchronalReqs
				.get(new Integer(interiorWorkOrder.getSid()));
		if (request != null) {
			try {
				SynchronalReqs.remove(new Integer(interiorWorkOrder.getSid()));
				request.setState(SynchronalRequestState.DONE);

				// This is the same monitor the request's wait(int) uses, and DONE is set first, so
				// the waiting thread wakes and sees DONE.
				synchronized (request.getInteriorWorkOrder()) {
					// Timing fields are added only when tracetm is exactly the string "1".
					if (request.getInteriorWorkOrder().Fields.get("tracetm") != null
							&& ((String) request.getInteriorWorkOrder().Fields
									.get("tracetm")).equals("1")) {
						request.getInteriorWorkOrder().Fields.put("usetimesum",
								new Long(request.getInteriorWorkOrder().getUseTimeSum()));
						request.getInteriorWorkOrder().Fields.put("netusetime",
								new Long(request.getInteriorWorkOrder().getNetUseTime()));
					}
					request.getInteriorWorkOrder().notify();
				}
			} catch (Exception r) {
				logger.warn("Fail to return workorder", r);
			}
		}
		return 1;
	}

	public int addRequest(SynchronalRequest request) {
		// The order is queued and the request registered under one lock. post is called after the
		// lock is released.
		synchronized (woCache) {
			woCache.add(request.getInteriorWorkOrder());
			SynchronalReqs.put(new Integer(request.getReqId()), request);
			request.setState(SynchronalRequestState.POSTED);
		}
		owner.post();
		return 1;
	}
}
