/*
 * Integer codes for a network element's state, from STOPED at -1 to LOGINED at 8, with a helper
 * that names each code for display.
 */
package com.welvitor.provisioning.common;

public final class NetworkElementState
{
  public static final int STOPED = -1;

  public static final int IDLE = 0;

  public static final int HASNEW = 1;

  public static final int WORK = 2;
  public static final int DONE = 3;
  public static final int ERROR = 4;
  public static final int BUSY = 5;
  public static final int UNLOGIN = 6;
  public static final int LOGINING = 7;
  public static final int LOGINED = 8;

  /**
   * Each defined code maps to its name; any other value returns an empty string.
   */
  public static final String toString(int state)
  {
    switch (state)
    {
    case STOPED:
      return "Stoped";
    case IDLE:
      return "Idle";
    case HASNEW:
      return "HasNew";
    case WORK:
      return "Work";
    case DONE:
      return "Done";
    case ERROR:
      return "Error";
    case BUSY:
      return "Busy";
    case UNLOGIN:
      return "Unlogin";
    case LOGINING:
      return "Logining";
    case LOGINED:
      return "Logined";
    }
    return "";
  }
}
