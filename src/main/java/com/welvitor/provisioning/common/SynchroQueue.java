/*
 * A Vector-backed first-in, first-out queue of work orders that can bound its size and wakes an
 * owning WorkThread on each add. push and pop synchronise on the queue itself, pairing wait with
 * notify.
 */
package com.welvitor.provisioning.common;

import com.welvitor.provisioning.provcore.WorkThread;

import java.util.Vector;

public class SynchroQueue extends Vector
{
  private static final long serialVersionUID = 7000001L;
  private int maxNum=0;
  private String name;
  private WorkThread owner;

  public String getName()
  {
    return this.name; }

  public void setName(String name) {
    this.name=name;
  }
  public boolean push(InteriorWorkOrder order) {
    synchronized (this) {
      // A maxNum of 0 or less means the queue is unbounded. When the queue is full, push waits
      // once for up to 30 seconds and then adds whether or not space appeared; an interrupt
      // returns false without adding.
      if ((this.maxNum > 0) && (size() >= this.maxNum)) {
        try { wait(30000L); } catch (InterruptedException e) {
          return false; }
      }
      add(order);

      if (this.owner != null) {
        this.owner.post();
      }
      return true;
    }
  }

  public InteriorWorkOrder pop()
  {
    synchronized (this) {
      if (size() > 0) {
        InteriorWorkOrder order = (InteriorWorkOrder)remove(0);
        // Wakes one push that is waiting for space; only bounded queues can have such a waiter.
        if (this.maxNum > 0)
          notify();
        return order;
      }
      return null;
    }
  }

  public InteriorWorkOrder top() {
    synchronized (this) {
      if (size() > 0) {
        return (InteriorWorkOrder)firstElement();
      }
      return null;
    }
  }

  public int getMaxNum() {
    return this.maxNum; }

  public void setMaxNum(int maxNum) {
    this.maxNum=maxNum;
  }

  public WorkThread getOwner() {
    return this.owner; }

  public void setOwner(WorkThread owner) {
    this.owner=owner;
  }
}
