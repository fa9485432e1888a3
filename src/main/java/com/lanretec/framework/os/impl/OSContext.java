package com.lanretec.framework.os.impl;

import android.content.Context;

/**
 * Holds the Android context that the framework's OS classes work with. The application, the engine
 * service and the receivers set it as they start.
 */
public class OSContext
{
	private static Context context;

	private OSContext() { }

	public static Context getContext()
	{
		return context;
	}

	public static void setContext(Context ctx)
	{
		context = ctx;
	}
}
