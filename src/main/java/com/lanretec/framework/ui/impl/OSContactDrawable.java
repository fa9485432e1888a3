package com.lanretec.framework.ui.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSPhonebook;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo of a contact, named by a "contact://id" uri; empty when the contact has none.
 */
class OSContactDrawable extends BitmapDrawable
{
	OSContactDrawable(String uri)
	{
		super(OSContext.getContext().getResources(), loadPicture(uri));
	}

	private static Bitmap loadPicture(String uri)
	{
		InputStream in = ((OSPhonebook)FactoryPhonebook.getPhonebook()).getPictureData(uri);
		if (in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
