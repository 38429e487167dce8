/*
 * Holds one provisioning work order's identifiers, timing, input fields and result parameters, and
 * orders such work orders for queues by type, priority, node, sequence, receive time and serial
 * numbers. Callers fill input through setters and setFields, and results through setBackParams;
 * both merge into the existing tables. getRsltFlag and getDescInfo then read the "retn", "desc"
 * and "err_step" result keys. clone yields a fresh order that carries only routing and input data,
 * and isTimeOut measures the time elapsed since recvTime.
 */
package com.welvitor.provisioning.common;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Instances also serve as comparators: PriorQueue passes a freshly built InteriorWorkOrder to sort
 * and binarySearch, and compare reads only its two arguments.
 */
public class InteriorWorkOrder
    implements Comparator
{
  private long relationSerialNO;
  private long interiorSerialNO;
  private String src;
  private int sid;
  private int priority;
  private Date recvTime;
  private long timeOut;
  private String neType;
  private String neId;
  private String workOrderNeType;
  private String event;
  private String woId;
  private String wsId;
  private String msisdn;
  private String imsi;
  private int nodeId;
  private long seq;
  private Date completedTime;
  private String inputParams;
  /**
   * Input key/value pairs; compare casts the "seq" entry to String, so that key must hold String
   * values.
   */
  public Hashtable Fields;
  public SynchroQueue rsltQue;
  private long netUseTime;
  private long useTimeSum;
  private int executedCount;
  /**
   * Defaults to 0, which is InteriorWorkOrderType.NORMAL_WO; compare uses the type only to move
   * INTIME_WO orders ahead.
   */
  private int workOrderType=0;

  public Hashtable ControlParams;
  /**
   * Result parameters merged in by setBackParams; "retn" and "desc" must be Strings for
   * getRsltFlag and getDescInfo to cast them.
   */
  public Hashtable backParams;
  public byte[] recvMsg;
  public byte[] backMsg;

  public InteriorWorkOrder()
  {
    workOrderNeType=null;
    executedCount=0;
    useTimeSum=0;
    netUseTime=0;
    seq=0;
    priority=0;
    // isTimeOut compares this value against elapsed milliseconds, so the default of 10800 expires
    // 10.8 seconds after recvTime.
    timeOut=10800;
    // The receive time starts at construction, so a clone gets a fresh time rather than the
    // source's time.
    recvTime=new Date();
    Fields=new Hashtable();

    ControlParams=new Hashtable();
    backParams=new Hashtable();
  }

  public String getEvent() {
    return this.event;
  }

  public void setEvent(String event)
  {
    if (event==null) {
      event="";
    }

    // A null event becomes empty and the text is lowercased, so StepNode's equality check on
    // events ignores the caller's case; getEvent still returns null until this is called.
    this.event=event.toLowerCase();
  }

  public boolean getRsltFlag() {
    Object retn=this.backParams.get("retn");
    if (retn==null) {
      return false;
    }

    // Only the exact string "0" counts as success; an absent "retn" counts as failure, and a value
    // that is not a String throws ClassCastException.
    return ((String)retn).equals("0");
  }

  public String getDescInfo() {
    String str="";
    if (this.backParams.containsKey("err_step")) {
      str="["+this.backParams.get("err_step")+"] ";
    }

    // For example, err_step "3", retn "1" and desc "no answer" give "[3] 1: no answer"; a missing
    // retn or desc prints as "null".
    str+=((String)this.backParams.get("retn")+": "+(String)this.backParams.get("desc"));
    return str;
  }

  public void setBackParams(Hashtable params)
  {
    if (params==null) {
      return;
    }
    // This merges rather than replaces: incoming keys overwrite matching entries and all other
    // existing entries stay. setFields below works the same way on Fields.
    Enumeration keys=params.keys();
    while (keys.hasMoreElements()) {
      Object key=keys.nextElement();
      this.backParams.put(key,params.get(key));
    }
  }

  public void setFields(Hashtable fields)
  {
    if (fields==null) {
      return;
    }
    Enumeration keys=fields.keys();
    while (keys.hasMoreElements()) {
      Object key=keys.nextElement();
      this.Fields.put(key,fields.get(key));
    }
  }

  public String getInputParams() {
    return this.inputParams;
  }

  public void setInputParams(String inputParams)
  {
    this.inputParams=inputParams;
  }

  public long getInteriorSerialNO() {
    return this.interiorSerialNO;
  }

  public void setInteriorSerialNO(long interiorSerialNO)
  {
    this.interiorSerialNO=interiorSerialNO;
  }

  public String getNeId() {
    return this.neId;
  }

  public void setNeId(String neId) {
    this.neId=neId;
  }

  public long getNetUseTime() {
    return this.netUseTime;
  }

  public void setNetUseTime(long netUseTime) {
    this.netUseTime=netUseTime;
  }

  public String getNeType() {
    return this.neType;
  }

  public void setNeType(String neType) {
    this.neType=neType;
  }

  public int getNodeId() {
    return this.nodeId;
  }

  public void setNodeId(int nodeId) {
    this.nodeId=nodeId;
  }

  public int getPriority() {
    return this.priority;
  }

  public void setPriority(int priority) {
    this.priority=priority;
  }

  public Date getRecvTime() {
    return this.recvTime;
  }

  public void setRecvTime(Date recvTime) {
    this.recvTime=recvTime;
  }

  public long getRelationSerialNO() {
    return this.relationSerialNO;
  }

  public void setRelationSerialNO(long relationSerialNO) {
    this.relationSerialNO=relationSerialNO;
  }

  public long getSeq() {
    return this.seq;
  }

  public void setSeq(long seq) {
    this.seq=seq;
  }

  public int getSid() {
    return this.sid;
  }

  public void setSid(int sid) {
    this.sid=sid;
  }

  public String getSrc() {
    return this.src;
  }

  public void setSrc(String src) {
    this.src=src;
  }

  public long getTimeOut() {
    return this.timeOut;
  }

  public void setTimeOut(long timeOut) {
    this.timeOut=timeOut;
  }

  public long getUseTimeSum() {
    return this.useTimeSum;
  }

  public void setUseTimeSum(long useTimeSum) {
    this.useTimeSum=useTimeSum;
  }

  public String getWoId() {
    return this.woId;
  }

  public void setWoId(String woId) {
    this.woId=woId;
  }

  public int getWorkOrderType() {
    return this.workOrderType;
  }

  public void setWorkOrderType(int workOrderType) {
    this.workOrderType=workOrderType;
  }

  public String getWsId() {
    return this.wsId;
  }

  public void setWsId(String wsId) {
    this.wsId=wsId;
  }

  public Date getCompletedTime() {
    return this.completedTime;
  }

  public void setCompletedTime(Date completedTime) {
    this.completedTime=completedTime;
  }
  public int getExecutedCount() { return this.executedCount; }

  public void setExecutedCount(int executedCount)
  {
    this.executedCount=executedCount;
  }

  public void addExecutedCount(int count) { this.executedCount+=count; }

  public String getImsi()
  {
    return this.imsi;
  }

  public void setImsi(String imsi) {
    this.imsi=imsi;
  }

  public String getMsisdn() {
    return this.msisdn;
  }

  public void setMsisdn(String msisdn) {
    this.msisdn=msisdn;
  }

  public String getWorkOrderNeType() {
    return this.workOrderNeType;
  }

  public void setWorkOrderNeType(String workOrderNeType) { this.workOrderNeType=workOrderNeType; }

  public Object clone()
  {
    // Copies only routing and input data: Fields as a new table that shares the same values, plus
    // the event, input params, NE id and type, work-order types and timeout. Serial numbers,
    // priority, node, seq, results and counters start at their defaults.
    InteriorWorkOrder copy=new InteriorWorkOrder();

    copy.Fields=new Hashtable(this.Fields);

    copy.event=this.event;

    copy.inputParams=this.inputParams;

    copy.neId=this.neId;

    copy.neType=this.neType;

    copy.workOrderType=this.workOrderType;
    copy.workOrderNeType=this.workOrderNeType;

    copy.timeOut=this.timeOut;

    return copy;
  }

  public boolean isTimeOut()
  {
    // Without a receive time the order never expires. Elapsed time equal to the limit still counts
    // as in time, because the test is strictly greater.
    if (this.recvTime==null) {
      return false;
    }

    Date now=new Date();

    long elapsed=now.getTime()-this.recvTime.getTime();

    if (elapsed>this.timeOut) {
      return true;
    }

    return false;
  }

  public String toString()
  {
    String str="WorkOrder Value List :";
    str+="\r\n    RelationSerialNO =       ["+this.relationSerialNO+"]";
    str+="\r\n    InteriorSerialNO =       ["+this.interiorSerialNO+"]";
    str+="\r\n    src =      ["+this.src+"]";
    str+="\r\n    sid =      ["+this.sid+"]";
    str+="\r\n    woId =     ["+this.woId+"]";
    str+="\r\n    neId =     ["+this.neId+"]";
    str+="\r\n    workOrderNeType =     ["+this.workOrderNeType+"]";
    str+="\r\n    event =    ["+this.event+"]";
    str+="\r\n    priority = ["+this.priority+"]";
    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");
    str+="\r\n    recvTime = ["+dateFormat.format(this.recvTime)+"]\r\n";
    return str;
  }

  public int compare(Object first, Object second)
  {
    InteriorWorkOrder order1 = (InteriorWorkOrder)first;
    InteriorWorkOrder order2 = (InteriorWorkOrder)second;
    // in-time work orders sort ahead of all other types
    if (order1.getWorkOrderType()!=order2.getWorkOrderType()) {
      if (order1.getWorkOrderType()==InteriorWorkOrderType.INTIME_WO)
        return -1;
      if (order2.getWorkOrderType()==InteriorWorkOrderType.INTIME_WO) {
        return 1;
      }
    }
    // Lower priority numbers sort first: priority 1 against priority 3 gives -2, so the priority-1
    // order leads. When the types differ but neither is INTIME_WO, ordering falls through to this
    // step.
    int diff = order1.priority - order2.priority;
    if (diff != 0)
      return diff;
    if (order1.nodeId != order2.nodeId)
      return (order1.nodeId < order2.nodeId) ? -1 : 1;
    if (order1.seq != order2.seq) {
      return (order1.seq < order2.seq) ? -1 : 1;
    }

    // A missing "seq" field counts as the empty string, which sorts before any non-empty value;
    // case is ignored in the comparison.
    String seq1 = "";
    String seq2 = "";
    if ((order1.Fields != null) && (order1.Fields.containsKey("seq")))
    {
      seq1 = (String)order1.Fields.get("seq");
    }
    if ((order2.Fields != null) && (order2.Fields.containsKey("seq")))
    {
      seq2 = (String)order2.Fields.get("seq");
    }

    diff = seq1.compareToIgnoreCase(seq2);
    if (diff != 0) {
      return diff;
    }

    // Earlier-received orders come first, followed by ordering on the lower relation serial number
    // and then the lower interior serial number.
    if (order1.recvTime.getTime() > order2.recvTime.getTime()) {
      return 1;
    }
    if (order1.recvTime.getTime() < order2.recvTime.getTime()) {
      return -1;
    }
    if (order1.relationSerialNO > order2.relationSerialNO) {
      return 1;
    }
    if (order1.relationSerialNO < order2.relationSerialNO) {
      return -1;
    }

    // signum folds the long difference into -1, 0 or 1 for the int result.
    diff = Long.signum(order1.interiorSerialNO - order2.interiorSerialNO);

    if (diff != 0) {
      return diff;
    }
    return 0;
  }
}
