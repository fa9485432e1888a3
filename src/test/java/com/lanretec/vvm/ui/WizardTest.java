package com.lanretec.vvm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.ShadowTextSmsManager;
import com.lanretec.stubs.SmsCenter;
import com.lanretec.stubs.StartApp;
import com.lanretec.stubs.VoicemailServer;
import com.lanretec.stubs.WebServer;
import com.lanretec.vvm.engine.VVMSettings;

import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The activation wizard as an OMTP operator configures it: the RC stages 101-113 (provisioning over
 * HTTP, setup by SMS, greetings, end) and the engine's SETUP between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextSmsManager.class)
public class WizardTest {
	private static final String PHONE = "5551234", SERVER_NO = "94100";
	private static final int OMTP = 7;
	private final VoicemailServer server = new VoicemailServer();
	private final WebServer web = new WebServer();
	private final SmsCenter center = new SmsCenter(PHONE);
	private ActivityController<? extends Activity> activity;

	/** A new install; the provisioning host named in RC is reached through the proxy. */
	@Before
	public void setUp() throws Exception {
		server.start();
		center.register(SERVER_NO, server::answerSms);
		web.start();
		web.useAsProxy();
		VVMSettings.set("VVM_IS_RUN_ENGINE", 0);
		// settings outlive a test in the sandbox: no mailbox yet
		VVMSettings.set("PROTO_USERNAME", "", OMTP);
		VVMSettings.set("PROTO_USERNAME", "", 1);
		VVMSettings.set("VVM_PROTOCOL", OMTP);
		VVMSettings.set("PROTO_STATE", 0, OMTP);
		VVMSettings.set("PROTO_SERVER_NO", SERVER_NO, OMTP);
		VVMSettings.set("PROTO_SMS_PORT", 5499, OMTP);
		// before the setup: welcome and provisioning; after it: welcome, greeting, voice signature, end
		VVMSettings.set("PROTO_WIZARD_STAGES", "welcome_unknown:101|prov_break:|welcome_new:108|greeting_normal_opt:109|greeting_vs_opt:111|end:113", OMTP);
		VVMSettings.saveSettings();
	}

	/** The process ends; the next test starts a new install again. */
	@After
	public void tearDown() {
		if (activity != null)
			activity.pause().stop().destroy();
		TheEngine.getProcBase().onDestroy();
		server.stop();
		web.stop();
	}

	/** Runs the loopers and the SMS network until the condition holds (at most 60 s). */
	private void until(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				ViewBase view = AppBase.getApp().getCurrentView();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				throw new AssertionError("timed out on " + (view == null ? "no view" : view.getId() + " " + view.getControl().getTitle())
						+ (dialog == null ? "" : ", dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()));
			}
			center.exchange(RuntimeEnvironment.getApplication());
			for (Looper looper : ShadowLooper.getAllLoopers())
				shadowOf(looper).idle();
		}
	}

	/** Waits for the view with this id. */
	private void view(int id) throws Exception {
		until(() -> AppBase.getApp().getCurrentView() != null && AppBase.getApp().getCurrentView().getId() == id);
	}

	/** Waits for the wizard's stage with this title. */
	private void stage(String title) throws Exception {
		until(() -> {
			ViewBase view = AppBase.getApp().getCurrentView();
			return view != null && view.getId() == 9 && title.equals(view.getControl().getTitle());
		});
	}

	/** Waits for the wizard to hold these stages (what the engine sent), at the first. */
	private void stages(String... stages) throws Exception {
		until(() -> Arrays.equals(stages, ((VVMApp) AppBase.getApp()).hlStages));
	}

	/** Presses a button of the stage: its first command is the negative one, its second the positive one. */
	private void press(boolean positive) {
		AppBase.getApp().getCurrentView().getControl().onMenu(positive ? ControlText.TextElement.TEXT_ELEMENT_COMMAND_FLAG_POSITIVE
				: ControlText.TextElement.TEXT_ELEMENT_COMMAND_FLAG_NEGATIVE);
	}

