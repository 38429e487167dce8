/*
 * Serves as an RMI remote object that accepts administrative commands either as a prepared
 * Hashtable or as a text transaction, and answers with a Hashtable or an "ACK:" text line. Text
 * input is parsed by toParams into an event type plus lower-cased key/value pairs, and both entry
 * points then go through dealInnerCmd. dealInnerCmd maps the event type to a number via innerCmds
 * and dispatches to one handler. Handlers read or change the network-element and access-module
 * threads held by the shared mainControlThread, which must be assigned before any call. Each
 * handler writes a "retn" code, plus "desc" or status fields, into the result table.
 */
package com.welvitor.provisioning.provmain;

import com.welvitor.provisioning.common.IRemote;
import com.welvitor.provisioning.common.NetState;
import com.welvitor.provisioning.common.NetworkElementState;
import com.welvitor.provisioning.common.PriorQueue;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.helpers.security.CipherDigest;
import com.welvitor.provisioning.helpers.security.arithmetic.DESIt;
import com.welvitor.provisioning.provcore.AccessThread;
import com.welvitor.provisioning.provcore.MainControlThread;
import com.welvitor.provisioning.provcore.NetworkElementThread;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Key;
import java.util.ArrayList;
import java.util.Hashtable;

public class RemoteMonitor extends UnicastRemoteObject implements IRemote
{
	private static final long serialVersionUID = 7000001L;

	private static final Logger logger = Logger
			.getLogger(RemoteMonitor.class);

	/**
	 * Supplies the thread registries and queues that every handler reads or changes; while it is
	 * null, both remoteCall methods return null without parsing anything.
	 */
	public MainControlThread mainControlThread;
	/**
	 * Maps each lower-case command phrase to a numeric string used by dealInnerCmd's switch. Short
	 * and long aliases such as "show ne" and "show networkelement" share a number, and phrases not
	 * listed here fall through to retn 1.
	 */
	private Hashtable innerCmds = new Hashtable();

	/**
	 * Fills the command table only; the UnicastRemoteObject superclass constructor exports this
	 * object for remote calls, which is where the RemoteException can come from.
	 */
	protected RemoteMonitor() throws RemoteException {
		innerCmds.put("show mainthread", "1");
		innerCmds.put("show networkelements", "2");
		innerCmds.put("show nes", "2");
		innerCmds.put("show networkelement", "3");
		innerCmds.put("show ne", "3");
		innerCmds.put("show accessthreads", "4");
		innerCmds.put("show accesses", "4");
		innerCmds.put("show accessthread", "5");
		innerCmds.put("show access", "5");
		innerCmds.put("add networkelement", "6");
		innerCmds.put("add ne", "6");
		innerCmds.put("del networkelement", "7");
		innerCmds.put("del ne", "7");
		innerCmds.put("reset networkelement", "8");
		innerCmds.put("reset ne", "8");
		innerCmds.put("add accessthread", "9");
		innerCmds.put("add access", "9");
		innerCmds.put("del accessthread", "10");
		innerCmds.put("del access", "10");
		innerCmds.put("reset accessthread", "11");
		innerCmds.put("reset access", "11");
		innerCmds.put("des encrypt", "12");
		innerCmds.put("des decrypt", "13");
	}

	/**
	 * Looks for the event type under any key spelled "eventtype" in any letter case, taking the
	 * first one found. With none, it stays empty and the call still returns a table with retn 1.
	 * Null comes back only for null params, an unset mainControlThread, or an exception inside a
	 * handler. The type argument is not read.
	 */
	public Hashtable remoteCall(Hashtable params, int type) {//远程调用
		String eventType = "";
		Hashtable result = new Hashtable();

		if (params == null) {
			return null;
		}
		if (this.mainControlThread == null) {
			return null;
		}
		ArrayList paramKeys = new ArrayList(params.keySet());
		for (int i = 0; i < paramKeys.size(); i++) {
			String key = (String) paramKeys.get(i);
			if (key.compareToIgnoreCase("eventtype") == 0) {
				eventType = (String) params.get(key);
				break;
			}
		}
		if (dealInnerCmd(eventType, params, result)) {
			return result;
		}
		return null;
	}

