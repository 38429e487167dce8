/*
 * Loads configuration name/value pairs from database tables into an in-memory table and copies
 * them into an InteriorParams object. InitConfig parses the connection string, picks the module ID
 * and creates the JDBC helper; setConfigModuleID sets the module type, which must happen before
 * loadConfig for the main-module NE and access lists to be read. loadConfig fills configInfo from
 * two queries plus, for the main type, getNeList and getAccessList, and the setConfigParams
 * overloads copy either every entry or the entries of one group. clone hands the same JDBC helper
 * to a new, empty instance.
 */
package com.welvitor.provisioning.config;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.jdbc.JDBCAppender;
import com.welvitor.provisioning.helpers.jdbc.QueryResult;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Manage the configration parameter table, parse the parameter value.
 */

public class DatabaseConfig implements IConfig {
    /**
     * Logs under the JDBCAppender class's logger name, not this class's.
     */
    private static Logger logger = Logger.getLogger(JDBCAppender.class);
    private JDBCAppender jdbcAppender = null;
    /**
     * Item and parameter names are stored lowercased, while the da. and nes. keys keep their
     * uppercase field suffixes; a later put with the same key replaces the earlier value.
     */
    private Hashtable configInfo = new Hashtable();
    /**
     * Put into the SQL of loadConfig; InitConfig resets it to 999999999 when no usable ID is
     * given.
     */
    private int configModuleID;
    /**
     * Stays 0 until setConfigModuleID accepts a value.
     */
    protected int configModuleType;



    /**
     * Parses comma-separated key=value pairs with case-insensitive keys, e.g.
     * "driver=d,url=u,username=n,password=p,timeout=30,configmoduleid=12". A pair is used only
     * when splitting on '=' gives exactly two parts, so a value that contains '=' or ',' is lost.
     */
    public boolean InitConfig(String connectInfo)
    {
        if (connectInfo == null || connectInfo.trim().length() == 0)
            return false;

        String jdbcDriver = "";
        String jdbcUrl = "";
        String jdbcUsername = "";
        String jdbcPassword = "";
        // Stays -1 when missing or not a number and is passed to JDBCAppender as is.
        int jdbcTime = -1;

        configModuleID = 999999999;

        String[] infoArray = connectInfo.split(",");
        for (int i=0; i<infoArray.length; i++)
        {
            String[] paramArray = infoArray[i].split("=");
            if (paramArray.length == 2)
            {
                if (paramArray[0].trim().compareToIgnoreCase("driver") == 0)
                {
                    jdbcDriver = paramArray[1].trim();
                }
                else if (paramArray[0].trim().compareToIgnoreCase("url") == 0)
                {
                    jdbcUrl = paramArray[1].trim();
                }
                else if (paramArray[0].trim().compareToIgnoreCase("username") == 0)
                {
                    jdbcUsername = paramArray[1].trim();
                }
                else if (paramArray[0].trim().compareToIgnoreCase("password") == 0)
                {
                    jdbcPassword = paramArray[1].trim();
                }
                else if (paramArray[0].trim().compareToIgnoreCase("timeout") == 0)
                {
                    try
                    {
                        jdbcTime = Integer.parseInt(paramArray[1].trim());
                    }
                    catch(Exception ex)
                    {
                        jdbcTime = -1;
                    }
                }
                else if (paramArray[0].trim().compareToIgnoreCase("configmoduleid") == 0)
                {
                    try
                    {
                        configModuleID = Integer.parseInt(paramArray[1].trim());
                    }
                    catch(Exception ex)
                    {
                        configModuleID = 999999999;
                    }
                }
            }
        }

        // These compare references and hold at least when the key never appeared. Without driver,
        // url and username the whole string is tried as a module ID, e.g. "42" gives ID 42.
        if (jdbcDriver == "" || jdbcUrl == "" || jdbcUsername == "")
        {
            try
            {
                configModuleID = Integer.parseInt(connectInfo);
            }
            catch(Exception ex)
            {
            }
        }
        else
        {
            try
            {
                jdbcAppender = new JDBCAppender(jdbcDriver, jdbcUrl, jdbcUsername, jdbcPassword, jdbcTime);
            }
            catch(Exception ex)
            {
                logger.error(ex);
                return false;
            }
        }

        // On the module-ID path no appender is created, so a fresh instance returns false, while a
        // clone that already shares an appender returns true.
        if (jdbcAppender == null)
        {
            return false;
        }

        return true;
    }




