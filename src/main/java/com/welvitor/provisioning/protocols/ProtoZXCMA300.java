/*
 * Frames, builds and decodes binary packets for one provisioning protocol, adding
 * protocol-specific steps around the generic template handling inherited from ProtocolPlugin.
 * Received bytes are framed by checkPkt or pickPkt. parseData then reads a little-endian result
 * code, stores it as "retn" and, on success, runs the command's "_sav" template and can copy
 * decoded subscriber fields back under renamed keys. Outgoing requests pass through fmtData, which
 * turns a service-area list into a fixed binary block and edits the service-option list before
 * delegating to the parent formatter. On the receive side a packet whose first two bytes read 9999
 * gets its own handling: an 8-byte frame, 1 from pickPkt and -1 from parseData.
 */
package com.welvitor.provisioning.protocols;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.TmplNode;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.provcore.DataFormatter;
import com.welvitor.provisioning.provcore.ProtocolPlugin;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Uses fmt and logger from ProtocolPlugin; fmt is the template set that parseData looks up by
 * lowercase command key.
 */
public class ProtoZXCMA300 extends ProtocolPlugin {

    /**
     * Adds no setup of its own; the result is whatever the parent's init returns.
     */
    public boolean init() {
        return super.init();
    }

    /** 检查完整的数据包。
     * @param pkt 数据包缓存对象
     * @param buf 接收到的数据
     * @return 完整数据包的尺寸, 0表示不完整
     */
    public int checkPkt(ByteArrayOutputStream pkt, byte[] buf) {
        // Null input is reported as incomplete (0) instead of throwing.
        if (pkt == null || buf == null) {
            return 0;
        } else if (buf.length < 8) {
            return 0;
        } else if (((buf[0] + 256) % 256) + 256 * ((buf[1] + 256) % 256) == 9999) {
            pkt.reset();
            pkt.write(buf, 0, 8);
            return pkt.size();
        }
        // Bytes 2-3 give the body length, low byte first. For example, buf[2]=0x10 and buf[3]=0x00
        // give 16, so a complete frame needs 24 bytes.
        int len = ((buf[2] + 256) % 256) + 256 * ((buf[3] + 256) % 256);
        // A zero length never completes a frame. A partial frame returns 0 without touching pkt,
        // so pkt keeps whatever it held before.
        if (len > 0 && buf.length >= len + 8) {
            pkt.reset();
            pkt.write(buf, 0, len + 8);
            return pkt.size();
        }
        return 0;
    }
    
    /** 修改业务选项集数组中增值业务。
     * @param servopt byte型的增值服务集合, servopt[0]是服务的个数
     * @param optcode 业务编号
     * @param isadd 为true时表示添加，否则删除
     * @return servopt[0]的值
     */
    public static int modifyOpt(byte[] servopt, int optcode, boolean isadd) {
        // Byte 0 of servopt holds the entry count, and each entry is two bytes, low first,
        // starting at offset 1, so entry i sits at 1+2i and 2+2i. n becomes the index of the
        // matching entry, or stays -1.
        int n = -1, code = -1;
        int ofs = 1;
        // The search stops at the stored count or at half the array length, whichever comes first.
        for (int i = 0; i < servopt[0] && i < servopt.length / 2; i++) {
            code = ((servopt[ofs + 2 * i] + 256) % 256) + 256 * ((servopt[ofs + 2 * i + 1] + 256) % 256);
            if (code == optcode) {
                n = i;
                break;
            }
        }
        if (n >= 0 && code == optcode) {// 存在此业务
            if (!isadd) { // 要求删除
                // Deletion lowers the count first, then moves every later entry one slot left so
                // the list stays packed.
                servopt[0]--;
                for (int i = n; i < servopt[0] && i < servopt.length / 2; i++) {
                    servopt[ofs + 2 * i] = servopt[ofs + 2 * i + 2];
                    servopt[ofs + 2 * i + 1] = servopt[ofs + 2 * i + 2 + 1];
                }
                // The slot freed at the new end is filled with 0xff 0xff rather than zeros. For
                // example, entries [5,6,7] with 6 deleted leave count 2, entries [5,7], and the
                // old third slot becomes 0xffff.
                servopt[ofs + 2 * servopt[0]] = (byte) 0xff;
                servopt[ofs + 2 * servopt[0] + 1] = (byte) 0xff;
            }
        } else { // 不存在此业务
            // Adding a code that is already present, or deleting one that is absent, leaves the
            // array unchanged.
            if (isadd) { // 要求添加
                // A new code is appended at the current end, low byte first, before the count is
                // raised; 261 is stored as 5 then 1.
                servopt[ofs + 2 * servopt[0]] = (byte) (optcode % 256);
                servopt[ofs + 2 * servopt[0] + 1] = (byte) (optcode / 256);
                servopt[0]++;
            }
        }
        // The count is a signed byte widened to int.
        return servopt[0];
    }

