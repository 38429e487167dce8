/*
 * Compiles text templates into TmplNode arrays and renders them into byte buffers, filling in
 * values from a parameter Hashtable. parse splits a template at begin/end tags. Text outside tags
 * becomes literal nodes, and each tag body goes through toParams and pick to become a typed node.
 * The node array is stored in tmpls under the lower-cased template name. format and exec look a
 * template up by name, and fmtTmpl walks its nodes, recursing into nested or switch templates.
 * fmtNode writes or reads each node's bytes through a shared position counter and reports the
 * highest position reached. Tag settings must be set before parse, because parse reads them only
 * while it runs.
 */
package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.NodeOperType;
import com.welvitor.provisioning.common.TmplNode;
import com.welvitor.provisioning.helpers.CommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * name: DataFormatter <br>
 * description: DataFormatter实现端口数据格式化类 <br>
 *
 */
public class DataFormatter {
    /**
     * logger
     */
    public static final Logger logger = Logger.getLogger(DataFormatter.class);
    /**
     * 配置参数
     */
    public InteriorParams config;
    /**
     * 数据开始标签
     */
    private String tagBegin;
    /**
     * 数据结束标签
     */
    private String tagEnd;
    /**
     * 数据宽度
     */
    private int tagWidth;
    /**
     * 模板
     */
    public Hashtable tmpls;

    /**
     * description: 构造函数<br>
     *
     *
     */
    public DataFormatter() {
        // Zero makes parse end each tag at the tagEnd string; see setTagWidth for the other
        // ranges.
        tagWidth = 0;
        // Maps a lower-cased template name to its TmplNode array; parse and parseParams fill it,
        // and format, exec, getParams and getParamValue read it.
        tmpls = new Hashtable();
    }

    /**
     * description: 创建实例<br>
     *
     * @param strClassName 业务接口实现类名称
     * @return DataFormatter
     */
    public static DataFormatter createInstance(String strClassName) {
        // Any failure is logged and yields null rather than an exception: an unknown class, a
        // class that is not a DataFormatter (ClassCastException), or one without an accessible
        // no-argument constructor.
        try {
            Class<?> c = Class.forName(strClassName);
            return (DataFormatter) c.newInstance();
        } catch (Exception e) {
            logger.error("createInstance error.", e);
            return null;
        }
    }

    /**
     * description: 初始化<br>
     *
     * @return int 1：初始化成功
     */
    public int init() {
        // Does no setup and always reports success with 1.
        return 1;
    }

    /**
     * description: 清理<br>
     *
     * @return void
     */
    public void clear() {
        tmpls.clear();
    }

    public boolean containsKey(String fileName) {
        // Null or blank names are never present; other names are trimmed and lower-cased to match
        // the lower-cased keys that parse and parseParams store.
        if (fileName == null || fileName.trim().length() == 0) {
            return false;
        } else {
            return tmpls.containsKey(fileName.trim().toLowerCase());
        }
    }

    /**
     * description: 格式化数据（hashtable类型数据填充任务） <br>
     *
     * @param strExec
     * @param hParams
     * @return byte[]
     */
    public byte[] format(String strExec, Hashtable hParams) {
        // Returns null for a blank name, an unknown template, or a render that reached no position
        // above zero.
        if (strExec == null || strExec.trim().length() == 0) {
            return null;
        }
        // Template keys are stored lower-cased, and fmtTmpl looks them up exactly, so the name is
        // normalised here.
        strExec = strExec.toLowerCase();
        // 初始化字节流
        ByteArrayOutputStream bo = new ByteArrayOutputStream(10240);
        int[] iTotalUsed = new int[1];
        iTotalUsed[0] = 0;
        // fmtTmpl returns the highest end position any node wrote, which is the meaningful length
        // of the output.
        iTotalUsed[0] = fmtTmpl(bo, iTotalUsed, strExec, hParams, null, 0);
        byte[] bs = bo.toByteArray();
        try {
            bo.close();
        } catch (IOException e) {
            logger.error(e);
        }
        // The stream can hold more bytes than were used, because string nodes grow the buffer with
        // 8 spare bytes. For example, a PUTSTR of "abc" at position 0 leaves 11 bytes in the
        // stream but a used length of 3, so only those 3 bytes are returned.
        if (iTotalUsed[0] > 0) {
            byte[] bs1 = new byte[iTotalUsed[0]];
            // 字节数组拷贝
            CommonHelper.byteArrayCopy(bs, 0, bs1, 0, iTotalUsed[0]);
            return bs1;
        } else {
            return null;
        }
    }

