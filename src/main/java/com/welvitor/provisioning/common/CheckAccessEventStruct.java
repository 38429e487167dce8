/*
 * Pairs an access event type name with a parameter table; the table is created in the constructor,
 * while the type name starts null.
 */
package com.welvitor.provisioning.common;

import java.util.Hashtable;

public class CheckAccessEventStruct {
	private String accessEventType;
	public Hashtable eventTypeParams;
	
	public CheckAccessEventStruct() {
		eventTypeParams = new Hashtable();
	}
	public String getAccessEventType() {
		return accessEventType;
	}
	public void setAccessEventType(String accessEventType) {
		this.accessEventType = accessEventType;
	}	
}
