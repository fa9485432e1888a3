/*
 * Posts and removes status-bar notifications for AlertNotification objects. Taps are routed to
 * OSReceivers with the notification's userData, and clears go to a shared delete action. Whether
 * the wake lock, LED, vibration and sound are added depends on the current media mode and call
 * status. A launcher badge content provider is updated with the notification count when that
 * provider exists. Standalone sounds play through MediaManager, and playback is stopped by
 * player-state or call-status callbacks, which is why the constructor registers this object as a
 * telephony listener.
 */
package com.lanretec.framework.ui.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSReceivers;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.NotificationManager;

public class OSNotificationManager extends NotificationManager implements MediaManager.MediaManagerListener, Telephony.TelephonyListener {

    /**
     * The id is appended to this action per notification, so each tap PendingIntent is distinct.
     * The delete action is used as is.
     */
    public static final String ACTION_NOTIF_CALLBACK = "com.lanretec.notificationCallback";
    public static final String ACTION_NOTIF_DELETE = "com.lanretec.notificationClearCallback";
	private MediaManager mediaManager;
	private Telephony telephonyObserver;
	/**
	 * Set only when startPlay succeeds. Cleared when a stopping player state arrives or the call
	 * status leaves 4.
	 */
	private boolean probablyPlaying;
	
	static final String NOTIF_BADGE_ID = "BADGE";
	
	OSNotificationManager() {
		this.mediaManager = FactoryMediaManager.getMediaManager();
		this.telephonyObserver = FactoryTelephony.getTelephonyObserver();		
		// Keep an eye on future calls
		this.telephonyObserver.addTelephonyListener(this);

	}
	
	protected void showNotification(AlertNotification not) {
		Context context = OSContext.getContext();
		
	    android.app.NotificationManager nm = (android.app.NotificationManager)
	    		context.getSystemService(Context.NOTIFICATION_SERVICE);

	    CharSequence contentTitle = not.title;
	    CharSequence contentText = not.text;

	    // Because the action differs by id, PendingIntents with request code 0 and
	    // FLAG_UPDATE_CURRENT do not overwrite each other's userData extra.
	    Intent notificationIntent = new Intent(ACTION_NOTIF_CALLBACK+not.id, null, context,OSReceivers.class);
	    
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    notificationIntent.putExtra(ACTION_NOTIF_CALLBACK, not.userData);
	    PendingIntent contentIntent = PendingIntent.getBroadcast(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	
	    
	    // First parameter is the status icon ID
	    // Second parameter is the ticker text
	    // Third parameter is the time we want the notification
	    // to be posted.
	    Notification notif = null;
	    // Ticker text appears only for notifications that carry a sound.
	    notif = new Notification(OSImages.getIcon(not.iconSmall), not.sound != null ? not.text : null,
	    		System.currentTimeMillis());
	    notif.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    notif.number = not.number;

	    // 1st. Let the (rarely) needed wake-up;
	    int audioMode = mediaManager.getMode();
	    int callStatus = telephonyObserver.getCallStatus();
		// The wake lock has a 5000 ms timeout, so it releases itself without an explicit release
		// call.
		if (not.sound != null && callStatus == 4) {			
			PowerManager pm = (PowerManager) OSContext.getContext().getSystemService(Context.POWER_SERVICE); 
			
			
			pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | 
					 PowerManager.ACQUIRE_CAUSES_WAKEUP, "FW_NOT").acquire(5000);

				// Bright green LED. 
				notif.ledARGB = 0xff00ff00;
				// LED blinks 300 ms on and 1000 ms off.
				notif.ledOnMS = 300;
				notif.ledOffMS = 1000;	
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		
			
			// Vibrate only in these audio modes
			if (audioMode == 0 || audioMode == 1)
					notif.defaults |= Notification.DEFAULT_VIBRATE;		
		}
		
		
		
		// Clear callback
		Intent ndeleteIntent = new Intent(ACTION_NOTIF_DELETE,  null,context, OSReceivers.class);
		ndeleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Every notification shares this one delete PendingIntent, which carries no
		// per-notification data.
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context,0,ndeleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notif.deleteIntent = pendingDeleteIntent;
	
	    // Second make the sound if compatible
	    if (not.sound != null && audioMode == 0 && callStatus == 4) {
	    	notif.sound = Uri.parse(not.sound);
	    	// Bare file name: use the bundled raw resource
	    	if (not.sound.indexOf('/')==-1)
	    		notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + (not.sound.indexOf('.')==-1 ? not.sound : not.sound.substring(0,not.sound.indexOf('.')))); 
	    }
	    
	    
	    // Clear it just in case
	    nm.cancel(not.id,0);
	    // Tag is the notification id and the numeric id is 0. The cancel before it makes a repost
	    // replace any earlier entry with that tag.
	    nm.notify(not.id,0,notif);

