/*
 * Base access plugin that AccessThread drives: init turns configuration into three tables
 * (per-event parameter rules, per-event work-order types and field-name maps), and orders placed
 * in woCache then pass through checkWorkOrder, workOrderValidation and getWorkOrderList in that
 * order. AccessThread runs those steps only while getDispCount is at most getCriticalCount. It
 * raises dispCount with addDispCount for each pushed order and lowers it through setQueueState
 * when a direct order is answered or times out. Orders that fail validation, and every answered or
 * timed-out order, go back through returnWorkOrder.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.CheckAccessEventStruct;
import com.welvitor.provisioning.common.CheckAccessParamStruct;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.Log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataAccessPlugin {
	private static Logger logger = Logger.getLogger(DataAccessPlugin.class);
	
	/**
	 * Threshold for pulling new orders: AccessThread checks and pushes a batch only while
	 * dispCount is at most this value, which init reads from criticalCount with a default of 1.
	 */
	private int criticalCount;
	/**
	 * Number of orders pushed but not yet released; addDispCount and setQueueState change it, and
	 * both are synchronized on the plugin so updates from different threads do not interleave.
	 */
	protected int dispCount;
	public InteriorParams config;
	public AccessThread owner;

	private Hashtable eventParamsList;
	private Hashtable eventWorkorderType;
	private Hashtable workorderParamsMaps;
	public Hashtable clientList;
	/**
	 * Orders waiting to be checked and validated; getWorkOrderList drains it, so each order is
	 * handed out once.
	 */
	protected ArrayList woCache = new ArrayList();

	protected long accessWorkOrderSN;
	/**
	 * The serial is the millisecond timestamp times 100 plus a per-millisecond counter: the first
	 * call in millisecond T gives T*100 and a second call in the same millisecond gives T*100+1.
	 */
	protected long getAccessWorkOrderSN() {
		long timeStamp = 0l;
		
		timeStamp = Long.parseLong((new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(new Date()));
		if (accessWorkOrderSN / 100l == timeStamp) {
			accessWorkOrderSN++;
		} else {
			accessWorkOrderSN = timeStamp * 100l;
		}
		return accessWorkOrderSN;
	}

	/**
	 * Used only by parseParams, which escapes just the first character of each tag when it builds
	 * its pattern.
	 */
	private String tagBegin;
	private String tagEnd;
	protected DataFormatter fmt;

	public DataAccessPlugin() {
		eventParamsList = new Hashtable();
		eventWorkorderType = new Hashtable();
		workorderParamsMaps = new Hashtable();

		fmt = new DataFormatter();

		dispCount = 0;
	}

	public int getCriticalCount() {
		return criticalCount;
	}

	public int getDispCount() {
		return dispCount;
	}

	public synchronized void addDispCount(int param) {
		dispCount += param;
	}

	/**
	 * The tags must be set before the params_check loop, because parseParams builds its pattern
	 * from them; this always returns 1, and AccessThread treats a result of 0 or less as a failed
	 * start.
	 */
	public int init() {
		tagBegin = config.getStr("tags.tagBegin", "{");
		tagEnd = config.getStr("tags.tagEnd", "}");

		fmt.config = this.config;
		fmt.init();
		fmt.setTagBegin(config.getStr("tags.tagbegin", "{"));
		fmt.setTagEnd(config.getStr("tags.tagend", "}"));

		CheckAccessEventStruct ces;
		String tempStr;
		String[] eventstrlst;
		eventstrlst = config.getConfigKeys("params_check");
		if (eventstrlst != null) {
			for (int i = 0; i < eventstrlst.length; i++) {
				ces = new CheckAccessEventStruct();
				tempStr = config.getStr("params_check." + eventstrlst[i]);
				ces.setAccessEventType(eventstrlst[i]);
				parseParams(ces, tempStr);
				// The key is trimmed and lowercased because workOrderValidation looks events up by
				// their lowercased name.
				eventParamsList
						.put(eventstrlst[i].trim().toLowerCase(), ces);
			}
		}

		String[] woTypelst = config.getConfigKeys("workorder_type");
		if (woTypelst != null) {
			for (int i = 0; i < woTypelst.length; i++) {
				tempStr = config.getStr("workorder_type." + woTypelst[i]);
				// A value that is not an integer is stored as "0", so the Integer.parseInt in
				// checkWorkOrder gets a number from this table.
				if (!CommonHelper.isInt(tempStr))
					tempStr = "0";
				eventWorkorderType.put(woTypelst[i], tempStr);
			}
		}

		String[] woMapsKeylst = config.getConfigKeys("params_maps");
		if (woMapsKeylst != null) {
			for (int i = 0; i < woMapsKeylst.length; i++) {
				tempStr = config.getStr("params_maps." + woMapsKeylst[i]);

				Hashtable tempHash = new Hashtable();
				DataFormatter.toParams(tempHash, tempStr);

				workorderParamsMaps.put(woMapsKeylst[i], tempHash);
			}
		}
		criticalCount = config.getInt("criticalCount", 1);
		return 1;
	}

	/**
	 * Parses brace groups of the form {name k=v ...}. For example "{ msisdn k = v }" is lowercased
	 * and its spaces around '=' are removed, giving "{msisdn k=v}". Group 2 is "msisdn", the token
	 * "msisdn" is skipped because it has no '=', and the pair (k, v) is set on the struct. A group
	 * whose attributes contain non-word characters does not match and is left out. Blank input
	 * returns 0.
	 */
	private int parseParams(CheckAccessEventStruct ces, String tempStr) {
		if (tempStr == null || tempStr.trim().length() == 0)
			return 0;

		tempStr = tempStr.trim().toLowerCase();
		tempStr = Pattern.compile("\\s*=\\s*").matcher(tempStr)
				.replaceAll("=");

		Matcher matcher;
		CheckAccessParamStruct paramStruct;

		matcher = Pattern.compile(
				"\\" + tagBegin + "\\s*((\\w+)(\\s\\w+=\\w+)+)\\s*\\"
						+ tagEnd).matcher(tempStr);
		while (matcher.find()) {
			if (matcher.groupCount() > 1) {
				paramStruct = new CheckAccessParamStruct();
				paramStruct.setParamName(matcher.group(2));
				String[] tokens = Pattern.compile("\\s").split(matcher.group(1));
				for (int i = 0; i < tokens.length; i++) {
					String[] kv = Pattern.compile("=").split(tokens[i]);
					if (kv.length == 2) {
						paramStruct.setParamStructAttribute(kv[0], kv[1]);
					}
				}
				ces.eventTypeParams.put(paramStruct.getParamName(), paramStruct);
			}
		}
		return ces.eventTypeParams.size();
	}

	/**
	 * AccessThread ends its own thread if this throws; here it always succeeds.
	 */
	public int start() throws Exception {
		return 1;
	}

	/**
	 * Releases param dispatched orders and returns the count that remains; AccessThread calls
	 * post() when the result is above 0.
	 */
	public synchronized int setQueueState(int param) {
		dispCount -= param;
		return dispCount;
	}

	/**
	 * Renames each order's fields and then copies known fields onto the order's properties. For
	 * example, with a map present, a field "MSISDN" that has no map entry becomes "msisdn" and
	 * then sets the order's msisdn. A number that fails to parse is ignored, and the property
	 * keeps its earlier value.
	 */
	public int checkWorkOrder() throws Exception {
		ArrayList checkedOrders = new ArrayList();

		for (int i = 0; i < woCache.size(); i++) {
			InteriorWorkOrder _wo = (InteriorWorkOrder) woCache.get(i);

			Hashtable fieldNameMap = null;
			// An event-specific map takes precedence over "_default"; when neither exists the keys
			// keep their original case, so the lowercase lookups below find only keys that were
			// already lowercase.
			if (workorderParamsMaps.containsKey(_wo.getEvent())) {
				fieldNameMap = (Hashtable) workorderParamsMaps.get(_wo.getEvent());
			} else {
				if (workorderParamsMaps.containsKey("_default"))
					fieldNameMap = (Hashtable) workorderParamsMaps.get("_default");
			}
			if (fieldNameMap != null) {
				Hashtable mappedFields = new Hashtable();
				String lowerKey;
				for (Enumeration en = _wo.Fields.keys(); en.hasMoreElements();) {
					String key = (String) en.nextElement();
					lowerKey = key.toLowerCase();
					Object mappedName = fieldNameMap.get(lowerKey);
					if (mappedName != null) {
						mappedFields.put(mappedName, _wo.Fields.get(key));
					} else {
						mappedFields.put(lowerKey, _wo.Fields.get(key));
					}
				}

				_wo.Fields = new Hashtable(mappedFields);
			}

			if (_wo.Fields.containsKey("neid")) {
				_wo.setNeId((String) _wo.Fields.get("neid"));
			}
			if (_wo.Fields.containsKey("priority")) {
				try {
					_wo.setPriority(Integer.parseInt((String) _wo.Fields
							.get("priority")));
				} catch (Exception e) {
				}
			}
			if (_wo.Fields.containsKey("woid")) {
				_wo.setWoId((String) _wo.Fields.get("woid"));
			}
			if (_wo.Fields.containsKey("wsid")) {
				_wo.setWsId((String) _wo.Fields.get("wsid"));
			}
			if (_wo.Fields.containsKey("nodeid")) {
				try {
					_wo.setNodeId(Integer.parseInt((String) _wo.Fields
							.get("nodeid")));
				} catch (Exception e) {
				}
			}
			if (_wo.Fields.containsKey("seq")) {
				try {
					_wo.setSeq(Long.parseLong((String) _wo.Fields.get("seq")));
				} catch (Exception e) {
				}
			}
			if (eventWorkorderType.containsKey(_wo.getEvent())) {
				_wo.setWorkOrderType(Integer.parseInt((String) eventWorkorderType.get(_wo.getEvent())));
			}
			// This runs after the configured type, so a workordertype field in the order overrides
			// workorder_type.
			if (_wo.Fields.containsKey("workordertype")) {
				try {
					_wo.setWorkOrderType(Integer.parseInt((String) _wo.Fields
							.get("workordertype")));
				} catch (Exception e) {
				}
			}
			if (_wo.Fields.containsKey("inputparams")) {
				_wo.setInputParams((String) _wo.Fields.get("inputparams"));
			}
			if (_wo.Fields.containsKey("executedcount")) {
				try {
					_wo.setExecutedCount((Integer.parseInt((String) _wo.Fields
							.get("executedcount"))));
				} catch (Exception e) {
				}
			}
			if (_wo.Fields.containsKey("msisdn")) {
				_wo.setMsisdn((String) _wo.Fields.get("msisdn"));
			}
			if (_wo.Fields.containsKey("imsi")) {
				_wo.setImsi((String) _wo.Fields.get("imsi"));
			}

			// The raw message is built from inputparams only when none was set; getBytes uses the
			// platform default charset.
			if (_wo.recvMsg == null && _wo.Fields.containsKey("inputparams")) {
				_wo.recvMsg = ((String) _wo.Fields.get("inputparams"))
						.getBytes();
			}

			checkedOrders.add(_wo);
		}

		if (checkedOrders.size() > 0) {
			woCache.clear();
			woCache.addAll(checkedOrders);
		}

		return woCache.size();
	}

	/**
	 * For events that have rules, an order whose mandatory parameter is missing, or whose present
	 * parameter fails checkParamValue, gets retn 8 and is returned and dropped. A missing optional
	 * parameter gets its default when one is configured. Rule names were lowercased by
	 * parseParams, so field keys must be lowercase to match. Rejected orders never reach the
	 * dispatch count.
	 */
	public int workOrderValidation() {
		for (int i = 0; i < woCache.size(); i++) {
			InteriorWorkOrder _wo = (InteriorWorkOrder) woCache.get(i);
			if (eventParamsList.containsKey(_wo.getEvent().toLowerCase())) {
				CheckAccessEventStruct eventStruct = (CheckAccessEventStruct) eventParamsList
						.get(_wo.getEvent().toLowerCase());
				Hashtable eventParams = eventStruct.eventTypeParams;
				for (Enumeration en = eventParams.keys(); en.hasMoreElements();) {
					CheckAccessParamStruct caps = (CheckAccessParamStruct) eventParams
							.get(en.nextElement());

					if (caps.isParamMandatory()) {
						// 参数是否存在
						if (!_wo.Fields.containsKey(caps.getParamName())) {
							_wo.Fields.put("retn", "8");
							returnWorkOrder(_wo);
							// After the removal i-- makes the loop revisit the index that the next
							// order has shifted into, and break stops checking rules for the
							// removed order.
							woCache.remove(i--);
							break;
						}

						if (!caps.checkParamValue(_wo.Fields.get(caps
								.getParamName()))) {
							_wo.Fields.put("retn", "8");
							returnWorkOrder(_wo);
							woCache.remove(i--);
							break;
						}
					} else {
						if (!_wo.Fields.containsKey(caps.getParamName())) {
							if (caps.getDefaultValue() != null) {
								_wo.Fields.put(caps.getParamName(),
										caps.getDefaultValue());
							}
						} else {
							if (!caps.checkParamValue(_wo.Fields.get(caps
									.getParamName()))) {
								// check value error
								_wo.Fields.put("retn", "8");
								returnWorkOrder(_wo);
								woCache.remove(i--);
								break;
							}
						}
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Returns null on an empty cache, which AccessThread takes as nothing to push; otherwise it
	 * hands back every cached order and clears the cache.
	 */
	public InteriorWorkOrder[] getWorkOrderList() {
		if (woCache.size() <= 0)
			return null;

		InteriorWorkOrder[] woList = new InteriorWorkOrder[woCache.size()];
		woList = (InteriorWorkOrder[]) woCache.toArray(woList);
		woCache.clear();
		return woList;
	}

	/**
	 * Here it only logs at debug level and returns 1; AccessThread calls it for each answered or
	 * timed-out order, and workOrderValidation calls it for each rejected one.
	 */
	public int returnWorkOrder(InteriorWorkOrder wo) {
		logger.debug("null returnWorkOrder.");
		return 1;
	}

	/**
	 * Called by AccessThread once its work loop ends.
	 */
	public boolean stop() {
		return true;
	}
}
