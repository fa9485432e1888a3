package com.lanretec.vvm.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.framework.ui.impl.OSEngineDialogActivity;
import com.lanretec.stubs.WebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the engine service as the host does for the engine tests, and answers its dialogs as the user. */
public class EngineRun {
	private static boolean running;

	/** Starts the engine service and opens the UI's end of the session. */
	static VVMIPCWrapper start(VVMIPCWrapperTest.UI ui) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		OSContext.setContext(app);
		VVMSettings.set("VVM_IS_RUN_ENGINE", 1);
		VVMSettings.saveSettings();
		org.robolectric.android.controller.ServiceController<OSEngineProcess> service = Robolectric.buildService(OSEngineProcess.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OSEngineProcess.class),
				service.get().onBind(new Intent(VVMIPCWrapper.SESSION_ID)));
		service.create();
		running = true;
		VVMIPCWrapper wrapper = new VVMIPCWrapper("THEAPP");
		wrapper.setUIListener(ui);
		wrapper.openSession();
		ui.await("connected");
		VVMIPCWrapperTest.awaitPeer(wrapper);
		return wrapper;
	}

	/** Starts the web server with the mailbox 5551234, which the engine is to sync over HTTP (protocol 0), activated. */
	public static void webMailbox(WebServer server) throws Exception {
		server.start();
		server.addBox("5551234", "5551234");
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.set("PROTO_STATE", 2, 0);
		VVMSettings.set("PROTO_HOST", server.url("/vvm"), 0);
		VVMSettings.set("PROTO_USERNAME", "5551234", 0);
	}

	/** Ends the engine and forgets the messages, which outlive a test in the shared sandbox. */
	static void stop() {
		if (running)
			TheEngine.getProcBase().onDestroy();
		running = false;
		String[] storages = {"INBOX", "GREETINGS", "UI_TEMP_STORAGE", VVMEngine.RETRY_QUEUE_STORAGE, "TRANS_LOG_STORAGE"};
		for (String name : storages)
			VVMStorageFactory.createStorage(name).deleteAllEntries();
		VVMStorageFactory.reset();
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * As waitFor, with the condition read on the engine's own thread between its events: for what the
	 * engine rewrites in steps (TranscriptionAdapter.save empties its queue's storage and writes it again).
	 */
	static void waitOnEngine(java.util.function.BooleanSupplier condition) throws InterruptedException {
		Looper engine = null;
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().startsWith("MessageLoop_") && (engine == null || looper.getThread().getId() > engine.getThread().getId()))
				engine = looper;
		Handler handler = new Handler(engine);
		waitFor(() -> {
			FutureTask<Boolean> read = new FutureTask<Boolean>(condition::getAsBoolean);
			handler.post(read);
			try {
				return read.get(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Whether the engine has asked the host to show a dialog. */
	static boolean dialogShown() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(OSEngineDialogActivity.class.getName());
	}

	/**
	 * Waits for the engine's next dialog, which the host shows in OSEngineDialogActivity, presses
	 * button 0 (positive) or 1 (negative), or none for -1, and returns the dialog's text.
	 */
	static String answerDialog(int button) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(OSEngineDialogActivity.class.getName())) {
				Robolectric.buildActivity(OSEngineDialogActivity.class, intent).setup();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				String text = shadowOf(dialog).getMessage().toString();
				if (button >= 0)
					dialog.getButton(button == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return text;
			}
		}
		throw new AssertionError("no dialog");
	}
}
