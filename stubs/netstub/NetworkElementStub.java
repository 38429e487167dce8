/*
 * Stand-in for the network elements the service provisions over TCP. The wire format is picked by
 * the protocol name given at start:
 *   zxmml  an HLR speaking ZXMML, framed as ProtoZXMML builds and reads it: packet head `SC`,
 *          4 hex digits of length, a 56-byte header (version, terminal, service, dialog id,
 *          dialog state, tx id, tx state), the command text, and 8 checksum characters as
 *          CommonHelper.checkSum makes them. Heartbeats (HBHB) are answered with HBHB.
 * The HLR keeps its subscribers in memory: LOGIN:USER=..,PSWD=..; must come first on a connection
 * and succeeds only for the user and password given at start; then SET SESSION (NAME=VALUE
 * settings of the connection, for multi-step logins), ADD SUB, MOD SUB, DEL SUB and QRY SUB
 * (MSISDN=.. and any other NAME=VALUE fields) answer DESC=..,RETN=.. and, for a query, the stored
 * fields.
 *   emml   an HLR speaking eMML (ProtoHLReMML): the same `SC` frames, login and commands as zxmml.
 *   aaa    an AAA server, framed as ProtoZXAAA builds and reads it: MHF00000, a 56-byte header
 *          with the 6-character command at 46 and 4 decimal digits of body length at 52, then the
 *          body NAME=VALUE fields separated by tabs. ADDUSR, MODUSR, DELUSR, QRYUSR work on the
 *          same subscriber memory (keyed by MSISDN) and answer RTCODE=..<tab>RTDESC=.. (and, for
 *          a query, the stored fields). No login.
 *   cdma   a CDMA HLR speaking the binary frames ProtoZXCMA300 reads, 16-bit values low byte
 *          first: bytes 0-1 the type (1 request, 2 answer, 9999 heartbeat, answered in kind),
 *          2-3 the body length after the 8-byte header, 4-7 the command code, then the body.
 *          230145 adds a subscriber: MIN (11 bytes) at 8, the service-area block (109 bytes:
 *          a count, then up to 4 entries of 27 bytes, area id and 17 feature bytes) at 19 and the
 *          service-option list (81 bytes: a count, then codes) at 128. 230146 deletes one (MIN at
 *          8). The answer has byte 8 = 1 on success, else 0 and the error code in bytes 9-10.
 *          No login.
 *
 *   java stubs/netstub/NetworkElementStub.java zxmml 7001 prov prov123
 *   java stubs/netstub/NetworkElementStub.java emml 7002 prov prov123
 *   java stubs/netstub/NetworkElementStub.java aaa 7003
 *   java stubs/netstub/NetworkElementStub.java cdma 7004
 *
 * Tests start it in-process: new NetworkElementStub("zxmml", 7001, "prov", "prov123").start().
 */
