/*
 * Translates work-order field values through lookup dictionaries loaded from config, with one set
 * for inbound ("dict_in") and one for outbound ("dict_out"). init registers the type aliases and
 * then loads both sets through loadDict. loadDict builds a routing table from field names to
 * dictionary names, plus one lookup table per dictionary section. transParams walks a source
 * table, routes each string field to its dictionaries and stores whatever doTrans returns. doTrans
 * converts the value by type (int, substring, date or formatter) and then maps it through the
 * section's entries. config must be assigned before init, and the loaded tables and inputParams
 * are instance state that every call shares.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.CommonHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 工单字段字典基类，用于对工单中各字段的值进行预转换映射
 */
public class Dictionary {

	/**
	 * Instantiates the named class reflectively through its no-arg constructor. Any failure,
	 * including a class that is not a Dictionary, is logged and yields null.
	 */
	public static Dictionary CreateInstance(String className) {
		Dictionary dictionary = null;
		try {
			dictionary = (Dictionary) Class.forName(className).newInstance();
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
		return dictionary;
	}

	/**
	 * Each alias resolves to a type code that doTrans switches on: 1 normalizes an integer, 2
	 * takes a substring, 10 reformats a date and 11 uses formatter output. Returns true even when
	 * either dictionary load fails.
	 */
	public boolean init() {
		dictionaryTypes.put("int", "1");
		dictionaryTypes.put("1", "1");
		dictionaryTypes.put("str", "2");
		dictionaryTypes.put("substr", "2");
		dictionaryTypes.put("string", "2");
		dictionaryTypes.put("substring", "2");
		dictionaryTypes.put("2", "2");
		dictionaryTypes.put("date", "10");
		dictionaryTypes.put("time", "10");
		dictionaryTypes.put("datetime", "10");
		dictionaryTypes.put("timestamp", "10");
		dictionaryTypes.put("dt", "10");
		dictionaryTypes.put("10", "10");
		dictionaryTypes.put("multi", "11");
		dictionaryTypes.put("combined", "11");
		dictionaryTypes.put("mm", "11");
		dictionaryTypes.put("11", "11");

		loadInDict();
		loadOutDict();

		return true;
	}

	/**
	 * Custom codes must exceed 10000 so they cannot collide with the built-in codes. The name is
	 * lowercased because _mode values are lowercased before lookup. Such codes reach the default
	 * branch of doTrans unless a subclass overrides it.
	 */
	protected boolean registerDictType(String sName, long lValue) {
		if (sName == null || lValue <= 10000)
			return false;
		dictionaryTypes.put(sName.toLowerCase(), String.valueOf(lValue));
		return true;
	}

	// check bFlag: 0-dictIn, 1-dictOut
	public boolean loadDict(int bFlag) {
		// Attention: keep lowercase letters in codes
		String sGName = "dict_in"; // dict_in
		// Any positive bFlag switches to the dict_out tables; zero or a negative value keeps
		// dict_in.
		Hashtable LoadParams = this.targetParamsDictIn;
		Hashtable LoadMap = this.dictInMaps;

		if (bFlag > 0) {
			sGName = "dict_out"; // dict_out
			LoadParams = this.targetParamsDictOut;
			LoadMap = this.dictOutMaps;
		}

		int i, j;

		// Clearing happens before the null checks, so a missing section leaves both tables empty.
		// transParams then falls back to copying string fields unchanged.
		LoadParams.clear();
		LoadMap.clear();

		String keys[] = this.config.getConfigKeys(sGName);
		if (keys == null)
			return false;

		// A dictionary name listed for a field gets a lookup table only if a section with that
		// name exists; otherwise it stays in the routing array alone.
		String sectionNames[] = this.config.getConfigSects(sGName + "_");
		if (sectionNames == null)
			return false;

		Hashtable sectionSet = new Hashtable(); // store all the subGroup,such as a sub
											// group:dict_in_service
		for (i = 0; i < sectionNames.length; i++) {
			sectionSet.put(sectionNames[i], "");
		}

		String sGName2 = "";
		/*
		 * example: dict_in service = 2,3,5 key11 = 11,12,13 key12 = 14,15,16
		 * key51 = 51,52,53 key52 = 54,55,56
		 */
		String cVal, uVal;

		String cells1[], cells2[], cells3[];
		for (i = 0; i < keys.length; i++) {
			cVal = this.config.getStr(sGName + "." + keys[i]);
			// Names may be separated by runs of commas, semicolons or bars. For example, "2, 3;;5"
			// yields "2", "3" and "5", trimmed and lowercased, with blanks dropped; cells3 is the
			// compacted copy of the first jj entries.
			cells1 = Pattern.compile("[,;|]+").split(cVal);
			cells2 = new String[cells1.length];
			int jj = 0;
			for (j = 0; j < cells1.length; j++) {
				sGName2 = cells1[j].trim().toLowerCase();
				if (sGName2.length() <= 0)
					continue;
				cells2[jj] = sGName2;
				jj++;
			}

			cells3 = new String[jj];
			CommonHelper.objectArrayCopy(cells2, 0, cells3, 0, cells3.length);
			// The routing key keeps its config case, while dictionary names are lowercased to
			// match the lowercased section name built in transParams.
			LoadParams.put(keys[i], cells3);
			for (j = 0; j < cells3.length; j++) {
				cVal = cells3[j].trim().toLowerCase();
				if (cVal.length() <= 0)
					continue;

				sGName2 = sGName + "_" + cVal; // key[i]+"_"+cell[j]
				/*
				 * Example: dict_in_2 key11 = abc:abc key12 = efg:efg
				 */
				if (sectionSet.containsKey(sGName2) == false)
					continue;

				Hashtable ht3 = new Hashtable();

				cVal = this.config.getStr(sGName2 + "." + "_mode");
				int fType = -1;

				// uVal stand for the convert method type,int/str/dt
				uVal = cVal.toLowerCase();
				if (dictionaryTypes.containsKey(uVal)) {
					cVal = (String) dictionaryTypes.get(uVal);
					if (CommonHelper.isInt(cVal)) {
						fType = Integer.parseInt(cVal);
					}
				}

				// A formatter dictionary registers its _src template with fmt under the section
				// name, and doTrans later passes that same name to fmt.format.
				if (fType == 11) {
					// cVal<-key11
					cVal = this.config.getStr(sGName2 + "." + "_src"); // get
																		// format
																		// string
																		// out.
					this.fmt.parse(sGName2, cVal);
				}

				String keys1[] = this.config.getConfigKeys(sGName2);
				for (int m = 0; m < keys1.length; m++) {
					cVal = keys1[m];
					// Every key of the section goes into the same table, including control keys
					// such as _mode, _idx, _inherit and _else.
					ht3.put(cVal, this.config.getStr(sGName2 + "." + cVal));
					// For int dictionaries, a key written "_5" is also stored under 5, so lookups on
					// the normalized integer string can match.
					if (fType == 1 && cVal.startsWith("_") && CommonHelper.isInt(cVal.substring(1))) {
						uVal = String.valueOf(CommonHelper.parseInt64(cVal.substring(1), -1));
						ht3.put(uVal, this.config.getStr(sGName2 + "." + cVal));
					}
				}

				// When several fields name the same dictionary, its table is rebuilt and stored
				// again under the same section name.
				LoadMap.put(sGName2, ht3);
			}
		}

		return true;
	}

	public boolean loadInDict() {
		return loadDict(0);
	}

	public boolean loadOutDict() {
		return loadDict(1);
	}

	// check bFlag: 0-dictIn. 1-dictOut.
	public int transParams(int bFlag, String fromName, Hashtable target, Hashtable source) {
		// Always returns 0; results are delivered only through target.
		int iRet = 0;

		String sDI = "dict_in_";
		Hashtable tParams = this.targetParamsDictIn;
		Hashtable lMap = this.dictInMaps;

		if (bFlag > 0) {
			sDI = "dict_out_";
			tParams = this.targetParamsDictOut;
			lMap = this.dictOutMaps;
		}

		// With no routing loaded, target is replaced by the string-valued entries of source,
		// unconverted.
		if (tParams.size() <= 0) {
			target.clear();
			Enumeration kf = source.keys();
			Object k = null;
			while (kf.hasMoreElements()) {
				k = kf.nextElement();
				if (CommonHelper.isString(source.get(k))) {
					target.put(k, source.get(k));
				}
			}
			return iRet;
		}

		try {
			// For an InteriorParams source, its ConfigParams, InputParams and BackParams are
			// merged in that order, so later tables override earlier keys, and target is not
			// cleared. Any other table lands in the catch, which clears target and uses source
			// itself as the context that formatter dictionaries read.
			InteriorParams m = (InteriorParams) source;

			this.inputParams.ConfigParams = new Hashtable(m.ConfigParams);
			this.inputParams.ConfigParams.putAll(m.InputParams);
			this.inputParams.ConfigParams.putAll(m.BackParams);

			this.inputParams.InputParams = target;

		} catch (Exception e) {
			target.clear();
			this.inputParams = new InteriorParams();

			this.inputParams.InputParams = target;
			this.inputParams.ConfigParams = source;
		}

		// k<-source key, str<-matched dictionary key, then the source value
		String k, k1, k2, str = "";
		Enumeration kf = source.keys();
		Object o = null, o1 = null;
		while (kf.hasMoreElements()) {
			o = kf.nextElement();
			if (CommonHelper.isString(source.get(o)) == false)
				continue;
			k = (String) o;

			str = fromName + "+" + k;
			// A field is routed by "fromName+field" first, so a source-specific rule overrides the
			// generic rule for the same field name.
			if (tParams.containsKey(str) == false)
			{
				str = k;
				if (tParams.containsKey(str) == false)
				{
					// Unrouted fields are copied unchanged, but never overwrite a value that an
					// earlier routing already put in target.
					if (target.get(k) == null)
					{
						target.put(k, source.get(k));
					}

					continue;
				}
			}
			String cells1[] = (String[]) tParams.get(str);
			str = (String) source.get(k);

			for (int i = 0; i < cells1.length; i++) {
				k2 = cells1[i];
				// Only the part after the last dot names the target field. For example, cell
				// "svc.imsi" writes "imsi" but reads section "dict_in_svc.imsi".
				int j = k2.lastIndexOf('.');
				if (j >= 0)
					k1 = k2.substring(j + 1);
				else
					k1 = k2;

				k2 = (sDI + cells1[i]).toLowerCase();

				// Without a lookup section, the raw value is copied under the target name.
				if (lMap.containsKey(k2) == false) {
					target.put(k1, source.get(k));
					continue;
				}

				Hashtable ht = (Hashtable) lMap.get(k2);
				String sMode = "";
				if (ht.containsKey("_mode"))
					sMode = (String) ht.get("_mode");
							
				int fType = -1;
				// sMode<-name of the convert method, fType<-its type number
				sMode = sMode.toLowerCase();
				if (dictionaryTypes.containsKey(sMode)) {
					o1 = dictionaryTypes.get(sMode);
					if (CommonHelper.isInt(o1))
						fType = Integer.parseInt((String) o1);
				}
				o1 = doTrans(fromName, k2, k1, str, fType, this.inputParams, ht);

				// The built-in branches of doTrans never return null, so this check only filters
				// results from an overriding doTrans.
				if (o1 != null)
					target.put(k1, o1);

			}
		}

		// Drops the references so the shared context does not keep the caller's tables after the
		// call.
		this.inputParams.ConfigParams = null;
		this.inputParams.InputParams = null;

		return iRet;
	}

	public int transInParams(String fromName, Hashtable target, Hashtable source) {
		return transParams(0, fromName, target, source);
	}

	public int transOutParams(String fromName, Hashtable target, Hashtable source) {
		return transParams(1, fromName, target, source);
	}

	/**
	 * Converts str by fType and then maps the result. An entry keyed by the lowercased converted
	 * value wins. Otherwise _inherit "1" returns the context's value for the target field and
	 * _inherit "2" keeps the converted value. Failing those, _else is used, then the formatter
	 * output for type 11, else "". Types 2 and 10 return before this lookup.
	 */
	protected Object doTrans(String fromName, String sTrans, String k, String str, int fType, Hashtable InputParams,
			Hashtable fConv) {
		// k2 for tmp usage in methods
		String fupdate = str;
		int i, j;

		String k2;

		switch (fType) {
		case 1: // int
			// Normalizing the number lets the lookup match entries stored under the normalized
			// string by loadDict; -2 is passed as the parse fallback.
			fupdate = String.valueOf(CommonHelper.parseInt64(str, -2));
			break;

		// Example: "13912345678" with _idx=3 and _len=4 gives "1234", while _idx=20 gives "". A
		// negative _idx counts as 0 and a negative _len as 0; a non-numeric setting yields "".
		case 2: // substring
			try {
				k2 = (String) fConv.get("_idx");
				i = 0;
				if (k2 != null)
					i = Integer.parseInt(k2);

				if (i < 0)
					i = 0;

				k2 = (String) fConv.get("_len");
				j = Integer.MAX_VALUE;
				if (k2 != null)
					j = Integer.parseInt(k2);
				if (j < 0)
					j = 0;

				if (i >= fupdate.length())
					return "";

				// Clamps the length so the end never passes the string; a missing _len therefore
				// means the rest of the string.
				if (j > fupdate.length() - i)
					j = fupdate.length() - i;

				return fupdate.substring(i, i + j);
			} catch (Exception e) {
				return "";
			}

		case 10: // converted to date, such as datetime,timestamp
			k2 = "";
			String k3 = "";
			Date dt = new Date();
			try {
				// _fmt0 is the input pattern and _fmt the output pattern. Without _fmt0, the
				// default SimpleDateFormat pattern parses; without _fmt, Date.toString formats.
				// Unparseable input yields "".
				if (fConv.containsKey("_fmt0"))
					k2 = (String) fConv.get("_fmt0");

				if (k2.length() > 0)
					dt = (new SimpleDateFormat(k2)).parse(fupdate);
				else
					dt = (new SimpleDateFormat()).parse(fupdate);

				if (fConv.containsKey("_fmt"))
					k3 = (String) fConv.get("_fmt");

				if (k3.length() > 0)
					return (new SimpleDateFormat(k3)).format(dt);
				else
					return dt.toString();
			} catch (Exception e) {
				return "";
			}

		case 11: // converted to String
			// Uses the template registered under this section by loadDict, filled from the merged
			// context. The bytes are decoded with the platform default charset.
			byte bt[] = this.fmt.format(sTrans, InputParams);
			if (bt != null)
				fupdate = new String(bt);
			else
				fupdate = "";
			break;

		default:
			break;
		}

		//If field has value define in config file return the field else continue
		String fkey = fupdate.toLowerCase();
		// Because control keys share this table, the key tried is the lowercased converted value;
		// for example, an int dictionary maps "7" through an entry written as "7" or "_7".
		if (fConv.containsKey(fkey)) {
			return (String) fConv.get(fkey);
		}
		else if (fConv.get("_inherit") != null && ((String) fConv.get("_inherit")).equals("1") && InputParams.get(k) != null) {
			return InputParams.get(k);
		}
		else if (fConv.get("_inherit") != null && ((String) fConv.get("_inherit")).equals("2") && fupdate != null) {
			return fupdate;
		}
		else 
		{
			if (fConv.containsKey("_else"))
				return (String) fConv.get("_else");

			// A formatter dictionary falls back to its own output rather than "".
			if (fType == 11)
				return fupdate;

		}

		return "";
	}

	public Dictionary() {
		this.homeThread = null;
		this.dictionaryTypes = new Hashtable();
		this.fmt = new DataFormatter();
		this.inputParams = new InteriorParams();
	}

	/**
	 * Routing tables that map a config field name, optionally prefixed "fromName+", to the array
	 * of dictionary names it feeds.
	 */
	protected Hashtable targetParamsDictIn = new Hashtable();
	protected Hashtable targetParamsDictOut = new Hashtable();

	/**
	 * Maps a section name such as "dict_in_2" to that section's key/value table.
	 */
	protected Hashtable dictInMaps = new Hashtable();
	protected Hashtable dictOutMaps = new Hashtable();

	protected DataFormatter fmt;
	protected InteriorParams inputParams;

	protected Hashtable dictionaryTypes; // customized type names, used to
											// extend dictionary functions.

	public static final Logger logger = Logger.getLogger(com.welvitor.provisioning.provcore.Dictionary.class);

	/**
	 * Must be set before init, since loadDict reads every section through it.
	 */
	public InteriorParams config;
	public String homeThread;
}
