/*
 * Stands in for the visual-voicemail server that the IMAP adapters (IMAPAdapter, ComverseAdapter,
 * OMTPAdapter, UnisysAdapter, EricssonAdapter) and SMTPEngine talk to, and for its STATUS SMS.
 * GreenMail does IMAP and SMTP. SMTPEngine's implicit TLS is ended here (GreenMail's own TLS asks
 * for cipher suites that Conscrypt, which Robolectric installs, refuses), with a certificate for
 * 127.0.0.1 that trustCertificate() makes this JVM trust. In front of GreenMail's IMAP a small relay
 * does, as the adapters send and parse it, what GreenMail has no command for: CNS1/CNS2/CNS3 (change
 * the TUI password, change the TUI language, close the new-user tutorial), GETMETADATA/SETMETADATA,
 * AUTHENTICATE DIGEST-MD5 (through the JDK's SASL server), the vendor's LOGIN refusals and a part's
 * own headers for BODY[n.HEADER]. answerSms() answers an activation SMS with the STATUS SMS.
 */
package com.lanretec.stubs;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class VoicemailServer {
	public static final String HOST = "127.0.0.1";
	public static final String GREETINGS_FOLDER = "GREETINGS";
	public static final String GREETING_TYPES_ALLOWED = "/private/VVM/GreetingTypesAllowed";

	private static final String KEY_PASSWORD = "changeit";
	private static final Pattern PART_HEADER = Pattern.compile("\\[(\\d+(?:\\.\\d+)*)\\.HEADER\\]", Pattern.CASE_INSENSITIVE);
	private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|[^\\s()\"]+");
	private static File keyStore;

	/** Server-side state of one subscriber; the IMAP password lives in GreenMail's user. */
	public static class Mailbox {
		public final String user;
		public final String number;
		/** The TUI password (PIN) that CNS1 changes; it starts as the IMAP password. */
		public String tuiPassword;
		public boolean active;
		public boolean blocked;
		public boolean nutClosed;
		public String language = "";
		public final Map<String, String> metadata = new ConcurrentHashMap<String, String>();

		Mailbox(String user, String number) {
			this.user = user;
			this.number = number;
		}
	}

	/** PIN rules of CNS1, also sent as pw_len in the STATUS SMS. */
	public int minPinLength = 4;
	public int maxPinLength = 8;
	/** The TUI languages CNS2 accepts, '|'-separated, also sent as lang in the STATUS SMS. */
	public String languages = "";
	/** Offers AUTHENTICATE DIGEST-MD5 in CAPABILITY. */
	public boolean digestMd5;

	private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<String, Mailbox>();
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private GreenMail greenMail;
	private ServerSocket imap, smtps;

	public void start() throws Exception {
		greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(0, HOST, ServerSetup.PROTOCOL_IMAP).dynamicPort(),
				new ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTP).dynamicPort() });
		greenMail.start();
		imap = new ServerSocket(0, 50, InetAddress.getByName(HOST));
		listen(imap, "imap");
		KeyStore keys = keys();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		smtps = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(HOST));
		listen(smtps, "smtps");
	}

	public void stop() {
		for (ServerSocket s : new ServerSocket[] { imap, smtps }) {
			try {
				if (s != null)
					s.close();
			} catch (IOException e) {
			}
		}
		synchronized (sockets) {
			for (Socket s : sockets)
				close(s);
			sockets.clear();
		}
		if (greenMail != null)
			greenMail.stop();
	}

	public int imapPort() {
		return imap.getLocalPort();
	}

	public int smtpPort() {
		return smtps.getLocalPort();
	}

	/** GreenMail, which holds the folders and messages. */
	public GreenMail greenMail() {
		return greenMail;
	}

	/** A provisioned mailbox, not yet activated, with INBOX and GREETINGS. */
	public Mailbox addMailbox(String user, String password, String number) throws Exception {
		GreenMailUser u = greenMail.setUser(user.indexOf('@') >= 0 ? user : user + "@localhost", user, password);
		greenMail.getManagers().getImapHostManager().createMailbox(u, GREETINGS_FOLDER);
		Mailbox mailbox = new Mailbox(user, number);
		mailbox.tuiPassword = password;
		mailbox.metadata.put(GREETING_TYPES_ALLOWED, "normal-greeting,voice-signature");
		mailboxes.put(user, mailbox);
		return mailbox;
	}

	public Mailbox mailbox(String user) {
		return mailboxes.get(user);
	}

	public String password(String user) {
		return greenMail.getUserManager().getUser(user).getPassword();
	}

	/** Deposits a voice message as the server's answering service does after a call. */
	public void leaveMessage(String user, String from, byte[] audio, int seconds) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(from);
		message.setRecipients(Message.RecipientType.TO, greenMail.getUserManager().getUser(user).getEmail());
		message.setSentDate(new Date());
		message.setHeader("Message-Context", "voice-message");
		message.setHeader("Content-Duration", String.valueOf(seconds));
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(audio, "audio/amr")));
		part.setDisposition(Part.ATTACHMENT);
		part.setFileName("message.amr");
		part.setHeader("Content-Duration", String.valueOf(seconds));
		part.setHeader("Content-Transfer-Encoding", "base64");
		message.setContent(new MimeMultipart(part));
		message.saveChanges();
		greenMail.getUserManager().getUser(user).deliver(message);
	}

	/**
	 * Answers an activation SMS ("Activate:pv=..;ct=..;pt=..;//VVM", "Deactivate:..", "ACTIVATE:dt=1",
	 * "STATUS") from the subscriber whose number sent it with a STATUS SMS, to the port (pt) and
	 * with the client prefix it named. Anything else gets no answer.
	 */
	public SmsCenter.Sms answerSms(SmsCenter.Sms sms) {
		String[] parts = sms.text.split(":", 2);
		String command = parts[0].trim();
		String prefix = null;
		int port = 0;
		if (parts.length > 1) {
			for (String field : parts[1].split(";")) {
				int eq = field.indexOf('=');
				if (eq < 0 && field.trim().length() > 0)
					prefix = field.trim();
				else if (eq > 0 && field.substring(0, eq).trim().equalsIgnoreCase("pt"))
					port = Integer.parseInt(field.substring(eq + 1).trim());
			}
		}
		Mailbox mailbox = null;
		for (Mailbox m : mailboxes.values())
			if (m.number.equals(sms.from))
				mailbox = m;
		boolean activate = command.equalsIgnoreCase("Activate");
		if ((activate || command.equalsIgnoreCase("Deactivate")) && mailbox != null && !mailbox.blocked)
			mailbox.active = activate;
		else if (!activate && !command.equalsIgnoreCase("Deactivate") && !command.equalsIgnoreCase("STATUS"))
			return null;

		StringBuilder status = new StringBuilder();
		if (prefix != null)
			status.append(prefix).append(':');
		status.append("STATUS:");
		if (mailbox == null) {
			status.append("st=U;rc=0");
		} else if (mailbox.blocked) {
			status.append("st=B;rc=0");
		} else {
			String password = password(mailbox.user);
			status.append("st=").append(!mailbox.active ? "P" : mailbox.nutClosed ? "R" : "N").append(";rc=0");
			status.append(";srv=").append(HOST).append(";ipt=").append(imapPort());
			status.append(";u=").append(mailbox.user).append(";pw=").append(password);
			status.append(";spt=").append(smtpPort()).append(";smtp_u=").append(mailbox.user).append(";smtp_pw=").append(password);
			status.append(";pw_len=").append(minPinLength).append('-').append(maxPinLength);
			if (languages.length() > 0)
				status.append(";lang=").append(languages);
		}
		return new SmsCenter.Sms(sms.to, sms.from, status.toString(), port);
	}

	/**
	 * Makes this JVM trust the SMTP certificate: the default SSL context trusts it, and the default
	 * host name verifier accepts it for 127.0.0.1.
	 */
	public static void trustCertificate() throws Exception {
		final Certificate certificate = keys().getCertificate("vvm");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("vvm", certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(context);
		final HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, javax.net.ssl.SSLSession session) {
				try {
					if (HOST.equals(host) && certificate.equals(session.getPeerCertificates()[0]))
						return true;
				} catch (Exception e) {
				}
				return previous.verify(host, session);
			}
		});
	}

	/** The TLS key and certificate, made by keytool once per JVM. */
	/**
	 * A reply waits as long as a network's round trip before it is passed on: on 127.0.0.1 it could
	 * come before the client's own send-complete event for the command it answers.
	 */
	private static void roundTrip() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	private static synchronized KeyStore keys() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("vvm-stub", ".p12");
			file.delete();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "vvm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST + ",dns:localhost",
					"-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD).redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			try {
				if (keytool.waitFor() != 0)
					throw new IOException("keytool failed: " + output);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			keyStore = file;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			keys.load(in, KEY_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		return keys;
	}

	/** Accepts connections: IMAP ones go through the relay, SMTP ones (TLS ended) to GreenMail's SMTP. */
	private void listen(final ServerSocket server, final String protocol) {
		daemon(protocol, new Runnable() {
			public void run() {
				while (true) {
					final Socket client;
					try {
						client = server.accept();
					} catch (IOException e) {
						return;
					}
					sockets.add(client);
					daemon(protocol, new Runnable() {
						public void run() {
							serve(client, protocol);
						}
					});
				}
			}
		});
	}

	private void serve(Socket client, String protocol) {
		try {
			final Socket upstream = new Socket(HOST, protocol.equals("imap") ? greenMail.getImap().getPort() : greenMail.getSmtp().getPort());
			sockets.add(upstream);
			try {
				if (protocol.equals("imap")) {
					new Relay(client, upstream).run();
				} else {
					final InputStream in = client.getInputStream();
					daemon("smtps", new Runnable() {
						public void run() {
							try {
								in.transferTo(upstream.getOutputStream());
							} catch (IOException e) {
							}
							close(upstream);
						}
					});
					// a reply comes back after a network's round trip, not at once as on 127.0.0.1, where it
					// could overtake the client's own send-complete event
					byte[] reply = new byte[4096];
					for (int n; (n = upstream.getInputStream().read(reply)) > 0; ) {
						roundTrip();
						client.getOutputStream().write(reply, 0, n);
					}
				}
			} finally {
				close(upstream);
				sockets.remove(upstream);
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			close(client);
			sockets.remove(client);
		}
	}

	private static void daemon(String name, Runnable run) {
		Thread thread = new Thread(run, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** One client connection, relayed command by command to GreenMail's IMAP. */
	private class Relay {
		private final InputStream cin, uin;
		private final OutputStream cout, uout;
		private String user;

		Relay(Socket client, Socket upstream) throws IOException {
			cin = new BufferedInputStream(client.getInputStream());
			cout = client.getOutputStream();
			uin = new BufferedInputStream(upstream.getInputStream());
			uout = upstream.getOutputStream();
		}

		void run() throws IOException {
			relay(null, false);
			byte[] line;
			while ((line = readLine(cin)) != null) {
				String text = new String(line, StandardCharsets.ISO_8859_1).trim();
				String[] words = text.split(" ", 3);
				String tag = words[0];
				String command = words.length > 1 ? words[1].toUpperCase() : "";
				String args = words.length > 2 ? words[2] : "";
				if (command.equals("CAPABILITY")) {
					forward(line, tag, true);
				} else if (command.equals("LOGIN")) {
					List<String> a = tokens(args);
					login(tag, a.size() > 0 ? a.get(0) : "", a.size() > 1 ? a.get(1) : "");
				} else if (command.equals("AUTHENTICATE")) {
					if (digestMd5 && args.trim().equalsIgnoreCase("DIGEST-MD5"))
						authenticate(tag);
					else
						reply(tag, "NO unsupported authentication mechanism");
				} else if (command.equals("GETMETADATA") || command.equals("SETMETADATA")
						|| command.endsWith("CHANGE_TUI_PWD") || command.endsWith("CHANGE_VM_LANG") || command.endsWith("CLOSE_NUT")) {
					if (user == null)
						reply(tag, "NO not authenticated");
					else
						vendorCommand(tag, command, args);
				} else {
					if (command.equals("FETCH") || (command.equals("UID") && args.toUpperCase().startsWith("FETCH"))) {
						// the adapters read a part's own headers from BODY[n.HEADER]: IMAP's name for them is n.MIME
						Matcher m = PART_HEADER.matcher(text);
						line = (m.replaceAll("[$1.MIME]") + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
					}
					forward(line, tag, false);
					if (command.equals("LOGOUT"))
						return;
				}
			}
		}

		/** LOGIN, refused as the vendor servers refuse it, else checked by GreenMail. */
		private void login(String tag, String login, String password) throws IOException {
			Mailbox mailbox = mailboxes.get(login);
			if (mailbox == null)
				reply(tag, "NO unknown user");
			else if (mailbox.blocked)
				reply(tag, "NO user is blocked");
			else if (!mailbox.active)
				reply(tag, "NO service is not activated");
			else if (forward((tag + " LOGIN " + login + " " + password + "\r\n").getBytes(StandardCharsets.ISO_8859_1), tag, false))
				user = login;
		}

		/** DIGEST-MD5 through the JDK's SASL server; the mailbox then logs in to GreenMail. */
		private void authenticate(String tag) throws IOException {
			final String[] login = new String[1];
			SaslServer sasl = Sasl.createSaslServer("DIGEST-MD5", "imap", HOST, Collections.singletonMap(Sasl.QOP, "auth"),
					callbacks -> {
						for (Callback c : callbacks) {
							if (c instanceof NameCallback) {
								login[0] = ((NameCallback) c).getDefaultName();
							} else if (c instanceof RealmCallback) {
								((RealmCallback) c).setText(((RealmCallback) c).getDefaultText());
							} else if (c instanceof PasswordCallback) {
								GreenMailUser u = greenMail.getUserManager().getUser(login[0]);
								if (u == null)
									throw new IOException("unknown user " + login[0]);
								((PasswordCallback) c).setPassword(u.getPassword().toCharArray());
							} else if (c instanceof AuthorizeCallback) {
								AuthorizeCallback ac = (AuthorizeCallback) c;
								ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
							}
						}
					});
			try {
				continuation(sasl.evaluateResponse(new byte[0]));
				byte[] response = readLine(cin);
				if (response == null)
					throw new EOFException();
				continuation(sasl.evaluateResponse(Base64.getMimeDecoder().decode(response)));
				if (readLine(cin) == null)
					throw new EOFException();
			} catch (SaslException e) {
				reply(tag, "NO authentication failed");
				return;
			}
			login(tag, login[0], greenMail.getUserManager().getUser(login[0]).getPassword());
		}

		private void vendorCommand(String tag, String command, String args) throws IOException {
			Mailbox mailbox = mailboxes.get(user);
			Map<String, String> params = new HashMap<String, String>();
			for (String p : args.trim().split(" ")) {
				int eq = p.indexOf('=');
				if (eq > 0)
					params.put(p.substring(0, eq).toUpperCase(), p.substring(eq + 1));
			}
			if (command.equals("GETMETADATA")) {
				List<String> entries = tokens(args);
				StringBuilder found = new StringBuilder();
				for (String entry : entries.subList(1, entries.size())) {
					String value = mailbox.metadata.get(entry);
					// values as OMTPAdapter reads them: bare, after the entry name
					found.append(found.length() > 0 ? " " : "").append(entry).append(' ').append(value == null ? "NIL" : value);
				}
				send("* METADATA \"\" (" + found + ")");
				reply(tag, "OK GETMETADATA completed");
			} else if (command.equals("SETMETADATA")) {
				List<String> entries = tokens(args);
				for (int i = 1; i + 1 < entries.size(); i += 2) {
					if (entries.get(i + 1).equals("NIL"))
						mailbox.metadata.remove(entries.get(i));
					else
						mailbox.metadata.put(entries.get(i), entries.get(i + 1));
				}
				reply(tag, "OK SETMETADATA completed");
			} else if (command.endsWith("CHANGE_TUI_PWD")) {
				String password = params.get("PWD");
				if (password == null || params.get("OLD_PWD") == null)
					reply(tag, "BAD PWD and OLD_PWD expected");
				else if (!params.get("OLD_PWD").equals(mailbox.tuiPassword))
					reply(tag, "NO old password mismatch");
				else if (password.length() < minPinLength)
					reply(tag, "NO password too short");
				else if (password.length() > maxPinLength)
					reply(tag, "NO password too long");
				else {
					mailbox.tuiPassword = password;
					reply(tag, "OK password changed");
				}
			} else if (command.endsWith("CHANGE_VM_LANG")) {
				String language = params.get("LANG");
				if (language == null || !Arrays.asList(languages.split("\\|")).contains(language)) {
					reply(tag, "NO unsupported language");
				} else {
					mailbox.language = language;
					reply(tag, "OK language changed");
				}
			} else {
				mailbox.nutClosed = true;
				reply(tag, "OK tutorial closed");
			}
		}

		/** Sends a command with its literals to GreenMail and relays the answer; true on OK. */
		private boolean forward(byte[] line, String tag, boolean capability) throws IOException {
			while (true) {
				uout.write(line);
				uout.flush();
				int literal = literalLength(line);
				if (literal < 0)
					break;
				byte[] ready = readLine(uin);
				if (ready == null)
					throw new EOFException();
				// the go-ahead for a literal (APPEND) comes after a network's round trip, as the SMTP relay's replies do
				roundTrip();
				cout.write(ready);
				cout.flush();
				if (ready[0] != '+')
					return false;
				copy(cin, uout, literal);
				line = readLine(cin);
				if (line == null)
					throw new EOFException();
			}
			return relay(tag, capability).startsWith(tag + " OK");
		}

		/** Relays GreenMail's lines (and their literals) up to the tagged one, which it returns. */
		private String relay(String tag, boolean capability) throws IOException {
			while (true) {
				byte[] line = readLine(uin);
				if (line == null)
					throw new EOFException();
				String text = new String(line, StandardCharsets.ISO_8859_1);
				if (capability && text.startsWith("* CAPABILITY")) {
					text = text.trim() + " METADATA" + (digestMd5 ? " AUTH=DIGEST-MD5" : "") + "\r\n";
					line = text.getBytes(StandardCharsets.ISO_8859_1);
				}
				cout.write(line);
				int literal = literalLength(line);
				if (literal >= 0)
					copy(uin, cout, literal);
				else if (tag == null || text.startsWith(tag + " ")) {
					cout.flush();
					return text;
				}
			}
		}

		private void continuation(byte[] challenge) throws IOException {
			send("+ " + Base64.getEncoder().encodeToString(challenge));
		}

		private void reply(String tag, String text) throws IOException {
			send(tag + " " + text);
		}

		private void send(String line) throws IOException {
			cout.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			cout.flush();
		}
	}

	private static List<String> tokens(String s) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(s);
		while (m.find())
			tokens.add(m.group(1) != null ? m.group(1) : m.group());
		return tokens;
	}

	/** The length of the literal "{n}" that ends the line, or -1. */
	private static int literalLength(byte[] line) {
		String text = new String(line, StandardCharsets.ISO_8859_1).trim();
		int open = text.lastIndexOf('{');
		if (!text.endsWith("}") || open < 0)
			return -1;
		try {
			return Integer.parseInt(text.substring(open + 1, text.length() - 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			line.write(c);
			if (c == '\n')
				break;
		}
		return line.size() == 0 ? null : line.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buffer = new byte[4096];
		while (length > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, length));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			length -= n;
		}
		out.flush();
	}

	/** Runs the server with one active mailbox: java ... VoicemailServer USER PASSWORD NUMBER */
	public static void main(String[] args) throws Exception {
		VoicemailServer server = new VoicemailServer();
		server.start();
		server.addMailbox(args[0], args[1], args[2]).active = true;
		System.out.println("IMAP " + HOST + ":" + server.imapPort() + " SMTPS " + HOST + ":" + server.smtpPort());
		Thread.currentThread().join();
	}
}
