package com.lanretec.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.stubs.StartApp;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.ui.VVMApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	ActivityController<? extends Activity> activity;

	@After
	public void tearDown() {
		// the process ends: the screen and the engine go; the next test finds a protocol not activated
		activity.pause().stop().destroy();
		TheEngine.getProcBase().onDestroy();
		VVMSettings.set("PROTO_STATE", 0, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.saveSettings();
	}

	@Test
	public void firstRunShowsTheWizardWithTheEngineConnected() throws Exception {
		// a new install: the UI has not run yet and the protocol is not activated
		VVMSettings.set("VVM_IS_RUN_ENGINE", 0);
		VVMSettings.set("PROTO_STATE", 0, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.saveSettings();
		activity = StartApp.start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof OSUIApplication);
		VVMApp app = (VVMApp) AppBase.getApp();
		assertEquals(1, VVMSettings.get("VVM_IS_RUN_ENGINE", 0));
		assertTrue(app.ipc.peerConnected());
		// the engine sends a new install to the wizard, whose first stage is the protocol settings; no tabs meanwhile
		assertEquals(6, app.getCurrentView().getId());
		assertSame(app.getCurrentView().getControl(), app.getUIManager().getCurrentControl());
		assertNull(app.getUIManager().findGlobalLayoutItem("app_tabs"));
	}

	@Test
	public void activatedProtocolShowsTheMainMenu() throws Exception {
		VVMSettings.set("PROTO_STATE", 2, VVMSettings.get("VVM_PROTOCOL", 0));
		VVMSettings.saveSettings();
		activity = StartApp.start();
		VVMApp app = (VVMApp) AppBase.getApp();
		assertTrue(app.ipc.peerConnected());
		assertEquals(1, app.getCurrentView().getId());
		assertSame(app.getCurrentView().getControl(), app.getUIManager().getCurrentControl());
		assertNotNull(app.getUIManager().findGlobalLayoutItem("app_tabs"));
	}
}
