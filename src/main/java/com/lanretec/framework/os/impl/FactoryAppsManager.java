package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.AppsManager;

public class FactoryAppsManager
{
	private static OSAppsManager appsManager;

	private FactoryAppsManager() { }

	/**
	 * Get the singleton instance of the applications manager.
	 */
	public static synchronized AppsManager getAppsManager()
	{
		if( appsManager == null )
			appsManager = new OSAppsManager();
		return appsManager;
	}
}