	/** Waits for the dialog with this title and presses its button. */
	private void click(String title, int button) throws Exception {
		until(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Waits for the error dialog with this text (the engine's, shown on the app's screen) and presses OK. */
	private void answer(String text) throws Exception {
		until(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The user starts the app again, the engine still running. */
	private void restart() throws Exception {
		activity.pause().stop().destroy();
		activity = StartApp.start();
	}

	/** Whether the screen shows this text. */
	private static boolean shows(MainControl.Item item, String text) {
		if (item instanceof MainControl.ItemText && item.getVisible() && text.equals(((MainControl.ItemText) item).getText()))
			return true;
		for (int i = 0; item instanceof MainControl.ItemContainer && item.getVisible() && i < ((MainControl.ItemContainer) item).itemCount(); i++)
			if (shows(((MainControl.ItemContainer) item).itemAt(i), text))
				return true;
		return false;
	}

	@Test
	public void firstRunProvisionsSetsUpBySmsRecordsTheGreetingAndEndsInTheMainMenu() throws Exception {
		VoicemailServer.Mailbox mailbox = server.addMailbox(PHONE, "4321", PHONE);
		activity = StartApp.start();
		stages("101");

		// Next asks the provisioning server: the line is to be activated, the user accepts its terms
		press(true);
		stage("Provisioning");
		assertFalse(web.activated);
		press(true);
		stage("Provisioning success");
		assertTrue(web.activated);
		press(false);
		until(() -> AppBase.getApp().getCurrentView() == null);

		// started again, the line is active: the setup SMS goes out and the STATUS answer configures the mailbox
		restart();
		stages("101");
		press(true);
		stages("108", "109", "111", "113");
		assertTrue(center.sent.get(0).text.startsWith("Activate:"));
		assertTrue(mailbox.active);
		assertEquals(PHONE, VVMSettings.get("PROTO_USERNAME", "", OMTP));
		assertEquals("Welcome!", AppBase.getApp().getCurrentView().getControl().getTitle());

		// the personal greeting is recorded, played back, kept and uploaded as the active one
		press(true);
		stage("Personal greeting");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// a recording cancelled before it starts asks whether to skip the greeting; No comes back
		press(true);
		click("Recording", DialogInterface.BUTTON_NEGATIVE);
		stage("Greetings");
		press(false);
		stage("Personal greeting");
		press(true);
		click("Recording", DialogInterface.BUTTON_POSITIVE);
		until(() -> RuntimeEnvironment.getApplication().getFileStreamPath("vvm_tmp.amr").exists());
		byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, 4};
		// the microphone fills the recorder's file
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("vvm_tmp.amr").toPath(), voice);
		click("Recording", DialogInterface.BUTTON_POSITIVE);
		click("Playing", DialogInterface.BUTTON_POSITIVE);
		click("Personal", DialogInterface.BUTTON_POSITIVE);
		stage("Thanks!");
		List<StoredMessage> greetings = server.greenMail().getManagers().getImapHostManager().getAllMessages();
		assertEquals(1, greetings.size());
		assertTrue(greetings.get(0).getFlags().contains("$CNS-Greeting-On"));
		MimeMessage greeting = greetings.get(0).getMimeMessage();
		assertEquals("normal-greeting", greeting.getHeader("X-CNS-Greeting-Type", null));
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		((MimeMultipart) greeting.getContent()).getBodyPart(0).getInputStream().transferTo(audio);
		assertArrayEquals(voice, audio.toByteArray());

		// Finish closes the wizard: the main menu, with its tabs, of an activated protocol
		press(false);
		view(1);
		assertNotNull(((VVMApp) AppBase.getApp()).getTabs());
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, OMTP));
	}

	@Test
	public void provisioningAndSetupFailuresEndInTheirStages() throws Exception {
		// the provisioning server refuses the line: its text is shown
		web.provisioned = false;
		activity = StartApp.start();
		stages("101");
		press(true);
		stage("Provisioning error");
		assertTrue(shows(MainControl.getInstance().mainContainer(), "Visual voicemail is not available for this line."));
		press(false);

		// the line provisioned and active, but the voicemail server does not know the number: the setup fails
		web.provisioned = true;
		web.activated = true;
		restart();
		stages("101");
		press(true);
		answer(ResourceBundle.getString("TXT_ERROR_MAILBOX_UNINITIALIZED"));
		stage("Setup failed");
		assertEquals(0, VVMSettings.get("PROTO_STATE", -1, OMTP));
	}

	@Test
	public void setStageStoresTheMailboxSettingsWhichTheEngineTriesAtOnce() throws Exception {
		// an IMAP operator whose wizard sets the mailbox itself; the setup stage is failed (106) or next
		VVMSettings.set("VVM_PROTOCOL", 1);
		VVMSettings.set("PROTO_STATE", 0, 1);
		VVMSettings.set("PROTO_WIZARD_STAGES", "welcome_unknown:SET(PROTO_HOST=" + VoicemailServer.HOST + ";PROTO_PORT=" + server.imapPort()
				+ ";PROTO_USERNAME=" + PHONE + ";PROTO_PASSWORD=4321;106;NEXT;106)|prov_break:|welcome_new:108|end:113", 1);
		VVMSettings.saveSettings();
		// the mailbox does not exist yet: the login fails, the settings are dropped
		activity = StartApp.start();
		answer(ResourceBundle.getString("TXT_ERROR_WRONG_SETTINGS"));
		stage("Setup failed");
		assertEquals("", VVMSettings.get("PROTO_USERNAME", "", 1));

		// once it does, the login succeeds: a new user (state 1), whose wizard goes on to the end
		server.addMailbox(PHONE, "4321", PHONE).active = true;
		restart();
		stages("108", "113");
		assertEquals(PHONE, VVMSettings.get("PROTO_USERNAME", "", 1));
		assertEquals(1, VVMSettings.get("PROTO_STATE", 0, 1));
		assertEquals("Welcome!", AppBase.getApp().getCurrentView().getControl().getTitle());
		press(false);
		stage("Thanks!");
		press(false);
		view(1);
		assertEquals(2, VVMSettings.get("PROTO_STATE", 0, 1));
	}
}
