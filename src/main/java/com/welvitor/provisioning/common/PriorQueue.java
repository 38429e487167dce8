/*
 * A list of work orders kept sorted by InteriorWorkOrder.compare, so pop and top return the first
 * order in that ordering; nothing here is synchronized.
 */
package com.welvitor.provisioning.common;

import java.util.ArrayList;
import java.util.Collections;

public class PriorQueue
{
  private ArrayList pqList;
  public String name;

  public PriorQueue()
  {
    this.pqList=new ArrayList();
  }

  /**
   * Needed if fields that affect ordering change after a push, because push assumes the list is
   * already sorted.
   */
  public void reSort()
  {
    Collections.sort(this.pqList, new InteriorWorkOrder());
  }

  public boolean push(InteriorWorkOrder order)
  {
    // On a match the order is inserted just after the equal element that was found; otherwise the
    // insertion point is decoded from the negative result, so -3 gives position 2.
    int index = Collections.binarySearch(this.pqList, order, new InteriorWorkOrder());
    if (index>=0)
      this.pqList.add(index+1, order);
    else
      this.pqList.add((-index)-1, order);
    return true;
  }

  public InteriorWorkOrder pop() {
    if (this.pqList.size()>0) {
      InteriorWorkOrder order=(InteriorWorkOrder)this.pqList.get(0);
      this.pqList.remove(0);
      return order;
    }
    return null;
  }

  public InteriorWorkOrder top() {
    if (this.pqList.size()>0) {
      return (InteriorWorkOrder)this.pqList.get(0);
    }
    return null;
  }

  public int size() {
    return this.pqList.size();
  }
}
