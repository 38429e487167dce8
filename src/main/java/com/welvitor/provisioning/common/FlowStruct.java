/*
 * Models a work-order flow as a graph of StepNode objects keyed by Integer ID. insertStepNode adds
 * nodes and forward links, then adjustFlowStruc drops links to unknown IDs, fills each node's
 * predecessor list and picks the start node. During a run, visitedNodes records executed node IDs
 * so getNextNode can release a successor once all its predecessors have run, and executedWOs
 * stacks executed work orders for rollback. reset readies a flow for another run, and clone gives
 * a copy with fresh run state.
 */
package com.welvitor.provisioning.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 基本工单流程图定义
 */
public class FlowStruct {
  private static Logger logger = Logger.getLogger(FlowStruct.class);

  private int flowStructID;
  private String flowName;
  private Integer firstNode;
  public Hashtable stepNodes;
  /**
   * 已处理过的节点的队列。
   */
  private ArrayList visitedNodes; //已处理过的节点队列
  public ArrayList nowNodesList; //有可能会执行的节点列表
	
  /**
   * 以列表形式存放已执行过的所有工单。
   */
  private ArrayList executedWOs; //以列表形式存放已执行过的所有工单。应按照先入后出的栈来进行处理
  private boolean errorFlag;	
  private boolean needRollback; //是否需要回退标识	

  public FlowStruct(String flowStructName) {
  	this.flowName = flowStructName;
  	
  	stepNodes = new Hashtable();
  	
  	visitedNodes = new ArrayList();
  	
  	nowNodesList = new ArrayList();
  	
  	executedWOs = new ArrayList();
  	
  	errorFlag = false;
  	needRollback = false;
  }
  public String getFlowName() {
  	return this.flowName;
  }
  public StepNode getFirstNode(){
  	if( firstNode == null ){
  		return null;
  	}else{
  		return(StepNode)stepNodes.get(firstNode);
  	}  	
  }
  
  /**
   * An existing node with the same ID is kept and the passed one ignored; only the link is added,
   * once, to the stored node. A null nextNodeID just registers the node. Always returns true.
   */
  public boolean insertStepNode( StepNode tempNode, Integer nextNodeID ){  	
  	if( !stepNodes.containsKey(tempNode.nodeID) ){ //插入新的结点
  		stepNodes.put( tempNode.nodeID, tempNode );
  	}
  	
  	if( nextNodeID == null )
  		return true;
  	
  	StepNode curNode = (StepNode)stepNodes.get(tempNode.nodeID);
  	
  	if( !curNode.nextNodes.contains(nextNodeID) ){  //设置下一结点	  			
  		curNode.nextNodes.add(nextNodeID);
  	}
  	   	
  	return true;
  	
  }
  
  /**
   * Must run after all insertions, since getNextNode relies on the predecessor lists built here
   * and getFirstNode on the start node picked here.
   */
  public void adjustFlowStruc(){ 
	  Enumeration e = stepNodes.keys();
	  
	  while( e.hasMoreElements() ){
		  Integer nodeID = (Integer)e.nextElement();
		  
		  StepNode curNode = (StepNode)stepNodes.get(nodeID);
		  
		  for( int i=0; i < curNode.nextNodes.size(); i++ ){
			  
			  Integer nextNodeID = (Integer)curNode.nextNodes.get(i);
			  
			  if( stepNodes.containsKey(nextNodeID) ){
				  StepNode nextNode = (StepNode)stepNodes.get(nextNodeID);
				  
				  if( !nextNode.preNodes.contains(curNode.nodeID) ){
					  nextNode.preNodes.add(curNode.nodeID);
				  }				  
			  }else{ 
				  // i steps back, so the entry moved into place i is checked too.
				  curNode.nextNodes.remove(i--);
			  }			  
		  }
	  }
	  
	  // A node with no predecessors is taken at once; failing that, the lowest ID wins, so for
	  // nodes 1 to 2 to 3, node 1 is chosen. With several such nodes the pick follows Hashtable
	  // enumeration order, which is unspecified.
	  Enumeration e1 = stepNodes.keys();
	  while( e1.hasMoreElements() ){
		  Integer nodeID = (Integer)e1.nextElement();
		  StepNode curNode = (StepNode)stepNodes.get(nodeID);
		  
		  if( curNode.preNodes.size() == 0 ){
			  firstNode = curNode.nodeID;
			  break;
		  }else if( firstNode == null ){
			  firstNode = curNode.nodeID;
		  }else if( curNode.nodeID.intValue() < firstNode.intValue() ){
			  firstNode = curNode.nodeID;
		  }
		  
	  }    
  }
  
