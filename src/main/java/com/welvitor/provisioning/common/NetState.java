/*
 * Integer codes for the state of a network connection. toString gives each code's display name,
 * and any code outside -1 to 4 gets the empty string.
 */
package com.welvitor.provisioning.common;

public final class NetState
{
  public static final int BROKEN = -1;

  public static final int UNCONNECTED = 0;

  public static final int CONNECTING = 1;

  public static final int CONNECTED = 2;
  public static final int WAITREPLY = 3;
  public static final int WAITHEARTBEAT = 4;

  public static final String toString(int state)
  {
    switch (state)
    {
    case BROKEN:
      return "Broken";
    case UNCONNECTED:
      return "Unconnected";
    case CONNECTING:
      return "Connecting";
    case CONNECTED:
      return "Connected";
    case WAITREPLY:
      return "WaitReply";
    case WAITHEARTBEAT:
      return "WaitHeartbeat";
    }
    // Reached for any code the cases do not match, such as 5 or -2.
    return "";
  }
}
