package com.lanretec.vvm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.VoicemailServer;
import com.lanretec.vvm.engine.GreetingsTest;
import com.lanretec.vvm.engine.IMAPSyncTest;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/** The greetings screen: record, play, save, clear, delete, activate, and the upload its Back asks the engine for. */
@RunWith(RobolectricTestRunner.class)
public class GreetingsEditTest {
	private static final int COMVERSE = 2;
	private static final String USER = "5551234";
	private final Driver user = new Driver();
	private final VoicemailServer server = new VoicemailServer();
	private final List<byte[]> played = Driver.player(1000);

	@After
	public void tearDown() {
		user.end();
		server.stop();
		VVMStorageFactory.createStorage("GREETINGS").deleteAllEntries();
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 0);
		VVMSettings.set("PROTO_MAX_NORMAL_GREETING", 30, 0);
		VVMSettings.saveSettings();
	}

	/** Opens the greetings from the main menu. */
	private GreetingsEditView open(int protocol) throws Exception {
		user.start(protocol);
		user.clickRow(1);
		Driver.waitFor(() -> user.viewId() == 3);
		return (GreetingsEditView) user.app.getCurrentView();
	}

	private static LayoutListItem entries() {
		return (LayoutListItem) ((ControlLayout) VVMApp.getVVMApp().getCurrentView().getControl()).getContainer().findItem("entries");
	}

	private static LayoutItem.ListElement row(int row) {
		return entries().getModel().getElementAt(row);
	}

	/** A finger on a row: at its button, or on the row itself, which selects the greeting. */
	private void touchRow(int row, boolean button) throws Exception {
		user.tapRow(entries(), row, button);
		Driver.pump();
	}

	private static LayoutButtonItem button(String id) {
		return (LayoutButtonItem) entries().getPopup().findItem(id);
	}

	/** A button of the popup pressed: its release toggles a two-state button and posts its action. */
	private static void press(String id) throws Exception {
		assertEquals(id, 0, button(id).getState());
		button(id).scTimerOnTimer(Boolean.FALSE);
		Driver.pump();
	}

	private static void touchClose() throws Exception {
		button("fast_action_close").scTimerOnTimer(Boolean.FALSE);
		Driver.pump();
	}

	/** Records the audio through the host's microphone, which writes the recorder's file. */
	private static void record(byte[] audio) throws Exception {
		record(audio, null);
	}

	/** As record(audio), with the screen going off and on again (a pause and a resume) meanwhile. */
	private static void record(byte[] audio, Driver screen) throws Exception {
		press("record");
		if (screen != null) {
			screen.activity.pause().resume();
			Driver.pump();
		}
		FileOutputStream microphone = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("vvm_tmp.amr"), true);
		microphone.write(audio);
		microphone.close();
		press("record");
	}

	private static byte[] audio(int seed) {
		byte[] audio = new byte[400];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * seed);
		return audio;
	}

	/** The state of record, play, save, clear and delete: 0 enabled, 2 dimmed. */
	private static String buttons() {
		String states = "";
		for (String id : new String[] {"record", "play", "save", "clear", "delete"})
			states += button(id).getState();
		return states;
	}

	@Test
	public void recordedGreetingIsSavedActivatedAndUploadedOnBack() throws Exception {
		server.start();
		server.addMailbox(USER, "1234", USER).active = true;
		IMAPSyncTest.imapMailbox(server, COMVERSE, USER);
		// greetings never synced yet: the screen syncs first
		open(COMVERSE);
		assertEquals(1, VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0));
		// the protocol's two slots, empty: their names in the second text, none active
		assertEquals(2, entries().getModel().getElementCount());
		assertNull(row(0).texts[0]);
		assertEquals("not_selected", row(0).images[1]);

		touchRow(0, true);
		assertTrue(entries().isPopupOpened());
		assertEquals("02222", buttons());
		// the screen goes off and on while recording: the recording goes on
		record(audio(3), user);
		assertEquals("00002", buttons());
		press("play");
		assertFalse(button("play").getValue());
		assertEquals(1, played.size());
		assertArrayEquals(audio(3), played.get(0));
		press("play");
		press("save");
		assertFalse(entries().isPopupOpened());
		assertEquals(ResourceBundle.getString("TXT_GREETING_NORMAL"), row(0).texts[0]);

		// its open button only opens the popup; a touch on the recorded greeting makes it the active one
		touchRow(0, true);
		assertTrue(entries().isPopupOpened());
		assertEquals("not_selected", row(0).images[1]);
		touchClose();
		touchRow(0, false);
		assertEquals("selected", row(0).images[1]);

		// Back syncs the greetings: the engine uploads the recording, active
		user.menu(2);
		Driver.waitFor(() -> user.viewId() == 1);
		MailFolder folder = IMAPSyncTest.folder(server, VoicemailServer.GREETINGS_FOLDER);
		assertEquals(1, folder.getMessageCount());
		StoredMessage uploaded = folder.getMessages().get(0);
		assertTrue(uploaded.getFlags().contains("$CNS-Greeting-On"));
		assertArrayEquals(audio(3), GreetingsTest.attachment(uploaded));
	}

	@Test
	public void clearCloseDeleteAndActivateKeepTheGreetingsRight() throws Exception {
		// synced before; the personal greeting active, the voice signature recorded too
		VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
		VVMSettings.set("PROTO_MAX_NORMAL_GREETING", 1, 0);
		GreetingsTest.record(VVMStorageFactory.createStorage("GREETINGS"), 1, true, audio(3));
		GreetingsTest.record(VVMStorageFactory.createStorage("GREETINGS"), 2, false, audio(7));
		open(0);
		VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
		assertEquals("selected", row(0).images[1]);

		// a new recording cleared: the stored one stays, and plays
		touchRow(0, true);
		assertEquals("00220", buttons());
		record(audio(5));
		press("clear");
		assertEquals("00220", buttons());
		assertEquals(2, greetings.getEntries().length);
		press("play");
		assertArrayEquals(audio(3), played.get(played.size() - 1));
		press("play");

		// recording stops by itself at the protocol's longest greeting (1 s here)
		press("record");
		Thread.sleep(1000);
		Driver.waitFor(() -> "00002".equals(buttons()));
		assertTrue(button("record").getValue());
		// closing with a recording not saved asks first: No keeps it, Yes drops it
		touchClose();
		assertEquals(ResourceBundle.getString("TXT_GREETING_NOT_SAVED"), Driver.answer(false));
		assertTrue(entries().isPopupOpened());
		touchClose();
		Driver.press(true);
		assertFalse(entries().isPopupOpened());
		assertEquals(2, greetings.getEntries().length);

		// another one made active turns the first off
		touchRow(1, false);
		assertEquals("not_selected", row(0).images[1]);
		assertEquals("selected", row(1).images[1]);

		// deleting asks first; the slot is then empty
		touchRow(1, true);
		press("delete");
		assertEquals(ResourceBundle.getString("TXT_DELETE_GREETING_QUERY"), Driver.answer(false));
		assertEquals(2, greetings.getEntries().length);
		press("delete");
		Driver.press(true);
		assertEquals(1, greetings.getEntries().length);
		assertNull(row(1).texts[0]);
		// an empty slot cannot be made active
		touchRow(1, false);
		assertEquals("not_selected", row(1).images[1]);
	}
}
