package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.VoicemailServer;
import com.lanretec.stubs.WebServer;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import jakarta.mail.Quota;

/** How the engine schedules and guards its work: settings changes, retries, interval sync, roaming. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	private WebServer server = new WebServer();
	private VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@Before
	public void setUp() throws Exception {
		EngineRun.webMailbox(server);
		VVMSettings.set("PROTO_ACTIVE", 1, 0);
		VVMSettings.set("PROTO_SYNC_INTERVAL", 0, 0);
		VVMSettings.set("VVM_ROAMING_MODE", "n");
		VVMSettings.set("VVM_LAST_GOOD_NETWORK", 1);
		VVMSettings.set("VVM_ROAMING_AUTO_DEACTIVATION", 0);
	}

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
	}

	/** Plays the mobile network: none, home or roaming; the app hears of a change by broadcast. */
	static void network(boolean up, boolean roaming) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo mobile = null;
		if (up) {
			mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
					NetworkInfo.State.CONNECTED);
			mobile.setRoaming(roaming);
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int inboxSize() {
		return VVMStorageFactory.createStorage("INBOX").getEntries().length;
	}

	@Test
	public void protocolSettingsAreCheckedWithTheServerBeforeTheyAreKept() throws Exception {
		server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		VVMSettings.set("PROTO_STATE", 0, 0);
		VVMSettings.set("PROTO_USERNAME", "", 0);
		VVMIPCWrapper wrapper = EngineRun.start(ui);

		// the user types a mailbox code the server does not know
		VVMSettings.set("PROTO_USERNAME", "5550000", 0);
		VVMSettings.saveSettings();
		int request = wrapper.startProtocolSettingsChange(0);
		assertEquals(ResourceBundle.getString("TXT_ERROR_WRONG_SETTINGS"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " " + VVMEngine.ERROR_CONNECT_FAILED);
		assertEquals("", VVMSettings.get("PROTO_USERNAME", "", 0));
		assertEquals(0, VVMSettings.get("PROTO_STATE", -1, 0));

		// then the right one: the mailbox is set up and synchronized
		VVMSettings.set("PROTO_USERNAME", "5551234", 0);
		VVMSettings.saveSettings();
		request = wrapper.startProtocolSettingsChange(0);
		ui.await("completed " + request + " 0");
		assertEquals(2, VVMSettings.get("PROTO_STATE", -1, 0));
		EngineRun.waitFor(() -> inboxSize() == 1);
	}

	@Test
	public void automaticSyncWithoutNetworkWaitsInTheRetryQueueUntilTheNetworkReturns() throws Exception {
		server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		network(false, false);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		VVMStorage retries = VVMStorageFactory.createStorage(VVMEngine.RETRY_QUEUE_STORAGE);
		EngineRun.waitFor(() -> retries.getEntries().length == 2);
		for (VVMEntry retry : retries.getEntries())
			assertEquals(VVMEngine.ERROR_NO_NETWORK, retry.getValue(VVMEngine.RETRY_FIELD_ERROR, 0));

		// the user's own sync is not queued: it fails at once
		int request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_OFFLINE_MSG"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " " + VVMEngine.ERROR_NO_NETWORK);
		assertEquals(2, retries.getEntries().length);

		network(true, false);
		EngineRun.waitFor(() -> inboxSize() == 1);
		assertEquals(0, retries.getEntries().length);
	}

	@Test
	public void intervalAlarmSyncsTheMailboxAndIsSetAgain() throws Exception {
		VVMSettings.set("PROTO_SYNC_INTERVAL", 1, 0);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		// let the start's own syncs finish
		int request = wrapper.startSync("INBOX", 0);
		ui.await("completed " + request + " 0");
		server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		assertEquals(0, inboxSize());

		// the host fires the alarm when it is due
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm interval = alarms.peekNextScheduledAlarm();
		assertTrue(interval.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
		Thread.sleep(Math.max(0, interval.getTriggerAtMs() - System.currentTimeMillis()) + 50);
		alarms.fireAlarm(interval);
		EngineRun.waitFor(() -> inboxSize() == 1);
		EngineRun.waitFor(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().getTriggerAtMs() > interval.getTriggerAtMs());
	}

	@Test
	public void offPolicyInRoamingTurnsTheServiceOffAndSwitchingToNormalBringsItBack() throws Exception {
		server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		VVMSettings.set("VVM_ROAMING_MODE", "o");
		VVMSettings.set("VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM", "n");
		network(true, true);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		EngineRun.waitFor(() -> VVMSettings.get("PROTO_ACTIVE", 1, 0) == 0);

		int request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_ERROR_VVM_NOT_ACTIVE"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " " + VVMEngine.ERROR_NOT_ACTIVE);
		assertEquals(0, inboxSize());

		// in Preferences the user picks the normal policy and confirms it
		VVMSettings.set("VVM_ROAMING_MODE", "n");
		VVMSettings.saveSettings();
		request = wrapper.startSettingsChange();
		assertEquals(ResourceBundle.getString("TXT_ROAMING_NORMAL_QUERY"), EngineRun.answerDialog(0));
		ui.await("completed " + request + " 0");
		assertEquals(1, VVMSettings.get("PROTO_ACTIVE", 0, 0));
		EngineRun.waitFor(() -> inboxSize() == 1);
		network(true, false);
	}

	/** Records what the roaming rules ask of the engine. */
	static class Engine implements RoamingManager.RoamingEngineCallback {
		final java.util.List<String> calls = new java.util.ArrayList<String>();
		public void roamingActivate(int activate, Action originatingAction) { calls.add("activate " + activate); }
		public void roamingAction(Action action) { calls.add("run " + action.action); }
		public void roamingLateError(Action action) { calls.add("error " + action.action); }
		public void processRetryQueue() { calls.add("retry"); }
	}

	private static int check(RoamingManager roaming, String mode, int action, int reason) {
		VVMSettings.set("VVM_ROAMING_MODE", mode);
		roaming.refreshCurrentMode();
		Action a = new Action(action, reason);
		a.storage = VVMStorageFactory.createStorage("INBOX");
		return roaming.checkAction(a);
	}

	@Test
	public void roamingPoliciesDecideWhatMayRunAbroad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		network(true, true);
		Engine engine = new Engine();
		RoamingManager roaming = new RoamingManager(new EngineDialogAccessor(null), engine);
		assertEquals(2, VVMSettings.get("VVM_LAST_GOOD_NETWORK", 0));
		// normal runs everything; TUI-only and ask-once refuse what no new message asked for
		assertEquals(0, check(roaming, "n", 1, 0));
		assertEquals(VVMEngine.ERROR_NO_OP_IN_ROAMING, check(roaming, "t", 1, 0));
		assertEquals(VVMEngine.ERROR_NO_OP_IN_ROAMING, check(roaming, "c", 1, 1));
		// data-follows-roaming asks the device's data roaming switch
		android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.DATA_ROAMING, 0);
		assertEquals(VVMEngine.ERROR_ROAMING_SKIP, check(roaming, "d", 1, 0));
		android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.DATA_ROAMING, 1);
		assertEquals(0, check(roaming, "d", 1, 0));
		// protocol settings always pass; setup only where allowed, and it turns the policy to normal
		assertEquals(0, check(roaming, "o", 14, 1));
		VVMSettings.set("VVM_ALLOW_NUT_IN_ROAMING", 0);
		assertEquals(VVMEngine.ERROR_NO_OP_IN_ROAMING, check(roaming, "t", 7, 1));
		VVMSettings.set("VVM_ALLOW_NUT_IN_ROAMING", 1);
		assertEquals(0, check(roaming, "t", 7, 1));
		assertEquals("n", VVMSettings.get("VVM_ROAMING_MODE", ""));
		assertTrue(engine.calls.isEmpty());

		// off refuses and turns the service off; home again turns it back on
		assertEquals(VVMEngine.ERROR_NO_OP_IN_ROAMING, check(roaming, "o", 1, 1));
		assertEquals("[activate 0]", engine.calls.toString());
		roaming.onNetworkChange(1);
		assertEquals("[activate 0, activate 1]", engine.calls.toString());
		assertEquals(1, VVMSettings.get("VVM_LAST_GOOD_NETWORK", 0));

		// roaming with Wi-Fi: an action allowed on Wi-Fi runs, kept off the cellular network
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		Action sync = new Action(1, 0);
		sync.networkMode = 3;
		VVMSettings.set("VVM_ROAMING_MODE", "o");
		roaming.refreshCurrentMode();
		assertEquals(0, roaming.checkAction(sync));
		assertEquals(2, sync.networkMode);
		VVMSettings.set("VVM_ROAMING_MODE", "n");
	}

	@Test
	public void serverQuotaIsWarnedOfOncePerLevel() throws Exception {
		VoicemailServer imap = new VoicemailServer();
		try {
			imap.start();
			imap.addMailbox("5551234", "1234", "5551234").active = true;
			imap.leaveMessage("5551234", "5559876@example.com", new byte[2000], 5);
			VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(imap, 1, ui);
			int request = wrapper.startSync("INBOX", 0);
			ui.await("completed " + request + " 0");

			// the operator gives the mailbox a quota: one message fills 85% of it
			GreenMailUser user = imap.greenMail().getUserManager().getUser("5551234");
			long used = 0;
			for (StoredMessage m : imap.greenMail().getManagers().getImapHostManager().getInbox(user).getMessages())
				used += m.getMimeMessage().getSize();
			Quota quota = new Quota("INBOX");
			quota.setResourceLimit("STORAGE", used * 100 / 85);
			imap.greenMail().getManagers().getImapHostManager().getStore().setQuota(quota, user.getQualifiedMailboxName());
			request = wrapper.startSync("INBOX", 0);
			ui.await("completed " + request + " 0");
			assertEquals(ResourceBundle.getString("TXT_SERVER_QUOTA_NEAR"), EngineRun.answerDialog(0));
			// the same level is not told again
			request = wrapper.startSync("INBOX", 0);
			ui.await("completed " + request + " 0");
			assertFalse(EngineRun.dialogShown());
			// a second message fills it
			imap.leaveMessage("5551234", "5559876@example.com", new byte[2000], 5);
			request = wrapper.startSync("INBOX", 0);
			ui.await("completed " + request + " 0");
			assertEquals(ResourceBundle.getString("TXT_SERVER_QUOTA_REACHED"), EngineRun.answerDialog(0));
		} finally {
			imap.stop();
			VVMSettings.set("PROTO_STATE", 0, 1);
		}
	}
}
