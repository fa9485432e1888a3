/*
 * Keeps a saved set of alarms and keeps one platform alarm set for the earliest of them. Each
 * alarm is stored under the "Alarms" settings as a key of time and type joined by a space, with
 * the user data as the value. Adding or removing an alarm saves the settings and re-arms through
 * findClosestAlarm and setAlarm, while subclasses supply registerAlarm and unRegisterAlarm. When
 * the platform alarm fires, onAlarm posts the earliest due alarm to the event dispatcher, and
 * onEvent removes it and passes it to the registered listeners.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.PersistentSettings;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AlarmManager extends EventDispatcher.EventListener {
	static final String LOG_TAG = "FW_ALARM";

	public static interface AlarmListener {
		void alarmManagerOnAlarm(Alarm alarm);
	}

	public static final class Alarm {
		public int type;
		public long time;
		public String userData;

		public Alarm(int type, long time, String userData) {
			this.type = type;
			this.time = time;
			this.userData = userData;
			FactoryLogger.getLogger().write(3, LOG_TAG, "alarm time=" + time);
		}
	}

	private static final String STORAGE_ALARMS = "Alarms";
	private static final char SEPARATOR = ' ';
	protected PersistentSettings alarmsMap;
	/**
	 * Zero means nothing is registered; setAlarm skips re-registering when the earliest alarm's
	 * time equals this value.
	 */
	private long lastSet;// time of the alarm currently registered

	private Vector listeners = new Vector();

	/**
	 * Stored alarms are reloaded and the earliest is armed, so they outlive a restart;
	 * registerAlarm can run here before a subclass's own fields are initialized.
	 */
	protected AlarmManager() {
		alarmsMap = load();
		run();
	}

	public void onDestroy() {
	}

	public synchronized void addListener(AlarmListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public synchronized void removeListener(AlarmListener listener) {
		if (listeners.contains(listener)) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * The earliest alarm is returned only when its time is at or before now; with remove set it is
	 * also deleted and the next one armed.
	 */
	public Alarm getFiredAlarm(boolean remove) {
		long now = System.currentTimeMillis();
		Alarm result = findClosestAlarm(alarmsMap);
		if (result == null || result.time > now) {
			result = null;
		} else {
			if (remove) {
				removeAlarm(result);
			}
		}
		return result;
	}

	public void addAlarm(Alarm a) {
		if (a != null) {
			FactoryLogger
					.getLogger()
					.write(
							3,
							LOG_TAG,
							"Adding alaram type=" + a.type + " expires in " + ((a.time - System.currentTimeMillis()) / 1000) + " seconds");
			// A null user data is saved as an empty string, which readAlarm turns back into null;
			// time 1000 and type 2 give key "1000 2", so a second alarm with the same time and
			// type replaces the first.
			alarmsMap.setValue(makeKey(a), (a.userData == null) ? "" : a.userData);
			Alarm closestAlarm = findClosestAlarm(alarmsMap);
			if (closestAlarm != null) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "stored != null");
				setAlarm(closestAlarm);
			}
			store();
		}
	}

	/**
	 * Returns the first match in key enumeration order, which need not be the earliest alarm of
	 * that type.
	 */
	@SuppressWarnings("unchecked")
	public Alarm getAlarm(int type) {
		Enumeration eKeys = alarmsMap.getKeys();
		Alarm tmpAlarm;
		while (eKeys.hasMoreElements()) {
			String key = (String) eKeys.nextElement();
			tmpAlarm = readAlarm(key, alarmsMap);
			if (tmpAlarm.type == type) {
				return tmpAlarm;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void removeAlarms(int type) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "Removing all alarms of type=" + type);
		Enumeration eKeys = alarmsMap.getKeys();
		while (eKeys.hasMoreElements()) {
			Alarm tmpAlarm;
			String key = (String) eKeys.nextElement();
			tmpAlarm = readAlarm(key, alarmsMap);
			if (tmpAlarm.type == type) {
				removeAlarm(tmpAlarm);
			}
		}
	}

	public void removeAlarm(Alarm alarm) {
		if (alarm != null) {
			alarmsMap.remove(makeKey(alarm));
			store();
			// Clearing lastSet makes setAlarm register again even if the next alarm has the same
			// time as the removed one.
			lastSet = 0;
			unRegisterAlarm();
			Alarm closestAlarm = findClosestAlarm(alarmsMap);
			if (closestAlarm != null) {
				setAlarm(closestAlarm);
			}
		}
	}

	public void destroy() {
		EventDispatcher.cleanListenerQueue(this);
	}

	/**
	 * Data is the alarm posted by onAlarm; it is null when nothing was due, and then no listener
	 * is called.
	 */
	public void onEvent(Object data) {
		for (int i = 0, size = listeners.size(); i < size; i++) {
			AlarmListener al = (AlarmListener) listeners.elementAt(i);
			if (al != null) {
				Alarm alarm = (Alarm) data;
				if (alarm != null) {
					removeAlarm(alarm);
					FactoryLogger.getLogger().write(3, LOG_TAG, "Triggering alarm type=" + alarm.type);
					al.alarmManagerOnAlarm(alarm);
				}
			}
		}
	}

	protected void onAlarm() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "Alarm triggered time=" + System.currentTimeMillis());
		// Passing false leaves the alarm stored here; onEvent removes it when delivering it.
		EventDispatcher.postMessage(this, getFiredAlarm(false));
	}

	private String makeKey(Alarm alarm) {
		return String.valueOf(alarm.time) + SEPARATOR + alarm.type;
	}

	protected static PersistentSettings load() {
		PersistentSettings alarms = new PersistentSettings();
		alarms.load(STORAGE_ALARMS);
		return alarms;
	}

	private boolean store() {
		return alarmsMap.save();
	}

	private void run() {
		Alarm alarm = findClosestAlarm(alarmsMap);
		if (alarm != null) {
			setAlarm(alarm);
		}
	}

	/**
	 * Only future times are registered: with alarm time 5000 and now 3000, diff is 2000, so the
	 * alarm is registered at 5000 and lastSet becomes 5000; with now at 6000, period stays 0 and
	 * lastSet is reset to 0.
	 */
	private void setAlarm(Alarm alarm) {
		if (alarm.time != lastSet) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "setAlarm");
			FactoryLogger.getLogger().write(3, LOG_TAG, "alarm time=" + alarm.time);
			FactoryLogger.getLogger().write(3, LOG_TAG, "system time=" + System.currentTimeMillis());
			long diff = alarm.time - System.currentTimeMillis();
			FactoryLogger.getLogger().write(3, LOG_TAG, "diff=" + diff);

			long period = 0;
			if (diff > 0) {
				period = diff;
			}
			FactoryLogger.getLogger().write(3, LOG_TAG, "period=" + period);
			if (period > 0) {
				unRegisterAlarm();
				FactoryLogger.getLogger().write(3, LOG_TAG, "unRegisterAlarm");
				registerAlarm(alarm.time);
				FactoryLogger.getLogger().write(3, LOG_TAG, "registerAlarm time=" + System.currentTimeMillis());
				lastSet = alarm.time;
			} else {
				FactoryLogger.getLogger().write(3, LOG_TAG, "else setAlarm");
				lastSet = 0;
			}
		}
	}

	protected static Alarm findClosestAlarm(PersistentSettings alarms) {
		Alarm tmpAlarm;
		// The starting alarm has time 0, so the first stored alarm always replaces it and then the
		// smallest time wins: keys "300 1" and "200 2" give type 2 at time 200.
		Alarm result = new Alarm(-1, 0, null);

		Enumeration eKeys = alarms.getKeys();
		while (eKeys.hasMoreElements()) {
			String key = (String) eKeys.nextElement();
			tmpAlarm = readAlarm(key, alarms);

			if (tmpAlarm != null && (result.time == 0 || tmpAlarm.time < result.time)) {
				result = tmpAlarm;
			}
		}

		// Yields null when nothing is stored or the earliest time is not positive.
		if (result.time <= 0) {
			result = null;
		}
		return result;
	}

	private static Alarm readAlarm(String key, PersistentSettings alarms) {
		Alarm result = null;
		String value = alarms.getValue(key, (String) null);

		// A key without the separator yields no alarm.
		String[] tmpValue = CommonUtils.split(key, SEPARATOR);
		if (tmpValue.length > 1) {
			long time = Long.parseLong(tmpValue[0]);
			int type = Integer.parseInt(tmpValue[1]);
			if (value.length() == 0) {
				value = null;
			}
			result = new Alarm(type, time, value);
		}

		return result;
	}

	protected abstract void registerAlarm(long millis);

	protected abstract void unRegisterAlarm();
}
