/*
 * Reads an XML configuration file, plus an optional defaults file under a vars directory, into a
 * flat Hashtable and then copies its entries into an InteriorParams object. Each key is the dotted
 * path of an element below the root, lowercased. Calls must run in order: setConfigModuleID
 * (optional) before InitConfig, which builds the file paths; then loadConfig, which clears and
 * refills the table; then one of the setConfigParams overloads. The static loadConfig and
 * loadToDictionary pair walks a parsed document recursively and can fill any Hashtable.
 */
package com.welvitor.provisioning.config;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.provcore.MainControlThread;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

/**
 * XML配置文件类
 * 
 * @description 基于Xml格式的配置文件加载, 通过InitConfig指定配置文件
 * @note xml配置文件加载解析.所有配置项都加载到本地Hashtable中 配置项字符串:由上级路径+"."+标签名构成,
 *       若元素带有key/name/id属性,则以属性值代替标签名
 */
public class XmlConfig implements IConfig
{
	public static final Logger logger = Logger.getLogger(MainControlThread.class);

	private Hashtable configInfo = new Hashtable();

	private String xmlFileName;

	private String xmlDefaultFileName;

	/**
	 * InitConfig reads this to choose the subdirectory, so changing it later does not affect paths
	 * already built.
	 */
	protected int configModuleType = DefineData.MAIN_MODULE_TYPE;

	public boolean InitConfig(String ConfigName)
	{
		String configPath = "";

		String FS = System.getProperty("file.separator");

		// 若是完整文件路径,则使用完整路径
		if (ConfigName.indexOf(FS) >= 0)
		{
			// A name containing the separator is used as is and the defaults path is not set here,
			// so loadConfig reads only this file unless an earlier call set the defaults path.
			this.xmlFileName = ConfigName;
			return true;
		}

		configPath = CommonHelper.getConfigPath();

		// Example: with the access module type and name a.xml the file is das/a.xml under the
		// config path; any other module type leaves xmlFileName unchanged.
		if (this.configModuleType == DefineData.MAIN_MODULE_TYPE)
			this.xmlFileName = configPath + FS + ConfigName;
		else if (this.configModuleType == DefineData.ACCESS_MODULE_TYPE)
			this.xmlFileName = configPath + FS + "das" + FS + ConfigName;
		else if (this.configModuleType == DefineData.NE_MODULE_TYPE)
			this.xmlFileName = configPath + FS + "nes" + FS + ConfigName;

		// The defaults file sits under vars whatever the module type.
		this.xmlDefaultFileName = configPath + FS + "vars" + FS + ConfigName;

		return true;
	}

	public int loadConfig()
	{
		int ret = 0;
		SAXBuilder builder = new SAXBuilder();

		// Clearing first means a reload drops keys that are no longer in the files.
		this.configInfo.clear();

		try
		{
			Document doc = builder.build(new FileInputStream(this.xmlFileName));
			// The defaults file is loaded second, so on a duplicate key its value replaces the
			// main file's value in the table.
			ret = loadConfig(doc, this.configInfo);

			// 如果有默认参数文件，加载默认参数
			if (this.xmlDefaultFileName != null && new File(this.xmlDefaultFileName).exists())
				ret += loadConfig(builder.build(new FileInputStream(this.xmlDefaultFileName)), this.configInfo);
		}
		catch (Exception e)
		{
			// On a read or parse error the method reports 0, but entries stored before the failure
			// stay in the table.
			logger.error("Load file [" + this.xmlFileName + "] error!", e);
			return 0;
		}
		return ret;
	}

	/**
	 * Returns the number of entries stored.
	 */
	public static int loadConfig(Document doc, Hashtable ht)
	{
		int ret = 0;
		Element e = doc.getRootElement();
		List list = e.getChildren();
		// Only the root's children start keys, so the root tag name never appears in a key.
		for (int i = 0; i < list.size(); i++)
			ret += loadToDictionary(ht, (Element) list.get(i), "");
		return ret;
	}

