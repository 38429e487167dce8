/*
 * Holds the user attributes and result fields of one user-info web-service exchange as plain
 * mutable properties; each getter or setter reads or assigns its field directly, with no checks,
 * copies or defaults.
 */
package com.welvitor.provisioning.protocols.model;

public class UserInfoWebServiceInfo {
	/**
	 * These four fields start with capitals, so their setters take a parameter whose first letter
	 * is lowercase and assign without this; the two names differ only in case, so the assignment
	 * reaches the field and not the parameter.
	 */
	private String IDNumber;
	private String LDOperatorCode;
	private String MWNDest;
	private String MWNType;
	private String email;
	private String entryAuthen;
	private String language;
	private String messageNotify;
	private String password;
	/**
	 * An int, so an instance never given a result code reports 0; the string resultcodeSpecified
	 * is set on its own, and nothing here keeps the two in step.
	 */
	private int resultcode;
	private String resultcodeSpecified;
	private String serviceClass;
	/**
	 * Like resultcode, an int that reads as 0 until set, paired with terminalTypeSpecified, which
	 * this class never updates by itself.
	 */
	private int terminalType;
	private String terminalTypeSpecified;
	private String userName;
	private String userStatus;
	private String zipCode;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEntryAuthen() {
		return entryAuthen;
	}

	public void setEntryAuthen(String entryAuthen) {
		this.entryAuthen = entryAuthen;
	}

	public String getIDNumber() {
		return IDNumber;
	}

	public void setIDNumber(String iDNumber) {
		IDNumber = iDNumber;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLDOperatorCode() {
		return LDOperatorCode;
	}

	public void setLDOperatorCode(String lDOperatorCode) {
		LDOperatorCode = lDOperatorCode;
	}

	public String getMessageNotify() {
		return messageNotify;
	}

	public void setMessageNotify(String messageNotify) {
		this.messageNotify = messageNotify;
	}

	public String getMWNDest() {
		return MWNDest;
	}

	public void setMWNDest(String mWNDest) {
		MWNDest = mWNDest;
	}

	public String getMWNType() {
		return MWNType;
	}

	public void setMWNType(String mWNType) {
		MWNType = mWNType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getResultcode() {
		return resultcode;
	}

	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}

	public String getResultcodeSpecified() {
		return resultcodeSpecified;
	}

	public void setResultcodeSpecified(String resultcodeSpecified) {
		this.resultcodeSpecified = resultcodeSpecified;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public int getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(int terminalType) {
		this.terminalType = terminalType;
	}

	public String getTerminalTypeSpecified() {
		return terminalTypeSpecified;
	}

	public void setTerminalTypeSpecified(String terminalTypeSpecified) {
		this.terminalTypeSpecified = terminalTypeSpecified;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

}
