/*
 * Integer codes for a parameter's value type; BEGIN and END are exclusive bounds, so only codes 1
 * to 5 are accepted.
 */
package com.welvitor.provisioning.common;

public final class AccessParamType {
	
	//param type: string/1,number/2,number string/3,date time/4,bool/5

	public static final int BEGIN   		= 0;
	public static final int STRING       	= 1;
	public static final int NUMBER       	= 2;
	public static final int NUMBERSTR    	= 3;	
	public static final int DATETIME	 	= 4;
	public static final int BOOLEAN      	= 5;
	public static final int END       		= 6;
}
