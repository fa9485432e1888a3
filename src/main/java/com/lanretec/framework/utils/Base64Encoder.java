package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 (RFC 2045) encoder and decoder. Decoding is streaming: characters of an incomplete
 * quantum are kept until the next call, and line breaks and blanks between them are skipped.
 * Encoding for MIME breaks the text into lines of 76 characters joined by CRLF, with no break
 * after the last line; an encoder instance keeps its line position between stream chunks.
 * reset() clears both states.
 */
public class Base64Encoder
{
	private static final byte[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte PAD = '=';
	private static final int LINE_LENGTH = 76;
	private static final int[] VALUES = new int[128];

	static
	{
		for (int i = 0; i < VALUES.length; i++)
			VALUES[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			VALUES[ALPHABET[i]] = i;
	}

	// decoding state: the bits and the count of the characters read of the current quantum
	private int quantum;
	private int quantumChars;
	private int padChars;
	// encoding state: characters written on the current line
	private int lineLength;

	public void reset()
	{
		quantum = 0;
		quantumChars = 0;
		padChars = 0;
		lineLength = 0;
	}

	/**
	 * Length of the encoding of length bytes, line breaks included when forMime is set.
	 */
	public int getEncodedLength(int length, boolean forMime)
	{
		int res = (length + 2) / 3 * 4;
		if (forMime && res > 0)
			res += 2 * ((res - 1) / LINE_LENGTH);
		return res;
	}

	/**
	 * Encodes the whole array, starting on a new line.
	 */
	public byte[] encode(byte[] data, boolean forMime)
	{
		byte[] out = new byte[getEncodedLength(data.length, forMime)];
		lineLength = 0;
		encode(data, data.length, out, forMime);
		return out;
	}

	/**
	 * Reads the next part of the stream and writes its encoding, continuing the current line, into
	 * buffer. Returns the number of bytes written, 0 at the end of the stream.
	 */
	public int encode(InputStream is, byte[] buffer, boolean forMime) throws IOException
	{
		// every 3 bytes read take 4 characters, and at most one line break
		byte[] data = new byte[buffer.length / 6 * 3];
		int size = 0;
		int read;
		while (size < data.length && (read = is.read(data, size, data.length - size)) > 0)
			size += read;
		return encode(data, size, buffer, forMime);
	}

	private int encode(byte[] data, int size, byte[] out, boolean forMime)
	{
		int pos = 0;
		for (int i = 0; i < size; i += 3)
		{
			if (forMime && lineLength == LINE_LENGTH)
			{
				out[pos++] = '\r';
				out[pos++] = '\n';
				lineLength = 0;
			}
			int left = size - i;
			int bits = (data[i] & 0xFF) << 16;
			if (left > 1)
				bits |= (data[i + 1] & 0xFF) << 8;
			if (left > 2)
				bits |= data[i + 2] & 0xFF;
			out[pos++] = ALPHABET[(bits >> 18) & 0x3F];
			out[pos++] = ALPHABET[(bits >> 12) & 0x3F];
			out[pos++] = left > 1 ? ALPHABET[(bits >> 6) & 0x3F] : PAD;
			out[pos++] = left > 2 ? ALPHABET[bits & 0x3F] : PAD;
			lineLength += 4;
		}
		return pos;
	}

	public byte[] decode(byte[] data) throws IOException
	{
		return decode(data, 0, data.length);
	}

	public byte[] decode(byte[] data, int off, int length) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decode(data, off, length, out);
		return out.toByteArray();
	}

	/**
	 * Decodes length characters from data[off] and writes the bytes of each completed quantum to
	 * out. CR, LF, tabs and spaces are skipped; any other character outside the alphabet fails.
	 */
	public void decode(byte[] data, int off, int length, OutputStream out) throws IOException
	{
		for (int i = off; i < off + length; i++)
		{
			int c = data[i] & 0xFF;
			if (c == '\r' || c == '\n' || c == ' ' || c == '\t')
				continue;
			int value;
			if (c == PAD && quantumChars >= 2)
			{
				value = 0;
				padChars++;
			}
			else if (c < VALUES.length && VALUES[c] >= 0 && padChars == 0)
			{
				value = VALUES[c];
			}
			else
			{
				throw new IOException("invalid base64 character " + c);
			}
			quantum = (quantum << 6) | value;
			if (++quantumChars == 4)
			{
				out.write(quantum >> 16);
				if (padChars < 2)
					out.write(quantum >> 8);
				if (padChars < 1)
					out.write(quantum);
				quantum = 0;
				quantumChars = 0;
				padChars = 0;
			}
		}
	}
}
