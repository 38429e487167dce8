/*
 * A plain data holder for one template entry. The constructor sets oper, bitOffset and bitLength
 * to 0 and prefix and suffix to empty, while offset and length start at -1.
 */
package com.welvitor.provisioning.common;

public class TmplNode
{
  public String varName;
  public Object value;
  public boolean isIntegerValue;
  public String text;
  public int oper;
  public int offset=-1;
  public int bitOffset;
  public int length=-1;
  public int bitLength;
  public String comment;
  public String prefix;
  public String suffix;
  public int textPos;
  public int textLen;

  public TmplNode()
  {
    this.oper=0;
    this.bitOffset=0;
    this.bitLength=0;
    this.isIntegerValue=false;
    this.prefix="";
    this.suffix="";
    this.varName=null;
  }
}