	/**
	 * Example: "show ne:neid=Ne01" becomes params {eventtype="show ne", neid="Ne01"} and
	 * dispatches to showNetworkelement. The reply is "ACK:SHOW NE:" followed by the result table
	 * formatted by StringHelper.MaptoString with comma separators.
	 */
	public String remoteCall(String transaction, int type) {
		Hashtable params = new Hashtable();
		Hashtable result = new Hashtable();

		if (transaction == null) {
			return null;
		}
		if (this.mainControlThread == null) {
			return null;
		}
		toParams(params, transaction);
		// The event type is read back from the lower-case "eventtype" key that toParams writes, so
		// the reply echoes it upper-cased.
		result = remoteCall(params, type);
		if (result != null) {
			return "ACK:"
					+ ((String) params.get("eventtype")).toUpperCase()
					+ ":" + StringHelper.MaptoString(result, ",");
		}
		return null;
	}

	/**
	 * Returns true whenever no exception escapes, including for unknown commands, so false means
	 * only that a handler failed. The result table is cleared before dispatch, so entries from an
	 * earlier use never mix into the reply.
	 */
	private boolean dealInnerCmd(String eventtype, Hashtable params,//处理内部命令
			Hashtable result) 
	{
		try {
			if (eventtype == null) {
				eventtype = "";
			}
			// Lower-casing makes "SHOW NE" and "show ne" match the same innerCmds entry.
			eventtype = eventtype.toLowerCase();
			String retn = (String) this.innerCmds.get(eventtype);
			// cmd stays -1 when the phrase is unknown, so no case matches and the code after the
			// switch reports retn 1.
			int cmd = -1;
			if (CommonHelper.isInt(retn)) {
				cmd = Integer.parseInt(retn);
			}
			result.clear();
			switch (cmd) {
			case 1:
				showMainthread(result);
				return true;
			case 2:
				showNetworkelements(result);
				return true;
			case 3:
				showNetworkelement(params, result);
				return true;
			case 4:
				showAccessthreads(result);
				return true;
			case 5:
				showAccessthread(params, result);
				return true;
			case 6:
				addNetworkelement(params, result);
				return true;
			case 7:
				delNetworkelement(params, result);
				return true;
			case 8:
				resetNetworkelement(params, result);
				return true;
			case 9:
				addAccessthread(params, result);
				return true;
			case 10:
				delAccessthread(params, result);
				return true;
			case 11:
				resetAccessthread(params, result);
				return true;
			case 12:
				desEncrypt(params, result);
				return true;
			case 13:
				desDecrypt(params, result);
				return true;
			}
			result.put("retn", "1");
			result.put("desc", "command is error.");
		} catch (Exception e) {
			logger.warn("Fail to execute the ineer command", e);
			return false;
		}
		return true;
	}

	/**
	 * Reports the main thread's status with retn 0. Thread id and name are added only when not
	 * null, while state, activity and start time are always written.
	 */
	private void showMainthread(Hashtable result) {
		result.put("retn", "0");
		if (this.mainControlThread.getThreadId() != null) {
			result.put("THREADID", this.mainControlThread.getThreadId());
		}
		if (this.mainControlThread.getThreadName() != null) {
			result.put("THREADNAME", this.mainControlThread.getThreadName());
		}
		result.put("STATE", this.mainControlThread.getState());
		result.put("ACTIVITY", String.valueOf(this.mainControlThread
				.getThreadActivity()));
		result.put("STARTTIME", this.mainControlThread.getStartTime()
				.toString());
	}

	/**
	 * Lists each registered network element with fields suffixed by its position in the key list,
	 * e.g. THREADID_0, NENAME_0. necount counts all keys, so an entry skipped for a null thread
	 * leaves a gap in the suffixes. Input queue size comes from the dispatch queue under the same
	 * key and is empty text when that key has no queue; output size comes from the thread's
	 * resultQue.
	 */
	private void showNetworkelements(Hashtable result) {
		ArrayList paramKeys = null;
		Hashtable neInsList = this.mainControlThread.getNeInsList();
		paramKeys = new ArrayList(neInsList.keySet());

		result.put("retn", "0");
		result.put("necount", String.valueOf(paramKeys.size()));

		NetworkElementThread neThread = null;
		PriorQueue queue = null;
		for (int i = 0; i < paramKeys.size(); i++) {
			neThread = (NetworkElementThread) neInsList.get(paramKeys.get(i));
			queue = (PriorQueue) this.mainControlThread.getDispatchQueList()
					.get(paramKeys.get(i));
			if (neThread == null) {
				continue;
			}
			if (neThread.getThreadId() != null) {
				result.put("THREADID_" + i, neThread.getThreadId());
			}
			if (neThread.getThreadName() != null) {
				result.put("THREADNAME_" + i, neThread.getThreadName());
			}
			if (neThread.getState() != null) {
				result.put("STATE_" + i, neThread.getState());
			}
			result.put("NEID_" + i,
					neThread.getId());
			result.put("NENAME_" + i, neThread.getName());
			result.put("NESTATE_" + i, NetworkElementState.toString(neThread
					.getNeState()));
			result.put("NETSTATE_" + i, NetState
					.toString(neThread.getNetState()));
			result.put("INPUTQUEUESIZE_" + i, queue != null ? String
					.valueOf(queue.size()) : "");
			result.put("OUTPUTQUEUESIZE_" + i, String.valueOf(neThread.resultQue.size()));
			result.put("ACTIVITY_" + i, String.valueOf(neThread.getThreadActivity()));
			result.put("STARTTIME_" + i, neThread.getStartTime().toString());
		}
	}

