/*
 * Integer codes for the kinds of work order, with a parser that turns text into a code.
 */
package com.welvitor.provisioning.common;

public final class InteriorWorkOrderType
{
  public static final int BEGIN = -1;

  public static final int NORMAL_WO = 0;

  public static final int ASHYNCH_WO = 1;

  public static final int INTIME_WO = 2;

  public static final int LOAD_WO = 3;

  public static final int ROLLBACK = 4;

  public static final int END = 5;

  public static int getInteriorWorkOrderType(String value)
  {
    try
    {
      int type = Integer.parseInt(value);
      // Values from BEGIN to END inclusive pass through unchanged. Text that is null, not numeric
      // or out of range yields NORMAL_WO.
      if ((type < BEGIN) || (type > END)) {
        return NORMAL_WO;
      }
      return type; } catch (Exception e) {
    }
    return NORMAL_WO;
  }
}
