package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.AlarmManager;

public class FactoryAlarmManager
{
	private static OSAlarmManager alarmManager;

	private FactoryAlarmManager() { }

	/**
	 * Get the singleton instance of the alarm manager.
	 */
	public static synchronized AlarmManager getAlarmManager()
	{
		if( alarmManager == null )
			alarmManager = new OSAlarmManager();
		return alarmManager;
	}
}