package netstub;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkElementStub
{
	static final Charset ISO = Charset.forName("ISO-8859-1");

	/** One wire format: reads one request from a connection and answers it. */
	interface Framing
	{
		/** Serves one request; false at the end of the stream. */
		boolean serve(Session session, InputStream in, OutputStream out) throws IOException;
	}

	/** What the stand-in knows about one connection. */
	static class Session
	{
		boolean loggedIn;
		int dialog;
		final Map<String, String> settings = new LinkedHashMap<String, String>();
	}

	private final String protocol;
	private final int port;
	private final String user;
	private final String password;
	private final Framing framing;
	private final Map<String, Map<String, String>> subscribers = new LinkedHashMap<String, Map<String, String>>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private volatile byte[] stray;
	private ServerSocket server;
	private int dialogs;
	private volatile int heartbeats;

	public NetworkElementStub(String protocol, int port, String user, String password)
	{
		this.protocol = protocol.toLowerCase();
		this.port = port;
		this.user = user;
		this.password = password;
		if (this.protocol.equals("zxmml") || this.protocol.equals("emml"))
			framing = new Zxmml();
		else if (this.protocol.equals("aaa"))
			framing = new Aaa();
		else if (this.protocol.equals("cdma"))
			framing = new Cdma();
		else
			throw new IllegalArgumentException("Unknown protocol " + protocol);
	}

	/** Listens on 127.0.0.1:port; each connection is served by its own thread. */
	public void start() throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				acceptLoop();
			}
		}, "stub-" + protocol + "-" + port);
		t.setDaemon(true);
		t.start();
	}

	public void stop()
	{
		try
		{
			if (server != null)
				server.close();
		}
		catch (IOException e)
		{
		}
		dropConnections();
	}

	/** Closes every open connection, as a device does when it restarts. */
	public void dropConnections()
	{
		synchronized (sockets)
		{
			for (Socket s : sockets)
				try
				{
					s.close();
				}
				catch (IOException e)
				{
				}
			sockets.clear();
		}
	}

	/** The next reply is preceded by these bytes on the wire. */
	public void sendStrayBytes(String text)
	{
		stray = text.getBytes(ISO);
	}

	/** Heartbeat frames received so far (cdma). */
	public int heartbeats()
	{
		return heartbeats;
	}

	/** The command texts received so far, in order (heartbeats left out). */
	public List<String> received()
	{
		synchronized (received)
		{
			return new ArrayList<String>(received);
		}
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			final Socket s;
			try
			{
				s = server.accept();
			}
			catch (IOException e)
			{
				return;
			}
			sockets.add(s);
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					serve(s);
				}
			}, "stub-" + protocol + "-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s)
	{
		Session session = new Session();
		session.loggedIn = user == null;
		try
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (framing.serve(session, in, out))
				;
		}
		catch (IOException e)
		{
			// the peer went away or the connection was dropped
		}
		finally
		{
			sockets.remove(s);
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void reply(OutputStream out, byte[] frame) throws IOException
	{
		byte[] before = stray;
		stray = null;
		if (before != null)
			out.write(before);
		out.write(frame);
		out.flush();
	}

	/** Reads past the next packet head, skipping any bytes before it; false at end of stream. */
	static boolean skipTo(InputStream in, byte[] head) throws IOException
	{
		for (int matched = 0; matched < head.length;)
		{
			int b = in.read();
			if (b < 0)
				return false;
			matched = b == head[matched] ? matched + 1 : (b == head[0] ? 1 : 0);
		}
		return true;
	}

	static byte[] readFully(InputStream in, int n) throws IOException
	{
		byte[] buf = new byte[n];
		for (int off = 0; off < n;)
		{
			int r = in.read(buf, off, n - off);
			if (r < 0)
				throw new EOFException();
			off += r;
		}
		return buf;
	}

	/** Runs one MML-style command (VERB:NAME=VALUE,...;) against the HLR's memory. */
	String execute(Session session, String command)
	{
		String verb = command, args = "";
		int colon = command.indexOf(':');
		if (colon >= 0)
		{
			verb = command.substring(0, colon);
			args = command.substring(colon + 1);
		}
		verb = verb.trim().toUpperCase();
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : args.replaceAll(";\\s*$", "").split(","))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(eq + 1).trim().length() > 0)
				p.put(pair.substring(0, eq).trim().toUpperCase(), pair.substring(eq + 1).trim());
		}

		if (verb.equals("LOGIN"))
		{
			session.loggedIn = user.equals(p.get("USER")) && password.equals(p.get("PSWD"));
			if (!session.loggedIn)
				return result(1003, "Wrong user or password");
			session.dialog = ++dialogs;
			return result(0, "Login succeeded");
		}
		if (!session.loggedIn)
			return result(1002, "Not logged in");
		if (verb.equals("SET SESSION"))
		{
			session.settings.putAll(p);
			return result(0, "Session set");
		}
		if (!verb.matches("(ADD|MOD|DEL|QRY) SUB"))
			return result(1001, "Unknown command " + verb);
		String msisdn = p.remove("MSISDN");
		if (msisdn == null)
			return result(1004, "MSISDN missing");

		synchronized (subscribers)
		{
			Map<String, String> sub = subscribers.get(msisdn);
			if (verb.equals("ADD SUB"))
			{
				if (sub != null)
					return result(3001, "Subscriber already exists");
				subscribers.put(msisdn, p);
				return result(0, "Operation succeeded");
			}
			if (sub == null)
				return result(3002, "Subscriber does not exist");
			if (verb.equals("MOD SUB"))
			{
				sub.putAll(p);
				return result(0, "Operation succeeded");
			}
			if (verb.equals("DEL SUB"))
			{
				subscribers.remove(msisdn);
				return result(0, "Operation succeeded");
			}
			StringBuilder sb = new StringBuilder(result(0, "Query succeeded")).append(",MSISDN=").append(msisdn);
			for (Map.Entry<String, String> e : sub.entrySet())
				sb.append(',').append(e.getKey()).append('=').append(e.getValue());
			return sb.toString();
		}
	}

	/** DESC comes first: the reader takes DESC up to the next comma, and frames end in padding. */
	static String result(int retn, String desc)
	{
		return "DESC=" + desc + ",RETN=" + retn;
	}

	/** ZXMML frames, as ProtoZXMML builds and reads them. */
	class Zxmml implements Framing
	{
		final byte[] head = "`SC`".getBytes(ISO);

		public boolean serve(Session session, InputStream in, OutputStream out) throws IOException
		{
			if (!skipTo(in, head))
				return false;
			int bodyLen = Integer.parseInt(new String(readFully(in, 4), ISO), 16);
			byte[] frame = new byte[8 + bodyLen + 8];
			System.arraycopy(readFully(in, bodyLen + 8), 0, frame, 8, bodyLen + 8);
			if (!checkSum(frame, 8 + bodyLen).equals(new String(frame, 8 + bodyLen, 8, ISO)))
				return true;
			String text = new String(frame, 8, bodyLen, ISO);
			if (text.trim().equals("HBHB"))
			{
				reply(out, frame("", "HBHB"));
				return true;
			}
			if (bodyLen < 56)
				return true;
			String header = text.substring(0, 56);
			String command = text.substring(56).trim();
			received.add(command);
			String result = execute(session, command);
			String dialog = String.format("%08X", session.dialog);
			// version, terminal and service, dialog id and state, dialog param, the request's
			// tx id, tx state, tx param
			reply(out, frame(header.substring(0, 20) + dialog + "DLGCON" + header.substring(34, 38)
					+ header.substring(38, 46) + "TXEND " + header.substring(52, 56), result));
			return true;
		}

		/** `SC`, 4 hex digits of length, header and body padded with spaces to 4 bytes, checksum. */
		byte[] frame(String header, String body)
		{
			StringBuilder text = new StringBuilder(header).append(body);
			while (text.length() % 4 != 0)
				text.append(' ');
			byte[] f = new byte[8 + text.length() + 8];
			byte[] start = ("`SC`" + String.format("%04X", text.length())).getBytes(ISO);
			System.arraycopy(start, 0, f, 0, 8);
			System.arraycopy(text.toString().getBytes(ISO), 0, f, 8, text.length());
			System.arraycopy(checkSum(f, 8 + text.length()).getBytes(ISO), 0, f, 8 + text.length(), 8);
			return f;
		}

		/** XOR of bytes 8..end in 4 lanes by position, each inverted, as 8 upper-case hex digits. */
		String checkSum(byte[] f, int end)
		{
			byte[] lane = new byte[4];
			for (int i = 8; i < end; i++)
				lane[i % 4] ^= f[i];
			StringBuilder sb = new StringBuilder();
			for (byte b : lane)
				sb.append(String.format("%02X", ~b & 0xff));
			return sb.toString();
		}
	}

	/** The answer of execute as NAME=VALUE pairs, RETN and DESC first. */
	static Map<String, String> answer(String result)
	{
		Map<String, String> a = new LinkedHashMap<String, String>();
		String[] pairs = result.split(",");
		a.put("RETN", pairs[1].substring(5));
		a.put("DESC", pairs[0].substring(5));
		for (int i = 2; i < pairs.length; i++)
			a.put(pairs[i].substring(0, pairs[i].indexOf('=')), pairs[i].substring(pairs[i].indexOf('=') + 1));
		return a;
	}

	/** AAA frames, as ProtoZXAAA builds and reads them. */
	class Aaa implements Framing
	{
		final byte[] head = "MHF00000".getBytes(ISO);

		public boolean serve(Session session, InputStream in, OutputStream out) throws IOException
		{
			if (!skipTo(in, head))
				return false;
			String header = "MHF00000" + new String(readFully(in, 48), ISO);
			String command = header.substring(46, 52);
			String body = new String(readFully(in, Integer.parseInt(header.substring(52, 56))), ISO);
			received.add(command + " " + body);
			String verb = command.startsWith("ADD") ? "ADD" : command.startsWith("MOD") ? "MOD"
					: command.startsWith("DEL") ? "DEL" : command.startsWith("QRY") ? "QRY" : command;
			Map<String, String> a = answer(execute(session, verb + (command.endsWith("USR") ? " SUB:" : ":")
					+ body.replace('\t', ',')));
			StringBuilder sb = new StringBuilder("RTCODE=").append(a.remove("RETN")).append("\tRTDESC=")
					.append(a.remove("DESC"));
			for (Map.Entry<String, String> e : a.entrySet())
				sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
			reply(out, (header.substring(0, 52) + String.format("%04d", sb.length()) + sb).getBytes(ISO));
			return true;
		}
	}

	/** CDMA binary frames, as ProtoZXCMA300 reads them. */
	class Cdma implements Framing
	{
		public boolean serve(Session session, InputStream in, OutputStream out) throws IOException
		{
			byte[] header;
			try
			{
				header = readFully(in, 8);
			}
			catch (EOFException e)
			{
				return false;
			}
			if (u16(header, 0) == 9999)
			{
				heartbeats++;
				reply(out, header);
				return true;
			}
			byte[] f = new byte[8 + u16(header, 2)];
			System.arraycopy(header, 0, f, 0, 8);
			System.arraycopy(readFully(in, f.length - 8), 0, f, 8, f.length - 8);
			int code = u16(f, 4) + 65536 * u16(f, 6);
			String min = f.length >= 19 ? new String(f, 8, 11, ISO).replace("\0", "").trim() : "";
			String command;
			if (code == 230145 && f.length >= 209)
			{
				StringBuilder area = new StringBuilder();
				for (int i = 19; i < 128; i++)
					area.append(String.format("%02X", f[i]));
				StringBuilder opts = new StringBuilder();
				for (int i = 0; i < f[128]; i++)
					opts.append(i > 0 ? "/" : "").append(u16(f, 129 + 2 * i));
				command = "ADD SUB:MSISDN=" + min + ",SERVAREA=" + area + ",SERVOPTS=" + opts;
			}
			else if (code == 230146)
				command = "DEL SUB:MSISDN=" + min;
			else
				command = "CMD " + code + ":MSISDN=" + min;
			received.add(command);
			int retn = Integer.parseInt(answer(execute(session, command)).get("RETN"));
			byte[] a = new byte[11];
			System.arraycopy(f, 0, a, 0, 8);
			a[0] = 2;
			a[1] = 0;
			a[2] = 3;
			a[3] = 0;
			a[8] = (byte) (retn == 0 ? 1 : 0);
			a[9] = (byte) (retn % 256);
			a[10] = (byte) (retn / 256);
			reply(out, a);
			return true;
		}

		int u16(byte[] b, int at)
		{
			return (b[at] & 0xff) + 256 * (b[at + 1] & 0xff);
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: java stubs/netstub/NetworkElementStub.java <protocol: zxmml|emml|aaa|cdma> <port> [<user> <password>]");
			System.exit(2);
		}
		NetworkElementStub stub = new NetworkElementStub(args[0], Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
				args.length > 3 ? args[3] : null);
		stub.start();
		System.out.println(args[0] + " stand-in listening on 127.0.0.1:" + args[1]);
		Thread.currentThread().join();
	}
}
