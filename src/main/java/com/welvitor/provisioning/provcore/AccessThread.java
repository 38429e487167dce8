package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.InteriorWorkOrderType;
import com.welvitor.provisioning.common.SynchroQueue;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.Log.ProvAccessWorkorderDTO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class AccessThread extends WorkThread {
	private static Logger logger = Logger.getLogger(AccessThread.class);

	private String src;
	public boolean autoStart;
	public DataAccessPlugin access;
	protected Dictionary dict;
	public SynchroQueue disp;

	private long accessWorkOrderSN;
	private Hashtable doingWOCache;

	public int getAccessIndex() {
		return accessIndex;
	}

	public void setAccessIndex(int accessIndex) {
		this.accessIndex = accessIndex;
	}

	private long getAccessWorkOrderSN() {
		long timeStamp = 0l;

		// The serial number is built from the current wall-clock time to the millisecond, for
		// example 20240101120000123. Two low decimal digits are reserved: 20240101120000123
		// becomes 2024010112000012300 plus accessIndex*10.
		timeStamp = Long.parseLong((new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(new Date()));
		// Within the same millisecond the previous serial is incremented. The slot therefore
		// allows up to 10 orders per millisecond before it spills into the next accessIndex's
		// range, or past 99 into the next millisecond's value.
		if (accessWorkOrderSN / 100l == timeStamp) {
			accessWorkOrderSN++;
		} else {
			// accessIndex*10 keeps serials from different access threads apart only while
			// accessIndex is between 0 and 9.
			accessWorkOrderSN = timeStamp * 100l + accessIndex * 10;
		}
		return accessWorkOrderSN;
	}

	private long woTimeout;
	private String msgToStringCharset;
	private int accessIndex;

	public AccessThread(String src) {
		this.src = src;
		autoStart = false;

		doingWOCache = new Hashtable();
	}

	public boolean init() {
		String accessClassName;

		accessClassName = config.getStr("AccessClass",
				"com.welvitor.provisioning.provcore.DataAccessPlugin");
		try {
			access = (DataAccessPlugin) CommonHelper.createInstance(accessClassName,
					DataAccessPlugin.class);
		} catch (Exception e) {
			logger.error("createInstance error.", e);
		}

		if (access == null)
			return false;

		access.config = this.config;
		access.owner = this;

		// The plugin reports success with a positive value; 0 or a negative value aborts init.
		if (access.init() <= 0)
			return false;

		dict = Dictionary.CreateInstance(config.getStr("DictClass",
				"com.welvitor.provisioning.provcore.Dictionary"));
		if (dict == null)
			return false;

		dict.config = this.config;
		dict.homeThread = this.getThreadName();
		if (!dict.init())
			return false;

		// A maxRsltCount of 0 is passed through unchanged; its meaning is decided by the queue.
		que.setMaxNum(config.getInt("maxRsltCount", 0));
		que.setName("workOrderResultQueue[" + src + "]");

		autoStart = (config.getInt("AutoStart", 1) != 0);

		// Timeout in the queue's time units (default 200000). A value of 0 or less disables
		// timeout handling in checkTimeoutWorkOrder.
		woTimeout = config.getInt("WorkOrderTimeOut", 200000);

		msgToStringCharset = config.getStr("ToStringCharset", null);

		return true;
	}

	public void doWork() {
		logger.info("doWork ...");
		try {
			// If start fails, the thread marks itself terminated, so the loop never runs and stop
			// is not called.
			access.start();
		} catch (Exception e) {
			this.setTerminated();// 表示线程自己运行失败，无法启动
			return;
		}

		InteriorWorkOrder wo = null;
		while (!this.isTerminated()) {
			this.setLastActivity(new Date().getTime());

			// 处理返回的单
			while ((wo = (InteriorWorkOrder) que.pop()) != null) {
				try {
					// A direct order (type 1 or 2) comes back from the NE itself, past returnBack:
					// its dispatch count is released here, and it is matched by the serial the
					// dispatcher moved into relationSerialNO.
					boolean direct = wo.getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO || wo.getWorkOrderType() == InteriorWorkOrderType.INTIME_WO;
					String serial = String.valueOf(direct ? wo
							.getRelationSerialNO() : wo.getInteriorSerialNO());
					// Only results whose serial is still pending are returned. A result arriving
					// after the timeout sweep has already answered (and released) it is silently
					// dropped.
					if (doingWOCache.containsKey(serial)) {
						if (direct)
							setQueueState(1);
						// transOutParams reads config.InputParams, so the field set plus
						// backParams must be copied in before Fields is cleared and refilled.
						config.InputParams = new Hashtable(wo.Fields);
						config.InputParams.putAll(wo.backParams);
						wo.Fields.clear();
						dict.transOutParams(wo.getEvent(), wo.Fields, config);

						access.returnWorkOrder(wo);
						doingWOCache.remove(serial);
					}
				} catch (Exception e) {
					logger.error("returnWorkOrder error.", e);
				}
			}

			// New orders are pulled only while the number dispatched but not yet released stays
			// within criticalCount. This throttles input to the dispatcher.
			if (access.getDispCount() <= access.getCriticalCount()) {
				try {
					access.checkWorkOrder();
					access.workOrderValidation();
				} catch (Exception e) {
					logger.error("checkWorkOrder error.", e);					
				}

				// 将单推到Dispatch
				pushWorkOrderToDispatch();
			}
			checkTimeoutWorkOrder();
			// Waits up to 12 s. post() from setQueueState can wake the thread early.
			this.wait(12000);
		}

		access.stop();
	}

	private void pushWorkOrderToDispatch() {
		InteriorWorkOrder[] wolst = access.getWorkOrderList();
		ProvAccessWorkorderDTO provAccessWorkorderDto = null;

		if (wolst == null)
			return;

		for (int i = 0; i < wolst.length; i++) {
			wolst[i].setSrc(src);
			wolst[i].setInteriorSerialNO(getAccessWorkOrderSN());

			wolst[i].setTimeOut(woTimeout);
			// The timeout counts from now: a reused order (SynchronalRequest) still carries the
			// time of its previous call, and checkTimeoutWorkOrder runs before the dispatcher
			// stamps it.
			wolst[i].setRecvTime(new Date());

			provAccessWorkorderDto = ProvAccessWorkorderDTO
					.getProvAccessWorkorderDto(String.valueOf(wolst[i]
							.getInteriorSerialNO()), wolst[i].getSrc(),
							String.valueOf(wolst[i].getSid()), wolst[i]
									.getEvent(), wolst[i].getMsisdn(),
							wolst[i].getImsi(), 1, new Date(), new Date(),
							wolst[i].recvMsg, null, null, null, null, null,
							null);
			logger.accessRecvMsgLog(msgToStringCharset, provAccessWorkorderDto);

			// Only direct orders (type 1 and 2) carry this thread's result queue. For other types
			// rsltQue is null and the result comes back through the dispatcher.
			if (wolst[i].getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO || wolst[i].getWorkOrderType() == InteriorWorkOrderType.INTIME_WO)
				wolst[i].rsltQue = this.que;
			else
				wolst[i].rsltQue = null;

			config.InputParams = new Hashtable(wolst[i].Fields);
			wolst[i].Fields.clear();
			dict.transOutParams(wolst[i].getEvent(), wolst[i].Fields, config);

			if (wolst[i].getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO) {

			}

			// The dispatch count and the pending cache are updated before the push, while the
			// order still has this thread's serial. They are balanced again by setQueueState and
			// by removal on return or timeout.
			access.addDispCount(1);
			doingWOCache.put(String.valueOf(wolst[i]
					.getInteriorSerialNO()), wolst[i]);
			disp.push(wolst[i]);

		}

	}

	/**
	 * param is the number of orders the dispatcher has released. The thread is woken only if some
	 * dispatch count remains.
	 */
	public int setQueueState(int param) {
		if (this.access == null)
			return 0;
		int queSize = access.setQueueState(param);
		if (queSize > 0)
			post();
		return queSize;
	}

	public void checkTimeoutWorkOrder() {
		// Entries are removed during the key enumeration. Hashtable's keys() Enumeration is not
		// fail-fast, so this does not throw.
		synchronized (this.doingWOCache) {
			for (Enumeration en = doingWOCache.keys(); en.hasMoreElements();) {
				Object key = en.nextElement();
				InteriorWorkOrder wo = (InteriorWorkOrder) doingWOCache.get(key);
				if (woTimeout > 0 && wo.isTimeOut()) {
					wo.setCompletedTime(new Date());
					// A timed-out order is answered with retn 900004 and a description, then
					// forgotten.
					wo.backParams.put("retn", "900004");
					wo.backParams.put("desc", "work order time out");
					// The answer goes in Fields too, where a returned order carries it to the caller.
					wo.Fields.putAll(wo.backParams);
					// A direct order's count is released here, as no answer may ever come for it.
					if (wo.getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO || wo.getWorkOrderType() == InteriorWorkOrderType.INTIME_WO)
						setQueueState(1);
					access.returnWorkOrder(wo);

					doingWOCache.remove(key);
				}
			}
		}
	}

	public String getSrc() {
		return src;
	}

	public String getMsgToStringCharset() {
		return msgToStringCharset;
	}

}
