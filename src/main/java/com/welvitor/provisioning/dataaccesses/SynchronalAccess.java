package com.welvitor.provisioning.dataaccesses;

import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.provcore.DataAccessPlugin;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

public class SynchronalAccess extends DataAccessPlugin {
	private static Logger logger = Logger.getLogger(SynchronalAccess.class);

	private Hashtable SynchronalReqs = new Hashtable();

	public String serverIP;

	public int port;

	public int init() {
		serverIP = config.getStr("bindAddr", "127.0.0.1");
		port = config.getInt("port", 10000);
		return super.init();
	}

	public int start() throws Exception {
		LocateRegistry.createRegistry(port);
		SynchronalRequest s = new SynchronalRequest();
		s.synAccess = this;
		Naming.rebind(new StringBuffer().append("//").append(serverIP)
				.append(":").append(port).append("/SynReq").toString(), s);
		return super.start();
	}

	public int returnWorkOrder(InteriorWorkOrder interiorWorkOrder) {
		SynchronalRequest s = (SynchronalRequest) SynchronalReqs
				.get(new Integer(interiorWorkOrder.getSid()));
		if (s != null) {
			try {
				SynchronalReqs.remove(new Integer(interiorWorkOrder.getSid()));
				s.setState(3);

				synchronized (s.getInteriorWorkOrder()) {
					if (s.getInteriorWorkOrder().Fields.get("tracetm") != null
							&& ((String) s.getInteriorWorkOrder().Fields
									.get("tracetm")).equals("1")) {
						s.getInteriorWorkOrder().Fields.put("usetimesum",
								new Long(s.getInteriorWorkOrder().getUseTimeSum()));
						s.getInteriorWorkOrder().Fields.put("netusetime",
								new Long(s.getInteriorWorkOrder().getNetUseTime()));
					}
					s.getInteriorWorkOrder().notify();
				}
			} catch (Exception r) {
				logger.warn("Fail to return workorder", r);
			}
		}
		return 1;
	}

	public int addRequest(SynchronalRequest syndelv) {
		synchronized (woCache) {
			woCache.add(syndelv.getInteriorWorkOrder());
			SynchronalReqs.put(new Integer(syndelv.getReqId()), syndelv);
			syndelv.setState(1);
		}
		owner.post();
		return 1;
	}
}
