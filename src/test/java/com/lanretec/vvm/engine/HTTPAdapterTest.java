package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class HTTPAdapterTest {
	private WebServer server = new WebServer();
	private VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
	}

	/** Starts the engine and waits for its start-up work (checks, first syncs), which uses the storages the test fills. */
	private VVMIPCWrapper start() throws Exception {
		EngineRun.webMailbox(server);
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		EngineRun.waitOnEngine(() -> true);
		EngineRun.waitFor(() -> !wrapper.isEngineBusy() && !wrapper.isSynchronizing("INBOX") && !wrapper.isSynchronizing("GREETINGS"));
		return wrapper;
	}

	private static byte[] read(VVMStorage storage, VVMEntry entry) throws Exception {
		InputStream in = storage.getEntryAttahment(entry);
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		return data;
	}

	@Test
	public void uiSyncDownloadsMessagesThenSendsReadFlagsAndDeletes() throws Exception {
		byte[] audio = new byte[300];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * 3);
		VVMIPCWrapper wrapper = start();
		WebServer.Item kept = server.leaveMessage("5551234", "5559876", "audio/wav", 7, audio);
		server.leaveMessage("5551234", "5554321", "audio/wav", 3, new byte[]{1, 2, 3});

		int request = wrapper.startSync("INBOX", 0);
		assertTrue(request >= 0);
		ui.await("completed " + request + " 0");
		VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
		VVMEntry[] entries = inbox.getEntries();
		assertEquals(2, entries.length);
		VVMEntry first = inbox.getEntry(kept.id);
		assertEquals("5559876", first.getValue("FROM", ""));
		assertEquals(7, first.getValue("DURATION", 0));
		assertArrayEquals(audio, read(inbox, first));
		// the licence host is unreachable: the grace period runs
		assertEquals(3, wrapper.getLicenseDaysLeft());

		// the user listens to one and deletes the other; the next sync tells the server
		first.setFlags(first.getFlags() | 1);
		inbox.updateEntry(first);
		for (VVMEntry e : entries)
			if (e.getId() != first.getId())
				inbox.deleteEntry(e);
		request = wrapper.startSync("INBOX", 0);
		ui.await("completed " + request + " 0");
		assertEquals(1, server.box("5551234").messages.size());
		assertEquals(first.getFlags(), server.box("5551234").messages.get(0).flags);
		assertEquals(1, inbox.getEntries().length);
	}

	@Test
	public void uiGreetingIsUploadedInChunksAndKeepsTheServersMsgId() throws Exception {
		// large enough for two chunks of base64
		byte[] audio = new byte[90000];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i % 251);
		VVMIPCWrapper wrapper = start();
		// the greetings editor records a new active personal greeting
		VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
		VVMEntry greeting = new VVMEntry();
		greeting.setEntryType(3);
		greeting.setFlags(2);
		greeting.setValue("GREETING_TYPE", 1);
		greeting.setValue("DURATION", 9);
		greetings.addNewEntry(greeting);
		OutputStream os = greetings.createEntryAttahment(greeting);
		os.write(audio);
		os.close();
		greetings.updateEntry(greeting);

		int request = wrapper.startSync("GREETINGS", 0);
		ui.await("completed " + request + " 0");
		assertEquals(1, server.box("5551234").greetings.size());
		WebServer.Item uploaded = server.box("5551234").greetings.get(0);
		assertArrayEquals(audio, uploaded.data);
		assertEquals("1", uploaded.from);
		assertEquals(9, uploaded.duration);
		assertEquals(2, uploaded.flags);
		VVMEntry[] local = greetings.getEntries();
		assertEquals(1, local.length);
		assertEquals(uploaded.id, local[0].getRefId());
		assertEquals(0, local[0].getDirtyFlag());
	}

	@Test
	public void uiVoiceReplyIsDepositedInTheRecipientsMailbox() throws Exception {
		VVMIPCWrapper wrapper = start();
		server.addBox("5559876", "5559876");
		// a voice reply as MessageHelper records it
		VVMStorage temp = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
		VVMEntry reply = new VVMEntry();
		reply.setValue("TO_RECIPIENTS", "5559876");
		reply.setValue("MIME_TYPE", "audio/amr");
		reply.setValue("DURATION", 4);
		temp.addNewEntry(reply);
		OutputStream os = temp.createEntryAttahment(reply);
		os.write(new byte[]{5, 6, 7, 8, 9});
		os.close();

		int request = wrapper.depositMessage("UI_TEMP_STORAGE", reply.getId());
		ui.await("completed " + request + " 0");
		assertEquals(1, server.box("5559876").messages.size());
		WebServer.Item deposited = server.box("5559876").messages.get(0);
		assertEquals("5551234", deposited.from);
		assertEquals("audio/amr", deposited.contentType);
		assertEquals(4, deposited.duration);
		assertArrayEquals(new byte[]{5, 6, 7, 8, 9}, deposited.data);
	}
}
