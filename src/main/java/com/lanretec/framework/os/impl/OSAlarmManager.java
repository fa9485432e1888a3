package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.os.AlarmManager;

/**
 * Hands the next alarm to the platform alarm service, which wakes OSReceivers with the alarm
 * action at that time; OSReceivers then calls back here.
 */
class OSAlarmManager extends AlarmManager implements OSReceivers.ReceiversCallback {
	static final String ACTION_ALARM = "com.lanretec.osutils.ALARM_ALERT";

	OSAlarmManager() {
		super();
		OSReceivers.setAlarmListener(this);
	}

	public void receiversOnEvent(int eventType) {
		if (eventType == EVENT_TYPE_ALARM) {
			onAlarm();
		}
	}

	protected void registerAlarm(long millis) {
		getService().set(android.app.AlarmManager.RTC_WAKEUP, millis, getAlarmIntent());
	}

	protected void unRegisterAlarm() {
		getService().cancel(getAlarmIntent());
	}

	private static android.app.AlarmManager getService() {
		return (android.app.AlarmManager)OSContext.getContext().getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getAlarmIntent() {
		Context context = OSContext.getContext();
		Intent intent = new Intent(ACTION_ALARM);
		intent.setClass(context, OSReceivers.class);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
