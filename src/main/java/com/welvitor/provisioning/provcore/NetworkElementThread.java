/*
 * Runs a worker loop for one network element link: it connects to a primary or spare destination,
 * runs a configured login flow, then carries each queued work order through the steps of its flow,
 * sending packets and collecting replies. Orders enter through pushWorkOrder, which accepts one
 * only while the element is IDLE and marks it HASNEW. doWork then calls initWorkOrder to translate
 * the order through the dictionary and expand the flow's first steps into cloned step orders, and
 * calls getWorkOrder to move from step to step. Each step is formatted and framed by the protocol
 * plugin and written through the communications plugin, and its reply is parsed and copied onto
 * the step. finishWorkOrder maps the collected answer back through the dictionary and pushes the
 * source order to a result queue. Two state fields drive everything, netState for the link and
 * neState for the element, and doWork relies on the four plugins that init must first build.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.CommBase;
import com.welvitor.provisioning.common.FlowStruct;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.InteriorWorkOrderType;
import com.welvitor.provisioning.common.NetState;
import com.welvitor.provisioning.common.NetworkElementState;
import com.welvitor.provisioning.common.SynchroQueue;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.Log.ProvNEWorkorderDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class NetworkElementThread extends WorkThread
{
    private static Logger log = Logger.getLogger(NetworkElementThread.class);
    private CommBase comm;
    private ProtocolPlugin protocol;
    private Dictionary dict;
    private FlowControl flowControl;
    /**
     * Flow named login, fetched once in init and restarted by resetLoginFlow on every new
     * connection.
     */
    private FlowStruct loginFlowStruct;
    /**
     * String form of this object's hashCode; passed to flowControl.init and used as the
     * ControlParams key under which every step order carries the flow template it was made from.
     */
    private String flowControlID;
    /**
     * Link state, one of the NetState values: UNCONNECTED or BROKEN, then CONNECTING and
     * CONNECTED, WAITREPLY after a send, WAITHEARTBEAT after a heartbeat when acks are awaited,
     * then back to CONNECTED.
     */
    private int netState;
    /**
     * Element state: STOPED until doWork starts, then BUSY, UNLOGIN after a connect, LOGINING and
     * LOGINED during login, HASNEW when an order waits in que, WORK while one runs, and IDLE when
     * free to take another.
     */
    private int neState;
    /**
     * Order taken from que whose answer finishWorkOrder returns; null between orders.
     */
    private InteriorWorkOrder nowSRCWorkOrder;
    /**
     * Step order currently being sent, a clone of nowSRCWorkOrder whose relation serial is the
     * source's interior serial; finishWorkOrder does not clear it.
     */
    private InteriorWorkOrder doingWorkOrder;
    /**
     * Flow of the current source order, looked up by its event; getWorkOrder reads its rollback
     * and error flags.
     */
    private FlowStruct nowFlowStruct;
    /**
     * Step orders still to be sent for the current source order, always taken from the front.
     */
    private ArrayList neWorkorders;
    /**
     * Pending login steps; these are the flow's templates themselves rather than clones, each with
     * relation serial 1.
     */
    private ArrayList loginWorkorders;
    private InteriorWorkOrder doingLoginWorkOrder;

    protected String dest;
    /**
     * Failed connects to dest; getDest switches to spareDest once this reaches 5.
     */
    protected int destErrorCount;

    protected String spareDest;//双托管
    /**
     * Failed connects to spareDest; init sets it to 100 when no spare is configured so getDest
     * treats the spare as used up.
     */
    protected int spareDestErrorCount;

    /**
     * Received bytes not yet consumed by protocol.checkPkt; reads are appended here until a whole
     * packet is present, and it is reset to null before each send.
     */
    private byte recvBuff[];
    /**
     * Milliseconds after lastSendTime that WAITREPLY may last before the link is dropped; init
     * sets it from responseTimeOut with default 100000.
     */
    private long responseTimeOut;
    /**
     * Time of the last send attempt; the heartbeat timer also reads it when waitHbAck is set.
     */
    private long lastSendTime;
    /**
     * Milliseconds without a heartbeat at idle before disconnecting; init reads HbHbTimeOut with
     * default 0, which turns the check off.
     */
    private int hbTimeOut;
    /**
     * When true, every received heartbeat is answered with an hbhb packet.
     */
    private boolean sendHbAck;
    /**
     * Heartbeat send interval in milliseconds; the init default of 0 sends none.
     */
    private long hbInterval;
    /**
     * When true, heartbeats go out only after hbInterval of silence at idle, and the link then
     * waits in WAITHEARTBEAT for any packet.
     */
    private boolean waitHbAck;
    /**
     * Upper bound put on each source order's own timeout; a value of 0 also turns off the order
     * timeout check in doWork.
     */
    private long woTimeout;
    private long lastHbRecvTime;
    private long lastHbSendTime;
    /**
     * Sends allowed for a step that has not reported success before getWorkOrder moves on; default
     * 1.
     */
    private int sendMaxCount;
    /**
     * Last serial handed out by getNEWorkOrderSN.
     */
    private long neWorkOrderSN;
    /**
     * Minimum milliseconds after an order starts before isNeIdle reports the element idle again.
     */
    protected long workOrderMinTime;
    private boolean isLogined;
    /**
     * Send and receive stamps of the current exchange; their difference is added to the source
     * order's net use time.
     */
    protected long afterNetSendTime;
    protected long afterNetRecvTime;
    /**
     * Time initWorkOrder last started an order; 0 until then.
     */
    protected long workOrderLastTime;
    /**
     * Fallback queue for finished orders that have no rsltQue of their own.
     */
    public SynchroQueue resultQue;
    public boolean autoStart;
    /**
     * Charset name passed to the message logger; null when ToStringCharset is not configured.
     */
    private String msgToStringCharset;
    /**
     * Index of this element, placed in the tens digit of every step serial.
     */
    private int neIndex;

    {
        // Defaults before init; init overwrites most timing values with its own config defaults,
        // for example responseTimeOut becomes 100000 and hbInterval 0.
        netState = NetState.UNCONNECTED;
        neState = NetworkElementState.STOPED;
        neWorkorders = new ArrayList();
        loginWorkorders = new ArrayList();
        responseTimeOut = 120000L;
        woTimeout = 120000L;
        sendHbAck = false;
        waitHbAck = false;
        isLogined = false;
        dest = "";
        destErrorCount = 0;
        spareDest = "";
        spareDestErrorCount = 0;
        hbTimeOut = 120000;
        hbInterval = 120000L;
    }

    public NetworkElementThread() {
        // All three clocks start at construction, so the first timing checks measure from here
        // until a connect restarts the two heartbeat clocks.
        lastSendTime = (new Date()).getTime();
        lastHbRecvTime = (new Date()).getTime();
        lastHbSendTime = (new Date()).getTime();
        resultQue = null;
        afterNetSendTime = 0L;
        afterNetRecvTime = 0L;
        autoStart = true;
        msgToStringCharset = null;
    }

    /**
     * Builds and initializes the communications, protocol, dictionary and flow control plugins in
     * that order, each from a configured class name with a default, and returns false at the first
     * that cannot be created or whose init fails; then reads the login flow, destinations and
     * timing settings.
     */
    public boolean init()
    {
        autoStart = config.getInt("AutoStart", 1) != 0;
        String comClass = config.getStr("PlugIn.CommunicationsClass", "com.welvitor.provisioning.common.CommBase");
        // A failing createInstance is only logged; the null check below turns it into a false
        // return.
        try {
            comm = (CommBase) CommonHelper.createInstance(comClass, CommBase.class);
        }
        catch (Exception e) {
            log.error("createInstance error.", e);
        }
        if (comm == null) {
            log.error("Communications Plugin create fail");
            return false;
        }
        comm.config = config;
        if (!comm.init()) {
            log.error("Communications Plugin initialize fail.");
            return false;
        }
        log.info("Communications Plugin initialize success.");
        String protoClass = config.getStr("PlugIn.ProtocolClass", "com.welvitor.provisioning.provcore.ProtocolPlugin");
        try {
            protocol = (ProtocolPlugin) CommonHelper.createInstance(protoClass, ProtocolPlugin.class);
        }
        catch (Exception e) {
            log.error("createInstance error.", e);
        }
        if (protocol == null) {
            log.error("Network Element Protocols Plugin create fail.");
            return false;
        }
        log.info("Network Element Protocols Plugin create success.");
        protocol.config = config;
        if (!protocol.init()) {
            log.error("Network Element Protocols Plugin initialize fail");
            return false;
        }
        dict = Dictionary.CreateInstance(config.getStr("PlugIn.DictionaryClass", "com.welvitor.provisioning.provcore.Dictionary"));
        if (dict == null) {
            log.error("Dictionary Plugin create fail");
            return false;
        }
        dict.config = config;
        if (!dict.init()) {
            log.error("Dictionary Plugin initialize fail");
            return false;
        }
        String flowClass = config.getStr("PlugIn.FlowControlClass", "com.welvitor.provisioning.provcore.FlowControl");
        try {
            flowControl = FlowControl.createInstance(flowClass);
        }
        catch (Exception e) {
            log.error("createInstance error.", e);
        }
        if (flowControl == null) {
            log.error("flowControl Control Plugin create fail");
            return false;
        }
        // The id is made before flowControl.init so the same value reaches the flow control and
        // keys ControlParams on every step.
        flowControlID = String.valueOf(hashCode());
        flowControl.config = config;
        if (!flowControl.init(flowControlID)) {
            log.error("flowControl Control Plugin initialize fail");
            return false;
        }
        loginFlowStruct = flowControl.getFlow("login");
        dest = config.getStr("Destination", "");
        if (dest.trim().length() < 1)
            log.info("Destination: " + dest);
        spareDest = config.getStr("SpareDestination", "");
        // With no spare, the count of 100 keeps getDest from choosing the spare.
        if (spareDest.trim().length() < 1) {
            spareDestErrorCount = 100;
            log.info("SpareDestination: " + spareDest);
        }
        responseTimeOut = config.getInt("responseTimeOut", 100000);
        hbTimeOut = config.getInt("HbHbTimeOut", 0);
        sendHbAck = config.getInt("sendHbAck", 0) != 0;
        hbInterval = config.getInt("HbhbInterval", 0);
        waitHbAck = config.getInt("waitHbAck", 0) != 0;
        woTimeout = config.getInt("WorkOrderTimeOut", 200000);
        // Config values are read as int and widened for the long fields.
        sendMaxCount = config.getInt("sendMaxCount", 1);        
        workOrderMinTime = config.getInt("WorkOrderMinTime", 0);     
        msgToStringCharset = config.getStr("ToStringCharset", null);
        return true;
    }

    /**
     * Takes the next order from que and prepares it: returns true once its first step is in
     * doingWorkOrder and neState is WORK, or false after answering it at once with an error or
     * empty result, or when que was empty.
     */
    public boolean initWorkOrder()
    {
        nowSRCWorkOrder = (InteriorWorkOrder) que.pop();
        if (nowSRCWorkOrder != null)
        {
            nowSRCWorkOrder.setRecvTime(new Date());
            // The shared answer map starts empty for every order.
            config.BackParams.clear();
            // An order may shorten but not lengthen woTimeout; e.g. an order timeout of 300000
            // with woTimeout 200000 becomes 200000.
            if (nowSRCWorkOrder.getTimeOut() > woTimeout)
            {
                nowSRCWorkOrder.setTimeOut(woTimeout);
            }
            // The marker key df_ plus the event, with value 1, goes into the fields before they
            // become config.InputParams, where the dictionary call below can read them.
            nowSRCWorkOrder.Fields.put("df_" + nowSRCWorkOrder.getEvent(), "1");
            config.InputParams = new Hashtable(nowSRCWorkOrder.Fields);
            // In-time orders fail with 900001 when the link is in any state other than CONNECTED;
            // other order types go ahead.
            if (nowSRCWorkOrder.getWorkOrderType() == InteriorWorkOrderType.INTIME_WO && netState != NetState.CONNECTED)
            {
                nowSRCWorkOrder.backParams.put("retn", "900001");
                nowSRCWorkOrder.backParams.put("desc", "network is error!");
                finishWorkOrder();
                return false;
            }
            // The dictionary translation for the event goes into inParams, which then replaces
            // both config.InputParams and the order's own fields.
            Hashtable inParams = new Hashtable();
            dict.transInParams(nowSRCWorkOrder.getEvent(), inParams, config);
            config.InputParams = new Hashtable(inParams);
            nowSRCWorkOrder.Fields = new Hashtable(inParams);
            String Event = nowSRCWorkOrder.getEvent();
            if ((Event != null) && (Event.trim().length() != 0))
            {
                nowFlowStruct = flowControl.getFlow(Event);
                if (nowFlowStruct == null)
                {
                    nowSRCWorkOrder.backParams.put("retn", "900002");
                    nowSRCWorkOrder.backParams.put("desc", "EventType is error!");
                    finishWorkOrder();
                    return false;
                }
                // reset returns the flow's first-step templates; an empty list means nothing to
                // send, and the order is returned at once with retn 0 set in its fields.
                ArrayList firstStepWorkOrders = flowControl.reset(nowFlowStruct, nowSRCWorkOrder.Fields);
                if (firstStepWorkOrders.size() == 0)
                {
                    nowSRCWorkOrder.Fields.put("retn", "0");
                    finishWorkOrder();
                    return false;
                }
                // Each template becomes a clone of the source order with a fresh serial, the
                // source serial as relation, the template's event and type when given, and the
                // template itself under flowControlID in ControlParams.
                for (int i = 0; i < firstStepWorkOrders.size(); i++)
                {
                    InteriorWorkOrder fswo = (InteriorWorkOrder) firstStepWorkOrders.get(i);
                    InteriorWorkOrder wo = (InteriorWorkOrder) nowSRCWorkOrder.clone();
                    wo.setRelationSerialNO(nowSRCWorkOrder.getInteriorSerialNO());
                    wo.setInteriorSerialNO(getNEWorkOrderSN());
                    if (fswo.getEvent() != null)
                    {
                        wo.setEvent(fswo.getEvent());
                    }
                    if (fswo.getWorkOrderType() > 0)
                    {
                        wo.setWorkOrderType(fswo.getWorkOrderType());
                    }
                    wo.ControlParams.put(String.valueOf(flowControlID), fswo);
                    neWorkorders.add(wo);
                }
                if (nowSRCWorkOrder.getWorkOrderType() == InteriorWorkOrderType.ASHYNCH_WO);
        
                // At least one clone was queued above, so this moves the first into
                // doingWorkOrder.
                if (!getWorkOrder(null)) 
                {
                    finishWorkOrder();
                }
                neState = NetworkElementState.WORK;
                // Start time read by isNeIdle.
                workOrderLastTime = (new Date()).getTime();
                return true;
            }
            // A null or blank event is rejected the same way as an unknown one.
            nowSRCWorkOrder.backParams.put("retn", "900002");
            nowSRCWorkOrder.backParams.put("desc", "EventType is error!");
            finishWorkOrder();
            return false;
        }
        return false;
    }

    /**
     * With null, takes the next queued step. Otherwise moves on after the step lastSRCWorkOrder:
     * returns true with the next step in doingWorkOrder, or false when the flow is done or the
     * step no longer belongs to the current source order, after which the caller finishes the
     * order.
     */
    public boolean getWorkOrder(InteriorWorkOrder lastSRCWorkOrder)
    {
        if (lastSRCWorkOrder == null)
        {
            if (neWorkorders.size() > 0)
            {
                doingWorkOrder = (InteriorWorkOrder) neWorkorders.get(0);
                neWorkorders.remove(0);
                return true;
            }
            return false;
        }
        // After finishWorkOrder has cleared nowSRCWorkOrder, or once another order has begun, the
        // old step is not followed further.
        if ((nowSRCWorkOrder == null) || (nowSRCWorkOrder.getInteriorSerialNO() != doingWorkOrder.getRelationSerialNO()))
        {
            return false;
        }
        // Both checks below test that the flow is not rolling back after an error, that is not
        // both needRollback and errorFlag; outside that case a failed step drops its remaining
        // sibling steps.
        if (!lastSRCWorkOrder.getRsltFlag() && (!nowFlowStruct.isNeedRollback() || !nowFlowStruct.isErrorFlag()))
        {
            neWorkorders.clear();
        }
        // Outside a rollback the source order takes the finished step's answer, so the returned
        // answer is that of the latest step; rollback steps never overwrite it.
        if (lastSRCWorkOrder.getWorkOrderType() != InteriorWorkOrderType.ROLLBACK && (!nowFlowStruct.isNeedRollback() || !nowFlowStruct.isErrorFlag()))
        {
            nowSRCWorkOrder.setBackParams(lastSRCWorkOrder.backParams);
        }
        // A queued sibling starts from the previous step's answer as its fields.
        if (neWorkorders.size() > 0)
        {
            doingWorkOrder = (InteriorWorkOrder) neWorkorders.get(0);
            doingWorkOrder.setFields(lastSRCWorkOrder.backParams);
            neWorkorders.remove(0);
            return true;
        }
        // With no siblings left, the flow control picks the next steps from the finished step's
        // result; none means the flow is complete.
        ArrayList nextStepWorkOrders = flowControl.getNextStepWorkOrders(
                nowFlowStruct, lastSRCWorkOrder);
        if (nextStepWorkOrders == null || nextStepWorkOrders.size() == 0)
        {
            if (neWorkorders.size() > 0)
            {
                doingWorkOrder = (InteriorWorkOrder) neWorkorders.get(0);
                doingWorkOrder.setFields(lastSRCWorkOrder.backParams);
                neWorkorders.remove(0);
                return true;
            }
            return false;
        }
        // Next steps are cloned as in initWorkOrder, except that the event is always taken from
        // the template.
        for (int i = 0; i < nextStepWorkOrders.size(); i++)
        {
            InteriorWorkOrder nswo = (InteriorWorkOrder) nextStepWorkOrders.get(i);
            InteriorWorkOrder wo = (InteriorWorkOrder) nowSRCWorkOrder.clone();
            wo.setRelationSerialNO(nowSRCWorkOrder.getInteriorSerialNO());
            wo.setInteriorSerialNO(getNEWorkOrderSN());
            wo.setEvent( nswo.getEvent() );
            if (nswo.getWorkOrderType() > 0)
            {
                wo.setWorkOrderType(nswo.getWorkOrderType());
            }
            wo.ControlParams.put(String.valueOf(flowControlID), nswo);
            neWorkorders.add(wo);
        }
        if (neWorkorders.size() > 0)
        {
            doingWorkOrder = (InteriorWorkOrder) neWorkorders.get(0);
            // The first of them starts from the source order's collected answer.
            doingWorkOrder.setFields(nowSRCWorkOrder.backParams);
            neWorkorders.remove(0);
            return true;
        }
        return false;
    }

    /**
     * Returns the source order with its answer, or only refreshes neState when no order is active;
     * returns 1 when an order was closed and 0 otherwise.
     */
    public int finishWorkOrder()
    {
        if (nowSRCWorkOrder == null)
        {
            // An order pushed while the NE was reconnecting is still waiting in the queue.
            neState = que.size() > 0 ? NetworkElementState.HASNEW : NetworkElementState.IDLE;
            return 0;
        }
        nowSRCWorkOrder.setCompletedTime(new Date());
        // Fields are remapped from fields plus answer, the answer winning on a duplicate key
        // because putAll comes second.
        config.InputParams = new Hashtable(nowSRCWorkOrder.Fields);
        config.InputParams.putAll(nowSRCWorkOrder.backParams);
        nowSRCWorkOrder.Fields.clear();
        dict.transOutParams(nowSRCWorkOrder.getEvent(),
                nowSRCWorkOrder.Fields, config);
        // The answer map is then remapped from its own contents only.
        config.InputParams = new Hashtable(nowSRCWorkOrder.backParams);
        nowSRCWorkOrder.backParams.clear();
        dict.transOutParams(nowSRCWorkOrder.getEvent(),
                nowSRCWorkOrder.backParams, config);
        config.InputParams.clear();
        // The order's own rsltQue takes precedence over resultQue; in every branch neState returns
        // to IDLE and a pending WAITREPLY ends, so a later reply is consumed by the idle reader.
        if ((nowSRCWorkOrder.rsltQue != null))
        {
            nowSRCWorkOrder.rsltQue.push( nowSRCWorkOrder);
            log.info("The NE return workorder, woId:" + nowSRCWorkOrder.getWoId());
            neState = NetworkElementState.IDLE;
            if (netState == NetState.WAITREPLY)
            {
                netState = NetState.CONNECTED;
            }
            if (nowSRCWorkOrder.rsltQue.getOwner() != null)
            {
                nowSRCWorkOrder.rsltQue.getOwner().post();
            }
        }
        else if (resultQue != null)
        {
            resultQue.push( nowSRCWorkOrder);
            if (resultQue.getOwner() != null) resultQue.getOwner().post();
            neState = NetworkElementState.IDLE;
            if (netState == NetState.WAITREPLY)
                netState = NetState.CONNECTED;
        }
        else
        {
            neState = NetworkElementState.IDLE;
            if (netState == NetState.WAITREPLY)
                netState = NetState.CONNECTED;
        }
        // This ends the order; doingWorkOrder keeps the last step until initWorkOrder replaces it.
        nowSRCWorkOrder = null;
        nowFlowStruct = null;
        return 1;
    }

    /**
     * Builds a serial from the current time as a yyyyMMddHHmmssSSS number times 100 with neIndex
     * in the tens digit, and adds 1 for further calls in the same millisecond. With neIndex 3 the
     * first serial of a millisecond ends in 30 and the next in 31, and dividing either by 100
     * still gives that time value, so the test keeps matching.
     */
    private long getNEWorkOrderSN() {
        long ret =
            Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS")
                .format(new Date()));
        //ret / 100 获取 时间
        if (neWorkOrderSN / 100 == ret) {
            neWorkOrderSN++;
        } else {
            neWorkOrderSN = ret * 100 + neIndex * 10;
        }
        return neWorkOrderSN;
    }

    /**
     * Locking que keeps the state check and the push together. Only an IDLE element accepts, so at
     * most one order waits, and in-time orders are also refused while the link is not CONNECTED;
     * on acceptance neState becomes HASNEW and post() is called for the worker loop.
     */
    public boolean pushWorkOrder(InteriorWorkOrder wo)
    {
        synchronized (que)
        {
            if (neState != NetworkElementState.IDLE)
            {
                return false;
            }
            if (wo.getWorkOrderType() == InteriorWorkOrderType.INTIME_WO && netState != NetState.CONNECTED)
                return false;
            que.push(wo);
            neState = NetworkElementState.HASNEW;
            post();
            return true;
        }
    }

    /**
     * Restarts login for a new connection: drops pending login steps and queues the first-step
     * templates from flowControl.reset, each with relation serial 1 and itself under
     * flowControlID. With no first steps getLoginWorkOrder returns false at once, which doWork
     * takes as success unless the flow's error flag is set.
     */
    private void resetLoginFlow()
    {
        // The answer of the last order does not belong to the new session's login.
        config.BackParams.clear();
        loginWorkorders.clear();
        doingLoginWorkOrder = null;
        ArrayList firstStepWorkOrders = flowControl.reset(loginFlowStruct, config);
        if (firstStepWorkOrders == null || firstStepWorkOrders.size() == 0)
        {
            return;
        }
        for (int i = 0; i < firstStepWorkOrders.size(); i++)
        {
            InteriorWorkOrder fswo = (InteriorWorkOrder) firstStepWorkOrders.get(i);
            fswo.setRelationSerialNO(1L);
            fswo.ControlParams.put(String.valueOf(flowControlID), fswo);
            loginWorkorders.add(fswo);
        }
    }

    /**
     * Advances login: true means a step is ready in doingLoginWorkOrder, false means login ended,
     * in failure if the flow's error flag is set. The first call takes the first queued step;
     * later calls copy config.BackParams onto the current step and continue only if it succeeded
     * or the flow is rolling back after an error.
     */
    private boolean getLoginWorkOrder()
    {
        if (doingLoginWorkOrder == null)
        {
            if (loginWorkorders.size() > 0)
            {
                doingLoginWorkOrder = (InteriorWorkOrder) loginWorkorders.get(0);
                loginWorkorders.remove(0);
                return true;
            }
            return false;
        }
        doingLoginWorkOrder.setBackParams(config.BackParams);
        if ((doingLoginWorkOrder.getRsltFlag() == true) || ((loginFlowStruct.isNeedRollback()) && (loginFlowStruct.isErrorFlag())))
        {
            // Next steps are the templates themselves, queued like the first ones; the one to send
            // next also gets the current answers.
            ArrayList nextStepWorkOrders = flowControl.getNextStepWorkOrders(
                    loginFlowStruct, doingLoginWorkOrder);
            if (nextStepWorkOrders == null || nextStepWorkOrders.size() == 0)
            {
                return false;
            }
            for (int i = 0; i < nextStepWorkOrders.size(); i++)
            {
                InteriorWorkOrder nswo = (InteriorWorkOrder) nextStepWorkOrders.get(i);
                nswo.setRelationSerialNO(1L);
                nswo.ControlParams.put(String.valueOf(flowControlID), nswo);
                loginWorkorders.add(nswo);
            }
            if (loginWorkorders.size() > 0)
            {
                doingLoginWorkOrder = (InteriorWorkOrder) loginWorkorders.get(0);
                doingLoginWorkOrder.setBackParams(config.BackParams);
                loginWorkorders.remove(0);
                return true;
            }
            return false;
        }
        // A failed step outside rollback clears the remaining steps and sets the error flag, which
        // doWork turns into a disconnect.
        loginWorkorders.clear();
        loginFlowStruct.setErrorFlag(true);
        return false;
    }

    /**
     * Worker loop run until isTerminated: each pass reconnects when needed, advances login or the
     * current order, sends one packet when a step is ready, then reads replies, handles heartbeats
     * and checks the reply, heartbeat and order timeouts. Any exception in a pass is logged and
     * the loop goes on; on termination the stream is closed and the link disconnected.
     */
    public void doWork()
    {
        comm.owner = this;
        // BUSY keeps pushWorkOrder refusing orders until login has finished and the loop reaches
        // IDLE.
        neState = NetworkElementState.BUSY;
        // One buffer serves every protocol call below and is reset after each read of its bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do
        {
            if (isTerminated())
            {
                break;
            }
            setLastActivity((new Date()).getTime());
            try
            {
                if (netState == NetState.UNCONNECTED || netState == NetState.BROKEN)
                {
                    // Retries after a broken link are spaced by waitAtLeast(20000); the first
                    // connect is tried at once.
                    if (netState == NetState.BROKEN)
                    {
                        waitAtLeast(20000);
                        if (isTerminated())
                            break;
                    }
                    // getDest picks primary or spare from their failure counts; the count of the
                    // one tried is cleared or raised below.
                    String destConn = getDest();
                    log.info("Connecting to " + destConn);
                    netState = NetState.CONNECTING;
                    try
                    {
                        comm.connect(destConn);
                        clearDestErrorCount(destConn);
                        netState = NetState.CONNECTED;
                        neState = NetworkElementState.UNLOGIN;
                        // Every new connection starts login from its first step and resets the
                        // protocol plugin; both heartbeat clocks restart so the idle timeout
                        // counts from the connect.
                        resetLoginFlow();
                        protocol.reset();
                        log.info("Connect " + destConn + " ok");
                        lastHbRecvTime = (new Date()).getTime();
                        lastHbSendTime = (new Date()).getTime();
                    }
                    catch (Exception e)
                    {
                        netState = NetState.BROKEN;
                        isLogined = false;
                        addDestErrorCount(destConn);
                        log.error("Fail to connect to " + destConn, e);
                        continue;
                    }
                }
                // A plugin state below CONNECTING means the link dropped without this loop
                // noticing; it is closed and retried.
                if (netState == NetState.CONNECTED && comm.getState() < NetState.CONNECTING)
                {
                    comm.disconnect();
                    netState = NetState.BROKEN;
                    isLogined = false;
                    log.error("Network error.");
                    continue;
                }
                if (netState == NetState.CONNECTED)
                {
                    // While not logged in, each CONNECTED pass advances login; during WAITREPLY
                    // this block is skipped, so a step moves on only after its reply set netState
                    // back to CONNECTED.
                    if (!isLogined)
                    {
                        neState = NetworkElementState.LOGINING;
                        if (!getLoginWorkOrder())
                        {
                            if (loginFlowStruct.isErrorFlag())
                            {
                                comm.disconnect();
                                netState = NetState.BROKEN;
                                isLogined = false;
                                neState = NetworkElementState.UNLOGIN;
                                log.info("Login fail, reset network");
                                continue;
                            }
                            neState = NetworkElementState.LOGINED;
                            isLogined = true;
                            log.info("Login success");
                        }
                        else if (doingLoginWorkOrder != null)
                            config.InputParams = new Hashtable(doingLoginWorkOrder.Fields);
                    }
                    else
                    if (neState == NetworkElementState.LOGINED || neState == NetworkElementState.WORK)
                    {
                        // A step in hand moves on once it succeeded or was sent sendMaxCount
                        // times, otherwise another attempt is counted and it is sent again.
                        if (doingWorkOrder != null)
                        {

                                if (doingWorkOrder.getRsltFlag() || (doingWorkOrder.getExecutedCount() >= sendMaxCount))
                                {
                                    if (!getWorkOrder(doingWorkOrder))
                                    {
                                        finishWorkOrder();
                                    }
                                    else
                                        config.InputParams = new Hashtable(doingWorkOrder.Fields);
                                }
                                else {
                                    doingWorkOrder.addExecutedCount(1);
                                    config.InputParams = new Hashtable(doingWorkOrder.Fields);
                                }

                        }
                        else if (que.size() > 0) {
                            neState = NetworkElementState.HASNEW;
                        } else {
                            neState = NetworkElementState.IDLE;
                        }
                    }
                }
                // The protocol plugin's timed work runs every pass in any state.
                protocol.TimeTask(config);
                // initWorkOrder may set WORK, so the new order's first step is sent in this same
                // pass.
                if (neState == NetworkElementState.HASNEW)
                {
                    initWorkOrder();
                }
                // Only a CONNECTED link sends, so nothing goes out while a reply or heartbeat is
                // awaited.
                if ((netState == NetState.CONNECTED) && ((neState == NetworkElementState.LOGINING) || (neState == NetworkElementState.WORK)))
                {
                    String Event     = "";
                    byte Pkt[]       = null;
                    byte sendBuff[]   = null;
                    if (!isLogined)
                    {
                        Event = doingLoginWorkOrder.getEvent();
                    }
                    else
                    {
                        Event = doingWorkOrder.getEvent();
                    }
                    // fmtData writes the message body into out; -1 or 0 means nothing to send. A
                    // login step then counts as succeeded, while a work step is marked 900002 and,
                    // unsent, is retried or passed over by the sendMaxCount rule.
                    int transResult = protocol.fmtData(out, Event, config);
                    if (transResult == -1 || transResult == 0)
                    {
                        if (!isLogined)
                        {
                            doingLoginWorkOrder.backParams.put("retn", "0");
                            doingLoginWorkOrder.backParams.put("desc", "success.");
                            continue;
                        }
                        else
                        {
                            doingWorkOrder.backParams.put("retn", "900002");
                            doingWorkOrder.backParams.put("desc", "Event type is error.");
                            continue;
                        }
                    }
                    // buildPkt frames the body into a full packet; size 0 is handled like a
                    // fmtData failure.
                    Pkt = out.toByteArray();
                    out.reset();
                    int size = protocol.buildPkt(out, Pkt, Event, config);
                    if (size == 0)
                    {
                        if (!isLogined)
                        {
                            doingLoginWorkOrder.backParams.put("retn", "0");
                            doingLoginWorkOrder.backParams.put("desc", "success.");
                            continue;
                        }
                        else
                        {
                            doingWorkOrder.backParams.put("retn", "900002");
                            doingWorkOrder.backParams.put("desc", "Event type is error.");
                            continue;
                        }
                    }
                    sendBuff = out.toByteArray();
                    out.reset();

                    // Both stamps are taken before execCmd so a local command's time is counted
                    // too.
                    lastSendTime = (new Date()).getTime();
                    afterNetSendTime = (new Date()).getTime();
                    // For a locally run event nothing is written and the link stays CONNECTED, so
                    // the next pass evaluates the step.
                    int execCommandResult = protocol.execCmd(Event, config);
                    if (execCommandResult >= 0)   //执行本地命令成功
                    {
                       afterNetRecvTime = (new Date()).getTime(); 
                       if( null != nowSRCWorkOrder ){
                       	nowSRCWorkOrder.setNetUseTime( nowSRCWorkOrder.getNetUseTime() + afterNetRecvTime - afterNetSendTime ); //接口耗时/统计设备调用耗时
                       }
                    }
                    else if (sendBuff != null && sendBuff.length > 0)   //远程调用
                    {
                        // A remote step is written and logged as message type 1 with its bytes.
                        comm.write(sendBuff);
                        log.info("Success to send " + sendBuff.length + " bytes");

                        ProvNEWorkorderDTO dto = null;
                        if (!isLogined)
                        {
                            dto = ProvNEWorkorderDTO.getProvNEWorkorderDTO(
                                    String.valueOf(doingLoginWorkOrder.getInteriorSerialNO()), //workOrderId
                                    String.valueOf(doingLoginWorkOrder.getRelationSerialNO()), //relationId
                                    doingLoginWorkOrder.getEvent(), //operationType
                                    doingLoginWorkOrder.getMsisdn(), //telnum
                                    doingLoginWorkOrder.getImsi(), //imsi
                                    1, //neMsgType
                                    new Date(), //createTime
                                    new Date(), //sltTime
                                    new Date(), //tpSndDestTime
                                    sendBuff, //  neSndMsgTxt  
                                    null, //tpRcvResultTime
                                    null, //neRcvMsgTxt
                                    null, //useTime
                                    null //nextNeMsgTxt
                            );
                            log.neSendMsgLog(msgToStringCharset, dto);

                        }
                        else
                        {
                            dto = ProvNEWorkorderDTO.getProvNEWorkorderDTO(String.valueOf(doingWorkOrder.getInteriorSerialNO()), //workOrderId
                                    String.valueOf(doingWorkOrder.getRelationSerialNO()), //relationId
                                    doingWorkOrder.getEvent(), //operationType
                                    doingWorkOrder.getMsisdn(), //telnum
                                    doingWorkOrder.getImsi(), //imsi
                                    1, //neMsgType
                                    new Date(), //createTime
                                    new Date(), //sltTime
                                    new Date(), //tpSndDestTime
                                    sendBuff, //  neSndMsgTxt
                                    null, //tpRcvResultTime
                                    null, //neRcvMsgTxt
                                    null, //useTime
                                    null //nextNeMsgTxt
                            );
                            log.neSendMsgLog(msgToStringCharset, dto);
                        }
                        
                        // The send stamp is retaken after writing so the logging above is not
                        // counted as network time.
                        afterNetSendTime = (new Date()).getTime();
                        netState = NetState.WAITREPLY;
                        // Left-over received bytes are dropped so the reply is parsed from a fresh
                        // buffer.
                        recvBuff = null;
                    }
                }
                // Waiting for a reply: each pass calls wait(1200), checks the link, then reads and
                // parses whatever has arrived.
                if (netState == NetState.WAITREPLY)
                {
                    wait(1200);
                    if (comm.getState() < NetState.CONNECTING)
                    {
                        comm.disconnect();
                        netState = NetState.BROKEN;
                        isLogined = false;
                        log.error("Network interrupt, wait to resume");
                        continue;
                    }
                    String Event = "";
                    byte Pkt[] = null;
                    byte retBuff[] = null;
                    if (!isLogined)
                    {
                        Event = doingLoginWorkOrder.getEvent();
                    }
                    else
                    {
                        Event = doingWorkOrder.getEvent();
                    }
                    Pkt = comm.read();
                    ProvNEWorkorderDTO dto = null;
                    if (Pkt != null)
                    {
                        afterNetRecvTime = (new Date()).getTime();
                        // Reads are appended; e.g. 10 held bytes plus a 30-byte read give a
                        // 40-byte buffer for checkPkt.
                        if (recvBuff == null)
                        {
                            recvBuff = Pkt;
                        }
                        else
                        {
                            byte[] newBuff = new byte[recvBuff.length + Pkt.length];
                            System.arraycopy(recvBuff, 0, newBuff, 0, recvBuff.length);
                            System.arraycopy(Pkt, 0, newBuff, recvBuff.length, Pkt.length);
                            recvBuff = newBuff;
                        }
                        // checkPkt copies one whole packet into out and returns the number of
                        // leading bytes it consumed, or 0 or less when none is complete; the loop
                        // drops those bytes and repeats, so two packets in one read are both
                        // handled.
                        int dealBytes = protocol.checkPkt(out, recvBuff);
                        retBuff = out.toByteArray();
                        out.reset();
                        while (dealBytes > 0)
                        {
                            byte[] newBuff = new byte[recvBuff.length - dealBytes];
                            System.arraycopy(recvBuff, dealBytes, newBuff, 0,newBuff.length);
                            recvBuff = newBuff;
                            log.info("Success to receive " + retBuff.length + " bytes");
                            byte[] retMsg = null;
                            // pickPkt classifies the packet: 2 is a reply, 1 a heartbeat, 3 makes
                            // the loop disconnect; other values are ignored.
                            int pickResult = protocol.pickPkt(out, retBuff, Event, config);
                            retMsg = out.toByteArray();
                            out.reset();
                            if (pickResult == 2)   //Result
                            {
                                if( null != nowSRCWorkOrder ){
                                	nowSRCWorkOrder.setNetUseTime( nowSRCWorkOrder.getNetUseTime() + afterNetRecvTime - afterNetSendTime );
                                }
                                // After parseData the answers are read from config.BackParams and
                                // copied onto the login or work step.
                                protocol.parseData(retMsg, Event, config);

                                if (!isLogined)
                                {
                                    dto = ProvNEWorkorderDTO.getProvNEWorkorderDTO(String.valueOf(doingLoginWorkOrder.getInteriorSerialNO()), //workOrderId
                                            String.valueOf(doingLoginWorkOrder.getRelationSerialNO()), //relationId
                                            doingLoginWorkOrder.getEvent(), //operationType
                                            doingLoginWorkOrder.getMsisdn(), //telnum
                                            doingLoginWorkOrder.getImsi(), //imsi
                                            2, //neMsgType
                                            new Date(), //createTime
                                            new Date(), //sltTime
                                            null, //tpSndDestTime
                                            null, //neSndMsgTxt
                                            new Date(), //tpRcvResultTime
                                            retBuff, //neRcvMsgTxt
                                            null, //useTime
                                            null //nextNeMsgTxt
                                    );
                                    log.neRecvMsgLog(msgToStringCharset, dto);

                                    doingLoginWorkOrder.backParams.putAll(config.BackParams);
                                }
                                else
                                {
                                    dto = ProvNEWorkorderDTO.getProvNEWorkorderDTO(String.valueOf(doingWorkOrder.getInteriorSerialNO()), //workOrderId
                                            String.valueOf(doingWorkOrder.getRelationSerialNO()), //relationId
                                            doingWorkOrder.getEvent(), //operationType
                                            doingWorkOrder.getMsisdn(), //telnum
                                            doingWorkOrder.getImsi(), //imsi
                                            2, //neMsgType
                                            new Date(), //createTime
                                            new Date(), //sltTime
                                            null, //tpSndDestTime
                                            null, //neSndMsgTxt
                                            new Date(), //tpRcvResultTime
                                            retBuff, //neRcvMsgTxt
                                            null, //useTime
                                            null //nextNeMsgTxt
                                    );
                                    log.neRecvMsgLog(msgToStringCharset, dto);

                                    doingWorkOrder.backParams.putAll(config.BackParams);
                                    // The first send of a step happens without addExecutedCount,
                                    // so an answered step counts at least one send; with
                                    // sendMaxCount 1 it then moves on whether or not it succeeded,
                                    // and with 3 and no success it is sent three times in all.
                                    if (doingWorkOrder.getExecutedCount() < 1)
                                        doingWorkOrder.setExecutedCount( 1 );
                                }
                                // The reply ends WAITREPLY, letting the next pass advance login or
                                // the work flow.
                                netState = NetState.CONNECTED;
                            }
                            else if (pickResult == 1)
                            {
                                lastHbRecvTime = (new Date()).getTime();
                                log.debug("HBHB...");
                                // A heartbeat during a wait is answered only when sendHbAck is
                                // set.
                                if (sendHbAck)
                                {
                                    byte[] ret = null;
                                    protocol.buildPkt(out, null, "hbhb", config);
                                    ret = out.toByteArray();
                                    out.reset();
                                    if (ret != null && ret.length > 0)
                                    {
                                        comm.write(ret);
                                        log.debug("Send HBHB packet");
                                    }
                                    lastHbSendTime = (new Date()).getTime();
                                }
                            }
                            else if (pickResult == 3)
                            {
                                // break leaves only the packet loop; with netState BROKEN the
                                // timeout check below is skipped and the next pass reconnects.
                                comm.disconnect();
                                netState = NetState.BROKEN;
                                isLogined = false;
                                break;
                            }

                            dealBytes = protocol.checkPkt(out, recvBuff);
                            retBuff = out.toByteArray();
                            out.reset();
                        }
                    }
                    // With the default 100000 ms, a reply still missing 100 s after lastSendTime
                    // drops the link; the order stays active, and after the new login its step is
                    // resent or passed over by the sendMaxCount rule unless the order times out
                    // first.
                    if (((new Date()).getTime() - lastSendTime) > responseTimeOut)
                    {
                        if (netState == NetState.WAITREPLY)
                        {
                            afterNetRecvTime = (new Date()).getTime(); 
                            if(null !=nowSRCWorkOrder){
                            	nowSRCWorkOrder.setNetUseTime(	nowSRCWorkOrder.getNetUseTime() + afterNetRecvTime - afterNetSendTime );
                            }
                            comm.disconnect();
                            netState = NetState.BROKEN;
                            isLogined = false;
                            log.debug("Wait Response timeout, reset network");
                        }
                    }
                }
                // At idle, or while a heartbeat ack is awaited, the link is still read so
                // heartbeats and late replies are consumed.
                if ((neState == NetworkElementState.IDLE && netState != NetState.BROKEN) || netState == NetState.WAITHEARTBEAT)  //wait socket read HBHB / change timeout packets
                {
                    wait(1200);
                    if (comm.getState() < NetState.CONNECTING)
                    {
                        comm.disconnect();
                        netState = NetState.BROKEN;
                        isLogined = false;
                        log.error("Network interrupt at idle");
                        continue;
                    }
                    byte Pkt[] = null;
                    byte retBuff[] = null;
                    Pkt = comm.read();
                    if (Pkt != null)
                    {
                        if (recvBuff == null)
                        {
                            recvBuff = Pkt;
                        }
                        else
                        {
                            byte[] newBuff = new byte[recvBuff.length + Pkt.length];
                            System.arraycopy(recvBuff, 0, newBuff, 0, recvBuff.length);
                            System.arraycopy(Pkt, 0, newBuff, recvBuff.length, Pkt.length);
                            recvBuff = newBuff;
                        }
                        int dealBytes = protocol.checkPkt(out, recvBuff);
                        retBuff = out.toByteArray();
                        out.reset();
                        while (dealBytes > 0)
                        {
                            byte[] newBuff = new byte[recvBuff.length - dealBytes];
                            System.arraycopy(recvBuff, dealBytes, newBuff, 0,newBuff.length);
                            recvBuff = newBuff;
                            byte[] retMsg = null;
                            // No event is active, so pickPkt gets an empty one and a reply is only
                            // logged.
                            int pickResult = protocol.pickPkt(out, retBuff, "", config);
                            out.reset();
                            if (pickResult == 2)   //Result
                            {
                                log.debug("Recv Response at idle");
                            }
                            else if (pickResult == 1)
                            {
                                lastHbRecvTime = (new Date()).getTime();
                                log.debug("HBHB...");
                                // The ack packet is always built but written only when sendHbAck
                                // is set.
                                int ret = protocol.buildPkt(out, null, "hbhb", config);
                                retMsg = out.toByteArray();
                                out.reset();
                                if (sendHbAck)
                                {
                                    if (ret > 0)
                                    {
                                        if (retMsg != null && retMsg.length > 0)
                                        {
                                            comm.write(retMsg);
                                            log.debug("Send HBHB packet");
                                        }
                                        lastHbSendTime = (new Date()).getTime();
                                    }
                                }
                            }
                            else if (pickResult == 3)
                            {
                                comm.disconnect();
                                netState = NetState.BROKEN;
                                isLogined = false;
                                break;
                            }

                            // Any packet while WAITHEARTBEAT counts as the ack and returns the
                            // link to CONNECTED.
                            if (netState == NetState.WAITHEARTBEAT)
                            {
                                lastHbRecvTime = (new Date()).getTime();
                                netState = NetState.CONNECTED;
                            }

                            dealBytes = protocol.checkPkt(out, recvBuff);
                            retBuff = out.toByteArray();
                            out.reset();
                        }
                    }
                    // Bytes of a packet not yet whole are kept for the next read.
                    if (recvBuff != null && recvBuff.length == 0)
                        recvBuff = null;
                }
                // Heartbeats run only when HbhbInterval is set above 0.
                if (hbInterval > 0)
                {

                    long now = (new Date()).getTime();
                    // With hbInterval 30000, a send 40 s ago and a heartbeat 10 s ago give an
                    // interval of 10 s, so nothing is sent yet.
                    if (waitHbAck)
                    {
                        // elapsed time since the latest send or heartbeat
                        long interval = now - lastSendTime;
                        long hbElapsed = now - lastHbSendTime;
                        if (interval > hbElapsed)
                            interval = hbElapsed;

                        // Only an idle CONNECTED link sends; lastHbSendTime moves on even if no
                        // packet was built, so the next try waits a full interval.
                        if (interval >= hbInterval && neState == NetworkElementState.IDLE && netState == NetState.CONNECTED)
                        {
                            int ret = protocol.buildPkt(out, null, "hbhb", config);
                            byte[] retMsg = out.toByteArray();
                            out.reset();
                            if (ret > 0)
                            {
                                if (retMsg != null && retMsg.length > 0)
                                {
                                    comm.write(retMsg);
                                    log.debug("Send HBHB packet");
                                    netState = NetState.WAITHEARTBEAT;
                                }
                            }
                            lastHbSendTime = (new Date()).getTime();
                        }
                    }
                    else if (now - lastHbSendTime >= hbInterval)
                    {
                        // Without waitHbAck a heartbeat goes out every hbInterval after the last
                        // one, whatever the element is doing.
                        int ret = protocol.buildPkt(out, null, "hbhb", config);
                        byte[] retMsg = out.toByteArray();
                        out.reset();
                        if (ret > 0)
                        {
                            if (retMsg != null && retMsg.length > 0)
                            {
                                comm.write(retMsg);
                                log.debug("Send HBHB packet");
                            }
                        }
                        lastHbSendTime = (new Date()).getTime();
                    }
                }

                // lastHbRecvTime advances on connect, on heartbeats and on any packet during
                // WAITHEARTBEAT; a plain reply at idle does not move it.
                if (hbTimeOut > 0)
                {
                    // Only idle or heartbeat-waiting links are checked, so a running order on a
                    // CONNECTED or WAITREPLY link does not trip this timeout.
                    if ((neState == NetworkElementState.IDLE || netState == NetState.WAITHEARTBEAT) && ((new Date()).getTime() - lastHbRecvTime) > hbTimeOut)
                    {
                            comm.disconnect();
                            netState = NetState.BROKEN;
                        isLogined = false;
                    }
                }
                if (nowSRCWorkOrder != null && (neState != NetworkElementState.IDLE))
                {
                    // An active order past its own timeout, already capped at woTimeout, is
                    // returned with 900004; finishWorkOrder also ends a pending WAITREPLY.
                    if (woTimeout > 0 && nowSRCWorkOrder.isTimeOut())
                    {
                        afterNetRecvTime = (new Date()).getTime();
                        if(null !=nowSRCWorkOrder){
                        	nowSRCWorkOrder.setNetUseTime(	nowSRCWorkOrder.getNetUseTime() + afterNetRecvTime - afterNetSendTime );
                        }
                        nowSRCWorkOrder.backParams.put("retn", "900004");
                        nowSRCWorkOrder.backParams.put("desc", "work order time out");
                        finishWorkOrder();
                    }
                }
            }
            catch (Exception e)
            {
                // A failure in one pass is only logged and the next pass starts.
                log.error(e);
            }
        }
        while (true);
        // Reached only through isTerminated, after which the link is closed.
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            log.error(e);
        }
        comm.disconnect();
    }


    /**
     * 判断设备是否空闲
     */
    public boolean isNeIdle() {
        // IDLE alone is not enough: more than workOrderMinTime ms must have passed since the last
        // order started, e.g. with 500 an order started 300 ms ago keeps this false; before any
        // order workOrderLastTime is 0, so the time test passes.
        if ((new Date()).getTime() - workOrderLastTime > workOrderMinTime) {
            if(neState==NetworkElementState.IDLE)
                return true;
        }
        return false;
    }

    /**
     *获取设备状态
     */
    public int getNeState() {
        return this.neState;
    }
       
    public int getNetState()
    {
        return netState;
    }

    public int getNeIndex() {
        return neIndex;
    }

    public void setNeIndex(int neIndex) {
        this.neIndex = neIndex;
    }

    private String getDest()
    {
        // The primary is used until it fails 5 times, then the spare while it has fewer than 5
        // failures; once both reach 5 the counts restart and the primary is tried again. With no
        // spare configured the spare count is set to 10, so the next call restarts both counts.
        if (destErrorCount >= 5)
            if (spareDestErrorCount >= 5)
            {
                destErrorCount = 0;
                spareDestErrorCount = 0;
                return dest;
            }
            else if (spareDest != null && spareDest.length() > 0)
            {
                return spareDest;
            }
            else
            {
                spareDestErrorCount = 10;
            }
        return dest;
    }

    private void clearDestErrorCount(String destination)
    {
        // Names match ignoring case; any destination that is not the primary counts as the spare.
        if (dest.compareToIgnoreCase(destination) == 0)
            destErrorCount = 0;
        else
            spareDestErrorCount = 0;
    }

    private void addDestErrorCount(String destination)
    {
        // A failed connect to the primary raises its count, and a fifth failure makes getDest turn
        // to the spare.
        if (dest.compareToIgnoreCase(destination) == 0)
            destErrorCount++;
        else
            spareDestErrorCount++;
    }

}
