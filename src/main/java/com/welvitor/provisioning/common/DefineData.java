/*
 * Shared constants: the version number and string, with VERSIONID also serving as the
 * serialVersionUID of InteriorParams; the platform file separator; quote, separator and whitespace
 * character sets; configuration section prefixes and type names; and codes for the main, access
 * and NE module types.
 */
package com.welvitor.provisioning.common;

public final class DefineData {
	
	public static final long VERSIONID         = 7000001;
	public static final String VERSION         = "7.00.00.01";	
	public static final String DIR_SEPA        = System.getProperty("file.separator"); //目录分隔符
	
	public static final String QUOTECHARS      = "'\""; //引号定义
	public static final String SEPCHARS        = " :,;|=\t\r\n"; //字符串分隔符
	public static final String SPACECHARS      = " \t\r\n"; //空格字符串	
	
	public static final String ACCESS_SEC      = "da."; //接入操作配置段
	public static final String AS_TYPE         = "ACCESS_CONFIG";
	public static final String NE_SEC          = "nes."; //网元配置段
	public static final String NE_TYPE         = "NE_CONFIG";
	public static final String DB_SQLS		   = "DBSQLS."; //数据库SQL配置段
	
	public static final int MAIN_MODULE_TYPE    = 1;
	public static final int ACCESS_MODULE_TYPE  = 2;
	public static final int NE_MODULE_TYPE      = 3;
}
