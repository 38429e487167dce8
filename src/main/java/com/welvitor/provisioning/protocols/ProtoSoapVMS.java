/*
 * Turns each request into a SOAP call made through Apache Axis and hands the reply back as result
 * parameters. buildPkt parses the inbound text into an operation name and argument values, invokes
 * the endpoint read from the "destination" setting in init, and keeps the reply in objResult.
 * checkPkt reports a packet once objResult is set, and parseData turns the kept reply into "retn"
 * and user fields and then clears it. Each request therefore needs buildPkt, checkPkt and
 * parseData in that order.
 */
package com.welvitor.provisioning.protocols;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.helpers.CommonHelper;
import com.welvitor.provisioning.protocols.model.UserInfoWebServiceInfo;
import com.welvitor.provisioning.provcore.ProtocolPlugin;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class ProtoSoapVMS extends ProtocolPlugin {
	private Object objResult = null;
	private String strUrl = null;

	/**
	 * An empty or blank destination fails init before the base class is initialised.
	 */
	public boolean init() {
		strUrl = config.getStr("destination", "");
		if (strUrl == null || strUrl.trim().length() <= 0)
			return false;
		return super.init();
	}

	public void reset() {
		super.reset();
		objResult = null;
	}

	public int checkPkt(ByteArrayOutputStream bufAck, byte[] inBuf) {
		return (objResult != null) ? 1 : 0;
	}

	public int buildPkt(ByteArrayOutputStream bufAck, byte[] inBuf, String strCmd, InteriorParams params) {
		if (strCmd == null || bufAck == null)
			return 0;

		try {
			String strMsg = new String(inBuf);
			ArrayList para = new ArrayList();
			// When the message yields no values, 1 is returned with no call made and objResult
			// left as it was.
			if (toParams(para, strMsg) <= 0)
			    return 1;
			// The first element is the operation name only when the message had a colon; otherwise
			// the first value is used as the name.
			String soap_method = (String) para.get(0);
			para.remove(0);
			Object[] parameters = para.toArray();
			
			try
			{
				Service service = new Service();
				Call call = (Call)service.createCall();
			    // The endpoint URL doubles as the namespace of the operation and of the mapped
			    // user type.
			    call.setOperationName(new QName(strUrl, soap_method));
			    call.setTargetEndpointAddress(new URL(strUrl));
			    call.registerTypeMapping(UserInfoWebServiceInfo.class, new QName(strUrl, "UserInfoWebServiceInfo"),
			    		BeanSerializerFactory.class, BeanDeserializerFactory.class);

			    // A user record is kept as it is; any other reply (a result code) as its text.
			    objResult = call.invoke(parameters);
			    if (!(objResult instanceof UserInfoWebServiceInfo))
			    	objResult = String.valueOf(objResult);
				
			    logger.debug("get result msg:"+objResult);
			} 
			catch (Exception e) {
				// Any failure of the call leaves the result code "99", which parseData reports as
				// retn.
				objResult = "99";
				logger.warn("Fail to Invoke Soap!",e);
			}
			bufAck.reset();
			// A single zero byte stands for the packet, since the reply itself is held in
			// objResult.
			byte[] buff = new byte[1];
			bufAck.write(buff, 0, buff.length);
		} catch (Exception e) {
			logger.error("Fail to Build Packet.",e);
			return 0;
		}
		return 1;
	}

	public int parseData(byte[] bufAck, String strCmd, InteriorParams params) {
		if (objResult == null)
			return 0;

		// A reply that CommonHelper.isInt accepts is passed straight through as retn.
		if(CommonHelper.isInt(objResult)){
			params.BackParams.put("retn", String.valueOf(objResult));
			objResult = null;
		}
		else{
			try{
				UserInfoWebServiceInfo user =  (UserInfoWebServiceInfo)objResult;
				params.BackParams.put("retn", String.valueOf(user.getResultcode()));
				// retn is always set from the result code, but the user fields are copied only
				// when that code is 0.
				if(user.getResultcode()==0){
					putField(params.BackParams, "idnumber", user.getIDNumber());
					putField(params.BackParams, "ldoperatorcode", user.getLDOperatorCode());
					putField(params.BackParams, "mwndest", user.getMWNDest());
					putField(params.BackParams, "mwntype", user.getMWNType());
					putField(params.BackParams, "email", user.getEmail());
					putField(params.BackParams, "entryauthen", user.getEntryAuthen());
					putField(params.BackParams, "language", user.getLanguage());
					putField(params.BackParams, "messagenotify",user.getMessageNotify());
					putField(params.BackParams, "password",user.getPassword());
					putField(params.BackParams, "resultcode",String.valueOf(user.getResultcode()));
					putField(params.BackParams, "resultcodespecified",user.getResultcodeSpecified());
					putField(params.BackParams, "serviceclass",user.getServiceClass());
					putField(params.BackParams, "terminaltype",String.valueOf(user.getTerminalType()));
					putField(params.BackParams, "terminaltypespecified",user.getTerminalTypeSpecified());
					putField(params.BackParams, "username",user.getUserName());
					putField(params.BackParams, "userstatus",user.getUserStatus());
					putField(params.BackParams, "zipcode",user.getZipCode());
				}
				objResult = null;
			}catch (Exception e) {
				// A reply that is neither a result code nor a user record fails as a failed call does.
				params.BackParams.put("retn", "99");
				objResult = null;
				logger.warn("");
			}
		}
		return 1;
	}
	
	/** A member the server left out (null) is not put: a Hashtable takes no null. */
	private static void putField(Hashtable table, String key, Object value) {
		if (value != null)
			table.put(key, value);
	}

	/**
	 * Text before the first colon, split on whitespace and rejoined with single spaces, becomes
	 * the method name; a colon at position 0 is not taken as a separator. Each comma-separated
	 * item after it adds the trimmed text after its first "=", and items with no "=" or a leading
	 * "=" are dropped. Example: "get  User: id=5,x" gives ["get User", "5"].
	 */
	private static int toParams(ArrayList data, String msg) {
		int pos = 0;
		int sepPos = msg.indexOf(":", pos);
		if (sepPos > 0) {
			String[] words = msg.substring(pos, sepPos).split("\\s");
			String method = "";
			for(int i=0; i<words.length; i++)
				if(words[i].length()>0)
					method += words[i]+" ";
			data.add(method.trim());
			pos = sepPos + 1;
		}
		String[] items = msg.substring(pos).split(",");
		pos = 0;
		for(int i=0; i<items.length; i++){
			if(items[i] == "")
				continue;
			sepPos = items[i].indexOf("=", pos);
			if(sepPos > 0)
				data.add(items[i].substring(sepPos+1).trim());
		}
		return data.size();
	}
}