    /**
     * Needs a successful InitConfig: with no appender the call throws inside the try, which clears
     * everything and returns 0, as does any other failure. The count includes replaced keys but
     * not the da. and nes. entries.
     */
    public int loadConfig() {

        int count = 0;
        try {
            // Builds "section.key" names, e.g. section "snmp" with key "Timeout" becomes
            // "snmp.timeout" after lowercasing.
            String queryStr = "SELECT CONCAT(CONCAT(D.NAME, '.'), E.ITEM_KEY) AS ITEM_KEY, E.ITEM_VALUE AS ITEM_VALUE "
                              + " FROM PROV_CONFIG_MODULES B, "
                              + " PROV_CONFIG_SECTIONS D, "
                              + " PROV_CONFIG_ITEMS E "
                              + " WHERE B.CONFIG_ID = D.CONFIG_ID "
                              + " AND D.ID = E.SECTION_ID "
                              + " AND B.ID = " + this.configModuleID;
            QueryResult queryRS = jdbcAppender.queryService(queryStr);
            if (queryRS != null)
            {
                for (int i = 0; i < queryRS.getRecordCount(); i++) {

                    // Rows with a null name or value are skipped.
                    if (queryRS.getString(i, 0) == null)
                        continue;

                    if (queryRS.getString(i, 1) == null)
                        continue;
                    this.configInfo.put(queryRS.getString(i, 0).toLowerCase(), queryRS.getString(i, 1));
                    count++;
                }
            }


            // Module parameters are loaded after the items, so a parameter whose name equals an
            // item's key overwrites it.
            queryStr = "SELECT A.ID, B.PARAM_NAME, A.PARAM_VALUE, B.DEFAULT_PARAM_VALUE "
                       + " FROM PROV_CONFIG_DEFAULT_PARAMS A, PROV_PARAM_CODE B "
                       + " WHERE A.PARAM_CODE = B.PARAM_CODE AND A.MODULE_ID= "
                       + this.configModuleID;
            queryRS = jdbcAppender.queryService(queryStr);

            if (queryRS != null)
            {
                for (int i = 0; i < queryRS.getRecordCount(); i++) {
                    if (queryRS.getString(i, 1) == null)
                        continue;

                    String paramValue = queryRS.getString(i, 2);
                    String defaultParamValue = queryRS.getString(i, 3);
                    // A blank value falls back to the default, e.g. value " " with default "5"
                    // stores "5"; if both are blank the parameter is skipped.
                    if (paramValue == null || paramValue.trim().length() == 0)
                        paramValue = defaultParamValue;

                    if (paramValue != null && paramValue.trim().length() > 0) {
                        this.configInfo.put(queryRS.getString(i, 1).toLowerCase(), paramValue);
                        count++;
                    }
                }
            }

            // module type 1: also load the NE list and the access list
            if (this.configModuleType == DefineData.MAIN_MODULE_TYPE)
            {
                getNeList();
                getAccessList();
            }
        }
        catch (Exception ex) {
            logger.error(ex);
            this.configInfo.clear();
            return 0;
        }

        return count;
    }

