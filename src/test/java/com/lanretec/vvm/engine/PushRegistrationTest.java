package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.stubs.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
// the operator's configuration file must be on the device before the app reads its configuration
@Config(application = Application.class)
public class PushRegistrationTest {
	private WebServer server = new WebServer();
	private VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
	}

	/** Plays the push service: waits for the app's request of the given kind and returns it. */
	private static Intent pushServiceRequest(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null && action.equals(intent.getAction()))
				return intent;
		}
		throw new AssertionError("no " + action);
	}

	private static void pushServiceSends(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		intent.addCategory(app.getPackageName());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineRegistersForPushAPushSyncsTheInboxAndDeactivationUnregisters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File config = new File(Environment.getExternalStorageDirectory(), "SilentVVM/config.properties");
		config.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(config)) {
			w.write("VVM_GCM_PROJECT_REF=424242\n");
		}
		OSContext.setContext(app);
		// the device has the push service
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);

		EngineRun.webMailbox(server);
		VVMSettings.set("PROTO_SMS_PORT", 5499, 0);
		VVMSettings.set("PROTO_PUSH_REGISTRATION_URL", server.url("/push?mailbox=<VVM_MAILBOX>&new=<NEW_ADDRESS>&old=<OLD_ADDRESS>"), 0);
		VVMIPCWrapper wrapper = EngineRun.start(ui);

		// the engine asks the push service for an address and hands it to the registration server
		assertEquals("424242", pushServiceRequest("com.google.android.c2dm.intent.REGISTER").getStringExtra("sender"));
		pushServiceSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		EngineRun.waitFor(() -> VVMSettings.get("PROTO_PUSH_REGISTRATION_ADDRESS", "", 0).length() > 0);
		// the address carries the port the pushes are for and the push service's registration
		String address = server.pushAddresses.get("5551234");
		String[] parts = new String(Base64.getDecoder().decode(address), StandardCharsets.UTF_8).split("\\|");
		assertEquals("5499", parts[1]);
		assertEquals("reg-1", parts[3]);
		assertEquals(address, VVMSettings.get("PROTO_PUSH_REGISTRATION_ADDRESS", "", 0));

		// a new message is announced by push instead of SMS
		WebServer.Item message = server.leaveMessage("5551234", "5559876", "audio/wav", 5, new byte[]{1, 2, 3});
		pushServiceSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("port", "5499").putExtra("userData", "VMSMS5551234"));
		EngineRun.waitFor(() -> VVMStorageFactory.createStorage("INBOX").getEntry(message.id) != null);

		// turning the service off withdraws the address and leaves the push service
		int request = wrapper.startActiveStateChange(0);
		ui.await("completed " + request + " 0");
		assertFalse(server.pushAddresses.containsKey("5551234"));
		assertEquals("", VVMSettings.get("PROTO_PUSH_REGISTRATION_ADDRESS", "", 0));
		assertEquals(0, VVMSettings.get("PROTO_ACTIVE", 1, 0));
		pushServiceRequest("com.google.android.c2dm.intent.UNREGISTER");
		VVMSettings.set("PROTO_ACTIVE", 1, 0);
	}
}
