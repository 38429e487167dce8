/*
 * Handles a text protocol framed as a 4-byte marker, a 4-digit hex body length, the body and 8
 * trailing check bytes. buildPkt sends either a heartbeat or a request whose 56-byte body header
 * carries dlgId and the per-request counter lastTxId. pickPkt reads the dialogue id, transaction
 * id and transaction tag back from each reply. TXCON replies build up ackId and ackBuff until a
 * final segment, after which parseData normalises retn and stores the collected text as ackbuff.
 * reset clears this dialogue state.
 */
package com.welvitor.provisioning.protocols;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.provcore.DataFormatter;
import com.welvitor.provisioning.provcore.ProtocolPlugin;

import java.io.ByteArrayOutputStream;

public class ProtoZXMML extends ProtocolPlugin {
	protected int dlgId = 0;
	protected int txId = 0;
	protected int lastTxId = 0;
	protected int ackId = 0;
	protected String ackBuff = "";
	protected String salesNoString = "";
	public String pktHead = "`SC`";

    @Override
    public boolean init() {
        pktHead = config.getStr("PacketHead", pktHead);
        salesNoString = config.getStr("SALESNO");
    	// A missing or negative HbhbInterval is set to 30000 before super.init runs.
    	int itvl = config.getInt("HbhbInterval", -1);
    	if(itvl < 0){ //从xml表中获取心跳间隔
            config.setConfig("HbhbInterval", "30000");//30s
    	}

    	return super.init();
    }

	public void reset(){
		super.reset();
        dlgId = 0;
        txId = 0;
        lastTxId = 0;
        ackId = 0;
		ackBuff = "";
	}

	public int checkPkt(ByteArrayOutputStream pktRtnBuf, byte[] pktbuf){
		if(pktRtnBuf == null || pktbuf == null || pktbuf.length <= 0)
			return 0;
		pktRtnBuf.reset();
		byte bHead[] = pktHead.getBytes();
		int pos;
		// If the marker is absent, pos stops at length - 4 and the length test below fails, so
		// nothing is consumed.
		for(pos = 0; pos < pktbuf.length - 4; pos++){
			int matched = 0;
			for(matched = 0; matched < bHead.length && pktbuf[pos + matched] == bHead[matched]; matched++);
			if(matched >= bHead.length)
				break;
		}

		if(pos + 8 < pktbuf.length){
			int bodyLen = 0;
			for(int i = 0; i < 4; i++){
				int digit = -1;
				byte b = pktbuf[pos + 4 + i];
				digit = CommonHelper.hexIdx(b);
				if(digit < 0)
					break;
				bodyLen = 16 * bodyLen + digit;
			}

			// E.g. the heartbeat "`SC`0004HBHB" plus its 8 check bytes is 20 bytes, and 20 is
			// returned.
			if(pos + 8 + bodyLen + 8 <= pktbuf.length){
				pktRtnBuf.write(pktbuf, pos, 8 + bodyLen + 8);
				return pos + 8 + bodyLen + 8;
			}
		}
		return 0;
	}

	public int fmtData(ByteArrayOutputStream pktRtnBuf, String className, InteriorParams params){
		String cn = className;
		if(!super.fmt.containsKey(cn))
			cn = "_default";
		if(!super.fmt.containsKey(cn))
			return -1;
		if(params.getStr("salesno").equals(""))
			params.put("salesno", salesNoString);
		byte pktbuf[] = super.fmt.format(cn, params);
		if(pktRtnBuf != null){
			pktRtnBuf.reset();
			pktRtnBuf.write(pktbuf, 0, pktbuf.length);
			return pktRtnBuf.size();
		} else{
			return 0;
		}
	}

