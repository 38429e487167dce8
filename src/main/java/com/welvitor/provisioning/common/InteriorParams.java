/*
 * Parameter table that extends Hashtable but keeps its data in three inner tables for input,
 * runtime and configuration values. get searches them in that order, then repeats the search with
 * the current prefix (initially "vars") and a dot prepended; put, keys, values, containsKey,
 * contains and size act only on InputParams, using the superclass table just when InputParams is
 * null. setConfig stores configuration under lowercased names and records each section and its
 * keys for getConfigSects and getConfigKeys. Values that are neither String nor byte[] come back
 * from get as their text form.
 */
package com.welvitor.provisioning.common;

import com.welvitor.provisioning.helpers.CommonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 内部参数类
 */
public class InteriorParams extends Hashtable {
	private static final long serialVersionUID = DefineData.VERSIONID;

	public Hashtable ConfigParams; // 系统配置需要保存的参数 配置文件中的内容
	public Hashtable InputParams; // 系统运行前输入的参数 由调用者传进来的参数放在这里
	public Hashtable BackParams; // 系统运行时中间过程参数 执行的时候产生的参数放在这里

	public String prefix; // 获取配置文件内容的前缀 初始为vars.

	protected Hashtable keyNames; // 配置文件中每个section下的keyname[se],用于系统中的gethashsections
	protected ArrayList sections; // 配置文件的各个section的列表

