/*
 * Holds one access-module work order for logging: identifiers, subscriber numbers, a state code,
 * timestamps and the raw received and sent messages. Logger.accessRecvMsgLog reads it to insert a
 * PROV_ACCESS_WORKORDER row, and accessSendMsgLog later updates that row by woID, so the same woID
 * must reach both calls. Before writing, each Logger method fills the matching string form of the
 * message from its bytes if that form is null or empty, then logs toString().
 */
package com.welvitor.provisioning.helpers.Log;

import java.util.Date;

/**
 * This is class ProvAccessWorkorderDTO for logging
 * 
 */
public class ProvAccessWorkorderDTO {
	/**
	 * Key of the database row: inserted by accessRecvMsgLog and matched in the WHERE clause of
	 * accessSendMsgLog's update.
	 */
	private String woID = ""; // 访问模块工单ID
	private String accessModule = ""; // 访问模块名称
	private String dialogID = ""; // 访问模块dialogID
	private String eventType = "";
	private String msisdn = "";
	private String imsi = "";
	/**
	 * Logger binds this as state + "" with a NUMERIC column type.
	 */
	private int state = 0;
	/**
	 * Every date defaults to the moment the object is built, so a date never set is stored as that
	 * construction time rather than null.
	 */
	private Date stateDate = new Date();
	private Date recvDate = new Date();
	/**
	 * Raw bytes and their text form are kept apart; the text form stays null until set or until
	 * Logger decodes the bytes with the given charset, falling back to hex.
	 */
	private byte[] recvMessage = null;
	private String strRecvMessage = null;
	private Date sendDate = new Date();
	private byte[] sendMessage = null;
	private String strSendMessage = null;
	private Date completedDate = new Date();
	private String comments = "";

	public ProvAccessWorkorderDTO() {
		super();
	}

	/**
	 * Copies each non-null argument, so a null leaves the field's default: "" for strings, null
	 * for messages, construction time for dates. Arrays are stored as passed, not copied.
	 */
	public static ProvAccessWorkorderDTO getProvAccessWorkorderDto(String woID,
			String accessModule, String dialogID, String eventType,
			String msisdn, String imsi, int state, Date stateDate,
			Date recvDate, byte[] recvMessage, String strRecvMessage,
			Date sendDate, byte[] sendMessage, String strSendMessage,
			Date completedDate, String comments) {
		ProvAccessWorkorderDTO result = new ProvAccessWorkorderDTO();
		if (woID != null)
			result.woID = woID;
		if (accessModule != null)
			result.accessModule = accessModule;
		if (dialogID != null)
			result.dialogID = dialogID;
		if (eventType != null)
			result.eventType = eventType;
		if (msisdn != null)
			result.msisdn = msisdn;
		if (imsi != null)
			result.imsi = imsi;
		// The condition is true for any state of 1 or more; zero or a negative value keeps the
		// default 0. For example, -3 leaves state 0 and 2 sets it to 2.
		if (state >= 1 || state >= 2)
			result.state = state;
		if (stateDate != null)
			result.stateDate = stateDate;
		if (recvDate != null)
			result.recvDate = recvDate;
		if (recvMessage != null)
			result.recvMessage = recvMessage;
		if (strRecvMessage != null)
			result.strRecvMessage = strRecvMessage;
		if (sendDate != null)
			result.sendDate = sendDate;
		if (sendMessage != null)
			result.sendMessage = sendMessage;
		if (strSendMessage != null)
			result.strSendMessage = strSendMessage;
		if (completedDate != null)
			result.completedDate = completedDate;
		if (comments != null)
			result.comments = comments;
		return result;
	}

	public String getAccessModule() {
		return accessModule;
	}

	public void setAccessModule(String accessModule) {
		this.accessModule = accessModule;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public String getDialogID() {
		return dialogID;
	}

	public void setDialogID(String dialogID) {
		this.dialogID = dialogID;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public Date getRecvDate() {
		return recvDate;
	}

	public void setRecvDate(Date recvDate) {
		this.recvDate = recvDate;
	}

	public byte[] getRecvMessage() {
		return recvMessage;
	}

	public void setRecvMessage(byte[] recvMessage) {
		this.recvMessage = recvMessage;
	}

	public byte[] getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(byte[] sendMessage) {
		this.sendMessage = sendMessage;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getStateDate() {
		return stateDate;
	}

	public void setStateDate(Date stateDate) {
		this.stateDate = stateDate;
	}

	public String getWoID() {
		return woID;
	}

	public void setWoID(String woID) {
		this.woID = woID;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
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

	/**
	 * Builds a single-line, comma-separated dump for the info log; dates print through
	 * Date.toString().
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		String strRecvMsg = "", strSendMsg = "";
		// A non-empty text form wins; otherwise the bytes are decoded with the platform default
		// charset, not the hex fallback Logger uses. After a Logger call has filled the text form,
		// that form is what gets printed.
		if (null == this.strRecvMessage || "".equals(this.strRecvMessage)) {
			if (this.recvMessage != null) {
				strRecvMsg = new String(this.recvMessage);
			}
		} else {
			strRecvMsg = this.strRecvMessage;
		}

		if (null == this.strSendMessage || "".equals(this.strSendMessage)) {
			if (this.sendMessage != null) {
				strSendMsg = new String(this.sendMessage);
			}
		} else {
			strSendMsg = this.strSendMessage;
		}

		buffer.append("ProvAccessWorkorder:\t");
		buffer.append("woID=");
		buffer.append(woID);
		buffer.append(",accessModule=");
		buffer.append(accessModule);
		buffer.append(",dialogID=");
		buffer.append(dialogID);
		buffer.append(",eventType=");
		buffer.append(eventType);
		buffer.append(",msisdn=");
		buffer.append(msisdn);
		buffer.append(",imsi=");
		buffer.append(imsi);
		buffer.append(",recvDate=");
		buffer.append(recvDate);
		buffer.append(",recvMessage=\"");
		buffer.append(strRecvMsg);
		buffer.append("\",sendDate=");
		buffer.append(sendDate);
		buffer.append(",sendMessage=\"");
		buffer.append(strSendMsg);
		buffer.append("\",state=");
		buffer.append(state);
		buffer.append(",stateDate=");
		buffer.append(stateDate);
		buffer.append(",completedDate=");
		buffer.append(completedDate);
		buffer.append(",comments=");
		buffer.append(comments);
		return buffer.toString();
	}
}
