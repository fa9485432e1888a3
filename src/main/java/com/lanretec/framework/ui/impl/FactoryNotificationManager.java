package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.NotificationManager;

public class FactoryNotificationManager
{
	private static OSNotificationManager notificationManager;

	/**
	 * Get the singleton instance of the notification manager.
	 */
	public static synchronized NotificationManager getNotificationManager()
	{
		if( notificationManager == null )
			notificationManager = new OSNotificationManager();
		return notificationManager;
	}

	private FactoryNotificationManager()
	{
	}
}