    /** 格式化数据包。
     * @param pkt 数据包缓存对象
     * @param cmd 命令名称
     * @param params 参数对象
     * @return 返回码, 0表示没找到格式化宏定义
     */
    public int fmtData(ByteArrayOutputStream pkt, String cmd, InteriorParams params) {
        // Without a buffer nothing is formatted and 0 is returned.
        if (pkt == null) {
            return 0;
        }
        // Only this command gets a service-area block: a string servarea_id is replaced by its
        // binary form under the upper-case key SERVAREA_ID before the parent formatter runs.
        if ("230145".equals(cmd)) {
            if (params.containsKey("servarea_id") && CommonHelper.isString(params.get("servarea_id"))) {
                params.put("SERVAREA_ID", setServiceArea(params.getStr("servarea_id"), params));
            }
        }
        Object servopt = params.get("tservoptlist");
        Object servopt_add = params.get("servopts_add");
        Object servopt_del = params.get("servopts_del");
        // The option list is rebuilt only when an add or delete list arrives as a string;
        // otherwise tservoptlist reaches the parent untouched.
        if (servopt_add instanceof String || servopt_del instanceof String) {
            // Without an existing byte array, a fresh zeroed buffer is used: count 0 plus room for
            // 40 two-byte entries. An existing array is edited in place.
            if (!(servopt instanceof byte[])) {
                servopt = new byte[1 + 40 * 2];
            }
            if (servopt_add != null && servopt_add instanceof String) {
                // Codes that parse to zero or below, including text that fails to parse (default
                // 0), are skipped.
                String[] servs = CommonHelper.splitStr((String) servopt_add);
                for (int i = 0; i < servs.length; i++) {
                    int n = CommonHelper.parseInt(servs[i], 0);
                    if (n > 0) {
                        modifyOpt((byte[]) servopt, n, true);
                    }
                }
            }
            // Deletions run after additions, so a code named in both lists ends up removed.
            if (servopt_del != null && servopt_del instanceof String) {
                String[] servs = CommonHelper.splitStr((String) servopt_del);
                for (int i = 0; i < servs.length; i++) {
                    int n = CommonHelper.parseInt(servs[i], 0);
                    if (n > 0) {
                        modifyOpt((byte[]) servopt, n, false);
                    }
                }
            }
            // The edited array is placed in params before the parent formatter runs on the same
            // params.
            params.put("tServOptList", servopt);
        }

        return super.fmtData(pkt, cmd, params);
    }

    /** 从数据包流中提取完整的数据包。
     * @param pkt 数据包对象
     * @param strm 接收到的数据
     * @param cmd 命令名称
     * @param params 参数对象
     * @return 1为9999包, 2为已提取数据包, 0为无效数据
     */
    public int pickPkt(ByteArrayOutputStream pkt, byte[] strm, String cmd, InteriorParams params) {
        // Unlike checkPkt, this takes the whole received chunk as one packet and never reads the
        // length field.
        if (pkt == null || strm == null || strm.length < 8) {
            return 0;
        }
        // pkt is cleared before any decision, so it holds nothing when the method returns 1 or 0.
        pkt.reset();
        if (((strm[0] + 256) % 256) + 256 * ((strm[1] + 256) % 256) == 9999) {
            return 1;
        }
        // Non-9999 input must be at least 10 bytes; an 8- or 9-byte chunk yields 0 with pkt empty.
        if (strm.length >= 10) {
            pkt.write(strm, 0, strm.length);
            return 2;
        }
        return 0;
    }

