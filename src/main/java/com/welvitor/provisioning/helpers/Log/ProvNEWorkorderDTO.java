package com.welvitor.provisioning.helpers.Log;

import java.util.Date;

/**
 * Holds one NE work order record, including the raw bytes sent and received. Message bytes and
 * their string forms start null; the other text fields start empty, and the dates start at
 * construction time.
 */
public class ProvNEWorkorderDTO {

	private String woID = "";
	
	private String dispatchWoID = "";
	
	private String eventType = "";
	
	private String msisdn = "";
	
	private String imsi = "";
	
	private int state = 0;
	
	private Date stateDate = new Date();
	
	private Date createDate = new Date();
	
	private Date sendDate = new Date(); 
	
	private byte[] sendMessage = null;
	
	/**
	 * Optional text form of sendMessage. When it is non-empty, toString prints it instead of the
	 * bytes.
	 */
	private String strSendMessage;
	
	private Date recvDate = new Date(); 
	
	private byte[] recvMessage = null;
	
	/**
	 * Optional text form of recvMessage, used by toString in the same way as strSendMessage.
	 */
	private String strRecvMessage;	
	
	private Date completedDate = new Date(); 
	
	private String comments = ""; 
	
	/**
	 * Not set by the factory method, so it stays 0 unless setExcutedCount is called.
	 */
	private int excutedCount;
	
	/**
	 * Builds a DTO from optional values. Null arguments keep the field defaults, so null message
	 * arrays stay null and null dates become the construction time. The arrays are stored as
	 * given, not copied, so later changes to the caller's array show through the getters.
	 */
	public static ProvNEWorkorderDTO getProvNEWorkorderDTO(String woID,String dispatchWoID,
			String eventType,String msisdn,String imsi,int state,
			Date stateDate,Date createDate,Date sendDate,byte[] sendMessage,
			Date recvDate,byte[] recvMessage,Date completedDate,String comments){
		ProvNEWorkorderDTO neDTO = new ProvNEWorkorderDTO();
		if(woID!=null){
			neDTO.setWoID(woID);
		}
		if(dispatchWoID!=null){
			neDTO.setDispatchWoID(dispatchWoID);
		}
		if(eventType!=null){
			neDTO.setEventType(eventType);
		}
		if(msisdn!=null){
			neDTO.setMsisdn(msisdn);
		}
		if(imsi!=null){
			neDTO.setImsi(imsi);
		}
		
		// This is true exactly when state is 1 or more. Zero or negative states leave the default
		// of 0.
		if(state>=1 || state>=2){
			neDTO.setState(state);
		}
		if(stateDate!=null){
			neDTO.setStateDate(stateDate);
		}
		if(createDate!=null){
			neDTO.setCreateDate(createDate);
		}
		if(recvDate!=null){
			neDTO.setRecvDate(recvDate);
		}
		if(recvMessage!=null){
			neDTO.setRecvMessage(recvMessage);
		}
		if(sendDate!=null){
			neDTO.setSendDate(sendDate);
		}
		if(sendMessage!=null){
			neDTO.setSendMessage(sendMessage);
		}
		if(completedDate!=null){
			neDTO.setCompletedDate(completedDate);
		}
		if(comments!=null){
			neDTO.setComments(comments);
		}
		return neDTO;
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
	 * @return Returns the dispatchWoID.
	 */
	public String getDispatchWoID() {
		return dispatchWoID;
	}

	/**
	 * @param dispatchWoID The dispatchWoID to set.
	 */
	public void setDispatchWoID(String dispatchWoID) {
		this.dispatchWoID = dispatchWoID;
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
	 * @return Returns the recvDate.
	 */
	public Date getRecvDate() {
		return recvDate;
	}

	/**
	 * @param recvDate The recvDate to set.
	 */
	public void setRecvDate(Date recvDate) {
		this.recvDate = recvDate;
	}

	/**
	 * @return Returns the recvMessage.
	 */
	public byte[] getRecvMessage() {
		return recvMessage;
	}

	/**
	 * @param recvMessage The recvMessage to set.
	 */
	public void setRecvMessage(byte[] recvMessage) {
		this.recvMessage = recvMessage;
	}

	/**
	 * @return Returns the sendDate.
	 */
	public Date getSendDate() {
		return sendDate;
	}

	/**
	 * @param sendDate The sendDate to set.
	 */
	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	/**
	 * @return Returns the sendMessage.
	 */
	public byte[] getSendMessage() {
		return sendMessage;
	}

	/**
	 * @param sendMessage The sendMessage to set.
	 */
	public void setSendMessage(byte[] sendMessage) {
		this.sendMessage = sendMessage;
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
	
	public String getStrRecvMessage() {
		return strRecvMessage;
	}

	public void setStrRecvMessage(String strRecvMessage) {
		this.strRecvMessage = strRecvMessage;
	}

	public String getStrSendMessage() {
		return strSendMessage;
	}

	public void setStrSendMessage(String strSendMessage) {
		this.strSendMessage = strSendMessage;
	}
	

	public int getExcutedCount() {
		return excutedCount;
	}

	public void setExcutedCount(int excutedCount) {
		this.excutedCount = excutedCount;
	}

	/**
	 * Produces one log line. Each message prefers its string form when that is non-null and
	 * non-empty, then falls back to decoding the bytes with the platform default charset, and
	 * otherwise prints an empty quoted value.
	 */
	public String toString(){
		StringBuffer sBuffer = new StringBuffer();
		String recvMessage = "";
		String sendMessage = "";
		
		if(strRecvMessage!=null&&!strRecvMessage.equals("")){
			recvMessage = strRecvMessage;
		} else if(this.recvMessage!=null) {
			// The bytes are decoded without a charset, so output for non-ASCII content depends on
			// the JVM default encoding.
			recvMessage = new String(this.recvMessage);
		}
		if(strSendMessage!=null&&!strSendMessage.equals("")){
			sendMessage = strSendMessage;
		} else if(this.sendMessage!=null) {
			sendMessage = new String(this.sendMessage);
		}
		
		sBuffer.append("ProvNEWorkorderDTO:\t");
		sBuffer.append("woID=");
		sBuffer.append(this.woID);
		sBuffer.append(",dispatchWoID=");
		sBuffer.append(this.dispatchWoID);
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
		sBuffer.append(",sendDate=");
		sBuffer.append(this.sendDate);
		sBuffer.append(",sendMessage=\"");
		sBuffer.append(sendMessage);
		sBuffer.append("\",recvDate=");
		sBuffer.append(this.recvDate);
		sBuffer.append(",recvMessage=\"");
		sBuffer.append(recvMessage);
		sBuffer.append("\",completedDate=");
		sBuffer.append(this.completedDate);
		sBuffer.append(",comments=");
		sBuffer.append(this.comments);
		sBuffer.append(",excutedCount=");
		sBuffer.append(this.excutedCount);
		
		return sBuffer.toString();
	}

}
