/*
 * Keeps settings encrypted at rest: each value is AES-encrypted and hex-encoded before the parent
 * class stores it, and hex-decoded and decrypted when read back. The key is built once per
 * instance in the constructor.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.AES;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.framework.utils.ValuesCollection;

public class VVMSecureSettings extends VVMSettings
{
	private final static String SECURE_SETTINGS_DB = "VVM_SETTINGS";

	private final byte key[];

	protected VVMSecureSettings()
	{
		// The key fills one AES block, taking byte i from character i of the runtime class name,
		// or from ((i << 5) + i) % 255 past the name's end, so i = 20 gives 660 % 255 = 150.
		key = new byte[AES.getBlockSize()];

		String str = getClass().getName();

		for(int i = 0; i < AES.getBlockSize(); i++)
		{
			if(str.length() > i)
			{
				key[i] = (byte)str.charAt(i);
			}
			else
			{
				key[i] = (byte)(((i << 5) + i) % 255);
			}
		}
	}

	@Override
	protected ValuesCollection.ValueKeeper internalGetValue(String name)
	{
		ValuesCollection.ValueKeeper res = super.internalGetValue(name);

		if(res != null)
		{
			// The stored text is the hex form written by encrypt, so it is decoded before the
			// caller sees it.
			res = new ValuesCollection.ValueKeeper(decrypt(res.toString()));
		}

		return res;
	}

	protected void internalSetValue(String name, String value)
	{
		super.internalSetValue(name, new ValuesCollection.ValueKeeper(encrypt(value)));
	}

	@Override
	protected String getDBName()
	{
		return SECURE_SETTINGS_DB;
	}

	protected String checkConfigFile(String name, int protocol)
	{
		return null;
	}

	private String encrypt(String src)
	{
		byte[] encr = CommonUtils.aes(true, src.getBytes(), key);

		HexEncoder hex = new HexEncoder();

		byte[] hexed = hex.encode(encr);

		return new String(hexed);
	}

	private String decrypt(String src)
	{
		HexEncoder hex = new HexEncoder();

		byte[] decr = CommonUtils.aes(false, hex.decode(src.getBytes()), key);

		// The decrypted bytes are cut at the first zero byte, which drops block padding and also
		// any text after a zero byte in the value itself.
		int padStart = decr.length;
		
		for(int i = 0; i < decr.length; i++)
		{
			if(decr[i] == 0)
			{
				padStart = i;

				break;
			}
		}

		String res = new String(decr, 0, padStart);
		
		return res;
	}
}