	    // With showAlways and an activity in the foreground, the listener is told at once as if
	    // the user had tapped.
	    if (not.showAlways && OSUIApplication.getCurrentActivity() != null) {
	    	triggerNotification(not.userData);
	    }
	    
	    setBadge(not.number);
	    
	}
	
	///////// Samsung launcher badge		/////////
	private void setBadge(int number) {
		// The query only checks that the badge provider exists, and its cursor is closed at once.
		// The row for this package is updated, and a row is inserted when none matched.
		FactoryLogger.getLogger().write("FW_NOT", "Setting badge to " + number);
		Context context = OSContext.getContext();
		Uri mUri = Uri.parse("content://com.sec.badge/apps");
		Cursor mCur = context.getContentResolver().query(mUri, null, null,
				null, null);
		if (mCur != null) {
			mCur.close();
			ContentValues mContentValues = new ContentValues();
			mContentValues.put("package", context.getPackageName());
			mContentValues.put("class", OSUIProcess.class.getName());
			mContentValues.put("badgecount", number);
			int scount = context.getContentResolver().update(
					Uri.parse("content://com.sec.badge/apps"),
					mContentValues, "package=?", new String[] { context.getPackageName() });
			if (scount == 0) {
			  context.getContentResolver().insert(
					Uri.parse("content://com.sec.badge/apps"), mContentValues);
			}
		}
	}


	/**
	 * Plays only when mode is 0 and call status is 4. Passing this as listener makes playerUpdate
	 * stop the player later.
	 */
	public void soundNotification(String url) {
		// First make the sound if compatible
		int audioMode = mediaManager.getMode();
		int callStatus = telephonyObserver.getCallStatus();
		if (url != null && audioMode == 0 && callStatus == 4) {
			mediaManager.setSpeaker(true);
			if (mediaManager.startPlay(url, this, false))
				probablyPlaying = true;
		}		
	}

	
	public void triggerNotification(final String userData) {
		
		// The listener is called through UtilsOS.runSerially rather than on the caller's stack. A
		// null listener is skipped.
		UtilsOS.runSerially(new Runnable() {
			@Override
			public void run() {
		    	if (OSNotificationManager.this.getListener() != null)
		    		OSNotificationManager.this.getListener().onNotificationOpened(userData);			
			}
		});
	}

	/**
	 * States 1, 2 and 4 stop playback and clear the flag. Other states leave it running.
	 */
	public void playerUpdate(int playerstate) {
		switch(playerstate) {
		case 1:
		case 2:
		case 4:
			mediaManager.stopPlayer();
			probablyPlaying = false;
			break;
		
		}
	}

	protected void hideNotification(final AlertNotification not) {
	    android.app.NotificationManager nm = (android.app.NotificationManager)
	    	OSContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(not.id,0);
		// Sets the badge to the hidden notification's own number.
		setBadge(not.number);
	}

	protected void hideAllNotifications() {
	    android.app.NotificationManager nm = (android.app.NotificationManager)
		    OSContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();			
			// Removing everything resets the badge to 0.
			setBadge(0);
	}

	public void onCallStatusChange(int callStatus) {
		// Stops a sound started by soundNotification as soon as the call status is no longer 4.
		if (callStatus != 4 && probablyPlaying) {
			mediaManager.stopPlayer();
			probablyPlaying = false;
		}
	}


}
