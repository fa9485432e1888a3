package com.lanretec.framework.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest: bytes are added with update, and doFinal writes the 16-byte digest and
 * starts a new one.
 */
public class MD5Digest
{
	private static final int DIGEST_SIZE = 16;

	private MessageDigest digest;

	public MD5Digest()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	public int getDigestSize()
	{
		return DIGEST_SIZE;
	}

	public void update(byte in)
	{
		digest.update(in);
	}

	public void update(byte[] in, int off, int length)
	{
		digest.update(in, off, length);
	}

	public void doFinal(byte[] out, int outOff)
	{
		System.arraycopy(digest.digest(), 0, out, outOff, DIGEST_SIZE);
	}
}
