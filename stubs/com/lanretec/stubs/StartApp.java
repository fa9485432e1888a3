package com.lanretec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.ui.VVMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part in starting the app and prints the first screen and the engine's state:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric creates the manifest's Application; this starts the manifest's launcher activity, and
 * bindService creates the manifest's service and hands on its binder, as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** Launches the app and runs the main and the engine's loopers until they are all idle (at most 10 s). */
	public static ActivityController<? extends Activity> start() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		for (long end = System.currentTimeMillis() + 10000, idle = 0; idle < 10 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle++;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle())
					idle = 0;
				shadowOf(looper).idle();
			}
		}
		return activity;
	}

	@Test
	public void printFirstScreen() throws Exception {
		Activity activity = start().get();
		VVMApp vvm = (VVMApp) AppBase.getApp();
		ControlBase control = vvm.getUIManager().getCurrentControl();
		System.out.println("Application " + RuntimeEnvironment.getApplication().getClass().getName() + ", activity " + activity.getClass().getName());
		System.out.println("Screen " + vvm.getCurrentView().getClass().getSimpleName() + ": " + control.getTitle());
		print(MainControl.getInstance().mainContainer());
		print(activity.getWindow().getDecorView());
		MenuItemWrapper[] menu = control.getMenu();
		for (int i = 0; menu != null && i < menu.length; i++)
			System.out.println("  command: " + menu[i].text);
		System.out.println("Engine: IPC session connected " + vvm.ipc.peerConnected() + ", busy " + vvm.isEngineBusy()
				+ ", VVM_IS_RUN_ENGINE " + VVMSettings.get("VVM_IS_RUN_ENGINE", 0) + ", protocol state " + vvm.getVVMState());
	}

	/** The texts of the framework's visible layout items. */
	static void print(MainControl.Item item) {
		if (item instanceof MainControl.ItemText && item.getVisible() && ((MainControl.ItemText) item).getText() != null)
			System.out.println("  " + item.getId() + ": " + ((MainControl.ItemText) item).getText());
		for (int i = 0; item instanceof MainControl.ItemContainer && item.getVisible() && i < ((MainControl.ItemContainer) item).itemCount(); i++)
			print(((MainControl.ItemContainer) item).itemAt(i));
	}

	/** The texts of the visible native views (lists, values, text). */
	static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
