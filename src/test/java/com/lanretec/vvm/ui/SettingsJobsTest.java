package com.lanretec.vvm.ui;

import static com.lanretec.vvm.ui.Driver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanretec.framework.os.impl.FactoryAlarmManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.stubs.VoicemailServer;
import com.lanretec.vvm.engine.IMAPSyncTest;
import com.lanretec.vvm.engine.VVMSecureSettings;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.Variants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

/** Settings, preferences, protocol settings, sounds, transcription preferences, help and about, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private static final int COMVERSE = 2;
	private static final String USER = "5551234";
	// the rows of the settings of a protocol with PIN and language commands
	private static final int SOUNDS = 0, PROTOCOL = 1, ACTIVATION = 2, PIN = 3, LANGUAGE = 4, PREFERENCES = 5;
	private final Driver user = new Driver();
	private final VoicemailServer server = new VoicemailServer();

	@After
	public void tearDown() {
		user.end();
		server.stop();
		VVMSettings.set("PROTO_ACTIVE", 1, COMVERSE);
		VVMSettings.set("VVM_SETTINGS_VIEW_LAYOUT", "sdaplrg");
		VVMSettings.set("VVM_USE_MAIN_VIEW", 1, 0);
		VVMSettings.set("VVM_PREFERENCES_VIEW_LAYOUT", "rdpa");
		VVMSettings.set("VVM_ROAMING_MODE", "n");
		VVMSettings.set("VVM_SHOULD_SHOW_PROTOCOL_SELECTION", 0);
		VVMSettings.set("VVM_VVT_CHANGEABLES", "lcg");
		VVMSettings.saveSettings();
	}

	private static String title() throws InterruptedException {
		return String.valueOf(shadowOf(Driver.dialog()).getTitle());
	}

	/** A Comverse mailbox on the stand-in, as its STATUS SMS set it up: TUI languages 1 and 2, PINs of 4 to 8 digits. */
	private VoicemailServer.Mailbox comverseMailbox() throws Exception {
		server.languages = "1|2";
		server.start();
		VoicemailServer.Mailbox box = server.addMailbox(USER, "1234", USER);
		box.active = true;
		IMAPSyncTest.imapMailbox(server, COMVERSE, USER);
		VVMSettings.set("PROTO_SUPPORTED_LANGUAGES", "1|2", COMVERSE);
		VVMSettings.set("PROTO_CURRENT_LANGUAGE", "1", COMVERSE);
		VVMSettings.set("PROTO_MIN_PIN_LENGTH", 4, COMVERSE);
		VVMSettings.set("PROTO_MAX_PIN_LENGTH", 8, COMVERSE);
		VVMSettings.set("PROTO_DEFAULT_PIN", "", COMVERSE);
		VVMSettings.saveSettings();
		return box;
	}

	/** The main menu's settings row. */
	private void openSettings() throws Exception {
		user.clickRow(2);
		assertEquals(4, user.view().getId());
	}

	@Test
	public void settingsChangeTheTuiLanguageAndPinAndTheActiveState() throws Exception {
		VoicemailServer.Mailbox box = comverseMailbox();
		user.start(COMVERSE);
		openSettings();
		assertEquals(6, user.rowCount());

		// the TUI language: the protocol's languages the server supports, the current one picked
		user.clickRow(LANGUAGE);
		assertEquals(0, Driver.dialog().getListView().getCheckedItemPosition());
		Driver.choose(1, true);
		assertEquals("2", box.language);
		assertEquals("2", VVMSettings.get("PROTO_CURRENT_LANGUAGE", "", COMVERSE));

		// the PIN: old, new, new again
		user.clickRow(PIN);
		assertEquals(text("TXT_OLD_PIN_QUERY"), title());
		Driver.type("1234");
		assertEquals(text("TXT_PIN_QUERY"), title());
		Driver.type("5678");
		assertEquals(text("TXT_PIN_RETYPE_QUERY"), title());
		Driver.type("5678");
		assertEquals("5678", server.mailbox(USER).tuiPassword);

		// deactivation asks first; activation does not
		assertEquals(text("TXT_ACTIVATED"), user.rowText(ACTIVATION));
		user.clickRow(ACTIVATION);
		assertEquals(text("TXT_DEACTIVATE_WARNING"), Driver.answer(true));
		assertEquals(0, VVMSettings.get("PROTO_ACTIVE", 1, COMVERSE));
		assertEquals(text("TXT_UNACTIVATED"), user.rowText(ACTIVATION));
		user.clickRow(ACTIVATION);
		assertEquals(1, VVMSettings.get("PROTO_ACTIVE", 0, COMVERSE));
		assertEquals(text("TXT_ACTIVATED"), user.rowText(ACTIVATION));
	}

	@Test
	public void pinAndLanguageEntriesFollowTheirRules() throws Exception {
		VVMSettings.set("PROTO_SUPPORTED_LANGUAGES", "1|2", COMVERSE);
		VVMSettings.set("PROTO_CURRENT_LANGUAGE", "1", COMVERSE);
		VVMSettings.set("PROTO_MIN_PIN_LENGTH", 4, COMVERSE);
		VVMSettings.set("PROTO_MAX_PIN_LENGTH", 8, COMVERSE);
		// a PIN the provisioning gave: it is not asked for
		VVMSettings.set("PROTO_DEFAULT_PIN", "1234", COMVERSE);
		user.start(COMVERSE);
		openSettings();
		user.clickRow(PIN);
		assertEquals(text("TXT_PIN_QUERY"), title());
		// each refused PIN tells why and asks for the new PIN again
		String[][] refused = {
				{"1234", text("TXT_ERROR_PIN_OLD_NEW_ARE_SAME")},
				{"123", CommonUtils.format(text("TXT_CODE_TOO_SHORT"), new String[] {"4"})},
				{"123456789", CommonUtils.format(text("TXT_CODE_TOO_LONG"), new String[] {"8"})}};
		for (String[] pin : refused) {
			Driver.type(pin[0]);
			assertEquals(pin[1], Driver.answer(true));
			assertEquals(text("TXT_PIN_QUERY"), title());
		}
		Driver.type("5678");
		Driver.type("5679");
		assertEquals(text("TXT_PIN_RETYPE_ERROR"), Driver.answer(true));
		assertEquals(text("TXT_PIN_QUERY"), title());
		// cancelled: nothing is sent, so no wait follows
		Driver.press(false);
		assertNull(user.app.getUIManager().getCurrentDialog());

		// the language already in use is not sent again
		user.clickRow(LANGUAGE);
		Driver.choose(0, true);
		assertNull(user.app.getUIManager().getCurrentDialog());
		// without the server's languages there is nothing to choose from
		VVMSettings.set("PROTO_SUPPORTED_LANGUAGES", "", COMVERSE);
		VVMSettings.saveSettings();
		user.clickRow(LANGUAGE);
		assertEquals(text("TXT_LANGUAGE_CHANGE_CONFIG_ERROR"), Driver.answer(true));

		// while deactivated, the PIN offers the activation instead
		VVMSettings.set("PROTO_ACTIVE", 0, COMVERSE);
		VVMSettings.saveSettings();
		user.clickRow(PIN);
		assertEquals(text("TXT_ACTIVATE_SUGGESTION"), Driver.answer(false));
	}

	@Test
	public void settingsRowsAndHelpOpenTheirScreensAndComeBack() throws Exception {
		// the settings layout with the transcription preferences, and greetings, as the app has no main menu
		VVMSettings.set("VVM_SETTINGS_VIEW_LAYOUT", "sdrvg");
		VVMSettings.set("VVM_USE_MAIN_VIEW", 0, 0);
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
		user.start(0);
		assertEquals(2, user.view().getId());
		user.app.onTab(2003);
		// row, screen, its back command
		int[][] rows = {{0, 5, 2}, {1, 6, 1}, {2, 7, 1}, {3, 13, 1}, {4, 3, 2}};
		for (int[] row : rows) {
			user.clickRow(row[0]);
			assertEquals(row[1], user.view().getId());
			user.menu(row[2]);
			assertEquals(4, user.view().getId());
		}
		user.menu(2);
		assertEquals(10, user.view().getId());
		assertEquals(text("TXT_HELP_SETTINGS").substring(0, text("TXT_HELP_SETTINGS").indexOf('\n')).trim(),
				user.app.getCurrentView().getControl().getTitle());
		user.menu(0);
		assertEquals(4, user.view().getId());
	}

	@Test
	public void preferencesAreStoredWhereTheEngineReadsThem() throws Exception {
		// roaming, deleted on server, playback, audio, password, cleanup; the engine confirms a change to "ask once"
		VVMSettings.set("VVM_PREFERENCES_VIEW_LAYOUT", "rdpawc");
		VVMSettings.set("VVM_ROAMING_SETTINGS_CONFIRM_ALWAYS", 1);
		VVMSettings.set("VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM", "c");
		comverseMailbox();
		user.start(COMVERSE);
		openSettings();
		user.clickRow(PREFERENCES);
		assertEquals(7, user.view().getId());

		// the roaming mode reaches the engine, which asks; declined there, the screen takes it back
		user.clickValue(text("TXT_ROAMING"));
		Driver.choose(4, false);
		assertEquals(text("TXT_ROAMING_ASK_ONCE_QUERY"), Driver.answer(false));
		assertEquals("n", VVMSettings.get("VVM_ROAMING_MODE", ""));
		assertEquals(text("TXT_ROAMING_NORMAL"), user.valueShown(text("TXT_ROAMING")));
		user.clickValue(text("TXT_ROAMING"));
		Driver.choose(4, false);
		assertEquals(text("TXT_ROAMING_ASK_ONCE_QUERY"), Driver.answer(true));
		assertEquals("c", VVMSettings.get("VVM_ROAMING_MODE", ""));
		assertEquals(text("TXT_ROAMING_ASK_ONCE"), user.valueShown(text("TXT_ROAMING")));

		// row, choice, setting, value stored
		String[][] choices = {
				{"TXT_SYNCDELETED", "1", "VVM_DELETE_IF_NOT_ON_SERVER", "0"},
				{"TXT_DEFAULTMESSAGEPLAYBACK", "0", "VVM_AUTO_PLAY", "1"},
				{"TXT_DEFAULTAUDIOROUTING", "0", "VVM_SPEAKER_ON", "1"},
				{"TXT_CLEANUP", "3", "VVM_CLEANUP_MAX_ENTRY_AGE", "7"}};
		for (String[] choice : choices) {
			user.clickValue(text(choice[0]));
			Driver.choose(Integer.parseInt(choice[1]), false);
			assertEquals(choice[2], choice[3], VVMSettings.get(choice[2], ""));
			assertEquals(choice[2], 7, user.view().getId());
		}
		// the mailbox password, changed at the server: the engine logs in with the one entered, and the app stays activated
		server.greenMail().getUserManager().getUser(USER).setPassword("4321");
		user.clickValue(text("TXT_SET_PASSWORD"));
		Driver.type("4321");
		assertEquals("4321", VVMSettings.get("PROTO_PASSWORD", "", COMVERSE));
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, COMVERSE));
		assertEquals(7, user.view().getId());
	}

	@Test
	public void protocolSettingsAreSavedAndTheEngineConnectsWithThem() throws Exception {
		server.start();
		server.addMailbox(USER, "1234", USER).active = true;
		VVMSettings.set("PROTO_USERNAME", "", COMVERSE);
		VVMSettings.set("PROTO_HOST", "", COMVERSE);
		VVMSettings.set("PROTO_PASSWORD", "", COMVERSE);
		VVMSettings.set("PROTO_SYNC_INTERVAL", 0, COMVERSE);
		user.start(COMVERSE);
		openSettings();
		user.clickRow(PROTOCOL);
		assertEquals(6, user.view().getId());
		String[][] fields = {{"TXT_USERNAME", USER}, {"TXT_PASSWORD", "1234"}, {"TXT_SERVERADDRESS", VoicemailServer.HOST},
				{"TXT_SERVERPORT", String.valueOf(server.imapPort())}};
		for (String[] field : fields) {
			user.clickValue(text(field[0]));
			Driver.type(field[1]);
		}
		user.clickValue(text("TXT_SYNCINTERVAL"));
		Driver.choose(2, false);
		assertEquals(USER, user.valueShown(text("TXT_USERNAME")));
		assertEquals("", VVMSettings.get("PROTO_USERNAME", "", COMVERSE));

		// saved, then the engine connects with them and the screen closes
		user.menu(1);
		Driver.waitFor(() -> user.viewId() == 4);
		assertEquals(USER, VVMSettings.get("PROTO_USERNAME", "", COMVERSE));
		assertEquals("1234", VVMSettings.get("PROTO_PASSWORD", "", COMVERSE));
		assertEquals(VoicemailServer.HOST, VVMSettings.get("PROTO_HOST", "", COMVERSE));
		assertEquals(server.imapPort(), VVMSettings.get("PROTO_PORT", 0, COMVERSE));
		assertEquals(300, VVMSettings.get("PROTO_SYNC_INTERVAL", 0, COMVERSE));
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, COMVERSE));
		// and syncs every five minutes from now on
		long next = FactoryAlarmManager.getAlarmManager().getAlarm(1).time - System.currentTimeMillis();
		assertTrue(String.valueOf(next), next > 290000 && next <= 300000);

		// where the protocol may be chosen, choosing one stores it at once and shows its fields
		VVMSettings.set("VVM_SHOULD_SHOW_PROTOCOL_SELECTION", 1);
		VVMSettings.saveSettings();
		user.clickRow(PROTOCOL);
		user.clickValue(text("TXT_PROTOCOL"));
		Driver.choose(0, false);
		assertEquals(0, VVMSettings.get("VVM_PROTOCOL", -1));
		assertEquals("LanreTec", user.valueShown(text("TXT_PROTOCOL")));
		assertEquals(text("TXT_EMPTY_VALUE"), user.valueShown(text("TXT_SERVERADDRESS")));
	}

	@Test
	public void soundsPreviewAndStoreTheChosenSound() throws Exception {
		List<byte[]> previews = Driver.player(1000);
		user.start(0);
		openSettings();
		user.clickRow(SOUNDS);
		assertEquals(5, user.view().getId());
		assertEquals(Integer.parseInt(text("TXT_SOUNDS_NO")), user.rowCount());
		assertEquals(text("TXT_SOUNDS_DEFAULT3"), user.rowText(3));

		user.clickRow(3);
		assertEquals(3, VVMSettings.get("VVM_NOTIFICATION_ID", 0));
		assertEquals(1, previews.size());
		InputStream sound = RuntimeEnvironment.getApplication().getAssets().open("not3.mp3");
		assertArrayEquals(sound.readAllBytes(), previews.get(0));
		// "Off" has no sound to play
		user.clickRow(0);
		assertEquals(0, VVMSettings.get("VVM_NOTIFICATION_ID", -1));
		assertEquals(1, previews.size());
		user.menu(2);
		assertEquals(4, user.view().getId());
	}

	@Test
	public void transcriptionPreferencesAreStoredAndFixedOnesOfferOnlyTheirValue() throws Exception {
		VVMSettings.set("VVM_SETTINGS_VIEW_LAYOUT", "v");
		user.start(0);
		openSettings();
		user.clickRow(0);
		assertEquals(13, user.view().getId());
		// no list of languages stored: the current one is the only choice
		user.clickValue(text("TXT_VTT_LANGUAGE"));
		assertEquals(1, Driver.dialog().getListView().getCount());
		Driver.choose(0, false);
		assertEquals("en", user.valueShown(text("TXT_VTT_LANGUAGE")));
		user.menu(1);
		VVMSettings.set("VVM_VTT_LANGUAGES", "en|English,es|Spanish");
		VVMSettings.saveSettings();
		user.clickRow(0);
		// row, choice, setting, value stored, value shown
		String[][] choices = {
				{"TXT_VTT_LANGUAGE", "1", "VVM_VTT_LANGUAGE", "es", "Spanish"},
				{"TXT_VTT_CRUDE_LANGUAGE", "0", "VVM_VTT_CRUDE_LANGUAGE", "1", text("TXT_VTT_CRUDE_LANGUAGE_INCLUDE")},
				{"TXT_VTT_GUESSING_WORD", "0", "VVM_VTT_GUESSING_WORD", "1", text("TXT_VTT_GUESSING_WORD_NONE")}};
		for (String[] choice : choices) {
			user.clickValue(text(choice[0]));
			Driver.choose(Integer.parseInt(choice[1]), false);
			assertEquals(choice[3], VVMSettings.get(choice[2], ""));
			assertEquals(choice[4], user.valueShown(text(choice[0])));
		}

		// only the language may be changed: the others offer their value alone
		user.menu(1);
		VVMSettings.set("VVM_VVT_CHANGEABLES", "l");
		VVMSettings.saveSettings();
		user.clickRow(0);
		user.clickValue(text("TXT_VTT_CRUDE_LANGUAGE"));
		assertEquals(1, Driver.dialog().getListView().getCount());
		Driver.choose(0, false);
		user.clickValue(text("TXT_VTT_LANGUAGE"));
		assertEquals(2, Driver.dialog().getListView().getCount());
	}

	@Test
	public void aboutShowsTheVersionWithTheEnginesLicenceDays() throws Exception {
		// the licence host unreachable since yesterday: the engine counts the grace days left
		VVMSecureSettings.set("PROTO_LICENSE_GRACE_PERIOD_START", System.currentTimeMillis() - 24L * 60 * 60 * 1000, 0);
		user.start(0);
		user.menu(2);
		assertEquals(14, user.view().getId());
		assertEquals(text("TXT_CMD_ABOUT"), user.app.getCurrentView().getControl().getTitle());
		assertTrue(Driver.layoutText(), Driver.layoutText().contains("|Ver " + Variants.getVariant(0) + "|"));
		// what the screen formats its text with (TXT_ABOUT_TRIAL): the days the engine counts
		assertEquals(2, user.app.getLicenseDaysLeft());
		user.menu(0);
		assertEquals(1, user.view().getId());
	}
}
