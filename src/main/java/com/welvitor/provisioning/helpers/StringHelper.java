/*
 * String helpers for padding, stripping character sets, splitting, date formatting, byte-based
 * substrings, hex display, control-character checks and flattening a Map into key=value text.
 * Every method is static, and the class holds only two constants.
 */
package com.welvitor.provisioning.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//字符串相关操作
public class StringHelper	{
	public static final String DIR_SEPA = System.getProperty("file.separator");
	public static final String StringEmpty = "";
	
    // 复制串(ch,len)
    public static String fillString(char ch,int len){
		StringBuffer sb = new StringBuffer("");
		for (int index = 0; index < len; index++) {		        
		     sb.append(ch);
		}
		return sb.toString();
    }

    // 左补齐
	public static String padLeft(String value,int wideth,char ch) {
		// Pads only and never truncates: padLeft("7", 3, '0') gives "007", and a longer value
		// comes back unchanged.
		StringBuffer sb = new StringBuffer(value);
		while(sb.length() < wideth) {
			sb.insert(0,ch);
		}
		return sb.toString();
	}	
	
	// 右补齐
	public static String padRight(String value,int wideth,char ch) {
		StringBuffer sb = new StringBuffer(value);
		while(sb.length() < wideth) {
			sb.append(ch);
		}
		return sb.toString();		
	}
	
	// 左去字符
	public static String lDelete(String v,String s){
		StringBuffer sb = new StringBuffer(v);
		
		// s is a set of characters to strip, so lDelete("0012", "0") gives "12"; rDelete works the
		// same way from the end.
		while (sb.length() > 0 && s.indexOf(sb.charAt(0)) >= 0)
			sb.delete(0,1);
		return sb.toString();
	}
	
	// 右去字符
	public static String rDelete(String v,String s){
		StringBuffer sb = new StringBuffer(v);
		
		while (sb.length() > 0 && s.indexOf(sb.charAt(sb.length() - 1)) >= 0)
			sb.delete(sb.length() - 1,sb.length());
		return sb.toString();
	}
	
	// Split Strings
	public static String[] splits(String input,String delimiters) {
		// delimiters goes inside a regex character class, so characters such as ']', '^' or
		// backslash need escaping. A leading delimiter yields an empty first element.
		Pattern p = Pattern.compile("[" + delimiters + "]+");
		return p.split(input);
	}
	
	// 格式化日期
	public static String formatDate(Date date,String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		return sdf.format(date);
	}
	
	// 取字节流
	public static String copy(String value,int idx,int len){
		String s="";
		byte[] bs;
		
		if(value==null)
			return s;
		
		// Only idx is checked; idx + len beyond the byte length gives the bytes from idx on.
		if(idx >= value.getBytes().length)
			return s;
		
		bs=new byte[Math.min(len, value.getBytes().length - idx)];
		System.arraycopy(value.getBytes(),idx,bs,0,bs.length);
		s=new String(bs);
		return s;
	}
	
	// 16进制显示的bytes数组
	public static String getHexStringFromByte(byte[] bytes){	
		String result="", tmpStr = "";
		if(bytes == null)
			return result;	
		for(int i=0;i<bytes.length;i++){
			// 0xff & keeps a negative byte from printing as ffffffff, so -1 gives "ff" and 10
			// gives "0a".
			tmpStr = Integer.toHexString(0xff&bytes[i]);
			if(tmpStr.length()<2){
				tmpStr = "0" + tmpStr;
			}
				
			result+=tmpStr;
		}
		return result;
	}
	
	// 判断是否包含控制字符(0-31)
    // 如果包含则返回true
	public static boolean haveInvalidCharInString(String targetString)	{
		try	{
			// Any character from 0x00 to 0x1F, such as tab or newline, makes the result true. An
			// exception, such as from null input, also returns true.
			String regEx = "[\\x00-\\x1f]|\\s*$/g";
			// 编译正则表达式
			Pattern pattern = Pattern.compile(regEx);
	        Matcher matcher = pattern.matcher(targetString);
			
	        if (matcher.find())
	        {
	            return true;
	        }
	        else
	        {
	        	return false;
	        }
		}
		catch (Exception e) {
			return true;
		}
	}
	
	// Map to String
	public static String MaptoString(Map map, String separator) {
		String result = "";
		char[] quotedChars="\"' ,;|\t\r\n:".toCharArray();
	
		if (map == null)
			return result;
	
		String v = "";
		for (Iterator iter = map.entrySet().iterator();iter.hasNext();) {
			String key = ((Map.Entry<String,String>)iter.next()).getKey();
			if (key.length() == 0)
				continue;
			if (key.charAt(0) == '_')
				continue;
			String k = key + "=";
			// Concatenation turns a null value into "null".
			v = "" + map.get(key);
			for (int i = 0; i < quotedChars.length; i++) {
				if (v.indexOf(quotedChars[i] + "") >=0) {
					String escaped = v.replaceAll("\"", "\"\"");
					v = "\"" + escaped + "\"";
					break;
				}
			}

			v =  k.toUpperCase() +v;
			if (result.length() <= 0)
				result = v;
			else
				result =result + separator + v;
		}
	
		return result;
	}
}
