package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.VoicemailServer;

import jakarta.mail.Flags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** A storage synchronised over IMAP through each IMAP adapter, as the UI asks for it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class IMAPSyncTest {
	static final String USER = "5551234";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> adapters() {
		// protocol types of assets/protocols.xml; where the server offers DIGEST-MD5 the adapter logs in with it
		return Arrays.asList(new Object[][] {
				{"IMAPAdapter", 1, false}, {"ComverseAdapter", 2, true}, {"UnisysAdapter", 4, false},
				{"EricssonAdapter", 5, true}, {"OMTPAdapter", 7, false}});
	}

	private final int protocol;
	private final boolean digestMd5;
	private final VoicemailServer server = new VoicemailServer();

	public IMAPSyncTest(String adapter, int protocol, boolean digestMd5) {
		this.protocol = protocol;
		this.digestMd5 = digestMd5;
	}

	static VVMIPCWrapper startEngine(VoicemailServer server, int protocol, VVMIPCWrapperTest.UI ui) throws Exception {
		return startEngine(server, protocol, USER, ui);
	}

	/** Starts the engine service on the protocol's mailbox at the server and opens the UI's session to it. */
	static VVMIPCWrapper startEngine(VoicemailServer server, int protocol, String user, VVMIPCWrapperTest.UI ui) throws Exception {
		imapMailbox(server, protocol, user);
		return EngineRun.start(ui);
	}

	/** Sets the engine up on the protocol's mailbox at the server, activated. */
	public static void imapMailbox(VoicemailServer server, int protocol, String user) {
		VVMSettings.set("VVM_PROTOCOL", protocol);
		VVMSettings.set("PROTO_STATE", 2, protocol);
		VVMSettings.set("PROTO_HOST", VoicemailServer.HOST, protocol);
		VVMSettings.set("PROTO_PORT", server.imapPort(), protocol);
		VVMSettings.set("PROTO_USERNAME", user, protocol);
		VVMSettings.set("PROTO_PASSWORD", server.password(user), protocol);
	}

	/** Stops the engine and forgets the mailbox: settings and storages outlive a test in the shared sandbox. */
	static void stopEngine(int protocol) {
		EngineRun.stop();
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.set("PROTO_STATE", 0, protocol);
		VVMSettings.set("PROTO_USERNAME", "", protocol);
		VVMSettings.saveSettings();
	}

	/** Waits for the request's result, answering the engine's dialogs meanwhile; returns the error code and the last dialog's text. */
	static String[] result(VVMIPCWrapperTest.UI ui, int request) throws Exception {
		assertTrue(request >= 0);
		String dialog = "";
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
			if (EngineRun.dialogShown())
				dialog = EngineRun.answerDialog(0);
			String event = ui.events.poll(20, TimeUnit.MILLISECONDS);
			if (event != null && event.startsWith("completed " + request + " "))
				return new String[] {event.substring(event.lastIndexOf(' ') + 1), dialog};
		}
		throw new AssertionError("no result of " + request);
	}

	/** Runs a sync of the storage as the UI asks for it; it must succeed. */
	static void sync(VVMIPCWrapper wrapper, VVMIPCWrapperTest.UI ui, String storage) throws Exception {
		assertEquals("0", result(ui, wrapper.startSync(storage, 0))[0]);
	}

	public static MailFolder folder(VoicemailServer server, String name) throws Exception {
		return server.greenMail().getManagers().getImapHostManager().getFolder(
				server.greenMail().getUserManager().getUser(USER), name);
	}

	@After
	public void tearDown() {
		stopEngine(protocol);
		server.stop();
	}

	@Test
	public void uiSyncDownloadsMessagesAndKeepsReadAndDeletedInStepWithTheServer() throws Exception {
		server.digestMd5 = digestMd5;
		server.start();
		VoicemailServer.Mailbox mailbox = server.addMailbox(USER, "1234", USER);
		mailbox.active = true;
		// long enough for the server's base64 to span several lines
		byte[] audio = new byte[500];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)(i * 7);
		server.leaveMessage(USER, "5559876@example.com", audio, 7);
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = startEngine(server, protocol, ui);

		sync(wrapper, ui, "INBOX");
		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		VVMEntry[] entries = inbox.getEntries();
		assertEquals(1, entries.length);
		assertEquals(7, entries[0].getValue("DURATION", 0));
		assertEquals("+5559876", entries[0].getValue("FROM", ""));
		assertEquals(0, entries[0].getFlags() & 1);
		InputStream attachment = inbox.getEntryAttahment(entries[0]);
		byte[] stored = new byte[attachment.available()];
		new DataInputStream(attachment).readFully(stored);
		assertArrayEquals(audio, stored);
		if (protocol == 7)
			assertEquals("audio/amr,image/jpg,video/3gpp", mailbox.metadata.get("/private/VVM/Accept"));

		// read on the phone (MessageHelper.entryRead): the sync marks it seen on the server
		entries[0].setFlags(entries[0].getFlags() | 1);
		inbox.updateEntry(entries[0]);
		sync(wrapper, ui, "INBOX");
		assertTrue(folder(server, "INBOX").getMessages().get(0).isSet(Flags.Flag.SEEN));

		// deleted on the phone (MessageHelper.delete, no trash): the sync deletes and expunges it on the server
		entries = inbox.getEntries();
		entries[0].setFlags(entries[0].getFlags() | 0x200);
		inbox.updateEntry(entries[0]);
		sync(wrapper, ui, "INBOX");
		assertEquals(0, folder(server, "INBOX").getMessageCount());
		assertEquals(0, inbox.getEntries().length);

		// read and then deleted through the voicemail menu: the phone follows
		server.leaveMessage(USER, "5559876@example.com", audio, 7);
		sync(wrapper, ui, "INBOX");
		assertEquals(1, inbox.getEntries().length);
		folder(server, "INBOX").getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
		sync(wrapper, ui, "INBOX");
		assertEquals(1, inbox.getEntries()[0].getFlags() & 1);
		folder(server, "INBOX").deleteAllMessages();
		sync(wrapper, ui, "INBOX");
		assertEquals(0, inbox.getEntries().length);
	}

	@Test
	public void refusedLoginEndsTheSyncWithTheServersReason() throws Exception {
		server.digestMd5 = digestMd5;
		server.start();
		VoicemailServer.Mailbox mailbox = server.addMailbox(USER, "1234", USER);
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = startEngine(server, protocol, ui);

		String[] r = result(ui, wrapper.startSync("INBOX", 0));
		if (protocol != 7) {
			// any refusal is a failed login
			assertEquals("-5", r[0]);
			assertEquals(ResourceBundle.getString("TXT_ERROR_LOGIN"), r[1]);
		} else {
			// OMTP tells the vendor's refusals apart
			assertEquals("-17", r[0]);
			assertEquals(ResourceBundle.getString("TXT_ERROR_PENDING_ACTIVATION"), r[1]);
			mailbox.active = true;
			mailbox.blocked = true;
			r = result(ui, wrapper.startSync("INBOX", 0));
			assertEquals("-10", r[0]);
			assertEquals(ResourceBundle.getString("TXT_ERROR_USER_IS_BLOCKED"), r[1]);
			assertEquals(3, VVMSettings.get("PROTO_STATE", 0, protocol));
		}
	}
}
