package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.ShadowTextSmsManager;
import com.lanretec.stubs.SmsCenter;
import com.lanretec.stubs.VoicemailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Setup and activation of an OMTP mailbox by SMS: the engine's SMS, the server's STATUS answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextSmsManager.class)
public class ActivationTest {
	static final String PHONE = "5551234", SERVER_NO = "94100";
	static final int OMTP = 7;
	private final VoicemailServer server = new VoicemailServer();
	private final SmsCenter center = new SmsCenter(PHONE);
	private final VVMIPCWrapperTest.UI ui = new VVMIPCWrapperTest.UI();

	@Before
	public void setUp() throws Exception {
		server.start();
		install(server, center);
	}

	/** An OMTP install: the server's number, the port its answers come to, and its number as an SMS sender. */
	static void install(VoicemailServer server, SmsCenter center) {
		center.register(SERVER_NO, server::answerSms);
		VVMSettings.set("VVM_PROTOCOL", OMTP);
		VVMSettings.set("PROTO_SERVER_NO", SERVER_NO, OMTP);
		VVMSettings.set("PROTO_SMS_PORT", 5499, OMTP);
		VVMSettings.set("PROTO_SMS_PHONENUM", SERVER_NO, OMTP);
		// settings outlive a test in the sandbox
		VVMSettings.set("PROTO_USERNAME", "", OMTP);
		VVMSettings.saveSettings();
	}

	@After
	public void tearDown() {
		EngineRun.stop();
		server.stop();
	}

