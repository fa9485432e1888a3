package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hexadecimal text: two lower-case digits a byte. Decoding takes either case.
 */
public class HexEncoder
{
	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	public byte[] encode(byte[] data)
	{
		return encode(data, 0, data.length);
	}

	public byte[] encode(byte[] data, int off, int length)
	{
		byte[] out = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			out[2 * i] = DIGITS[(data[off + i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[off + i] & 0x0F];
		}
		return out;
	}

	public byte[] decode(byte[] data)
	{
		return decode(data, 0, data.length);
	}

	public byte[] decode(byte[] data, int off, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = off; i + 1 < off + length; i += 2)
			out.write((digit(data[i]) << 4) | digit(data[i + 1]));
		return out.toByteArray();
	}

	public void decode(String data, OutputStream out) throws IOException
	{
		out.write(decode(data.getBytes()));
	}

	private static int digit(byte c)
	{
		int d = Character.digit((char)(c & 0xFF), 16);
		if (d < 0)
			throw new IllegalArgumentException("invalid hex digit " + (char)(c & 0xFF));
		return d;
	}
}