	/**
	 * =========================================================================
	 * ==== ==== Function: construction Name: InteriorParams ==== Description:
	 * constructor ====
	 * ==========================================================
	 * =================
	 */
	public InteriorParams() {
		ConfigParams = new Hashtable();
		InputParams = new Hashtable();
		BackParams = new Hashtable();
		keyNames = new Hashtable();
		sections = new ArrayList();
		prefix = "vars"; // 初始化为vars.
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: copy construction Name: InteriorParams ====
	 * Description: copy constructor ====
	 * ==========================================================
	 * =================
	 */
	public InteriorParams(InteriorParams other) {
		// Copies are shallow: the key lists inside keyNames are shared with the source, so a key
		// added to an existing section shows in both. Entries in the source's superclass table are
		// not copied.
		ConfigParams = new Hashtable(other.ConfigParams);
		InputParams = new Hashtable(other.InputParams);
		BackParams = new Hashtable(other.BackParams);
		keyNames = new Hashtable(other.keyNames);
		sections = new ArrayList(other.sections);
		// prefix is reset rather than copied from the source.
		prefix = "vars"; // 初始化为vars.
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: clear the params Name: clear ====
	 * ==========================================================
	 * =================
	 */
	public void clear() {
		// sections and keyNames are kept, so getConfigKeys still lists keys whose values are gone.
		ConfigParams.clear();
		InputParams.clear();
		BackParams.clear();
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: set config param's value Name: setConfig ====
	 * ==========================================================
	 * =================
	 */
	public boolean setConfig(String ItemName, Object value) {
		if (ItemName == null)
			return false;
		// "nes.host.port" splits into section "nes.host" and key "port"; a name without a dot is
		// listed under the prefix section but stored without the prefix.
		String section = prefix;
		String key = ItemName;
		// 每个配置项的前缀
		int pos = ItemName.lastIndexOf('.');
		if (pos >= 0) { // 注意：ItemName一定要是带前缀的
			section = ItemName.substring(0, pos);
			key = ItemName.substring(pos + 1);
		}

		if (section != null) {
			// Key lists are kept under the lowercased section name, the name getConfigKeys looks up.
			if (!keyNames.containsKey(section.toLowerCase())) { // section首次加入
				// sections keeps the first spelling's case, while keyNames and ConfigParams use
				// lowercase.
				sections.add(section);
				keyNames.put(section.toLowerCase(), new ArrayList());
				((ArrayList) keyNames.get(section.toLowerCase())).add(key);
			} else if (!ConfigParams.containsKey(ItemName.toLowerCase())) { // 新的KEY,则放入
				((ArrayList) keyNames.get(section.toLowerCase())).add(key);
			}
		}

		ConfigParams.put(ItemName.toLowerCase(), value); // 加入到参数列表中
		return true;
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: filter prefix string Name: strFilter ====
	 * ==========================================================
	 * =================
	 */
	public static String[] strFilter(ArrayList astrs, String prefix) {
		// 在字符串列表中，查找具有某前缀的字符串列表
		if (prefix == null || astrs == null)
			return null;
		// Keeps names that start with the lowercased prefix and have no dot after it: for "da."
		// from "da.a", "da.a.b" and "nes.x", only "da.a" remains. Names themselves are not
		// lowercased, so "DA.a" is not matched.
		ArrayList strs = new ArrayList();
		prefix = prefix.toLowerCase();
		for (int i = 0; i < astrs.size(); i++) {
			String str = (String) astrs.get(i);
			if (str.startsWith(prefix) && str.lastIndexOf(".") < prefix.length()) {
				strs.add(str);
			}
		}

		String[] rets = new String[strs.size()];
		strs.toArray(rets);

		return rets;
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: get all configs' sections Name: getConfigSects ====
	 * ==========================================================
	 * =================
	 * 
	 * @param prefix
	 */
	public String[] getConfigSects(String prefix) {
		return strFilter(sections, prefix);
	}

	public String[] getConfigKeys(String section) {
		// Returns keys in first-insertion order with the case given to setConfig, or null for an
		// unknown section.
		section = section.toLowerCase();
		if (keyNames.containsKey(section)) {
			ArrayList keys = (ArrayList) keyNames.get(section);
			String[] results = new String[keys.size()];
			keys.toArray(results);
			return results;
		} else
			return null;
	}

	/**
	 * get配置内容时有个搜索顺序的问题，先搜索InputParams，然后是BackParams，最后是ConfigParams，
	 * 这个是按照参数的引用申明决定的，比如说，{ref:}放到了vars的段中，要获得ref的值，因为这时的配置段是vars，
	 * 所以在InputParams/BackParams中找不到，在ConfigParams的vars中找就可以了；
	 * 而如果ref被放到了msg字的段中，要获得ref的值，就只可能在InputParams/BackParams中找，找不到只好返回null。
	 * 增加一个相对路径分析，如果当前prefix没得到，用带前缀的名字重新读
	 * */
	public Object get(Object key) {
		// key按照字符串处理
		if (CommonHelper.isString(key)) {
			// With prefix "vars", get(" Timeout ") looks up "timeout" in the three tables, then
			// "vars.timeout". Entries in the superclass table are never searched, and a non-String
			// key gives null.
			String Akey = ((String) key).trim().toLowerCase();
			if (InputParams != null && InputParams.containsKey(Akey)) { // 全路径
				Object ret = InputParams.get(Akey);
				if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
					return ret;
				} else {
					// An Integer 5, for example, is returned as "5".
					return String.valueOf(ret);
				}
			} else if (BackParams != null && BackParams.containsKey(Akey)) {
				Object ret = BackParams.get(Akey);
				if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
					return ret;
				} else {
					return String.valueOf(ret);
				}
			} else if (ConfigParams != null && ConfigParams.containsKey(Akey)) {
				Object ret = ConfigParams.get(Akey);
				if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
					return ret;
				} else {
					return String.valueOf(ret);
				}
			} else { // 带前缀的路径
				Akey = prefix + "." + Akey;
				Akey = Akey.trim().toLowerCase();
				if (InputParams != null && InputParams.containsKey(Akey)) {
					Object ret = InputParams.get(Akey);
					if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
						return ret;
					} else {
						return String.valueOf(ret);
					}
				} else if (BackParams != null && BackParams.containsKey(Akey)) {
					Object ret = BackParams.get(Akey);
					if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
						return ret;
					} else {
						return String.valueOf(ret);
					}
				} else if (ConfigParams != null
						&& ConfigParams.containsKey(Akey)) {
					Object ret = ConfigParams.get(Akey);
					if (CommonHelper.isString(ret) || CommonHelper.isByteArray(ret)) {
						return ret;
					} else {
						return String.valueOf(ret);
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}

	}

	/**
	 * put()操作的设置，对当前字段的不按子集处理，只在第一级搜索；
	 * 规范：同名的位于不同配置段中的参数，只能通过带前缀的路径访问/设置，因为竖线引用中不能分析其所在的配置段，所以不能经过get()分析其值。
	 * */
	public Object put(Object key, Object value) {
		// key按照字符串处理
		if (CommonHelper.isString(key)) {
			// Keys are trimmed and lowercased; with InputParams present every entry goes there,
			// otherwise into the superclass table. The previous value is returned, and a
			// non-String key stores nothing.
			String Akey = ((String) key).trim().toLowerCase();
			if (InputParams == null && containsKey(Akey)) { // 全路径
				return super.put(Akey, value);
			} else if (InputParams != null) { // 第一级
				return InputParams.put(Akey, value);
			} else {
				return super.put(Akey, value);
			}
		} else {
			return null;
		}
	}

	/**
	 * InputParams优先，其他hashtable的内容并入到这里，起用例外。
	 * */
	public Enumeration keys() {
		// Only keys in InputParams are listed, not those in BackParams or ConfigParams.
		if (InputParams != null) {
			return InputParams.keys();
		} else {
			return super.keys();
		}
	}

	/**
	 * InputParams优先，其他hashtable的内容并入到这里，起用例外。
	 * */
	public Collection values() {
		if (InputParams != null) {
			return InputParams.values();
		} else {
			return super.values();
		}
	}

	/**
	 * =========================================================================
	 * ==== ==== Function: get string value Name: getStr ====
	 * ==========================================================
	 * =================
	 */
	public String getStr(String key, String Default) {
		// A byte[] value is decoded with the platform default charset; an absent key gives
		// Default.
		Object ret = get(key);

		if (ret == null) {
			return Default;
		}

		String retstr = Default;
		if (CommonHelper.isString(ret)) {
			retstr = (String) ret;
		} else if (CommonHelper.isByteArray(ret)) {
			byte[] data = (byte[]) ret;
			retstr = new String(data);
		}

		return retstr;
	}

	public String getStr(String key) {
		return getStr(key, "");
	}

	public int getInt(String key, int def) {
		// The text is empty for a missing key; it and def are passed to CommonHelper.parseInt.
		return CommonHelper.parseInt(getStr(key), def);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public void setBytes(String key, byte[] buf) {
		put(key, buf);
	}

	public byte[] getBytes(String key) {
		// Strings are encoded with the platform default charset; an absent key gives null.
		Object ret = get(key);
		if (CommonHelper.isByteArray(ret)) {
			return (byte[]) ret;
		} else if (CommonHelper.isString(ret)) {
			return ((String) ret).getBytes();
		} else {
			return null;
		}
	}

	public boolean containsKey(Object key) {
		// Lowercases but, unlike get, does not trim, and checks InputParams only, so this can be
		// false where get finds a value in BackParams or ConfigParams.
		Object Akey = key;

		if (CommonHelper.isString(Akey)) {
			Akey = ((String) Akey).toLowerCase();
		}

		if (InputParams != null) {
			return InputParams.containsKey(Akey);
		} else {
			return super.containsKey(Akey);
		}
	}

	/*
	 * 这个不符合参数表的一般含义，得修改
	 * */
	public boolean contains(Object value) {
		if (InputParams != null) {
			return InputParams.contains(value);
		} else {
			return super.contains(value);
		}
	}

	/**
	 * InputParams优先，其他hashtable的内容并入到这里，起用例外。
	 * */
	public int size() {
		// Counts InputParams entries only.
		if (InputParams != null) {
			return InputParams.size();
		} else {
			return super.size();
		}
	}
}
