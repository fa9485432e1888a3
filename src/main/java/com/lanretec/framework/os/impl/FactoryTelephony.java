package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Telephony;

public class FactoryTelephony
{
	private static OSTelephonyObserver telephony;

	private FactoryTelephony() { }

	/**
	 * Get the singleton instance of the telephony observer.
	 */
	public static synchronized Telephony getTelephonyObserver()
	{
		if( telephony == null )
			telephony = new OSTelephonyObserver();
		return telephony;
	}
}
