/*
 * Integer operation codes with no behaviour of their own; the values form separate ranges rather
 * than one sequence, with NOTHING at -1.
 */
package com.welvitor.provisioning.common;

public final class NodeOperType
{
  public static final int NOTHING = -1;
  public static final int PUTSTR = 0;
  public static final int PUTLEINT = 1;
  public static final int PUTBEINT = 2;
  public static final int PUTBITS = 3;
  public static final int PUTRSTR = 4;
  public static final int PUTPSTR = 5;
  /**
   * PUTPPSTR sits at 41, apart from the 0–6 block of basic puts.
   */
  public static final int PUTPPSTR = 41;
  public static final int PUTBCD = 6;
  /**
   * Later groups occupy 80–83, 88–92, 101–103 and 111–114, so new codes must avoid these numbers.
   */
  public static final int MEMSET = 80;
  public static final int PUTTMPL = 81;
  public static final int BOOLTMPL = 82;
  public static final int STRTMPL = 83;
  public static final int PUTBYTES = 88;
  public static final int GETBYTES = 90;
  public static final int GETLEINT = 91;
  public static final int GETBEINT = 92;
  public static final int PUTCLASS = 101;
  public static final int BOOLCLASS = 102;
  public static final int MULTICLASS = 103;
  public static final int PUTSTRING = 111;
  public static final int PUTBIGINTEGER = 112;
  public static final int PUTCALENDAR = 113;
  public static final int PUTDATE = 114;
}
