package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryAlarmManager;
import com.lanretec.stubs.VoicemailServer;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

/** Greetings uploaded and activated over IMAP, and the engine's greeting schedule. */
@RunWith(RobolectricTestRunner.class)
public class GreetingsTest {
	private static final String GREETING_ON = "$CNS-Greeting-On";
	private final VoicemailServer server = new VoicemailServer();
	private int protocol;

	@After
	public void tearDown() {
		IMAPSyncTest.stopEngine(protocol);
		VVMSettings.set("VVM_GREETING_SCHEDULING_ENABLED", 0);
		VVMSettings.saveSettings();
		server.stop();
	}

	/** A greeting recorded on the phone as GreetingsHelper stores it: type 3, its kind, active or not. */
	public static VVMEntry record(VVMStorage greetings, int kind, boolean active, byte[] audio) throws Exception {
		VVMEntry entry = new VVMEntry();
		entry.setEntryType(3);
		entry.setValue("GREETING_TYPE", kind);
		entry.setValue("DATE", System.currentTimeMillis());
		entry.setFlags(active ? 2 : 0);
		greetings.addNewEntry(entry);
		StorageOutputStream os = greetings.createEntryAttahment(entry);
		os.write(audio);
		os.close();
		greetings.updateEntry(entry);
		return entry;
	}

	private static byte[] audio(int seed) {
		byte[] audio = new byte[300];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)(i * seed);
		return audio;
	}

	private static StoredMessage greeting(MailFolder folder, String kind) throws Exception {
		for (StoredMessage m : folder.getMessages())
			if (kind.equals(m.getMimeMessage().getHeader("X-CNS-Greeting-Type", null)))
				return m;
		throw new AssertionError("no " + kind + " greeting on the server");
	}

	/** A greeting the subscriber recorded through the voicemail menu, as the server keeps it. */
	private void serverGreeting(String kind, boolean active, byte[] audio) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(IMAPSyncTest.USER + "@localhost");
		message.setHeader("X-CNS-Greeting-Type", kind);
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(audio, "audio/amr")));
		part.setDisposition(Part.ATTACHMENT);
		part.setHeader("Content-Transfer-Encoding", "base64");
		message.setContent(new MimeMultipart(part));
		message.saveChanges();
		IMAPSyncTest.folder(server, VoicemailServer.GREETINGS_FOLDER).appendMessage(message,
				active ? new Flags(GREETING_ON) : new Flags(), new Date());
	}

	public static byte[] attachment(StoredMessage m) throws Exception {
		MimeMultipart parts = (MimeMultipart) m.getMimeMessage().getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parts.getBodyPart(parts.getCount() - 1).getDataHandler().writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void recordedGreetingIsAppendedToGreetingsFolderAndMarkedActive() throws Exception {
		protocol = 2;
		server.start();
		server.addMailbox(IMAPSyncTest.USER, "1234", IMAPSyncTest.USER).active = true;
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, ui);
		IMAPSyncTest.sync(wrapper, ui, "GREETINGS");

		// a new personal greeting, activated, then the greetings sync the screen starts
		VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
		VVMEntry personal = record(greetings, 1, true, audio(3));
		IMAPSyncTest.sync(wrapper, ui, "GREETINGS");
		MailFolder folder = IMAPSyncTest.folder(server, VoicemailServer.GREETINGS_FOLDER);
		assertEquals(1, folder.getMessageCount());
		StoredMessage uploaded = greeting(folder, "normal-greeting");
		assertArrayEquals(audio(3), attachment(uploaded));
		assertTrue(uploaded.getFlags().contains(GREETING_ON));
		personal = greetings.getEntry(personal.getId());
		assertEquals(String.valueOf(uploaded.getUid()), personal.getValue("UID", ""));
		assertEquals(0, personal.getDirtyFlag());

		// a voice signature activated instead (GreetingsHelper.activateGreeting turns the other off)
		record(greetings, 2, true, audio(5));
		personal.setFlags(personal.getFlags() & ~2);
		greetings.updateEntry(personal);
		IMAPSyncTest.sync(wrapper, ui, "GREETINGS");
		assertEquals(2, folder.getMessageCount());
		assertFalse(greeting(folder, "normal-greeting").getFlags().contains(GREETING_ON));
		assertTrue(greeting(folder, "voice-signature").getFlags().contains(GREETING_ON));
	}

	@Test
	public void scheduledGreetingTurnsAfterHoursGreetingOnOutsideWorkingHours() throws Exception {
		protocol = 7;
		server.start();
		VoicemailServer.Mailbox mailbox = server.addMailbox(IMAPSyncTest.USER, "1234", IMAPSyncTest.USER);
		mailbox.active = true;
		mailbox.metadata.put(VoicemailServer.GREETING_TYPES_ALLOWED, "normal-greeting,extended-absence-greeting");
		serverGreeting("normal-greeting", true, audio(3));
		// business greeting normal (1), after hours 7; every day, no working hours: it is after hours now
		VVMSettings.set("VVM_GREETING_SCHEDULING_ENABLED", 1);
		VVMSettings.set("VVM_GREETING_SCHEDULING_STARTED", 1);
		VVMSettings.set("VVM_GREETING_SCHEDULING_TYPES", "1,7");
		VVMSettings.set("VVM_GREETING_WORKING_DAYS", "1,2,3,4,5,6,7");
		VVMSettings.set("VVM_GREETING_WORKING_START_HOUR", 0);
		VVMSettings.set("VVM_GREETING_WORKING_END_HOUR", 0);
		// the after-hours greeting (OMTP's extended absence) recorded on the phone
		record(VVMStorageFactory.createStorage("GREETINGS"), 7, false, audio(5));
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = IMAPSyncTest.startEngine(server, protocol, ui);

		// the greetings sync learns the allowed kinds (GETMETADATA), brings the normal greeting and uploads
		// the other; the engine then switches to the after-hours one and syncs again
		IMAPSyncTest.sync(wrapper, ui, "GREETINGS");
		assertArrayEquals(new int[] {0, 1, 7}, ProtocolManager.getInstance().getProtocolByType(protocol).getGreetingTypes());
		MailFolder folder = IMAPSyncTest.folder(server, VoicemailServer.GREETINGS_FOLDER);
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& !greeting(folder, "extended-absence-greeting").getFlags().contains(GREETING_ON); Thread.sleep(50))
			;
		assertArrayEquals(audio(5), attachment(greeting(folder, "extended-absence-greeting")));
		assertTrue(greeting(folder, "extended-absence-greeting").getFlags().contains(GREETING_ON));
		assertFalse(greeting(folder, "normal-greeting").getFlags().contains(GREETING_ON));
		VVMEntry[] local = VVMStorageFactory.createStorage("GREETINGS").getEntries();
		assertEquals(2, local.length);
		for (VVMEntry g : local)
			assertEquals(g.getValue("GREETING_TYPE", 0) == 7 ? 2 : 0, g.getFlags() & 2);
		// and it wakes up for the next change
		assertTrue(FactoryAlarmManager.getAlarmManager().getAlarm(6).time > System.currentTimeMillis());
	}
}
