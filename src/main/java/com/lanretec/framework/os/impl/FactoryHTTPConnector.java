package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.HTTPConnector;

public class FactoryHTTPConnector
{
	private FactoryHTTPConnector() { }

	/**
	 * Every call gives a new connector with its own worker thread; the caller destroys it.
	 */
	public static HTTPConnector getHTTPConnector()
	{
		return new OSHTTPConnector();
	}
}
