package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.Log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * 
 * Protocol plug - in from the realization of the class and the interface, 
 * realize and the agreement plug - in the various device interaction, 
 * for example: short message notification, telnet control, etc.
 *
 */
public abstract class ProtocolPlugin {
	/**
	 * The log
	 */
	protected static Logger logger = Logger.getLogger(ProtocolPlugin.class);

	/** The configuration file */
	public InteriorParams config;

	/** To receive data */
	public byte[] recvBuff;

	/** Errors to ignore */
	public String ignoreError;

	/** Data processing tools */
	public DataFormatter fmt = new DataFormatter();

	/** The return packet */
	public byte[] ackData = null;

	/**
	 * Needs config set before the call: the formatter is given the same config, then the tag
	 * delimiters are read, defaulting to "{" and "}". Always returns true.
	 */
	public boolean init() {
		fmt.config = this.config;
		fmt.init();
		fmt.setTagBegin(config.getStr("tags.tagbegin", "{"));
		fmt.setTagEnd(config.getStr("tags.tagend", "}"));

		// Defines cr under both its bare and vars. keys before any template is parsed, so
		// templates can refer to it either way.
		config.setConfig("cr", "\r\n");
		config.setConfig("vars.cr", "\r\n");

		// Each consts.X entry is passed through DataFormatter.pickStr and copied to vars.X.
		// Nothing is done when the consts section is absent.
		String[] lsKey = config.getConfigKeys("consts");
		if (lsKey != null) {
			for (int i = 0; i < lsKey.length; i++) {
				String val = config.getStr("consts." + lsKey[i]);
				val = DataFormatter.pickStr(val);
				config.setConfig("vars." + lsKey[i], val);
			}
		}

		// Each tmpls.X entry is parsed under the name X, the same name that fmtData and buildPkt
		// look up.
		lsKey = config.getConfigKeys("tmpls");
		if (lsKey != null) {
			String tpl = null;
			for (int i = 0; i < lsKey.length; i++) {
				tpl = config.getStr("tmpls." + lsKey[i]);
				fmt.parse(lsKey[i], tpl);
			}
		}

		// Absent or blank _ignoreerror becomes an empty string, never null.
		ignoreError = config.getStr("_ignoreerror", "").trim();
		return true;
	}

	
	/**
	 *  Reset the variables and reset state
	 */
	public void reset() {
		ackData = null;
	}

	/** 
	 * Data on the network side (to data) to be verified, and can be sorted 
	 * @param recvBuff
	 *            The server return data
	 * @param ackBuff
	 *            To assess the content
	 * @return Returns the length of the received data in the receiver
	 */
	public int checkPkt(ByteArrayOutputStream recvBuff, byte[] ackBuff) {
		if (recvBuff == null || ackBuff == null)
			return 0;
		// Replaces whatever the receiver held, so the result is the ack bytes alone and the return
		// value equals ackBuff.length.
		recvBuff.reset();
		recvBuff.write(ackBuff, 0, ackBuff.length);
		return recvBuff.size();
	}

	/**
	 * According to the package content format and format variable 
	 * (the field and specify the data content, the former is 
	 * designed to sash formatting calls, the latter is suitable for 
	 * the variable value replacement)
	 * 
	 * @param recvBuff
	 *            Receives the formatted data
	 * @param fmtName
	 *            Template name, falls back to _default
	 * @param params
	 *            The message data, which also contains the format data
	 * @return Returns the length of the formatted data in the receiver,
	 *     or -1 if no template is found.
	 */
	public int fmtData(ByteArrayOutputStream recvBuff, String fmtName,
			InteriorParams params) {

		if (recvBuff == null)
			return 0;
		// A missing template falls back to _default; -1 is returned only when neither exists.
		String tmplName = fmtName;
		if (!fmt.containsKey(tmplName))
			tmplName = "_default";
		if (!fmt.containsKey(tmplName))
			return -1;

		byte[] pkt = fmt.format(tmplName, params);

		// Set the format data
		recvBuff.reset();
		// A null format result leaves the receiver empty and returns 0, the same as a null
		// receiver.
		if (pkt != null) {
			recvBuff.write(pkt, 0, pkt.length);
		}

		return recvBuff.size();
	}

	/**
	 * Encapsulation of a basic data packet, the packet is a wrapper.
	 *
	 * @param recvBuff
	 *            Receives the built packet
	 * @param pktData
	 *            Packet payload, passed to the template as _data
	 * @param fmtName
	 *            Template name suffix after build_
	 * @param params
	 * @return Returns the length of the built data in the receiver
	 */
	public int buildPkt(ByteArrayOutputStream recvBuff, byte[] pktData,
			String fmtName, InteriorParams params) {

		if (fmtName == null || recvBuff == null)
			return 0;
		// A null payload becomes an empty array, so the template always receives _data and the raw
		// fallback below can write it.
		if (pktData == null)
			pktData = new byte[] {};
		// To Structure packet is data
		params.put("_data", pktData);
		fmtName = "build_" + fmtName;
		// build_default is not checked for; its absence must surface as a null from fmt.format,
		// which sends the raw payload below.
		if (!fmt.containsKey(fmtName))
			fmtName = "build_default";
		byte[] pkt = fmt.format(fmtName, params);

		recvBuff.reset();
		// With no formatted result the payload goes out unwrapped.
		if (pkt != null) {
			recvBuff.write(pkt, 0, pkt.length);
		} else {
			recvBuff.write(pktData, 0, pktData.length);
		}
		// Set the format data
		return recvBuff.size();
	}

	/**
	 * Take out the installation package data
	 * 
	 * @param recvBuff
	 *            Receiver Packets
	 * @param pktData
	 *            The packet is data
	 * @param fmtName
	 *            The variable name
	 * @param params
	 *            Configuration parameters
	 * @return Always 2
	 */
	public int pickPkt(ByteArrayOutputStream recvBuff, byte[] pktData,
			String fmtName, InteriorParams params) {
		// The receiver is left untouched when either argument is null, yet 2 is still returned.
		if (recvBuff != null && pktData != null) {
			recvBuff.reset();
			recvBuff.write(pktData, 0, pktData.length);
		}
		return 2;
	}

	/**
	 * Parse the data from the server into the back parameters
	 * 
	 * @param recvBuff
	 * @param fmtName
	 * @param params
	 *            Configuration parameters
	 * @return Returns 0 if there is no data, otherwise 1
	 */
	public int parseData(byte[] recvBuff, String fmtName, InteriorParams params) {
		if (recvBuff == null)
			return 0;
		// Decodes with the platform default charset, so non-ASCII replies depend on the host
		// locale.
		DataFormatter.toParams(params.BackParams, new String(recvBuff));
		// A negative or missing retn is left as it was; a non-negative one is written back as its
		// string form.
		int iErrno = params.getInt("retn", -1);
		if (iErrno >= 0) {
			params.put("retn", iErrno + "");
		}

		return 1;
	}

	/**
	 * Execute the respective commands
	 */
	public int execCmd(String cmdName, InteriorParams params) {
		// Base default meaning no command is handled; subclasses override it.
		return -1;
	}

	/**
	 * A timing task execution
	 */
	public boolean TimeTask(InteriorParams params) {
		return true;
	}
}