	public int buildPkt(ByteArrayOutputStream pktRtnBuf, byte[] cmdbuf, String cliId, InteriorParams params){
		if(cliId == null || pktRtnBuf == null){
			return 0;
		} else{
			ackId = 0;
			lastTxId++;
			ackBuff = "";
			byte lret[];
			if(cliId.toLowerCase().equals("hbhb")){
				StringBuffer buf = new StringBuffer();
				buf.append(pktHead).append("0004").append("HBHB");
				byte hbBytes[] = buf.toString().getBytes();
				pktRtnBuf.reset();
				pktRtnBuf.write(hbBytes, 0, hbBytes.length);
				CommonHelper.checkSum(pktRtnBuf, 8);
				return pktRtnBuf.size();
			}
			byte cbuf[] = cmdbuf;
			if(cbuf == null)
				cbuf = new byte[0];
			String className = "build_" + cliId;
			if(!super.fmt.containsKey(className))
				className = "build_default";
			byte pktbuf[] = super.fmt.format(className, params);
			if(pktbuf == null){
				if(pktbuf == null){
					// Header widths: version 4, term_id 8, Service 8, dlgId hex 8, DLGLGN or
					// DLGCON 6, DlgParam 4, lastTxId hex 8, TXBEG 6, TxParam 4; longer values are
					// not cut and would shift the offsets pickPkt reads.
					StringBuffer buf = new StringBuffer();
					buf.append("");
					String ts = config.getStr("term_id", "CCB00000");
					while(ts.length() < 8)
						ts = "0" + ts;
					buf.append("1.00").append(ts);
					ts = config.getStr("Service", "PPS");
					for(; ts.length() < 8; ts = ts + " ");
					buf.append(ts);
					ts = Integer.toHexString(dlgId).toUpperCase();
					while(ts.length() < 8)
						ts = "0" + ts;

					buf.append(ts);
					// dlgId stays 0 until pickPkt reads a nonzero id from a reply, so the first
					// request logs in and later ones continue.
					if(dlgId > 0)
						buf.append("DLGCON");
					else
						buf.append("DLGLGN");
					ts = config.getStr("DlgParam", "FFFF");
					for(; ts.length() < 4; ts = ts + " ");
					buf.append(ts);

					ts = Integer.toHexString(lastTxId).toUpperCase();
					while(ts.length() < 8)
						ts = "0" + ts;
					buf.append(ts).append("TXBEG ");
					ts = config.getStr("TxParam", "FFFF");
					for(; ts.length() < 4; ts = ts + " ");

					buf.append(ts);
					byte head[] = buf.toString().getBytes();

					// The first 8 bytes stay zero until the marker and hex length are copied over
					// them after the check bytes are appended.
					lret = new byte[head.length + cbuf.length + 8];
					System.arraycopy(head, 0, lret, 8, head.length);
					System.arraycopy(cbuf, 0, lret, 8 + head.length, cbuf.length);
					pktbuf = lret;
				}

				pktRtnBuf.reset();
				pktRtnBuf.write(pktbuf, 0, pktbuf.length);
				CommonHelper.checkSum(pktRtnBuf, 8);

				lret = pktRtnBuf.toByteArray();
				pktRtnBuf.reset();
				// Length excludes the 8-byte prefix and the 8 check bytes, e.g. a 56-byte header
				// with a 10-byte command gives 82 bytes in all and "0042".
				String ls = Integer.toHexString(lret.length - 16).toUpperCase();
				for(; ls.length() < 4; ls = "0" + ls);
				byte head[] = (pktHead + ls).getBytes();
				System.arraycopy(head, 0, lret, 0, head.length);
				pktbuf = lret;
			}
			pktRtnBuf.reset();
			if(pktbuf != null)
				pktRtnBuf.write(pktbuf, 0, pktbuf.length);
			return pktRtnBuf.size();
		}
	}

