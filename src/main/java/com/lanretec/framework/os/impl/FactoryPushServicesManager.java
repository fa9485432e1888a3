package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.PushServicesManager;

public class FactoryPushServicesManager
{
	private static OSPushServicesManager manager;

	private FactoryPushServicesManager() { }

	/**
	 * Get the singleton instance of the push services manager.
	 */
	public static synchronized PushServicesManager getPushServicesManager()
	{
		if( manager == null )
			manager = new OSPushServicesManager();
		return manager;
	}
}
