/*
 * Runs the dispatch loop that turns incoming work orders into network-element jobs and returns
 * results to the access module each order came from. init must run before doWork. It loads the
 * configuration, creates the flow-control plugin and the access threads, then one dispatch queue
 * per "nes." section, and finally NE threads for those queued ids only. Multi-step orders are
 * tracked under the source order's serial number in three tables (nowSRCWorkOrders,
 * doingWorkOrders, srcWorkOrdersFlow), which are always cleared together when the order finishes,
 * fails or times out. Access and NE instances can be added, deleted or reset at run time, and
 * monitorAllThread resets any instance idle for over 300000 ms.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.FlowStruct;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.InteriorWorkOrderType;
import com.welvitor.provisioning.common.PriorQueue;
import com.welvitor.provisioning.common.SynchroQueue;
import com.welvitor.provisioning.config.IConfig;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.Log.ProvDispatchWorkorderDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The inherited que is the input queue that every access thread pushes onto, and the inherited
 * config holds the main parameters that every create method reads its sections from.
 */
public class MainControlThread extends WorkThread{
	private static final Logger logger = Logger.getLogger(MainControlThread.class);

	/**
	 * One PriorQueue per NE id; an NE thread is only ever created for an id that already has an
	 * entry here, so checkNeState can look up the queue for any NE without a null check.
	 */
	private Hashtable<String, PriorQueue> dispatchQueueList;
	/**
	 * Access threads by instance id; returnBack routes a finished order by matching its getSrc
	 * value against these keys.
	 */
	private Hashtable<String, AccessThread> asInsList;
	private Hashtable<String, NetworkElementThread> neInsList;
	/**
	 * Ids whose dispatch queue was created, filled before any NE thread exists; an id stays here
	 * with its queue even when its NE thread fails init.
	 */
	private ArrayList<String> neIdList;
	/**
	 * Result queue shared by every NE thread through resultQue and drained by dealNeResult; its
	 * owner is set to this thread.
	 */
	private SynchroQueue ack;
	private FlowControl mainFlowControl;

	public IConfig mainCfg;
	/**
	 * Upper bound on each order's own timeout, read from "WorkOrderTimeOut" (default 200000); a
	 * value of zero or less turns off timeOutWorkOrder.
	 */
	private long woTimeout;

	/**
	 * Source orders waiting on sub-orders, keyed by the source's interior serial number as a
	 * string.
	 */
	private Hashtable<String, InteriorWorkOrder> nowSRCWorkOrders;
	private Hashtable<String, FlowStruct> srcWorkOrdersFlow;
	/**
	 * For each source serial, its in-flight sub-orders keyed by their own serial; each sub-order's
	 * relation serial equals the outer key, which is how a result finds its source.
	 */
	private Hashtable<String, Hashtable> doingWorkOrders;
	/**
	 * This object's hashCode as a string; it is the plugin's init id and also the ControlParams
	 * key under which each sub-order carries its step template.
	 */
	private String flowControlID;
	private long interiorWorkOrderSN;

	// Serial number: millisecond timestamp followed by a two-digit counter within the same millisecond
	private long getInteriorWorkOrderSN() {
		long timeStamp ;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String tt = sdf.format(new Date());
		timeStamp = Long.parseLong(tt);
		// The stored number is the timestamp times 100, so dividing by 100 recovers the
		// millisecond it was issued in; a second call in that millisecond, or while a burst of
		// more than 100 is still ahead of the clock, adds one to the last value.
		if (interiorWorkOrderSN / 100 >= timeStamp) {
			interiorWorkOrderSN += 1;
		} else {
			// Example: with the clock at T and a stored value of 100·T + 4, the next call returns
			// 100·T + 5; once the clock passes T, the counter restarts at 100·(T+1).
			interiorWorkOrderSN = timeStamp * 100;
		}
		return interiorWorkOrderSN;
	}

	/**
	 * Only builds empty tables and names the thread; nothing is read from configuration until
	 * init.
	 */
	public MainControlThread(IConfig cfg) {
		if (cfg == null) {
			new Exception("Main config is error");
		}
		mainCfg = cfg;
		dispatchQueueList = new Hashtable<String, PriorQueue>();
		asInsList = new Hashtable<String, AccessThread>();
		neInsList = new Hashtable<String, NetworkElementThread>();
		srcWorkOrdersFlow = new Hashtable<String, FlowStruct>();
		nowSRCWorkOrders = new Hashtable<String, InteriorWorkOrder>();
		doingWorkOrders = new Hashtable<String, Hashtable>();
		neIdList = new ArrayList<String>();
		threadName = "DispatchThread";
		ack = new SynchroQueue();
		ack.setOwner(this);
	}

