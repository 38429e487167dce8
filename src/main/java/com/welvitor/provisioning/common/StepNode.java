/*
 * Keeps a step's settings, its neighbour lists and a list of the work orders created for it.
 * addNodesWorkOrders stores each new order at the index equal to its interiorSerialNO.
 * isInNodeWorkOrders and removeFromNodeWorkOrders depend on that match to find an order by
 * position rather than by searching.
 */
package com.welvitor.provisioning.common;

import java.util.ArrayList;

public class StepNode implements Cloneable
{
  public Integer nodeID;
  public String nodeComments;
  public String neID=null;
  public String neType=null;

  public String eventType=null;

  public String validationJarPacket=null;
  public String validationClass=null;
  public String validationMethod=null;
  public String validationMethodParams=null;

  public ArrayList nextNodes=new ArrayList();
  public ArrayList preNodes=new ArrayList();

  public int State=0;

  private ArrayList nodesWorkOrders=new ArrayList();

  /**
   * nodeID must be set before this call, since its intValue is read. The serial is the current
   * list size, so the first order gets 0 and the next gets 1; type -1 is
   * InteriorWorkOrderType.BEGIN.
   */
  public boolean addNodesWorkOrders(String neId, String workOrderNeType, String event)
  {
    InteriorWorkOrder order=new InteriorWorkOrder();
    order.setNodeId(this.nodeID.intValue());
    order.setInteriorSerialNO(this.nodesWorkOrders.size());

    order.setNeId(neId);
    order.setWorkOrderNeType(workOrderNeType);
    order.setEvent(event);
    order.setWorkOrderType(-1);
    return this.nodesWorkOrders.add(order);
  }

  /**
   * A match needs the same node, a serial that indexes the list, and an equal event; neId is not
   * compared. An order whose event is null throws inside the try and yields false.
   */
  public boolean isInNodeWorkOrders(InteriorWorkOrder order)
  {
    if (order == null) {
      return false;
    }
    if (this.nodeID.intValue() != order.getNodeId()) {
      return false;
    }
    try
    {
      int index = (int)order.getInteriorSerialNO();
      if ((index >= this.nodesWorkOrders.size()) || (index < 0)) {
        return false;
      }
      InteriorWorkOrder existing=(InteriorWorkOrder)this.nodesWorkOrders.get(index);
      if (order.getEvent().equals(existing.getEvent())) {
        return true;
      }
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Removing by index shifts later entries down, and their serial numbers with them, so they still
   * match their positions. Absent orders still return true.
   */
  public boolean removeFromNodeWorkOrders(InteriorWorkOrder order)
  {
    if (!isInNodeWorkOrders(order)) {
      return true;
    }
    int index = (int)order.getInteriorSerialNO();
    this.nodesWorkOrders.remove(index);
    for (int i = index; i < this.nodesWorkOrders.size(); i++)
      ((InteriorWorkOrder)this.nodesWorkOrders.get(i)).setInteriorSerialNO(i);
    return true;
  }

  public boolean isNoWorkOrdersOfNode()
  {
    return this.nodesWorkOrders.size() == 0;
  }

  public boolean clearNodesWorkOrders()
  {
    this.nodesWorkOrders.clear();
    return true;
  }

  /**
   * A copy sharing the node's settings, with no work orders.
   */
  public Object clone()
  {
    try {
      // super.clone is shallow, so nextNodes and preNodes remain the same list objects as the
      // original's.
      StepNode node=(StepNode)super.clone();
      node.nodesWorkOrders=new ArrayList();
      return node;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Returns the live list, so edits made through it skip the serial renumbering that
   * removeFromNodeWorkOrders performs.
   */
  public ArrayList getNodesWorkOrders() {
    return this.nodesWorkOrders;
  }
}