	public int pickPkt(ByteArrayOutputStream pktRtnBuf, byte[] pktbuf, String cliId, InteriorParams params){
		if(pktbuf == null || pktRtnBuf == null)
			return 0;
		byte bHead[] = pktHead.getBytes();
		int pos;
		for(pos = 0; pos < pktbuf.length - 4; pos++){
			int matched = 0;
			for(matched = 0; matched < bHead.length && pktbuf[pos + matched] == bHead[matched]; matched++);
			if(matched >= bHead.length)
				break;
		}

		int bodyLen = 0;
		if(pos + 8 < pktbuf.length){
			for(int i = 0; i < 4; i++){
				int digit = -1;
				byte b = pktbuf[pos + 4 + i];
				digit = CommonHelper.hexIdx(b);
				if(digit < 0)
					break;
				bodyLen = 16 * bodyLen + digit;
			}

			if(pos + 8 + bodyLen + 8 > pktbuf.length)
				return 0;
		}
		byte tmpbuf[] = new byte[8 + bodyLen + 8];
		System.arraycopy(pktbuf, pos, tmpbuf, 0, tmpbuf.length);
		// A frame under 64 bytes, such as a heartbeat, has no transaction header, so 1 is
		// returned.
		if(tmpbuf.length < 64)
			return 1;
		// Offsets are buildPkt's layout shifted by the 8-byte prefix: dialogue id at 28,
		// transaction id at 46, the tag at 54, data from 64.
		String myHead = new String(tmpbuf, 0, 64);
		String s = StringHelper.copy(myHead, 28, 8);
		dlgId = CommonHelper.parseInt("$" + s, 0);

		s = StringHelper.copy(myHead, 46, 8);
		txId = CommonHelper.parseInt("$" + s, 0);

		s = StringHelper.copy(myHead, 54, 6).trim().toLowerCase();
		if(bodyLen < 56)
			return 1;
		// 去掉64字节包头和8字节校验和，只保留数据部分
		tmpbuf = new byte[bodyLen - 56];
		System.arraycopy(pktbuf, pos + 64, tmpbuf, 0, tmpbuf.length);

		// 放入缓冲区
		pktRtnBuf.reset();
		pktRtnBuf.write(tmpbuf, 0, tmpbuf.length);

		String tmps = new String(tmpbuf);
		if(tmps.toLowerCase().equals("hbhb"))
			return 1;
		if(ackBuff != null && ackBuff != ""){
			//如果ACKBUF不为空,则添加分隔符
			ackBuff = ackBuff + '\016';
		}
		ackBuff = ackBuff + tmps;
		// A TXCON segment is parsed into params under its ackId, and 0 is returned instead of 2,
		// which marks the last segment.
		if(s.equals("txcon")){
			ackId++;
			DataFormatter.toParams(params, tmps, ackId);
			return 0;
		}

		// After two TXCON segments the final one is parsed with ackId 3, and total defaults to
		// "3".
		if(ackId > 0){
			ackId++;
			DataFormatter.toParams(params.BackParams, tmps, ackId);
			if(!params.BackParams.containsKey("total"))
				params.BackParams.put("total", ackId + "");
		}
 
		return 2;
	}

	public int parseData(byte[] rcvbuf, String cliId, InteriorParams params){
		if(rcvbuf == null)
			return 0;

		String outstr = new String(rcvbuf);
		DataFormatter.toParams(params.BackParams, outstr);
		if(ackBuff != null)
			params.put("ackbuff", ackBuff);

		int code = -1;
		if(params.BackParams.containsKey("retn"))
			try{
				code = Integer.parseInt((String)params.BackParams.get("retn"));
			}
			catch(Exception e){
				code = -1;
			}
		// Only a non-negative numeric retn is rewritten; a zero retn with succnum 0 in params
		// becomes failure 6.
		if(code >= 0)
			params.BackParams.put("retn", String.valueOf(code));
		if(code == 0 && params.getInt("succnum", 1) == 0){
			params.BackParams.put("retn", "6");
			params.BackParams.put("desc", "SUCCNUM is zero, operation failed");
		}
		return 1;
	}

}
