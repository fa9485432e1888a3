/*
 * Stands in, on the JDK's HTTP server, for the HTTP servers the app talks to, each answering in the
 * form its caller parses, from the state kept here:
 *   /vvm      HTTPAdapter's voicemail protocol: ?com=max|getheadersv2|load|flags|del&code=..,
 *             chunked POSTs (IsChunkStart, IsChunkFinished, ChunkSessionId, base64 body) that store a
 *             message or greeting (&type=grt) and answer its MsgId, deposits (?code=TO&sendsms=true);
 *   .../HandleRequest, /omtp_prov/action.aspx  the wizard's provisioning (Action=CheckProvisioning,
 *             Activation): XML with RESULT_CODE (0 active, 61 to be activated) and CLIENT_TEXT;
 *   /version  VersionChecker: ?version=V, XML with Update (none, optional, mandatory), Url and Text;
 *   /push     push registration (PushServicesRegistrator): ?mailbox=..&new=..&old=..;
 *   /vtt      TranscriptionAdapter: the POSTed audio's transcript as "0\n" + text, "1\n" if none;
 *   /stats    ReportCollector's statistics POSTs;
 *   /__utm.gif  ReportCollectorGA's hits (through useAsProxy), their query kept with the reports.
 * Settings that are URLs point at url(path); hosts the code names reach it through useAsProxy().
 */
