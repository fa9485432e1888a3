package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.stubs.VoicemailServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
// the engine service is started by the test itself
@Config(application = Application.class)
public class IMAPSyncTest {
	private VoicemailServer server = new VoicemailServer();

	@After
	public void tearDown() {
		TheEngine.getProcBase().onDestroy();
		server.stop();
		// settings outlive a test in the shared sandbox
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.set("PROTO_STATE", 0, 1);
		VVMSettings.saveSettings();
	}

	@Test
	public void uiSyncDownloadsTheServersMessagesIntoInbox() throws Exception {
		server.start();
		server.addMailbox("5551234", "1234", "5551234").active = true;
		// long enough for the server's base64 to span several lines
		byte[] audio = new byte[500];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)(i * 7);
		server.leaveMessage("5551234", "5559876@example.com", audio, 7);

		Application app = RuntimeEnvironment.getApplication();
		OSContext.setContext(app);
		VVMSettings.set("VVM_IS_RUN_ENGINE", 1);
		VVMSettings.set("VVM_PROTOCOL", 1);
		VVMSettings.set("PROTO_STATE", 2, 1);
		VVMSettings.set("PROTO_HOST", VoicemailServer.HOST, 1);
		VVMSettings.set("PROTO_PORT", server.imapPort(), 1);
		VVMSettings.set("PROTO_USERNAME", "5551234", 1);
		VVMSettings.set("PROTO_PASSWORD", "1234", 1);
		VVMSettings.saveSettings();

		org.robolectric.android.controller.ServiceController<OSEngineProcess> service = Robolectric.buildService(OSEngineProcess.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OSEngineProcess.class),
				service.get().onBind(new Intent(VVMIPCWrapper.SESSION_ID)));
		service.create();
		VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();
		VVMIPCWrapper wrapper = new VVMIPCWrapper("THEAPP");
		wrapper.setUIListener(ui);
		wrapper.openSession();
		ui.await("connected");
		VVMIPCWrapperTest.awaitPeer(wrapper);

		int request = wrapper.startSync("INBOX", 0);
		assertTrue(request >= 0);
		ui.await("completed " + request + " 0");
		VVMEntry[] entries = VVMStorageFactory.createStorage("INBOX").getEntries();
		assertEquals(1, entries.length);
		assertEquals(7, entries[0].getValue("DURATION", 0));
		InputStream attachment = VVMStorageFactory.createStorage("INBOX").getEntryAttahment(entries[0]);
		byte[] stored = new byte[attachment.available()];
		new DataInputStream(attachment).readFully(stored);
		assertArrayEquals(audio, stored);
	}
}
