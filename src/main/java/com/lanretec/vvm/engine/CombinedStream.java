/*
 * Presents a header string, then the bytes of a wrapped stream, then a footer string as one input
 * stream. The middle part is optionally Base64 encoded in chunks of up to 1024 bytes. Its length
 * comes from the wrapped stream's available() the first time read or available() needs it, and is
 * kept afterwards. Header and footer characters are cut to their low 8 bits.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;

class CombinedStream extends InputStream {
	private static final int BUFFER_SIZE = 1024;
	protected InputStream stream;
	protected String footer;
	protected String header;
	private int position;
	/**
	 * -1 marks the buffer as used up, so the next body read refills it.
	 */
	private int bufferPos;
	private byte[] buffer;
	private int bufferSize;
	private Base64Encoder encoder;
	/**
	 * -1 means the body length has not been computed yet.
	 */
	private int encodedLength;
	private boolean useBase64;
	protected boolean base64ForMime;
	
	public CombinedStream(String head, InputStream is, String foot) {
		header = head;
		stream = is;
		footer = foot;
		useBase64 = true;
		base64ForMime = true;
		init();
	}
	
	public CombinedStream(String head, InputStream is, String foot, boolean base64) {
		header = head;
		stream = is;
		footer = foot;
		useBase64 = base64;
		base64ForMime = true;
		init();
	}
	
	public CombinedStream(String head, InputStream is, String foot, boolean base64, boolean _base64ForMime) {
		header = head;
		stream = is;
		footer = foot;
		useBase64 = base64;
		base64ForMime = _base64ForMime;
		init();
	}
	
	/**
	 * Header, stream and footer stay null here, so a subclass must set them before read or
	 * available is called.
	 */
	protected CombinedStream() {
		useBase64 = true;
		base64ForMime = true;
		init();
	}
	
	public int read() throws IOException {
		int res = -1;
		
		if (position < header.length()) {
			res = header.charAt(position ++) & 0xFF;
		}
		else {
			// The whole body length is fixed from available() at this moment and never updated.
			if (encodedLength < 0) 
				if (useBase64) 
					encodedLength = encoder.getEncodedLength(stream.available(), base64ForMime);
				else
					encodedLength = stream.available();
			// With a 10-character header and encodedLength 100, positions 10 to 109 come from the
			// buffer and 110 onward from the footer.
			if (position < encodedLength + header.length()) {
				if (bufferPos == -1) {
					if (useBase64) 
						bufferSize = encoder.encode(stream, buffer, base64ForMime);
					else
						bufferSize = stream.read(buffer);
					bufferPos = 0;
				}
				position ++;
				res =  buffer[bufferPos ++] & 0xFF;
				// After the last byte of a chunk the buffer is marked for refill.
				if (bufferPos >= bufferSize)
					bufferPos = -1;
			}
			else {
				// Once position passes the footer, res stays -1 to signal end of stream.
				if (position < footer.length() + encodedLength + header.length()) {
					res = footer.charAt(position - (encodedLength + header.length())) & 0xFF;
					position ++;
				}
			}
				
		}
		return res;
	}
	
	public int available() throws IOException {
		if (encodedLength < 0)
			if (useBase64) 
				encodedLength = encoder.getEncodedLength(stream.available(), base64ForMime);
			else
				encodedLength = stream.available();
		return header.length() + encodedLength + footer.length() - position;
	}
	
	public void close() throws IOException {
		if (stream != null)
			stream.close();
	}
	
	private void init() {
		position = 0;
		encodedLength = -1;
		bufferPos = -1;
		buffer = new byte[BUFFER_SIZE];
		encoder = new Base64Encoder();
	}
}
