package com.lanretec.framework.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanretec.framework.os.impl.FactoryAlarmManager;
import com.lanretec.framework.os.impl.OSReceivers;
import com.lanretec.framework.utils.PersistentSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {
	@Test
	public void earliestAlarmIsScheduledAndFiresOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager platform = shadowOf(context.getSystemService(android.app.AlarmManager.class));
		AlarmManager alarms = FactoryAlarmManager.getAlarmManager();
		final List<AlarmManager.Alarm> fired = new ArrayList<AlarmManager.Alarm>();
		alarms.addListener(new AlarmManager.AlarmListener() {
			public void alarmManagerOnAlarm(AlarmManager.Alarm alarm) {
				fired.add(alarm);
			}
		});

		long now = System.currentTimeMillis();
		alarms.addAlarm(new AlarmManager.Alarm(5, now + 60000, "later"));
		alarms.addAlarm(new AlarmManager.Alarm(6, now + 3000, null));
		assertEquals(1, platform.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm scheduled = platform.peekNextScheduledAlarm();
		assertEquals(now + 3000, scheduled.getTriggerAtMs());
		Intent intent = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(OSReceivers.class.getName(), intent.getComponent().getClassName());

		// the platform wakes the receivers with the alarm intent once the time has come
		Thread.sleep(3100);
		new OSReceivers().onReceive(context, intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fired.size());
		assertEquals(6, fired.get(0).type);
		assertNull(fired.get(0).userData);

		// the fired alarm is gone, also from storage, and the next one is scheduled
		assertNull(alarms.getAlarm(6));
		assertEquals(now + 60000, platform.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1, platform.getScheduledAlarms().size());
		PersistentSettings stored = new PersistentSettings();
		stored.load("Alarms");
		assertEquals("later", stored.getValue((now + 60000) + " 5", (String)null));
		assertNull(stored.getValue((now + 3000) + " 6", (String)null));

		// an alarm that is already due leaves the next one scheduled with the platform
		alarms.addAlarm(new AlarmManager.Alarm(7, System.currentTimeMillis() - 1000, null));
		assertEquals(now + 60000, platform.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