    /**
     * 获取南向EMS/网管的接入号码段
     */
    private void getAccessList() throws Exception {
        // Reads enabled modules of CONFIG_TYPE 2 and stores five keys per row, e.g. ID 7 yields
        // "da.7.ACCESS_ID", "da.7.NAME" and so on; rows without an ID are skipped and null columns
        // are stored as "". Errors are logged and rethrown.
        String queryDASql =
                "SELECT A.ID, A.NAME, A.CONFIG_ID, B.CONFIG_NAME, B.CONFIG_TYPE , B.COMMENTS "
                + " FROM PROV_CONFIG_MODULES A, PROV_CONFIG B "
                + " WHERE A.CONFIG_TYPE = 2"
                + " AND A.ENABLE = 1"
                + " AND A.CONFIG_ID = B.CONFIG_ID \r\n";
        try {

            QueryResult result = jdbcAppender.queryService(queryDASql);
            if (result != null)
            {
                for (int i = 0; i < result.getRecordCount(); i++)
                {
                    String daId = "";
                    String daName = "";
                    String configName = "";
                    String configType = "";
                    String comments = "";

                    daId = result.getString(i, "ID");
                    if (daId == null) continue;
                    if (result.getString(i, "NAME") != null) daName = result.getString(i, "NAME");
                    if (result.getString(i, "CONFIG_NAME") != null) configName = result.getString(i, "CONFIG_NAME");
                    if (result.getString(i, "CONFIG_TYPE") != null) configType = result.getString(i, "CONFIG_TYPE");
                    if (result.getString(i, "COMMENTS") != null) comments = result.getString(i, "COMMENTS");

                    this.configInfo.put("da." + daId + ".ACCESS_ID", daId);
                    this.configInfo.put("da." + daId + ".NAME", daName);
                    this.configInfo.put("da." + daId + ".CONFIG_NAME", configName);
                    this.configInfo.put("da." + daId + ".CONFIG_TYPE", configType);
                    this.configInfo.put("da." + daId + ".CONFIG_COMMENTS", comments);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex);
            throw ex;
        }
        return;
    }

    /**
     * 获取南向EMS/网管的NE网元信息
     */
    private void getNeList() throws Exception
    {
        // Same scheme as getAccessList for enabled modules of CONFIG_TYPE 3, under "nes.<ID>.";
        // NE_VER_NAME holds the CONFIG_NAME column.
        String queryNESql =
                "SELECT A.ID, A.NAME, A.CONFIG_ID, B.CONFIG_NAME, B.CONFIG_TYPE , B.COMMENTS"
                + " FROM PROV_CONFIG_MODULES A, PROV_CONFIG B "
                + " WHERE A.CONFIG_TYPE = 3"
                + " AND A.ENABLE = 1"
                + " AND A.CONFIG_ID = B.CONFIG_ID \r\n";

        try
        {
            QueryResult result = jdbcAppender.queryService(queryNESql);
            if (result != null)
            {
                for (int i = 0; i < result.getRecordCount(); i++)
                {
                    String neId = "";
                    String neName = "";
                    String neVersionName = "";
                    String configTypeName = "";
                    String comments = "";

                    neId = result.getString(i, "ID");
                    if (neId == null) continue;
                    if (result.getString(i, "NAME") != null) neName = result.getString(i, "NAME");
                    if (result.getString(i, "CONFIG_NAME") != null) neVersionName = result.getString(i, "CONFIG_NAME");
                    if (result.getString(i, "CONFIG_TYPE") != null) configTypeName = result.getString(i, "CONFIG_TYPE");
                    if (result.getString(i, "COMMENTS") != null) comments = result.getString(i, "COMMENTS");

                    this.configInfo.put("nes." + neId + ".NE_ID", neId);
                    this.configInfo.put("nes." + neId + ".NE_NAME", neName);
                    this.configInfo.put("nes." + neId + ".NE_VER_NAME", neVersionName);
                    this.configInfo.put("nes." + neId + ".CONFIG_TYPE", configTypeName);
                    this.configInfo.put("nes." + neId + ".CONFIG_COMMENTS", comments);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex);
            throw ex;
        }
        return;
    }

    /**
     * Copies every entry under its own key; the count equals the number of entries.
     */
    public int setConfigParams(InteriorParams ip)
    {
        int count = 0;
        Enumeration configInfoKeys = this.configInfo.keys();
        String key = null;
        while (configInfoKeys.hasMoreElements())
        {
            key = (String) configInfoKeys.nextElement();
            ip.setConfig(key, (String) this.configInfo.get(key));
            count++;
        }

        return count;
    }

    /**
     * Copies keys with no '.' unchanged; dotted keys only when they start with groupName or with
     * "vars". The prefix is removed, unless a "vars" key meets a value already set. Example: group
     * "snmp" turns "snmp.timeout" into "timeout".
     */
    public int setConfigParams(InteriorParams ip, String groupName)
    {
        int count = 0;
        Enumeration configInfoKeys = this.configInfo.keys();
        String key = null;
        while (configInfoKeys.hasMoreElements()) {
            String trimKey;
            key = (String) configInfoKeys.nextElement();

            String prefix = "";
            // Undotted keys are copied but not counted in the return value.
            if (key.indexOf(".") < 0)
            {
                ip.setConfig(key, (String) this.configInfo.get(key));
                continue;
            }

            String checkGroupName = groupName;
            // indexOf(...) != 0 means the key does not start with the group name, ignoring case.
            if (key.toLowerCase().indexOf(checkGroupName.toLowerCase()) != 0)
            {
                // keys under "vars" are accepted for every group
                checkGroupName = "vars";
                if (key.toLowerCase().indexOf("vars") != 0)
                    continue;
            }

            // The character after the prefix must be '.', so group "snmp" does not take "snmpx.a".
            if (key.length() == checkGroupName.length() || key.charAt(checkGroupName.length()) == '.') {
                // trimKey keeps the leading '.', so length > 1 means a name follows it; a key made
                // of the prefix and a lone '.' is copied whole.
                trimKey = key.substring(checkGroupName.length()).trim();
                if (trimKey.length() > 1) {
                    // A "vars" entry whose short name is already in ip keeps its full key, e.g.
                    // "vars.timeout" stays "vars.timeout" when "timeout" exists. Hashtable order
                    // is unspecified, so which of a group key and a vars key with the same short
                    // name is seen first can vary.
                    if (!(checkGroupName.equals("vars") && ip.ConfigParams.containsKey(trimKey.substring(1)))) {
                        ip.setConfig(trimKey.substring(1), (String) this.configInfo.get(key));
                    }
                    else {
                        ip.setConfig(key, (String) this.configInfo.get(key));
                    }
                }
                else {
                    ip.setConfig(key, (String) this.configInfo.get(key));
                }
                count++;
            }

        }

        return count;
    }

    /**
     * The copy shares the JDBC helper but starts with no loaded entries and with module ID and
     * module type 0, so it needs InitConfig, setConfigModuleID and loadConfig of its own.
     */
    public Object clone()
    {
        DatabaseConfig ret = new DatabaseConfig();
        ret.jdbcAppender = this.jdbcAppender;
        return ret;
    }

    /**
     * Despite its name this sets the module type, kept only when 1 to 3; it returns whether it was
     * kept.
     */
    public boolean setConfigModuleID(int configModuleType)
    {
        if (configModuleType >= DefineData.MAIN_MODULE_TYPE
                && configModuleType <= DefineData.NE_MODULE_TYPE)
        {
            this.configModuleType = configModuleType;
            return true;
        }
        return false;
    }
}
