/*
 * Static helpers used across provisioning: lenient type checks, array copy and search, hex and
 * decimal number parsing, delimiter splitting, key=value text from a Hashtable, reflective class
 * loading and method calls, and two XOR checksums over packet bytes. The class holds no fields, so
 * calls share no state. parseInt and parseInt64 read digits through hexValue, splitStr sizes its
 * result through objectArrayCopy, and hashtableToString decides on quoting through
 * stringIndexOfAny.
 */
package com.welvitor.provisioning.helpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

public final class CommonHelper {

    // 是否为整数
    public static boolean isInt(Object value) {
        try {
            // A non-String value fails the cast and null fails parsing, so both give false rather
            // than throwing.
            Integer.parseInt((String) value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 是否为整数
    public static boolean isLong(Object value) {
        try {
            Long.parseLong((String) value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 是否为byte数组
    public static boolean isByteArray(Object value) {
        try {
            // Null gives false, and any object that isn't a byte[] fails the cast and also gives
            // false.
            return ((byte[]) value) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // 是否为string
    public static boolean isString(Object value) {
        try {
            return ((String) value) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // 数组反转
    public static void reverse(byte[] array) {
        int right;
        int left;
        byte temp;

        if (array == null) return;

        left = 0; // index of leftmost element
        right = array.length - 1; // index of rightmost element

        // Null is ignored, and an odd-length array keeps its middle element in place.
        while (left < right) {

            // swap the values at the left and right indices
            temp = array[left];
            array[left] = array[right];
            array[right] = temp;

            // move the left and right index pointers in toward the middle
            left++;
            right--;
        }
    }

    //  String  IndexOfAny
    public static int stringIndexOfAny(String value, char[] anyOf, int startIndex) {
        if (value == null) return -1;

        // Passing the full length as count lets the four-argument form clip the range to the end
        // of value.
        return stringIndexOfAny(value, anyOf, startIndex, value.length());
    }

    //  String  IndexOfAny
    public static int stringIndexOfAny(String value, char[] anyOf, int startIndex, int count) {
        int result;
        int i;
        int end;
        int pos, ii;

        i = 0;
        end = 0;

        if (value == null) return -1;
        if (anyOf == null) return -1;

        // A negative start is treated as 0, and a start past the end leaves an empty range that
        // gives -1.
        if (startIndex < 0) i = 0;
        else i = startIndex;

        // The range is clipped to the string: value "abc", start 1, count 5 gives end 3, so only
        // indexes 1 and 2 are scanned.
        if ((i + count) > value.length()) end = value.length();
        else end = i + count;

        result = -1;

        // 循环方法
        String chars = new String(anyOf);
        for (ii = i; ii < end; ii++) {
            // Each character is looked up as a one-character string in the set, and the first
            // index that matches is returned. An empty anyOf never matches.
            pos = chars.indexOf(value.substring(ii, ii + 1), 0);
            if (pos >= 0) {
                result = ii;
                break;
            }
        }

        return result;
    }

    //  复制byte数组
    public static int byteArrayCopy(byte[] sourceArray, int sourceIndex, byte[] destinationArray, int destinationIndex, int length) {
        int l;
        int i, ii;
        // l is the room left in the destination: destination length 5, destinationIndex 3, length
        // 4 gives 2. l is returned even when the source runs out first and fewer bytes are copied.
        if (destinationArray.length < (destinationIndex + length)) {
            l = (destinationArray.length - destinationIndex);
        } else {
            l = length;
        }

        ii = sourceIndex;
        for (i = destinationIndex; (ii < sourceArray.length) && (i < destinationArray.length) && (i - destinationIndex < l); i++, ii++) {
            destinationArray[i] = sourceArray[ii];
        }

        return l;
    }

    //  复制Object数组
    public static int objectArrayCopy(Object[] sourceArray, int sourceIndex, Object[] destinationArray, int destinationIndex, int length) {
        int l;
        int i, ii;
        if (destinationArray.length < (destinationIndex + length)) {
            // Same clipping as byteArrayCopy; splitStr relies on it to move its kept items into an
            // array of exact size.
            l = (destinationArray.length - destinationIndex);
        } else {
            l = length;
        }

        ii = sourceIndex;
        for (i = destinationIndex; (ii < sourceArray.length) && (i < destinationArray.length) && (i - destinationIndex < l); i++, ii++) {
            destinationArray[i] = sourceArray[ii];
        }
        return l;
    }

    public static boolean objectArrayToArrayList(Object[] objects, ArrayList targetArrayList) {
        int ii = 0;
        // A null array or null list returns false and adds nothing; otherwise elements, nulls
        // included, are appended in order.
        if (objects == null) return false;
        if (targetArrayList == null) return false;

        for (ii = 0; ii < objects.length; ii++) {
            targetArrayList.add(objects[ii]);
        }

        return true;
    }

    /**
     * Fits spstr to exactly strlength characters: type 0 pads on the left and keeps the rightmost
     * characters, any other type pads on the right and keeps the leftmost. "ab" with '0' and 5
     * gives "000ab" for type 0 and "ab000" for type 1. "abcdefg" with length 3 gives "efg" or
     * "abc".
     */
    public static String fillSpchar(String spstr, char replaceChar, int strlength, int type) {
        String spch = "";

        if (spstr.length() > strlength) spch = spstr.substring(0, strlength);

        for (int i = 0; i < strlength; i++) {
            spch += replaceChar;
        }

        // 靠右填充
        if (type == 0) {
            spch = spch + spstr;
            spch = spch.substring(spch.length() - strlength, spch.length());
        } else {
            spch = spstr + spch;
            spch = spch.substring(0, strlength);
        }

        return spch;
    }

    /**
     * XORs the bytes from offset 8 up to pktlen as big-endian 4-byte words and returns the
     * complement as 8 lower-case hex digits. The masks undo sign extension of negative bytes, so
     * 0x41 0x42 0x43 0x44 forms 0x41424344. Each step reads four bytes, so the platform-charset
     * byte array must reach to the end of the last word.
     */
    public static String checkNum(String packet, int pktlen) {
        int checksum = 0;
        byte[] bytes = packet.getBytes();
        int idx = 8;
        while (idx < pktlen) {
            checksum ^= (((0 | bytes[idx]) << 24) & 0xFF000000) |
                    (((0 | bytes[idx + 1]) << 16) & 0x00FF0000) |
                    (((0 | bytes[idx + 2]) << 8) & 0x0000FF00) |
                    ((0 | bytes[idx + 3]) & 0x000000FF);
            idx += 4;
        }
        // toHexString drops leading zeros, so the loop pads them back: a checksum of 0xFFFF0000
        // complements to 0x0000FFFF, prints "ffff" and becomes "0000ffff".
        String oneresult = Integer.toHexString(~checksum);// 取反

        // 不足8位左补零
        int len = oneresult.length();
        for (int mm = 0; mm < 8 - len; mm++) {
            oneresult = "0" + oneresult;
        }

        return oneresult;
    }

    /**
     * Loads the class by name and hands off to the Class overload; a null or empty name throws
     * before any lookup.
     */
    public static Object invokeMember(String className, String methodName, Object[] args, Class[] argTypes) throws Exception {
        Class classInstance = null;

        if ((className == null) || (className.equals(""))) throw new Exception("className is null");

        classInstance = Class.forName(className);
        return invokeMember(classInstance, methodName, args, argTypes);
    }

    public static Object invokeMember(Class classInstance, String methodName, Object[] args, Class[] argTypes) throws Exception {
        Class classTypes[] = null;

        if (classInstance == null) throw new Exception("classInstance is null");

        // 未指定参数类型时按实参推断
        if (argTypes != null) {
            classTypes = argTypes;
        } else if ((args != null) && (args.length > 0)) {
            classTypes = new Class[args.length];
            for (int ii = 0; ii < args.length; ii++) {
                if (args[ii] != null) classTypes[ii] = args[ii].getClass();
            }
        }

        // A new instance is built through the public no-argument constructor on every call, so no
        // instance state carries over between calls.
        Object instance = classInstance.getConstructor().newInstance();
        return classInstance.getMethod(methodName, classTypes).invoke(instance, args);
    }

    //  取十六进制下标
    public static int hexIdx(byte hexByte) {
        int value;
        char ch;

        // The byte is widened to a char and lower-cased, so 'A' and 'a' both give 10. A negative
        // byte becomes a high char and gives -1.
        ch = String.valueOf((char) hexByte).toLowerCase().charAt(0);

        if ((ch >= '0') && (ch <= '9')) {
            value = ch - '0';
        } else if ((ch >= 'a') && (ch <= 'f')) {
            value = ch - 'a' + 10;
        } else {
            value = -1;
        }

        return value;
    }

    //  取十六进制值
    public static int hexValue(char ch) {
        int value;

        // -1 marks a non-hex character; parseInt64 uses it to stop reading digits.
        if ((ch >= '0') && (ch <= '9')) {
            value = ch - '0';
        } else if ((ch >= 'a') && (ch <= 'f')) {
            value = ch - 'a' + 10;
        } else if ((ch >= 'A') && (ch <= 'F')) {
            value = ch - 'A' + 10;
        } else {
            value = -1;
        }

        return value;
    }

    //  取整数
    public static int parseInt(String valueStr, int idefault) {
        // The long result is cast, so values outside the int range keep only their low 32 bits.
        return (int) parseInt64(valueStr, idefault);
    }

    //  取整数(long)
    public static long parseInt64(String valueStr, int idefault) {
        String vstr = valueStr;
        long i64;
        int ix, ixs;
        int sign, ii;

        //
        // 转换 -
        //
        if ((vstr == null) || (vstr.length() < 1)) return idefault;
        ixs = 0;
        // The sign is applied after the digits are read.
        sign = 1;
        if (vstr.charAt(0) == '-') {
            sign = -1;
            ixs++;
        }
        if (ixs >= vstr.length()) return idefault;

        //
        // 转换 $xxxx
        //
        if (vstr.charAt(ixs) == '$') {
            ixs++;
            i64 = 0;
            for (ix = ixs; ix < vstr.length(); ix++) {
                ii = hexValue(vstr.charAt(ix));
                if (ii < 0) break;
                i64 = i64 * 16 + ii;
            }
            return i64 * sign;
        }

        //
        // 转换 0xxxxx #$xxxx
        //
        if ((ixs + 1 < vstr.length()) && ((vstr.charAt(ixs) == '0' && Character.toLowerCase(vstr.charAt(ixs + 1)) == 'x') || (vstr.charAt(ixs) == '#' && vstr.charAt(ixs + 1) == '$'))) {
            ixs += 2;
            i64 = 0;
            for (ix = ixs; ix < vstr.length(); ix++) {
                ii = hexValue(vstr.charAt(ix));
                if (ii < 0) break;
                i64 = i64 * 16 + ii;
            }
            return i64 * sign;
        }

        //
        // 转换 10进制
        //
        if (Character.isDigit(vstr.charAt(ixs))) {
            i64 = 0;
            for (ix = ixs; ix < vstr.length(); ix++) {
                // hexValue is reused for digits, so letters a to f (values 10 and up) and other
                // characters both end the number.
                ii = hexValue(vstr.charAt(ix));
                if (ii >= 10) break;
                if (ii < 0) break;
                i64 = i64 * 10 + ii;
            }
            return i64 * sign;
        }

        //
        // 返回默认值
        //
        return idefault;
    }

    //  Split Strings
    public static String[] splitStr(String valueStr) {
        String ss[], v;
        int ll;

        // Runs of , ; | + & and - all split, so "-5" loses its sign here. A leading delimiter
        // yields an empty first piece, which the loop below drops.
        ss = Pattern.compile("[,;|+&\\-]+").split(valueStr);

        // 过滤空行
        String[] res = new String[ss.length];
        ll = 0;
        for (int idx = 0; idx < ss.length; idx++) {
            // Pieces are trimmed and lower-cased and blanks are dropped, so "A1, ,B2;" gives "a1"
            // and "b2".
            v = ss[idx].trim().toLowerCase();
            if (v.length() > 0) {
                res[ll] = v;
                ll++;
            }
        }

        // res may end in unused nulls, so only the first ll items are copied into an array of
        // exact size.
        ss = new String[ll];
        CommonHelper.objectArrayCopy(res, 0, ss, 0, ss.length);
        return ss;
    }


    //  Hashtable to String
    public static String hashtableToString(Hashtable map, String delimiter) {
        // ss holds the characters that force a value to be quoted.
        String res, k, v, ss="\"' ,;|\t\r\n:";
        char ssc[];

        ssc=ss.toCharArray();

        res = "";
        if (map == null)
            return res;

        // Builds key=value pairs joined by delimiter in the Hashtable's enumeration order, which
        // need not be insertion order. Keys must be Strings; empty keys and keys starting with '_'
        // are skipped.
        for (Enumeration iter = map.keys(); iter.hasMoreElements(); ) {
            k = (String)iter.nextElement();
            if (k.length() == 0) continue;
            if (k.charAt(0) == '_') continue;
            v= String.valueOf(map.get(k));
            k += "=";
            // A value holding any of those characters is quoted with inner double quotes doubled,
            // so say "hi" becomes "say ""hi""". The key is lower-cased.
            if (CommonHelper.stringIndexOfAny(v,ssc, 0) >=0) {
                String escaped = v.replaceAll("\"", "\"\"");
                v = "\"" + escaped + "\"";
            }
            v = k.toLowerCase() + v;
            if (res.length() <= 0)
                res = v;
            else
                res = res + delimiter + v;
        }

        return res;
    }

    // get type
    public static Class getType(String classDllpath,String classname) throws ClassNotFoundException{
		Class clazz=Class.forName(classname);
		if(clazz!=null)
			return clazz;
		return  null;
	}

	public static Object callFunction(String classDllpath,String classname,String methodname,Class[] Classtypes,Object[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException{
		Class clazz=Class.forName(classname);
		
		// A fresh instance from the no-argument constructor is created on each call, and the
		// method must be public and match Classtypes exactly.
		return clazz.getMethod(methodname,Classtypes).invoke(clazz.newInstance(),args);
	}

    public static Object createInstance(String className,Class classType) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		// classType only guards against null; the created object is of className and isn't checked
		// against it.
		if(classType==null)
			return null;
		Class clazz=Class.forName(className);
		if(clazz==null)
			return null;
		return clazz.newInstance();
	}

    // 计算校验和并附加到报文末尾
    public static int checkSum(ByteArrayOutputStream baso, int diff) {
        if (baso == null)
            return 0;
        byte[] pkt = baso.toByteArray();
        byte[] tmpArray = new byte[4];
        String ss = "", cs = "";

        int index = 0;
        //补足报文
        int ii = (pkt.length + 3) / 4;
        int j = ii * 4;
        // j is never below the length, so this always runs. For a 10-byte packet, bytes 10 and 11
        // become spaces and bytes 12 to 19 stay zero to hold the checksum.
        if ((j + 8) > pkt.length) {
            index = pkt.length;
            byte[] pkt1 = new byte[j + 8];
            System.arraycopy(pkt, 0, pkt1, 0, pkt.length);
            for (ii = index; ii < j; ii++) {
                pkt1[ii] = 0x20;
            }
            pkt = pkt1;
        }

        //按4个字节求XOR
        for (index = diff; index < pkt.length; index++) {
            // The lane comes from the absolute index, so skipping a header with diff doesn't shift
            // lanes. The eight zero bytes at the end leave the XOR unchanged.
            tmpArray[index % 4] ^= pkt[index];
        }

        //取反
        for (index = 0; index < 4; index++) {
            // XOR with all ones flips the byte, and & 0xff stops sign extension so each byte
            // prints as two upper-case hex digits.
            tmpArray[index] ^= 0xffffffff;
            ss = Integer.toHexString(tmpArray[index] & 0xff).toUpperCase();
            if (ss.length() == 1)
                ss = "0" + ss;
            cs += ss;
        }

        // 填充校验和
        byte[] img = cs.getBytes();
        // The 8 ASCII hex characters fill exactly the 8 bytes reserved after the padding, so a
        // 10-byte packet ends up 20 bytes long.
        System.arraycopy(img, 0, pkt, j, img.length);

        // 写入包
        baso.reset();
        baso.write(pkt, 0, pkt.length);
        return baso.size();
    }

    /**
     * Returns the first index where sub occurs in dst, so {2,3} in {1,2,3,2,3} gives 1. A null
     * dst, a null or empty sub, or a sub longer than dst gives -1.
     */
    public static int findBytes(byte[] dst, byte[] sub) {
        if (dst == null)
            return -1;
        if (sub == null || sub.length <= 0)
            return -1;

        int i = 0;
        for (i = 0; i < (dst.length + 1 - sub.length); i++) {
            int k;
            for (k = 0; k < sub.length; ++k) {
                if (dst[i + k] != sub[k])
                    break;
            }

            if (k >= sub.length)
                return i;
        }
        return -1;
    }

    // 判断字符串是否为空
    public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty.
		return (s == null || s.trim().length() == 0);
	}
	
	// 判断数组是否为空
	public static boolean isEmpty(Object[] o) {
		return (o == null || o.length == 0);
	}
	
	// 判断 ArrayList 是否为空
	public static boolean isEmpty(ArrayList list) {
		return (list == null || list.size() == 0);
	}

	// 判断值是否相同
	public static boolean isEquals(String s1, String s2) {
		// Compares ignoring case by upper-casing both; both arguments must be non-null.
		return s1.toUpperCase().equals(s2.toUpperCase());
	}
	
	// 判断Long是否相同
	public static boolean isEquals(Long l1,Long l2) {
		// A null on either side gives false, even when both are null.
		if (l1 == null || l2 == null) return false;
		return l1.longValue() == l2.longValue();
	}
	
	// 比较字符串
	public static int compareTo(String s1,String s2){
		// Null or blank on either side counts as equal and returns 0; otherwise ordinary
		// lexicographic order applies.
		if(isEmpty(s1) || isEmpty(s2))
			return 0;
		return s1.compareTo(s2);
	}
	
	public static String getConfigPath() {
		// Resolves to a config folder under the working directory, such as user.dir plus "/config"
		// where the separator is '/'.
		String sep = System.getProperty("file.separator");
		return System.getProperty("user.dir") + sep + "config";
	}

}