    /** 解析处理数据包。
     * @param pkt IP数据包
     * @param cmd 命令名称
     * @param params 参数对象
     * @return 1为正常, 0为错误包扔弃, -1为切断IP连接
     */
    public int parseData(byte[] pkt, String cmd, InteriorParams params) {
        // Null or too-short data is discarded with 0, and no retn is written.
        if (pkt == null || pkt.length < 8) {
            return 0;
        }

        int n = 0;
        // A 9999 header returns -1 before any result code is stored.
        if (((pkt[0] + 256) % 256) + 256 * ((pkt[1] + 256) % 256) == 9999) {
            return -1;
        } else if (pkt.length >= 11) {
            // 处理同步、异步数据包
            if (pkt[8] == (byte) 1) { // 同步请求包
                // Byte 8 equal to 1 counts as success, so retn becomes 0.
                n = 0;
            } else { // 出错的同步应答或异步包
                // Otherwise bytes 9-10 hold a little-endian code, and a zero there is forced to 1
                // so that any non-sync packet reports failure. For example, 0x2A 0x00 gives retn
                // 42, while 0x00 0x00 gives retn 1.
                n = ((pkt[9] + 256) % 256) + 256 * ((pkt[10] + 256) % 256);
                if (n == 0) {
                    n = 1;
                }
            }
        } else {
            // Non-9999 packets of 8 to 10 bytes are dropped here, because bytes 8-10 cannot all be
            // read.
            return 0;
        }

        // 返回code
        params.BackParams.put("retn", n + "");
        // Only a successful packet is mined for data; error packets still return 1 once retn is
        // stored.
        if (n == 0) {
            // Template keys are the command name plus a suffix, lowercased, so the case of the
            // command name does not matter.
            String _savkey = (cmd + "_sav").toLowerCase();
            if (fmt.containsKey(_savkey)) {
                // The "_sav" template, when defined, decodes the packet into params through the
                // parent's formatter.
                fmt.exec(pkt, _savkey, params);
            }
            
            // Here the "_ext_" template is not executed. Only the text of its first node is used,
            // as the mapping definition for setExtParams.
            _savkey = (cmd + "_ext_").toLowerCase();
            if (fmt.containsKey(_savkey)) {
                String _defstr = "";
                // A null first node leaves the definition as an empty string.
                if (((TmplNode[]) fmt.tmpls.get(_savkey))[0] != null) {
                    _defstr = ((TmplNode[]) fmt.tmpls.get(_savkey))[0].text;
                }
                setExtParams(pkt, params, _defstr);
            }
        }
        
        return 1;
    }

    /** 设置扩展字段参数。
     * @param pkt IP数据包
     * @param params 参数对象
     * @param def 宏定义
     */
    private void setExtParams(byte[] pkt, InteriorParams params, String def) {      
        // ext_org is filled from the definition and, as used below, maps packet field names to
        // output keys; ext_des receives every field decoded from the packet.
        Hashtable ext_org = new Hashtable();
        Hashtable ext_des = new Hashtable();
        DataFormatter.toParams(ext_org, def);
         
        // If the packet is shorter than the full layout, ext_des stays empty and nothing is
        // copied.
        getAllParamsFromQueryData(pkt, ext_des);
        
        Enumeration keysdes = ext_des.keys();
        // Only fields named in the definition are copied, each under the definition's value. For
        // example, if the definition maps min to x, the packet's MIN lands in BackParams as x.
        while (keysdes.hasMoreElements()) {
            Object k = keysdes.nextElement();
            if (ext_org.containsKey(k)) {
                Object newKey = ext_org.get(k);
                Object value  = ext_des.get(k);
                params.BackParams.put(newKey, value);
            }
        }
    }
    
