package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Logger;

public class FactoryLogger
{
	private static OSLogger logger;

	private FactoryLogger() { }

	/**
	 * Get the singleton instance of the logger.
	 */
	public static synchronized Logger getLogger()
	{
		if( logger == null )
			logger = new OSLogger();
		return logger;
	}
}
