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
   * Unknown states map to an empty string rather than throwing.
   */
  public static final String toString(int state)
  {
    switch (state)
    {
    case -1:
      return "Stoped";
    case 0:
      return "Idle";
    case 1:
      return "HasNew";
    case 2:
      return "Work";
    case 3:
      return "Done";
    case 4:
      return "Error";
    case 5:
      return "Busy";
    case 6:
      return "Unlogin";
    case 7:
      return "Logining";
    case 8:
      return "Logined";
    }
    return "";
  }
}