    /** 置服务区参数。
     * @param sareas 服务区列表
     * @return 自定义结构的二进制数
     */
    private byte[] setServiceArea(String sareas, InteriorParams params) {
        // The result holds a count byte, then up to four 27-byte slots. Each slot has a 2-byte
        // area id, 17 feature bytes and 8 bytes left zero. The array starts zeroed, so unused
        // slots stay zero.
        byte[] bresult = new byte[1 + 6 * 18];
        String[] servareas = CommonHelper.splitStr(sareas);
        int areasCount = 0;
        // 准备feature
        byte[] feat1 = new byte[17];
        feat1[1] = (byte) 0; // bsmsorig
        feat1[2] = (byte) 0; // bsmsterm
        feat1[7] = (byte) 0; // bsmsrate1
        feat1[8] = (byte) 0; // bsmsrate2
        // The SMS origination bytes are filled only when rcmsmsorigrstr_t is nonzero; otherwise
        // they stay 0, and the rate bytes default to 1 only inside this branch.
        if (params.getInt("rcmsmsorigrstr_t", 0) != 0) {
            feat1[1] = (byte) params.getInt("bsmsorig", 0);
            // Presence of the sa_ key alone decides the override, whatever its value.
            if (params.containsKey("sa_smsorig")) {// 优先使用服务区参数
                feat1[1] = (byte) params.getInt("sa_smsorig", 0);
            }
            feat1[7] = (byte) params.getInt("bsmsrate1", 1);
            feat1[8] = (byte) params.getInt("bsmsrate2", 1);
        }
        // Termination works like origination: it is driven by rcmsmstermrstr_t but has no rate
        // bytes.
        if (params.getInt("rcmsmstermrstr_t", 0) != 0) {
            feat1[2] = (byte) params.getInt("bsmsterm", 0);
            if (params.containsKey("sa_smsterm")) {// 优先使用服务区参数
                feat1[2] = (byte) params.getInt("sa_smsterm", 0);
            }
        }
        // 处理OriginationIndicator
        byte origInd = 2;
        // Byte 35 of the rcmhgbaseinfol_t byte array supplies the default origination indicator.
        // Any exception, such as a missing or shorter array, falls back to 2.
        try {
            origInd = (params.getBytes("rcmhgbaseinfol_t"))[35];
        } catch (Exception e) {
            origInd = 2;
        }
        feat1[0] = origInd;
        if (params.containsKey("sa_origind")) {// 优先使用服务区参数
            // The sa_origind override defaults to the value found above rather than to 2.
            feat1[0] = (byte) params.getInt("sa_origind", origInd);
        }

        feat1[3] = (byte) params.getInt("bVoiceCallTerm", 1);
        if (params.containsKey("sa_callterm")) {// 优先使用服务区参数
            // The call-termination override is forced to 0 or 1, while bVoiceCallTerm is copied as
            // given.
            feat1[3] = (byte) (params.getInt("sa_callterm", 1) == 0 ? 0 : 1);
        }

        // The remaining feature bytes each default to 1 and are cut to one byte by the cast, so
        // 257 would store 1.
        feat1[4] = (byte) params.getInt("b8kspeech", 1);
        feat1[5] = (byte) params.getInt("b8kevrc", 1);
        feat1[6] = (byte) params.getInt("b13kspeech", 1);

        feat1[9] = (byte) params.getInt("bpacketdata", 1);
        feat1[10] = (byte) params.getInt("bptt", 1);

        feat1[11] = (byte) params.getInt("basyndatarate2", 1);
        feat1[12] = (byte) params.getInt("basyndatarate2rev", 1);
        feat1[13] = (byte) params.getInt("bg3facrate2", 1);
        feat1[14] = (byte) params.getInt("bg3facrate2rev", 1);

        feat1[15] = (byte) params.getInt("bg3anafacrate1", 1);
        feat1[16] = (byte) params.getInt("bg3anafacrate2", 1);

        if (servareas != null && servareas.length > 0) {
            for (int i = 0; i < servareas.length; i++) {
                // Entries that fail to parse become -1 and are skipped without using a slot; 0 is
                // accepted as an id.
                int areaid = CommonHelper.parseInt(servareas[i], -1);
                if (areaid >= 0) {
                    // The area id is stored low byte first at slot start 1+27k. For example, id
                    // 300 in the second slot (k=1) gives bresult[28]=44 and bresult[29]=1, with
                    // the features at 30 to 46.
                    bresult[1 + areasCount * 27] = (byte) (areaid % 256);
                    bresult[2 + areasCount * 27] = (byte) (areaid / 256);
                    CommonHelper.byteArrayCopy(feat1, 0, bresult, 3 + areasCount * 27,
                            feat1.length);
                    areasCount++;
                    // At most four areas are kept, and later entries are ignored.
                    if (areasCount >= 4) {
                        break;
                    }
                }
                // Logging comes after placement, so the entry that fills the fourth slot is not
                // logged, but skipped entries are.
                logger.debug("servareas[" + i + "]=" + servareas[i]);
            }
            logger.debug("areasCount=" + String.valueOf(areasCount));
            // The count is written only when the split produced entries; otherwise byte 0 stays 0.
            bresult[0] = (byte) areasCount;
        }
        return bresult;
    }
    
