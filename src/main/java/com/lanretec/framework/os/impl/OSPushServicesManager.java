/*
 * Routes push-notification registration and message delivery to one of two backends, chosen once
 * in the constructor from the manufacturer code. The GCM backend talks to the Google services
 * package through intents and keeps its state in shared preferences. The ADM backend drives the
 * Amazon messaging class through reflection. The public overrides delegate to the chosen backend
 * and fall back to failure or false when none was chosen. Incoming intents reach a backend's
 * handleIntent, which reports registration results and turns message intents into port and data
 * pairs; messages arriving before allListenersSet are queued in a static list and replayed in
 * arrival order.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.lanretec.framework.os.PushServicesManager;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class OSPushServicesManager extends PushServicesManager {

	private static final String LOG_TAG = "FW_OS_PUSH";

	private InnerPushServices innerPushServices; 
	/**
	 * Static, so the flag is shared by every instance of this manager; it starts false and only
	 * allListenersSet sets it true, after which messages go straight to onNotification instead of
	 * the queue.
	 */
	private static boolean startupFinished = false;
	/**
	 * Holds messages received while startupFinished is false, in arrival order; being static like
	 * the flag, it is emptied only by allListenersSet.
	 */
	private static Vector<OSPSMessage> messagesBeforeStartup = new Vector<OSPSMessage>();
	
	/**
	 * One received notification: port is 0 when the intent has no port extra, and data is null
	 * when the userData extra is absent.
	 */
	private class OSPSMessage{
		int port;
		String data;
	}

	/**
	 * Manufacturer code 8 selects the GCM backend and 13 the ADM backend. For any other code
	 * innerPushServices stays null, which the delegating methods below check so the manager
	 * reports unsupported, unregistered or failed instead of throwing.
	 */
	public OSPushServicesManager() 
	{	
		if (UtilsOS.getManufacturer() == 8 )
		{
			innerPushServices = new OSPushServicesGCM();
		}
		else if (UtilsOS.getManufacturer() == 13 )
		{
			innerPushServices = new OSPushServicesADM();
		}
		else
		{
			FactoryLogger.getLogger().write(1, LOG_TAG, "unsupported manufacturer");
		}
	}

	/**
	 * Package-private entry used by the retry receiver; returns false with no backend, so the
	 * caller does not mark the broadcast as handled.
	 */
	boolean handleIntent (Context context, Intent intent )
	{
		return innerPushServices == null ? false : innerPushServices.handleIntent(context, intent);
	}

	/**
	 * Gets the application version.
	 */
	private static int getAppVersion(Context context) 
	{
		// The versionCode of the running package is compared with the stored one to detect an app
		// update. A missing own package becomes an unchecked exception that callers here do not
		// catch.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			throw new RuntimeException("Coult not get package name: " + e);
		}
	}

	private void processMessage (OSPSMessage m )
	{
		onNotification(m.port, m.data);
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#allListenersSet()
	 */
	@Override
	public void allListenersSet() 
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "all registered");
		startupFinished = true;
		// Queued messages are delivered in the order they arrived, then the list is emptied so a
		// second call delivers nothing twice.
		for (OSPSMessage m : messagesBeforeStartup)
		{
			processMessage(m);
		}
		messagesBeforeStartup.clear();
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#doRegister()
	 */
	@Override
	protected void doRegister() 
	{
		// Without a backend the registration fails at once, so listeners still get a result.
		if (innerPushServices == null)
		{
			onRegistrationFailed();
		}
		else
		{	
			Context ctx = OSContext.getContext();
			innerPushServices.doRegister(ctx);		
		}
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#doUnregister()
	 */
	@Override
	protected void doUnregister() 
	{
		if (innerPushServices != null)
		{
			Context ctx = OSContext.getContext();
			innerPushServices.unregister(ctx);		
		}		
	}


	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#isSupported()
	 */
	@Override
	public boolean isSupported() 
	{
		return innerPushServices == null ? false : innerPushServices.isSupported();
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#isRegistrationValid()
	 */
	@Override
	public boolean isRegistrationValid() {
		// Asks the backend on each call rather than caching. For GCM this re-reads the stored id
		// and app version, and clears an id saved under an older version as a side effect.
		return innerPushServices == null ? false : innerPushServices.isRegistered(OSContext.getContext());
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.os.PushServicesManager#destroy()
	 */
	@Override
	public void destroy()
	{
		// The base class is torn down first, then the backend releases its own resources, such as
		// the GCM retry receiver.
		super.destroy();
		if (innerPushServices != null)
		{
			innerPushServices.destroy();
		}
	}	

	/**
	 * Both backends below report registration results through onRegistrationSuccess or
	 * onRegistrationFailed, either from doRegister itself or later from handleIntent when the
	 * service answers.
	 */
	interface InnerPushServices
	{
		boolean isSupported ();
		boolean isRegistered (Context context);
		void doRegister (Context ctx);
		void unregister (Context ctx);
		boolean handleIntent (Context context, Intent intent);
		void destroy ();		
	}

	private class OSPushServicesADM implements InnerPushServices
	{

		/**
		 * Registration callback sent by Amazon Device Messaging.
		 */
		private static final String INTENT_FROM_ADM_REGISTRATION_CALLBACK =
				"com.amazon.device.messaging.intent.REGISTRATION";

		/**
		 * Message received from Amazon Device Messaging.
		 */
		private static final String INTENT_FROM_ADM_MESSAGE =
				"com.amazon.device.messaging.intent.RECEIVE";

		/**
		 * Registration Id used by Amazon Device Messaging.
		 */
		private static final String EXTRA_REGISTRATION_ID = "registration_id";

		/**
		 * Registration error.
		 */
		private static final String EXTRA_ERROR = "error";

		/**
		 * The device has been unregistered.
		 */
		private static final String EXTRA_UNREGISTERED = "unregistered";

		private UtilsOS.ReflectionWrapper admClass;

		/**
		 * Builds the ADM object by reflection with the application context. If the class cannot be
		 * loaded or its isSupported returns false, admClass is left null, which turns every method
		 * of this backend into a no-op or a false result.
		 */
		OSPushServicesADM()
		{
			try{
				Context context = OSContext.getContext();
				admClass = UtilsOS.ReflectionWrapper.newInstance(
						"com.amazon.device.messaging.ADM", new Object[] { 
								context 
						}, new Class [] { Context.class } );

				if (!isSupported())
				{
					FactoryLogger.getLogger().write(2, LOG_TAG, "ADM is not supported");
					admClass = null;
				}
			}
			catch (Exception e)
			{
				FactoryLogger.getLogger().write(1, LOG_TAG, "ADM class is missing");
				FactoryLogger.getLogger().write(1, LOG_TAG, e);	
				admClass = null;
			}
		}

		@Override
		public boolean handleIntent(Context context, Intent intent)
		{
			boolean handled = false;

			try{
				String action = intent.getAction();
				if (action != null )
				{
					// A registration callback carries an id, an unregistered marker or an error.
					// An id always means success, and an unregister callback without an id is
					// ignored rather than reported as a failure.
					if (intent.getAction().equals(INTENT_FROM_ADM_REGISTRATION_CALLBACK)) 
					{
						handled = true;
						String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
						String error = intent.getStringExtra(EXTRA_ERROR);
						String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
						FactoryLogger.getLogger().write(LOG_TAG,
								"handleRegistration: registrationId = " + registrationId + ", error = " + error
								+ ", unregistered = " + unregistered);

						if (registrationId != null)
						{
							onRegistrationSuccess(registrationId);
						}
						else if (unregistered == null)
						{
							onRegistrationFailed();
						}
					}
					else if (intent.getAction().equals(INTENT_FROM_ADM_MESSAGE)) 
					{
						handled = true;
						FactoryLogger.getLogger().write(3, LOG_TAG, "Received notification");

						// A port extra that is not a number makes parseInt throw; the outer catch
						// logs it and the message is dropped, while handled is already true.
						int port = 0;
						String strPort = intent.getStringExtra("port");
						if (strPort != null)
						{
							port = Integer.parseInt(strPort);
						}

						OSPSMessage m = new OSPSMessage();
						m.port = port;
						m.data = intent.getStringExtra("userData");

						// Before startup finishes the message is queued rather than delivered, so
						// listeners registered later still receive it.
						if (!startupFinished)
						{
							FactoryLogger.getLogger().write(3, LOG_TAG, "notification put in queue");
							messagesBeforeStartup.add(m);
						}
						else
						{
							processMessage(m);
						}
					}
				}
			}
			catch (Exception ex)
			{
				FactoryLogger.getLogger().write(1, LOG_TAG, ex);
			}

			return handled;
		}	

		@Override
		public void doRegister(Context ctx)
		{
			if (admClass != null)
			{
				try
				{
					// An existing registration id is reported at once. Only when none exists is an
					// asynchronous registration started, whose result arrives later as a
					// registration callback intent; a false return from startRegister is reported
					// as a failure immediately.
					String regId = (String) admClass.invokeMethodReturnObject("getRegistrationId", null);
					if (regId == null)
					{
						if (!(Boolean)admClass.invokeMethod("startRegister", null ))
						{
							onRegistrationFailed();
						}
					}
					else
					{
						onRegistrationSuccess(regId);
					}
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, "doRegister call failed");
					FactoryLogger.getLogger().write(1, LOG_TAG, e);
					onRegistrationFailed();
				}
			}
		}

		@Override
		public void unregister(Context ctx)
		{
			if (admClass != null)
			{
				try
				{
					// Errors are only logged, since there is no failure callback for
					// unregistering.
					admClass.invokeMethod("startUnregister", null );
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, "startUnregister call failed");
					FactoryLogger.getLogger().write(1, LOG_TAG, e);
				}
			}
		}

		@Override
		public boolean isSupported() 
		{			
			boolean ret = false;
			if (admClass != null)
			{
				try
				{
					ret = (Boolean)admClass.invokeMethodReturnBool("isSupported", null );
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, "isSupported call failed");
					FactoryLogger.getLogger().write(1, LOG_TAG, e);
				}
			}

			return ret;
		}

		@Override
		public boolean isRegistered(Context context) 
		{			
			boolean ret = false;
			if (admClass != null)
			{
				try
				{
					// Registered means the ADM object currently returns a non-null id; any
					// reflection failure counts as not registered.
					String regId = (String) admClass.invokeMethodReturnObject("getRegistrationId", null);
					if (regId != null)
					{
						ret = true;
					}
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(1, LOG_TAG, "getRegistrationId call failed");
					FactoryLogger.getLogger().write(1, LOG_TAG, e);
				}
			}

			return ret;
		}		

		@Override
		public void destroy() 
		{			
		}		
	}

	private class OSPushServicesGCM implements InnerPushServices
	{
		/**
		 * Requests a new registration.
		 */
		private static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";

		/**
		 * Requests a new de-registration.
		 */
		private static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";

		/**
		 * Registration callback sent by Google Cloud Messaging.
		 */
		private static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK =
				"com.google.android.c2dm.intent.REGISTRATION";

		/**
		 * Registration Id used by Google Cloud Messaging.
		 */
		private static final String EXTRA_REGISTRATION_ID = "registration_id";

		/**
		 * Register or unregistration operation failed.
		 */
		private static final String EXTRA_ERROR = "error";

		/**
		 * The device has been unregistered.
		 */
		private static final String EXTRA_UNREGISTERED = "unregistered";

		/**
		 * Package of the Google services; checkDevice requires it to be installed, and the
		 * register and unregister intents are addressed to it.
		 */
		private static final String GSF_PACKAGE = "com.google.android.gsf";

		/**
		 * Preference key for the current backoff delay in milliseconds, stored next to the
		 * registration id.
		 */
		private static final String BACKOFF_MS = "backoff_ms";

		/**
		 * Sender id read from configuration; when it is null, isSupported returns false.
		 */
		private final String senderId = UtilsOS.getConfigParameter("VVM_GCM_PROJECT_REF");

		/**
		 * Created on the first register or unregister call and released in destroy, so at most one
		 * retry receiver is registered per backend instance.
		 */
		private GCMBroadcastReceiver sRetryReceiver;

		/**
		 * One hour, that is 3,600,000 ms.
		 */
		private final int MAX_BACKOFF_MS = (int) TimeUnit.SECONDS.toMillis(3600);
		private final Random random = new Random();

		/**
		 * Shared preferences used to store the registration state.
		 */
		private static final String PREFERENCES = "com.google.android.gcm";
		/**
		 * The id is stored together with the versionCode it was obtained under, so
		 * getRegistrationId can discard it after an app update.
		 */
		private static final String PROPERTY_REG_ID = "regId";
		private static final String PROPERTY_APP_VERSION = "appVersion";

		/**
		 * Initial delay before retrying a registration operation.
		 */
		private static final int DEFAULT_BACKOFF_MS = 3000;

		/**
		 * Random per-instance value sent with retry intents; a retry intent whose token does not
		 * match is logged and ignored.
		 */
		private final String TOKEN =
				Long.toBinaryString(new SecureRandom().nextLong());

		/**
		 * Extra used on registration retry intents.
		 */
		private final String EXTRA_TOKEN = "token";

		private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

		private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

		private static final String EXTRA_SENDER = "sender";
		private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

		/**
		 * Special message sent by GCM when some messages were deleted before delivery.
		 */
		private static final String VALUE_DELETED_MESSAGES = "deleted_messages";

		/**
		 * Special message to control internal flow.
		 */
		private static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";

		private static final String EXTRA_SPECIAL_MESSAGE = "message_type";

		private static final String EXTRA_TOTAL_DELETED = "total_deleted";
		
		private OSPushServicesGCM()
		{			
		}
		
		private void checkDevice (Context context) 
		{
			int version = Build.VERSION.SDK_INT;
			// Below API level 8, or without the Google services package, the device cannot
			// register. The exception is not caught here and propagates out of doRegister.
			if (version < Build.VERSION_CODES.FROYO) 
			{
				throw new UnsupportedOperationException(
						"Device must be at least API Level " + 8 + " (instead of " + version + ")");
			}
			PackageManager packageManager = context.getPackageManager();
			try 
			{
				packageManager.getPackageInfo(GSF_PACKAGE, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
			}

		}

		/**
		 * A fresh registration installs the retry receiver and resets the backoff to
		 * DEFAULT_BACKOFF_MS before sending the request.
		 */
		private void register(Context context, String ... senderIds) 
		{
			setRetryBroadcastReceiver(context);
			resetBackoff(context);
			internalRegister(context, senderIds);
		}

		private void internalRegister(Context context, String... senderIds) 
		{
			if (senderIds == null || senderIds.length == 0) {
				throw new IllegalArgumentException("No senderIds");
			}
			// Several sender ids are joined with commas, so a and b become "a,b"; a single id is
			// sent as is.
			StringBuilder builder = new StringBuilder(senderIds[0]);
			for (int i = 1; i < senderIds.length; i++) {
				builder.append(',').append(senderIds[i]);
			}
			String sendersList = builder.toString();
			FactoryLogger.getLogger().write(LOG_TAG,
					"Registering app " + context.getPackageName() + " of senders " + sendersList);
			Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
			intent.setPackage(GSF_PACKAGE);
			// An empty broadcast PendingIntent is attached so the services package can identify
			// the requesting application.
			intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
					PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			intent.putExtra(EXTRA_SENDER, sendersList);
			// This only starts the service; the result comes back later as a registration callback
			// intent, which handleIntent processes.
			context.startService(intent);
		}

		public void unregister(Context ctx) 
		{
			setRetryBroadcastReceiver(ctx);
			resetBackoff(ctx);
			internalUnregister(ctx);
		}	

		private void internalUnregister(Context context)
		{
			FactoryLogger.getLogger().write(LOG_TAG, "Unregistering app " + context.getPackageName());
			Intent intent = new Intent(INTENT_TO_GCM_UNREGISTRATION);
			intent.setPackage(GSF_PACKAGE);
			intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
					PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(intent);
		}

		private synchronized void setRetryBroadcastReceiver(Context context)
		{
			// The receiver listens only for retry intents in this package's category. The
			// permission argument restricts senders to holders of
			// <package>.permission.C2D_MESSAGE.
			if (sRetryReceiver == null)
			{
				sRetryReceiver = new GCMBroadcastReceiver();
				String category = context.getPackageName();
				IntentFilter filter = new IntentFilter(INTENT_FROM_GCM_LIBRARY_RETRY);
				filter.addCategory(category);
				String permission = category + ".permission.C2D_MESSAGE";
				FactoryLogger.getLogger().write(LOG_TAG, "Registering receiver");
				context.registerReceiver(sRetryReceiver, filter, permission, null);
			}
		}

		private String getRegistrationId(Context context) 
		{
			final SharedPreferences prefs = getGCMPreferences(context);
			String registrationId = prefs.getString(PROPERTY_REG_ID, "");
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int oldVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int newVersion = getAppVersion(context);
			// Integer.MIN_VALUE marks that no version was ever stored. For example, an id saved
			// under version 5 and read under version 6 is cleared and an empty string is returned,
			// which makes doRegister start a new registration.
			if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion) {
				FactoryLogger.getLogger().write(LOG_TAG,
						"App version changed from " + oldVersion + " to "
								+ newVersion + "; resetting registration id");
				clearRegistrationId(context);
				registrationId = "";
			}
			return registrationId;
		}

		public boolean isRegistered(Context context) 
		{
			// An empty string means not registered, whether the id was never stored, was cleared,
			// or was dropped after an update.
			return getRegistrationId(context).length() > 0;
		}

		private String clearRegistrationId(Context context) 
		{
			// Clearing stores an empty id, which also records the current app version.
			return setRegistrationId(context, "");
		}

		private String setRegistrationId(Context context, String regId) 
		{
			final SharedPreferences prefs = getGCMPreferences(context);
			String oldRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
			int appVersion = getAppVersion(context);
			FactoryLogger.getLogger().write(LOG_TAG, "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			// commit writes synchronously, so a following read sees the new id and version.
			editor.commit();
			return oldRegistrationId;
		}

		private void resetBackoff(Context ctxt)
		{
			FactoryLogger.getLogger().write(LOG_TAG, "resetting backoff for " + ctxt.getPackageName());
			setBackoff(ctxt, DEFAULT_BACKOFF_MS);
		}

		private int getBackoff(Context ctxt) 
		{
			final SharedPreferences prefs = getGCMPreferences(ctxt);
			// Falls back to DEFAULT_BACKOFF_MS, 3000 ms, when nothing has been stored yet.
			return prefs.getInt(BACKOFF_MS, DEFAULT_BACKOFF_MS);
		}

		/**
		 * Sets the backoff.
		 */
		private void setBackoff(Context ctxt, int backoff) 
		{
			final SharedPreferences prefs = getGCMPreferences(ctxt);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(BACKOFF_MS, backoff);
			editor.commit();
		}

		private SharedPreferences getGCMPreferences(Context context) 
		{
			// All GCM state lives in this one private preferences file: the id, its app version
			// and the backoff.
			return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}

		private void handleRegistration(Context context, Intent intent)
		{
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			FactoryLogger.getLogger().write(LOG_TAG,
					"handleRegistration: registrationId = " + registrationId + ", error = " + error
					+ ", unregistered = " + unregistered);
			// The id is saved before listeners are told, so isRegistered is already true when
			// onRegistrationSuccess runs.
			if (registrationId != null) {
				resetBackoff(context);
				setRegistrationId(context, registrationId);
				onRegistrationSuccess(registrationId);
			}
			else if (unregistered != null) 
			{
				// An unregister confirmation clears the stored id without notifying listeners.
				resetBackoff(context);
				clearRegistrationId(context);
			}
			else 
			{
				FactoryLogger.getLogger().write(2, LOG_TAG, "Registration error: " + error);
				if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) 
				{
					boolean retry = false;
					if (retry) 
					{
						int backoffTimeMs = getBackoff(context);
						int nextAttempt = backoffTimeMs / 2 + random.nextInt(backoffTimeMs);
						FactoryLogger.getLogger().write(2, LOG_TAG,
								"Scheduling registration retry, backoff = " + nextAttempt
								+ " (" + backoffTimeMs + ")");
						Intent retryIntent = new Intent(INTENT_FROM_GCM_LIBRARY_RETRY);
						retryIntent.putExtra(EXTRA_TOKEN, TOKEN);
						PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + nextAttempt,
								retryPendingIntent);
						// Next retry should wait longer.
						if (backoffTimeMs < MAX_BACKOFF_MS)
						{
							setBackoff(context, backoffTimeMs * 2);
						}
					}
					else 
					{
						FactoryLogger.getLogger().write(2, LOG_TAG, "Not retrying failed operation");
						onRegistrationFailed();
					}
				}
				else 
				{
					// Unrecoverable error, notify app
					onRegistrationFailed();
				}
			}
		}	

		/**
		 * {@inheritDoc}
		 */
		public boolean handleIntent(Context context, Intent intent)
		{
			boolean handled = false;
			try
			{
				String action = intent.getAction();
				if (action != null)
				{
					if (action.equals(INTENT_FROM_GCM_REGISTRATION_CALLBACK)) 
					{
						handled = true;
						handleRegistration(context, intent);
					}
					else if (action.equals(INTENT_FROM_GCM_MESSAGE)) 
					{
						handled = true;
						// checks for special messages
						String messageType = intent.getStringExtra(EXTRA_SPECIAL_MESSAGE);
						// Special messages carry a message_type extra and are only logged; they
						// are never passed to listeners or queued.
						if (messageType != null) 
						{
							if (messageType.equals(VALUE_DELETED_MESSAGES)) {
								String sTotal = intent.getStringExtra(EXTRA_TOTAL_DELETED);
								if (sTotal != null) 
								{
									try 
									{
										int total = Integer.parseInt(sTotal);
										FactoryLogger.getLogger().write(3, LOG_TAG, "Received deleted messages notification: " + total);
									} 
									catch (NumberFormatException e)
									{
										FactoryLogger.getLogger().write(2, LOG_TAG,
												"GCM returned invalid number of deleted messages: " + sTotal);
									}
								}
							} 
							else 
							{
								FactoryLogger.getLogger().write(2, LOG_TAG, "Received unknown special message: " + messageType);
							}
						} 
						else 
						{						
							FactoryLogger.getLogger().write(3, LOG_TAG, "Received notification");
							// Same port and userData handling as the ADM backend, so a non-numeric
							// port is caught by the outer catch and the message is dropped.
							int port = 0;
							String strPort = intent.getStringExtra("port");
							if (strPort != null)
							{
								port = Integer.parseInt(strPort);
							}

							OSPSMessage m = new OSPSMessage();
							m.port = port;
							m.data = intent.getStringExtra("userData");

							if (!startupFinished)
							{
								FactoryLogger.getLogger().write(3, LOG_TAG, "notification put in queue");
								messagesBeforeStartup.add(m);
							}
							else
							{
								processMessage(m);
							}
						}
					}
					else if (action.equals(INTENT_FROM_GCM_LIBRARY_RETRY)) 
					{
						// A retry with a valid token repeats whichever operation fits the stored
						// state: unregister when an id is still stored, otherwise register with
						// the configured sender id. Neither path resets the backoff or reinstalls
						// the receiver.
						String token = intent.getStringExtra(EXTRA_TOKEN);
						if (!TOKEN.equals(token)) 
						{
							// make sure intent was generated by this class, not by a
							// malicious app.
							FactoryLogger.getLogger().write(2, LOG_TAG, "Received invalid token: " + token);
						}
						else 
						{
							// retry last call
							if (isRegistered(context)) 
							{
								internalUnregister(context);
							}
							else 
							{
								internalRegister(context, senderId);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				FactoryLogger.getLogger().write(1, LOG_TAG, ex);
			}

			return handled;
		}


		@Override
		public void doRegister(Context ctx)
		{
			// checkDevice may throw before anything is sent. A stored id that is valid for the
			// current app version is reported without contacting the service.
			checkDevice(ctx);
			String regId = getRegistrationId(ctx);
			if (regId.equals("")) 
			{
				register(ctx, senderId);
			}
			else 
			{
				onRegistrationSuccess(regId);
			}
		}

		@Override
		public boolean isSupported() 
		{
			// Only the API level and the sender id are checked here; the Google services package
			// is checked later in checkDevice.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && senderId != null;
		}

		@Override
		public void destroy()
		{
			// Unregisters only when a receiver exists, then clears the field so a later register
			// or unregister call installs a new one.
			if (sRetryReceiver != null)
			{
				FactoryLogger.getLogger().write(LOG_TAG, "Unregistering receiver");
				Context context = OSContext.getContext();
				context.unregisterReceiver(sRetryReceiver);
				sRetryReceiver = null;
			}
		}

		/**
		 * Receiver for retry operations.
		 */
		private class GCMBroadcastReceiver extends BroadcastReceiver 
		{

			/* (non-Javadoc)
			 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
			 */
			@Override
			public final void onReceive(Context context, Intent intent) 
			{
				FactoryLogger.getLogger().write(LOG_TAG, "onReceive: " + intent.getAction());
				// The manager comes from the factory and is cast to this class. The broadcast is
				// marked RESULT_OK only when a backend is present, supported and recognised the
				// intent.
				OSPushServicesManager psm = (OSPushServicesManager)FactoryPushServicesManager.getPushServicesManager();
				if (psm.isSupported() && psm.handleIntent(context, intent)) 
				{
					setResult(Activity.RESULT_OK, null, null);
				}
			}
		}
	}	
}
