package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SMSConnector;

public class FactorySMSConnector
{
	private FactorySMSConnector() { }

	/**
	 * Every call gives a new connector with its own listener; the caller destroys it.
	 */
	public static SMSConnector getSMSConnector()
	{
		return new OSSMSConnector();
	}
}
