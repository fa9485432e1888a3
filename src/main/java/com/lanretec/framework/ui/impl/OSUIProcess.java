/*
 * Hosts the framework UI inside an Android preference activity and bridges that activity's
 * lifecycle to the engine's AppBase and to OSUIManager. onCreate builds the AppBase on a first
 * launch, reads launch arguments from the intent and the logical name from manifest meta-data,
 * then calls AppBase.onCreate after the platform onCreate. Resume, pause, destroy, menu, key and
 * activity-result callbacks go on to the UI manager, AppBase and the registered OSActivityListener
 * objects. These calls mostly run under the main view's UI lock whenever a MainControl exists.
 * activityState pairs the AppBase pause and resume calls, and most input handling is skipped while
 * the proximity lock is on.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSAppsManager;
import com.lanretec.framework.os.impl.OSPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;

import java.util.Vector;

public class OSUIProcess extends PreferenceActivity {
	public static final int ACTIVITY_STATE_RESUMED = 1;
	public static final int ACTIVITY_STATE_PAUSED = 2;

	public static final String EXTRA_ARGUMENTS = "com.lanretec.arguments";

	/**
	 * Request codes dispatched by handleActivityResult; any request code not listed in its switch
	 * is ignored there.
	 */
	public static final int INSTALL_COMPLETE = 1001;
	public static final int UNINSTALL_COMPLETE = 1002;

	public static final int CHOOSE_CONTACT_RESULT = 2000;
	public static final int BROWSE_FOR_FILE_RESULT = 3000;
	public static final int REQUEST_VIDEO_CAPTURED = 4000;
	public static final int CHOOSE_CONTACT_RESULT_RETURN_FIELD = 5000;
	public static final int NOTIFICATION_TONE_RESULT = 6000;
	static final String LOG_TAG = "FW_OS";

	/**
	 * Holds the newest created instance; onDestroy runs the shared teardown only when the activity
	 * being destroyed is still this instance.
	 */
	private static OSUIProcess _this;

	/**
	 * Set to RESUMED in onCreate, to PAUSED by handlePause and back to RESUMED by onResume. This
	 * makes AppBase.onResume follow only a recorded pause and AppBase.onPause fire only from the
	 * resumed state. Both transitions are skipped while the proximity lock is on.
	 */
	private int activityState;

	private OSUIManager uiManager;

	/**
	 * Only a BACK key-down sets this. onKeyUp acts on BACK only when it is set, so a BACK up
	 * without its matching down in this activity goes to the platform instead.
	 */
	private boolean wasBackKeyDown = false;

	//a list of classes that want to get notified on activity methods
	private Vector<OSActivityListener> listeners = new Vector<OSActivityListener>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		_this = this;
		activityState = ACTIVITY_STATE_RESUMED;

		//invoke apsalar session start 
		UtilsOS.ReflectionWrapper apsalar = new UtilsOS.ReflectionWrapper("com.apsalar.sdk.Apsalar");
		// The optional analytics class is looked up by reflection; when it is absent, getCls() is
		// null and no session is started. A meta-data key that is missing yields null for that
		// value.
		if (apsalar.getCls()!=null ){
			String apsalarApiKey = getMetadataParam("APSALAR_APIKEY");
			String apsalarSecret = getMetadataParam("APSALAR_SECRET");
			apsalar.invokeMethod("startSession",new Object[]{this,apsalarApiKey,apsalarSecret},
					new Class[]{Context.class,String.class,String.class});
		}

		OSUIApplication.setCurrentActivity(this);

		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onCreate start");

		OSUIApplication.setMainActivityClass(getMainActivityClass());

		Intent intent = getIntent();

		UIManager.setPresentComponents(2);
		uiManager = (OSUIManager)FactoryUIManager.getUIManager();

		boolean isCallOnCreate = false;
		// AppBase is created only when none exists. An activity re-created while the app object
		// survives keeps that object's state and does not call AppBase.onCreate again.
		if (TheApp.getAppBase() == null) {
			TheApp.createAppBase(OSUIApplication.getApplication());
			AppBase appBase = TheApp.getAppBase();

			//read the app arguments from the intent unless it was launched from history
			if (intent != null && intent.getExtras()!=null && intent.getExtras().containsKey("com.lanretec.arguments")
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				appBase.setApplicationArguments(intent.getExtras().getStringArray("com.lanretec.arguments"));
			}
			else {
				appBase.setApplicationArguments(null);
			}

			//read name from metadata
			String logicalAppName = getActivityNameFromMetadata();
			appBase.setApplicationName(logicalAppName);

			// Window features have to be requested before super.onCreate sets the content view,
			// which is why both branches call applyWindowFeatures ahead of it.
			applyWindowFeatures();

			isCallOnCreate = true;
		}
		else {
			applyWindowFeatures();
		}

		super.onCreate(savedInstanceState);

		if (isCallOnCreate) {
			// tell the engine that the main screen has been created
			FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onCreate - before appBase.onCreate");

			// The UI manager is initialized right before AppBase.onCreate, and only on the
			// first-launch path.
			uiManager.initIfNeeded();
			TheApp.getAppBase().onCreate();
		}

		//check if this is an initial notification
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("com.lanretec.notificationCallback")) {
			// A notification callback name in the extras goes to the notification manager, here
			// and again in onNewIntent. It is delivered whether the activity is new or already
			// running.
			String callbackName = intent.getExtras().getString("com.lanretec.notificationCallback");

			((OSNotificationManager)FactoryNotificationManager.getNotificationManager()).triggerNotification(callbackName);
		}

		//call new listeners about the creation of this activity
		for (OSActivityListener l : listeners){
			// Listeners are told of creation only after all other setup has finished.
			l.onCreate();
		}

	}

	public void addListener(OSActivityListener listener){
		// A duplicate registration is ignored, so each listener is called once per event.
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	public void removeListener(OSActivityListener listener){
		listeners.remove(listener);
	}

	private void applyWindowFeatures() {
		AppBase appBase = TheApp.getAppBase();

		// Bit 1 of the app flags requests no title bar and bit 2 requests fullscreen. The flags
		// are read from AppBase, so AppBase must exist before this is called.
		if ((appBase.getAppFlags() & 1) != 0) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		if ((appBase.getAppFlags() & 2) != 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onNewIntent");

		OSUIApplication.setCurrentActivity(this);

		// After setIntent, later getIntent calls see this intent instead of the one that created
		// the activity.
		setIntent(intent);

		AppBase appBase = TheApp.getAppBase();
		// Unlike onCreate, the arguments stay as they were when the new intent carries none or
		// comes from history.
		if (intent != null && intent.getExtras()!=null && intent.getExtras().containsKey("com.lanretec.arguments")
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			appBase.setApplicationArguments(intent.getExtras().getStringArray("com.lanretec.arguments"));
		}

		//check if this is an initial notification
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("com.lanretec.notificationCallback")) {
			String callbackName = intent.getExtras().getString("com.lanretec.notificationCallback");

			((OSNotificationManager)FactoryNotificationManager.getNotificationManager()).triggerNotification(callbackName);
		}
	}

	/**
	 * Subclasses can override this hook. The class it returns is recorded as the main activity and
	 * is the component whose meta-data getMetadataParam reads.
	 */
	protected Class getMainActivityClass() {
		return OSUIProcess.class;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// class specific stuff
		handleActivityResult(requestCode, resultCode, data);

		//make sure the call back from the system is received while holding the UI lock
		OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
		if (mainControl != null) {
			synchronized (mainControl.getMainView().getUiLock()) {
				//call on result of all listeners
				for (OSActivityListener l : listeners){
					l.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		else {
			//call on result of all listeners
			for (OSActivityListener l : listeners){
				l.onActivityResult(requestCode, resultCode, data);
			}
		}

		// generic stuff
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void handleActivityResult(final int requestCode,final int resultCode,final Intent data){
		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "handleActivityResult request=" + requestCode + " result=" + resultCode);

		UtilsOS.runSerially(new Runnable() {
			@Override
			public void run() {
				// Both contact request codes reach the same phonebook handler, which receives the
				// request code so it can tell them apart.
				switch (requestCode) {
				case CHOOSE_CONTACT_RESULT:
					((OSPhonebook)FactoryPhonebook.getPhonebook()).handleContactChoiceCallback(data, requestCode);
					break;
				case CHOOSE_CONTACT_RESULT_RETURN_FIELD:
					((OSPhonebook)FactoryPhonebook.getPhonebook()).handleContactChoiceCallback(data, requestCode);
					break;
				case BROWSE_FOR_FILE_RESULT:
					UtilsOS.browseComplete(data,resultCode);
					break;
				case INSTALL_COMPLETE:
					((OSAppsManager)FactoryAppsManager.getAppsManager()).onInstall();
					break;
				case UNINSTALL_COMPLETE:
					((OSAppsManager)FactoryAppsManager.getAppsManager()).onUninstall();
					break;
				case REQUEST_VIDEO_CAPTURED:
					UtilsOS.videoRecordComplete(data,resultCode);
					break;
				case NOTIFICATION_TONE_RESULT:
					UtilsOS.notificationToneComplete(data, resultCode);
					break;
				}	
			}
		});
	}

	@Override
	protected void onResume() {
		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onResume");

		// notify social networks of the install/open phase if needed
		UtilsOS.ReflectionWrapper fbSdk = new UtilsOS.ReflectionWrapper("com.facebook.Settings");
		if (fbSdk.getCls()!=null  ){
			String fbAppId = getMetadataParam("FB_APP_ID");
			fbSdk.invokeMethod("publishInstallAsync",new Object[]{this,fbAppId},
					new Class[]{Context.class,String.class});
		}
		OSUIApplication.setCurrentActivity(this);

		((OSPhonebook)FactoryPhonebook.getPhonebook()).onActivityResume();

		if (uiManager == null) {
			uiManager = (OSUIManager)FactoryUIManager.getUIManager();
		}

		// The current control and its title are applied again, so the screen matches the manager's
		// state after the activity returns.
		ControlBase control = uiManager.getCurrentControl();
		if (control != null) {
			uiManager.setTitle(control.getTitle());
			uiManager.setControl(control);
		}
		//for RTL devices - change alignment
		if (UtilsOS.isRTL()) {
			UtilsOS.setRightAlignment((ViewGroup) getWindow().getDecorView());		
		}

		// An engine dialog lives in its own activity, so it is started again with NEW_TASK.
		// Otherwise any dialog held by the UI manager is shown again inside this activity.
		if (OSEngineDialogActivity.isShowingDialog()){
			FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Engine dialog exists - re-showing dialog");
			Intent intent = new Intent(this, OSEngineDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		} else {
			if (uiManager.getCurrentDialog() != null) {
				FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Dialog exists - re-showing dialog");
				uiManager.reshowCurrentDialog();
			}
		}

		// While the proximity lock is on the state is left as it is. A pause that was skipped
		// during the lock is then not paired with a resume either.
		if (UtilsOS.isProximityLockOn() == false) {
			if (activityState == ACTIVITY_STATE_PAUSED) {
				if (TheApp.getAppBase() != null) {
					uiManager.initIfNeeded();
					OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
					// The main view resumes before AppBase.onResume, which runs under the view's
					// UI lock; on pause the view is also paused before AppBase.
					mainControl.getMainView().onResume();
					synchronized (mainControl.getMainView().getUiLock()) {
						TheApp.getAppBase().onResume();	
					}
				}
			}

			activityState = ACTIVITY_STATE_RESUMED;
		}		
		super.onResume();
	}

	@Override
	protected void onPause() {
		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onPause");

		// do processing when we have the UI thread lock
		OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
		// mainControl is null before the UI exists, and then the pause runs without any lock; the
		// other callbacks follow the same pattern.
		if (mainControl != null) {
			mainControl.getMainView().onPause();
			synchronized (mainControl.getMainView().getUiLock()) {
				handlePause();
			}
		}
		else {
			handlePause();
		}

		super.onPause();
	}	

	private void handlePause() {
		if (UtilsOS.isProximityLockOn() == false){
			// AppBase.onPause runs only on a RESUMED-to-PAUSED transition, so repeated pauses do
			// not repeat it. The media and UI factories are paused every time the lock is off.
			if (activityState == ACTIVITY_STATE_RESUMED) {
				if (TheApp.getAppBase() != null) {
					TheApp.getAppBase().onPause();
				}
			}

			activityState = ACTIVITY_STATE_PAUSED;

			// release any resources that should be released when the app is
			// paused.
			FactoryMediaManager.onPause();
			FactoryUIManager.onPause();
		}		
	}

	public int getActivityState() {
		return activityState;
	}

	@Override
	public void onDestroy() {
		FactoryLogger.getLogger().write(android.util.Log.DEBUG, LOG_TAG, "OSUIProcess::onDestroy");

		super.onDestroy();

		// A newer instance may have replaced _this. When an older instance is destroyed, it then
		// skips the teardown and leaves the state the newer one uses.
		if (_this == this) {
			// hold the UI thread lock while destroying
			OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
			if (mainControl != null) {
				synchronized (mainControl.getMainView().getUiLock()) {
					handleDestroy();
				}
			}
			else {
				handleDestroy();
			}
		}
	}

	private void handleDestroy() {
		Activity activity = OSUIApplication.getCurrentActivity();
		// AppBase and the factories are torn down only when the registered current activity is an
		// OSUIProcess. If it has already been cleared to null, this part is skipped.
		if (activity instanceof OSUIProcess) {
			if (TheApp.getAppBase() != null) {
				TheApp.getAppBase().onDestroy();
				TheApp.resetAppBase();
			}

			FactoryMediaManager.onDestroy();
			FactoryUIManager.onDestroy();

			OSUIApplication.setCurrentActivity(null);	
		}

		@SuppressWarnings("unchecked")
		Vector<OSActivityListener> listenersClone = (Vector<OSActivityListener>) listeners.clone();
		for (OSActivityListener l:listenersClone){
			l.onDestroy();
		}
		listeners.removeAllElements();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = false;
		if(uiManager!=null){
			if (UtilsOS.isProximityLockOn() == false){				
				OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
				if (mainControl != null) {
					synchronized (mainControl.getMainView().getUiLock()) {
						// Building the menu is delegated to the manager's prepare method. The
						// result stays false when uiManager is null or the proximity lock is on,
						// and returning false keeps the platform from showing the menu.
						result = uiManager.onPrepareOptionsMenu(menu);
					}
				}
				else {
					result = uiManager.onPrepareOptionsMenu(menu);
				}
			}	
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean result = false;
		if (UtilsOS.isProximityLockOn() == false){
			super.onPrepareOptionsMenu(menu);

			OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
			if (mainControl != null) {
				synchronized (mainControl.getMainView().getUiLock()) {
					result = uiManager.onPrepareOptionsMenu(menu);
				}
			}
			else {
				result = uiManager.onPrepareOptionsMenu(menu);
			}
		}

		return result;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Returns true while the proximity lock is on, so the selection counts as consumed. For
		// the options panel the platform handler runs only when the UI manager reports that it did
		// not handle the item.
		boolean result = true;
		if (UtilsOS.isProximityLockOn() == false){
			if (featureId == Window.FEATURE_OPTIONS_PANEL) {
				boolean proceeded;

				OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
				if (mainControl != null) {
					synchronized (mainControl.getMainView().getUiLock()) {
						proceeded = uiManager.onOptionsItemSelected(item);
					}
				}
				else {
					proceeded = uiManager.onOptionsItemSelected(item);
				}

				if (proceeded == false) {
					result = super.onMenuItemSelected(featureId, item);
				}
			}
			else {
				result = super.onMenuItemSelected(featureId, item);
			}
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		if (UtilsOS.isProximityLockOn() == false){
			super.onOptionsItemSelected(item);

			OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
			if (mainControl != null) {
				synchronized (mainControl.getMainView().getUiLock()) {
					result = uiManager.onOptionsItemSelected(item);
				}
			}
			else {
				result = uiManager.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;
		if (UtilsOS.isProximityLockOn() == false){

			super.onContextItemSelected(item);

			OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
			if (mainControl != null) {
				synchronized (mainControl.getMainView().getUiLock()) {
					result = uiManager.onContextItemSelected(item);	
				}
			}
			else {
				result = uiManager.onContextItemSelected(item);	
			}
		}

		return result;
	}

	@Override
	public void onOptionsMenuClosed(final Menu menu) {
		super.onOptionsMenuClosed(menu);

		OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
		if (mainControl != null) {
			synchronized (mainControl.getMainView().getUiLock()) {
				uiManager.onOptionsMenuClosed(menu);
			}
		}
		else {
			uiManager.onOptionsMenuClosed(menu);
		}
	}

	@Override
	public void onContextMenuClosed(final Menu menu) {
		super.onContextMenuClosed(menu);

		OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
		if (mainControl != null) {
			synchronized (mainControl.getMainView().getUiLock()) {
				uiManager.onContextMenuClosed(menu);

			}
		}
		else {
			uiManager.onContextMenuClosed(menu);
		}
	}

	/**
	 * Debug-only key state: isMenuPressed tracks whether MENU is held down, and dumpKeyTime
	 * records when VOLUME_UP first went down.
	 */
	boolean isMenuPressed = false;
	long dumpKeyTime;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (UtilsOS.isProximityLockOn() == false){
			if (UtilsOS.isDebug()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					// a long press dumps the items, otherwise this is a hint that we want to stop the profiling
					if (System.currentTimeMillis() - dumpKeyTime > 5 * 1000) {
						MainControl mainControl = MainControl.getInstance();
						if (mainControl != null) {
							mainControl.dumpItems();						
						}
					}
					else if (isMenuPressed) {
						Debug.stopMethodTracing();
					}
					break;

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					// this is a hint that we want to start the profiling
					if (isMenuPressed) {
						// start method profiling
						Debug.startMethodTracing(TheApp.PRODUCT_IDENTIFIER, 20 * 1000000);
					}
					break;

				case KeyEvent.KEYCODE_MENU:
					isMenuPressed = false;
					break;
				}
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (wasBackKeyDown) {
					wasBackKeyDown = false;
					boolean finish;
					OSMainControl mainControl = (OSMainControl)MainControl.getInstance();	
					if (mainControl != null) {
						synchronized (mainControl.getMainView().getUiLock()) {
							finish = uiManager.onBackKey();
						}
					}
					else {
						finish = uiManager.onBackKey();	
					}

					// BACK returns the manager's onBackKey result directly, and the platform's
					// onKeyUp is never called for it.
					return finish;
				}
				break;

			default:
				break;
			}

			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if (UtilsOS.isDebug()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (event.getRepeatCount() == 0) {
					dumpKeyTime = System.currentTimeMillis();
				}
				break;

			case KeyEvent.KEYCODE_MENU:
				isMenuPressed = true;
				break;
			}
		}

		// Every key-down clears the flag first, so only a BACK down directly before the up counts.
		// A BACK down bypasses the platform's onKeyDown and returns false.
		wasBackKeyDown = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			wasBackKeyDown = true;
		}
		break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		UtilsOS.updateLastUserActivityTime(false);

		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// D-pad keys count as non-touch activity; any other key keeps whichever touch or non-touch
		// mode was last recorded.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			UtilsOS.updateLastUserActivityTime(false);
			break;

		default:
			UtilsOS.updateLastUserActivityTime(UtilsOS.isLastUserActivityTouch());
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		UtilsOS.updateLastUserActivityTime(true);

		return super.dispatchTouchEvent(ev);
	}

	private String getTargetActivityFromMetadata(){
		return getMetadataParam("targetActivity");
	}
	private String getActivityNameFromMetadata(){
		return getMetadataParam("name");
	}

	/**
	 * Reads meta-data from the component given by getMainActivityClass and turns any value type
	 * into text with toString. It returns null when the key is absent or the lookup throws; a
	 * thrown exception is logged.
	 */
	private String getMetadataParam(String param){
		try {
			String formalAppName = getPackageName();
			PackageManager pm = getPackageManager();
			ComponentName compName = new ComponentName(formalAppName, getMainActivityClass().getCanonicalName());
			ActivityInfo ai = pm.getActivityInfo(compName,
					PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null && ai.metaData.containsKey(param)) {
				return ai.metaData.get(param).toString();
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(2, LOG_TAG, e);
		}
		return null;
	}

	/**
	 * Notification callbacks to all instances of this activity  
	 *
	 */
	interface OSActivityListener{
		void onCreate();
		void onActivityResult(int request, int result, Intent data);
		void onDestroy();
	}

	public void setRingtone(Uri uri) {
		// Hands the chosen URI back to the caller as a ringtone picker result; a null uri leaves
		// the result unset.
		if (uri != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
			setResult(Activity.RESULT_OK, resultIntent);
		}
	}	
}