  /**
   * A self-link is returned at once; any other successor only when every predecessor is in
   * visitedNodes, so the current node must be recorded first. If node 3 follows 1 and 2, it is
   * returned only after both are visited. An unknown nowNodeID gives an empty list.
   */
  public ArrayList getNextNode(Integer nowNodeID){
	  ArrayList returnList = new ArrayList();
  
	  if( !stepNodes.containsKey(nowNodeID) ){
		  logger.warn("nowNode节点不存在");
		  return returnList;
	  }
  
	  StepNode nowNode = (StepNode)stepNodes.get(nowNodeID);
  
	  for( int i=0; i < nowNode.nextNodes.size(); i++ ){
		  if( !stepNodes.containsKey(nowNode.nextNodes.get(i)) ){ //下级节点不存在
			  continue;
		  }
  
		  StepNode nextNode = (StepNode)stepNodes.get(nowNode.nextNodes.get(i));
  
		  if( nextNode.nodeID.longValue() == nowNode.nodeID.longValue() ){ //回路
			  returnList.add(nextNode);
			  continue;
		  }
  
		  int ready = 1;
		  for( int j=0; j < nextNode.preNodes.size(); j++ ){ //判断是否所有的前置节点都已经执行
			  if( !visitedNodes.contains(nextNode.preNodes.get(j)) ){
				  ready = 0;
			  }
		  }
  
		  if( ready == 1 ){  //工单下级节点是可执行的
			  returnList.add(nextNode);
		  }  
	  }
  
	  return returnList;    
  }
  
  
  /**
   * Each StepNode is copied without its work orders, so runs do not share node state; the rollback
   * setting is copied, run state is not.
   */
  public Object clone(){
  	// The copy keeps firstNode, so it needs no adjustFlowStruc; flowStructID is not copied and
  	// stays 0.
  	FlowStruct copy = new FlowStruct(flowName);
  	copy.needRollback = needRollback;
  	
  	copy.firstNode = firstNode;  	
  	Enumeration e = stepNodes.keys();
  	while( e.hasMoreElements() ){
  		Object nodeID = e.nextElement();
  		copy.stepNodes.put( nodeID, ((StepNode)stepNodes.get(nodeID)).clone() );
  	}
  	
  	return copy;
  }
  
  
  public int getFlowStructID() {
    return flowStructID;
  }
  public void setFlowStructID(int flowStructID) {
    this.flowStructID = flowStructID;
  }
  
  /**
   * 向执行堆栈中放入一个一次执行的工单
   */
  public boolean insertExecutedWOs(InteriorWorkOrder wo) {
  	executedWOs.add(wo);
  	return true;
  }

  /**
   * 从列表中移除最后一次执行的工单。
   */
  public boolean removeExecutedWO(){
  	// On an empty stack nothing is removed, yet true is returned.
  	if(executedWOs.size() > 0) executedWOs.remove(executedWOs.size()-1);
		return true;
  }
  /**
   * 获取一次执行的队列最后一个对象，并将其标记为回退工单。
   */
  public InteriorWorkOrder getTopofExecutedWOs(){
  	// The work order is changed in place and left on the stack, where removeExecutedWO pops it;
  	// calling this twice without popping turns event "ADD" into "ADD_R_R".
  	if(executedWOs.size() > 0){
  		InteriorWorkOrder wo = (InteriorWorkOrder)executedWOs.get(executedWOs.size()-1);
  		wo.setEvent(wo.getEvent() + "_R");
  		wo.setWorkOrderType(InteriorWorkOrderType.ROLLBACK);
			return wo;
		}
		else {
			return null;
		}
  }
  
  public ArrayList getExecutedWOs(){
  	return executedWOs;
  }

  public boolean insertVisitedNodes(Integer visitedNodesID){
  	visitedNodes.add(visitedNodesID);
		return true;
	}
  
  public boolean reset(){
  	visitedNodes.clear();
  	
  	nowNodesList.clear();
	
  	Enumeration e1 = stepNodes.keys();
  	while( e1.hasMoreElements() ){ //将节点的状态重置
	  Integer nodeID = (Integer)e1.nextElement();	  
		
	  StepNode tempNode = (StepNode)stepNodes.get(nodeID);
	  tempNode.State = 0;
	  tempNode.clearNodesWorkOrders();
  	}
  	//将流程初始化
  	if( this.getFirstNode() != null ){
		nowNodesList.add(this.getFirstNode());
  	}
  	  	
  	executedWOs.clear();
  	
  	errorFlag = false;
  	return true;
  }

  /**
   * 用于清除掉引用和数据等。不要去设null！
   */
  public boolean clear(){
  	 // Unlike reset, this keeps node work orders and errorFlag and queues no start node.
  	 visitedNodes.clear();
		 nowNodesList.clear();
		 executedWOs.clear();
		 
	  	Enumeration e1 = stepNodes.keys();
	  	while( e1.hasMoreElements() ){ //将节点的状态重置
	  	  Integer nodeID = (Integer)e1.nextElement();	  
	  		
	  	  StepNode tempNode = (StepNode)stepNodes.get(nodeID);
	  	  tempNode.State = 0;
	  	}
		return true;
	}
  
  
  public boolean isErrorFlag() {
    return errorFlag;
  }
  public void setErrorFlag(boolean errorFlag) {
    this.errorFlag = errorFlag;
  }
  public boolean isNeedRollback() {
    return needRollback;
  }
  public void setNeedRollback(boolean needRollback) {
    this.needRollback = needRollback;
  }
}
