/*
 * An Android Service that hosts the engine: onCreate starts Bluetooth listening, records the
 * service as the app context, then creates and starts the engine's process base. It answers
 * ProcessAccess calls by ending the whole VM or bringing up the main activity, and it serves binds
 * through the class named in the intent's action.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.OSUIApplication;

public class OSEngineProcess extends Service implements ProcessAccess {
	static final String LOG_TAG="FW_OS";

	@Override
	public void onCreate() {
		super.onCreate();
		FactoryLogger.getLogger().write(3, LOG_TAG, "OSEngineProcess: onCreate");
		
		//listen to bluetooth activated
		OSReceivers.listenToBluetooth();

		UIManager.setPresentComponents(1);
		

		// The context is stored before the engine base is created, and getProcBase is called only
		// after createProcBase.
		OSContext.setContext(this);
		TheEngine.createProcBase(this);
		TheEngine.getProcBase().onCreate();
		FactoryLogger.getLogger().write(3, LOG_TAG, "OSEngineProcess: end");
	}
	
	public interface IBindable {

		IBinder getBinder();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// the intent action names the IBindable class that provides the binder
		String cls = intent.getAction();
		try {
			// The class needs a public no-argument constructor and must implement IBindable; any
			// failure is logged and null is returned, so no binding takes place.
			Class c = Class.forName(cls);
			Object o = c.newInstance();
			IBindable iB = (IBindable) o;
			return iB.getBinder();
		} catch (Exception ex) {
			FactoryLogger.getLogger().write(1, LOG_TAG, ex);
		}
		return null;
	}
	
	public void exit() {
		Runtime.getRuntime().exit(0);
	}
	
	public void systemTaskFinished() {
	}
	
	public void showForeground(boolean show) {
		if (show) {//activate UI
			Activity a = OSUIApplication.getCurrentActivity();
			if (a == null) {
				Intent i = new Intent();
				i.setComponent(OSUIApplication.getMainActivityUIComponent());
				// NEW_TASK is needed when starting an activity from a Service context; nothing
				// happens if an activity is current or show is false.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	}

	public void addBackgroundTaskRef(Object ref) {
	}
	
	public void releaseBackgroundTaskRef(Object ref) {
	}

	public boolean startedBySystem() {
		return false;
	}
}
