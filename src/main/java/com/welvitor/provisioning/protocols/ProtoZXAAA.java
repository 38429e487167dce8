/*
 * Finds, builds and unpacks packets of a text protocol with a 56-byte header that starts with a
 * configurable marker and holds the body length as four ASCII decimal digits at offset 52. On
 * receipt, checkPkt cuts one whole frame from a buffer, and pickPkt strips its header. parseData
 * then turns the tab-separated name=value body into reply parameters. For sending, buildPkt and
 * fmtData use a named format from the inherited fmt when one exists; buildPkt otherwise assembles
 * the header itself from a comma-separated command.
 */
package com.welvitor.provisioning.protocols;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.provcore.ProtocolPlugin;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class ProtoZXAAA extends ProtocolPlugin {
	public int ackId = 0;
	public int serialId;
	public ProtoZXAAA() {
		ackId = 0;
	}
	public String pkt_hd = "MHF00000";

    @Override
    public boolean init() {
        pkt_hd = config.getStr("PacketHead", "MHF00000");
        serialId = 0;
        return super.init();
    }

    @Override
	public int checkPkt(ByteArrayOutputStream pktRtnBuf, byte[] pktbuf){
		if(pktRtnBuf == null || pktbuf == null)
			return 0;

		byte[] bHead = pkt_hd.getBytes();
		int idx = 0;
		// If the marker is never found, idx ends at pktbuf.length - 8, too close to the end for
		// the 56-byte test below, so 0 is returned.
		for(idx = 0; idx < pktbuf.length - 8; idx++){ //读取包头
			int no = 0;
			for(no = 0; no < bHead.length; no++){
				if(pktbuf[idx + no] != bHead[no])
					break;
			}
			if(no >= bHead.length)
				break;
		}
		if(idx + 56 < pktbuf.length){ //读取包长度
			int pklen = 0, c = 0;
			for(int i = 0; i < 4; i++){
				// Digits are read until a byte below '0'; e.g. a frame found at index 3 with
				// "0012" here needs 71 bytes, and 71 is returned as the count consumed.
				c = (char)pktbuf[idx + 52 + i]-0x30;
				if(c<0) break;
				pklen = 10*pklen + c;
			}
			if(idx + 56 + pklen <= pktbuf.length){
				pktRtnBuf.reset();
				pktRtnBuf.write(pktbuf, idx, 56 + pklen);//用于返回的数据，可删除前后无关字节
				return idx + 56 + pklen;
			}
		}
		return 0;
	}


	@Override
	public int fmtData(ByteArrayOutputStream pktRtnBuf, String type, InteriorParams params){
		if(pktRtnBuf == null)
			return 0;

		//设定package类型名
		String className = type;
		if(!super.fmt.containsKey(className)){
			className = "_default";
		}
		if(!super.fmt.containsKey(className)){
			return -1; //没有找到格式文件
		}

		//组包
		byte[] pktbuf = super.fmt.format(className, params);

		if(pktbuf != null){
			pktRtnBuf.reset();
			pktRtnBuf.write(pktbuf, 0, pktbuf.length);
			return pktRtnBuf.size();
		}

		return 0;
	}

	@Override
	public int buildPkt(ByteArrayOutputStream pktRtnBuf, byte[] cmdbuf, String cliId, InteriorParams params){
		if( cliId == null || pktRtnBuf == null)
			return 0;

		ackId = 0;

		//如果cmdbuf为null，使用一个空的byte数组来初始化变量l_cmdbuf
		byte[] l_cmdbuf = cmdbuf;
		if(l_cmdbuf == null){
			l_cmdbuf = new byte[0];
		}

		//根据cmdname查找报文包的格式文件
		String className = "build_" + cliId;
		if(!fmt.containsKey(className))
			className = "build_default";

		byte[] pktbuf = super.fmt.format(className, params);
		// This header is 56 bytes only when node_id has 3 characters: 8 marker, 3 node, 3 filler,
		// 14 time, 16 zeros, 2 flag, 6 command, 4 length.
		if(pktbuf == null) {//没有格式文件，使用默认数据格式
			String cmdstr = new String(l_cmdbuf);
			cmdstr = cmdstr.replace(',', '\t');
			StringBuffer bmstr = (new StringBuffer(cmdstr));
			while (bmstr.length() < 7) // a short or empty command is padded to its 6 characters and separator
				bmstr.append(' ');
			// Drops the separator after the 6-character command, e.g. "ADDUSR,A=1,B=2" becomes
			// ADDUSR plus the 7-byte body "A=1\tB=2", sent with length "0007".
			bmstr = bmstr.deleteCharAt(6);
			byte[] bmcmdbuf = bmstr.toString().getBytes();

			StringBuffer buf = new StringBuffer();

			//填充包头
			buf.append("MHF00000");							//包头
			String node_id = config.getStr("node_id", "201");
			buf.append(node_id);			//消息来源序列号
			buf.append("118");								//填充字段
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String doti = formatter.format(new Date());
			buf.append(doti);								//动作时间

			buf.append("0000000000000000");					//填充字段
			this.serialId++;
			buf.append("00");								//消息标识

			//添加包CMD:6字节
			byte[] bcmdhead = new byte[6];
			System.arraycopy(bmcmdbuf, 0, bcmdhead, 0, bcmdhead.length);
			String scmdhead = new String(bcmdhead);
			buf.append(scmdhead);							//报文CMD

			//添加包长度:4字节
			int packlen = bmcmdbuf.length - 6;
			String slen = packlen + "";
			while(slen.length() < 4)
				slen = "0" + slen;
			buf.append(slen);								//报文包长度

			//组合新包
			byte[] bhd = buf.toString().getBytes();
			byte[] newpkt = new byte[bhd.length + bmcmdbuf.length - 6];
			System.arraycopy(bhd, 0, newpkt, 0, bhd.length);
			System.arraycopy(bmcmdbuf, 6, newpkt, bhd.length, bmcmdbuf.length-6);

			pktbuf = newpkt;
		}

		if(pktbuf != null){
			pktRtnBuf.reset();
			pktRtnBuf.write(pktbuf, 0, pktbuf.length);
			return pktRtnBuf.size();
		}

		return 0;
	}

	@Override
	public int pickPkt(ByteArrayOutputStream pktRtnBuf, byte[] pktbuf, String cliId, InteriorParams params){
		int lData = 0;

		// The length is read at fixed offset 52, so pktbuf must begin at the header, as checkPkt's
		// output does; 56 bytes or fewer give an empty body.
		if(56 < pktbuf.length){
			int c = 0;
			for(int i = 0; i < 4; i++){
				c = (char)pktbuf[52 + i]-0x30;
				if(c<0) break;
				lData = 10*lData + c;
			}
			if(56 + lData > pktbuf.length)
				return 0; //数据包不完整
		}

		byte[] packBody = new byte[lData];
		System.arraycopy(pktbuf, 56, packBody, 0, packBody.length);

		if(pktRtnBuf != null){
			pktRtnBuf.reset();
			pktRtnBuf.write(packBody, 0, packBody.length);
		}

		return 2; //此包为应答中的最后一个包返回数据包，退出接收数据
	}

	@Override
	public int parseData(byte[] rcvbuf, String cliId, InteriorParams params) {

		String outstr;
		if(rcvbuf == null)
	    	return 0;
		else
			outstr = new String(rcvbuf);

        toParams(params.BackParams, outstr, "\t", ";");
        int code = -1;
        if(params.BackParams.containsKey("rtcode")){
        	try{
        		// A non-numeric rtcode becomes retn -1; the method returns 1 whether or not rtcode
        		// was present.
        		code = Integer.parseInt((String)params.BackParams.get("rtcode"));
        	}catch(Exception e0){
        		code = -1;
        	}

            params.BackParams.put("retn",String.valueOf(code));
            if (params.BackParams.containsKey("rtdesc"))
            	params.BackParams.put("desc", params.BackParams.get("rtdesc"));
        }

		return 1;
	}

	/**
	 * Entries without '=' or starting with it are skipped, and a repeated name overwrites the
	 * earlier value. Values are split again on subSep until they hold no '=', e.g. "info=a=1;b=2"
	 * stores info, then a and b.
	 */
	public void toParams(Hashtable table, String str, String sep, String subSep){
        if(str == null || str.indexOf("=") < 0)
            return;
        Pattern p = Pattern.compile("[" + sep + "]+");
        String parts[] = p.split(str);
        if(parts == null)
            return;
        String name = "";
        String value = "";
        for(int idx = 0; idx < parts.length; idx++){
            String part = parts[idx];
            int eqPos = part.indexOf("=");
            if(eqPos > 0){
                name = part.substring(0, eqPos);
                if(eqPos >= part.length() - 1)
                    value = "";
                else
                    value = part.substring(eqPos + 1);
                table.put((name.toLowerCase()), value);
                if(value != ""){
                	toParams(table, value, subSep, subSep);
                }
            }
        }

    }
}
