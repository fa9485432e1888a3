package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MD5AuthTest {
	private static final String REALM = "elwood.innosoft.com";
	private static final String NONCE = "OA6MG9tEQGm2hh";
	private static final String URI = "imap/elwood.innosoft.com";

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	// RFC 2831 section 2.1.2.1, qop=auth
	private static String digest(String cnonce, String a2) throws Exception {
		ByteArrayOutputStream a1 = new ByteArrayOutputStream();
		a1.write(md5(("chris:" + REALM + ":secret").getBytes()));
		a1.write((":" + NONCE + ":" + cnonce).getBytes());
		return hex(md5((hex(md5(a1.toByteArray())) + ":" + NONCE + ":00000001:" + cnonce + ":auth:" + hex(md5(a2.getBytes()))).getBytes()));
	}

	private static String field(String response, String name) {
		Matcher m = Pattern.compile("(?:^|,)" + name + "=\"?([^\",]*)").matcher(response);
		return m.find() ? m.group(1) : null;
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	@Test
	public void digestMd5AnswersChallengeAndChecksServer() throws Exception {
		// the example of RFC 2831 checks the digest written here
		assertEquals("d388dad90d4bbd760a152321f2143af7", digest("OA6MHXh6VqTrRk", "AUTHENTICATE:" + URI));

		MD5Auth auth = new MD5Auth("chris", "secret", REALM, MD5Auth.PROTO_IMAP);
		String answer = auth.parseChallenge(b64("realm=\"" + REALM + "\",nonce=\"" + NONCE + "\",qop=\"auth\",algorithm=md5-sess,charset=utf-8"));
		String response = new String(Base64.getDecoder().decode(answer));
		assertEquals("chris", field(response, "username"));
		assertEquals(REALM, field(response, "realm"));
		assertEquals(NONCE, field(response, "nonce"));
		assertEquals("00000001", field(response, "nc"));
		assertEquals(URI, field(response, "digest-uri"));
		assertEquals("auth", field(response, "qop"));
		String cnonce = field(response, "cnonce");
		assertEquals(32, cnonce.length());
		assertEquals(digest(cnonce, "AUTHENTICATE:" + URI), field(response, "response"));

		assertTrue(auth.checkMD5Response(b64("rspauth=" + digest(cnonce, ":" + URI))));
		assertFalse(auth.checkMD5Response(b64("rspauth=" + digest(cnonce, "AUTHENTICATE:" + URI))));
		assertEquals("", auth.parseChallenge(b64("realm=\"" + REALM + "\"")));

		// the digest-uri names the host connected to, and auth is picked from a list of options
		auth = new MD5Auth("chris", "secret", "imap.innosoft.com", MD5Auth.PROTO_IMAP);
		response = new String(Base64.getDecoder().decode(auth.parseChallenge(b64("realm=\"" + REALM + "\",nonce=\"" + NONCE + "\",qop=\"auth-int,auth\",charset=utf-8"))));
		assertEquals("imap/imap.innosoft.com", field(response, "digest-uri"));
		assertEquals("auth", field(response, "qop"));
		assertEquals(digest(field(response, "cnonce"), "AUTHENTICATE:imap/imap.innosoft.com"), field(response, "response"));
	}
}
