package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.helpers.CommonHelper;

import java.util.Hashtable;

public class StepNodeValidation {

	/**
	 * Access has been achieved (custom)
	 * 
	 * @return false
	 */
	public boolean isFalse() {
		return false;
	}

	/**
	 * Access has been achieved (custom)
	 * 
	 * @return true
	 */
	public boolean isTrue() {
		return true;
	}

	/**
	 * According to the situation of the current parameter value for boolean 
	 * assignment, if the value = "true" or "Non-zero integer" then true or false
	 * 
	 * @param backParams
	 *            Configuration parameters
	 * @param param_name
	 *            Parameter variables
	 * 
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public boolean paramValueIsTrue(Hashtable backParams, String param_name) {
		if (backParams == null)
			return false;
		if (param_name == null)
			return false;
		// The key is lower-cased before lookup, so the table must hold lower-case keys.
		if (!backParams.containsKey(param_name.toLowerCase()))
			return false;
		try {
			// The value is trimmed and lower-cased, so " TRUE " and "-3" count as true while "0"
			// and "yes" do not.
			String param_name_val = String.valueOf(
					backParams.get(param_name.toLowerCase())).trim()
					.toLowerCase();
			if ("true".equals(param_name_val)
					|| (CommonHelper.isInt(param_name_val) && !"0".equals(param_name_val)))
				return true;
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Checks whether the current parameter value equals the given value
	 * 
	 * @param backParams
	 *            Configuration parameters
	 * @param param_name
	 *            Parameter variables
	 * @param check_value
	 *            Expected value
	 * 
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public boolean paramValueCheck(Hashtable backParams, String param_name,
			String check_value) {

		if (backParams == null)
			return false;
		if (param_name == null)
			return false;
		// The lookup is case-folded, but the comparison below is exact and case-sensitive.
		if (!backParams.containsKey(param_name.toLowerCase()))
			return false;
		try {
			// A null stored value is compared as the text "null". A null check_value throws and is
			// caught as false.
			if (( String.valueOf(backParams.get(param_name.toLowerCase()))).compareTo(check_value) ==0)
				return true;
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

}
