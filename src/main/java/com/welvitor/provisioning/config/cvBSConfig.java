/*
 * Loads configuration from database tables through a JDBCAppender into a flat Hashtable and copies
 * it into InteriorParams the same way as the XML loader. InitConfig parses a comma-separated
 * connection string and opens the appender; loadConfig then runs three queries keyed by the module
 * id in configVerName. For the main module it also lists access modules and synchronises network
 * elements: it writes each element found in the OM tables into PROV_CONFIG_MODULES, disables
 * module rows no longer found, and records the enabled ones. SQL text is built by concatenation,
 * with quotes doubled by escapeSql.
 */
package com.welvitor.provisioning.config;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.jdbc.JDBCAppender;
import com.welvitor.provisioning.helpers.jdbc.QueryResult;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class cvBSConfig
   implements IConfig
{

    public cvBSConfig()
    {
        jdbcAppender = null;
        // configModuleType stays at the int default 0 until setConfigModuleID is called;
        // loadConfig fetches the NE and access lists only when it equals MAIN_MODULE_TYPE.
        configInfo = new Hashtable();
    }

    // 参数格式: driver=..,url=..,username=..,password=..,timeout=..,configvername=..
    public boolean InitConfig(String connectInfo)
    {
        if(connectInfo == null || connectInfo.trim().length() == 0)
            return false;
        String driver = "";
        String URL = "";
        String user = "";
        String password = "";
        int timeout = -1;
        // Default module id, used when the string has no configvername entry.
        configVerName = "999999999";
        String param[] = connectInfo.split(",");
        for(int i = 0; i < param.length; i++)
        {
            // Pairs split on comma and then on equals, so a value containing either character
            // gives other than two parts and the pair is ignored, as are unknown names.
            String paramItem[] = param[i].split("=");
            if(paramItem.length == 2)
            {
                if(paramItem[0].trim().compareToIgnoreCase("driver") == 0)
                {
                    driver = paramItem[1].trim();
                    continue;
                }
                if(paramItem[0].trim().compareToIgnoreCase("url") == 0)
                {
                    URL = paramItem[1].trim();
                    continue;
                }
                if(paramItem[0].trim().compareToIgnoreCase("username") == 0)
                {
                    user = paramItem[1].trim();
                    continue;
                }
                if(paramItem[0].trim().compareToIgnoreCase("password") == 0)
                {
                    password = paramItem[1].trim();
                    continue;
                }
                if(paramItem[0].trim().compareToIgnoreCase("timeout") == 0)
                {
                    try
                    {
                        timeout = Integer.parseInt(paramItem[1].trim());
                    }
                    catch(Exception e)
                    {
                        // A non-numeric timeout falls back to -1, the same as leaving it out.
                        timeout = -1;
                    }
                    continue;
                }
                if(paramItem[0].trim().compareToIgnoreCase("configvername") == 0)
                    configVerName = paramItem[1].trim();
            }
        }

        // Without driver, url and username no connection is opened: the whole string becomes the
        // module id. Example: a clone, which already shares an appender, given "12345" gets module
        // id 12345 and returns true, while a fresh object returns false.
        if(driver != "" && URL != "" && user != "")
            try
            {
                jdbcAppender = new JDBCAppender(driver, URL, user, password, timeout);
            }
            catch(Exception e)
            {
                // A failed connection leaves any earlier appender in place but reports false.
                logger.error(e);
                return false;
            }
        else
            configVerName = connectInfo;
        if(jdbcAppender == null)
            return false;
        else
            return true;
    }

    public int loadConfig()
    {
        // The table is not cleared first, so keys from an earlier load stay unless overwritten.
        QueryResult rs = null;
        int ret = 0;
        // Item keys join section name and item key with a dot, e.g. section db and item port give
        // db.port, and are lowercased before storing.
        String sql = "SELECT CONCAT(CONCAT(D.NAME, '.'), E.ITEM_KEY) AS ITEM_KEY, E.ITEM_VALUE AS ITEM_VALUE " + " FROM PROV_CONFIG_MODULES B,  PROV_CONFIG_SECTIONS D,  PROV_CONFIG_ITEMS E " + " WHERE B.CONFIG_ID = D.CONFIG_ID " + " AND D.ID = E.SECTION_ID " + " AND B.ID = '" + escapeSql(configVerName) + "'";
        String ptSql = "SELECT A.ID, B.PARAM_NAME, A.PARAM_VALUE, B.DEFAULT_PARAM_VALUE " + " FROM PROV_CONFIG_DEFAULT_PARAMS A, PROV_PARAM_CODE B " + " WHERE A.PARAM_CODE = B.PARAM_CODE AND A.MODULE_ID= '" + escapeSql(configVerName) + "'";
        String nameSql = "SELECT C.CONFIG_NAME,C.CONFIG_TYPE,C.COMMENTS " + " FROM PROV_CONFIG_MODULES B, PROV_CONFIG C " + " WHERE B.CONFIG_ID= C.CONFIG_ID AND B.ID ='" + escapeSql(configVerName) + "'";
        try
        {
            rs = jdbcAppender.queryService(sql);
            if(rs != null)
            {
                for(int i = 0; i < rs.getRecordCount(); i++)
                    if(rs.getString(i, 0) != null && rs.getString(i, 1) != null)
                    {
                        // Rows with a null key or value are skipped.
                        configInfo.put(rs.getString(i, 0).toLowerCase(), rs.getString(i, 1));
                        ret++;
                    }

            }
            rs = jdbcAppender.queryService(nameSql);
            if(rs != null && rs.getRecordCount() > 0)
            {
                String configName = "";
                String configType = "";
                String configComments = "";
                if(rs.getString(0, "CONFIG_NAME") != null)
                    configName = rs.getString(0, "CONFIG_NAME");
                if(rs.getString(0, "CONFIG_TYPE") != null)
                    configType = rs.getString(0, "CONFIG_TYPE");
                if(rs.getString(0, "COMMENTS") != null)
                    configComments = rs.getString(0, "COMMENTS");
                // These three keys keep upper case and have no dot, so the prefix overload copies
                // them unchanged; together they count as one in ret.
                configInfo.put("CONFIG_NAME", configName);
                configInfo.put("CONFIG_TYPE", configType);
                configInfo.put("CONFIG_COMMENTS", configComments);
                ret++;
            }
            rs = jdbcAppender.queryService(ptSql);
            if(rs != null)
            {
                for(int i = 0; i < rs.getRecordCount(); i++)
                    if(rs.getString(i, 1) != null)
                    {
                        // 参数值为空时取默认值
                        String itemValue = rs.getString(i, 2);
                        String itemDefValue = rs.getString(i, 3);
                        // Example: a blank PARAM_VALUE with DEFAULT_PARAM_VALUE 30 stores 30; if
                        // both are blank the parameter is left out. Loaded after the section
                        // items, these replace any item with the same lowercased key.
                        if(itemValue == null || itemValue.trim().length() == 0)
                            itemValue = itemDefValue;
                        if(itemValue != null && itemValue.trim().length() > 0)
                        {
                            configInfo.put(rs.getString(i, 1).toLowerCase(), itemValue);
                            ret++;
                        }
                    }

            }
            // Only the main module gathers the lists; NE first, and getNeList also writes to the
            // module table.
            if(configModuleType == DefineData.MAIN_MODULE_TYPE)
            {
                getNeList();
                getAccessList();
            }
            return ret;
        }
        catch(Exception e)
        {
            logger.error(e);
            // Any failure, including exceptions rethrown by the list loaders, empties the whole
            // table and reports 0.
            configInfo.clear();
            return 0;
        }
    }

    private void getAccessList()
        throws Exception
    {
        String sql = "SELECT A.ID, A.NAME, A.CONFIG_ID, B.CONFIG_NAME  FROM PROV_CONFIG_MODULES A, PROV_CONFIG B  WHERE A.CONFIG_TYPE = 2 AND A.ENABLE = 1 AND A.CONFIG_ID = B.CONFIG_ID \r\n";
        QueryResult rs = null;
        try
        {
            rs = jdbcAppender.queryService(sql);
            if(rs == null)
                return;
            for(int i = 0; i < rs.getRecordCount(); i++)
            {
                String ACCESS_NAME = "";
                String CONFIG_NAME = "";
                // Rows without an ID are skipped; each access module adds three keys under
                // da.<id>., whose suffixes keep their upper case.
                String ACCESS_ID = rs.getString(i, "ID");
                if(ACCESS_ID == null)
                    continue;
                if(rs.getString(i, "NAME") != null)
                    ACCESS_NAME = rs.getString(i, "NAME");
                if(rs.getString(i, "CONFIG_NAME") != null)
                    CONFIG_NAME = rs.getString(i, "CONFIG_NAME");
                configInfo.put("da." + ACCESS_ID + ".ACCESS_ID", ACCESS_ID);
                configInfo.put("da." + ACCESS_ID + ".NAME", ACCESS_NAME);
                configInfo.put("da." + ACCESS_ID + ".CONFIG_NAME", CONFIG_NAME);
            }
        }
        catch(Exception e)
        {
            logger.error(e);
            throw e;
        }

    }

    // 同步网元到配置模块表,停用不再存在的网元后加载其余启用的网元
    private void getNeList()
        throws Exception
    {
        String neList = "";
        // The left join gives one row per NE parameter, or one row with null parameter columns for
        // an NE with none; ordering by NE id groups these rows so the NE-level keys are written
        // once per NE.
        String sql = "SELECT A.WS_ID, B.NE_ID, B.NE_NAME, C.PARAM_ID, C.DEFAULT_VALUE, D.PARAM_NAME, E.NE_VER_NAME \r\n FROM OM_AUTO_WS A INNER JOIN OM_NE B ON A.NE_ID = B.NE_ID \r\n LEFT JOIN(OM_NE_PARAM_INST C INNER JOIN OM_NE_VER_PARAM D ON C.PARAM_ID = D.PARAM_ID) \r\n ON B.NE_ID = C.NE_ID \r\n INNER JOIN OM_NE_VER E ON B.NE_TYPE = E.NE_TYPE AND B.NE_VER = E.NE_VER \r\n WHERE 1 = 1 \r\n";
        QueryResult rs = null;
        String preNeId = "";
        // A ws_ids value loaded earlier by loadConfig limits the NEs to those workstation ids,
        // quoted by quoteList.
        if(configInfo.containsKey("ws_ids"))
            sql = sql + " AND A.WS_ID IN ( " + quoteList(String.valueOf(configInfo.get("ws_ids"))) + ") \r\n" + " ORDER BY A.NE_ID ";
        else
            sql = sql + " ORDER BY A.NE_ID ";
        try
        {
            rs = jdbcAppender.queryService(sql);
            if(rs != null)
            {
                for(int i = 0; i < rs.getRecordCount(); i++)
                {
                    String NE_NAME = "";
                    String NE_VER_NAME = "";
                    String NE_ID = rs.getString(i, "NE_ID");
                    if(NE_ID != null)
                    {
                        if(!preNeId.equals(NE_ID))
                        {
                            preNeId = NE_ID;
                            if(rs.getString(i, "NE_NAME") != null)
                                NE_NAME = rs.getString(i, "NE_NAME");
                            if(rs.getString(i, "NE_VER_NAME") != null)
                                NE_VER_NAME = rs.getString(i, "NE_VER_NAME");
                            // An NE whose version name does not resolve is left out of neList; on
                            // later rows of the same NE the header block is skipped and only
                            // parameter keys are written.
                            if(!setProvTable(preNeId, NE_NAME, NE_VER_NAME))
                                continue;
                            // Ids collect with a trailing comma, which is cut off before the list
                            // is used.
                            neList = neList + preNeId + ",";
                            configInfo.put("nes." + preNeId + ".NE_ID", preNeId);
                            configInfo.put("nes." + preNeId + ".NE_NAME", NE_NAME);
                            configInfo.put("nes." + preNeId + ".NE_VER_NAME", NE_VER_NAME);
                            if(rs.getString(i, "WS_ID") != null)
                                configInfo.put("nes." + preNeId + ".WS_ID", rs.getString(i, "WS_ID"));
                        }
                        if(rs.getString(i, "PARAM_ID") != null && rs.getString(i, "PARAM_ID") != "" && rs.getString(i, "PARAM_NAME") != null && rs.getString(i, "DEFAULT_VALUE") != null)
                            configInfo.put("nes." + preNeId + "." + rs.getString(i, "PARAM_NAME"), rs.getString(i, "DEFAULT_VALUE"));
                    }
                }

            }
            // Type 3 rows not marked reserved and not in neList are the NEs no longer found and
            // get disabled; with an empty neList every such row is disabled.
            sql = "SELECT ID FROM PROV_CONFIG_MODULES  WHERE CONFIG_TYPE = 3  AND (RESERVED IS NULL OR RESERVED= 'N') ";
            if(neList.length() > 1)
            {
                neList = neList.substring(0, neList.length() - 1);
                sql = sql + " AND ID NOT IN ( " + quoteList(neList) + " )";
            }
            String deleteNeList = "";
            rs = jdbcAppender.queryService(sql);
            if(rs != null && rs.getRecordCount() > 0)
            {
                for(int i = 0; i < rs.getRecordCount(); i++)
                    deleteNeList = deleteNeList + rs.getString(i, 0) + ",";

            }
            if(deleteNeList.length() > 1)
                disableProvNes(deleteNeList.substring(0, deleteNeList.length() - 1));
            // Then enabled NE modules not handled above, such as reserved rows the disable step
            // skips, still get nes.<id>. keys.
            getNeList(neList);
        }
        catch(Exception e)
        {
            logger.error(e);
            throw e;
        }
    }

    private void getNeList(String neExceptList)
        throws Exception
    {
        String sql = "SELECT A.ID, A.NAME, A.CONFIG_ID, B.CONFIG_NAME  FROM PROV_CONFIG_MODULES A, PROV_CONFIG B  WHERE A.CONFIG_TYPE = 3 AND A.ENABLE = 1 AND A.CONFIG_ID = B.CONFIG_ID \r\n";
        QueryResult rs = null;
        if(neExceptList != null && neExceptList.trim().length() > 0)
            sql = sql + " AND A.ID NOT IN ( " + quoteList(neExceptList) + " )";
        try
        {
            rs = jdbcAppender.queryService(sql);
            if(rs == null)
                return;
            for(int i = 0; i < rs.getRecordCount(); i++)
            {
                String NE_NAME = "";
                String NE_VER_NAME = "";
                String NE_ID = rs.getString(i, "ID");
                if(NE_ID == null)
                    continue;
                if(rs.getString(i, "NAME") != null)
                    NE_NAME = rs.getString(i, "NAME");
                if(rs.getString(i, "CONFIG_NAME") != null)
                    NE_VER_NAME = rs.getString(i, "CONFIG_NAME");
                configInfo.put("nes." + NE_ID + ".NE_ID", NE_ID);
                configInfo.put("nes." + NE_ID + ".NE_NAME", NE_NAME);
                configInfo.put("nes." + NE_ID + ".NE_VER_NAME", NE_VER_NAME);
            }
        }
        catch(Exception e)
        {
            logger.error(e);
            throw e;
        }

    }

    public boolean setProvTable(String NE_ID, String NE_NAME, String NE_VER_NAME)
    {
        QueryResult rs = null;
        try
        {
            // Resolves the version name to a CONFIG_ID, then updates the module row if its id
            // exists or inserts one, enabled with type 3.
            String sql = "SELECT CONFIG_ID FROM PROV_CONFIG WHERE CONFIG_NAME = '" + escapeSql(NE_VER_NAME) + "'";
            rs = jdbcAppender.queryService(sql);
            if(rs == null)
            {
                logger.warn("The NE_VER_NAME is not exist. NE_VER_NAME=" + NE_VER_NAME);
                return false;
            }
            String NE_VER_ID = rs.getString(0, 0);
            // A blank CONFIG_ID counts as not found; a null one throws inside the try and also
            // yields false.
            if(NE_VER_ID.trim().length() <= 0)
            {
                logger.warn("The NE_VER_NAME is not exist. NE_VER_NAME=" + NE_VER_NAME);
                return false;
            }
            sql = "SELECT ID FROM PROV_CONFIG_MODULES WHERE ID = '" + escapeSql(NE_ID) + "'";
            rs = jdbcAppender.queryService(sql);
            if(rs != null && rs.getRecordCount() > 0 && rs.getString(0, 0) != null)
                sql = "UPDATE PROV_CONFIG_MODULES SET NAME= '" + escapeSql(NE_NAME) + "', CONFIG_ID = '" + escapeSql(NE_VER_ID) + "', CONFIG_TYPE = 3, ENABLE = 1 " + "WHERE ID= '" + escapeSql(NE_ID) + "'";
            else
                sql = "INSERT INTO PROV_CONFIG_MODULES(ID,NAME,CONFIG_ID,CONFIG_TYPE,ENABLE)VALUES( '" + escapeSql(NE_ID) + "' , '" + escapeSql(NE_NAME) + "'" + " , '" + escapeSql(NE_VER_ID) + "','3', '1')";
            jdbcAppender.updateService(sql);
        }
        catch(Exception e)
        {
            logger.error(e);
            return false;
        }
        return true;
    }

    // 转义SQL字符串常量中的单引号
    private static String escapeSql(String value)
    {
        // Doubling each quote keeps a value inside one SQL string literal: it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    // 将逗号分隔的列表转为SQL字符串常量列表
    private static String quoteList(String list)
    {
        // Example: "a, b" becomes 'a','b' with each item trimmed and escaped; an empty string
        // still yields one empty item, ''.
        String items[] = list.split(",");
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < items.length; i++)
        {
            if(i > 0)
                sb.append(",");
            sb.append("'").append(escapeSql(items[i].trim())).append("'");
        }
        return sb.toString();
    }

    public void disableProvNes(String disableNeList)
        throws Exception
    {
        try
        {
            // Rows are disabled rather than deleted, so their settings stay in the table.
            String sql = " UPDATE PROV_CONFIG_MODULES SET ENABLE='0' WHERE ID IN ( " + quoteList(disableNeList) + " )";
            jdbcAppender.updateService(sql);
        }
        catch(Exception e)
        {
            logger.error(e);
            throw e;
        }
    }

    public int setConfigParams(InteriorParams ip)
    {
        int ret = 0;
        String varKey = "";
        Enumeration varEnum = configInfo.keys();
        // Returns the number of keys copied.
        for(; varEnum.hasMoreElements(); ret++)
        {
            varKey = (String)varEnum.nextElement();
            ip.setConfig(varKey, (String)configInfo.get(varKey));
        }

        return ret;
    }

    public int setConfigParams(InteriorParams ip, String prefix)
    {
        int ret = 0;
        String varKey = "";
        String matchedPrefix = "";
        Enumeration varEnum = configInfo.keys();
        while(varEnum.hasMoreElements())
        {
            varKey = (String)varEnum.nextElement();
            // Undotted keys such as CONFIG_NAME are copied as is and are not counted.
            if(varKey.indexOf(".") < 0)
            {
                ip.setConfig(varKey, (String)configInfo.get(varKey));
                continue;
            }
            matchedPrefix = prefix.toLowerCase();
            if(varKey.toLowerCase().indexOf(matchedPrefix) != 0)
            {
                matchedPrefix = "vars";
                if(varKey.toLowerCase().indexOf("vars") != 0)
                    continue;
            }
            // Example: prefix nes.1001 with key nes.1001.NE_NAME gives NE_NAME, while key
            // nes.10010.NE_NAME is skipped because the character after the prefix is not a dot.
            if(varKey.length() != matchedPrefix.length() && varKey.charAt(matchedPrefix.length()) != '.')
                continue;
            String subKey = varKey.substring(matchedPrefix.length()).trim();
            // A vars key yields to a name already in ip.ConfigParams; if nothing follows the
            // prefix, the full key is set instead.
            if(subKey.length() > 1 && !(matchedPrefix.equals("vars") && ip.ConfigParams.containsKey(subKey.substring(1))))
                ip.setConfig(subKey.substring(1), (String)configInfo.get(varKey));
            else
                ip.setConfig(varKey, (String)configInfo.get(varKey));
            ret++;
        }

        return ret;
    }

    public Object clone()
    {
        cvBSConfig bc = new cvBSConfig();
        // The clone shares the appender but not the table, module id or module type, so it needs
        // InitConfig with a module id and then loadConfig.
        bc.jdbcAppender = jdbcAppender;
        return bc;
    }

    public boolean setConfigModuleID(int moduleType)
    {
        if(moduleType >= DefineData.MAIN_MODULE_TYPE && moduleType <= DefineData.NE_MODULE_TYPE)
        {
            // loadConfig checks this value to decide whether to run the NE and access list
            // queries.
            configModuleType = moduleType;
            return true;
        }
        return false;
    }

    private JDBCAppender jdbcAppender;
    /**
     * Module id matched against B.ID and MODULE_ID in loadConfig; InitConfig sets it from
     * configvername or the whole string.
     */
    private String configVerName;
    private Hashtable configInfo;
    protected int configModuleType;
    private static Logger logger = Logger.getLogger(JDBCAppender.class);

}