	/**
	 * These getters return the live tables themselves, so callers see and can change the running
	 * state.
	 */
	public Hashtable getAccessInsList(){
		return asInsList;
	}
	public Hashtable getDispatchQueList(){
		return dispatchQueueList;
	}
	public Hashtable getNeInsList(){
		return neInsList;
	}
	
	/**
	 * Reloads the main configuration and copies it into the inherited config, which is where the
	 * section lists and per-instance parameters are then read from.
	 */
	private void loadMainCfg() {
		mainCfg.loadConfig();
		mainCfg.setConfigParams(config);
	}

	/**
	 * Order matters: access threads need the plugin's config only indirectly, but NE threads are
	 * built from neIdList, which createAllDispatchQue fills, so queues must come first. Returns
	 * false only on a plugin failure or an exception; zero instances of any kind still counts as
	 * success.
	 */
	public boolean init(){
		try {
			logger.info("Init ...");
			int count;
			loadMainCfg();
			que.setName("workOrderInputQueue");

			// The flow-control plugin class can be replaced through configuration; the base
			// FlowControl is the default.
			String classStr = config.getStr("PlugIn.FlowControlClass",
					"com.welvitor.provisioning.provcore.FlowControl");
			try {
				mainFlowControl = FlowControl.createInstance(classStr);
			} catch (Exception e) {
				logger.error("createInstance error.", e);
			}
			if (mainFlowControl == null) {
				logger.error("flowControl Control Plugin create fail");
				return false;
			}
			this.flowControlID = String.valueOf(this.hashCode());
			mainFlowControl.config = config;
			if (!mainFlowControl.init(flowControlID)) {
				logger.error("flowControl Control Plugin initialize fail");
				return false;
			}

			count = createAllAccess();
			logger.info(count + " access instance created.");

			count = createAllDispatchQue();
			logger.info(count + " queue instance created.");
			count = createAllNeInstance();
			logger.info(count + " NE instance created.");
			woTimeout = config.getInt("WorkOrderTimeOut",200000);
		} catch (Exception e) {
			logger.error("Fail to initialize the dispatch module.", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns false for a duplicate id, a disabled instance, a failed init or any exception; only
	 * an instance whose init succeeds is stored. Its index is one more than the table size, so
	 * instances are numbered from 1 in creation order.
	 */
	private boolean createAccessInstance(String insId) {
		try {
			AccessThread as;
			if (asInsList.containsKey(insId)) {
				return false;
			}

			logger.info("Begin to create the access instance " + insId + ".");

			as = new AccessThread(insId);
			as.setId(insId);
			// The access thread delivers incoming orders straight onto this thread's input queue.
			as.disp = que;
			mainCfg.setConfigParams(as.config, "da." + insId);

			// The instance's own "Enabled" value overrides the global appSettings.AccessEnabled,
			// which itself defaults to 1; a value of 0 skips the instance.
			int iBaseEnabled = as.config.getInt("appSettings.AccessEnabled", 1);

			if (as.config.getInt("Enabled", iBaseEnabled) == 0) {
				return false;
			}

			// With no ACCESS_CONFIG set, the id itself is used as the file name, so a file is
			// normally loaded for every instance.
			String baseCfgFile = as.config.getStr("ACCESS_CONFIG", insId);
			if (baseCfgFile != null && baseCfgFile.length() > 0) {
				logger.info("Begin to load the Access config[" + baseCfgFile
						+ "].");

				// The file is loaded into a clone of the main configuration and overlaid onto the
				// values already copied from the "da.<id>" section, so the file's values are
				// applied last.
				IConfig accessCfg = (IConfig) mainCfg.clone();
				accessCfg.setConfigModuleID(DefineData.ACCESS_MODULE_TYPE);
				accessCfg.InitConfig(baseCfgFile);
				accessCfg.loadConfig();
				accessCfg.setConfigParams(as.config);
				logger.info("Success to load the base config file.");
			}

			if (as.init()) {
				as.setAccessIndex(asInsList.size() + 1);
				asInsList.put(insId, as);
				logger.info("Success to create the access instance " + insId
						+ " .");
				return true;
			} else {
				logger.info("Fail to create the access instance " + insId
						+ " .");
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}

	/**
	 * Each section name such as "da.x" yields the instance id "x"; the count covers only instances
	 * actually created.
	 */
	private int createAllAccess() {
		int count = 0;
		try {
			String[] insID = config.getConfigSects("da.");
			if (insID == null || insID.length==0) {
				return 0;
			}

			for (int i = 0 ; i < insID.length; i++) {
				if (createAccessInstance(insID[i].substring("da.".length()))) {
					count ++;
				}
			}
			return count;
		} catch (Exception e) {
			logger.error(e);
			return 0;
		}
	}

	/**
	 * Creates only the queue; returning false on a duplicate keeps the caller from adding the id
	 * to neIdList twice.
	 */
	private boolean createDispatchQue(String neId) {
		if (dispatchQueueList.containsKey(neId)) {
			return false;
		}

		logger.info("Begin to create the dispatch queue " + neId + " .");

		PriorQueue neQue = new PriorQueue();

		neQue.name = "dispatchQueue[" + neId + "]";
		dispatchQueueList.put(neId, neQue);
		logger.info("Success to create the dispatch queue " + neId + " .");

		return true;
	}

	private int createAllDispatchQue() {
		int count = 0;

		try {
			String[] insID = config.getConfigSects("nes.");
			if (insID == null || insID.length == 0) {
				return 0;
			}

			for (int i = 0; i < insID.length; i++) {
				// Example: section "nes.ne1" gives NE id "ne1", which becomes both the queue key
				// and the NE thread key.
				String neId = insID[i].substring("nes.".length());
				if (createDispatchQue(neId)) {
					count++;
					neIdList.add(neId);
				}
			}
			return count;
		} catch (Exception e) {
			logger.error(e);

			return 0;
		}
	}

	/**
	 * Mirrors createAccessInstance, but here "Enabled" defaults to 1 directly and the NE's results
	 * are wired to the shared ack queue.
	 */
	private boolean createNeInstance(String neId) {
		String neCfgFile = "";
		try {
			if (neInsList.containsKey(neId)) {
				return false;
			}

			logger.info("Begin to create the NE instance " + neId + " .");

			NetworkElementThread ne = new NetworkElementThread();
			ne.setId(neId);
			ne.resultQue = ack;
			mainCfg.setConfigParams(ne.config, "nes." + neId);
			// NE_NAME is the display name that getRunningNes reports after the id.
			ne.setName(ne.config.getStr("NE_NAME"));
			neCfgFile = ne.config.getStr("NE_CONFIG", neId);

			if (ne.config.getInt("Enabled", 1) == 0) {
				return false;
			}

			if (neCfgFile != null && neCfgFile.length() > 0) {
				logger.info("Begin to load the Network Element config ["
						+ neCfgFile + "].");

				IConfig neCfg = (IConfig) mainCfg.clone();
				neCfg.setConfigModuleID(DefineData.NE_MODULE_TYPE);
				neCfg.InitConfig(neCfgFile);
				neCfg.loadConfig();
				neCfg.setConfigParams(ne.config);
			}

			if (ne.init()) {
				ne.setNeIndex(neInsList.size() + 1);
				neInsList.put(neId, ne);

				logger.info("Success to create the NE instance " + neId + " .");

				return true;
			}else{
				logger.error("NE instance " + neId +" init failed.");
			}
		} catch (Exception ex) {
			logger.error("createNeIns error.", ex);
		}
		return false;
	}

	private int createAllNeInstance() {
		int count = 0;
		try {
			if (neIdList == null || neIdList.size() ==0) {
				return 0;
			}
			for (int i = 0; i < neIdList.size(); i++) {
				if (createNeInstance(neIdList.get(i))) {
					count++;
				}
			}
			return count;
		} catch (Exception e) {
			logger.error("createNeIns error.", e);
		}

		return 0;
	}

	/**
	 * Starts every instance flagged autoStart, then repeats one cycle until terminated. Within a
	 * cycle, results are handled before new orders and before the hand-off to NEs, so next-step
	 * sub-orders produced from a result can reach an idle NE in the same cycle.
	 */
	public void doWork(){
		try {
			logger.info("Start work ... ");
			Enumeration<String> eu = neInsList.keys();
			while (eu.hasMoreElements()) {
			   NetworkElementThread ne = neInsList.get(eu.nextElement());
			   if(ne.autoStart) ne.start();
			}
			Enumeration<String> e = asInsList.keys();
			while (e.hasMoreElements()) {
			   AccessThread as = asInsList.get(e.nextElement());
			   if(as.autoStart) as.start();
			}        
			while (!this.isTerminated()){
				// Records this thread's liveness the same way monitorAllThread reads
				// getLastActivity from the child threads.
				setLastActivity(new Date().getTime());
				this.wait(1200);
				
			   dealNeResult();
			   
 			   dispatchToQue();

			   checkNeState();

			   timeOutWorkOrder();
			   
			   monitorAllThread();
			   
			}
		} catch (Exception e) {
			logger.error(e);
		}
		logger.info("SA Exit");
	}

	/**
	 * Every child thread is asked to stop before any is joined, so they shut down side by side
	 * instead of one after another; this thread is stopped last.
	 */
	public void stopAll() {
		try {
			Enumeration<String> e = asInsList.keys();
			while (e.hasMoreElements()) {
				AccessThread as = asInsList.get(e.nextElement());
				as.stop();
			}
			Enumeration<String> f = neInsList.keys();
			while (f.hasMoreElements()) {
				NetworkElementThread ne = neInsList.get(f.nextElement());
				ne.stop();
			}
			e = asInsList.keys();
			while (e.hasMoreElements()) {
				AccessThread as = asInsList.get(e.nextElement());
				as.join();
			}
			f = neInsList.keys();
			while (f.hasMoreElements()) {
				NetworkElementThread ne = neInsList.get(f.nextElement());
				ne.join();
			}
			stop();
			join();
		} catch (Exception ex) {
			logger.error("stopAll error.", ex);
		}
	}

	/**
	 * A null or unknown NE id counts as an empty queue.
	 */
	public int getQueueCount(String neID) {
		if (neID == null) {
			return 0;
		}

		PriorQueue que = dispatchQueueList.get(neID);
		if (que != null) {
			return que.size();
		}

		return 0;
	}

	public int getQueueSum() {
		int count = 0;

		// The keys are copied first, so a queue added or removed meanwhile does not disturb the
		// loop.
		ArrayList<String> keys = new ArrayList<String>(dispatchQueueList
				.keySet());
		for (int i = 0; i < keys.size(); i++) {
			count += getQueueCount(keys.get(i));
		}

		return count;
	}

	public int getIncomingCount() {
		return this.que.size();
	}

	/**
	 * Returns every NE in the table as "id*name" joined by "+", for example "ne1*A+ne2*B", or null
	 * when there are none.
	 */
	public String getRunningNes() {
		String runningNeStr = null;

		ArrayList<String> keys = new ArrayList<String>(neInsList.keySet());
		for (int i = 0; i < keys.size(); i++) {
			NetworkElementThread net = neInsList.get(keys.get(i));
			if (net != null) {
				String neStr = net.getId() + "*" + net.getName();
				if (runningNeStr == null) {
					runningNeStr = neStr;
				} else {
					runningNeStr += "+" + neStr;
				}
			}
		}

		return runningNeStr;
	}

	private AccessThread getAccess(String insId) {
		if (insId == null) {
			return null;
		}
		return asInsList.get(insId);
	}

	/**
	 * Picks the first listed NE whose queue is empty; otherwise the smallest queue, with ties
	 * going to the earlier id. Example: sizes 3, 1, 1 for "a", "b", "c" give "b". Ids without a
	 * queue are skipped, and if none match, the empty string is returned, which the caller treats
	 * as "NE not found".
	 */
	private String getIdleNe(String[] neId) {
		int minQueue = -1;
		String idleNe = "";
		if (neId == null) {
			return null;
		}
		for (int i = 0; i < neId.length; i++) {
			if (neId[i].trim() != "") {
				PriorQueue que = dispatchQueueList.get(neId[i].trim());
				if (que != null) {
					if (que.size() == 0) {
						return neId[i].trim();
					}
					if (minQueue < 0 || que.size() < minQueue) {
						minQueue = que.size();
						idleNe = neId[i].trim();
					}
				}
			}
		}
		return idleNe;
	}

	/**
	 * Returns true for a null order, since nothing needs returning. A LOAD_WO order may name
	 * several NEs separated by commas and goes to the least loaded one; any other type uses its NE
	 * id as it stands. On false, retn/desc hold 900005 unless an exception occurred.
	 */
	private boolean dispatchToNeQue(InteriorWorkOrder workOrder) {

		try {
            if (workOrder == null){
                return true;
            }
			String idleNeId;
			if (workOrder.getWorkOrderType() == InteriorWorkOrderType.LOAD_WO){
				idleNeId = getIdleNe(workOrder.getNeId()
						.split(","));
			}else {
				idleNeId = workOrder.getNeId();
			}
			ProvDispatchWorkorderDTO dispatchDto = ProvDispatchWorkorderDTO
					.getProvDispatchWorkorderDTO(String
									.valueOf(workOrder.getInteriorSerialNO()), String
									.valueOf(workOrder.getRelationSerialNO()), workOrder
									.getEvent(), workOrder.getMsisdn(), workOrder
									.getImsi(), 1, new Date(), new Date(), null, null);
			// The send record is logged before the target is checked, so orders that then fail are
			// logged too.
			logger.dispatchSendMsgLog(dispatchDto);
			if (idleNeId == null || idleNeId.trim().equals("")) {
            	workOrder.backParams.put("retn", "900005");
            	workOrder.backParams.put("desc", "NE not found");
                logger.warn("Dispatch workorder error: NE[" + idleNeId + "] does not exist");
            	return false;
            }
			PriorQueue targetQue = dispatchQueueList.get(idleNeId);
			if (targetQue != null) {
				targetQue.push(workOrder);
			} else {
            	workOrder.backParams.put("retn", "900005");
            	workOrder.backParams.put("desc", "NE not found");
                logger.warn("Dispatch workorder error: NE[" + idleNeId + "] does not exist");
                return false;
            }
            return true;
		}catch (Exception ex){
            logger.error(ex);
            return false;
        }
	}

	/**
	 * Handles one NE result for a tracked source order. Returns true while the source still has
	 * sub-orders in flight; false means the source is finished or failed, and dealNeResult then
	 * returns it and clears all three tables.
	 */
	private boolean DecompositionWorkOrder(InteriorWorkOrder orderToFlow){
		String iSN = String.valueOf(orderToFlow.getRelationSerialNO());
		Hashtable<String, InteriorWorkOrder> doingWorkOrderList = doingWorkOrders.get(iSN);
		InteriorWorkOrder sourceOrder = nowSRCWorkOrders.get(iSN);
		FlowStruct eflow = srcWorkOrdersFlow.get(iSN);

		if(eflow == null) return false;
		// The finished sub-order leaves the in-flight list before the decision below, so an empty
		// list means no sibling is still running.
		doingWorkOrderList.remove(String.valueOf(orderToFlow.getInteriorSerialNO()));

		// A failed result outside the rollback-with-error state drops every sibling from the
		// in-flight list, so the source ends as soon as the plugin gives no next step; results
		// from dropped siblings then find nothing to remove.
		if(orderToFlow.getRsltFlag() || (eflow.isNeedRollback() && eflow.isErrorFlag())){

		}else{
            doingWorkOrderList.clear();
        }

		// Rollback results, and any result while the flow is rolling back after an error, do not
		// overwrite the source's back parameters, so the source keeps the output of its forward
		// steps.
		if(orderToFlow.getWorkOrderType() != InteriorWorkOrderType.ROLLBACK && (!eflow.isNeedRollback() || !eflow.isErrorFlag())){
			sourceOrder.backParams.putAll(orderToFlow.backParams);		
		}
		// The plugin decides the next steps from the flow state and the finished sub-order.
		ArrayList<InteriorWorkOrder> woList = mainFlowControl.getNextStepWorkOrders(eflow, orderToFlow);
		if (woList == null||woList.size()==0) {
			if(doingWorkOrderList.size()>0){
				return true;
			}else{
				return false;	
			}			
		}
		for(int i=0;i<woList.size();i++){
			InteriorWorkOrder orderTemp = woList.get(i);
			// Next steps are cloned from the source order, not from the finished one; the template
			// overrides event and NE only when set and type only when positive, and Fields gains
			// the results gathered so far.
			InteriorWorkOrder subWorkOrder = (InteriorWorkOrder) sourceOrder.clone();
			subWorkOrder.setRelationSerialNO(sourceOrder.getInteriorSerialNO());
			subWorkOrder.setInteriorSerialNO(getInteriorWorkOrderSN());
            if (orderTemp.getEvent() != null) {
            	subWorkOrder.setEvent(orderTemp.getEvent());
            }
            if (orderTemp.getNeId() != null) {
            	subWorkOrder.setNeId(orderTemp.getNeId());
            }
            if (orderTemp.getWorkOrderType() > 0) {
            	subWorkOrder.setWorkOrderType(orderTemp.getWorkOrderType());
            }

			subWorkOrder.Fields.putAll(sourceOrder.backParams);
			subWorkOrder.ControlParams.put(String.valueOf(flowControlID), orderTemp);
			// On a dispatch failure, the error codes move to the source and false ends the whole
			// order; sub-orders already queued in this loop stay queued, and their results are
			// later skipped because the tables are cleared.
			if (!dispatchToNeQue(subWorkOrder)) {
				sourceOrder.backParams.putAll(subWorkOrder.backParams);
				nowSRCWorkOrders.put(iSN, sourceOrder);
				return false;
			}

			doingWorkOrderList.put(String.valueOf(subWorkOrder.getInteriorSerialNO()), subWorkOrder);
			nowSRCWorkOrders.put(iSN, sourceOrder);
			doingWorkOrders.put(iSN, doingWorkOrderList);
		}
		if (doingWorkOrderList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drains every result waiting in ack. A result whose source is not tracked is skipped; this
	 * covers orders that timed out and direct INTIME/ASHYNCH orders, which never enter the tables.
	 */
	private void dealNeResult() {
		InteriorWorkOrder reOrder ;
		while( (reOrder = ack.pop()) !=null){
			ProvDispatchWorkorderDTO dispatchDto = ProvDispatchWorkorderDTO.getProvDispatchWorkorderDTO(String.valueOf(reOrder.getInteriorSerialNO()),String.valueOf(reOrder.getRelationSerialNO()),reOrder.getEvent(),reOrder.getMsisdn(),reOrder.getImsi(),2,new Date(),null,reOrder.getCompletedTime(),null);
			logger.dispatchRecvMsgLog(dispatchDto);
			String iSN = String.valueOf(reOrder.getRelationSerialNO());
			if( !doingWorkOrders.containsKey(iSN) || !nowSRCWorkOrders.containsKey(iSN)){
                continue;
			}
            if(!DecompositionWorkOrder(reOrder)){
				returnBack(nowSRCWorkOrders.get(iSN));

                nowSRCWorkOrders.remove(iSN);
                srcWorkOrdersFlow.remove(iSN);
                doingWorkOrders.remove(iSN);
            }
		}
	}

    /**
     * Stamps the completion time and pushes the order onto the originating access thread's queue,
     * then wakes that queue's owner. If the source is unknown or the push fails, the order is only
     * logged and not delivered.
     */
    private boolean returnBack(InteriorWorkOrder retWo) {
		logger.info("returnBack, retWo : " + retWo);

		AccessThread ast = getAccess(retWo.getSrc());
        retWo.setCompletedTime(new Date());
		if (ast == null || !ast.que.push(retWo)) {
			logger.warn("Fail to return workorder to access instance.");
			return false;
		} else {
			if (ast.que.getOwner() != null) {
				ast.que.getOwner().post();
			}
			logger.info("Success to return workorder to access instance.");
			// A direct order's count is released by its access thread when the result arrives.
			if (retWo.getWorkOrderType() != InteriorWorkOrderType.ASHYNCH_WO && retWo.getWorkOrderType() != InteriorWorkOrderType.INTIME_WO)
				synQueueState(retWo);
			return true;
		}
	}

	/**
	 * Drains the input queue, sending each order to one of four outcomes: direct dispatch, an
	 * immediate error reply, an immediate success reply, or tracked multi-step processing. Always
	 * returns true; an exception stops the drain until the next cycle.
	 */
	private boolean dispatchToQue() {
		try {
			InteriorWorkOrder woItem;
			while( (woItem = que.pop()) !=null){
				woItem.setRecvTime(new Date());
				// Example: with woTimeout 200000, an order asking for 500000 is cut to 200000,
				// while one asking for 1000 keeps it.
				if(woItem.getTimeOut() > woTimeout){
					woItem.setTimeOut(woTimeout);
				}

				if(woItem.getWorkOrderType() == InteriorWorkOrderType.INTIME_WO
						|| woItem.getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO){
					// Direct orders keep their access serial as the relation serial and get a
					// fresh one. They bypass the flow plugin and are never tracked, so they are
					// only returned here if dispatch fails.
					woItem.setRelationSerialNO(woItem.getInteriorSerialNO());
					woItem.setInteriorSerialNO(getInteriorWorkOrderSN());
					if (!dispatchToNeQue(woItem)) {
						returnBack(woItem);
					}
					continue;
				}

				String eventType = woItem.getEvent();
				// A missing event and an event with no configured flow both get reply code 900002.
				if (eventType == null || eventType.trim().length() == 0) {
					woItem.backParams.put("retn", "900002");
					woItem.backParams.put("desc", "EventType is error!");
					returnBack(woItem);
					continue;
				}

				FlowStruct eflow = mainFlowControl.getFlow(eventType);
				if (eflow == null ) {
					woItem.backParams.put("retn", "900002");
					woItem.backParams.put("desc", "EventType is error!");
					returnBack(woItem);
					continue;
				}
				// The plugin builds the first-step templates from the flow and the order's fields;
				// if it gives none, the order is answered with success at once.
				ArrayList<InteriorWorkOrder> woList = mainFlowControl.reset(eflow, woItem.Fields);

				if(woList ==null || woList.size() ==0){
					woItem.backParams.put("retn", "0");
					woItem.backParams.put("desc", "success");
					returnBack(woItem);
					continue;
				}
				boolean result = true;
				Hashtable<String, InteriorWorkOrder> subWorkOrders = new Hashtable<String, InteriorWorkOrder>();
				String iSN = String.valueOf(woItem.getInteriorSerialNO());
				for (int i = 0; i < woList.size(); i++) {
					InteriorWorkOrder orderTemp = woList.get(i);
					InteriorWorkOrder subWorkOrder = (InteriorWorkOrder) woItem.clone();
					subWorkOrder.setRelationSerialNO(woItem.getInteriorSerialNO());
					subWorkOrder.setInteriorSerialNO(getInteriorWorkOrderSN());
					if (orderTemp.getEvent() != null) {
						subWorkOrder.setEvent(orderTemp.getEvent());
					}
					if (orderTemp.getNeId() != null) {
						subWorkOrder.setNeId(orderTemp.getNeId());
					}
					if (orderTemp.getWorkOrderType() > 0) {
						subWorkOrder.setWorkOrderType(orderTemp.getWorkOrderType());
					}
					subWorkOrder.ControlParams.put(String.valueOf(flowControlID), orderTemp);
					// Stops at the first failure and returns the source with that sub-order's
					// error. Sub-orders already queued stay queued but are never tracked, so
					// dealNeResult skips their results.
					if (!dispatchToNeQue(subWorkOrder)) {
						woItem.backParams.putAll(subWorkOrder.backParams);
						returnBack(woItem);
						result = false;
						break;
					}
					subWorkOrders.put(String.valueOf(subWorkOrder.getInteriorSerialNO()), subWorkOrder);
                }
				if (!result) {
					continue;
				}
				// The order is registered in all three tables only after every first-step
				// sub-order was queued.
				if (subWorkOrders.size() > 0) {
					nowSRCWorkOrders.put(iSN, woItem);
					doingWorkOrders.put(iSN, subWorkOrders);
					srcWorkOrdersFlow.put(iSN, eflow);
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}

		return true;
	}

	/**
	 * For each NE, peeks at the head of its queue and hands that order over only if the NE is
	 * idle. The order is popped only after the push is accepted, so a refused order stays at the
	 * front and is retried next cycle. At most one order moves per NE per call.
	 */
	private boolean checkNeState() {
		Enumeration<String> eu = neInsList.keys();
		while(eu.hasMoreElements()){
			String neId = eu.nextElement();
			PriorQueue neQue = dispatchQueueList.get(neId);
			InteriorWorkOrder wo = neQue.top();
			if (wo == null){
				continue;
			}

			NetworkElementThread neIns = neInsList.get(neId);
			if (!neIns.isNeIdle()) {
				continue;
			}
			
			logger.debug("Begin to push workorder to NE[" + neId + "] queue " 
						 + ", InteriorSerialNO: " + wo.getInteriorSerialNO() + ".");
			
			if (neIns.pushWorkOrder(wo)) {
				neQue.pop();
				logger.debug("success to push workorder to NE["
						+ neId + "] queue "
						+ ", InteriorSerialNO: " + wo.getInteriorSerialNO() + ".");
			} else {
				logger.warn("Fail to push workorder to NE["
						+ neId + "] queue "
						+ ", InteriorSerialNO: " 
						+ wo.getInteriorSerialNO() + ".");
			}
		}

		return true;
	}

	/**
	 * Sets the originating access thread's queue state to 1; an order from an unknown source is
	 * ignored.
	 */
	private void synQueueState(InteriorWorkOrder workOrder) {
		if (asInsList.containsKey(workOrder.getSrc())) {
			AccessThread as = asInsList.get(workOrder.getSrc());
			as.setQueueState(1);
		}
	}

	/**
	 * Timed-out keys are gathered in a first pass and removed in a second, so the table is not
	 * changed while it is being enumerated. Each timed-out source gets reply code 900004, and
	 * clearing its tables makes any later sub-order results be skipped.
	 */
	private void timeOutWorkOrder(){
		synchronized(nowSRCWorkOrders){
			ArrayList<Object> timedOutKeys = new ArrayList<Object>();
			Enumeration<String> keyList = nowSRCWorkOrders.keys();
			while(keyList.hasMoreElements()){
				Object key = keyList.nextElement();
				InteriorWorkOrder order =  nowSRCWorkOrders.get(key);
				if(woTimeout > 0 && order.isTimeOut()){
					timedOutKeys.add(key);
				}
			}
			for(int i=0;i<timedOutKeys.size();i++){
				Object key = timedOutKeys.get(i);
				InteriorWorkOrder order =  nowSRCWorkOrders.get(key);
				order.backParams.put("retn", "900004");
				order.backParams.put("desc", "work order time out");

				returnBack(order);

                nowSRCWorkOrders.remove(key);
                srcWorkOrdersFlow.remove(key);
                doingWorkOrders.remove(key);
			}
		}
	}

	/**
	 * Replaces the main configuration object before reloading, so later create calls read from the
	 * new source.
	 */
	public void loadMainCfg(IConfig cfg) {
		mainCfg = cfg;
		mainCfg.loadConfig();
		mainCfg.setConfigParams(config);
	}

	/**
	 * Stops the NE thread and waits for it, then forgets its id, queue and thread. Orders still in
	 * that queue are discarded with it, while their source orders stay tracked. Always returns
	 * true, even for an unknown id.
	 */
	public boolean deleteNetworkElement(String neId) {
		if (neIdList.contains(neId)) {
			NetworkElementThread neInsThread = neInsList.get(neId);
			neInsThread.stop();
			this.wait(1000);
			neInsThread.join();
			neIdList.remove(neId);
			dispatchQueueList.remove(neId);
			neInsList.remove(neId);
		}
		return true;
	}

	/**
	 * An id already known counts as success. The configuration is reloaded so that a newly added
	 * "nes." section can be read. If the NE thread cannot be created, its new queue is removed
	 * again so that no queue is left without an NE.
	 */
	public boolean addNetworkElement(String neId) {
		if (neIdList.contains(neId)) {
			return true;
		}
		loadMainCfg();
		if (!createDispatchQue(neId)) {
			return false;
		}
		if (!createNeInstance(neId)) {
			dispatchQueueList.remove(neId);
			return false;
		}
		neIdList.add(neId);
		return startThread(neInsList.get(neId), neInsList.get(neId).autoStart);
	}

	/**
	 * Recreates the NE from the current configuration without reloading it, so only values already
	 * loaded take effect.
	 */
	public boolean resetNetworkElement(String neId) {
		deleteNetworkElement(neId);
		if (!createDispatchQue(neId)) {
			return false;
		}
		if (!createNeInstance(neId)) {
			dispatchQueueList.remove(neId);
			return false;
		}
		neIdList.add(neId);
		return startThread(neInsList.get(neId), neInsList.get(neId).autoStart);
	}

	/**
	 * Stops the access thread, waits for it, and removes it; always returns true.
	 */
	public boolean deleteAccessModule(String moduleId) {
		if (asInsList.containsKey(moduleId)) {
			AccessThread as = asInsList.get(moduleId);
			as.stop();
			this.wait(1000);
			as.join();
			asInsList.remove(moduleId);
		}
		return true;
	}

	/**
	 * Reloads configuration so that a new "da." section is visible, then creates the instance and
	 * starts it if autoStart is set.
	 */
	public boolean addAccessModule(String moduleId) {
		if (asInsList.containsKey(moduleId)) {
			return true;
		}
		loadMainCfg();
		if (!createAccessInstance(moduleId)) {
			return false;
		}
		return startThread(asInsList.get(moduleId), asInsList.get(moduleId).autoStart);
	}

	/**
	 * Like resetNetworkElement: delete, then create again from configuration that has not been
	 * reloaded.
	 */
	public boolean resetAccessModule(String moduleId) {
		deleteAccessModule(moduleId);
		if (!createAccessInstance(moduleId)) {
			return false;
		}
		return startThread(asInsList.get(moduleId), asInsList.get(moduleId).autoStart);
	}

	/**
	 * Starts an instance built after start-up the way doWork starts those built by init.
	 */
	private boolean startThread(WorkThread ins, boolean autoStart) {
		try {
			if (autoStart) ins.start();
		} catch (Exception e) {
			logger.error("start error.", e);
			return false;
		}
		return true;
	}

	/**
	 * Resets any access or NE thread whose last activity is more than 300000 ms old; for example,
	 * one last active 310000 ms ago is rebuilt. Each reset waits about a second inside the delete
	 * step, which delays this dispatch cycle.
	 */
	public void monitorAllThread() {
		try {
			Enumeration<String> eu = asInsList.keys();
			while(eu.hasMoreElements()){
				String key = eu.nextElement();
				AccessThread as = asInsList.get(key);
				long idleTime = (new Date()).getTime() - as.getLastActivity();
				if(idleTime > 300000){
					resetAccessModule(key);
				}
			}
			Enumeration<String> eu2 = neInsList.keys();
			while(eu2.hasMoreElements()){
				String key = eu2.nextElement();
				NetworkElementThread  ne = neInsList.get(key);
				long idleTime = (new Date()).getTime() - ne.getLastActivity();
				if( idleTime > 300000){
					resetNetworkElement(key);
				}
			}
		} catch (Exception ex) {
			logger.error("stopAll error.", ex);
		}
	}

}
