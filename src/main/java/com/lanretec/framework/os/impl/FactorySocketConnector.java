package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SocketConnector;

public class FactorySocketConnector
{
	private FactorySocketConnector() { }

	/**
	 * Every call gives a new connector with its own socket thread; the caller destroys it.
	 */
	public static SocketConnector getSocketConnector()
	{
		return new OSSocketConnector();
	}
}
