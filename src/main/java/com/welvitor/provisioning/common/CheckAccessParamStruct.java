/*
 * Holds the validation rules for one access parameter: a type code from AccessParamType, a
 * mandatory flag, min and max bounds and a default value. setParamStructAttribute fills these from
 * case-insensitive attribute/value text pairs, and checkParamValue tests a value against them. The
 * default is converted according to the type in force when it is set, so TYPE must be applied
 * before DEFAULT or the default is converted as a STRING. For STRING and NUMBERSTR the bounds
 * limit the text length; for NUMBER they limit the numeric value.
 */
package com.welvitor.provisioning.common;

import java.text.SimpleDateFormat;

public class CheckAccessParamStruct {
	private String paramName;
	private int paramType;
	private boolean paramMandatory;
	private int paramMinValue;
	private int paramMaxValue;
	private Object defaultValue;
	
	public CheckAccessParamStruct() {		
		// Defaults are STRING type and optional, with bounds at the int extremes so any length or
		// value passes until MIN or MAX is set.
		paramType = AccessParamType.STRING;
		paramMandatory = false;
		paramMinValue = Integer.MIN_VALUE;
		paramMaxValue = Integer.MAX_VALUE;
	}
	//参数默认值
	public Object getDefaultValue() {
		return defaultValue;
	}	
	
	public void setDefaultValue(Object defaultValue) {		
		if( paramType == AccessParamType.STRING ){  //字符串型
			this.defaultValue = String.valueOf(defaultValue);
		}else if( paramType == AccessParamType.NUMBER ){ //数字型
			try{
				// Text such as "12" becomes Long 12; "1.5" or "abc" fails to parse and leaves no
				// default.
				this.defaultValue = new Long(Long.parseLong(String.valueOf(defaultValue)));
			}catch( Exception e ){				
				this.defaultValue = null;
			}	
		}else if( paramType == AccessParamType.NUMBERSTR ){//数字字符串型
			if( isNumberString(String.valueOf(defaultValue)) ) 
				this.defaultValue = String.valueOf(defaultValue);
			else
				this.defaultValue = null;
		}else if( paramType == AccessParamType.BOOLEAN ){  //布尔型
			String strTemp = String.valueOf(defaultValue);
			// Y, 1 or true in any case give "Y"; every other value, including a null default,
			// gives "N".
			if( strTemp.compareToIgnoreCase("Y") == 0 
					|| strTemp.compareToIgnoreCase("1") == 0 
					|| strTemp.compareToIgnoreCase("true") == 0 ){	
				this.defaultValue = "Y";
			}else{
				this.defaultValue = "N";
			}			
		}else if( paramType == AccessParamType.DATETIME ){  //日期时间型
			String strTemp = String.valueOf(defaultValue);
			try{
				// A SimpleDateFormat built with no pattern uses the locale's default format, and a
				// failed parse leaves no default.
				java.text.SimpleDateFormat sdf = new SimpleDateFormat();
				this.defaultValue = sdf.parse(strTemp);
			}catch( Exception e ){
				this.defaultValue = null;
			}
		}else{
			this.defaultValue = null;
		}
	}			
	
