package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.utils.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Test;

public class CombinedStreamTest {
	@Test
	public void base64BodyHasTheAnnouncedLengthAndDecodesInPieces() throws Exception {
		for (int size : new int[] { 0, 1, 2, 3, 56, 57, 58, 114, 5000 }) {
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++)
				data[i] = (byte)(i * 31 + 7);
			for (boolean mime : new boolean[] { true, false }) {
				CombinedStream cs = new CombinedStream("HEAD\r\n", new ByteArrayInputStream(data), "\r\n--end", true, mime);
				int announced = cs.available();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int c; (c = cs.read()) >= 0;)
					out.write(c);
				String all = out.toString("US-ASCII");
				assertEquals(announced, all.length());
				assertTrue(all.startsWith("HEAD\r\n") && all.endsWith("\r\n--end"));
				String body = all.substring(6, all.length() - 7);
				assertFalse(body.endsWith("\r\n"));
				for (String line : body.split("\r\n", -1))
					assertTrue(mime ? line.length() <= 76 : line.length() == body.length());
				assertArrayEquals(Base64.getMimeDecoder().decode(body), data);

				// as a server literal arrives: in pieces that split quanta and line breaks
				Base64Encoder decoder = new Base64Encoder();
				ByteArrayOutputStream decoded = new ByteArrayOutputStream();
				byte[] text = body.getBytes("US-ASCII");
				for (int off = 0; off < text.length; off += 7)
					decoder.decode(text, off, Math.min(7, text.length - off), decoded);
				assertArrayEquals(data, decoded.toByteArray());
			}
		}
	}
}
