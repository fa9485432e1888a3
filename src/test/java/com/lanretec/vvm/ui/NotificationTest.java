package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.impl.OSUIProcess;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.stubs.SmsCenter;
import com.lanretec.stubs.WebServer;
import com.lanretec.vvm.engine.EngineRun;
import com.lanretec.vvm.engine.VVMSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * The engine's notifications of new messages on the device, and what tapping them opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private Driver user = new Driver();
	private WebServer server = new WebServer();

	@Before
	public void setUp() throws Exception {
		EngineRun.webMailbox(server);
	}

	@After
	public void tearDown() {
		VVMSettings.set("VVM_CALL_TUI_NOTIFICATION", 0);
		VVMSettings.set("PROTO_SMS_PREFIX", "", 0);
		VVMSettings.set("PROTO_USERNAME", "", 0);
		user.end();
		server.stop();
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The notifications the device shows. */
	private static List<Notification> shown() {
		return shadowOf(manager()).getAllNotifications();
	}

	/** Waits for the one notification and returns it once it shows the text. */
	private static Notification notification(String text) throws InterruptedException {
		Driver.waitFor(() -> shown().size() == 1 && text.equals(String.valueOf(shadowOf(shown().get(0)).getContentText())));
		return shown().get(0);
	}

	@Test
	public void newMessageIsNotifiedAndTheNotificationOpensItOrTheList() throws Exception {
		server.leaveMessage("5551234", "5559876", "audio/amr", 7, new byte[]{1, 2, 3});
		user.start();
		Notification one = notification("You have one new message");
		assertEquals("Voice Mail", String.valueOf(shadowOf(one).getContentTitle()));
		assertEquals(1, one.number);
		// a tap on it shows that message
		one.contentIntent.send();
		assertEquals(8, user.viewId());
		assertEquals("5559876", Driver.shown(user.item("contact_title")));

		server.leaveMessage("5551234", "5554321", "audio/amr", 3, new byte[]{4, 5});
		user.back();
		user.clickRow("Inbox");
		user.tap(user.item("refresh_but"));
		Notification two = notification("You have 2 new messages");
		assertEquals(2, two.number);
		user.back();
		assertEquals(1, user.viewId());
		// with several, a tap shows the list
		two.contentIntent.send();
		assertEquals(2, user.viewId());
		assertTrue(two.deleteIntent != null);
	}

	@Test
	public void notificationCountsTheUnheardMessagesAndStaysAwayOnceCleared() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server.leaveMessage("5551234", "5559876", "audio/amr", 7, new byte[]{1, 2, 3});
		user.start();
		Notification one = notification("You have one new message");
		// swiped away: the next sync finds no new message and leaves it so
		manager().cancelAll();
		one.deleteIntent.send();
		user.clickRow("Inbox");
		LayoutListItem list = (LayoutListItem) user.item("entries");
		user.tap(user.item("refresh_but"));
		Driver.waitFor(() -> !user.item("refresh_animation").getVisible());
		assertEquals(0, shown().size());
		// a new message brings it back, counting both
		server.leaveMessage("5551234", "5554321", "audio/amr", 3, new byte[]{4, 5});
		user.tap(user.item("refresh_but"));
		notification("You have 2 new messages");

		// the older one heard: the notification counts one, and shows the newer one
		user.tapRow(list, 2, false);
		user.tap(user.item("play"));
		Notification left = notification("You have one new message");
		user.back();
		left.contentIntent.send();
		assertEquals("5554321", Driver.shown(user.item("contact_title")));
		// both heard: no notification
		user.tap(user.item("play"));
		Driver.waitFor(() -> shown().isEmpty());
	}

	@Test
	public void notificationStartsTheClosedAppOnTheMessage() throws Exception {
		server.leaveMessage("5551234", "5559876", "audio/amr", 7, new byte[]{1, 2, 3});
		user.start();
		Notification one = notification("You have one new message");
		user.activity.pause().stop().destroy();
		one.contentIntent.send();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OSUIProcess.class.getName(), start.getComponent().getClassName());
		user.activity = Robolectric.buildActivity(OSUIProcess.class, start).setup();
		user.app = (VVMApp) AppBase.getApp();
		Driver.waitFor(() -> user.viewId() == 8);
		assertEquals("5559876", Driver.shown(user.item("contact_title")));
	}

	@Test
	public void serverAlertThatCannotBeSyncedOffersToCallTheVoicemailNumber() throws Exception {
		VVMSettings.set("VVM_CALL_TUI_NOTIFICATION", 1);
		VVMSettings.set("PROTO_SMS_PREFIX", "VMSMS", 0);
		VVMSettings.set("PROTO_TUI_NUMBER", "5550100", 0);
		// the engine is up and its first sync is over: it brought this message
		server.leaveMessage("5551234", "5559876", "audio/amr", 7, new byte[]{1, 2, 3});
		user.start();
		notification("You have one new message");
		Driver.waitFor(() -> !user.app.isSynchronizing("INBOX") && !user.app.isEngineBusy());
		// the app goes to the background; the server's new-message SMS comes while the server is out of reach
		user.activity.pause().stop();
		server.stop();
		new SmsCenter("5551234").deliver(RuntimeEnvironment.getApplication(),
				new SmsCenter.Sms("5550000", "5551234", "VMSMS5551234;" + server.url("/vvm"), 0));
		Notification tui = notification("Call VVM to listen new message(s)");

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tui.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		user.activity.newIntent(open).restart().resume();
		Driver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
	}
}