    /**
     * description: 执行命令<br>
     *
     * @param strContent 内容
     * @param strExec 命令
     * @param hParams 参数
     * @return int
     */
    public int exec(byte[] strContent, String strExec, Hashtable hParams) {
        // Renders over existing content in place: returns the used length, or 0 for a blank name
        // or unknown template.
        if (strExec == null || strExec.trim().length() == 0) {
            return 0;
        }
        // Lower-cased for the same exact-key lookup that format relies on.
        strExec = strExec.toLowerCase();
        int[] iTotalUsed = new int[1];
        iTotalUsed[0] = 0;
        int iRetVal = 0;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            // Seeding the stream with the caller's bytes lets GET nodes read from them and PUT
            // nodes overwrite them at their positions; values that GET nodes read are stored into
            // hParams, where the caller can see them.
            if (strContent != null) {
                bo.write(strContent);
            }
            // The first iTotalUsed rendered bytes are copied back into strContent, so the caller's
            // array must be non-null and at least that long.
            iTotalUsed[0] = fmtTmpl(bo, iTotalUsed, strExec, hParams, null, 0);
            // 字节数组拷贝
            System.arraycopy(bo.toByteArray(), 0, strContent, 0, iTotalUsed[0]);
            bo.close();
        } catch (IOException e) {
            logger.error(e);
        }
        // The value returned is the used length, with anything not above zero reported as 0.
        if (iTotalUsed[0] > 0) {
            iRetVal = iTotalUsed[0];
        } else {
            iRetVal = 0;
        }
        return iRetVal;
    }

    /**
     * description: 获取参数名 <br>
     *
     * @param strExec 命令
     * @return java.lang.String[] 参数名
     */
    public String[] getParams(String strExec) {
        // Collects the variable names a template reads by rendering it into a throwaway buffer
        // with an empty parameter table and a name collector.
        if (strExec == null || strExec.trim().length() == 0) {
            return null;
        }
        strExec = strExec.toLowerCase();
        int[] iTotalUsed = new int[1];
        iTotalUsed[0] = 0;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // With the table empty, a non-boolean switch node gets an empty value and so follows its
        // _null_ branch; variables used only in other branches are not collected.
        Hashtable hParams = new Hashtable();
        ArrayList varNames = new ArrayList();
        // fmtNode appends every variable it looks up to varNames, and nested templates share the
        // same list, so names from included templates are collected too.
        fmtTmpl(bo, iTotalUsed, strExec, hParams, varNames, 0);
        // Duplicates are removed case-insensitively while keeping first-seen order, e.g. the
        // collected names A, b, a give the result a, b.
        Hashtable<String, String> seenKeys = new Hashtable();
        String[] vkeys = new String[varNames.size()];
        int n = 0;
        String vKey;
        // 参数名去重
        for (int i = 0; i < varNames.size(); i++) {
            vKey = (String) varNames.get(i);
            vKey = vKey.toLowerCase();
            if (!seenKeys.containsKey(vKey)) {
                seenKeys.put(vKey, "1");
                vkeys[n] = vKey;
                n++;
            }
        }
        String[] returnParams = new String[n];
        for (int i = 0; i < n; i++) {
            returnParams[i] = vkeys[i];
        }
        return returnParams;
    }

    /**
     * description: 解析 <br>
     *
     * @param strFileName
     * @param strTemplate 模板
     * @return boolean
     */
    public boolean parse(String strFileName, String strTemplate) {
        // The single-argument parse always returns an array, possibly empty, so this stores the
        // template and returns true unless an exception is thrown. A template already stored under
        // the same lower-cased name is replaced.
        TmplNode[] ats = parse(strTemplate);
        if (ats != null) {
            tmpls.put(strFileName.toLowerCase(), ats);
            return true;
        } else {
            return false;
        }
    }

    /**
     * description: 将模板解析为节点 <br>
     *
     * @param strTemplate 模板
     * @return TmplNode[]
     */
    public TmplNode[] parse(String strTemplate) {
        // Scans the template left to right. Each run of text before the next begin tag becomes a
        // literal PUTSTR node, and each tag body becomes a node. Every node records its source
        // text, start position and length.
        ArrayList arrayList = new ArrayList();
        // Null tags fall back to the brace pair, so "ab{name}cd" yields a literal "ab", a node for
        // name, and a literal "cd".
        String strTagBegin = tagBegin != null ? tagBegin : "{";
        String strTagEnd = tagEnd != null ? tagEnd : "}";
        // tagWidth is read once here; changing it later does not affect arrays that are already
        // stored.
        int iTagWidth = tagWidth;
        char[] quotes = "'\"".toCharArray();
        char[] endChars = strTagEnd.toCharArray();
        // t1 holds the position of the next quote character at or after the scan point. It is kept
        // between tags and refreshed only once the scan has passed it.
        int t1 = -1;
        int t2 = 0;
        InteriorParams interiorParams = new InteriorParams();
        TmplNode tmplNode = null;
        // 逐个查找标签，标签外的文本作为普通节点
        while (t2 < strTemplate.length()) {
            // With no further begin tag, the rest of the template is treated as trailing literal
            // text.
            int t3 = strTemplate.indexOf(strTagBegin, t2);
            if (t3 < 0) {
                t3 = strTemplate.length();
            }
            if (t3 > t2) {
                int iLen = t3 - t2;
                String substring = strTemplate.substring(t2, t3);
                tmplNode = new TmplNode();
                tmplNode.oper = NodeOperType.PUTSTR;
                tmplNode.value = substring;
                tmplNode.text = substring;
                tmplNode.textPos = t2;
                tmplNode.textLen = iLen;
                arrayList.add(tmplNode);
            }
            // After the trailing literal, t2 runs past the end of the template and the loop ends.
            t2 = t3 + strTagBegin.length();
            if (t2 > strTemplate.length()) {
                break;
            }
            // In fixed-width mode the next tagWidth characters are a variable name, with no end
            // tag. The template must therefore have that many characters after each begin tag, or
            // substring throws.
            if (iTagWidth > 0) {
                tmplNode = new TmplNode();
                String substring = strTemplate.substring(t2, t2 + iTagWidth);
                tmplNode.oper = NodeOperType.PUTSTR;
                tmplNode.varName = substring.toLowerCase();
                tmplNode.text = substring;
                tmplNode.textPos = t2;
                tmplNode.textLen = iTagWidth;
                arrayList.add(tmplNode);
                t2 += iTagWidth;
            } else {
                // Width 0 searches for the whole end-tag string; a negative width ends the tag at
                // any single character of tagEnd.
                int t5;
                if (iTagWidth == 0) {
                    t5 = strTemplate.indexOf(strTagEnd, t2);
                } else {
                    t5 = CommonHelper.stringIndexOfAny(strTemplate, endChars, t2);
                }
                // The cached quote position is reused while it still lies at or beyond the scan
                // point.
                if (t1 <= t2) {
                    t1 = CommonHelper.stringIndexOfAny(strTemplate, quotes, t2);
                }
                // 跳过引号内的结束标签
                while (t1 >= 0 && t5 > t1) {
                    // While a quote opens before the candidate end, t6 is found as its matching
                    // closing quote. An end tag inside the quoted span is skipped, so in
                    // {data='a}b'} the first } is treated as text and the tag ends at the last }.
                    int t6 = strTemplate.indexOf(strTemplate.charAt(t1), t1 + 1);
                    if (t5 < t6) {
                        if (iTagWidth == 0) {
                            t5 = strTemplate.indexOf(strTagEnd, t6 + 1);
                        } else {
                            t5 = CommonHelper.stringIndexOfAny(strTemplate, endChars, t6 + 1);
                        }
                    } else if (t6 < 0) {
                        // An unclosed quote makes the tag run to the end of the template and stops
                        // the quote search.
                        t5 = strTemplate.length();
                        t1 = -1;
                    }
                    if (t6 >= 0) {
                        t1 = CommonHelper.stringIndexOfAny(strTemplate, quotes, t6 + 1);
                    }
                }
                // A tag with no end tag also runs to the end of the template.
                if (t5 < 0) {
                    t5 = strTemplate.length();
                }
                // An empty tag such as {} adds no node.
                if (t5 > t2) {
                    int iLen = t5 - t2;
                    String substring = strTemplate.substring(t2, t5);
                    // pick returns null when the body contains only separators, and such a tag is
                    // dropped. interiorParams is reused across tags, because pick clears it first.
                    tmplNode = pick(interiorParams, substring);
                    if (tmplNode != null) {
                        tmplNode.textPos = t2;
                        tmplNode.textLen = iLen;
                        tmplNode.text = substring;
                        arrayList.add(tmplNode);
                    }
                }
                // Skips the end tag: its full length at width 0, or the one matched character for
                // a negative width.
                if (iTagWidth == 0) {
                    t2 = t5 + strTagEnd.length();
                } else if (iTagWidth > 0) {
                    t2 = t5 + iTagWidth;
                } else {
                    t2 = t5 + 1;
                }
            }
        }
        // The result is always an array; a template with no text and no usable tags gives an empty
        // one.
        TmplNode[] tmpls = new TmplNode[arrayList.size()];
        arrayList.toArray(tmpls);
        return tmpls;
    }

    /**
     * description: 参数转换 <br>
     *
     * @param hsResult 返回结果
     * @param strParams 参数
     * @return int
     */
    public static int toParams(Hashtable hsResult, String strParams) {
        // Parses with no index suffix on the key names.
        return toParams(hsResult, strParams, -1);
    }

    /**
     * description: 参数转化函数：在strParams中寻找参数名(或标签<b>_TAG</b>)和参数值 <br>
     *
     * @param hsResult 返回结果
     * @param strParams 参数
     * @param iIndex 参数名后缀序号，小于0时不加
     * @return int
     */
    public static int toParams(Hashtable hsResult, String strParams, int iIndex) {
        // Uses space, colon, comma, semicolon, pipe, equals sign and line whitespace as
        // separators; of these, only space, tab and line breaks count as whitespace that joins tag
        // words.
        String str = " :,;|=\t\r\n";
        return toParams(hsResult, strParams, str, " \t\r\n", iIndex);
    }

    // 按分隔符和空白字符转换参数，iIndex不小于0时参数名追加序号
    public static int toParams(Hashtable hsResult, String strParams, String strSpecs, String strSpace, int iIndex) {
        String str2 = "";
        if (iIndex >= 0) {
            // A non-negative index becomes a key suffix: with iIndex 2, key name is stored as
            // name[2 ], and the space before the bracket is part of the key.
            str2 = "[" + iIndex + " ]";
        }
        return toParams(hsResult, strParams, strSpecs, strSpace, "", str2);
    }

    // 按分隔符和空白字符转换参数，参数名加前缀和后缀，返回找到的参数个数
    public static int toParams(Hashtable phsResult, String strParams, String strSpecs, String strSpace,
                               String strPrefix, String strPostfix) {
        // Splits strParams into tokens at separator characters, ignoring separators inside quotes.
        // A token followed by '=' becomes a key, and the next token is its value. Bare words
        // joined by whitespace are stored under _tag. Returns the number of puts, which can exceed
        // the number of distinct keys. For example, "data=x t=1" stores data=x and t=1 and returns
        // 2, while "name" stores _tag=name.
        int iCountOfParams = 0;
        char[] specs = strSpecs.toCharArray();
        char[] quotes = "'\"".toCharArray();
        String szSpace = strSpace;
        String str = null;
        boolean ifHasTagValue = false;
        String strTagName = null;
        String strPrevTags = null;
        int t3;
        int iPrevQuoteEndPos = -1;
        int iDelimCharPos = 0;
        // iDelimCharPos is the start of the current token, and t3 is the separator that ends it.
        for (; iDelimCharPos < strParams.length();) {
            t3 = CommonHelper.stringIndexOfAny(strParams, specs, iDelimCharPos);
            if (t3 >= 0) {
                // Despite its name, iPrevQuoteEndPos holds the next opening quote at or after the
                // token start. It is searched again only when the scan has passed it.
                if (iPrevQuoteEndPos < iDelimCharPos) {
                    iPrevQuoteEndPos = CommonHelper.stringIndexOfAny(strParams, quotes, iDelimCharPos);
                }
            }
            // For each quote that opens before the separator, the matching closing quote is found.
            // A separator inside the quoted span is skipped, so in data='a b' the space stays
            // inside the value 'a b'.
            while (iPrevQuoteEndPos >= 0 && t3 > iPrevQuoteEndPos) {
                int iQuoteEnd = strParams.indexOf(strParams.charAt(iPrevQuoteEndPos), iPrevQuoteEndPos + 1);
                if (t3 < iQuoteEnd) {
                    t3 = CommonHelper.stringIndexOfAny(strParams, specs, iQuoteEnd + 1);
                } else if (iQuoteEnd < 0) {
                    // An unclosed quote makes the token run to the end of the input.
                    t3 = -1;
                }
                if (iQuoteEnd >= 0) {
                    iPrevQuoteEndPos = CommonHelper.stringIndexOfAny(strParams, quotes, iQuoteEnd + 1);
                }
            }
            if (t3 < 0) {
                t3 = strParams.length();
            }
            // Adjacent separators produce no token, because the token would be empty.
            if (t3 > iDelimCharPos) {
                String substring = strParams.substring(iDelimCharPos, t3);
                if (str == null) {
                    // A pending tag that has not yet been stored is flushed before a new word
                    // starts. For "abc def" this puts _tag=abc, and the end of the input later
                    // overwrites it with "abc def".
                    if (!ifHasTagValue && strPrevTags != null) {
                        phsResult.put("_tag", strPrevTags.trim());
                        iCountOfParams++;
                        ifHasTagValue = false;
                    }
                    // A word with no pending key is remembered as a possible key name and added to
                    // the running tag text.
                    strTagName = substring;
                    if (strPrevTags == null) {
                        strPrevTags = "";
                    }
                    strPrevTags += strTagName;
                } else {
                    // Quoted values are decoded by pickStr, e.g. 'a b' becomes a b.
                    if (substring.length() > 0 && (substring.charAt(0) == '"' || substring.charAt(0) == '\'')) {
                        substring = pickStr(substring);
                    } else if (str.toLowerCase().equals("desc")) {
                        // A desc value is not split at spaces or '=': it runs from the token start
                        // to the next comma, so "desc=hello world,t=1" stores desc as "hello
                        // world". Reassigning t3 resumes parsing after that comma.
                        t3 = strParams.indexOf(",", iDelimCharPos);
                        if (t3 == -1) {
                            t3 = strParams.length();
                        }
                        substring = strParams.substring(iDelimCharPos, t3);
                    }
                    // The key is lower-cased when it is recognised, so lookups of keys without
                    // prefix or postfix can use lower-case names.
                    phsResult.put(strPrefix + str + strPostfix, substring);
                    iCountOfParams++;
                    str = null;
                    strTagName = null;
                }
            }
            if (strTagName != null) {
                // The separator after a bare word decides its role. This check is skipped at the
                // end of the input.
                if (strTagName.length() > 0 && t3 >= 0 && t3 < strParams.length()) {
                    // '=' turns the word into a key and drops the accumulated tag text.
                    if (strParams.charAt(t3) == '=') {
                        str = strTagName.toLowerCase();
                        ifHasTagValue = true;
                        strPrevTags = null;
                    } else {
                        if (strParams.charAt(t3) == ':') {
                            // "ack:" sets ack to 1 without adding to the count; any other word
                            // before ':' stores the tag text under _tag.
                            if (strTagName.toLowerCase().equals("ack")) {
                                phsResult.put("ack", "1");
                                strTagName = null;
                            } else if (strPrevTags != null) {
                                phsResult.put("_tag", strPrevTags);
                                iCountOfParams++;
                                ifHasTagValue = true;
                            }
                            strPrevTags = null;
                        } else if (szSpace.indexOf(strParams.charAt(t3), 0) >= 0) {
                            // Runs of whitespace add only one space to the tag text.
                            if (strPrevTags != null && strPrevTags.length() > 0
                                && strPrevTags.charAt(strPrevTags.length() - 1) == ' ') {
                            } else {
                                if (strPrevTags == null) {
                                    strPrevTags = "";
                                }
                                strPrevTags += " ";
                            }
                        } else {
                            // Any other separator, such as a comma, ends the tag; its text is
                            // stored under _tag unless a key=value pair has already been seen.
                            str = null;
                            strTagName = null;
                            if (!ifHasTagValue && strPrevTags != null && str == null) {
                                phsResult.put("_tag", strPrevTags.trim());
                                iCountOfParams++;
                                ifHasTagValue = true;
                            }
                            strPrevTags = null;
                        }
                    }
                }
            }
            // Skips the separator; after a desc value this skips the comma found for it.
            iDelimCharPos = t3 + 1;
        }
        // A trailing bare word or phrase is stored under _tag, unless the input contained a
        // key=value pair or ended with a key that has no value.
        if (!ifHasTagValue && strPrevTags != null && str == null) {
            phsResult.put("_tag", strPrevTags.trim());
            iCountOfParams++;
        }
        return iCountOfParams;
    }

    /**
     * description: 将标签内容解析为节点 <br>
     *
     * @param interiorParamse
     * @param strPickParams
     * @return com.welvitor.provisioning.common.TmplNode
     */
    public TmplNode pick(InteriorParams interiorParamse, String strPickParams) {
        // Builds one node from a tag body. The data comes from _tag or, failing that, data. The
        // operation comes from t, oper or type, the byte offset from p, position or offset, the
        // length from s, size or length, the comment from c, comment or tip, the prefix from pre,
        // lead or prefix, and the suffix from suf, end or suffix. For each group the first name
        // present wins.
        interiorParamse.clear();
        toParams(interiorParamse, strPickParams);
        // A body with nothing parsed yields null, and parse then skips the tag.
        if (interiorParamse.size() <= 0) {
            return null;
        }
        TmplNode tmplNode = new TmplNode();
        // A bare tag like {name} arrives as _tag=name and makes the node read variable name.
        String key = "_tag";
        if (!interiorParamse.containsKey("_tag")) {
            key = "data";
            if (interiorParamse.containsKey("data")) {
                getData(tmplNode, interiorParamse.getStr(key));
            }
        } else {
            getData(tmplNode, interiorParamse.getStr(key));
        }
        // The operation is chosen after getData, so an explicit t, oper or type overrides any
        // operation getData set for an @ name. If getInt throws, the operation becomes NOTHING.
        key = "t";
        if (interiorParamse.containsKey("t")) {
            try {
                tmplNode.oper = interiorParamse.getInt(key);
            } catch (Exception e) {
                tmplNode.oper = NodeOperType.NOTHING;
            }
        } else {
            key = "oper";
            if (interiorParamse.containsKey("oper")) {
                try {
                    tmplNode.oper = interiorParamse.getInt(key);
                } catch (Exception e2) {
                    tmplNode.oper = NodeOperType.NOTHING;
                }
            } else {
                key = "type";
                if (interiorParamse.containsKey("type")) {
                    try {
                        tmplNode.oper = interiorParamse.getInt(key);
                    } catch (Exception e3) {
                        tmplNode.oper = NodeOperType.NOTHING;
                    }
                } else if (tmplNode.isIntegerValue) {
                    // With no operation given, a numeric literal such as {$1F} is written as a
                    // little-endian integer.
                    tmplNode.oper = NodeOperType.PUTLEINT;
                }
            }
        }
        // getData stores numbers as decimal strings; integer nodes get them converted to Long
        // here, with 0 if parsing fails.
        if (tmplNode.oper == NodeOperType.PUTLEINT || tmplNode.oper == NodeOperType.PUTBEINT) {
            if (CommonHelper.isString(tmplNode.value)) {
                long lValue = CommonHelper.parseInt64((String) tmplNode.value, 0);
                tmplNode.value = new Long(lValue);
            }
        }
        // The part after the last dot is a bit offset, so p=3.5 gives bitOffset 5. The byte offset
        // comes from getInt with -1 as its default.
        key = "p";
        if (interiorParamse.containsKey("p")) {
            tmplNode.offset = interiorParamse.getInt(key, -1);
            String strPs = interiorParamse.getStr(key);
            if (strPs != null) {
                int k = strPs.lastIndexOf('.');
                if (k >= 0) {
                    tmplNode.bitOffset = CommonHelper.parseInt(strPs.substring(k + 1), 0);
                }
            }
        } else {
            key = "position";
            if (interiorParamse.containsKey("position")) {
                tmplNode.offset = interiorParamse.getInt(key, -1);
                String strPs = interiorParamse.getStr(key);
                if (strPs != null) {
                    int k = strPs.lastIndexOf('.');
                    if (k >= 0) {
                        tmplNode.bitOffset = CommonHelper.parseInt(strPs.substring(k + 1), 0);
                    }
                }
            } else {
                key = "offset";
                if (interiorParamse.containsKey("offset")) {
                    tmplNode.offset = interiorParamse.getInt(key, -1);
                    String strPs = interiorParamse.getStr(key);
                    if (strPs != null) {
                        int k = strPs.lastIndexOf('.');
                        if (k >= 0) {
                            tmplNode.bitOffset = CommonHelper.parseInt(strPs.substring(k + 1), 0);
                        }
                    }
                }
            }
        }
        key = "s";
        if (interiorParamse.containsKey("s")) {
            tmplNode.length = interiorParamse.getInt(key, -1);
            String strPs = interiorParamse.getStr(key);
            if (strPs != null) {
                int k = strPs.lastIndexOf('.');
                if (k >= 0) {
                    // The part after the last dot is a bit length, so s=0.12 gives bitLength 12.
                    // If it does not parse, the default is 1 for PUTBITS and 0 otherwise.
                    tmplNode.bitLength = CommonHelper.parseInt(strPs.substring(k + 1), tmplNode.oper == NodeOperType.PUTBITS ? 1 : 0);
                }
            }
        } else {
            key = "size";
            if (interiorParamse.containsKey("size")) {
                tmplNode.length = interiorParamse.getInt(key, -1);
                String strPs = interiorParamse.getStr(key);
                if (strPs != null) {
                    int k = strPs.lastIndexOf('.');
                    if (k >= 0) {
                        tmplNode.bitLength = CommonHelper.parseInt(strPs.substring(k + 1), tmplNode.oper == NodeOperType.PUTBITS ? 1 : 0);
                    }
                }
            } else {
                key = "length";
                if (interiorParamse.containsKey("length")) {
                    tmplNode.length = interiorParamse.getInt(key, -1);
                    String strPs = interiorParamse.getStr(key);
                    if (strPs != null) {
                        int k = strPs.lastIndexOf('.');
                        if (k >= 0) {
                            tmplNode.bitLength = CommonHelper.parseInt(strPs.substring(k + 1), tmplNode.oper == NodeOperType.PUTBITS ? 1 : 0);
                        }
                    }
                } else {
                    // With no size given, the length is -1, meaning variable. Integer nodes use 1
                    // byte, and PUTBITS uses a 1-bit field.
                    tmplNode.length = -1;
                    if (tmplNode.oper == NodeOperType.PUTLEINT || tmplNode.oper == NodeOperType.PUTBEINT) {
                        tmplNode.length = 1;
                    } else if (tmplNode.oper == NodeOperType.PUTBITS) {
                        tmplNode.bitLength = 1;
                    }
                }
            }
        }
        // The comment text is only stored on the node; nothing in this class reads it.
        key = "c";
        if (interiorParamse.containsKey("c")) {
            tmplNode.comment = interiorParamse.getStr(key);
        } else {
            key = "comment";
            if (interiorParamse.containsKey("comment")) {
                tmplNode.comment = interiorParamse.getStr(key);
            } else {
                key = "tip";
                if (interiorParamse.containsKey("tip")) {
                    tmplNode.comment = interiorParamse.getStr(key);
                }
            }
        }
        // The prefix and suffix are added only around non-empty PUTSTR values in fmtNode.
        key = "pre";
        if (interiorParamse.containsKey("pre")) {
            tmplNode.prefix = interiorParamse.getStr(key);
        } else {
            key = "lead";
            if (interiorParamse.containsKey("lead")) {
                tmplNode.prefix = interiorParamse.getStr(key);
            } else {
                key = "prefix";
                if (interiorParamse.containsKey("prefix")) {
                    tmplNode.prefix = interiorParamse.getStr(key);
                }
            }
        }
        key = "suf";
        if (interiorParamse.containsKey("suf")) {
            tmplNode.suffix = interiorParamse.getStr(key);
        } else {
            key = "end";
            if (interiorParamse.containsKey("end")) {
                tmplNode.suffix = interiorParamse.getStr(key);
            } else {
                key = "suffix";
                if (interiorParamse.containsKey("suffix")) {
                    tmplNode.suffix = interiorParamse.getStr(key);
                }
            }
        }
        // A variable named cr in any case, e.g. {CR}, is turned into a literal CRLF line break.
        key = tmplNode.varName != null ? tmplNode.varName : "";
        if (key.compareToIgnoreCase("cr") == 0) {
            tmplNode.value = "\r\n";
            tmplNode.varName = null;
        }
        return tmplNode;
    }

    /**
     * description: 解析数据值（数字、变量名或字符串） <br>
     *
     * @param tmplNode
     * @param strValue
     * @return boolean
     */
    public static boolean getData(TmplNode tmplNode, String strValue) {
        // Classifies a data token and sets the node's value or variable name. A leading '-'
        // negates a number. $hex, 0xhex and #$hex are hexadecimal, and a leading digit starts a
        // decimal number. An identifier, optionally prefixed with @, names a variable, and a quote
        // or # starts a literal for pickStr. Returns false for null input, a lone '-', or anything
        // else.
        if (strValue == null || tmplNode == null) {
            return false;
        }
        int k = 0;
        long lValue = 0L;
        int iSign = 1;
        // The sign is applied when the number is stored, so -0x10 gives "-16".
        if (strValue.charAt(k) == '-') {
            iSign = -1;
            tmplNode.value = String.valueOf(iSign);
            k++;
        }
        // A lone "-" has nothing after the sign and is rejected.
        if (k >= strValue.length()) {
            return false;
        }
        if (strValue.charAt(k) == '$') {
            k++;
            for (; k < strValue.length(); k++) {
                // Digits accumulate until the first character that is not hex: for $1F the digit
                // values 1 and 15 give 1*16+15 = 31.
                int t1 = CommonHelper.hexValue(strValue.charAt(k));
                if (t1 < 0) {
                    break;
                }
                // 按十六进制累加
                lValue = lValue * 16L + t1;
            }
            tmplNode.value = String.valueOf(lValue * iSign);
            tmplNode.isIntegerValue = true;
            tmplNode.varName = null;
            return true;
        } else if (
            k + 1 < strValue.length()
                && ((strValue.charAt(k) == '0' && Character.toLowerCase(strValue.charAt(k + 1)) == 'x')
            || (strValue.charAt(k) == '#' && strValue.charAt(k + 1) == '$'))
        ) {
            // Skips the two-character prefix 0x or #$ before reading hex digits.
            k += 2;
            for (; k < strValue.length(); k++) {
                int t1 = CommonHelper.hexValue(strValue.charAt(k));
                if (t1 < 0) {
                    break;
                }
                // 按十六进制累加
                lValue = lValue * 16L + t1;
            }
            tmplNode.value = String.valueOf(lValue * iSign);
            tmplNode.isIntegerValue = true;
            tmplNode.varName = null;
            return true;
        } else if (Character.isDigit(strValue.charAt(k))) {
            // Stops at the first character whose hexValue is not below 10, so "12ab" gives 12.
            for (; k < strValue.length(); k++) {
                int t1 = CommonHelper.hexValue(strValue.charAt(k));
                if (t1 < 0 || t1 >= 10) {
                    break;
                }
                // 按十进制累加
                lValue = lValue * 10L + t1;
            }
            tmplNode.value = String.valueOf(lValue * iSign);
            tmplNode.isIntegerValue = true;
            tmplNode.varName = null;
            return true;
        } else {
            // An @ before a name turns a PUTSTR node into a nested-template include.
            if (strValue.charAt(k) == '@') {
                k++;
                if (tmplNode.oper == NodeOperType.PUTSTR) {
                    tmplNode.oper = NodeOperType.PUTTMPL;
                }
            }
            // Names may contain letters, digits, '_', '.', '[' and ']', and are stored
            // lower-cased, e.g. Cfg.Item[1] becomes cfg.item[1].
            if (k < strValue.length() && (Character.isLetter(strValue.charAt(k)) || strValue.charAt(k) == '_')) {
                int k2 = k;
                for (; k < strValue.length()
                    && (Character.isLetterOrDigit(strValue.charAt(k))
                    || "_.[]".indexOf(strValue.charAt(k)) >= 0); k++) {
                }
                tmplNode.varName = strValue.substring(k2, k).toLowerCase();
                tmplNode.value = null;
                return true;
            } else if (k < strValue.length() && (strValue.charAt(k) == '\''
                || strValue.charAt(k) == '"'
                || strValue.charAt(k) == '#')) {
                // The whole token, not just the part after a sign, is decoded as a literal.
                tmplNode.value = pickStr(strValue);
                tmplNode.varName = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * description: pick字符串 <br>
     *
     * @param strValue 字符串
     * @return java.lang.String
     */
    public static String pickStr(String strValue) {
        // Decodes a sequence of quoted segments and character codes into one string. "'ab'#13#10"
        // gives ab followed by CR and LF, and parsing stops at the first character that starts
        // neither form.
        if (strValue == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int k = 0;
        int t1 = 0;
        int iEscape = 0;
        int iDigit = 0;
        while (k < strValue.length()) {
            // '#' followed by decimal digits, or '#$' or '$' followed by hex digits, appends the
            // character with that code. A following ';' is consumed as a terminator.
            if (strValue.charAt(k) == '#' || strValue.charAt(k) == '$') {
                if (strValue.charAt(k) == '#') {
                    k++;
                }
                iEscape = 0;
                if (k < strValue.length() && strValue.charAt(k) == '$') {
                    k++;
                    for (; k < strValue.length(); k++) {
                        iDigit = CommonHelper.hexValue(strValue.charAt(k));
                        if (iDigit < 0 || iDigit >= 16) {
                            break;
                        }
                        iEscape = iEscape * 16 + iDigit;
                    }
                } else if (k < strValue.length()) {
                    for (; k < strValue.length(); k++) {
                        iDigit = CommonHelper.hexValue(strValue.charAt(k));
                        if (iDigit < 0 || iDigit >= 10) {
                            break;
                        }
                        iEscape = iEscape * 10 + iDigit;
                    }
                }

                if (k < strValue.length() && strValue.charAt(k) == ';') {
                    k++;
                }
                // A '#' with no digits after it appends character 0.
                sb.append((char) iEscape);
            } else if (strValue.charAt(k) == '"' || strValue.charAt(k) == '\'') {
                // A quoted segment is copied up to its matching quote, or to the end of the input
                // if the quote is unclosed.
                char chValue = strValue.charAt(k);
                k++;
                t1 = k;
                for (; k < strValue.length() && strValue.charAt(k) != chValue; k++) {
                }
                if (k > t1) {
                    sb.append(strValue.substring(t1, k));
                }
                if (k < strValue.length()) {
                    // A doubled quote appends one quote character. The second quote then opens the
                    // next segment, so 'it''s' gives it's.
                    if (++k < strValue.length() && strValue.charAt(k) == chValue) {
                        sb.append(chValue);
                    }
                }
            } else {
                // Any other leading character ends decoding; input that does not begin with a
                // quote, '#' or '$' yields an empty string.
                break;
            }
        }
        return new String(sb);
    }

    /**
     * description: 获取String数据 <br>
     *
     * @param nsParams 参数
     * @param sName 参数名称
     * @return java.lang.String
     */
    public static String getStr(Hashtable nsParams, String sName) {
        // Missing or non-string values give an empty string.
        return getStr(nsParams, sName, "");
    }

    /**
     * description: 获取String数据，非字符串时返回默认值 <br>
     *
     * @param nsParams
     * @param sName
     * @param sDefaultValue
     * @return java.lang.String
     */
    public static String getStr(Hashtable nsParams, String sName, String sDefaultValue) {
        // Keys are stored lower-cased, so the name is lower-cased before lookup.
        Object obj = nsParams.get(sName.toLowerCase());

        // Non-string values, such as byte arrays stored by GETBYTES, give the default.
        if (CommonHelper.isString(obj)) {
            return (String) obj;
        } else {
            return sDefaultValue;
        }
    }

    /**
     * description: 格式化模板 <br>
     *
     * @param bo 字节流
     * @param iUsed
     * @param tmplName 模板名称
     * @param hParams 参数
     * @param vParams
     * @param iLoops 递归深度
     * @return int
     */
    protected int fmtTmpl(
        ByteArrayOutputStream bo, int[] iUsed, String tmplName, Hashtable hParams,
        ArrayList vParams, int iLoops) {
        // iUsed[0] is the shared write position that every node and nested template advances. The
        // return value is the highest position reached, which becomes the output length.
        int iTotalUsed = 0;
        // Nesting deeper than 20 levels renders nothing, which stops templates that include
        // themselves.
        if (iLoops > 20) {
            return 0;
        }
        // An unknown name renders nothing and returns 0.
        if (!tmpls.containsKey(tmplName)) {
            return 0;
        }
        TmplNode[] tmpls = (TmplNode[]) this.tmpls.get(tmplName);
        if (tmpls == null) {
            return 0;
        }
        String switchValue = "";
        String sSwitchSub = "";
        String sSwitchSub2 = "";
        for (int k = 0; k < tmpls.length; k++) {
            int[] iLen = new int[1];
            iLen[0] = 0;
            TmplNode tmplNode = tmpls[k];
            // Include and switch nodes render another template whose name is the node's variable
            // name plus a branch suffix.
            if (tmplNode.oper >= NodeOperType.PUTTMPL && tmplNode.oper <= NodeOperType.STRTMPL) {
                sSwitchSub = "";
                if (tmplNode.oper == NodeOperType.PUTTMPL) {
                } else {
                    // A blank or missing value selects the _null_ branch and any other value
                    // selects _yes_, so a variable opt set to "x" renders opt_yes_.
                    switchValue = getStr(hParams, tmplNode.varName);
                    if (switchValue == null || switchValue.trim().length() == 0) {
                        sSwitchSub = "_null_";
                    } else {
                        sSwitchSub = "_yes_";
                    }
                    // For boolean switches, a value that parses to 1, or is exactly "true" or
                    // "yes" (case-sensitive), selects _yes_, and anything else selects _no_.
                    if (tmplNode.oper == NodeOperType.BOOLTMPL) {
                        if (switchValue == null) {
                            sSwitchSub = "_no_";
                        } else if (CommonHelper.parseInt(switchValue, 0) == 1
                            || switchValue.equals("true")
                            || switchValue.equals("yes")) {
                            sSwitchSub = "_yes_";
                        } else {
                            sSwitchSub = "_no_";
                        }
                    }
                }
                // The sub-template continues at the shared position and returns its own highest
                // point; the position moves to whichever is further.
                int iUsed2 = fmtTmpl(bo, iUsed, tmplNode.varName + sSwitchSub, hParams, vParams, iLoops + 1);
                iUsed[0] = iUsed2 > iUsed[0] ? iUsed2 : iUsed[0];
                if (iUsed[0] > iTotalUsed) {
                    iTotalUsed = iUsed[0];
                }
            } else {
                // Each node reports its width through iLen, and the position advances by that
                // width. A node with an explicit offset first moves the position, so output can be
                // filled out of order while iTotalUsed keeps the furthest end.
                fmtNode(bo, iUsed, iLen, tmplNode, hParams, vParams);
                iUsed[0] += iLen[0];
                if (iUsed[0] > iTotalUsed) {
                    iTotalUsed = iUsed[0];
                }
            }
        }
        return iTotalUsed;
    }

    /**
     * description: 格式化一个节点 <br>
     *
     * @param bo 字节流
     * @param iUsed 已使用的空间
     * @param iLen 节点长度
     * @param tmplNode 节点
     * @param hParams 参数
     * @param vParams
     * @return int
     */
    protected int fmtNode(ByteArrayOutputStream bo, int[] iUsed, int[] iLen, TmplNode tmplNode, Hashtable hParams,
                          ArrayList vParams) {
        // Handles one node by copying the stream into an array, changing it, and writing the whole
        // array back. Integer, bit and fill nodes write values. String, BCD and byte nodes write
        // text or bytes. GET nodes read bytes at the position into hParams. iLen[0] receives the
        // width the position should advance.
        int iCount = 0;
        long lValue = 0L;
        Object obj = tmplNode.value;
        byte[] bArry = null;
        if (bo != null) {
            bArry = bo.toByteArray();
        }
        // GET nodes use varName as the key to write to, so they skip the lookup. Literal nodes
        // keep their parsed value.
        if (tmplNode.oper >= NodeOperType.GETBYTES || tmplNode.varName == null) {
        } else {
            obj = hParams.get(tmplNode.varName);
            if (vParams != null) {
                vParams.add(tmplNode.varName);
            }
        }
        // A missing variable renders as an empty string, which becomes 0 for integer nodes.
        if (obj == null) {
            obj = "";
        }
        switch (tmplNode.oper) {
            case NodeOperType.PUTLEINT:
            case NodeOperType.PUTBEINT:
            case NodeOperType.PUTBITS:
            case NodeOperType.MEMSET:
                // Strings are parsed with parseInt64 (default 0), and Long literals set up by pick
                // are used as they are.
                lValue = 0L;
                int iCur;
                if (obj == null) {
                    lValue = 0L;
                } else if (CommonHelper.isString(obj)) {
                    // 字符串转long 初始值
                    lValue = CommonHelper.parseInt64((String) obj, 0);
                } else if (tmplNode.isIntegerValue) {
                    lValue = (Long) obj;
                }

                // A negative (unset) length means one byte.
                iLen[0] = tmplNode.length;
                if (iLen[0] < 0) {
                    iLen[0] = 1;
                }
                if (iUsed[0] < 0) {
                    iUsed[0] = 0;
                }
                // A node with an explicit offset writes there instead of at the running position.
                if (tmplNode.offset >= 0) {
                    iUsed[0] = tmplNode.offset;
                }
                // 数据宽度检查
                iCount = iLen[0];
                // A write ending beyond 10240 bytes is dropped: the method returns before the
                // write-back, so the stream is unchanged.
                if (iUsed[0] + iLen[0] > 10240) {
                    return 0;
                }
                // The array grows to fit the field, and new bytes start as zero.
                if (iUsed[0] + iLen[0] > bArry.length) {
                    byte bs2[] = new byte[iUsed[0] + iLen[0]];
                    CommonHelper.byteArrayCopy(bArry, 0, bs2, 0, bArry.length);
                    bArry = bs2;
                }
                // MEMSET fills the field with the low byte of the value.
                if (tmplNode.oper == NodeOperType.MEMSET) {
                    byte bValue = (byte) lValue;
                    for (int k = 0; k < iLen[0]; k++) {
                        // 向数组赋值
                        bArry[iUsed[0] + k] = bValue;
                    }
                } else if (tmplNode.oper == NodeOperType.PUTBITS) {
                    // Writes the low bitLength bits of the value, least significant first,
                    // starting bitOffset bits into the byte at the position. Within each byte, bit
                    // 0 is the lowest.
                    int iBitOffset = tmplNode.bitOffset;
                    if (iBitOffset < 0) {
                        iBitOffset = 0;
                    }
                    int iBitLen = tmplNode.bitLength;
                    if (iBitLen < 0) {
                        iBitLen = 0;
                    }
                    if (iBitLen > 64) {
                        iBitLen = 64;
                    }
                    // The node's width is the number of whole bytes the bits touch. For example,
                    // bitOffset 3 and bitLength 4 give (3+4+7)/8 = 1 byte, with bits 3 to 6 set.
                    iLen[0] = iBitOffset + iBitLen + 7;
                    iLen[0] = iLen[0] / 8;
                    // Bit fields have a lower limit of 8192 bytes.
                    if (iUsed[0] + iLen[0] > 8192) {
                        return 0;
                    }
                    if (iUsed[0] + iLen[0] > bArry.length) {
                        byte[] bs2 = new byte[iUsed[0] + iLen[0]];
                        CommonHelper.byteArrayCopy(bArry, 0, bs2, 0, bArry.length);
                        bArry = bs2;
                    }
                    for (int k = 0; k < iBitLen; k++) {
                        int iBPos = iUsed[0] + (iBitOffset + k) / 8;
                        int iBOffset = (iBitOffset + k) % 8;
                        byte bBit = (byte) ((lValue >> k & 1L));
                        byte bMask = (byte) (1 << iBOffset);
                        byte bNotMask = (byte) ~bMask;
                        if (bBit != 0) {
                            bArry[iBPos] |= bMask;
                        } else {
                            bArry[iBPos] &= bNotMask;
                        }
                    }
                } else {
                    // The value is split into bytes lowest first, so 0x1234 with length 2 gives 34
                    // 12, and reversing gives 12 34 for big-endian. Higher bytes beyond the length
                    // are dropped.
                    byte bValue[] = new byte[iLen[0]];
                    for (int k = 0; k < iLen[0]; k++) {
                        bValue[k] = (byte) ((lValue >> k * 8) & 0xFF);
                    }
                    if (tmplNode.oper == NodeOperType.PUTBEINT) {
                        CommonHelper.reverse(bValue);
                    }
                    if (bValue.length > 0) {
                        // 向数组赋值
                        CommonHelper.byteArrayCopy(bValue, 0, bArry, iUsed[0], bValue.length);
                    }
                }
                break;
            case NodeOperType.PUTSTR:
            case NodeOperType.PUTRSTR:
            case NodeOperType.PUTPSTR:
            case NodeOperType.PUTBCD:
            case NodeOperType.PUTPPSTR:
            case NodeOperType.PUTBYTES:
                byte bValue[] = null;
                // Byte-array values are copied raw; anything else goes through String.valueOf and
                // getBytes with the platform default charset.
                if (CommonHelper.isByteArray(obj)) {
                    bValue = (byte[]) obj;
                } else {
                    String sValue = String.valueOf(obj);
                    // 加前缀和后缀
                    if (tmplNode.oper == NodeOperType.PUTSTR && sValue.length() > 0) {
                        // Only non-empty PUTSTR values get the prefix and suffix, so a missing
                        // variable adds neither.
                        sValue = tmplNode.prefix + sValue + tmplNode.suffix;
                    }
                    bValue = sValue.getBytes();
                }
                // iCount is the number of bytes to copy, cut to the fixed length when one is set;
                // the field width is then the fixed length or the byte count.
                iCount = bValue.length;
                iLen[0] = tmplNode.length;
                // 最大长度
                if (iLen[0] >= 0 && iCount > iLen[0]) {
                    iCount = iLen[0];
                }
                iLen[0] = tmplNode.length;
                if (iLen[0] < 0) {
                    iLen[0] = iCount;
                }
                if (iUsed[0] < 0) {
                    iUsed[0] = 0;
                }
                if (tmplNode.offset >= 0) {
                    iUsed[0] = tmplNode.offset;
                }
                // Fields ending beyond 10240 bytes are dropped without writing.
                if (iUsed[0] + iLen[0] > 10240) {
                    return 0;
                }

                // 数据宽度检查
                if (iUsed[0] + iLen[0] + 8 > bArry.length) {
                    // Eight spare zero bytes are added beyond the field; format trims them off
                    // using the used length.
                    byte bs2[] = new byte[iUsed[0] + iLen[0] + 8];
                    CommonHelper.byteArrayCopy(bArry, 0, bs2, 0, bArry.length);
                    bArry = bs2;
                }

                int iStart = 0;

                // PUTRSTR right-aligns: "ab" in a 5-byte field starts at byte 3, and the bytes
                // before it are left as they were.
                if (tmplNode.oper == NodeOperType.PUTRSTR) {
                    iStart = iLen[0] - iCount;
                } else {
                    if (tmplNode.oper == NodeOperType.PUTPSTR || tmplNode.oper == NodeOperType.PUTPPSTR) {
                        // 写入长度头字节
                        int iHead = iCount;
                        // The head byte holds the byte count, capped at 253. Without a fixed
                        // length the field is the head byte plus the text, so "abc" becomes 03
                        // followed by abc in 4 bytes. With a fixed length the head is at most that
                        // length minus 1.
                        if (iHead > 253) {
                            iHead = 253;
                        }
                        if (tmplNode.length < 0) {
                            iLen[0] = iHead + 1;
                        } else if (tmplNode.length > 0 && iHead > tmplNode.length - 1) {
                            iHead = tmplNode.length - 1;
                        }
                        // PUTPPSTR stores 2 more than the count, so "abc" gets a head of 5.
                        if (tmplNode.oper == NodeOperType.PUTPPSTR) {
                            iHead += 2;
                        }
                        bArry[iUsed[0] + iStart] = (byte) iHead;
                        iStart++;
                    }
                }
                // BCD packs one character value per nibble, high nibble first. Positions past the
                // string are padded with 15 and invalid characters become 0, so "123" with length
                // 2 gives 0x12 0x3F.
                if (tmplNode.oper == NodeOperType.PUTBCD) {
                    String sValue = String.valueOf(obj);
                    // A fixed length of n bytes gives 2n nibbles. A positive bitLength adds one
                    // nibble and one byte. Without a fixed length, the nibble count is the string
                    // length and the width is half of that, rounded up.
                    iCur = tmplNode.length * 2;
                    if (tmplNode.bitLength > 0) {
                        iCur++;
                        iLen[0]++;
                    }
                    if (tmplNode.length < 0) {
                        iCur = sValue.length();
                        iLen[0] = (iCur + 1) / 2;
                    }
                    for (int k = 0; k < iCur; k++) {
                        int iNibble = 15;
                        if (k < sValue.length()) {
                            iNibble = CommonHelper.hexValue(sValue.charAt(k));
                        }
                        if (iNibble < 0) {
                            iNibble = 0;
                        }
                        int iHexValue = iNibble;
                        if (k % 2 > 0) {
                            iNibble &= 0xf;
                            bArry[iUsed[0] + k / 2] &= 0xf0;
                        } else {
                            iNibble = iHexValue * 16;
                            iNibble &= 0xf0;
                            bArry[iUsed[0] + k / 2] &= 0xf;
                        }
                        // 向数组赋值
                        bArry[iUsed[0] + k / 2] |= (byte) iNibble;
                    }
                } else {
                    // 向数组赋值
                    CommonHelper.byteArrayCopy(bValue, 0, bArry, iUsed[0] + iStart, iCount);
                }
                break;
            case NodeOperType.GETBYTES:
            case NodeOperType.GETLEINT:
            case NodeOperType.GETBEINT:
                // GET nodes read length bytes (1 if unset) at the position and store them in
                // hParams under varName. The read is clipped to the bytes available, and the
                // buffer itself is not changed.
                iLen[0] = tmplNode.length;
                if (iLen[0] < 0) {
                    iLen[0] = 1;
                }
                if (iUsed[0] < 0) {
                    iUsed[0] = 0;
                }
                if (tmplNode.offset >= 0) {
                    iUsed[0] = tmplNode.offset;
                }
                if (iUsed[0] + iLen[0] > bArry.length) {
                    iLen[0] = bArry.length - iUsed[0];
                }
                byte[] bSlice = new byte[iLen[0]];
                CommonHelper.byteArrayCopy(bArry, iUsed[0], bSlice, 0, iLen[0]);
                if (tmplNode.oper == NodeOperType.GETLEINT) {
                    int iValue2;
                    // Up to 4 bytes are summed in an int, and longer reads in a long. Java bytes
                    // are signed, so each byte adds -128 to 127; a single 0xFF byte reads back as
                    // -1.
                    if (iLen[0] > 4) {
                        lValue = 0L;
                        for (int k = bSlice.length; k > 0; --k) {
                            // Little-endian: the last byte is added first, so bytes 34 12 give
                            // 0x1234.
                            lValue = lValue * 256L + (long) bSlice[k - 1];
                        }
                        hParams.put(tmplNode.varName, String.valueOf(lValue));
                    } else {
                        iValue2 = 0;
                        for (int k = bSlice.length; k > 0; --k) {
                            iValue2 = iValue2 * 256 + (int) bSlice[k - 1];
                        }
                        hParams.put(tmplNode.varName, String.valueOf(iValue2));
                    }
                } else if (tmplNode.oper == NodeOperType.GETBEINT) {
                    int iValue2;
                    if (iLen[0] > 4) {
                        lValue = 0L;
                        for (int k = 0; k < bSlice.length; ++k) {
                            lValue = lValue * 256L + (long) bSlice[k];
                        }
                        hParams.put(tmplNode.varName, String.valueOf(lValue));
                    } else {
                        iValue2 = 0;
                        for (int k = 0; k < bSlice.length; ++k) {
                            iValue2 = iValue2 * 256 + (int) bSlice[k];
                        }
                        hParams.put(tmplNode.varName, String.valueOf(iValue2));
                    }
                } else {
                    // GETBYTES stores a copy of the raw bytes, which getStr then treats as
                    // missing.
                    hParams.put(tmplNode.varName, bSlice);
                }
                break;
            default:
                break;
        }
        // The stream is replaced by the changed array, which may now be longer; nodes with other
        // operations rewrite it unchanged.
        if (bo != null && bArry != null) {
            // 字节流输出
            bo.reset();
            bo.write(bArry, 0, bArry.length);
        }
        return iCount;
    }

    /**
     * description: 解析参数 <br>
     *
     * @param strFileName 文件名
     * @param strFileParam 文件参数
     * @return boolean
     */
    public boolean parseParams(String strFileName, String strFileParam) {
        // Builds a name=value list in which each comma-separated entry with '=' after its first
        // character becomes a node. For example, "host={hostname}, port=80" gives a node with
        // value host reading variable hostname, and a literal node " port=80". Entries with no
        // '=', or starting with '=', are dropped.
        String[] tParams = strFileParam.split(",");
        ArrayList arrayList = new ArrayList();
        if (tParams != null) {
            String strTagBegin = tagBegin != null ? tagBegin : "{";
            String strTagEnd = tagEnd != null ? tagEnd : "}";

            for (int k = 0; k < tParams.length; k++) {
                int iEqPos = tParams[k].indexOf("=");
                if (tParams[k].trim().length() > 0 && iEqPos > 0) {
                    TmplNode tmplNode = new TmplNode();
                    tmplNode.text = tParams[k];
                    int iBPos = tParams[k].indexOf(strTagBegin);
                    int iEPos = tParams[k].indexOf(strTagEnd);
                    // Only a begin tag after the '=' marks a variable. The name is taken from the
                    // character after the begin tag's first character up to the first end tag,
                    // which with the default "{" is exactly the text inside the braces.
                    if (iBPos > iEqPos) {
                        tmplNode.value = tParams[k].substring(0, iEqPos).trim();
                        tmplNode.varName = tParams[k].substring(iBPos + 1, iEPos).trim();
                    } else {
                        // A literal entry keeps its whole untrimmed text; getParamValue splits it
                        // at the first '='.
                        tmplNode.value = tParams[k];
                    }
                    arrayList.add(tmplNode);
                }
            }
        }
        // Stored under the lower-cased name only when at least one entry was kept; otherwise false
        // is returned and nothing is stored.
        if (arrayList.size() > 0) {
            TmplNode[] tmpls = new TmplNode[arrayList.size()];
            tmpls = (TmplNode[]) arrayList.toArray(tmpls);
            this.tmpls.put(strFileName.toLowerCase(), tmpls);
            return true;
        } else {
            return false;
        }
    }

    /**
     * description: 获取参数值 <br>
     *
     * @param strFileName 文件名称
     * @return java.util.Hashtable
     */
    public Hashtable getParamValue(String strFileName) {
        // The name is looked up as given, not lower-cased, so callers must pass the lower-cased
        // form that parseParams stored.
        if (!tmpls.containsKey(strFileName)) {
            return null;
        }
        TmplNode[] tmpls = (TmplNode[]) this.tmpls.get(strFileName);
        if (tmpls == null) {
            return null;
        }
        Hashtable hashtable = new Hashtable();
        String sValue = "";
        for (int k = 0; k < tmpls.length; k++) {
            sValue = String.valueOf(tmpls[k].value);
            if (tmpls[k].varName == null) {
                // Literal entries split at their first '=' into a lower-cased, trimmed key and a
                // trimmed value, so " port=80" gives port=80.
                int iEqPos = sValue.indexOf("=");
                hashtable.put(sValue.substring(0, iEqPos).trim().toLowerCase(), sValue.substring(iEqPos + 1).trim());
            } else {
                // Variable entries take their value from config, which must be set beforehand,
                // with a missing value stored as an empty string.
                Object obj = config.get(tmpls[k].varName);
                if (obj == null) {
                    obj = "";
                }
                hashtable.put(sValue.trim().toLowerCase(), obj);
            }
        }
        return hashtable;
    }

    public String getTagBegin() {
        return tagBegin;
    }

    /**
     * Read only by parse and parseParams, so it must be set before templates are parsed; null
     * means "{".
     */
    public void setTagBegin(String tagBegin) {
        this.tagBegin = tagBegin;
    }

    public String getTagEnd() {
        return tagEnd;
    }

    /**
     * Null means "}"; with a negative tag width, each character of this string can end a tag on
     * its own.
     */
    public void setTagEnd(String tagEnd) {
        this.tagEnd = tagEnd;
    }

    public int getTagWidth() {
        return tagWidth;
    }

    /**
     * Zero ends tags at the tagEnd string, a positive value makes each tag exactly that many
     * characters with no end tag, and a negative value ends a tag at any single tagEnd character.
     * Set it before calling parse.
     */
    public void setTagWidth(int tagWidth) {
        this.tagWidth = tagWidth;
    }
}
