package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// the engine service is started by the test itself
@Config(application = Application.class)
public class VVMIPCWrapperTest {
	/** Plays VVMApp: records what the engine tells the UI. */
	static class UI implements VVMIPCWrapper.IPCWrapperUIListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		public void onIPCSessionConnected() { events.add("connected"); }
		public void actionCompleted(int requestId, int error) { events.add("completed " + requestId + " " + error); }
		public void actionStartOver(int requestId) { events.add("startOver " + requestId); }
		public void entryAdded(String storageName, int id) { events.add("added " + storageName + " " + id); }
		public void entryUpdated(String storageName, int id) { events.add("updated " + storageName + " " + id); }
		public void entryDeleted(String storageName, int id) { events.add("deleted " + storageName + " " + id); }
		public void forceWizard(String stages) { events.add("wizard"); }
		public void forceExit() { events.add("exit"); }
		public void onEngineBusy() { events.add("busy"); }
		public void onEngineIdle() { events.add("idle"); }

		/** Waits for the event, running the main looper meanwhile; the events before it are dropped. */
		void await(String event) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				String e = events.poll(20, TimeUnit.MILLISECONDS);
				if (event.equals(e))
					return;
			}
			throw new AssertionError("no " + event);
		}
	}

	/** Runs the main looper until the wrapper sees its peer in the session. */
	static void awaitPeer(VVMIPCWrapper wrapper) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !wrapper.peerConnected() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wrapper.peerConnected());
	}

	@After
	public void tearDown() {
		// stops the engine and closes every session
		TheEngine.getProcBase().onDestroy();
	}

	@Test
	public void uiRequestRunsAsEngineActionAndItsCompletionComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		OSContext.setContext(app);
		VVMSettings.set("VVM_IS_RUN_ENGINE", 1);
		VVMSettings.set("VVM_PROTOCOL", 0);
		VVMSettings.set("PROTO_STATE", 0, 0);
		VVMSettings.saveSettings();

		UI ui = new UI();
		VVMIPCWrapper wrapper = new VVMIPCWrapper("THEAPP");
		wrapper.setUIListener(ui);
		// with no engine in the session a request is not delivered
		assertEquals(-1, wrapper.startSettingsChange());

		// the engine service starts the engine, which opens its end of the session
		org.robolectric.android.controller.ServiceController<OSEngineProcess> service = Robolectric.buildService(OSEngineProcess.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OSEngineProcess.class),
				service.get().onBind(new Intent(VVMIPCWrapper.SESSION_ID)));
		service.create();
		assertEquals(0, wrapper.openSession());
		ui.await("connected");
		awaitPeer(wrapper);
		// a fresh install is sent to the wizard
		ui.await("wizard");

		// the request becomes an engine action; its id comes back at once, its result when it is done
		int request = wrapper.startSettingsChange();
		assertTrue(request >= 0);
		ui.await("busy");
		ui.await("completed " + request + " 0");
		ui.await("idle");
		assertFalse(wrapper.isEngineBusy());
		assertFalse(wrapper.isSynchronizing("INBOX"));

	}
}
