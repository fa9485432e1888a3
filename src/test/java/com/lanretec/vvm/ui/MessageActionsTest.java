package com.lanretec.vvm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.stubs.WebServer;
import com.lanretec.vvm.engine.EngineRun;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playing a message from the list's fast action popup, and the message commands of MessageHelper
 * (open, call back, reply, save, read flags), worked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7};
	private Driver user = new Driver();
	private WebServer server = new WebServer();
	private MediaManager media = FactoryMediaManager.getMediaManager();
	private VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
	// the host's media player takes any sound, 12 s long, and keeps what it was given
	private List<byte[]> played = Driver.player(12000);

	@After
	public void tearDown() {
		VVMSettings.set("VVM_SPEAKER_ON", 0);
		VVMSettings.set("VVM_AUTO_PLAY", 0);
		VVMSettings.set("PROTO_USERNAME", "", 0);
		user.end();
		server.stop();
	}

	/** A voice message in the inbox with its recording. */
	private VVMEntry voiceMessage(String number, String text) throws Exception {
		VVMEntry entry = Driver.inboxMessage(number, 0, text);
		entry.setValue("MIME_TYPE", "audio/amr");
		OutputStream os = inbox.createEntryAttahment(entry);
		os.write(AUDIO);
		os.close();
		inbox.updateEntry(entry);
		return entry;
	}

	private static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Opens the inbox and the first message's fast action popup. */
	private LayoutListItem openPopup() throws Exception {
		user.start();
		user.clickRow("Inbox");
		LayoutListItem list = (LayoutListItem) user.item("entries");
		user.tapRow(list, 1, true);
		assertTrue(list.isPopupOpened());
		return list;
	}

	@Test
	public void popupPlaysTheMessageWithItsTranscriptionAfterTheSilentModeQuery() throws Exception {
		VVMEntry entry = voiceMessage("5550002", "Hello there");
		VVMSettings.set("VVM_SPEAKER_ON", 1);
		openPopup();
		assertEquals("5550002", Driver.shown(user.item("contact_title_unread")));
		assertEquals("Hello there", Driver.shown(user.item("transcription")));

		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		user.tap(user.item("play"));
		assertEquals("Your device is in silent mode. Do you still want to play a message?", Driver.answer(true));
		Driver.waitFor(() -> media.getState() == MediaManager.MEDIA_STATE_PLAY);
		assertArrayEquals(AUDIO, played.get(0));
		assertEquals(12000, media.getDuration());
		assertTrue(media.speakerOn());
		LayoutButtonItem play = (LayoutButtonItem) user.item("play");
		assertFalse(play.getValue());
		// a played message is read: the popup shows it so, and the storage keeps it
		assertEquals("5550002", Driver.shown(user.item("contact_title_read")));
		VVMEntry stored = inbox.getEntry(entry.getId());
		assertEquals(1, stored.getFlags() & 1);
		assertEquals(1, stored.getValue("ENTRY_LISTEN_COUNT", 0));

		// the same button pauses, then plays on from there
		user.tap(play);
		assertEquals(MediaManager.MEDIA_STATE_NONE, media.getState());
		assertTrue(play.getValue());
		long paused = media.getCurrentPosition();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(paused, media.getCurrentPosition());
		user.tap(play);
		assertFalse(play.getValue());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(media.getCurrentPosition() > paused);
		assertEquals(1, played.size());
	}

	@Test
	public void transcriptionWithAnUnclosedBraceIsShownAsItIs() throws Exception {
		voiceMessage("5550002", "Call me {back");
		openPopup();
		assertEquals("Call me {back", Driver.shown(user.item("transcription")));
	}

	@Test
	public void popupAsksOnlyInSilentModeAndOffersWhatTheSenderAllows() throws Exception {
		VVMEntry entry = voiceMessage("5550002", null);
		VVMEntry hidden = Driver.inboxMessage(null, 1, null);
		LayoutListItem list = openPopup();
		// no transcription, no transcription box
		assertFalse(Driver.shown(user.item("transcription_container")).length() > 0);
		LayoutButtonItem play = (LayoutButtonItem) user.item("play");

		// silent mode: No leaves the message unplayed and unread
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		user.tap(play);
		Driver.answer(false);
		assertTrue(play.getValue());
		assertEquals(MediaManager.MEDIA_STATE_NONE, media.getState());
		assertEquals(0, inbox.getEntry(entry.getId()).getFlags() & 1);

		// ringing: played at once, to its end, where the button offers play again
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		user.tap(play);
		assertNull(user.app.getUIManager().getCurrentDialog());
		Driver.waitFor(() -> media.getState() == MediaManager.MEDIA_STATE_PLAY);
		ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
		Driver.waitFor(() -> play.getValue() && media.getState() == MediaManager.MEDIA_STATE_NONE);

		// a private number can be neither called back nor answered
		user.tap(user.item("fast_action_close"));
		assertFalse(list.isPopupOpened());
		user.tapRow(list, 3, true);
		assertEquals("Private Number", Driver.shown(user.item("contact_title_unread")));
		assertEquals(2, ((LayoutButtonItem) user.item("callback")).getState());
		assertEquals(2, ((LayoutButtonItem) user.item("reply")).getState());
		assertEquals(0, ((LayoutButtonItem) user.item("delete")).getState());
		// nor in the message's own view, where a tap on them starts nothing
		user.tap(user.item("fast_action_close"));
		user.tapRow(list, 3, false);
		assertEquals(8, user.viewId());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (String command : new String[] {"callback", "reply"}) {
			assertEquals(2, ((LayoutButtonItem) user.item(command)).getState());
			user.tap(user.item(command));
			assertNull(user.app.getUIManager().getCurrentDialog());
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void messageViewOpensTheMessageThenCallsBackRepliesAndLocksIt() throws Exception {
		VVMEntry entry = voiceMessage("5550002", "Hello there");
		user.start();
		user.clickRow("Inbox");
		user.tapRow((LayoutListItem) user.item("entries"), 1, false);
		assertEquals(8, user.viewId());
		assertEquals("5550002", Driver.shown(user.item("contact_title")));
		assertEquals("Hello there", Driver.shown(user.item("transcription")));
		// opened is not yet heard
		assertEquals(0, inbox.getEntry(entry.getId()).getFlags() & 1);

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		user.tap(user.item("callback"));
		assertEquals("Call 5550002?", Driver.answer(true));
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550002", call.getDataString());
		assertEquals(16, inbox.getEntry(entry.getId()).getFlags() & 16);

		// the ways of reply: the device's SMS and e-mail, and the protocol's voice message
		user.tap(user.item("reply"));
		assertEquals("Via SMS|Via E-mail|Via Voice message", Driver.choices());
		Driver.choose("Via SMS");
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:5550002", sms.getDataString());
		assertEquals(8, inbox.getEntry(entry.getId()).getFlags() & 8);

		user.menu("Lock");
		assertEquals(0x80, inbox.getEntry(entry.getId()).getFlags() & 0x80);
		user.menu("Unlock");
		assertEquals(0, inbox.getEntry(entry.getId()).getFlags() & 0x80);
	}

	@Test
	public void messageViewPlaysByItselfWhenAskedAndSwitchesTheSpeaker() throws Exception {
		VVMEntry entry = voiceMessage("5550002", null);
		VVMSettings.set("VVM_AUTO_PLAY", 1);
		VVMSettings.set("VVM_SPEAKER_ON", 1);
		user.start();
		user.clickRow("Inbox");
		user.tapRow((LayoutListItem) user.item("entries"), 1, false);
		Driver.waitFor(() -> media.getState() == MediaManager.MEDIA_STATE_PLAY);
		assertArrayEquals(AUDIO, played.get(0));
		assertEquals(1, inbox.getEntry(entry.getId()).getFlags() & 1);
		assertEquals("0:00 0:12", Driver.shown(user.item("from")) + " " + Driver.shown(user.item("to")));
		// handset, then loudspeaker again, as the audio route of the device
		user.tap(user.item("speaker"));
		assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
		assertFalse(audio().isSpeakerphoneOn());
		user.tap(user.item("speaker"));
		assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
		assertTrue(audio().isSpeakerphoneOn());
		// pause holds the position; the next tap plays on from there, with the same player and no second question
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		LayoutButtonItem play = (LayoutButtonItem) user.item("play");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		int players = played.size();
		user.tap(play);
		assertTrue(play.getValue());
		long paused = media.getCurrentPosition();
		assertTrue(paused >= 2000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(paused, media.getCurrentPosition());
		user.tap(play);
		assertNull(user.app.getUIManager().getCurrentDialog());
		assertFalse(play.getValue());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(media.getCurrentPosition() > paused);
		assertEquals(players, played.size());
		// coming back to the message does not play it again
		user.tap(play);
		user.back();
		assertEquals(2, user.viewId());
	}

	@Test
	public void commandsNeedTheUsersYesAndTheProtocolsDeposit() throws Exception {
		VVMEntry entry = voiceMessage("5550002", null);
		// a protocol that cannot deposit messages
		VVMSettings.set("VVM_PROTOCOL", 1);
		user.start();
		user.clickRow("Inbox");
		user.tapRow((LayoutListItem) user.item("entries"), 1, false);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		user.tap(user.item("callback"));
		Driver.answer(false);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		user.tap(user.item("reply"));
		assertEquals("Via SMS|Via E-mail", Driver.choices());
		Driver.answer(false);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, inbox.getEntry(entry.getId()).getFlags() & (16 | 8));
	}

	@Test
	public void voiceReplyIsRecordedThenDepositedThroughTheEngine() throws Exception {
		byte[] reply = {9, 8, 7, 6, 5};
		EngineRun.webMailbox(server);
		server.addBox("5550002", "5550002");
		server.leaveMessage("5551234", "5550002", "audio/amr", 7, AUDIO);
		user.start();
		user.clickRow("Inbox");
		LayoutListItem list = (LayoutListItem) user.item("entries");
		Driver.waitFor(() -> list.getModel().getElementCount() == 2 && !user.app.isEngineBusy());
		user.tapRow(list, 1, false);
		user.tap(user.item("reply"));
		Driver.choose("Via Voice message");

		// Record; the host's microphone fills the recorder's file; Stop
		Driver.answer(true);
		FileOutputStream microphone = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("vvm_tmp.amr"), true);
		microphone.write(reply);
		microphone.close();
		Driver.answer(true);
		assertEquals("Send recorded message?", Driver.answer(true));
		Driver.waitFor(() -> server.box("5550002").messages.size() == 1 && user.app.getUIManager().getCurrentDialog() == null);
		WebServer.Item deposited = server.box("5550002").messages.get(0);
		assertArrayEquals(reply, deposited.data);
		assertEquals("5551234", deposited.from);
		// the message is marked replied; the recording is gone from the UI's temporary storage
		assertEquals(8, inbox.getEntries()[0].getFlags() & 8);
		assertEquals(0, VVMStorageFactory.createStorage("UI_TEMP_STORAGE").getEntries().length);
	}
}