	/** Waits for the UI event that starts so (dropping the ones before it) while the SMS network passes on what the app sends. */
	static void await(VVMIPCWrapperTest.UI ui, SmsCenter center, String event) throws InterruptedException {
		String[] last = new String[1];
		awaitUntil(center, () -> {
			try {
				last[0] = ui.events.poll(20, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return last[0] != null && last[0].startsWith(event);
		});
	}

	/** Waits until the condition holds while the SMS network passes on what the app sends. */
	static void awaitUntil(SmsCenter center, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			center.exchange(RuntimeEnvironment.getApplication());
		}
	}

	private void await(String event) throws InterruptedException {
		await(ui, center, event);
	}

	/** Waits until the app has sent an SMS and the network has passed it on, with its answer. */
	private void exchange() throws InterruptedException {
		int sent = center.sent.size();
		awaitUntil(center, () -> center.sent.size() > sent);
	}

	/** The mailbox as the STATUS SMS configured it, activated and set up. */
	static void storeActivatedMailbox(VoicemailServer server, String user, String password) {
		VVMSettings.set("PROTO_STATE", 2, OMTP);
		VVMSettings.set("PROTO_ACTIVE", 1, OMTP);
		VVMSettings.set("PROTO_HOST", VoicemailServer.HOST, OMTP);
		VVMSettings.set("PROTO_PORT", server.imapPort(), OMTP);
		VVMSettings.set("PROTO_USERNAME", user, OMTP);
		VVMSettings.set("PROTO_PASSWORD", password, OMTP);
		VVMSettings.saveSettings();
	}

	@Test
	public void setupSendsTheActivationSmsAndTheStatusAnswerConfiguresTheMailbox() throws Exception {
		VVMSettings.set("PROTO_STATE", 0, OMTP);
		VVMSettings.saveSettings();
		VVMIPCWrapper wrapper = EngineRun.start(ui);
		// a new install goes to the wizard, whose SETUP stage asks the engine for the setup
		await("wizard");
		// a number the server does not know (st=U): the user is told, the install stays new
		int request = wrapper.startSetup(2);
		exchange();
		assertEquals(ResourceBundle.getString("TXT_ERROR_MAILBOX_UNINITIALIZED"), EngineRun.answerDialog(0));
		await("completed " + request + " " + VVMEngine.ERROR_MAILBOX_NOT_INITIALIZED);
		assertEquals(0, VVMSettings.get("PROTO_STATE", -1, OMTP));
		assertEquals("", VVMSettings.get("PROTO_USERNAME", "", OMTP));

		VoicemailServer.Mailbox mailbox = server.addMailbox(PHONE, "4321", PHONE);
		server.leaveMessage(PHONE, "5559876@example.com", new byte[] {1, 2, 3}, 3);
		request = wrapper.startSetup(2);
		await("completed " + request + " 0");
		// the activation SMS went to the server's number and named the port for the answer
		SmsCenter.Sms sms = center.sent.get(1);
		assertEquals(SERVER_NO, sms.to);
		assertTrue(sms.text, sms.text.startsWith("Activate:pv=12;ct=Vendor.VVM.3.45.37.") && sms.text.endsWith(";pt=5499;//VVM"));
		assertTrue(mailbox.active);
		// the STATUS answer's server, ports and credentials are stored: a new user (state 1), active
		assertEquals(VoicemailServer.HOST, VVMSettings.get("PROTO_HOST", "", OMTP));
		assertEquals(server.imapPort(), VVMSettings.get("PROTO_PORT", 0, OMTP));
		assertEquals(server.smtpPort(), VVMSettings.get("PROTO_SMTP_PORT", 0, OMTP));
		assertEquals(PHONE, VVMSettings.get("PROTO_USERNAME", "", OMTP));
		assertEquals("4321", VVMSettings.get("PROTO_PASSWORD", "", OMTP));
		assertEquals(8, VVMSettings.get("PROTO_MAX_PIN_LENGTH", 0, OMTP));
		assertEquals(1, VVMSettings.get("PROTO_STATE", 0, OMTP));
		assertEquals(1, VVMSettings.get("PROTO_ACTIVE", 0, OMTP));

		// with them the engine logs in: the user's sync (once the engine's own actions are done) brings the waiting message
		await("idle");
		request = wrapper.startSync("INBOX", 0);
		await("completed " + request + " 0");
		assertEquals(1, VVMStorageFactory.createStorage("INBOX").getEntries().length);
	}

	@Test
	public void activeStateChangesGoBySmsAndTheStatusAnswerDecides() throws Exception {
		VoicemailServer.Mailbox mailbox = server.addMailbox(PHONE, "4321", PHONE);
		mailbox.active = true;
		mailbox.nutClosed = true;
		storeActivatedMailbox(server, PHONE, "4321");
		VVMIPCWrapper wrapper = EngineRun.start(ui);

		// the server answers a deactivation from its number, to no port
		int request = wrapper.startActiveStateChange(0);
		await("completed " + request + " 0");
		assertTrue(center.sent.get(0).text.startsWith("Deactivate:pv=12;ct="));
		assertFalse(mailbox.active);
		assertEquals(0, VVMSettings.get("PROTO_ACTIVE", 1, OMTP));
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, OMTP));
		// the user is told when a request finds the mailbox inactive
		request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_ERROR_VVM_NOT_ACTIVE"), EngineRun.answerDialog(0));
		await("completed " + request + " " + VVMEngine.ERROR_NOT_ACTIVE);

		request = wrapper.startActiveStateChange(1);
		await("completed " + request + " 0");
		assertTrue(center.sent.get(1).text.endsWith(";pt=5499;//VVM"));
		assertTrue(mailbox.active);
		assertEquals(1, VVMSettings.get("PROTO_ACTIVE", 0, OMTP));
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, OMTP));

		// a STATUS answer for a blocked mailbox fails the change and blocks the app: requests are refused
		mailbox.blocked = true;
		request = wrapper.startActiveStateChange(0);
		exchange();
		assertEquals(ResourceBundle.getString("TXT_ERROR_SYSTEM"), EngineRun.answerDialog(0));
		await("completed " + request + " " + VVMEngine.ERROR_BLOCKED);
		assertEquals(3, VVMSettings.get("PROTO_STATE", 0, OMTP));
		request = wrapper.startSync("INBOX", 0);
		assertEquals(ResourceBundle.getString("TXT_ERROR_USER_IS_BLOCKED"), EngineRun.answerDialog(0));
		await("completed " + request + " " + VVMEngine.ERROR_BLOCKED);
	}
}
