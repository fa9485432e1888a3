/*
 * Keeps process-wide static state for the Android app: the single application instance, the
 * activity currently shown, whether the app was started by the system, and the class of the main
 * activity. On creation it stores itself in a static field and in OSContext, enables two manifest
 * components, and, when TheEngine.hasToRunAlways() is true, enables and starts the engine service.
 * Activities register themselves through setCurrentActivity, so exit() can finish the one
 * currently registered. Two static lookups resolve activity components of this package: one
 * matches a "name" meta-data value and the other finds the main activity.
 */
package com.lanretec.framework.ui.impl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;

/**
 * Android specific implementation of our framework application class
 * 
 */
public class OSUIApplication extends Application implements ProcessAccess {
	static final String LOG_TAG = "FW_OS";

	private static OSUIApplication _this;
	/**
	 * Written by the activity from its lifecycle callbacks and set back to null on teardown;
	 * exit() and the activity's destroy path both read it.
	 */
	private static OSUIProcess currentActivity;
	/**
	 * Only setStartedBySystem sets it, and systemTaskFinished resets it to false.
	 */
	private static boolean isStartedBySystem = false;
	private static Class mainActivityClass;

	@Override
	public void onCreate() {
		super.onCreate();

		// getApplication() and both static component lookups see null until this assignment runs.
		_this = this;
		OSContext.setContext(this);

		//apply hidden components
		enableComponent("com.lanretec.framework.os.impl.OSSMSServices");
		enableComponent("com.lanretec.framework.os.impl.OSReceivers");

		//start engine service (always in the background)
		if (TheEngine.hasToRunAlways()){
			// The service component is enabled before startService, so the start request targets
			// an enabled component even if its setting was disabled.
			enableComponent("com.lanretec.framework.os.impl.OSEngineProcess");

			Intent intent = new Intent(this, OSEngineProcess.class);
			startService(intent);
		}
	}	

	/**
	 * Get a static reference to the current application object
	 * @return The application object
	 */
	public static OSUIApplication getApplication(){
		return _this;
	}

	@Override
	public void exit() {
		if (currentActivity != null) {
			currentActivity.finish();
		}
	}

	@Override
	public void showForeground(boolean foreground) {
	}

	public static OSUIProcess getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(OSUIProcess activity) {
		FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIApplication::setCurrentActivity " + activity);
		currentActivity = activity;
	}

	public boolean startedBySystem() {
		return isStartedBySystem;
	}

	public void systemTaskFinished() {
		isStartedBySystem = false;
	}

	public static void setStartedBySystem(boolean isStartedBySystem) {
		OSUIApplication.isStartedBySystem = isStartedBySystem;
	}

	static void setMainActivityClass(Class activityClass){
		mainActivityClass = activityClass;
	}

	public static Class getMainActivityClass() {
		return mainActivityClass;
	}

	@Override
	public void addBackgroundTaskRef(Object taskRef) {
	}

	@Override
	public void releaseBackgroundTaskRef(Object taskRef) {
	}

	/**
	 * Returns the first activity of this package whose meta-data "name" string equals name. It
	 * returns null when the application is not created yet, when nothing matches, or when the
	 * package lookup throws; in that last case the exception is logged. A null name never matches,
	 * because equals is called on the meta-data value.
	 */
	public static ComponentName getActivityUIComponent(String name) {
		ComponentName ret = null;
		if (_this != null) {
			try {
				PackageManager pm = _this.getPackageManager();
				String formalAppName = _this.getPackageName();
				PackageInfo pi = pm.getPackageInfo(formalAppName, PackageManager.GET_ACTIVITIES);

				for (int i = 0; pi != null && pi.activities != null && i < pi.activities.length; i++) {
					ComponentName compName = new ComponentName(formalAppName, pi.activities[i].name);
					ActivityInfo ai = pm.getActivityInfo(compName, PackageManager.GET_META_DATA);
					if (ai != null && ai.metaData != null) {
						String metaName = ai.metaData.getString("name");
						if (metaName != null && metaName.equals(name)) {
							ret = compName;
							break;
						}
					}
				}
			} catch(Exception e) {
				FactoryLogger.getLogger().write(2, LOG_TAG, e);
			}
		}

		return ret;
	}

	/**
	 * Prefers the class recorded through setMainActivityClass. Otherwise it takes the first
	 * activity in the package info, in the order the package manager returns them; the loop breaks
	 * on its first pass, so only index 0 is ever used.
	 */
	public static ComponentName getMainActivityUIComponent() {
		ComponentName compName = null;
		if (_this != null) {
			String formalAppName = _this.getPackageName();

			if (mainActivityClass != null) {
				compName = new ComponentName(formalAppName, mainActivityClass.getCanonicalName());
			}
			else {
				PackageManager pm = _this.getPackageManager();

				try {
					PackageInfo pi = pm.getPackageInfo(formalAppName, PackageManager.GET_ACTIVITIES);

					for (int i = 0; pi != null && pi.activities != null && i < pi.activities.length; i++) {
						compName = new ComponentName(formalAppName, pi.activities[i].name);
						break;
					}
				}
				catch(Exception e) {
					FactoryLogger.getLogger().write(2, LOG_TAG, e);
				}
			}
		}

		return compName;
	}

	private void enableComponent(String name) {
		String formalAppName = getPackageName();
		PackageManager pm = getPackageManager();
		ComponentName compName = new ComponentName(formalAppName, name);
		// The setting is written only when it is not already enabled, and DONT_KILL_APP keeps the
		// running process alive while the state changes.
		if(pm.getComponentEnabledSetting(compName)!=PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
			pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
