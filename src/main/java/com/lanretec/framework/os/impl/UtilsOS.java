/*
 * Static Android helper layer that the rest of the framework calls for device facts, hand-offs to
 * native apps and platform services. Identity and configuration getters read Build,
 * TelephonyManager and two property sets (an external override file layered over an asset file),
 * and several of them cache their result in static fields after the first call. The send, call,
 * browse, record and tone-picking helpers build Intents and launch them; the result-based ones
 * park a listener in a static field that the matching *Complete method consumes and clears. The
 * embedded browser, proximity lock and wake lock keep their live objects in static fields, and
 * deferred UI work is funnelled through runSerially onto the main looper. The reflection helpers
 * and ReflectionWrapper call members by name, mapping boxed arguments to primitive parameter
 * types.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretec.framework.os.FileManager;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSImages;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.resource.ResourceBundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

public class UtilsOS 
{
	/**
	 * Intent action used by setWallPaper to open the live wallpaper chooser.
	 */
	public static final String ACTION_LIVE_WALLPAPER_CHOOSER = "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER";

	/**
	 * Action of the broadcast that returnRingtoneUri sends, carrying the chosen URI under the
	 * "uri" extra.
	 */
	public static final String BROADCAST = "com.lanretec.framework.set_ringtone";
	
	public static final String DRM_AUTHORITY = "drm";
	
	static final String LOG_TAG = "FW_UTILS";
	/**
	 * Action probed by supportedMessageTypes and launched for message type 8 in
	 * invokeNativeSendMultiple.
	 */
	static final String ACTION_VOICESMS = "com.lanretec.voicesms.VOICE_SMS";
	
	private static final int API_LEVEL_8 = 8;
	
	static final int COMPONENT_ENABLED_STATE_DEFAULT = 0;
	static final int COMPONENT_ENABLED_STATE_ENABLED = 1;
	static final int COMPONENT_ENABLED_STATE_DISABLED = 2;
	static final int COMPONENT_ENABLED_STATE_DISABLED_USER = 3;
	
	public static final int UO_PHONE_DEST_VOICE			= 0; 
	public static final int UO_PHONE_DEST_VIDEO			= 1;
	
	public static final int SOCIAL_LOGIN_OK = 0;
	public static final int SOCIAL_LOGIN_FAILED_ERROR = -1;
	public static final int SOCIAL_LOGIN_GENERAL_ERROR = -2;
	public static final int SOCIAL_LOGIN_NOT_IMPLEMENTED_ERROR = -3;
	
	public static final int SOCAIL_RESULT_OK = 0;
	public static final int SOCIAL_RESULT_ERROR = -1;
	
	/**
	 * A proximity reading below this counts as near in the sensor listener, provided it is also
	 * below the sensor's maximum range.
	 */
	private static final float PROXIMITY_THRESHOLD = 5.0f;
	private static final int WAKE_BIT_PROXIMITY_SCREEN_OFF = 0x00000020;  

	/**
	 * Last near/far decision of the proximity listener; reset to false when the lock is switched
	 * off.
	 */
	private static  boolean isProximityLockOn = false;
	private static  PowerManager.WakeLock proximityWakeLock = null;
	
	/**
	 * Loaded once by getConfigParameter. m_externalProperties stays null unless the external file
	 * exists, and when it is present its values take precedence.
	 */
	private static Properties m_applicationProperties = null;
	private static Properties m_externalProperties = null;
	
	/**
	 * Filled on the first display query and reused afterwards, so later changes to display size or
	 * orientation are not reflected.
	 */
	private static DisplayMetrics mDisplayMetrics = null;
	/**
	 * Non-null exactly while the proximity lock is on; setProximityScreenLock uses it as the
	 * on/off state.
	 */
	private static SensorEventListener proximitySensorListener;

	private static KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Embedded browser view while it is attached to the root view; null after
	 * closeEmbeddedBrowser.
	 */
	private static WebView webView;
	
	/**
	 * -1 until the first supportedMessageTypes call, then 1 if some activity handles
	 * ACTION_VOICESMS, else 0.
	 */
	private static int isVoiceSmsAvailable = -1;
	private static boolean isLastUserActivityTouch = true;
	private static long lastUserActivityTime = 0;

	/**
	 * Null until isDebug succeeds with a context; a Boolean so that unknown can be told apart from
	 * false.
	 */
	private static Boolean isDebug = null;
	
	/**
	 * Requested geometry of the embedded browser. setEmbeddedBrowserPosition stores it even before
	 * the view exists, so invokeEmbeddedBrowser can apply it later.
	 */
	private static int webX;
	private static int webY;
	private static int webWidth;
	private static int webHeight;

	public static final int SDK_VERSION_ECLAIR = 5;
	public static final int SDK_VERSION_FROYO = 8;
	public static final int SDK_VERSION_GINGERBREAD_MR1 = 10;

	/**
	 * Parsed once at class load from the string SDK field; getVideoThumbnail compares it with the
	 * Froyo level.
	 */
	private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Same value as SDK_VERSION, except that a non-numeric SDK string yields 0 instead of an
	 * exception.
	 */
	static int getSDKVersionNumber() 
	{
	    int version_sdk;
	    try {
	        version_sdk = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException e) {
	        version_sdk = 0;
	    }
	    return version_sdk;
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the application info once and caches it. While no context is
	 * available it returns false without caching, so a later call can still compute the real
	 * value.
	 */
	public static boolean isDebug() 
	{
		boolean ret = false;
		if(isDebug == null)
		{
			Context ctx = OSContext.getContext();
			if(ctx != null) {
				int flags = ctx.getApplicationContext().getApplicationInfo().flags;
				isDebug = new Boolean((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
				ret = isDebug.booleanValue();
			}
		} else {
			ret = isDebug;
		}
		return ret;
	}

	static Boolean isEmulator = null;
	/**
	 * Cached after the first call; true when the build fingerprint begins with "generic" or the
	 * model name contains "sdk".
	 */
	public static boolean isAnEmulator() {
		if(isEmulator == null) {
			isEmulator = new Boolean(Build.FINGERPRINT.startsWith("generic")
			        || Build.MODEL.indexOf("sdk") >= 0);
		}
		return isEmulator;
	}
	
	/**
	 * Returns 13 when the manufacturer matches the one name compared here, ignoring case, and 8
	 * otherwise, including for a null manufacturer. getPlatformIndex turns 13 into "AM".
	 */
	public static int getManufacturer() 
	{
		String bm = Build.MANUFACTURER;
		return (bm != null && bm.equalsIgnoreCase("amazon")) ? 13 : 8;
	}
	
	/**
	 * For the matched manufacturer the result is its lower-case name, with " sdk" appended on an
	 * emulator. For every other device the model is only checked for null: a non-null model
	 * becomes "sdk" or "android" depending on isAnEmulator, and a null model returns null.
	 */
	public static String getManufacturerName() 
	{
		String platform;
		
		String bm = Build.MANUFACTURER;
		
		if(bm != null && bm.equalsIgnoreCase("amazon")) {
			if( isAnEmulator() ) {
				platform = "amazon sdk";
			} else {
				platform = "amazon";
			}
		} else { 
			
			platform = getPlatform();
			if(platform != null) {
				if( isAnEmulator() ) {
					 platform = "sdk";
				} else {
					platform = "android";
				}
			}
		}
		 
		return platform;
	}
	
	public static String getPackageFileExtention()
	{
		return ".apk";
	}
	
	/**
	 * The voice-SMS probe runs once and is cached in isVoiceSmsAvailable. Bit 8 set in
	 * requirements, or no voice-SMS handler, gives 5; otherwise bit 4 set gives 12, else 13.
	 * Example: requirements 4 with a handler installed gives 12, while requirements 12 gives 5
	 * because bit 8 is set.
	 */
	public static int supportedMessageTypes(int requirements) 
	{
		if(isVoiceSmsAvailable == -1)
		{
			Intent intent = new Intent(ACTION_VOICESMS);

			// Only activities matching MATCH_DEFAULT_ONLY count, so a handler without the default
			// category is not seen.
			PackageManager pm = OSContext.getContext().getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			isVoiceSmsAvailable = list.size() > 0 ? 1 : 0;
		}
		
		int supportedTypes = 13;
		if (isVoiceSmsAvailable != 0 && ((requirements & 8) == 0)) 
		{
			if ((requirements & 4) != 0) {
				supportedTypes = 12;
			}
		}
		else 
		{
			supportedTypes = 5;
		}
		return supportedTypes;
	}
	
	/**
	 * A null address yields an empty address list rather than a list holding null;
	 * emailAddressType 0 selects the plain email recipient field.
	 */
	public static void invokeNativeSend(int messageType, String address, String subject, String text, InputStream attachment, String mimeType) 
	{
		Vector addresses = new Vector();
		if(address != null) {
			addresses.addElement(address);
		}
		invokeNativeSendMultiple(messageType, addresses, subject, text, attachment, mimeType, 0);
	}
	
	/**
	 * Joins the non-null entries with separator, skipping nulls without leaving empty slots.
	 * Example: [a, null, b] with "; " gives "a; b". An empty or all-null vector gives the empty
	 * string, never null.
	 */
	private static String addressesToString(Vector addresses, String separator) 
	{
		StringBuilder address = null;

		int size = addresses.size();
		for(int i = 0; i < size; i++) 
		{
			String strAddr = (String)addresses.elementAt(i);
			if(strAddr != null) {
	    		if(address == null) {
	    			address = new StringBuilder();
	    			address.append(strAddr);
	    		} else {
	    			address.append(separator);
	    			address.append(strAddr);
	    		}
			}
		}
		
		return address == null ? "" : address.toString();
	}
	
	/**
	 * Picks an Intent by messageType: 4 builds an email send, 2 targets the platform messaging
	 * composer, 1 an SMS SENDTO URI and 8 the voice-SMS action; any other value sends nothing. An
	 * attachment is first copied to a file so it can be passed by URI, and if that copy fails
	 * nothing is sent. Branches that start their own activity clear sendIntent; those that leave
	 * it set are started by the shared block at the end.
	 */
	public static void invokeNativeSendMultiple(int messageType, Vector addresses, String subject, String text, InputStream attachment, String mimeType, int emailAddressType) 
	{
		// The extension depends only on mimeType, so calls with the same type reuse one file name
		// and the later copy replaces the earlier one.
		String ext = CommonUtils.mimeTypeToExtension(mimeType);
		boolean canSend = true;
		
		String attachPath = null;
		if(attachment != null) {
			// Sending stays blocked unless the copy below runs to completion.
			canSend = false;
			try {
				String storage_state = Environment.getExternalStorageState();
				// The copy proceeds only when external storage reports mounted; otherwise a toast
				// is shown and canSend stays false.
				if(storage_state.contains(Environment.MEDIA_MOUNTED)) {
					File f = new File(OSContext.getContext().getFilesDir().getAbsolutePath(), "attachment" + ext);
					// An old attachment file is removed so the new stream starts from an empty
					// file.
					if(f.exists()) {
						f.delete();
					}
					f.createNewFile();
					f.deleteOnExit();
					FileOutputStream out = new FileOutputStream(f);
	
					int len;
					byte []buf = new byte[1024];
					while((len = attachment.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
					
					// The URI path is the file's absolute path inside getFilesDir, the directory
					// that MyContentProvider.openFile restricts reads to.
					attachPath = "content://com.lanretec.silentvvm/" + f.getAbsolutePath();
					
					canSend = true;
				} else {
					Toast.makeText(OSContext.getContext(), ResourceBundle.getString("TXT_ERR_NO_SDCARD"), Toast.LENGTH_LONG).show();
				}
			} catch (FileNotFoundException e) {
				FactoryLogger.getLogger().write(e);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
			}
		}
		
		if(canSend) {
			Intent sendIntent = null;
		
			switch(messageType) 
			{
				case 4:
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					
					// emailAddressType 1 puts the recipients in CC, 2 in BCC and any other value
					// in the To field.
					if(addresses != null && addresses.size() > 0) {
						String intentEmail;
		
						switch(emailAddressType) {
						case 1:
							intentEmail = Intent.EXTRA_CC;
							break;
						case 2:
							intentEmail = Intent.EXTRA_BCC;
							break;
						default:
							intentEmail = Intent.EXTRA_EMAIL;
						}
						String[] strAddresses = new String[addresses.size()];
						// copyInto requires every element to be a String or null; null entries are
						// passed through unchanged.
						addresses.copyInto(strAddresses);
						sendIntent.putExtra(intentEmail, strAddresses);
					}
					if(subject != null) {
		    			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					if(text != null) {
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					// With an attachment the caller's MIME type is used and read permission on the
					// content URI is granted to the receiving app; without one the type is
					// text/plain.
					if(attachPath != null) {
						sendIntent.setType(mimeType);
		    			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachPath));
					} else {
						sendIntent.setType("text/plain");
					}
					{
						// Final copy so the click listener below can set the chosen component on
						// the same Intent.
						final Intent intent = sendIntent;
						// Resolving a mailto SENDTO lists apps that send email, rather than every
						// app that accepts ACTION_SEND.
						final Intent pickIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
						final PackageManager pm = OSContext.getContext().getPackageManager();
						final List<ResolveInfo> list = pm.queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY);
						// No email app: an error dialog is shown and nothing is sent.
						if(list.size() == 0) {
							FactoryUIManager.getUIManager().createQueryDialog(
								ResourceBundle.getString("TXT_INVOKE_ERROR"),
								ResourceBundle.getString("TXT_NO_EMAIL_ACCOUNT"),
								ResourceBundle.getString("TXT_CMDOK"),
								null).show(null);
						} else if(list.size() == 1) {
							// Exactly one app: the send Intent is pinned to it and started without
							// a chooser.
							ResolveInfo info = list.get(0);
							sendIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
							try {
								OSContext.getContext().startActivity(sendIntent);
							} catch (Exception e) {
								FactoryLogger.getLogger().write(e);
							}
						} else {
							// Several apps: a dialog lists them with label and icon, and the
							// tapped entry receives the Intent.
							AlertDialog.Builder builder = new AlertDialog.Builder(OSUIApplication.getCurrentActivity());
							builder.setTitle(ResourceBundle.getString("TXT_SENDBY"));
							
				            ListAdapter adapter = new ArrayAdapter<ResolveInfo>(
				        	    OSUIApplication.getCurrentActivity(),
				            	android.R.layout.select_dialog_item,
				            	android.R.id.text1,
				                list) { 
				                public View getView(int position, View convertView, ViewGroup parent) {
				                    View v =super.getView(position, convertView, parent); 
				                    TextView tv = (TextView)v.findViewById(android.R.id.text1); 
				                    tv.setText(list.get(position).activityInfo.applicationInfo.loadLabel(pm).toString()); 
				                    tv.setCompoundDrawablesWithIntrinsicBounds(list.get(position).activityInfo.applicationInfo.loadIcon(pm), null, null, null); 
				                    // Converts 5 dp to pixels with rounding; at density 1.5 this
				                    // is (int)(7.5 + 0.5) = 8 px.
				                    int dp5 = (int) (5 * OSUIApplication.getCurrentActivity().getResources().getDisplayMetrics().density + 0.5f); 
				                    tv.setCompoundDrawablePadding(dp5); 
				                    return v; 
				            	}
				            };
	
							builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									ResolveInfo info = list.get(i);
									intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
									try {
										OSContext.getContext().startActivity(intent);
									} catch (Exception e) {
										FactoryLogger.getLogger().write(e);
									}
								}
							});
							AlertDialog dlg = builder.create();
							dlg.show();
							dlg.getListView().setAdapter(adapter);
						}
					}
					
					// Cleared so the shared launch at the end does not start the email Intent a
					// second time; email is started only by the branches above.
					sendIntent = null;
					break;
				case 2: 
				{
					String separator = "; ";
					// For one manufacturer matched by name the separator is a comma instead of a
					// semicolon. addressesToString never returns null, so the address extra is
					// always set.
					if(Build.MANUFACTURER.toLowerCase().contains("samsung")) {
						separator = ", ";
					}
					String address = addressesToString(addresses, separator);
					
					sendIntent = new Intent(Intent.ACTION_SEND, null);
					// Targets the platform messaging app's compose activity directly; the subject
					// goes under both the standard key and a plain "subject" key.
					sendIntent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					sendIntent.putExtra("sms_body", text);
					if(address != null) {
						sendIntent.putExtra("address", address);
					}
					if(subject != null) {
		    			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    			sendIntent.putExtra("subject", subject);
					}
					if(attachPath != null) {
						sendIntent.setType(mimeType);
		    			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachPath));
					}
					try {
						OSContext.getContext().startActivity(sendIntent);
						// Cleared after a successful start so the shared block does not launch it
						// again.
						sendIntent = null;
					} catch (Exception e) {
						FactoryLogger.getLogger().write(e);
						// On failure the explicit component is dropped and sendIntent stays set,
						// so the shared block retries the same Intent and lets the system pick a
						// handler.
						sendIntent.setComponent(null);
					}
					break;
				}
				case 1: 
				{
					String separator = ";";
					if(Build.MANUFACTURER.toLowerCase().contains("samsung")) {
						separator = ",";
					}
					String address = addressesToString(addresses, separator);
					
					// The joined addresses form the sms: URI; the text is passed as the URI
					// fragment and again as the sms_body extra.
					sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", address, text));
					sendIntent.putExtra("sms_body", text); 
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					break;
				}
				case 8:
					// The voice-SMS Intent is started from the current activity rather than the
					// application context, with addresses joined by ";".
					sendIntent = new Intent(ACTION_VOICESMS);
					sendIntent.putExtra("sms_body", text);
					sendIntent.putExtra("address", addressesToString(addresses, ";"));
					OSUIApplication.getCurrentActivity().startActivity(sendIntent);
					sendIntent = null;
					break;
			}
			
			if(sendIntent != null) {
				try {
					// setFlags replaces any flags added earlier in the branch with this fixed set.
					sendIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
	  			    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					OSContext.getContext().startActivity(sendIntent);
				} catch (Exception e) {
					FactoryLogger.getLogger().write(e);
				}
			}
		}
	}
	
	/**
	 * A null or empty number opens the dialer with nothing filled in; any other value is called
	 * directly through a tel: URI.
	 */
	public static void callNumber(String number, int destination)
	{ 
		Intent intent;
		if(number == null || number.equals("")) {
			intent = new Intent(Intent.ACTION_DIAL);
		} else { 
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			OSContext.getContext().startActivity(intent);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(e);
		}
	}
	
	/**
	 * Opens the live wallpaper chooser; does nothing while no context is registered.
	 */
	public static void setWallPaper()
	{
		Context context = OSContext.getContext();
		if(context != null) {
			Intent intent = new Intent();
	  
			intent.setAction(ACTION_LIVE_WALLPAPER_CHOOSER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
			context.startActivity(intent);
		}
	}
	
	/**
	 * Opens url in an external viewer and returns true once startActivity returns without an
	 * exception; null returns false at once. Audio and DRM extensions get explicit MIME types, and
	 * DRM files are first looked up in the DRM content provider so the viewer receives their
	 * content URI.
	 */
	public static boolean invokeNativeBrowser(String url) 
	{
		boolean ret;
		if(url == null) {
			return false;
		}
		
		try 
		{
			if(url.indexOf(':') == -1) {
				url = "file://" + url;
			}
			Uri uri = Uri.parse(url);
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			
			String ext = null;
			// Taken from the last dot anywhere in the URL string; a URL without a dot has no
			// extension and is opened by its data alone.
			int idx = url.lastIndexOf('.');
			if(idx >= 0) {
				ext = url.substring(idx);
			}
			
			if(ext != null && (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav") || ext.equalsIgnoreCase(".amr"))) {
				myIntent.setDataAndType(uri, "audio/*");
			} else if(ext != null && (ext.equalsIgnoreCase(".dm") || ext.equalsIgnoreCase(".dcf"))) {
				
				// Default for a .dm file, while a .dcf file starts with audio/mp3; either is
				// replaced by the MIME type of a matching DRM store row.
				String mimeType = "application/vnd.oma.drm.message";
				if(ext.equalsIgnoreCase(".dcf")) {
					mimeType = "audio/mp3";
				}
				// The title is the last path segment without its final extension:
				// ".../music/song.dcf" gives "song". A name whose only dot is its first character
				// keeps that dot.
				String title = uri.getLastPathSegment();
				if (title != null) {
				    int dot = title.lastIndexOf('.');
				    if (dot > 0) title = title.substring(0, dot);
				}
				
				boolean isDrmStore = false;

				ContentResolver cr = OSContext.getContext().getContentResolver();
	
				// look the file up in the DRM store, first by title, then by path
				Cursor cursor = cr.query( 
					Audio.CONTENT_URI, 
					new String[] { Audio._ID, Audio.MIME_TYPE },
			        Audio.TITLE + " LIKE ?",
			        new String[] { "%" + title + "%" }, null );

				if(cursor != null) {
					try {
				        if (cursor.moveToFirst()) {
				        	// The first matching row wins: its _ID is appended to the DRM audio
				        	// URI and its MIME type replaces the guessed one.
				        	uri = Uri.withAppendedPath( Audio.CONTENT_URI, cursor.getString(0) );
				        	mimeType = cursor.getString(1);
				        	isDrmStore = true;
				        }
					} finally {
						cursor.close();
						cursor = null;
					}
				}
				// The path match runs only when the title match found nothing; if neither matches,
				// the original file URI and guessed MIME type are used.
				if(!isDrmStore) {
					try {
						cursor = cr.query( 
							Audio.CONTENT_URI, 
							new String[] { Audio._ID, Audio.MIME_TYPE },
					        Audio.DATA + " LIKE ?",
					        new String[] { "%" + title + "%" }, null );
	
						if(cursor != null) {
					        if (cursor.moveToFirst()) {
					        	uri = Uri.withAppendedPath( Audio.CONTENT_URI, cursor.getString(0) );
					        	mimeType = cursor.getString(1);
					        }
						}
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				}
				myIntent.setDataAndType(uri, mimeType);
			} else {
				myIntent.setData(uri);
			}
	        
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			OSContext.getContext().startActivity(myIntent);
			
			ret = true;
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Receives load events of the open embedded browser; null when none is open.
	 */
	private static EmbeddedBrowserListener embeddedBrowserListener;
	
	/**
	 * Replaces any open embedded browser with a fresh WebView added to the root view, wiring the
	 * listener to its load events. Geometry comes from the last setEmbeddedBrowserPosition call,
	 * which may precede this one. It creates and attaches views directly, so it has to run on the
	 * UI thread.
	 */
	public static void invokeEmbeddedBrowser(String url, EmbeddedBrowserListener listener)
	{
		// Closing a previous browser also resets the stored geometry to zero, so after a replace
		// the new view starts at zero size until the position is set again; with no previous
		// browser the stored geometry survives.
		closeEmbeddedBrowser();
		embeddedBrowserListener = listener;
		
		Activity activity = OSUIApplication.getCurrentActivity();

		// make sure the cookie sync manager exists
		try {
			CookieSyncManager.getInstance();
		} catch (Exception e) {
			CookieSyncManager.createInstance(OSContext.getContext());
		}

		// delete old cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

		webView = new WebView(activity);
	    // COLOR_BG is read as hex after skipping its first two characters, and the alpha byte is
	    // forced opaque. Example: "0x336699" parses 336699 and becomes 0xFF336699. An empty value,
	    // or one equal to the key name, keeps the default background.
	    String color = ResourceBundle.getString("COLOR_BG");
	    if (color.length() != 0 && !color.equals("COLOR_BG")) {
	    	int bgColor = Integer.parseInt(color.substring(2),16)|0xFF000000;
	    	webView.setBackgroundColor(bgColor);
	    }
	    webView.setVisibility(View.VISIBLE);
		webView.getSettings().setJavaScriptEnabled(true);
		
		FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();
		
		// Added with the stored width and height; the margins are applied by the position call
		// below.
		rootView.addView(webView, webWidth, webHeight);
		
		{
			int x = webX;
			int y = webY;
			int width = webWidth; 
			int height = webHeight;
			// Zeroing the stored values makes the change check in setEmbeddedBrowserPosition see a
			// difference, so it posts the layout update with margins even though the numbers are
			// the same.
			webX = webY = webWidth = webHeight = 0;
			setEmbeddedBrowserPosition(x, y, width, height);
		}

		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				if(embeddedBrowserListener != null) {
					embeddedBrowserListener.onEmbeddedBrowserLoadStarted(url);
				}
			}

			public void onPageFinished(WebView view, String url) 
			{
				if(embeddedBrowserListener != null) {
					embeddedBrowserListener.onEmbeddedBrowserLoadFinished(url);
				}
			}
			
			// With a listener every navigation is consumed here: if the listener returns false the
			// URL is loaded in this view, if it returns true the listener handles it. Without a
			// listener, returning false lets the WebView load the URL itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				if(embeddedBrowserListener != null) {
					if(!embeddedBrowserListener.onEmbeddedBrowserUrl(url)) {
						FactoryLogger.getLogger().write(3, LOG_TAG, "Fetching " + url);
			            view.loadUrl(url);
					}
					return true;
				}

				return false;
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if(embeddedBrowserListener != null) {
					embeddedBrowserListener.onEmbeddedBrowserError(failingUrl);
				}
			}
	    });
	    
		webView.requestFocus(View.FOCUS_DOWN);
		// Taking focus on touch down and up lets the page receive key input; returning false
		// leaves the touch to the WebView's own handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if (!v.hasFocus()) {
		                    v.requestFocus();
		                }
		                break;
		            }
		            return false;
		        }
		    });
		
		FactoryLogger.getLogger().write(3, LOG_TAG, "Fetching " + url);
        webView.loadUrl(url);
	}

	/**
	 * Stops loading, detaches the view and clears the listener and stored geometry; has no effect
	 * when no browser is open.
	 */
	public static void closeEmbeddedBrowser()
	{
		if(webView != null) {
			
			webView.stopLoading();
			
			FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();
			rootView.removeView(webView);
			
			webView = null;
			embeddedBrowserListener = null;
			webX = webY = webWidth = webHeight = 0;
		}
	}
	
	/**
	 * Stores the geometry and, only if it changed and a view exists, posts a layout update through
	 * runSerially. The runnable reads the static fields when it runs, so several quick calls apply
	 * the latest values. The update is skipped if the view has meanwhile been detached from the
	 * root view.
	 */
	public static void setEmbeddedBrowserPosition(int x, int y, int width, int height)
	{
		if(webX != x || webY != y || webWidth != width || webHeight != height) {
			webX = x;
			webY = y;
			webWidth = width;
			webHeight = height;
			
			if(webView != null) {
				UtilsOS.runSerially(new Runnable() { public void run() {
					if(webView != null) {
						FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();
						
				        FrameLayout.LayoutParams layoutParams =
							new FrameLayout.LayoutParams(webWidth, webHeight);
					
						// Position is given as left and top margins inside the root FrameLayout,
						// with NO_GRAVITY so the margins count from the top-left corner.
						layoutParams.setMargins(webX, webY, 0, 0);
						layoutParams.gravity = Gravity.NO_GRAVITY;
						
						if(webView.getParent() == rootView) {
							rootView.updateViewLayout(webView, layoutParams);
							rootView.forceLayout();
							rootView.invalidate();
						}
					}
		    	}
		    });
			}
		}
	}
	
	private static PowerManager.WakeLock sCpuWakeLock;

	/**
	 * Holds at most one partial wake lock; repeated calls do nothing until releaseCpuWakeLock.
	 * ON_AFTER_RELEASE makes the release reset the user activity timer.
	 */
	public static void acquireCpuWakeLock() 
	{
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager)OSContext.getContext().getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, OSLogger.LOGTAG);
			sCpuWakeLock.acquire();
		}
	}
 
	/**
	 * Releases and forgets the held lock; has no effect when none is held.
	 */
	public static void releaseCpuWakeLock() 
	{
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}

	/**
	 * Overlay window added by dimmScreen; null or detached while the screen is not dimmed.
	 */
	private static FrameLayout blankView;
	
	/**
	 * Shows or removes a full-screen opaque black overlay window; touches and focus pass through
	 * because it is neither touchable nor focusable. Adding is skipped while the overlay is
	 * attached and removal happens only while it is attached, so repeated calls with the same flag
	 * do nothing.
	 */
	private static void dimmScreen(boolean isDimm) 
	{
		Context context = OSContext.getContext();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		if (isDimm && (blankView == null || blankView.getParent() == null)) {
			
			Activity activity = OSUIApplication.getCurrentActivity();
			blankView = new FrameLayout(activity);
			blankView.setFocusable(false);
			blankView.setClickable(false);
			blankView.setKeepScreenOn(false);
			blankView.setLongClickable(false);
			blankView.setFocusableInTouchMode(false);
			
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			
			layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
			layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		
			layoutParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = android.R.style.Animation_Toast;
			// A system overlay window needs the system alert window permission;
			// FLAG_LAYOUT_IN_SCREEN lets it cover the whole screen, including the area behind the
			// status bar.
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			layoutParams.gravity = android.view.Gravity.BOTTOM;
			
			layoutParams.x = 0;
			layoutParams.y = 0;

			layoutParams.verticalWeight = 1.0f;
			layoutParams.horizontalWeight = 1.0f;
			
			layoutParams.verticalMargin = 0;  
	        layoutParams.horizontalMargin = 0;
	        
	        blankView.setBackgroundColor(0xFF000000);
	        
			windowManager.addView(blankView, layoutParams);
			
		} else if (!isDimm && blankView != null && blankView.getParent() != null) {
			windowManager.removeView(blankView);
	        blankView = null;
		}
	}
	
	/**
	 * Turning on disables the keyguard and listens to the default proximity sensor, blacking out
	 * the screen while an object is near. Turning off undoes both, wakes the screen and removes
	 * the overlay. proximitySensorListener doubles as the state, so switching on twice or off
	 * twice does nothing.
	 */
	public static void setProximityScreenLock(boolean state)
	{
		PowerManager pm = (PowerManager)OSContext.getContext().getSystemService(Context.POWER_SERVICE);
		
		if(state && proximitySensorListener == null) 
		{
			KeyguardManager km = (KeyguardManager)OSContext.getContext().getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock(OSLogger.LOGTAG);
			keyguardLock.disableKeyguard();
			
			SensorManager sensorManager = (SensorManager)OSContext.getContext().getSystemService(Context.SENSOR_SERVICE);

			final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			
			proximitySensorListener = new SensorEventListener() 
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
				@Override
				public void onSensorChanged(SensorEvent event) 
				{
					final float distance = event.values[0];
					String manufacturer = Build.MANUFACTURER;
					
					// For one manufacturer matched by name, near means a reading under 1;
					// elsewhere near means at least 0, under 5 and under the sensor's maximum
					// range. Example: a sensor with maximum range 5 that reports only 0 or 5 gives
					// near for 0 and far for 5, since 5 is below neither limit.
					if(manufacturer != null && manufacturer.equalsIgnoreCase("PANTECH")) {
						isProximityLockOn = distance < 1.0f;
					} else {
					  isProximityLockOn = 
						  distance >= 0.0
						&& distance < PROXIMITY_THRESHOLD 
						&& distance < proximitySensor.getMaximumRange();
					}

					FactoryLogger.getLogger().write(LOG_TAG, "proximity: distance {0}, max range {1}, value {2} [{3}]", new Object[]{String.valueOf(distance), String.valueOf(proximitySensor.getMaximumRange()), String.valueOf(isProximityLockOn), manufacturer});
					
					dimmScreen(isProximityLockOn);
				}
			};
			// Rate 3 is the value of SensorManager.SENSOR_DELAY_NORMAL.
			sensorManager.registerListener(proximitySensorListener, proximitySensor, 3);
		} 
		else if(!state && proximitySensorListener != null)
		{
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
				keyguardLock = null;
			}

			SensorManager sensorManager = (SensorManager)OSContext.getContext().getSystemService(Context.SENSOR_SERVICE);
			
			sensorManager.unregisterListener(proximitySensorListener);
			proximitySensorListener = null;
			isProximityLockOn = false;
			
			// wake the screen up again
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP    |
					PowerManager.FULL_WAKE_LOCK, 
					"TAG");
			// Releasing right after acquiring means only the wakeup takes effect; no lock stays
			// held.
			wl.acquire();
			wl.release();
			
			// Removing the overlay after unregistering also takes down an overlay added by the
			// last near reading.
			dimmScreen(false);
		}
	}
	
	public static boolean isProximityLockOn()
	{
		return isProximityLockOn;
	}

	public static String getCurrentLocaleLanguage()
    {
    	// Java reports Hebrew under the legacy code "iw"; mapping it to "he" lets isRTL and other
    	// callers compare against the current code.
    	String lang = Locale.getDefault().getLanguage();
    	if(lang != null && lang.equalsIgnoreCase("iw")) {
    		lang = "he";
    	}
    	return lang;
    }

	public static String getCurrentLocaleCountry()
    {
    	return Locale.getDefault().getCountry();
    }

	public static String getCurrentLocaleVariant()
    {
    	return Locale.getDefault().getVariant();
    }

	public static String getVoiceMailNumber()
	{
		// Any exception from the telephony call is swallowed and yields null.
		TelephonyManager manager = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String soperator = null;
		try {
			soperator = manager.getVoiceMailNumber();
		} catch (Exception e) {
		}
		return soperator;
	}

	/**
	 * FAKE_PHONE_NUMBER in the configuration properties overrides the line number reported by
	 * telephony; a failed telephony read gives null.
	 */
	public static String getPhoneNumber()
	{
		String phoneNumber = getConfigParameter("FAKE_PHONE_NUMBER");
		if (phoneNumber == null) {
			TelephonyManager t = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				phoneNumber = t.getLine1Number();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(2, LOG_TAG, e);
				phoneNumber = null;
			}
		}
		return  phoneNumber;
	}

	/**
	 * Ids whose first two characters are at most '9', as digits are, are returned as they are;
	 * others are treated as hex and converted by getDecimalMEID. Without a device id, a value kept
	 * under "android_id" in shared preferences is used, created by CommonUtils.generateNonce and
	 * saved on first use. Any exception, including an id too short for charAt or getDecimalMEID,
	 * gives null.
	 */
	public static String getIMEI()
	{
		TelephonyManager manager = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		try 
		{
			String devId = manager.getDeviceId();
			FactoryLogger.getLogger().write(2, LOG_TAG, "getIMEI devId=" + devId);
			if(devId != null) 
			{
				char first = devId.charAt(0);
				char second = devId.charAt(1);
				if(first <= '9' && second <= '9') 
				{
					FactoryLogger.getLogger().write(3, LOG_TAG, "not an MEID, probably IMEI");
					imei = devId;
				} 
				else 
				{
					FactoryLogger.getLogger().write(3, LOG_TAG, "must be MEID");
					imei = getDecimalMEID(devId);
				}
				FactoryLogger.getLogger().write(3, LOG_TAG, "deviceId =" + devId + " in dec " + imei);
			} 
			else 
			{
				imei = Settings.Secure.ANDROID_ID;
				if (imei.equals(Settings.Secure.ANDROID_ID))
				{
					SharedPreferences sp = OSContext.getContext().getSharedPreferences("android_id", 0);
					imei = sp.getString("android_id", null);
					if (imei == null)
					{
						imei = CommonUtils.generateNonce(32);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("android_id", imei);
						editor.commit();
					}
				}
				FactoryLogger.getLogger().write(3, LOG_TAG, "deviceId=" + imei);
			}
		} 
		catch (Exception e) 
		{
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
			imei = null;
		}
		return imei;
	}

	/**
	 * Resolution order: the FAKE_IMSI override, then the phone number when PATCH_IMSI_IS_MDN is
	 * "1", then the subscriber id. Outside the CDMA family a missing or short id is padded to 15
	 * characters with the reversed SIM serial. Example: id "12345" and serial "98765432100" give
	 * "12345" + "00123456789", cut to "123450012345678".
	 */
	public static String getIMSI()
	{
		String imsi = getConfigParameter("FAKE_IMSI");
		if (imsi == null)
		{
			if("1".equals(getConfigParameter("PATCH_IMSI_IS_MDN"))) {
				imsi = UtilsOS.getPhoneNumber();
			} else {
				TelephonyManager manager = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			    try {
			    	imsi = manager.getSubscriberId();
					// CDMA-family phones keep the subscriber id as returned, even when null or
					// short.
					if(!OSTelephonyObserver.isCDMAFamily()) {
						if(imsi == null) {
							imsi = "";
						}
						if(imsi.length() < 15) {
							FactoryLogger.getLogger().write(2, LOG_TAG, "received short imsi: " + imsi);
							StringBuffer SerialNumber = new StringBuffer(manager.getSimSerialNumber());
							// substring throws when id plus serial are still under 15 characters,
							// and a null serial throws as well; the catch below then returns null.
							imsi = (imsi + SerialNumber.reverse().toString()).substring(0, 15);
							FactoryLogger.getLogger().write(2, LOG_TAG, "fake imsi it is: " + imsi);
						}
					}
				}  catch (Exception e) {
					FactoryLogger.getLogger().write(2, LOG_TAG, e);
					imsi = null;
				} 
			}
		}
        return imsi;
	}
	
	public static String getCurrentNetworkOperator()
	{
		String ret = null;
		TelephonyManager telephonyManager = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				ret = telephonyManager.getNetworkOperatorName();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
			}
		}
		return ret;
	}

	public static String getPhoneRadioType()
	{
		String ret = null;
		TelephonyManager telephonyManager = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				// Phone types other than the four handled here leave the result null.
				switch(telephonyManager.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					ret = "cdma";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					ret = "gsm";
					break;
				case TelephonyManager.PHONE_TYPE_NONE:
					ret = "none";
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					ret = "sip";
					break;
				}
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
			}
		}
		return ret;
	}

	public static int getDisplayWidth()
	{
		if (mDisplayMetrics == null) {
			mDisplayMetrics = new DisplayMetrics();
			Display display = ((WindowManager) OSContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(mDisplayMetrics);
		}
		return mDisplayMetrics.widthPixels;
	}
	
	public static int getDisplayHeight()
	{
		if (mDisplayMetrics == null) {
			mDisplayMetrics = new DisplayMetrics();
			Display display = ((WindowManager)OSContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(mDisplayMetrics);
		}
		return mDisplayMetrics.heightPixels;
	}
	
	public static int getDisplayDpi()
	{
		if (mDisplayMetrics == null) {
			mDisplayMetrics = new DisplayMetrics();
			Display display = ((WindowManager)OSContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(mDisplayMetrics);
		}
		return mDisplayMetrics.densityDpi;
	}

	public static String getPlatform()
	{
		return Build.MODEL;
	}

	public static String getDeviceBrand()
	{
			return Build.BRAND;
	}
	
	public static String getPlatformIndex()
	{
		return (getManufacturer() == 13) ? "AM" : "AN"; 
	}
	
	public static int getPlatformVersion()
	{
		int apiLevel = Build.VERSION.SDK_INT;
		FactoryLogger.getLogger().write(2, LOG_TAG, "API level " + apiLevel);
		return apiLevel;
	}
	
	/**
	 * A missing own package is turned into an unchecked exception rather than a null version.
	 */
	public static String getAppVersion()
	{
		try {
			Context context = OSContext.getContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Coult not get package name: " + e);
		}
	}
	
	/**
	 * Right-to-left holds only for the two language codes checked here; because the code comes
	 * from getCurrentLocaleLanguage, the legacy Hebrew code also matches.
	 */
	public static boolean isRTL()
	{
		String locale = UtilsOS.getCurrentLocaleLanguage();
		return locale.equalsIgnoreCase("he") || locale.equalsIgnoreCase("ar");
	}
	
	public static boolean isTouch()
	{
		return true;
	}
	
	public static boolean isLastUserActivityTouch()
	{
		return isLastUserActivityTouch;
	}
	
	public static long getLastUserActivityTime()
	{
		return lastUserActivityTime;
	}

	/**
	 * Records when the user last acted and whether by touch; read back through the two getters
	 * above.
	 */
	public static void updateLastUserActivityTime(boolean isTouch)
	{
        lastUserActivityTime = System.currentTimeMillis();
        isLastUserActivityTouch = isTouch;
	}
	
	/**
	 * The array is sized by available() and filled by a single read. On an IOException whatever
	 * has been built so far is returned, which is null if available() itself failed.
	 */
	public static byte[] getResourceByteArray(int resourceId)
	{
	       InputStream is = OSContext.getContext().getResources().openRawResource(resourceId);
	        byte[] data = (byte[]) null;
	        try 
	        {
	            data = new byte[is.available()];
	            is.read(data);
	            is.close();
	        } 
	        catch (IOException e) {}
	        
	        return data;
	}

	/**
	 * Opens a file from the APK assets; a leading slash is dropped because asset paths are
	 * relative. A missing asset gives null.
	 */
	public static InputStream getResourceFileStream(String fileName) 
	{
		InputStream stream = null;

		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		
		Context c = OSContext.getContext();
		try {
			stream = c.getAssets().open(fileName);
		} catch (IOException e) {
		}

		return stream;
	}
	
	/**
	 * Applies the same slash handling as getResourceFileStream and builds a URL that a WebView can
	 * load from the assets.
	 */
	public static String getResourceFileUrl(String fileName) 
	{
		return "file:///android_asset/" + (fileName.startsWith("/") ? fileName.substring(1) : fileName);
	}
	
	/**
	 * Both property sets are loaded on the first call only. External values win; a key missing
	 * there falls back to the asset file jad.properties, and a key found in neither gives null.
	 * Because m_applicationProperties is assigned before loading, a failed load leaves it empty
	 * and is not retried.
	 */
	public static String getConfigParameter(String key) 
	{
		String value = null;
		if(m_applicationProperties == null) {
			m_applicationProperties = new Properties();
			try {
				String state = Environment.getExternalStorageState();
				if (state.contains(Environment.MEDIA_MOUNTED))
				{
					File sdcard = Environment.getExternalStorageDirectory();
					// The external file sits in a fixed folder under the external storage root and
					// is read only while storage is mounted.
					File propFolder = new File(sdcard, "SilentVVM");
					if(propFolder.exists()) {
						File prop = new File(propFolder, "config.properties");
						if(prop.exists()) {
							InputStream is = new FileInputStream(prop);
							if(is != null) {
								m_externalProperties = new Properties();
								m_externalProperties.load(is);
								is.close();
							}
						}
					}
				}
				InputStream is = getResourceFileStream("jad.properties");
				if(is != null) {
					m_applicationProperties.load(is);
					is.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
			}
		}
		// A key present in the external set hides the asset value, even when the asset file has it
		// too.
		if (m_externalProperties != null) {
			value = m_externalProperties.getProperty(key);
		}
		if (value == null) {
			value = m_applicationProperties.getProperty(key);
		}
		return value;
	}

	// Runs queued tasks on the main thread, under the UI lock when the main control exists
	static Handler handler;
	static Vector<Runnable> runnables; 
	/**
	 * Appends to the queue and posts an empty message. The callback drains the whole queue on each
	 * message, so tasks run in the order they were added and a later message may find the queue
	 * already empty.
	 */
	public static void runSerially(Runnable runnable)
	{
		if(runnables == null) {
			runnables = new Vector<Runnable>();
		}
		
		runnables.add(runnable);
		
		// The handler is bound to the main looper once and reused by later calls.
		if(handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					while(runnables.size() > 0) {
						Runnable run = runnables.remove(0);
						// While a main control exists each task runs holding its UI lock, so it
						// cannot interleave with code that synchronizes on that lock; an exception
						// is logged and the next task still runs.
						if(MainControl.getInstance() != null) {
							OSMainControl.MainView mainView = ((OSMainControl)MainControl.getInstance()).getMainView();
							synchronized(mainView.getUiLock()) {
								try {
									run.run();
								} catch (Exception e) {
									FactoryLogger.getLogger().write(1, LOG_TAG, e, "runSerially exception");
								}
							}
						} else {
							try {
								run.run();
							} catch (Exception e) {
								FactoryLogger.getLogger().write(1, LOG_TAG, e, "runSerially exception");
							}
						}
					}
					return true;
				}
			});
		}
		
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * First tries a UI component registered under name, passing args as a String array extra;
	 * otherwise treats name as a package and starts its launcher Intent, doing nothing if it has
	 * none.
	 */
	public static void runApplication(String name, String[] args, boolean foreground)
	{
		Context context = OSContext.getContext();
		if(context != null) {
			ComponentName comp = OSUIApplication.getActivityUIComponent(name);
			if(comp != null) {
				Intent appIntent = new Intent();
				
				appIntent.setComponent(comp);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				if(args != null) {
					appIntent.putExtra("com.lanretec.arguments", args);
				}
				
				context.startActivity(appIntent);
			} else {
				try {
					Intent i = new Intent(Intent.ACTION_MAIN);
					PackageManager manager = context.getPackageManager();
					i = manager.getLaunchIntentForPackage(name);
					if(i != null) {
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(i);
					}
				} catch(Exception e) {
					FactoryLogger.getLogger().write(2, LOG_TAG, e);
				}
			}
		}
	}

	/**
	 * Prepends pad until the length reaches desiredLen; a longer string comes back unchanged, not
	 * cut. Example: ("42", '0', 5) gives "00042".
	 */
	private static String padLeft(String s, char pad, int desiredLen) 
	{
		String ret = s;
		while(ret.length() < desiredLen) {
			ret = pad + ret;
		}
		return ret;
	}
	
	/**
	 * Folds the decoded bytes big-endian into a long and prints the low 32 bits as an unsigned
	 * decimal, left-padded. Example: bytes 0x00 0x12 0x34 fold to 0x1234 = 4660, and padding to 8
	 * gives "00004660". With more than four bytes only the last four count.
	 */
	private static String hexToUIntDec(String hex, char pad, int desiredLen) 
	{
		HexEncoder hexDec = new HexEncoder();
		byte[] arr = hexDec.decode(hex.getBytes());

		long retL = 0;

		for (int i = 0; i < arr.length; i++) {
			int b = (int)(arr[i] & 0xFF);
			long bL = (long)b;
			retL = (long)((bL << (8 * (arr.length - 1 - i))) | retL);
		}

	    String ret = String.valueOf(retL & 0xFFFFFFFFL);
	    
	    // pad it to desired length
	    return padLeft(ret, pad, desiredLen);
	}

	/**
	 * The first 8 characters become a 10-digit decimal and the next 6 an 8-digit decimal, joined
	 * into one 18-digit string; an id shorter than 14 characters makes substring throw.
	 */
	private static String getDecimalMEID(String imei) 
	{
		String manf = imei.substring(0,8);
		String reg = imei.substring(8, 14);
		manf = hexToUIntDec(manf, '0', 10);
		reg = hexToUIntDec(reg, '0', 8);
		String res = manf + reg;
		return res;
	}
	
	/**
	 * Switches left-aligned text views under group to right alignment, except on the brand, model
	 * and SDK combinations excluded by the condition, where nothing changes.
	 */
	public static void setRightAlignment(ViewGroup group) 
	{
		if (!Build.BRAND.equalsIgnoreCase("MOTO") && 
			!(Build.BRAND.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT > SDK_VERSION_GINGERBREAD_MR1) &&
			!Build.MODEL.equalsIgnoreCase("GT-S5570I") &&
			!(Build.BRAND.toUpperCase().startsWith("HTC") && Build.VERSION.SDK_INT >= SDK_VERSION_GINGERBREAD_MR1)) {
			
			internalSetRightAlignment(group);
		}
	}
	
	/**
	 * Nested groups go back through setRightAlignment, which re-checks the same device condition
	 * and recurses. Only text views whose gravity holds all LEFT bits change: LEFT|TOP, 0x33,
	 * becomes (0x33 & ~0x03) | 0x05 = 0x35, RIGHT|TOP. Views already right-aligned or centered are
	 * left alone.
	 */
	private static void internalSetRightAlignment(ViewGroup group) 
	{
		for (int i = 0; i < group.getChildCount(); ++i) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup) {
				setRightAlignment((ViewGroup) view);
			}
			else if (view instanceof TextView) {
				TextView textView = (TextView) view;
				if ((textView.getGravity() & Gravity.LEFT) == Gravity.LEFT) {
					textView.setGravity((textView.getGravity() & ~Gravity.LEFT) | Gravity.RIGHT);
				}
			}
		}
	}
	
	public static String getDefaultAudioMime()
	{
		return "audio/amr";
	}
	
	/**
	 * Encrypts with the raw modulus and public exponent using PKCS#1 v1.5 padding from the "BC"
	 * provider, which must be installed. BigInteger reads the arrays as signed big-endian, so a
	 * modulus whose first byte has its high bit set needs a leading zero byte. data may be at most
	 * the modulus length minus 11 bytes.
	 */
	public static byte[] encryptRSA(byte[] publicKeyMod, byte[] publicKeyExp, byte[] data) throws Exception  
	{ 
		Cipher cip = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		KeyFactory gen = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(publicKeyMod), new BigInteger(publicKeyExp));
		PublicKey key = gen.generatePublic(spec); 
		cip.init(Cipher.ENCRYPT_MODE, key);
		return cip.doFinal(data, 0, data.length);
	}
	
	/**
	 * Counterpart of encryptRSA using the private exponent; the same sign rule holds for both
	 * arrays, and a wrong key or bad padding throws to the caller.
	 */
	public static byte[] decryptRSA(byte[] privateKeyMod, byte[] privateKeyExp, byte[] data) throws Exception 
	{
		Cipher cip = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		KeyFactory gen = KeyFactory.getInstance("RSA");
		RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(privateKeyMod), new BigInteger(privateKeyExp));
		PrivateKey key = gen.generatePrivate(spec);
		cip.init(Cipher.DECRYPT_MODE, key);
		return cip.doFinal(data);
	}

	public static String getOS() {
		return "Android";
	}
	
	public static String getOSVersion() {
		return "Android " + Build.VERSION.RELEASE; // e.g. Android 4.2.1
	}

	/**
	 * Content URIs are resolved to a file path through the media DATA column of the first row;
	 * file URIs, or any failed lookup, fall back to the URI's own path.
	 */
	private static String getRealPathFromURI(Uri contentUri) 
	{
		try {
			if(!contentUri.toString().startsWith("file://")) {
				Activity a = OSUIApplication.getCurrentActivity();
				String[] proj = { MediaStore.MediaColumns.DATA };
				Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
		} catch(Exception e) { 
			FactoryLogger.getLogger().write(1, LOG_TAG, e);
		}
		return contentUri.getPath();
	}
	
	/**
	 * Returns the MIME type column of the first row, or null when the query or column lookup
	 * fails.
	 */
	private static String getMimeFromURI(Uri contentUri) 
	{
		try {
			Activity a = OSUIApplication.getCurrentActivity();
			String[] proj = { MediaStore.MediaColumns.MIME_TYPE };
			Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch(Exception e) { 
			FactoryLogger.getLogger().write(1, LOG_TAG, e);
		}
		return null;
	}
	
	
	/**
	 * Pending listener from browseForFile, consumed and cleared by browseComplete.
	 */
	static BrowseForFileListener browseListener;

	/**
	 * Callbacks for browseForFile: getOutputStream supplies the destination, and browseComplete
	 * reports the outcome through the other two methods.
	 */
	public static interface BrowseForFileListener 
	{
		public StorageOutputStream getOutputStream();		
		public void browseOnSuccess(String mimeType, byte[] thumbnail);
		public void browseOnFail();
	}
	
	/**
	 * Consumes the pending browse listener. A successful pick copies the chosen file into the
	 * listener's stream and reports its MIME type and a thumbnail; missing data, a cancel or a
	 * copy failure reports failure. The listener is cleared on every path, so a second result for
	 * the same request is ignored.
	 */
	public static void browseComplete(Intent data, int resultCode)
	{
	    // Make sure the request was successful
	    if(browseListener != null) {
			if (data != null && resultCode == Activity.RESULT_OK) {
			    Uri uri = data.getData();

			    if(uri != null) {
					String path = getRealPathFromURI(uri);
					StorageOutputStream os = browseListener.getOutputStream();
					if(os != null) {
						try {
							// An OSFSStreamStorage.FSOutputStream is closed first and the picked
							// file is copied over its backing file in the app files directory; any
							// other stream gets the bytes written through it.
							if(os instanceof OSFSStreamStorage.FSOutputStream) {
								FactoryLogger.getLogger().write(3, LOG_TAG, "browser, our stream");
								os.close();
								String storageName = ((OSFSStreamStorage.FSOutputStream)os).getFileName();
								String storagePath = OSContext.getContext().getFilesDir().getAbsolutePath();
				
								File fOld = new File(path);
								File fNew = new File(storagePath, storageName);
				
								copyFile(fOld, fNew);
								FactoryLogger.getLogger().write(3, LOG_TAG, "copy, old " + path + " new " + storagePath + "/" + storageName);
							} else {
								FactoryLogger.getLogger().write(3, LOG_TAG, "browser, fallback");
								FileInputStream fis = new FileInputStream(path);
								os.write(fis);
								fis.close();
								os.close();
							}
							browseListener.browseOnSuccess(getMimeFromURI(uri), getVideoThumbnail(path));
							browseListener = null;
							return;
						} catch (Exception e) {
							FactoryLogger.getLogger().write(1, LOG_TAG, e);
						}
					}
				}
			}

			browseListener.browseOnFail();
	    }
		browseListener = null;
	}
	
	/**
	 * Opens a chooser for content matching mimePattern, with request code 3000 marking the result.
	 * Without a current activity nothing opens and the listener is not stored.
	 */
	public static void browseForFile(String mimePattern, String title, BrowseForFileListener listener) 
	{
		Activity a = OSUIApplication.getCurrentActivity();
    	if(a != null) {
    		browseListener = listener;
			Intent intent = new Intent();
			intent.setType(mimePattern); 
			intent.setAction(Intent.ACTION_GET_CONTENT);
			a.startActivityForResult(Intent.createChooser(intent, title), 3000);
    	}
	}

	static VideoRecorderListener recordListener;

	public static interface VideoRecorderListener 
	{
		public StorageOutputStream getOutputStream();		
		public void videoRecordOnSuccess(String mimeType, byte[] thumbnail);
		public void videoRecordOnFail();
	}
	
	/**
	 * Works like browseComplete for the recorder listener. When the recorder returns no URI, the
	 * newest video in the media store is used; with a URI the MIME type comes from the media
	 * store, so "video/3gpp" survives only on the no-URI path.
	 */
	public static void videoRecordComplete(Intent data, int resultCode)
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "video recorder completed " + data + " result " + resultCode);
	    // Make sure the request was successful
	    if(recordListener != null) {
			if (data != null && resultCode == Activity.RESULT_OK) {

			    Uri uri = data.getData();
	
			    FactoryLogger.getLogger().write(3, LOG_TAG, "video recorder uri " + uri);
			    String path = null;
			    String mimeType = "video/3gpp";
			    
			    if(uri != null) {
			    	path = getRealPathFromURI(uri);
			    	mimeType = getMimeFromURI(uri);
			    } else {
			    	// no uri returned: take the video with the highest id from the media store
				    try {
				    	FactoryLogger.getLogger().write(3, LOG_TAG, "patching...");
						Activity a = OSUIApplication.getCurrentActivity();
						String[] proj = {
								MediaStore.Video.Media._ID,
								MediaStore.Video.Media.DATA
							    };
					    Cursor videocursor = a.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
					    int count = videocursor.getCount();
					    int video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					    int id_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					    videocursor.moveToFirst();
					    long id = -1;
					    int idPos = -1;
					    // Linear scan for the largest _ID. Example: rows with ids 12, 40 and 7
					    // leave id 40 and the position of that row, whose DATA path is then read.
					    for (int i = 0; i < count; i++) {
					    	long tmp = videocursor.getLong(id_column_index);
					    	if(tmp > id) {
					    		id = tmp;
					    		idPos = videocursor.getPosition();
					    	}
					        videocursor.moveToNext();
					    }
					    if(idPos >= 0) {
						    videocursor.moveToPosition(idPos);
							path = videocursor.getString(video_column_index);
							FactoryLogger.getLogger().write(3, LOG_TAG, "found " + path + " id " + id);
					    }
				    } catch (Exception e) {
						FactoryLogger.getLogger().write(1, LOG_TAG, e);
				    }
			    }
			    
			    if(path != null) {
					StorageOutputStream os = recordListener.getOutputStream();
					FactoryLogger.getLogger().write(3, LOG_TAG, "video recorder stream " + os);
					if(os != null) {
						try {
							if(os instanceof OSFSStreamStorage.FSOutputStream) {
								FactoryLogger.getLogger().write(3, LOG_TAG, "video recorder, our stream");
								os.close();
								String storageName = ((OSFSStreamStorage.FSOutputStream)os).getFileName();
								String storagePath = OSContext.getContext().getFilesDir().getAbsolutePath();
				
								File fOld = new File(path);
								File fNew = new File(storagePath, storageName);
				
								copyFile(fOld, fNew);
								FactoryLogger.getLogger().write(3, LOG_TAG, "copy, old " + path + " new " + storagePath + "/" + storageName);
							} else {
								FactoryLogger.getLogger().write(3, LOG_TAG, "video recorder, fallback");
								FileInputStream fis = new FileInputStream(path);
								os.write(fis);
								fis.close();
								os.close();
							}
							recordListener.videoRecordOnSuccess(mimeType, getVideoThumbnail(path));
							recordListener = null;
							return;
						} catch (Exception e) {
							FactoryLogger.getLogger().write(1, LOG_TAG, e);
						}
					}
				}
			}
	
			recordListener.videoRecordOnFail();
	    }
		recordListener = null;
	}
	
	/**
	 * Starts the system video capture activity with request code 4000; nothing happens without a
	 * current activity.
	 */
	public static void startVideoRecord(VideoRecorderListener listener)
	{
		Activity a = OSUIApplication.getCurrentActivity();
    	if(a != null) {
    		recordListener = listener;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			a.startActivityForResult(intent, 4000);
    	}
	}
	
	/**
	 * Loads ThumbnailUtils by reflection so the class is touched only on API level 8 or later.
	 * Returns PNG bytes of a micro thumbnail, or null when the level is lower, no thumbnail is
	 * produced or reflection fails. The quality argument is ignored because PNG is lossless.
	 */
	private static byte[] getVideoThumbnail(String path)
	{
		byte[] ret = (byte[])null;
		if (SDK_VERSION >= android.os.Build.VERSION_CODES.FROYO) {
        	try {
            	Class<?> thumbnailClass = Class.forName("android.media.ThumbnailUtils");
            	Method createMethod = thumbnailClass.getMethod("createVideoThumbnail", String.class, int.class);
				Object result = createMethod.invoke(null, path, MediaStore.Images.Thumbnails.MICRO_KIND);
				if(result != null) {
				    Bitmap bmThumbnail = (Bitmap)result;
				    ByteArrayOutputStream bos=new ByteArrayOutputStream();
				    bmThumbnail.compress(Bitmap.CompressFormat.PNG, 0,bos);
				    ret = bos.toByteArray();
					FactoryLogger.getLogger().write(3, LOG_TAG, "thumbnail size " + (ret == null ? "null" : ret.length));
				} else {
					FactoryLogger.getLogger().write(2, LOG_TAG, "no thumbnail received");
				}
			} catch (Exception e) {
				FactoryLogger.getLogger().write(1, LOG_TAG, e);
			}
	    }
		return ret;
	}

	/**
	 * Name-to-id maps for the app's own R classes, each built on its first lookup by
	 * buildAndroidIdCashe.
	 */
	private static Hashtable<String, Integer> drawableCache = null;
	private static Hashtable<String, Integer> layoutCache = null;
	private static Hashtable<String, Integer> styleCache = null;
	private static Hashtable<String, Integer> idCache = null;

	/**
	 * Returns the R.drawable id for name, or -1 for a null or unknown name; the three lookups
	 * below work the same way for their resource types.
	 */
	public static int getAndroidDrawableId(String name) 
	{
		if(drawableCache == null) {
			drawableCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("drawable", drawableCache);
		}
		
		if(name != null) {
			Integer id = drawableCache.get(name);
			if(id != null) {
				return id;
			}
		}
		return -1;
	}
	
	public static int getAndroidLayoutId(String name) 
	{
		if(layoutCache == null) {
			layoutCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("layout", layoutCache);
		}
		
		if(name != null) {
			Integer id = layoutCache.get(name);
			if(id != null) {
				return id;
			}
		}
		return -1;
	}
	
	public static int getAndroidStyleId(String name) 
	{
		if(styleCache == null) {
			styleCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("style", styleCache);
		}
		
		if(name != null) {
			Integer id = styleCache.get(name);
			if(id != null) {
				return id;
			}
		}
		return -1;
	}
	
	public static int getAndroidId(String name) 
	{
		if(idCache == null) {
			idCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("id", idCache);
		}
		
		if(name != null) {
			Integer id = idCache.get(name);
			if(id != null) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Reads every public field of the R inner class for resType and stores its int value by field
	 * name. Any failure leaves the cache empty or partly filled, and since the caller has already
	 * stored the map it is not rebuilt.
	 */
	private static void buildAndroidIdCashe(String resType, Hashtable<String, Integer> cache)
	{
		try {
			Context ctx = OSContext.getContext();
			// Built from the runtime package name, e.g. "com.example.app.R$drawable", so it
			// matches only when R lives in a package of that name.
			String resClass = ctx.getPackageName() + ".R$" + resType;
			Class<?> rClass = Class.forName(resClass);
			Field[] fields = rClass.getFields();
			for(int i=0; i<fields.length; i++) {
				Field field = fields[i];
				cache.put(field.getName(), new Integer(field.getInt(null)));
			}
		} catch(Exception e) {
		}
	}

	/**
	 * OSImages.getIcon supplies the raw resource id; an id with no resource makes openRawResource
	 * throw.
	 */
	public static InputStream getImageAsStream(String name)
	{
		int id = OSImages.getIcon(name);
		return OSContext.getContext().getResources().openRawResource(id);
	}
	
	/**
	 * Copies the whole source into destFile from position 0, creating the destination first if
	 * absent. Both channels are closed in finally even when the transfer fails.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException 
	{
	    if(!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        // One transferFrom call for the full source size; the byte count it reports is logged.
	        long copied = destination.transferFrom(source, 0, source.size());
	        FactoryLogger.getLogger().write(3, LOG_TAG, "copied " + copied);
	    } finally {
	        if(source != null) {
	            source.close();
	        }
	        if(destination != null) {
	            destination.close();
	        }
	    }
	}

	/**
	 * Maps each argument to its runtime class, turning the eight wrapper types into primitives so
	 * getMethod and getConstructor find signatures declared with primitive parameters. Example:
	 * {Integer 5, "x"} gives {int.class, String.class}. A null element throws
	 * NullPointerException, and a method declared with a wrapper or supertype parameter does not
	 * match.
	 */
	@SuppressWarnings("rawtypes")
	private static Class[] buildParamSpec(Object[] params)
	{
		if(params != null) {
			@SuppressWarnings("rawtypes")
			Class[] cs = new Class[params.length];
			for(int i=0;i<params.length;i++) {
				cs[i] = params[i].getClass();
				if(cs[i] == Integer.class) {
					cs[i] = int.class;
				} else if(cs[i] == Short.class) {
					cs[i] = short.class;
				} else if(cs[i] == Long.class) {
					cs[i] = long.class;
				} else if(cs[i] == Byte.class) {
					cs[i] = byte.class;
				} else if(cs[i] == Float.class) {
					cs[i] = float.class;
				} else if(cs[i] == Double.class) {
					cs[i] = double.class;
				} else if(cs[i] == Character.class) {
					cs[i] = char.class;
				} else if(cs[i] == Boolean.class) {
					cs[i] = boolean.class;
				}
			}
			return cs;
		}
		return null;
	}
	
	/**
	 * Finds a public method, inherited ones included, by exact parameter types and calls it on
	 * thiz. true means the call completed; false covers lookup and invocation failures alike.
	 */
	public static boolean invokeMethod(Object thiz, String methodName, Object[] params, @SuppressWarnings("rawtypes") Class[] paramSpec)
	{
		boolean ret = true;
		try {
			Method method = thiz.getClass().getMethod(methodName, paramSpec);
			method.invoke(thiz, params);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethod returned {0}", new Object[]{e.toString()});			
			ret = false;
		}
		return ret;
	}
	
	public static boolean invokeMethod(Object thiz, String methodName, Object[] params)
	{
		// The spec is built outside the try of the method above, so a null element in params
		// throws to the caller.
		return invokeMethod(thiz, methodName, params, buildParamSpec(params));
	}

	public static int invokeMethodReturnInt(Object thiz, String methodName, Object[] params)
	{
		return invokeMethodReturnInt(thiz, methodName, params, 0);
	}
	
	/**
	 * Returns defaultVal when lookup or invocation fails or the method does not return an Integer.
	 */
	public static int invokeMethodReturnInt(Object thiz, String methodName, Object[] params, int defaultVal)
	{
		try {
			@SuppressWarnings("rawtypes")
			Class[] paramSpec = buildParamSpec(params);
			Method method = thiz.getClass().getMethod(methodName, paramSpec);
			defaultVal = ((Integer)method.invoke(thiz, params)).intValue();
		}
		catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnInt returned {0}", new Object[]{e.toString()});			
		}
		return defaultVal;
	}

	/**
	 * false both when the method returns false and when anything fails.
	 */
	public static boolean invokeMethodReturnBool(Object thiz, String methodName, Object[] params)
	{
		try {
			@SuppressWarnings("rawtypes")
			Class[] paramSpec = buildParamSpec(params);
			Method method = thiz.getClass().getMethod(methodName, paramSpec);
			return ((Boolean)method.invoke(thiz, params)).booleanValue();
		}
		catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnBool returned {0}", new Object[]{e.toString()});			
		}
		return false;
	}

	public static Object invokeMethodReturnObject(Object thiz, String methodName, Object[] params)
	{
		try {
			@SuppressWarnings("rawtypes")
			Class[] paramSpec = buildParamSpec(params);
			Method method = thiz.getClass().getMethod(methodName, paramSpec);
			return method.invoke(thiz, params);
		}
		catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnObject returned {0}", new Object[]{e.toString()});			
		}
		return null;
	}
	
	/**
	 * Static variant: loads clsName and invokes a static method with a null receiver; null covers
	 * both a null result and any failure.
	 */
	public static Object invokeMethodReturnObject(String clsName, String methodName, Object[] params)
	{
		Object ret = null;
		try {
			@SuppressWarnings("rawtypes")
			Class[] paramSpec = buildParamSpec(params);
			Class<?> cls = Class.forName(clsName);
			ret = cls.getMethod(methodName, paramSpec).invoke(null, params);
		}
		catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnObject returned {0}", new Object[]{e.toString()});			
		}
		return ret;
	}
	
	/**
	 * Paths starting with "/mnt" are registered in the media store first, other strings are parsed
	 * as URIs. The URI is broadcast on BROADCAST and true is returned whatever the receivers do.
	 */
	public static boolean setRingtone(String filePath) 
	{
		Uri uriFile;
		if(filePath.startsWith("/mnt")) {
			uriFile = addFileToMediaStore(filePath);
		} else {
			uriFile = Uri.parse(filePath);
		}
		
		returnRingtoneUri(uriFile);
		
		return true;
	}
	
	/**
	 * Sets the default ringtone and returns true only when reading it back gives an equal URI.
	 */
	public static boolean setDefaultRingtone(String filePath) 
	{
		Uri uriFile;
		if(filePath.startsWith("/mnt")) {
			uriFile = addFileToMediaStore(filePath);
		} else {
			uriFile = Uri.parse(filePath);
		}
		
		RingtoneManager.setActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(),
			    RingtoneManager.TYPE_RINGTONE,
			    uriFile);
		
		// make sure the both ringtone's uri are the same
		Uri actualRingtone = RingtoneManager.getActualDefaultRingtoneUri(
			    OSUIApplication.getCurrentActivity(),
			    RingtoneManager.TYPE_RINGTONE);

		return 
			actualRingtone == null 
			? false 
			: uriFile.equals(actualRingtone); 
	}
	

	/**
	 * Writes the ringtone into CUSTOM_RINGTONE of the row at contactUri. true means the update was
	 * issued, not that a row changed; a null contactUri returns false.
	 */
	public static boolean setContactRingtone(String filePath, String contactUri) 
	{
		ContentResolver cr = OSContext.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		if(filePath.startsWith("/mnt")) {
			values.put(android.provider.ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, addFileToMediaStore(filePath).toString());
		} else {
			values.put(android.provider.ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, filePath);
		}
		if(contactUri != null) {
			Uri uri = Uri.parse(contactUri);
			if(uri != null) {
				cr.update(uri, values, null, null);
				return true;
			}
		}
		return false;
	}
	
	private static void returnRingtoneUri(Uri uri) 
	{
		Intent i = new Intent(BROADCAST);
		Bundle extras = new Bundle();
		extras.putString("uri", uri.toString());
		i.putExtras(extras);
		OSContext.getContext().sendBroadcast(i);
	}
	
	/**
	 * Returns the existing media store URI for filePath, or inserts a new audio row flagged as
	 * ringtone and notification; null if the insert throws. The title is the file name up to its
	 * first dot: "/mnt/sdcard/tone.v2.mp3" gives "tone".
	 */
	private static Uri addFileToMediaStore(String filePath)
	{
		Uri uri = null;
		ContentResolver cr = OSContext.getContext().getContentResolver();
		String title = Uri.fromFile(new File(filePath)).getLastPathSegment();
		int ext = title.indexOf('.');
		if (ext >= 0) {
			title = title.substring(0, ext);
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, filePath);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				
		// getContentUriForPath picks the internal or external audio table from the path.
		Uri filesTable = MediaStore.Audio.Media.getContentUriForPath(filePath);
		Uri uriFile = null;
		// Looking the path up first avoids a second row for a file already in the store.
		Cursor cursor = cr.query(filesTable, null, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath }, null);
		if(cursor != null) {
			try { 
				if (cursor.moveToFirst()) {
			        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
			        String id = cursor.getString(idIndex);
			        uriFile = Uri.withAppendedPath(filesTable, id);
			    }
			} finally { 
				cursor.close(); 
			}
		}
		
		if(uriFile == null) {
			try {
				uriFile = cr.insert(filesTable, values);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
				return uri;
			}
		}
		
		uri = uriFile;
		
		return uri;
	}
	
	/**
	 * Decodes the file, scales it to the current display size without keeping the aspect ratio and
	 * sets it as the wallpaper. The source bitmap is recycled after scaling; decode and I/O errors
	 * go to the caller.
	 */
	public static void setWallpaper(String path, String filename)
			throws Exception {
		FileInputStream is = new FileInputStream(new File(path, filename));
		BufferedInputStream bis = new BufferedInputStream(is);
		Bitmap bitmap = BitmapFactory.decodeStream(bis);
		bis.close();
		Display display = 
			OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
		
		int absWidth = display.getWidth();
		int absHeight = display.getHeight();

		Bitmap useThisBitmap = Bitmap.createScaledBitmap(bitmap,
				absWidth, absHeight, true);

		bitmap.recycle();
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(OSContext.getContext().getApplicationContext());

		wallpaperManager.setBitmap(useThisBitmap);
	}

	/**
	 * Default and enabled states count as enabled, any other state as disabled; a null name, or
	 * any exception such as an unknown package, reports enabled.
	 */
	public static boolean isAppEnabled(String packageName) 
	{
		boolean isEnabled = true;
		try {
			if(packageName != null) {
				PackageManager pm = OSContext.getContext().getPackageManager();
				int status = pm.getApplicationEnabledSetting(packageName);
	      
				return status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT 
					|| status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			}
		} catch (Exception e) {
		}
		
		return isEnabled;
	}
	
	/**
	 * Copies an asset into the file manager's special folder 2 and registers it in the media
	 * store, returning the URI as a string. The copy is skipped when a file of the same size
	 * already exists there; null when the folder is unavailable or the copy fails.
	 */
	public static String addResourceFileToMediaStore(String fileName)
	{
		String s = null;
		FileManager fileManager = FactoryFileManager.getFileManager(); 
		String folderPath = FactoryFileManager.getFileManager().getSpecialFolderName(2);
		if(folderPath != null) {
			String filePath = folderPath + fileName;
			try {
				InputStream is = getResourceFileStream(fileName);
				// The asset's length is taken from available() on its stream.
				if(!fileManager.fileExists(filePath) || fileManager.getFileSize(filePath) != is.available()) {
					OutputStream os = fileManager.openForWriting(filePath, false);
					byte []data = new byte[1024];
					int n;
					while((n = is.read(data)) > 0) {
						os.write(data, 0, n);
					}
					os.close();
				}
				is.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
				return s;
			}
			
			Uri uriFile = addFileToMediaStore(filePath);
			s = uriFile.toString();
		}
		
		return s;
	}
	
	public static interface NotificationToneListener 
	{
		public void onNotificationTonePickedUp(String uri);
	}
	
	private static NotificationToneListener notifToneListener = null;
	
	/**
	 * Opens the system ringtone picker for notification tones with request code 6000, preselecting
	 * filePath when given; the silent entry is hidden and the default entry shown.
	 */
	public static void pickNotificationTone(String filePath, NotificationToneListener listener)
	{
		Uri uriFile = null;
		if(filePath != null) {
			uriFile = Uri.parse(filePath);
		}
		
		notifToneListener = listener;
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		
		if(uriFile != null) {
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriFile);
		}
		
		OSUIApplication.getCurrentActivity().startActivityForResult(intent, 6000);
	}
	
	/**
	 * Only RESULT_OK reaches the listener, with the picked URI as a string or null; after a cancel
	 * the listener stays stored until the next pick replaces it.
	 */
	public static void notificationToneComplete(Intent data, int resultCode)
	{
        if (resultCode == Activity.RESULT_OK) 
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if(notifToneListener != null) {
            	notifToneListener.onNotificationTonePickedUp(uri != null ? uri.toString() : null);
            	notifToneListener = null;
            }
        }
	}

	public static boolean setDefaultNotificationRingtone(String filePath) 
	{
		Uri uriFile;
		if(filePath.startsWith("/mnt")) {
			uriFile = addFileToMediaStore(filePath);
		} else {
			uriFile = Uri.parse(filePath);
		}
		
		RingtoneManager.setActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(),
			    RingtoneManager.TYPE_NOTIFICATION,
			    uriFile);
		
		// make sure the both ringtone's uri are the same
		Uri actualRingtone = RingtoneManager.getActualDefaultRingtoneUri(
			    OSUIApplication.getCurrentActivity(),
			    RingtoneManager.TYPE_NOTIFICATION);

		return 
			actualRingtone != null
			&& uriFile.equals(actualRingtone);
	}
	
	/**
	 * Implemented by a class loaded by name at run time; the social methods below construct it
	 * with the current activity as the single constructor argument.
	 */
	public static interface SocialProxy
	{
		public void socialLogin(
				String application,
				Vector readPermissions, 
				Vector writePermissions,
				SocialLoginListener listener);
		public void socialLogout(String application);
		public void socialOpenAppRequestDialog(String application, String title, String message, String to, String data, SocialResultListener listener);
	}
	
	public interface SocialLoginListener
	{
		public void onLogin(int result, String userId, String info);
	}

	public interface SocialResultListener
	{
		public void onResult(int result);
	}
	
	/**
	 * Loads the implementation by reflection and delegates to it. If the class is missing,
	 * newInstance returns null and getThis throws; that, or any other failure, reports
	 * SOCIAL_LOGIN_NOT_IMPLEMENTED_ERROR to the listener with the exception message.
	 */
	public static void socialLogin(
			String application,
			Vector readPermissions,
			Vector writePermissions,
			UtilsOS.SocialLoginListener listener)
	{
		try {
		    ReflectionWrapper slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    
		    if(slClass.getCls() == null) {
		    	slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    }
			SocialProxy socialProxy = (SocialProxy)slClass.newInstance(
						new Object[]{
							OSUIApplication.getCurrentActivity()
						}, 
					    new Class[]{
					    	Activity.class
						}).getThis(); 
			socialProxy.socialLogin(application, readPermissions, writePermissions, listener);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
			if(listener != null) {
				listener.onLogin(SOCIAL_LOGIN_NOT_IMPLEMENTED_ERROR, null, e.getMessage());
			}
		}
	}

	/**
	 * Same loading as socialLogin; failures are only logged.
	 */
	public static void socialLogout(String application)
	{
		try {
		    ReflectionWrapper slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    
		    if(slClass.getCls() == null) {
		    	slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    }
			SocialProxy socialProxy = (SocialProxy)slClass.newInstance(
						new Object[]{
							OSUIApplication.getCurrentActivity()
						}, 
					    new Class[]{
					    	Activity.class
						}).getThis(); 
			socialProxy.socialLogout(application);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
		}
	}

	/**
	 * Same loading as socialLogin; failures are logged and the listener is not called.
	 */
	public static void socialOpenAppRequestDialog(String application, String title, String message, String to, String data, SocialResultListener listener)
	{
		try {
		    ReflectionWrapper slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    
		    if(slClass.getCls() == null) {
		    	slClass = new ReflectionWrapper("com.lanretec.framework.ui.impl.OSSocialLoginImpl");
		    }
			SocialProxy socialProxy = (SocialProxy)slClass.newInstance(
						new Object[]{
							OSUIApplication.getCurrentActivity()
						}, 
					    new Class[]{
					    	Activity.class
						}).getThis(); 
			socialProxy.socialOpenAppRequestDialog(application, title, message, to, data, listener);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
		}
	}

	/**
	 * true only when the secure data-roaming setting exists and equals 1.
	 */
	public static boolean isRoamingDataOn()
	{
		boolean isRoamingDataOn = false;
		
		Context context = OSContext.getContext(); 
		ContentResolver contentResolver = context.getContentResolver();

    	try {
	    	isRoamingDataOn =
	    		android.provider.Settings.Secure.getInt(
			    	contentResolver, 
			        android.provider.Settings.Secure.DATA_ROAMING) == 1;
	    } catch (android.provider.Settings.SettingNotFoundException e) {
	    }

		return isRoamingDataOn;
	}
	
	/**
	 * From Ice Cream Sandwich on, the roaming settings action is used as it is; earlier levels
	 * target the phone app's settings activity explicitly. Launch failures are logged.
	 */
	public static void openRoamingSettings()
	{
        try {
        	Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	} else {
        		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        	ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.Settings");
	        	intent.setComponent(cn);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	}
            OSUIApplication.getCurrentActivity().startActivity(intent); 
        } catch(Exception e) {
			FactoryLogger.getLogger().write(3, LOG_TAG, e);
        }
	}

	/**
	 * Scales by 10^precision, rounds to the nearest long and scales back. Example: round(3.14159,
	 * 2) takes Math.round(314.159) = 314, giving 3.14. A scaled value beyond the long range
	 * saturates in Math.round.
	 */
	public static double round(double num, int precision){
	   long round = Math.round(pow(10, precision) * num);
	   return round / pow(10, precision);
	}
	
	public static double pow(double x, double y) {
		return Math.pow(x, y);
	}
	
	/**
	 * Column names shared by the DRM URIs in Audio and Images and used by the lookup in
	 * invokeNativeBrowser.
	 */
	public static interface Columns extends BaseColumns {
        public static final String TITLE = "title";
        public static final String DATA = MediaStore.MediaColumns.DATA;
        public static final String SIZE = MediaStore.MediaColumns.SIZE;
        public static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
	}
	
	public static interface EmbeddedBrowserListener
	{
		public void onEmbeddedBrowserLoadStarted(String url);
		public void onEmbeddedBrowserLoadFinished(String url);
		public boolean onEmbeddedBrowserUrl(String url);
		public void onEmbeddedBrowserError(String url);
	}

	/**
	 * Read-only file provider for the app's files directory: the table operations are no-ops, and
	 * writeDataToPipe streams given data into a pipe.
	 */
	public static class MyContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<InputStream>
	{
		public MyContentProvider()
		{
			super();
		}

		@Override
		public boolean onCreate() 
		{
			return false;
		}
		
		/**
		 * Canonical paths resolve "..", so a request like files/../shared_prefs/x lands outside
		 * the base and is refused. The trailing separator on the base keeps a sibling such as
		 * filesX from matching the prefix. Files open read-only whatever mode is asked for.
		 */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException 
		{
			File file = new File(uri.getPath());
			String filePath;
			String basePath;
			try {
				filePath = file.getCanonicalPath();
				basePath = getContext().getFilesDir().getCanonicalPath() + File.separator;
			} catch (IOException e) {
				throw new FileNotFoundException(uri.toString());
			}
			if(!filePath.startsWith(basePath)) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public int delete(Uri uri, String where, String[] whereArgs) {
	        return 0;
	    }

	    public String getType(Uri uri) {
	        return null;
	    }

	    public Uri insert(Uri uri, ContentValues values) {
	        return null;
	    }

	    public Cursor query(Uri uri, String[] projection, String selection,
	            String[] selectionArgs, String sortOrder) {
	        return null;
	    }

	    public int update(Uri uri, ContentValues values, String selection,
	            String[] selectionArgs) {
	        return 0;
	    }


	    /**
	     * Copies args into the pipe in 8 KB chunks until end of stream, then closes both; read or
	     * write errors simply end the copy.
	     */
	    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, InputStream args)
	    {
	        byte[] buffer = new byte[8192];
	        int n;
	        FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());
	        
	        try {
	            while ((n=args.read(buffer)) >= 0) {
	                fout.write(buffer, 0, n);
	            }
	        }
	        catch (IOException e) {
	        }
	        finally {
	            try { args.close(); } catch (IOException e) {}
	            try { fout.close(); } catch (IOException e) {}
	        }
	    }
	}
	
	/**
	 * Audio rows of the DRM content provider, queried by invokeNativeBrowser.
	 */
	public static interface Audio extends Columns {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/audio");
	}
	
	public static interface Images extends Columns {
        public static final Uri CONTENT_URI = Uri.parse("content://drm/images");
	}
	
	/**
	 * Wraps a class, optionally with an instance, for using members by name. Without an instance
	 * the receiver is null, so only static fields and methods work. Lookups use getField and
	 * getMethod, which see public members only, and failures are logged and turned into null, zero
	 * or false.
	 */
	public  static class ReflectionWrapper {
		
		private Class cls;
		private Object thiz;
		
		/**
		 * cls stays null when the class cannot be found; getCls lets callers check for that.
		 */
		public ReflectionWrapper(String clsName) {
			try {
				cls = Class.forName(clsName);
			} catch (ClassNotFoundException e) {
			}
		}

		public ReflectionWrapper(Class cls) {
			this.cls = cls;
		}
		
		public ReflectionWrapper(Object thiz) {
			this.thiz = thiz;
			cls = thiz.getClass();
		}
		
		@SuppressWarnings("rawtypes")
		private static Class[] buildParamSpec(Object[] params)
		{
			if(params != null) {
				@SuppressWarnings("rawtypes")
				Class[] cs = new Class[params.length];
				for(int i=0;i<params.length;i++) {
					cs[i] = params[i].getClass();
					if(cs[i] == Integer.class) {
						cs[i] = int.class;
					} else if(cs[i] == Short.class) {
						cs[i] = short.class;
					} else if(cs[i] == Long.class) {
						cs[i] = long.class;
					} else if(cs[i] == Byte.class) {
						cs[i] = byte.class;
					} else if(cs[i] == Float.class) {
						cs[i] = float.class;
					} else if(cs[i] == Double.class) {
						cs[i] = double.class;
					} else if(cs[i] == Character.class) {
						cs[i] = char.class;
					} else if(cs[i] == Boolean.class) {
						cs[i] = boolean.class;
					}
				}
				return cs;
			}
			return null;
		}

		public Object getThis() {
			return thiz;
		}

		public Class getCls() {
			return cls;
		}

		/**
		 * Creates an instance of clsName from a matching public constructor and wraps it; null on
		 * any failure.
		 */
		public static ReflectionWrapper newInstance(String clsName, Object[] params) 
		{
			return ReflectionWrapper.newInstance(clsName, params, buildParamSpec(params));
		}
		
		public static ReflectionWrapper newInstance(String clsName, Object[] params, @SuppressWarnings("rawtypes") Class[] paramSpec) 
		{
			ReflectionWrapper wrapper;
			try {
				Class<?> cls = Class.forName(clsName);
				Constructor<?> ctor = cls.getConstructor(paramSpec);
				wrapper = new ReflectionWrapper(ctor.newInstance(params));
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "newInstance returned {0}", new Object[]{e.toString()});			
				wrapper = null;
			}
			return wrapper;
		}
		
		public ReflectionWrapper newInstance(Object[] params) 
		{
			return this.newInstance(params, buildParamSpec(params));
		}
		
		/**
		 * Instance variant using this wrapper's class; with a null class the lookup throws inside
		 * the try and null is returned.
		 */
		public ReflectionWrapper newInstance(Object[] params, @SuppressWarnings("rawtypes") Class[] paramSpec) 
		{
			ReflectionWrapper wrapper;
			try {
				Constructor<?> ctor = cls.getConstructor(paramSpec);
				wrapper = new ReflectionWrapper(ctor.newInstance(params));
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "newInstance returned {0}", new Object[]{e.toString()});			
				wrapper = null;
			}
			return wrapper;
		}

		/**
		 * Reads a public field of thiz, or a static one when thiz is null; null on failure. The
		 * typed getters below do the same and return zero or false on failure, so a stored zero
		 * cannot be told apart from an error.
		 */
		public Object getObjectField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.get(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getObjectField returned {0}", new Object[]{e.toString()});			
			}
			return null;
		}

		public int getIntField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getInt(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getIntField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public short getShortField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getShort(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getShortField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public long getLongField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getLong(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getLongField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public boolean getBoolField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getBoolean(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getBoolField returned {0}", new Object[]{e.toString()});			
			}
			return false;
		}
		
		public float getFloatField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getFloat(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getFloatField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public double getDoubleField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getDouble(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getDoubleField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public byte getByteField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getByte(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getByteField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}

		public char getCharField(String fieldName)
		{
			try {
				Field field = cls.getField(fieldName);
				return field.getChar(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "getCharField returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}
		
		public boolean invokeMethod(String methodName, Object[] params)
		{
			return invokeMethod(methodName, params, buildParamSpec(params));
		}
		
		/**
		 * true when the call completed; the method's own return value is discarded.
		 */
		public boolean invokeMethod(String methodName, Object[] params, @SuppressWarnings("rawtypes") Class[] paramSpec)
		{
			boolean ret = true;
			try {
				Method method = cls.getMethod(methodName, paramSpec);
				method.invoke(thiz, params);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethod returned {0}", new Object[]{e.toString()});			
				ret = false;
			}
			return ret;
		}
		
		/**
		 * 0 on failure or when the method does not return an Integer.
		 */
		public int invokeMethodReturnInt(String methodName, Object[] params)
		{
			try {
				@SuppressWarnings("rawtypes")
				Class[] paramSpec = buildParamSpec(params);
				Method method = cls.getMethod(methodName, paramSpec);
				return ((Integer)method.invoke(thiz, params)).intValue();
			}
			catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnInt returned {0}", new Object[]{e.toString()});			
			}
			return 0;
		}
		
		public boolean invokeMethodReturnBool(String methodName, Object[] params)
		{
			try {
				@SuppressWarnings("rawtypes")
				Class[] paramSpec = buildParamSpec(params);
				Method method = cls.getMethod(methodName, paramSpec);
				return ((Boolean)method.invoke(thiz, params)).booleanValue();
			}
			catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnBool returned {0}", new Object[]{e.toString()});			
			}
			return false;
		}

		public Object invokeMethodReturnObject(String methodName, Object[] params)
		{
			return invokeMethodReturnObject(methodName, params, buildParamSpec(params));
		}

		public Object invokeMethodReturnObject(String methodName, Object[] params, @SuppressWarnings("rawtypes") Class[] paramSpec)
		{
			try {
				Method method = cls.getMethod(methodName, paramSpec);
				return method.invoke(thiz, params);
			}
			catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "invokeMethodReturnObject returned {0}", new Object[]{e.toString()});			
			}
			return null;
		}
	}
}
