package com.welvitor.provisioning.helpers.Log;

import java.util.Date;

/**
 * Holds one dispatch work order record. Every field starts non-null (empty strings, zero state,
 * dates of construction time), so toString never prints "null" unless a setter is given null.
 */
public class ProvDispatchWorkorderDTO {
	
	private String woID = "";
	
	private String accessWoID = "";
	
	private String eventType = "";
	
	private String msisdn = "";
	
	private String imsi = "";
	
	private int state = 0;
	
	private Date stateDate = new Date();
	
	private Date createDate = new Date();
	
	private Date completedDate = new Date();
	
	private String comments = "";
	
	/**
	 * Builds a DTO from optional values. A null argument leaves that field at its default, so a
	 * caller can pass null for anything it does not know and still get an empty string or the
	 * construction time.
	 */
	public static ProvDispatchWorkorderDTO getProvDispatchWorkorderDTO(String woID,String accessWoID,String eventType,
			String msisdn,String imsi,int state,Date stateDate,Date createDate,
			Date completedDate,String comments){
		ProvDispatchWorkorderDTO dispatchDTO = new ProvDispatchWorkorderDTO();
		if(woID!=null){
			dispatchDTO.setWoID(woID);
		}
		if(accessWoID!=null){
			dispatchDTO.setAccessWoID(accessWoID);
		}
		if(eventType!=null){
			dispatchDTO.setEventType(eventType);
		}
		if(msisdn!=null){
			dispatchDTO.setMsisdn(msisdn);
		}
		if(imsi!=null){
			dispatchDTO.setImsi(imsi);
		}
		
		// This is true exactly when state is 1 or more. A state of zero or below is not copied, so
		// it stays 0; for example, passing -1 yields getState() == 0.
		if(state>=1 || state>=2){
			dispatchDTO.setState(state);
		}
		// The date defaults are taken when the DTO is built, so a null date becomes "now" at
		// creation, not the time of the original event.
		if(stateDate!=null){
			dispatchDTO.setStateDate(stateDate);
		}
		if(createDate!=null){
			dispatchDTO.setCreateDate(createDate);
		}
		if(completedDate!=null){
			dispatchDTO.setCompletedDate(completedDate);
		}
		if(comments!=null){
			dispatchDTO.setComments(comments);
		}
		return dispatchDTO;

	}

	/**
	 * @return Returns the accessWoID.
	 */
	public String getAccessWoID() {
		return accessWoID;
	}

	/**
	 * @param accessWoID The accessWoID to set.
	 */
	public void setAccessWoID(String accessWoID) {
		this.accessWoID = accessWoID;
	}

	/**
	 * @return Returns the comments.
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * @param comments The comments to set.
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * @return Returns the completedDate.
	 */
	public Date getCompletedDate() {
		return completedDate;
	}

	/**
	 * @param completedDate The completedDate to set.
	 */
	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	/**
	 * @return Returns the createDate.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate The createDate to set.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * @return Returns the eventType.
	 */
	public String getEventType() {
		return eventType;
	}

	/**
	 * @param eventType The eventType to set.
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return Returns the imsi.
	 */
	public String getImsi() {
		return imsi;
	}

	/**
	 * @param imsi The imsi to set.
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * @return Returns the msisdn.
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @param msisdn The msisdn to set.
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @return Returns the state.
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state The state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return Returns the stateDate.
	 */
	public Date getStateDate() {
		return stateDate;
	}

	/**
	 * @param stateDate The stateDate to set.
	 */
	public void setStateDate(Date stateDate) {
		this.stateDate = stateDate;
	}

	/**
	 * @return Returns the woID.
	 */
	public String getWoID() {
		return woID;
	}

	/**
	 * @param woID The woID to set.
	 */
	public void setWoID(String woID) {
		this.woID = woID;
	}
	
	/**
	 * Produces one line for logging, with fields in a fixed order. Dates print through
	 * Date.toString.
	 */
	public String toString(){
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ProvDispatchWorkorder:\t");
		sBuffer.append("woID=");
		sBuffer.append(this.woID);
		sBuffer.append(",accessWoID=");
		sBuffer.append(this.accessWoID);
		sBuffer.append(",eventType=");
		sBuffer.append(this.eventType);
		sBuffer.append(",msisdn=");
		sBuffer.append(this.msisdn);
		sBuffer.append(",imsi=");
		sBuffer.append(this.imsi);
		sBuffer.append(",state=");
		sBuffer.append(this.state);
		sBuffer.append(",stateDate=");
		sBuffer.append(this.stateDate);
		sBuffer.append(",createDate=");
		sBuffer.append(this.createDate);
		sBuffer.append(",completedDate=");
		sBuffer.append(this.completedDate);
		sBuffer.append(",comments=");
		sBuffer.append(this.comments);
		
		return sBuffer.toString();
	}

}