    /**
     * 从同步请求获取所有的参数
     * 
     * @param pkt IP数据包
     * @param params 存放解析结果的参数表
     */
    private void getAllParamsFromQueryData(byte[] pkt, Hashtable params) {
        // The layout is fixed, and the last field ends at offset 1825, so anything shorter yields
        // no fields at all.
        if (pkt == null || pkt.length < 1809 + 17) {
            return;
        }
        // Text fields are decoded with the platform default charset, with NUL bytes removed and
        // surrounding spaces trimmed. MIN is 11 bytes at 11, ESN 9 bytes at 22, and carrier digits
        // 4 bytes at 31.
        params.put("min", new String(pkt, 11, 11).replaceAll("\0","").trim());
        params.put("esn", new String(pkt, 22, 9).replaceAll("\0","").trim());
        params.put("esn", new String(pkt, 22, 9).replaceAll("\0","").trim());        
        params.put("carrdig", new String(pkt, 31, 4).replaceAll("\0","").trim());
        
        // These eight flags are set from the origination indicator at byte 35. All start at "0",
        // so an unlisted value leaves every flag 0.
        params.put("cmoipriagr_m", "0");
        params.put("cmoiorigden_m", "0");
        params.put("cmoiloccall_m", "0");
        params.put("cmoiselected_m", "0");
        params.put("cmoiselloc_m", "0");
        params.put("cmoinational_m", "0");
        params.put("cmoiinternet_m", "0");
        params.put("cmoisingle_m", "0");
        
        // Values 5 to 7 also set cmoiloccall_m; for example, 6 sets both cmoiloccall_m and
        // cmoinational_m.
        switch (pkt[35]) {
                case 1:
                    params.put("cmoipriagr_m", "1");
                    break;
                case 2:
                    params.put("cmoiorigden_m", "1");
                    break;
                case 3:
                    params.put("cmoiloccall_m", "1");
                    break;
                case 4:
                    params.put("cmoiselected_m", "1");
                    break;
                case 5:
                    params.put("cmoiloccall_m", "1");
                    params.put("cmoiselloc_m", "1");
                    break;
                case 6:
                    params.put("cmoiloccall_m", "1");
                    params.put("cmoinational_m", "1");
                    break;
                case 7:
                    params.put("cmoiloccall_m", "1");
                    params.put("cmoinational_m", "1");
                    params.put("cmoiinternet_m", "1");
                    break;
                case 8:
                    params.put("cmoisingle_m", "1");
                    break;
        }
                
        // termrstrcode is written only for 1 (as "1") or 2 (as "0"); any other byte leaves the key
        // absent.
        if (pkt[65] == 1)
            params.put("termrstrcode", "1");
        else if (pkt[65] == 2)
            params.put("termrstrcode", "0");
           
        // 漫游功能区
        // msstatus
        params.put("msstatus", pkt[116] + "");

        // The roaming byte at 117 selects one of five flags; values outside 0-4 leave all five at
        // "0".
        params.put("cmlocalroam_m", "0");
        params.put("cmproviceroam_m", "0");
        params.put("cminlandroam_m", "0");
        params.put("cmoverseasroam_m", "0");
        params.put("cmlairoam_m", "0");
        switch (pkt[117]) {
            case 0:
                params.put("cmlocalroam_m", "1");
                break;
            case 1:
                params.put("cmproviceroam_m", "1");
                break;
            case 2:
                params.put("cminlandroam_m", "1");
                break;
            case 3:
                params.put("cmoverseasroam_m", "1");
                break;
            case 4:
                params.put("cmlairoam_m", "1");
                break;
        }

        // Single-byte fields are written as signed decimals, so a byte of 0xff reads "-1".
        params.put("smsorigrstr_btdefault", pkt[118] + "");
        params.put("smsorigrstr_btdirect", pkt[119] + "");
        params.put("smsorigrstr_btfmc", pkt[120] + "");
        params.put("smstermrstr_btdefault", pkt[121] + "");
        params.put("smstermrstr_btrc", pkt[122] + "");
        params.put("smsstatus", pkt[123] + "");

        // 增值业务标志, 已订制的业务对应的值为1
        params.put("wservopt1", "0");
        params.put("wservopt2", "0");
        params.put("wservopt3", "0");
        params.put("wservopt4", "0");
        params.put("wservopt5", "0");
        params.put("wservopt6", "0");
        params.put("wservopt7", "0");
        params.put("wservopt8", "0");
        params.put("wservopt9", "0");
        params.put("wservopt10", "0");
        params.put("wservopt11", "0");
        params.put("wservopt12", "0");
        params.put("wservopt13", "0");
        params.put("wservopt14", "0");
        params.put("wservopt15", "0");
        {       
            String wservopt = "";
            // Byte 223 holds the entry count, and entries start at 224, two bytes each, low byte
            // first. The count is a signed byte, so a value above 127 reads negative and the loop
            // does not run.
            int n = pkt[224-1];
            for (int i = 0; i < n; i++)
            {
                // Each code becomes four upper-case hex digits so it can match the table below.
                // For example, bytes 0x0E 0x00 give 14, then "e", then "000E". Codes not in the
                // table are ignored.
                wservopt = Integer.toHexString((pkt[224 + i * 2] + 256) % 256 + 256 * ((pkt[224 + i * 2 + 1] + 256) % 256));
                while (wservopt.length() < 4)
                    wservopt = "0" + wservopt;
                wservopt = wservopt.toUpperCase();
                // WorldCallArea_1
                if (wservopt.equals("0001"))
                    params.put("wservopt1", "1");
                // WorldCallArea_2
                else if (wservopt.equals("0003"))
                    params.put("wservopt2", "1");
                // WorldCallArea_3
                else if (wservopt.equals("8000"))
                    params.put("wservopt3", "1");
                // Call Forwarding
                else if (wservopt.equals("0006"))
                    params.put("wservopt4", "1");
                // CallworldExtender
                else if (wservopt.equals("000E"))
                    params.put("wservopt5", "1");
                // Call waiting
                else if (wservopt.equals("0005"))
                    params.put("wservopt6", "1");
                // C3way Calling
                else if (wservopt.equals("000D"))
                    params.put("wservopt7", "1");
                // Caller Id Deliverd
                else if (wservopt.equals("0021"))
                    params.put("wservopt8", "1");
                // OTASP
                else if (wservopt.equals("003C"))
                    params.put("wservopt9", "1");
                // Voice mail
                else if (wservopt.equals("0004"))
                    params.put("wservopt10", "1");
                //  CCD
                else if (wservopt.equals("000C"))
                    params.put("wservopt11", "1");
                //  Calling Number Presentation Blocking
                else if (wservopt.equals("0014"))
                    params.put("wservopt12", "1");
                //  Calling Number Presentation Restriction
                else if (wservopt.equals("0015"))
                    params.put("wservopt13", "1");
                //  MS_A-Key
                else if (wservopt.equals("1004"))
                    params.put("wservopt14", "1");
                // MS_B-Key
                else if (wservopt.equals("1005"))
                    params.put("wservopt15", "1");
            }
        }          
               
        // 智能网信息
        String intercicStr = Integer.toHexString((pkt[304] + 256) % 256 * 256 * 256 * 256
                        + (pkt[305] + 256) % 256 * 256 * 256
                        + (pkt[306] + 256) % 256 * 256
                        + (pkt[307] + 256) % 256);
        // Bytes 304-307 are read high byte first, unlike the little-endian fields elsewhere, and
        // shown as lower-case hex padded to at least four digits. For example, 00 00 01 2A gives
        // "12a", then "012a".
        while (intercicStr.length() < 4)
            intercicStr = "0" + intercicStr;
        params.put("intercic", intercicStr);
        params.put("usertype", pkt[308] + "");
        params.put("primarycall", pkt[309] + "");

        // 特殊信息 
        params.put("mpcap", pkt[423] + "");

        // From here each supplementary service is a run of one-byte authorisation and activation
        // flags; several are followed by a 17-byte number or PIN that fills the bytes up to the
        // next flag.
        params.put("cdauth", pkt[844] + "");
        params.put("cdact", pkt[845] + "");

        params.put("cfbauth", pkt[846] + "");
        params.put("cfbregtype", pkt[847] + "");
        params.put("cfbacttype", pkt[848] + "");
        params.put("cfbact", pkt[849] + "");
        params.put("cfbtransnum", new String(pkt, 850, 17).replaceAll("\0","").trim());

        params.put("cfdauth", pkt[867] + "");
        params.put("cfdregtype", pkt[868] + "");
        params.put("cfdacttype", pkt[869] + "");
        params.put("cfdact", pkt[870] + "");
        params.put("cfdtransnum", new String(pkt, 871, 17).replaceAll("\0","").trim());

        params.put("cfuauth", pkt[888] + "");
        params.put("cfuregtype", pkt[889] + "");
        params.put("cfuacttype", pkt[890] + "");
        params.put("cfuact", pkt[891] + "");
        params.put("cfutransnum", new String(pkt, 892, 17).replaceAll("\0","").trim());

        params.put("cfnaauth", pkt[909] + "");
        params.put("cfnaregtype", pkt[910] + "");
        params.put("cfnaacttype", pkt[911] + "");
        params.put("cfnaact", pkt[912] + "");
        params.put("cfnatransnum", new String(pkt, 913, 17).replaceAll("\0","").trim());

        params.put("noanstime", pkt[930] + "");

        params.put("cwauth", pkt[931] + "");
        params.put("cwtempauth", pkt[932] + "");
        params.put("cwacttype", pkt[933] + "");
        params.put("cwact", pkt[934] + "");

        params.put("cnip1auth", pkt[935] + "");
        params.put("cnip1act", pkt[936] + "");

        params.put("cnip2auth", pkt[937] + "");
        params.put("cnip2act", pkt[938] + "");

        params.put("cnirauth", pkt[939] + "");
        params.put("cniroauth", pkt[940] + "");
        params.put("cniroact", pkt[941] + "");

        params.put("ctauth", pkt[942] + "");
        params.put("ctact", pkt[943] + "");

        params.put("spiniauth", pkt[944] + "");
        params.put("spiniact", pkt[945] + "");
        params.put("spinipin", new String(pkt, 946, 17).replaceAll("\0","").trim());

        params.put("spinaauth", pkt[963] + "");
        params.put("spinaact", pkt[964] + "");
        params.put("spinapin", new String(pkt, 965, 17).replaceAll("\0","").trim());

        params.put("vmrauth", pkt[982] + "");
        params.put("vmrpinregauth", pkt[983] + "");
        params.put("vmrpinact", pkt[984] + "");
        params.put("vmpin", new String(pkt, 985, 17).replaceAll("\0","").trim());

        params.put("rfcauth", pkt[1002] + "");
        params.put("rfcpin", new String(pkt, 1003, 17).replaceAll("\0","").trim());

        params.put("pinflag", pkt[1020] + "");
        params.put("pin", new String(pkt, 1021, 17).replaceAll("\0","").trim());

        params.put("dndauth", pkt[1038] + "");
        params.put("dndact", pkt[1039] + "");

        params.put("vpauth", pkt[1040] + "");
        params.put("vpact", pkt[1041] + "");

        params.put("ccauth", pkt[1042] + "");
        params.put("twcauth", pkt[1043] + "");
        params.put("twcact", pkt[1044] + "");
        params.put("ccind", pkt[1045] + "");
        params.put("plauth", pkt[1046] + "");
        params.put("plregtype", pkt[1047] + "");
        params.put("prelanind", pkt[1048] + "");

        params.put("mwnauth", pkt[1049] + "");
        params.put("mwnptacttype", pkt[1050] + "");
        params.put("mwnptact", pkt[1051] + "");
        params.put("mwnpttempauth", pkt[1052] + "");
        params.put("mwnaptacttype", pkt[1053] + "");
        params.put("mwnaptact", pkt[1054] + "");
        params.put("mwnmwiact", pkt[1055] + "");
        params.put("mwnmwcact", pkt[1056] + "");

        params.put("pcaauth", pkt[1057] + "");
        params.put("pcapwdregtype", pkt[1058] + "");
        params.put("pcaacttype", pkt[1059] + "");
        params.put("pcadnregtype", pkt[1060] + "");
        params.put("pcadivernum", new String(pkt, 1061, 17).replaceAll("\0","").trim());

        params.put("scaauth", pkt[1078] + "");
        params.put("scanumregtype", pkt[1079] + "");
        params.put("scaacttype", pkt[1080] + "");
        params.put("scadnregtype", pkt[1081] + "");
        params.put("scadivernum", new String(pkt, 1082, 17).replaceAll("\0","").trim());

        // Long forwarding and diversion numbers are 33 bytes each, back to back from 1108 to 1305.
        params.put("transflag", pkt[1107] + "");
        params.put("cfblongtransnum", new String(pkt, 1108, 33).replaceAll("\0","").trim());
        params.put("cfdlongtransnum", new String(pkt, 1141, 33).replaceAll("\0","").trim());
        params.put("cfulongtransnum", new String(pkt, 1174, 33).replaceAll("\0","").trim());
        params.put("cfnalongtransnum", new String(pkt, 1207, 33).replaceAll("\0","").trim());
        params.put("pcalongdivernum", new String(pkt, 1240, 33).replaceAll("\0","").trim());
        params.put("scalongdivernum", new String(pkt, 1273, 33).replaceAll("\0","").trim());
        // Offsets jump from 1306 to 1396; the bytes in between are not decoded.
        params.put("evdoraauth", pkt[1396] + "");
        params.put("evdoraact", pkt[1397] + "");

        params.put("csnauth", pkt[1398] + "");
        params.put("csnact", pkt[1399] + "");

        params.put("acrauth", pkt[1400] + "");
        params.put("acract", pkt[1401] + "");

        params.put("acrpinact", pkt[1402] + "");
        params.put("acrpin", new String(pkt, 1403, 17).replaceAll("\0","").trim());

        params.put("pcrauth", pkt[1420] + "");
        params.put("pcrlevel", pkt[1421] + "");
        params.put("pcrpin", new String(pkt, 1422, 17).replaceAll("\0","").trim());
        params.put("pcrlock", pkt[1439] + "");

        params.put("cfunoticeauth", pkt[1440] + "");
        params.put("cfunoticeact", pkt[1441] + "");

        params.put("singlenumauth", pkt[1442] + "");

        // Offsets jump again from 1443 to 1807; the bytes in between are not decoded.
        params.put("bcrauth", pkt[1807] + "");
        params.put("bcract", pkt[1808] + "");
        params.put("crroutdig", new String(pkt, 1809, 17).replaceAll("\0","").trim());
    }
}