	/**
	 * Finds the neid parameter in any letter case and looks its value up lower-cased, so both
	 * registries are read with lower-case ids. An absent parameter gives retn 8, and an unknown id
	 * gives retn 100. The fields match one entry of showNetworkelements without the index suffix.
	 */
	private void showNetworkelement(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int neIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("neid") == 0) {
				neIdIndex = i;
				break;
			}
		}
		if (neIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [neid] not found.");
		} else {
			Hashtable neInsList = this.mainControlThread.getNeInsList();
			String neid = (String) params.get(paramKeys.get(neIdIndex));
			// Example: neid "Ne01" is checked as "ne01" here and in both lookups below.
			if (!neInsList.containsKey(neid.toLowerCase())) {
				result.put("retn", "100");
				result.put("desc", "NeId not exist.");
				return;
			}
			NetworkElementThread neThread = (NetworkElementThread) neInsList.get(neid.toLowerCase());
			PriorQueue queue = (PriorQueue) this.mainControlThread.getDispatchQueList().get(neid.toLowerCase());

			result.put("retn", "0");
			if (neThread.getThreadId() != null) {
				result.put("THREADID", neThread.getThreadId());
			}
			if (neThread.getThreadName() != null) {
				result.put("THREADNAME", neThread.getThreadName());
			}
			if (neThread.getState() != null) {
				result.put("STATE", neThread.getState());
			}
			result.put("NEID", neThread.getId());
			result.put("NENAME", neThread.getName());
			result.put("NESTATE", NetworkElementState.toString(neThread
					.getNeState()));
			result.put("NETSTATE", NetState.toString(neThread
					.getNetState()));
			result.put("INPUTQUEUESIZE", String.valueOf(queue.size()));
			result.put("OUTPUTQUEUESIZE", String.valueOf(neThread.resultQue.size()));
			result.put("ACTIVITY", String.valueOf(neThread.getThreadActivity()));
			result.put("STARTTIME", neThread.getStartTime().toString());
		}
	}

	/**
	 * Same indexed layout as showNetworkelements, counted in accesscount, with name, thread name
	 * and id written only when not null.
	 */
	private void showAccessthreads(Hashtable result) {
		ArrayList paramKeys = null;

		Hashtable accessInsList = this.mainControlThread.getAccessInsList();
		paramKeys = new ArrayList(accessInsList.keySet());

		result.put("retn", "0");
		result.put("accesscount", String.valueOf(paramKeys.size()));

		AccessThread accessThread = null;
		for (int i = 0; i < paramKeys.size(); i++) {
			accessThread = (AccessThread) accessInsList
					.get(paramKeys.get(i));

			if (accessThread == null) {
				continue;
			}
			if (accessThread.getName() != null) {
				result.put("NAME_" + i, accessThread.getName());
			}
			if (accessThread.getThreadName() != null) {
				result.put("THREADNAME_" + i, accessThread.getThreadName());
			}

			if (accessThread.getThreadId() != null) {
				result.put("THREADID_" + i, accessThread.getThreadId());
			}
			result.put("STATE_" + i, accessThread.getState());
			result.put("STARTTIME_" + i, accessThread.getStartTime()
					.toString());
			result.put("ACTIVITY_" + i, String.valueOf(accessThread
					.getThreadActivity()));
		}
	}

	/**
	 * Looks up the MODULEID parameter, matched in any letter case, under its lower-cased value. It
	 * gives retn 8 if the parameter is absent and 200 if no module is registered under it. No retn
	 * is written on success, unlike the other show handlers.
	 */
	private void showAccessthread(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int moduleIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("MODULEID") == 0) {
				moduleIdIndex = i;
				break;
			}
		}

		if (moduleIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [ModuleID] not found.");
		}
		else {
			Hashtable accessInsList = this.mainControlThread.getAccessInsList();
			String moduleId = (String) params.get(paramKeys.get(moduleIdIndex));
			if (!accessInsList.containsKey(moduleId.toLowerCase())) {
				result.put("retn", "200");
				result.put("desc", "ModuleID not exist.");
				return;
			}
			AccessThread accessThread = (AccessThread) accessInsList.get(moduleId.toLowerCase());

			if (accessThread.getThreadId() != null) {
				result.put("THREADID", accessThread.getThreadId());
			}
			if (accessThread.getThreadName() != null) {
				result.put("THREADNAME", accessThread.getThreadName());
			}
			if (accessThread.getName() != null) {
				result.put("NAME", accessThread.getName());
			}
			result.put("STATE", accessThread.getState());
			result.put("STARTTIME", accessThread.getStartTime().toString());
			result.put("ACTIVITY", String.valueOf(accessThread.getThreadActivity()));
		}
	}

	/**
	 * Passes the neid value unchanged in case to mainControlThread.addNetworkElement. The result
	 * is retn 0 on success, 101 when that call reports false, and 8 when neid is missing.
	 */
	private void addNetworkelement(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int neIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("neid") == 0) {
				neIdIndex = i;
				break;
			}
		}
		if (neIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [neid] not found.");
		} else {
			String neid = (String) params.get(paramKeys.get(neIdIndex));
			if (this.mainControlThread.addNetworkElement(neid)) {
				result.put("retn", "0");
				result.put("desc", "success");
			} else {
				result.put("retn", "101");
				result.put("desc", "Fail to add Network Element.");
			}
		}
	}

	/**
	 * Same parameter rule as addNetworkelement; a false result from deleteNetworkElement gives
	 * retn 102.
	 */
	private void delNetworkelement(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int neIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("neid") == 0) {
				neIdIndex = i;
				break;
			}
		}
		if (neIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [neid] not found.");
		} else {
			String neid = (String) params.get(paramKeys.get(neIdIndex));
			if (this.mainControlThread.deleteNetworkElement(neid)) {
				result.put("retn", "0");
				result.put("desc", "success");
			} else {
				result.put("retn", "102");
				result.put("desc", "Fail to del Network Element.");
			}
		}
	}

	/**
	 * Same parameter rule again; a false result from resetNetworkElement gives retn 103.
	 */
	private void resetNetworkelement(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int neIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("neid") == 0) {
				neIdIndex = i;
				break;
			}
		}
		if (neIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [neid] not found.");
		} else {
			String neid = (String) params.get(paramKeys.get(neIdIndex));
			if (this.mainControlThread.resetNetworkElement(neid)) {
				result.put("retn", "0");
				result.put("desc", "success");
			} else {
				result.put("retn", "103");
				result.put("desc", "Fail to reset Network Element.");
			}
		}
	}

	/**
	 * Module handlers mirror the network-element ones: MODULEID is matched in any letter case and
	 * its value is passed on unchanged. A failure to add gives retn 201.
	 */
	private void addAccessthread(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int moduleIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("MODULEID") == 0) {
				moduleIdIndex = i;
				break;
			}
		}
		if (moduleIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [ModuleID] not found.");
		} else {
			String moduleId = (String) params.get(paramKeys.get(moduleIdIndex));
			if (this.mainControlThread.addAccessModule(moduleId)) {
				result.put("retn", "0");
				result.put("desc", "success.");
			} else {
				result.put("retn", "201");
				result.put("desc", "Fail to add access module.");
			}
		}
	}

	/**
	 * A false result from deleteAccessModule gives retn 202.
	 */
	private void delAccessthread(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int moduleIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("MODULEID") == 0) {
				moduleIdIndex = i;
				break;
			}
		}
		if (moduleIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [ModuleID] not found.");
		} else {
			String moduleId = (String) params.get(paramKeys.get(moduleIdIndex));
			if (this.mainControlThread.deleteAccessModule(moduleId)) {
				result.put("retn", "0");
				result.put("desc", "success.");
			} else {
				result.put("retn", "202");
				result.put("desc", "Fail to del access module.");
			}
		}
	}

	/**
	 * A false result from resetAccessModule gives retn 203.
	 */
	private void resetAccessthread(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int moduleIdIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("MODULEID") == 0) {
				moduleIdIndex = i;
				break;
			}
		}
		if (moduleIdIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [ModuleID] not found.");
		} else {
			String moduleId = (String) params.get(paramKeys.get(moduleIdIndex));
			if (this.mainControlThread.resetAccessModule(moduleId)) {
				result.put("retn", "0");
				result.put("desc", "success.");
			} else {
				result.put("retn", "203");
				result.put("desc", "Fail to del access module.");
			}
		}
	}

	/**
	 * Encrypts INPUTSTRING with the "desDigest" CipherDigest and a key from
	 * DESIt.generateSymmetricKey. Input bytes and output text both use the platform default
	 * charset, so the cipher bytes are returned decoded as text. Any exception from key creation
	 * or encryption yields retn 300 with no outputstring.
	 */
	private void desEncrypt(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int stringIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("INPUTSTRING") == 0) {
				stringIndex = i;
				break;
			}
		}
		if (stringIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [INPUTSTRING] not found.");
		} else {
			String inputString = (String) params.get(paramKeys.get(stringIndex));
			CipherDigest digest = CipherDigest.instance("desDigest");
			try {
				DESIt desit = new DESIt();
				Key key = desit.generateSymmetricKey();
				byte[] outputstring = digest
						.encrypt(inputString.getBytes(), key);
				result.put("retn", "0");
				result.put("desc", "success.");
				result.put("outputstring", new String(outputstring));
			} catch (Exception e) {
				result.put("retn", "300");
				result.put("desc", "Fail to Encrypt String.");
			}
		}
	}

	/**
	 * Mirrors desEncrypt but calls decrypt instead. It shares retn 300 on failure, so only the
	 * desc text tells the two apart.
	 */
	private void desDecrypt(Hashtable params, Hashtable result) {
		ArrayList paramKeys = new ArrayList(params.keySet());
		int stringIndex = -1;
		for (int i = 0; i < paramKeys.size(); i++) {
			if (((String) paramKeys.get(i)).compareToIgnoreCase("INPUTSTRING") == 0) {
				stringIndex = i;
				break;
			}
		}
		if (stringIndex < 0) {
			result.put("retn", "8");
			result
					.put("desc",
							"Parameter is error. parameter [INPUTSTRING] not found.");
		} else {
			String inputString = (String) params.get(paramKeys.get(stringIndex));
			CipherDigest digest = CipherDigest.instance("desDigest");
			try {
				DESIt desit = new DESIt();
				Key key = desit.generateSymmetricKey();
				byte[] outputstring = digest
						.decrypt(inputString.getBytes(), key);
				result.put("retn", "0");
				result.put("desc", "success.");
				result.put("outputstring", new String(outputstring));
			} catch (Exception e) {
				result.put("retn", "300");
				result.put("desc", "Fail to Decrypt String.");
			}
		}
	}

	/**
	 * Fills params from text of the form "event words:key=value,key=value". It returns how many
	 * entries params then holds, with eventtype counted.
	 */
	public int toParams(Hashtable params, String transaction) {
		char splitDelimter[] = { ' ', '\t', '\r', '\n' };
		String paramDelimter = ",";
		String datum[] = null;

		// Only a colon after the first character separates an event type. With no colon, or one at
		// index 0, the whole text is read as parameters and no eventtype is stored.
		int pos = transaction.indexOf(":", 0);
		if (pos > 0) {
			datum = StringHelper.splits(transaction.substring(0, pos),
					new String(splitDelimter));
			String eventType = "";

			// Empty tokens from repeated delimiters are dropped and the rest are joined by single
			// spaces, so "show \t ne" becomes "show ne".
			for (int i = 0; i < datum.length; i++) {
				if (!"".equals(datum[i])) {
					eventType = eventType + datum[i];
					eventType = eventType + " ";
				}
			}
			params.put("eventtype", eventType.trim());
			// Steps past the colon so it does not become part of the first parameter.
			pos++;
		} else {
			pos = 0;
		}
		// The limit of 100 caps the number of pieces. From the hundredth piece on, the rest of the
		// text, commas included, stays in the last piece.
		datum = transaction.substring(pos).split(paramDelimter, 100);
		for (int i = 0; i < datum.length; i++) {
			int j = 0;

			if (!"".equals(datum[i])) {
				j = datum[i].indexOf('=', 0);
				// The key is the text before the first '=', trimmed and lower-cased; the value is
				// the trimmed rest and keeps its case. Example: " NeId = NE1 " gives neid ->
				// "NE1".
				if (j > 0) {
					params.put(datum[i].substring(0, j).trim().toLowerCase(),
							datum[i].substring(j + 1).trim());
				} else {
					// A piece without '=', or one that starts with it, becomes a key whose value
					// is a single space; e.g. "verbose" gives verbose -> " ".
					params.put(datum[i].trim().toLowerCase(), " ");
				}
			}
		}
		// Example: "show ne: neid=NE1, verbose" leaves eventtype, neid and verbose in params and
		// returns 3.
		return params.size();
	}
}
