/*
 * Stand-in for the voicemail server the service provisions over SOAP (ProtoSoapVMS with CommNone).
 * It reads the rpc call Axis 1.4 sends: the operation element in the endpoint's namespace, its
 * arguments positional strings. Mailboxes are kept in memory, keyed by user name:
 *   addUser(userName, password, serviceClass, language)   0, or 1 if the mailbox exists
 *   modifyPassword(userName, password)                    0, or 2 if there is no such mailbox
 *   deleteUser(userName)                                  0, or 2 if there is no such mailbox
 *   queryUser(userName)                                   the user record (UserInfoWebServiceInfo),
 *                                                         resultcode 2 if there is no such mailbox;
 *                                                         members the mailbox lacks are nil
 * The update operations answer their result code as an xsd:int.
 *
 *   java stubs/netstub/VoicemailStub.java 7005
 *
 * It answers any path on 127.0.0.1:port, e.g. http://127.0.0.1:7005/vms/UserInfoService.
 * Tests start it in-process: new VoicemailStub(7005).start().
 */
package netstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VoicemailStub
{
	static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The fields of the user record, in the order they are answered. */
	static final String[] FIELDS = { "IDNumber", "LDOperatorCode", "MWNDest", "MWNType", "email", "entryAuthen",
			"language", "messageNotify", "password", "resultcode", "resultcodeSpecified", "serviceClass",
			"terminalType", "terminalTypeSpecified", "userName", "userStatus", "zipCode" };

	private final int port;
	private final Map<String, Map<String, String>> mailboxes = new LinkedHashMap<String, Map<String, String>>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public VoicemailStub(int port)
	{
		this.port = port;
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException
			{
				serve(ex);
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	/** The calls received so far, as "operation(arg,arg,..)". */
	public List<String> received()
	{
		synchronized (received)
		{
			return new ArrayList<String>(received);
		}
	}

	private void serve(HttpExchange ex) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex.getRequestBody())));
			Element call = firstChild((Element) doc.getElementsByTagNameNS(SOAPENV, "Body").item(0));
			List<String> args = new ArrayList<String>();
			for (Element a = firstChild(call); a != null; a = next(a))
				args.add(a.getTextContent());
			String op = call.getLocalName();
			received.add(op + "(" + String.join(",", args) + ")");
			body = response(call.getNamespaceURI(), op, invoke(op, args));
		}
		catch (Exception e)
		{
			status = 500;
			body = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault>");
		}
		byte[] out = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Runs one operation on the mailboxes: an Integer result code, or the user record. */
	Object invoke(String op, List<String> a)
	{
		synchronized (mailboxes)
		{
			Map<String, String> box = mailboxes.get(a.get(0));
			if (op.equals("addUser"))
			{
				if (box != null)
					return 1;
				box = new LinkedHashMap<String, String>();
				box.put("userName", a.get(0));
				box.put("password", a.get(1));
				box.put("serviceClass", a.get(2));
				box.put("language", a.get(3));
				box.put("userStatus", "1");
				mailboxes.put(a.get(0), box);
				return 0;
			}
			if (op.equals("queryUser"))
			{
				Map<String, String> rec = new LinkedHashMap<String, String>();
				if (box != null)
					rec.putAll(box);
				rec.put("resultcode", box == null ? "2" : "0");
				rec.put("resultcodeSpecified", "true");
				return rec;
			}
			if (!op.equals("modifyPassword") && !op.equals("deleteUser"))
				throw new IllegalArgumentException("No such operation: " + op);
			if (box == null)
				return 2;
			if (op.equals("modifyPassword"))
				box.put("password", a.get(1));
			else
				mailboxes.remove(a.get(0));
			return 0;
		}
	}

	/** The rpc/encoded response Axis reads: <opResponse><opReturn xsi:type=..>..</opReturn>. */
	static String response(String ns, String op, Object result)
	{
		StringBuilder sb = new StringBuilder("<ns1:").append(op).append("Response soapenv:encodingStyle=\"")
				.append("http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"").append(escape(ns)).append("\">");
		sb.append("<").append(op).append("Return xsi:type=\"");
		if (result instanceof Integer)
			sb.append("xsd:int\">").append(result);
		else
		{
			sb.append("ns1:UserInfoWebServiceInfo\">");
			Map<?, ?> rec = (Map<?, ?>) result;
			for (String name : FIELDS)
			{
				boolean isInt = name.equals("resultcode") || name.equals("terminalType");
				Object v = rec.get(name);
				if (v == null && !isInt)
				{
					// a member the mailbox does not have is sent as nil, as an Axis server sends it
					sb.append("<").append(name).append(" xsi:type=\"xsd:string\" xsi:nil=\"true\"/>");
					continue;
				}
				sb.append("<").append(name).append(" xsi:type=\"xsd:").append(isInt ? "int" : "string").append("\">")
						.append(escape(v == null ? (isInt ? "0" : "") : v.toString())).append("</").append(name).append(">");
			}
		}
		sb.append("</").append(op).append("Return></ns1:").append(op).append("Response>");
		return envelope(sb.toString());
	}

	static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAPENV + "\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element firstChild(Element e)
	{
		Node n = e.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	static Element next(Element e)
	{
		Node n = e.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int r; (r = in.read(buf)) > 0;)
			bo.write(buf, 0, r);
		return bo.toByteArray();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7005;
		new VoicemailStub(port).start();
		System.out.println("voicemail stand-in listening on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}
}
