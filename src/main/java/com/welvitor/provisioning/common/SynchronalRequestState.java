/*
 * Integer state codes for a synchronous request; ERROR is -1 and the others run from 0 to 4.
 */
package com.welvitor.provisioning.common;

public final class SynchronalRequestState
{
  public static final int INITNEW = 0;

  public static final int POSTED = 1;

  public static final int EXECUTING = 2;

  public static final int DONE = 3;
  public static final int CANCEL = 4;
  public static final int ERROR = -1;
}
