/*
 * Adds a dictionary conversion, registered as type code 20001 under the name _formate_qos, that
 * picks a QoS value from loopValues. The lookup key is built from the current upstream and
 * downstream rates in replaceValues. Other type codes go to the base Dictionary conversion.
 */
package com.welvitor.provisioning.dictionarys;

import com.welvitor.provisioning.provcore.Dictionary;

import java.util.Hashtable;

// 自定义字典(GHLR)
public class DictionaryGHLR extends Dictionary {

    public boolean init() {
        registerDictType("_formate_qos", 20001L);
        return super.init();
    }

    // 转换类型
    protected Object doTrans(String dictName, String parentName, String codeKey,
                             String codeItem, int dictType,
                             Hashtable replaceValues, Hashtable loopValues) {
        String value;
        switch (dictType) {
            case 20001: // _formate_qos
                //get upstream_rate+downstream_rate, then get its value
                value=(replaceValues.get("upstream_rate") + "+" + replaceValues.get("downstream_rate")).replaceAll(" ", "").toLowerCase();
                // An exact key match wins, then the "_else" entry, then the fallback below.
                if(loopValues.containsKey(value)){
                    return loopValues.get(value);
                }else if(loopValues.containsKey("_else")){
                    return loopValues.get("_else");
                }else{
	                // The key is a bare "+" only when both rates are present and are empty or made
	                // only of spaces. In that case vars.gprs_qos is returned, and any other
	                // unmatched key gives null.
	                if("+".equals(value)){
	                	return replaceValues.get("vars.gprs_qos");
	                }else{
	                	return null;
	                }
                }
        }

        // 默认转换类型
        return super.doTrans(dictName, parentName, codeKey, codeItem, dictType, replaceValues, loopValues);
    
    }

}
