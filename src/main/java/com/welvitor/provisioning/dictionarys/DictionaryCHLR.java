/*
 * Adds a dictionary conversion that turns a delimited list of hex numbers into a count-prefixed
 * byte array. init registers it as type code 10001 under the name LAINumber before the base init
 * runs. Every other type code is passed to the base Dictionary conversion.
 */
package com.welvitor.provisioning.dictionarys;

import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.provcore.Dictionary;

import java.util.Hashtable;

// 自定义字典(CHLR)
public class DictionaryCHLR extends Dictionary {

    public boolean init() {
        registerDictType("LAINumber", 10001L);
        return super.init();
    }

    // 转换类型
    protected Object doTrans(String dictName, String parentName, String codeKey,
                             String codeItem, int dictType,
                             Hashtable replaceValues, Hashtable loopValues) {
        switch (dictType) {
            case 10001: // LAINumber
                // One count byte plus room for at most ten two-byte values.
                byte[] bs = new byte[21];
                int p, vv;

                String[] vs = CommonHelper.splitStr(codeItem);
                p = 0;
                for (int i = 0; i < vs.length; i++) {
                    // The "$" prefix makes each item parse as hex, so "1a2b" gives 6699, stored
                    // high byte first as 0x1A then 0x2B. Only the low 16 bits survive the byte
                    // casts, and an unparsable item gives 0 and is skipped.
                    vv = CommonHelper.parseInt("$" + vs[i], 0);
                    if (vv > 0) {
                        // Slots follow the count p, so skipped zero or unparsable items leave no gap.
                        bs[1 + p * 2] = (byte) (vv / 256);
                        bs[1 + p * 2 + 1] = (byte) (vv % 256);
                        p++;
                        // Stopping at ten keeps the writes inside the 21-byte array.
                        if (p >= 10) break;
                    }
                }
                // The count goes in byte 0 after the loop, so fewer than ten values leave zero
                // bytes at the end.
                bs[0] = (byte) p;
                return bs;
        }

        // 默认转换类型
        return super.doTrans(dictName, parentName, codeKey, codeItem, dictType, replaceValues, loopValues);
    }

}