	/**
	 * loadToDictionary 将XML元素及其子树递归存入Hashtable中,叶子结点取value/type/ref属性值或文本内容
	 */
	protected static int loadToDictionary(Hashtable ht, Element e, String KeyName)
	{
		int ret = 0;
		String tagName = "";
		String strItemValue = "";
		List list = e.getChildren();
		if (KeyName.length() <= 0) // 顶层结点名称
			tagName = e.getName();
		else
			// 此结点的嵌套结构串
			tagName = KeyName + "." + e.getName();

		// 有key/name/id属性时,以属性值代替标签名
		String keyAttr = "key";
		// The do-while(false) lets break skip the renaming when none of key, name or id is
		// present; key wins over name, and name over id.
		do
		{
			if (e.getAttributeValue("key") != null)
				;
			else if (e.getAttributeValue("name") != null)
			{
				keyAttr = "name";
			}
			else
			{
				if (e.getAttributeValue("id") == null)
					break;
				keyAttr = "id";
			}

			String NodeName = e.getAttributeValue(keyAttr); // 此结点名
			if (KeyName.length() <= 0)
				tagName = NodeName;
			else
				// 此结点的嵌套结构串
				tagName = KeyName + "." + NodeName;
		}
		while (false);
		// Example: under the root, <db><item name="port" value="5432"/></db> gives tagName db,
		// then the item becomes db.port and, having no children, stores db.port -> 5432; elements
		// with children store nothing themselves.
		if (list.size() > 0)
		{
			for (int j = 0; j < list.size(); j++)
				ret += loadToDictionary(ht, (Element) list.get(j), tagName);
		}
		else
		{
			String valueAttr = "value";
			if (e.getAttributeValue("value") != null)
				;
			else if (e.getAttributeValue("type") != null)
			{
				valueAttr = "type";
			}
			else if (e.getAttributeValue("ref") != null)
			{
				valueAttr = "ref";
			}
			else
			{
				// 无值属性时取元素的文本内容
				if (e.getContent().size() > 0 && e.getContent(0) != null && (e.getContent(0) instanceof Text))
				{
					// Only a Text node that is the first content item is used; a leaf with no
					// value, type or ref attribute and no leading text adds nothing.
					strItemValue = ((Text) e.getContent(0)).getValue();
					ht.put(tagName.toLowerCase(), strItemValue);
					ret++;
				}
				return ret;
			}

			String strAttr = e.getAttributeValue(valueAttr);
			// A repeated path overwrites the earlier entry but is still counted, so the total can
			// exceed the table size.
			ht.put(tagName.toLowerCase(), strAttr);
			ret++;
		}
		return ret;
	}

	/**
	 * 将读取的配置写入InteriorParams对象中
	 */
	public int setConfigParams(InteriorParams ip)
	{
		int ret = 0;
		String varKey = "";
		Enumeration varEnum = this.configInfo.keys();
		for (; varEnum.hasMoreElements(); ret++)
		{
			varKey = (String) varEnum.nextElement();
			ip.setConfig(varKey, (String) this.configInfo.get(varKey));
		}

		return ret;
	}

	/**
	 * 按前缀加载配置，带有指定前缀或vars前缀的配置项去掉前缀后写入
	 * 
	 * @param ip
	 *            接收配置信息的对象
	 * @param prefix
	 *            配置信息的前缀
	 * @return 按前缀装入的配置项数目
	 */
	public int setConfigParams(InteriorParams ip, String prefix)
	{
		int ret = 0;
		String varKey = "", matchedPrefix = "";
		Enumeration varEnum = this.configInfo.keys();
		while (varEnum.hasMoreElements())
		{
			varKey = (String) varEnum.nextElement();
			// Keys without a dot are copied unchanged and are not counted in the return value.
			if (varKey.indexOf(".") < 0)
			{
				ip.setConfig(varKey, (String) this.configInfo.get(varKey));
				continue;
			}
			matchedPrefix = prefix.toLowerCase();
			// Prefix matching ignores case; keys starting with neither the prefix nor vars are
			// skipped.
			if (varKey.toLowerCase().indexOf(matchedPrefix) != 0)
			{
				matchedPrefix = "vars";
				if (varKey.toLowerCase().indexOf("vars") != 0)
					continue;
			}
			// The character right after the prefix must be a dot, so prefix db does not match
			// dbx.port.
			if (varKey.length() != matchedPrefix.length() && varKey.charAt(matchedPrefix.length()) != '.')
				continue;
			String subKey = varKey.substring(matchedPrefix.length()).trim();
			// subKey still starts with the dot; substring(1) drops it. For example, prefix "db"
			// and key "db.port" gives "port". A vars key does not replace a value already set.
			if (subKey.length() > 1 && !(matchedPrefix.equals("vars") && ip.ConfigParams.containsKey(subKey.substring(1))))
				ip.setConfig(subKey.substring(1), (String) this.configInfo.get(varKey));
			else
				ip.setConfig(varKey, (String) this.configInfo.get(varKey));
			ret++;
		}

		return ret;
	}

	public Object clone()
	{
		// The copy gets only the file name: its table is empty, its defaults path null and its
		// module type the default, so it needs loadConfig before use.
		XmlConfig xc = new XmlConfig();
		xc.xmlFileName = this.xmlFileName;
		return xc;
	}

	/**
	 * 设置配置模块ID
	 * 
	 * @param ID
	 *            配置模块所属进程，取值范围在[1-3]
	 */
	public boolean setConfigModuleID(int ID)
	{
		// Values outside 1 to 3 are ignored and answered false.
		if (ID >= DefineData.MAIN_MODULE_TYPE && ID <= DefineData.NE_MODULE_TYPE)
		{
			// InitConfig reads this value to pick the directory, so set it before InitConfig.
			this.configModuleType = ID;
			return true;
		}
		return false;
	}

}
