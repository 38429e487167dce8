package com.welvitor.provisioning.protocols;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.provcore.DataFormatter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ProtoHLReMML extends ProtoZXMML {
	private String salesNoString = "";

	private ArrayList arrIgnoreError;

	public ProtoHLReMML() {
		super();
		ackId = 0;
		arrIgnoreError = new ArrayList();
	}

	public void reset() {
		super.reset();
		dlgId = 0;
		txId = 0;
		lastTxId = 0;
		ackId = 0;
		ackBuff = new String();
	}

	public boolean init() {
		super.init();

		if (ignoreError != null && ignoreError.length() > 0) {
			String errs[] = ignoreError.split(",");
			for (int i = 0; i < errs.length; i++) {
				if (errs[i].trim().length() > 0)
					arrIgnoreError.add(errs[i].trim());
			}
		}

		return true;
	}

	public int checkPkt(ByteArrayOutputStream bufAck, byte[] inBuf) {
		if (bufAck == null || inBuf == null || inBuf.length <= 0)
			return 0;

		try {
			bufAck.reset();

			byte[] ss = pktHead.getBytes();
			int i = 0;
			for (; i < inBuf.length - 4; i++) {
				int j = 0;
				for (; j < ss.length; j++) {
					if (inBuf[i + j] != ss[j])
						break;
				}
				if (j >= ss.length)
					break;
			}

			if (i + 8 >= inBuf.length)
				return 0;

			int msgLen = 0;
			for (int k = 0; k < 4; k++) {
				int b = CommonHelper.hexIdx(inBuf[i + 4 + k]);
				if (b < 0)
					break;

				msgLen = msgLen * 16 + b;
			}

			if (i + 8 + msgLen + 8 > inBuf.length)
				return 0;

			bufAck.write(inBuf, i, 8 + msgLen + 8);
			return i + 8 + msgLen + 8;
		} catch (Exception ex) {
			logger.warn(ex);
		}
		return 0;
	}

	public int fmtData(ByteArrayOutputStream bufAck, String cmd, InteriorParams params) {
		String key = cmd;
		if ("modisa".equalsIgnoreCase(cmd)) {
			setSADataForADD(params);
		}

		if (!fmt.containsKey(key)) {
			key = "_default";
		}

		if (!fmt.containsKey(key))
			return -1;

		if (params.getStr("SALESNO") == "")
			params.put("SALESNO", salesNoString); // 工号密码暂时空缺
		byte[] buff = fmt.format(key, params);

		if (bufAck != null) {
			bufAck.reset();
			bufAck.write(buff, 0, buff.length);
			return bufAck.size();
		}
		return 0;
	}

	public int buildPkt(ByteArrayOutputStream bufAck, byte[] inBuf, String strCmd, InteriorParams params) {
		if (strCmd == null)
			return 0;

		ackId = 0;
		lastTxId++;
		ackBuff = new String();
		try {
			if (strCmd.toLowerCase().equals("hbhb")) {
				byte[] ss = (pktHead + "0004HBHB").getBytes();
				bufAck.reset();
				bufAck.write(ss, 0, ss.length);
				CommonHelper.checkSum(bufAck, 8);

				return bufAck.size();
			}

			if (inBuf == null)
				inBuf = new byte[0];

			String key = "build_" + strCmd;
			if (!fmt.containsKey(key))
				key = "build_default";

			byte[] ss = fmt.format(key, params);
			if (ss == null) {
				String body = "";
				String strTermId = config.getStr("term_id", "CCB00000");
				while (strTermId.length() < 8)
					strTermId = "0" + strTermId;
				body = body + "1.00" + strTermId;

				String strService = config.getStr("Service", "PPS");
				while (strService.length() < 8)
					strService = strService + " ";
				body = body + strService;

				String strDlgId = Integer.toHexString(dlgId).toUpperCase();
				while (strDlgId.length() < 8)
					strDlgId = "0" + strDlgId;
				body = body + strDlgId;

				if (dlgId > 0)
					body = body + "DLGCON";
				else
					body = body + "DLGLGN";

				String strDlgParam = config.getStr("DlgParam", "FFFF");
				while (strDlgParam.length() < 4)
					strDlgParam = strDlgParam + " ";
				if (strDlgParam.length() > 4)
					strDlgParam = strDlgParam.substring(0, 4);
				body = body + strDlgParam;

				String strTxId = Integer.toHexString(lastTxId).toUpperCase();
				while (strTxId.length() < 8)
					strTxId = "0" + strTxId;
				body = body + strTxId + "TXBEG ";

				String strTxParam = config.getStr("TxParam", "FFFF");
				while (strTxParam.length() < 4)
					strTxParam = strTxParam + " ";
				if (strTxParam.length() > 4)
					strTxParam = strTxParam.substring(0, 4);
				ss = (body + strTxParam).getBytes();

				byte[] buff = new byte[ss.length + inBuf.length + 8];
				System.arraycopy(ss, 0, buff, 8, ss.length);
				System.arraycopy(inBuf, 0, buff, 8 + ss.length, inBuf.length);
				bufAck.reset();
				bufAck.write(buff, 0, buff.length);
				CommonHelper.checkSum(bufAck, 8);
				ss = bufAck.toByteArray();
				bufAck.reset();

				body = Integer.toHexString(ss.length - 8 - 8).toUpperCase();
				while (body.length() < 4)
					body = "0" + body;
				byte[] ss1 = (pktHead + body).getBytes();
				System.arraycopy(ss1, 0, ss, 0, ss1.length);
			}

			bufAck.reset();
			if (ss != null) {
				bufAck.write(ss, 0, ss.length);
			}
			return bufAck.size();
		} catch (Exception ex) {
			logger.warn(ex);
		}

		return 0;
	}

	public int pickPkt(ByteArrayOutputStream bufAck, byte[] inBuf, String strAckWant, InteriorParams params) {
		try {
			if (inBuf == null)
				return 0;

			if (bufAck == null)
				return 0;

			// search pktHead
			byte[] ss = pktHead.getBytes();
			int i = 0;
			for (; i < inBuf.length - 4; i++) {
				int j = 0;
				for (; j < ss.length; j++) {
					if (inBuf[i + j] != ss[j])
						break;
				}
				if (j >= ss.length)
					break;
			}

			int msgLen = 0;
			if (i + 8 < inBuf.length) {
				for (int k = 0; k < 4; k++) {
					int b = CommonHelper.hexIdx(inBuf[i + 4 + k]);
					if (b < 0)
						break;

					msgLen = msgLen * 16 + b;
				}
				if (i + 8 + msgLen + 8 > inBuf.length) {
					return 0;
				}
			}

			// packet is enough
			ss = new byte[8 + msgLen + 8];
			System.arraycopy(inBuf, i, ss, 0, ss.length);

			if (ss.length < 64)
				return 1;

			String sstr = new String(ss, 0, 64);
			String strDlgId = StringHelper.copy(sstr, 28, 8);
			dlgId = CommonHelper.parseInt("$" + strDlgId, 0);
			String strTxId = StringHelper.copy(sstr, 46, 8);
			txId = CommonHelper.parseInt("$" + strTxId, 0);
			String strTxType = StringHelper.copy(sstr, 54, 6).trim().toLowerCase();

			byte[] ss2 = new byte[ss.length - 64 - 8];
			System.arraycopy(inBuf, i + 64, ss2, 0, ss2.length);

			bufAck.reset();
			bufAck.write(ss2, 0, ss2.length);

			String astr = new String(ss2);

			if (astr.toLowerCase().equals("hbhb"))
				return 1;

			if (ackBuff != null && ackBuff.length() > 0)
				ackBuff = ackBuff + '\u000E';
			ackBuff = ackBuff + astr;

			if (strTxType.equals("txcon")) {
				ackId++;
				DataFormatter.toParams(params, astr, ackId);
				return 0;
			}
			else if (ackId > 0) {
				ackId++;
				DataFormatter.toParams(params.BackParams, astr, ackId);

				if (!params.BackParams.containsKey("total")) {
					params.BackParams.put("total", ackId + "");
					return 2;
				}
			}

			return 2;
		} catch (Exception ex) {
			logger.warn(ex);
		}

		return 0;
	}

	public int parseData(byte[] bufAck, String strCmd, InteriorParams params) {
		if (bufAck == null)
			return 0;

		try {
			String sresult = new String(bufAck);
			DataFormatter.toParams(params.BackParams, sresult);
			if (ackBuff != null)
				params.put("ackbuff", ackBuff);
			int aresult = -1;

			if (params.BackParams.containsKey("retn")) {
				try {
					aresult = Integer.parseInt((String) params.BackParams.get("retn"));
					if (arrIgnoreError.contains(String.valueOf(aresult)))
						aresult = 0;
				} catch (Exception ex) {
					aresult = -1;
				}
				params.BackParams.put("retn", String.valueOf(aresult));
			}
			if (aresult >= 0) {
				params.BackParams.put("retn", String.valueOf(aresult));
				int p = sresult.toUpperCase().indexOf("DESC");
				if (p > 0) {
					p = sresult.indexOf("=", p);
					if (p > 0) {
						int p2 = sresult.indexOf(";", p);
						if (p2 <= 0)
							p2 = sresult.indexOf(",", p);
						if (p2 <= 0)
							p2 = sresult.length();
						params.BackParams.put("desc", sresult.substring(p + 1, p2));
					}
				}
			}
			// 处理接口返回OK换为失败的情况(succnum为0的情况)
			if (aresult == 0 && params.getInt("succnum", 1) == 0) {
				params.BackParams.put("retn", "6");
				params.BackParams.put("desc", "SUCCNUM is zero, operation failed");
			}

			if (params.getInt("retn") == 0) {
				String key = (strCmd + "_and_").toLowerCase();
				if (fmt.containsKey(key)) {
					byte[] buff = new byte[1024];
					int len = fmt.exec(buff, key, params);
					setParameter(new String(buff, 0, len), params);
				}
			}
			return 1;
		} catch (Exception ex) {
			logger.warn(ex);
		}
		return 0;
	}

	private void setParameter(String val, InteriorParams params) {
		if (val == null || val.trim().length() <= 0)
			return;
		String nameValue[] = val.trim().split(",");
		for (int i = 0; i < nameValue.length; i++) {
			val = nameValue[i].trim();
			if (val.length() <= 0)
				continue;

			int j = val.indexOf("=");
			if (j <= 0)
				continue;

			String key = val.substring(0, j).trim();
			val = val.substring(j + 1).trim();
			if (key.length() <= 0 || val.length() <= 0)
				continue;

			String newVal = "";
			String oldVal = "";

			if (!params.containsKey(key)) {
				params.put(key, val.replace('F', '0').replace('f', '0'));
				continue;
			}

			oldVal = params.getStr(key, "");
			if ("NONE".equals(oldVal))
				oldVal = "00000000000000000";
			String strip[] = val.split("-");
			String oldstrip[] = oldVal.split("-");
			if (strip.length != oldstrip.length)
				continue;

			for (int k = 0; k < strip.length; k++) {
				if (strip[k].trim().toUpperCase().indexOf("F") < 0) {
					newVal = newVal + oldstrip[k];
				}
				else {
					// 'F' keeps the old character, anything else replaces it
					for (int n = 0; n < oldstrip[k].length(); n++) {
						if (n >= strip[k].length())
							break;

						if (strip[k].charAt(n) != 'F' && strip[k].charAt(n) != 'f') {
							newVal = newVal + strip[k].charAt(n);
						}
						else {
							newVal = newVal + oldstrip[k].charAt(n);
						}
					}
				}

				newVal = newVal + "-";
			}

			if (newVal.charAt(newVal.length() - 1) == '-')
				newVal = newVal.substring(0, newVal.length() - 1);
			params.put(key, newVal);
		}
	}

	private void setSADataForADD(InteriorParams params) {
		String areaStr = params.getStr("servarea_id", "");
		String strip[] = CommonHelper.splitStr(areaStr);
		ArrayList areaId = new ArrayList();
		for (int i = 0; i < strip.length; i++) {
			if (strip[i].trim().length() > 0)
				areaId.add(strip[i].trim());
		}

		char[] aRight = params.getStr("sasrvright", "000000000000000000").toCharArray();
		String srvLst = params.getStr("srvoptlst", "");
		int pos = 0;
		while (pos < srvLst.length()) {
			pos = srvLst.indexOf("1", pos);
			if (pos < 0)
				break;

			switch (pos) {
			case 0: // /* Denied Call Origination */
				aRight[0] = '1';
				break;
			case 1: // /* Denied Call Termination */
				aRight[1] = '1';
				break;
			case 2: // /* CID */
				aRight[2] = '1';
				break;
			case 3: // /* Caller Queue Status Inq. */
				aRight[3] = '1';
				break;
			case 4: // /* Direct End Connect */
				aRight[4] = '1';
				break;
			case 5: // /* CD */
				break;
			case 6: // /* Advice Of Charge */
				aRight[9] = '1';
				break;
			case 7: // /* CFIF */
				aRight[5] = '1';
				break;
			case 8: // /* CFBUSY */
				aRight[6] = '1';
				break;
			case 9: // /* CFNR */
				break;
			case 10: // /* CFU */
				aRight[7] = '1';
				break;
			case 11: // /* MSN-One Station      */
				aRight[11] = '1';
				break;
			case 12: // /* DisplayOfBeginNumber */
				aRight[12] = '1';
				break;
			case 13: // /* CHV */
				aRight[8] = '1';
				break;
			case 14: // /* END_SRV_OPT */
				aRight[10] = '1';
				break;
			case 15:// Denied SMS Origination
				aRight[16] = '1';
				break;
			case 16:// Denied SMS Termination
				aRight[17] = '1';
				break;
			}
			pos++;
		}

		if (params.containsKey("smsout")) {
			aRight[13] = params.getInt("smsout", 0) >= 1 ? '1' : '0';
		}
		else {
			aRight[13] = params.getInt("smsor", 0) >= 100 ? '1' : '0';
		}
		if (params.containsKey("smsin")) {
			aRight[14] = params.getInt("smsin", 0) >= 10 ? '1' : '0';
		}
		else {
			aRight[14] = params.getInt("smstr", 0) >= 10 ? '1' : '0';
		}
		aRight[15] = params.getInt("termrstr", 0) > 1 ? '1' : '0'; // 无状态上报

		String oiRight = params.getStr("saoiright", params.getStr("origind", "0"));
		String sarString = "";
		for (int i = 0; i < areaId.size() && i < 4; i++) {
			sarString = sarString + areaId.get(i).toString() + "-" + oiRight + "-" + new String(aRight) + "&";
		}
		if (sarString.length() > 0)
			params.put("SrvRgtLst", sarString.substring(0, sarString.length() - 1));
	}

}
