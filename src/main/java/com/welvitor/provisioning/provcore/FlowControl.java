/*
 * Builds step-flow templates from config and drives work orders through them. init parses each
 * "steps.<event>" section into a FlowStruct graph keyed by the uppercased event name; getFlow
 * hands out a clone, or a one-node flow for an unknown event. reset starts a flow and
 * getNextStepWorkOrders advances it as each order completes. Both emit orders for current nodes
 * that pass CheckStepNode and move past nodes that fail it to their successors. Each emitted order
 * carries a clone of itself in ControlParams under flowControlID, which is how a returned order is
 * matched back to its node.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.FlowStruct;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.common.InteriorWorkOrderType;
import com.welvitor.provisioning.common.StepNode;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.Log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class FlowControl {
	public FlowControl() {
	}
	
	public static FlowControl createInstance(String namespace) throws Exception {
		// Creation is delegated to CommonHelper with the namespace; failures propagate as
		// exceptions.
		return (FlowControl) CommonHelper.createInstance( namespace,FlowControl.class);
	}

	public boolean init(String name) {
		// name must be numeric, or a NumberFormatException leaves init. The id is the key under
		// which ControlParams stores each emitted order's clone.
		flowControlID = Integer.parseInt(name);
		
		String keys[];
		keys = config.getConfigSects("steps.");
		if (keys == null) {
			return true;
		}

		for ( int i = 0; i < keys.length; i++ ) {
			// Six characters drop the "steps." prefix; the remainder is used again to read the
			// section's keys.
			String eventType = keys[i].substring(6); //itms
			String groups[] = this.config.getConfigKeys("steps."+eventType);

			if (groups == null) {
				continue;
			}

			FlowStruct flow = new FlowStruct(eventType.toUpperCase());
			// Rollback is on by default; only a "_rollback_" key with the value "0" turns it off.
			flow.setNeedRollback(true);
			
			for (int j = 0; j < groups.length; j++) {
				String sName = this.config.getStr("steps."+eventType+"."+groups[j]);
				
				if (groups[j].compareToIgnoreCase("_rollback_") == 0) {
					flow.setNeedRollback(!"0".equals(sName));
					continue;
				}
				
				StepNode snode = new StepNode();
				// Every other key must be an integer node ID, or a non-numeric key throws out of
				// init.
				snode.nodeID = Integer.valueOf(groups[j]);

				Hashtable tp = new Hashtable();
				// The node value is a name/value list parsed by DataFormatter. The names read here
				// are ne, configtype, event, package, class, method and next.
				DataFormatter.toParams(tp, sName);

				if (tp.containsKey("ne"))
					snode.neID = (String)tp.get("ne");
				
				if (tp.containsKey("configtype"))
					snode.neType = (String)tp.get("configtype");
				
				if (tp.containsKey("event"))
					snode.eventType = (String)tp.get("event");
				
				if (tp.containsKey("package")) {
					snode.validationJarPacket = (String)tp.get("package");
				}
				
				if (tp.containsKey("class")) {
					snode.validationClass = (String)tp.get("class");
				}
				
				if (tp.containsKey("method")) {
					String method = (String)tp.get("method");
					// For example, "checkUser(type='A',n=2)" gives method "checkUser" and params
					// "type='A',n=2". Without a bracket pair after the name, the whole value
					// becomes the method name.
					int openBracket = method.indexOf("(");
					int closeBracket = method.indexOf(")");
					
					if (openBracket > 0 && closeBracket >openBracket) {
						snode.validationMethod = method.substring(0,openBracket);
						if (closeBracket > openBracket+1)
							snode.validationMethodParams = method.substring(openBracket+1, closeBracket);
					}
					else
						snode.validationMethod =(String)tp.get("method");
				}
				
				if (tp.containsKey("next")) {
					// One edge is inserted per listed successor; an id that fails to parse is
					// dropped silently.
					String nextNodeIds[] = ((String)tp.get("next")).split(",");
					for (int k = 0; k < nextNodeIds.length; k++) {
						if (nextNodeIds[k].trim() != "") {
							try {
								flow.insertStepNode(snode,  new Integer(Integer.parseInt(nextNodeIds[k].trim())));		// buildnetwork
							}
							catch (Exception e) {

							}
						}
					}
				}
				else { 
					flow.insertStepNode(snode, null);		// buildnetwork
				}
			}

			// Runs once per flow, after all nodes and edges are inserted.
			flow.adjustFlowStruc();		//calculate childnodes
			
			this.stepsList.put(flow.getFlowName(),flow);
		}

		return true;
	}
	
	//get a clone object of FlowStruct
	public FlowStruct getFlow( String sflowName) {
		if (sflowName == null || sflowName.trim().length() == 0) {
			logger.error("Event Type is empty.");  
			return null;
		}
		// The lookup key is trimmed and uppercased to match init's keys. The stored template is
		// cloned so that running a flow does not change it.
		String key = sflowName.trim().toUpperCase();
		FlowStruct fs = null;
		if ( stepsList.containsKey(key) ) {
			fs = (FlowStruct)((FlowStruct)stepsList.get(key)).clone();
			
		} else {
		  // no configured flow: build a single-node flow for the event type
		  fs = new FlowStruct(sflowName);
		  StepNode snode = new StepNode();
		  snode.nodeID = new Integer(1);
		  snode.neID = null;
		  snode.neType = null;
		  snode.eventType = key;
		  // Node 1 takes the uppercased event as its event type, but the flow name keeps the
		  // caller's spelling.
		  fs.insertStepNode(snode, null);
			fs.adjustFlowStruc();
		}
		return fs;
	}
	

	public boolean isEnd(FlowStruct fs) {
		if (fs.nowNodesList.size()==0) {		// judge whether reach the end inode
			return true;
		}
		else
			return false;
	}

	public ArrayList reset(FlowStruct fs,Hashtable fieldData) {

		ArrayList res = new ArrayList();
		if ( fs == null) {
			logger.error("FlowStruct is empty.");  
			return res;
		}

		fs.reset();


		// The loop bound is reread on each pass because skipped nodes append their successors, so
		// chains of skipped nodes are followed within this same call.
		for (int k = 0; k < fs.nowNodesList.size(); k++) {

			StepNode snode = (StepNode)fs.nowNodesList.get(k);

			if (snode.State == 0) {

				if (CheckStepNode(snode,fieldData)) {	// check the node should be executed or not.
					snode.addNodesWorkOrders(snode.neID, snode.neType, snode.eventType);

					ArrayList currentNodeWorkItems = snode.getNodesWorkOrders();		// get the WorkOrder appertain to the node only

					for (int l = 0; l < currentNodeWorkItems.size(); l++) {
						InteriorWorkOrder w = (InteriorWorkOrder)currentNodeWorkItems.get(l);
						// getNextStepWorkOrders later finds this order's node through the clone
						// stored under flowControlID.
						w.ControlParams.put(String.valueOf(this.flowControlID), w.clone());
						res.add(w);
					}

					snode.State = 1;		// set nodestate
				}
				else {
					// Each skipped node clears the error flag.
					fs.setErrorFlag(false);
					fs.insertVisitedNodes(snode.nodeID);

					ArrayList nextNodeItems = fs.getNextNode(snode.nodeID);		// get the next node

					fs.nowNodesList.addAll(nextNodeItems);		// put the nextNode into the nowNodesList		
					// Removing at k shifts the next node into k, and k-- keeps that node from
					// being missed.
					fs.nowNodesList.remove(k);
					k--;
				}
			}
		}

		
		return res;

	}


	public ArrayList getNextStepWorkOrders(FlowStruct fs, InteriorWorkOrder w) {

		ArrayList res = new ArrayList();
		if ( fs == null) {
			logger.error("FlowStruct is empty.");  
			return res;
		} 

		InteriorWorkOrder nodeWorkOrder = null;

		if (w.ControlParams.containsKey(String.valueOf(this.flowControlID)))
			nodeWorkOrder = (InteriorWorkOrder)w.ControlParams.get(String.valueOf(this.flowControlID));

		// An order without this controller's clone clears the flow and yields nothing.
		if (nodeWorkOrder == null) {
			fs.clear();
			return res;
		}
		
		// A rollback completion removes one executed entry and returns the new top of the executed
		// orders, if any.
		if (w.getWorkOrderType() == InteriorWorkOrderType.ROLLBACK) {
			fs.removeExecutedWO();
			nodeWorkOrder = fs.getTopofExecutedWOs();
			
			if (nodeWorkOrder != null) {
				res.add(nodeWorkOrder);
			}
			return res;
		}


		// Once a failure has set the error flag in a rollback-enabled flow, every later completion
		// only returns the top executed order; a failed one is pushed onto that store first.
		if (fs.isNeedRollback() && fs.isErrorFlag()) {
			if (w.getRsltFlag() == false) {
				fs.insertExecutedWOs(nodeWorkOrder);
			}

			nodeWorkOrder = fs.getTopofExecutedWOs();
			if (nodeWorkOrder != null)
				res.add(nodeWorkOrder);

			return  res;
		}

		StepNode snode = (StepNode)fs.stepNodes.get(new Integer(nodeWorkOrder.getNodeId()));
		// An unknown node, or an order that is no longer pending on its node, ends the flow.
		if ((snode == null) || (snode.isInNodeWorkOrders(nodeWorkOrder) == false)) {
			fs.clear();
			return res;
		}

		snode.removeFromNodeWorkOrders(nodeWorkOrder);

		// A failure sets the error flag and returns the top executed order, or nothing when none
		// has run yet.
		if (w.getRsltFlag() == false) {
			fs.setErrorFlag(true);

			nodeWorkOrder = fs.getTopofExecutedWOs();
			if (nodeWorkOrder != null)
				res.add(nodeWorkOrder);
			
			return res;
		}

		fs.insertExecutedWOs(nodeWorkOrder);
		
		// A node completes only after all its orders have succeeded; its successors then join
		// nowNodesList.
		if (snode.isNoWorkOrdersOfNode()) {		//whether all the nodes has finished work items.

			fs.nowNodesList.remove(snode);
			fs.insertVisitedNodes(snode.nodeID);
			ArrayList nextNodeItems = fs.getNextNode(snode.nodeID);		// get the next node
			fs.nowNodesList.addAll(nextNodeItems);
		}

		// Same scan as reset, but validated against the completed order's fields; unlike reset,
		// skipping here leaves the error flag unchanged.
		for (int k = 0; k < fs.nowNodesList.size(); k++) {
			StepNode node = (StepNode)fs.nowNodesList.get(k);
			
			if (node.State == 0) {
	
				if (CheckStepNode(node,w.Fields)) {	// check the node should be executed or not.
					node.addNodesWorkOrders(node.neID, node.neType, node.eventType);
					ArrayList currentNodeWorkItems = node.getNodesWorkOrders();		// get the WorkOrder appertain to the node only
		
					for (int l = 0; l < currentNodeWorkItems.size(); l++) {
						InteriorWorkOrder t = (InteriorWorkOrder)currentNodeWorkItems.get(l);
						t.ControlParams.put(String.valueOf(this.flowControlID), t.clone());
						res.add(t);
					}
		
					node.State = 1;		// set nodestate
				} 
        else {
					fs.insertVisitedNodes(node.nodeID);
	
					ArrayList nextNodeItems = fs.getNextNode(node.nodeID);		// get the next node
	
					fs.nowNodesList.addAll(nextNodeItems);		// put the nextNode into the nowNodesList		
					fs.nowNodesList.remove(k);
					k--;
				}
			}
		}

		return res;
	}


	public boolean CheckStepNode(StepNode node,Hashtable fieldData) {
		// A node without a validation method always runs.
		if (node.validationMethod == null)
			return true;
		else {
			String className = "com.welvitor.provisioning.provcore.StepNodeValidation";
			if (node.validationClass != null && node.validationClass.trim() != "")
				className = node.validationClass;
			try {
				Class validationClass=null;
				// With a package set, the class is loaded through CommonHelper.getType; otherwise
				// Class.forName loads it.
				if (node.validationJarPacket != null && node.validationJarPacket.trim() != "") {
					validationClass = CommonHelper.getType(node.validationJarPacket, className);
				}
				else 
					validationClass = Class.forName(className);
				
				// args stays null unless the node has parameters. When it does, args holds
				// fieldData followed by each parameter.
				Object args[] = null;
				ArrayList argList = new ArrayList();
				argList.add(fieldData);
				if (node.validationMethodParams!= null && node.validationMethodParams.trim() != "")	{
					
					String methodArgs[] = node.validationMethodParams.split(",");
					for (int j = 0; j < methodArgs.length; j++) {
						String arg = methodArgs[j].trim();
						if (arg != "") {
							String nameValue[] = arg.split("=");
							if (nameValue.length < 2)
								argList.add(nameValue[0]);
							else {
								// A "name=value" token contributes only the value, with one pair
								// of surrounding quotes stripped; for example, "type='A'" gives
								// "A". A token without "=" is passed whole.
								if (nameValue[1].trim().charAt(0) == '\'' || nameValue[1].trim().charAt(0) == '"') {
									nameValue[1] = nameValue[1].trim();
									nameValue[1] = nameValue[1].substring(1,nameValue[1].length()-1);
									argList.add(nameValue[1]);
								}
								else							
									argList.add(nameValue[1]);
							}
						}
					}
					args = argList.toArray();		// call the method of the execute file
				}
				
				Object o = CommonHelper.invokeMember(validationClass, node.validationMethod, args, null);
				String t = String.valueOf(o);
				// Only a result whose string form is "true", ignoring case, passes; null or any
				// other value skips the node.
				if (t.compareToIgnoreCase("true")==0)
					return true;
				else {
					return false;
				}
			}
			catch(Exception e) {
				// Any reflection or validation error is logged and treated as a failed check, so
				// the node is skipped rather than the flow stopping.
				logger.warn(e);
				return false;
			}

		}
	}

	private static Logger logger = com.welvitor.provisioning.helpers.Log.Logger.getLogger(FlowControl.class);
	
	public InteriorParams config;
	public int flowControlID;
	/**
	 * Holds templates keyed by the uppercased event name; init fills it and getFlow clones from
	 * it.
	 */
	protected Hashtable stepsList = new Hashtable();
}