	public boolean isParamMandatory() {
		return paramMandatory;
	}
	public void setParamMandatory(boolean paramMandatory) {
		this.paramMandatory = paramMandatory;
	}
	public int getParamMaxValue() {
		return paramMaxValue;
	}
	public void setParamMaxValue(int paramMaxValue) {
		this.paramMaxValue = paramMaxValue;
	}
	public int getParamMinValue() {
		return paramMinValue;
	}
	public void setParamMinValue(int paramMinValue) {
		this.paramMinValue = paramMinValue;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public int getParamType() {
		return paramType;
	}
	public void setParamType(int paramType) {
		// Codes outside 1 to 5, such as 0 or 6, fall back to STRING.
		if( paramType <= AccessParamType.BEGIN 
				|| paramType >= AccessParamType.END )
			paramType = AccessParamType.STRING;
				
		this.paramType = paramType;
	}
	
	/**
	 * True only for non-empty trimmed text made entirely of ASCII digits, so "-5" and "1.0" are
	 * rejected.
	 */
	public boolean isNumberString( String strTemp ){
		if( strTemp == null || strTemp.trim().length() == 0 )
			return false;
		strTemp = strTemp.trim();
		
		for( int i=0; i<strTemp.length(); i++ ){
			if( strTemp.charAt(i) < '0' || strTemp.charAt(i) > '9' )
				return false;
		}		
		return true;
	}
	
	/**
	 * Returns false only for an unrecognised attribute name; a known name with an unusable value
	 * still returns true after falling back to a default setting.
	 */
	public boolean setParamStructAttribute( String attri, String value ){

		if( attri.compareToIgnoreCase("TYPE") == 0 ){
		    try{
			    this.setParamType(Integer.parseInt(value));
		    }catch( Exception e ){
			    this.setParamType(AccessParamType.STRING);	
		    }
		}else if( attri.compareToIgnoreCase("Mandatory") == 0 ){
			if( value.compareToIgnoreCase("Y") == 0 
					|| value.compareToIgnoreCase("1") == 0 
					|| value.compareToIgnoreCase("true") == 0 ){
				this.setParamMandatory(true);			
			}else{
				this.setParamMandatory(false);					
			}
		}else if( attri.compareToIgnoreCase("MIN") == 0 ){
		    try{
		    	this.setParamMinValue(Integer.parseInt(value));
		    }catch( Exception e ){
		    	this.setParamMinValue(Integer.MIN_VALUE);	
		    }
		}else if( attri.compareToIgnoreCase("MAX") == 0 ){
            try{
		    	this.setParamMaxValue(Integer.parseInt(value));
		    }catch( Exception e ){
		    	this.setParamMaxValue(Integer.MAX_VALUE);	
		    }			
		}else if( attri.compareToIgnoreCase("DEFAULT") == 0 ){   //默认值
			this.setDefaultValue(value);
		}else{
			return false;
		}
				
		return true;
	}
	//检查参数值是否有效
	public boolean checkParamValue( Object paramValue ){
				
        // Every type is checked on the value's text form, and bounds are inclusive: with MIN 2 and
        // MAX 4, "abc" passes and "abcde" fails. The mandatory flag is not consulted here.
        String strValue = String.valueOf(paramValue);
		    	
		if( paramType == AccessParamType.STRING ){     //字符串型
			try{
				if( strValue.length() < paramMinValue 
					|| strValue.length() > paramMaxValue )
					return false;
			}catch( Exception e ){
				return false;
			}		        
		}else if( paramType == AccessParamType.NUMBER ){  //数字型
			try{
				// The long is compared with the int bounds, so "10" fails when MAX is 5, and
				// non-numeric text fails.
				long lTemp = Long.parseLong(strValue);
				if( lTemp < paramMinValue 
					|| lTemp > paramMaxValue )
					return false;
			}catch( Exception e ){
				return false;
			}
		}else if( paramType == AccessParamType.NUMBERSTR ){ //数字字符串型
			if( !isNumberString(strValue) )
				return false;
			
			if( strValue.length() < paramMinValue 
				|| strValue.length() > paramMaxValue )
				return false;
		}else if( paramType == AccessParamType.BOOLEAN ){   //布尔型
			if(  strValue.compareToIgnoreCase("Y") != 0
					&& strValue.compareToIgnoreCase("N") != 0
					&& strValue.compareToIgnoreCase("0") != 0
					&& strValue.compareToIgnoreCase("1") != 0
					&& strValue.compareToIgnoreCase("true") != 0
					&& strValue.compareToIgnoreCase("false") != 0 )
				return false;			
		}else if( paramType == AccessParamType.DATETIME ){  //日期时间型
			try{
				java.text.SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.parse(strValue);
			}catch( Exception e ){
				return false;
			}
		}
		
		return true;
	}
	
}
