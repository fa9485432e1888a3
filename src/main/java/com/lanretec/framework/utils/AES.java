package com.lanretec.framework.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher: each processBlock call encrypts or decrypts one block on its own, as init set.
 */
public class AES
{
	private static final int BLOCK_SIZE = 16;

	private Cipher cipher;

	public static int getBlockSize()
	{
		return BLOCK_SIZE;
	}

	/**
	 * The key is 16, 24 or 32 bytes long.
	 */
	public void init(boolean encrypt, byte[] key)
	{
		try
		{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Processes the block at in[inOff] into out[outOff] and returns the block size.
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		try
		{
			return cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