package com.lanretec.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServer {
	public static final String HOST = "127.0.0.1";

	/** A message or greeting of a mailbox. */
	public static class Item {
		public final String id;
		/** The caller's number, or the greeting type of a greeting. */
		public final String from;
		public final String contentType;
		public final int duration;
		public final byte[] data;
		public final long date = System.currentTimeMillis();
		public int flags;
		public String text = "";

		Item(String id, String from, String contentType, int duration, byte[] data) {
			this.id = id;
			this.from = from;
			this.contentType = contentType;
			this.duration = duration;
			this.data = data;
		}
	}

	public static class Box {
		public final String code;
		public final String number;
		public final List<Item> messages = new CopyOnWriteArrayList<Item>();
		public final List<Item> greetings = new CopyOnWriteArrayList<Item>();

		Box(String code, String number) {
			this.code = code;
			this.number = number;
		}
	}

	/** Provisioning: whether the line may have the service, and whether it has been activated. */
	public boolean provisioned = true;
	public boolean activated;
	/** Version check: the newest version, the oldest one still allowed, where to get it, what to say. */
	public String latestVersion = "";
	public String requiredVersion = "";
	public String downloadUrl = "";
	public String updateText = "";
	/** Push registration: mailbox to push address. */
	public final Map<String, String> pushAddresses = new ConcurrentHashMap<String, String>();
	/** The Authorization header of the last transcription request. */
	public volatile String vttAuthorization;
	/** Statistics reports as POSTed, and analytics hits' queries. */
	public final List<String> reports = new CopyOnWriteArrayList<String>();

	private final Map<String, Box> boxes = new ConcurrentHashMap<String, Box>();
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private final Map<ByteBuffer, String> transcripts = new ConcurrentHashMap<ByteBuffer, String>();
	private int nextId = 1;
	private HttpServer server;
	private boolean proxy;
	private String proxyHost, proxyPort;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (proxy) {
			restore("http.proxyHost", proxyHost);
			restore("http.proxyPort", proxyPort);
			proxy = false;
		}
		if (server != null)
			server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + HOST + ":" + port() + path;
	}

	/** Makes this server the JVM's and so the device's HTTP proxy, until stop(). */
	public void useAsProxy() {
		if (!proxy) {
			proxyHost = System.getProperty("http.proxyHost");
			proxyPort = System.getProperty("http.proxyPort");
			proxy = true;
		}
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public Box addBox(String code, String number) {
		Box box = new Box(code, number);
		boxes.put(code, box);
		return box;
	}

	public Box box(String code) {
		return boxes.get(code);
	}

	/** Deposits a message as the server's answering service does after a call. */
	public synchronized Item leaveMessage(String code, String from, String contentType, int seconds, byte[] data) {
		Item item = new Item(String.valueOf(nextId++), from, contentType, seconds, data);
		boxes.get(code).messages.add(item);
		return item;
	}

	/** What the transcription service makes of this audio. */
	public void addTranscript(byte[] audio, String text) {
		transcripts.put(ByteBuffer.wrap(audio.clone()), text);
	}

	/** Answers an SMS from a mailbox's number with its configuration SMS: "VMSMS" CODE ";" URL. */
	public SmsCenter.Sms answerSms(SmsCenter.Sms sms) {
		for (Box box : boxes.values())
			if (box.number.equals(sms.from))
				return new SmsCenter.Sms(sms.to, sms.from, "VMSMS" + box.code + ";" + url("/vvm"), 0);
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/vvm"))
				voicemail(ex, query);
			else if (path.endsWith("/HandleRequest") || path.equalsIgnoreCase("/omtp_prov/action.aspx"))
				provisioning(ex, query);
			else if (path.equals("/version"))
				version(ex, query);
			else if (path.equals("/push"))
				push(ex, query);
			else if (path.equals("/vtt"))
				transcription(ex);
			else if (path.equals("/stats")) {
				reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				send(ex, 200, null, null);
			} else if (path.equals("/__utm.gif")) {
				reports.add(ex.getRequestURI().getRawQuery());
				send(ex, 200, null, null);
			} else
				send(ex, 404, null, null);
		} catch (RuntimeException e) {
			send(ex, 400, null, null);
		} finally {
			ex.close();
		}
	}

	private void voicemail(HttpExchange ex, Map<String, String> query) throws IOException {
		Box box = boxes.get(query.get("code"));
		if (box == null) {
			send(ex, 404, null, null);
			return;
		}
		List<Item> items = "grt".equals(query.get("type")) ? box.greetings : box.messages;
		if (ex.getRequestMethod().equals("POST")) {
			upload(ex, query, items);
			return;
		}
		Item item = null;
		for (Item i : items)
			if (i.id.equals(query.get("msgId")))
				item = i;
		String command = query.get("com");
		if ("max".equals(command)) {
			send(ex, 200, null, null);
		} else if ("getheadersv2".equals(command)) {
			// the server's time, then one line per item: id;from;mailbox;flags;date;duration;text;content type
			StringBuilder list = new StringBuilder(date(System.currentTimeMillis()));
			for (Item i : items) {
				list.append('\n').append(i.id).append(';').append(i.from).append(';').append(box.code).append(';').append(i.flags);
				list.append(';').append(date(i.date)).append(';').append(i.duration).append(';').append(i.text).append(';').append(i.contentType);
			}
			send(ex, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
		} else if (item == null) {
			send(ex, 404, null, null);
		} else if ("load".equals(command)) {
			send(ex, 200, item.contentType, item.data);
		} else if ("flags".equals(command)) {
			item.flags = Integer.parseInt(query.get("flags"));
			send(ex, 200, null, null);
		} else if ("del".equals(command)) {
			items.remove(item);
			send(ex, 200, null, null);
		} else {
			send(ex, 400, null, null);
		}
	}

	/** One chunk of an upload; the last one stores the item and answers its MsgId. */
	private void upload(HttpExchange ex, Map<String, String> query, List<Item> items) throws IOException {
		Headers h = ex.getRequestHeaders();
		String session = h.getFirst("ChunkSessionId");
		byte[] chunk = ex.getRequestBody().readAllBytes();
		Item item;
		synchronized (this) {
			ByteArrayOutputStream data = "1".equals(h.getFirst("IsChunkStart")) ? new ByteArrayOutputStream() : uploads.get(session);
			if (data == null) {
				send(ex, 400, null, null);
				return;
			}
			data.write(chunk);
			uploads.put(session, data);
			if (!"1".equals(h.getFirst("IsChunkFinished"))) {
				send(ex, 200, null, null);
				return;
			}
			uploads.remove(session);
			byte[] bytes = data.toByteArray();
			if ("base64".equalsIgnoreCase(h.getFirst("Content-Encoding")))
				bytes = Base64.getMimeDecoder().decode(bytes);
			String duration = h.getFirst("Duration");
			item = new Item(String.valueOf(nextId++), h.getFirst("PhoneNumber"), h.getFirst("Content-Type"),
					duration == null ? 0 : Integer.parseInt(duration), bytes);
		}
		if (query.get("flags") != null)
			item.flags = Integer.parseInt(query.get("flags"));
		items.add(item);
		// The JDK server writes header names as "Msgid"; HTTPAdapter looks up "MsgId" case-sensitively,
		// so the header's line is written a second time, in the caller's case.
		List<String> id = new ArrayList<String>();
		id.add(item.id);
		ex.getResponseHeaders().put("MsgId", id);
		id.set(0, item.id + "\r\nMsgId: " + item.id);
		send(ex, 200, null, null);
	}

	private void provisioning(HttpExchange ex, Map<String, String> query) throws IOException {
		String action = query.get("Action");
		int code;
		String text;
		if (!provisioned) {
			code = 1;
			text = "Visual voicemail is not available for this line.";
		} else if ("CheckProvisioning".equalsIgnoreCase(action)) {
			code = activated ? 0 : 61;
			text = activated ? "Visual voicemail is active." : "Accept the terms of use to activate visual voicemail.";
		} else if ("Activation".equalsIgnoreCase(action)) {
			activated = true;
			code = 0;
			text = "Visual voicemail is now active.";
		} else {
			send(ex, 400, null, null);
			return;
		}
		xml(ex, "<Response><RESULT_CODE>" + code + "</RESULT_CODE><CLIENT_TEXT>" + text + "</CLIENT_TEXT></Response>");
	}

	private void version(HttpExchange ex, Map<String, String> query) throws IOException {
		String version = query.containsKey("version") ? query.get("version") : "";
		String update = older(version, requiredVersion) ? "mandatory" : older(version, latestVersion) ? "optional" : "none";
		xml(ex, "<Version><Update>" + update + "</Update><Url>" + downloadUrl + "</Url><Text>" + updateText + "</Text></Version>");
	}

	private void push(HttpExchange ex, Map<String, String> query) throws IOException {
		String mailbox = query.get("mailbox");
		String address = query.get("new");
		if (mailbox == null || mailbox.length() == 0) {
			send(ex, 400, null, null);
			return;
		}
		if (address == null || address.length() == 0)
			pushAddresses.remove(mailbox);
		else
			pushAddresses.put(mailbox, address);
		send(ex, 200, null, null);
	}

	private void transcription(HttpExchange ex) throws IOException {
		vttAuthorization = ex.getRequestHeaders().getFirst("Authorization");
		String text = transcripts.get(ByteBuffer.wrap(ex.getRequestBody().readAllBytes()));
		send(ex, 200, "text/plain; charset=UTF-8", (text == null ? "1\n" : "0\n" + text).getBytes(StandardCharsets.UTF_8));
	}

	/** Whether dotted version a is older than b; an empty b is older than anything. */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	private static String date(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void xml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		boolean empty = body == null || body.length == 0;
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static void restore(String property, String value) {
		if (value == null)
			System.clearProperty(property);
		else
			System.setProperty(property, value);
	}

	/** Runs the server with one mailbox: java ... WebServer CODE NUMBER */
	public static void main(String[] args) throws Exception {
		WebServer server = new WebServer();
		server.start();
		server.addBox(args[0], args[1]);
		System.out.println("HTTP " + server.url("/vvm"));
		Thread.currentThread().join();
	}
}
