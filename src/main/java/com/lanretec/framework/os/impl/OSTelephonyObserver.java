package com.lanretec.framework.os.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.FileObserver;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.utils.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

class OSTelephonyObserver implements Telephony, OSReceivers.ReceiversCallback {
	private static final String LOG_TAG 							= "FW_OS_TEL";
	
	@SuppressLint("SdCardPath")
	private static final String ROAMING_SIMULATION_FILE_PATH 		= "/sdcard/SilentRoamingMock/r.properties";
	private static final int[] connTypes 							= {ConnectivityManager.TYPE_MOBILE_MMS,ConnectivityManager.TYPE_MOBILE_SUPL,ConnectivityManager.TYPE_MOBILE_DUN,ConnectivityManager.TYPE_MOBILE_HIPRI};
	private static final String[] connFeatureNames 					= {"enableMMS","enableSUPL","enableDUN","enableHIPRI"};
	
	private final int TYPE_ANSWER									= 0;
	private final int TYPE_REJECT									= 1;
	private final int TYPE_MUTE_RINGER								= 2;
	private static FileObserver fileObserver 						= null;
	private Hashtable<TelephonyListener,TelephonyDispatcher> 		telListeners;
	private Hashtable<NetworkListener,NetworkDispatcher> 			netListeners;
	
	OSTelephonyObserver() {
		super();
		this.telListeners = new Hashtable<TelephonyListener,TelephonyDispatcher>();
		this.netListeners = new Hashtable<NetworkListener,NetworkDispatcher>();

		OSReceivers.setPhoneListener(this);
		OSReceivers.setNetworkListener(this);
	}

	@Override public int getNetworkStatus() {
		// Result is a bit set: 1 = mobile data up, 2 = roaming, 4 = Wi-Fi up. A nonzero simulated
		// value replaces the real state completely.
		int state = getRoamingSimulationState();
		FactoryLogger.getLogger().write(Log.DEBUG,LOG_TAG,"getNetworkStatus() simulation " + state);
		if (state==0) {
			state = OSTelephonyObserver.this.getRealNetworkState();
			FactoryLogger.getLogger().write(Log.DEBUG,LOG_TAG,"getNetworkStatus() state " + state);
		}
		
		return state;
	}

	@Override public int getNetworkAvailability() {
		// Same bits as getNetworkStatus, minus roaming. Mobile counts as present if the network is
		// available or a subscriber ID exists, so a SIM alone sets bit 1.
		int netFlag = 0;
		Context context = OSContext.getContext();
		// get the network avail info
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.isAvailable()) { netFlag |= 1; } 
		else { 
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			if (imsi!=null && imsi.length()>0) { netFlag |= 1; }
		}
		if (wifi != null && wifi.isAvailable()) { netFlag |= 4; }
		
		return netFlag;
	}

	@Override public int getCallStatus() {
		// Maps OFFHOOK to 3, RINGING to 0, and IDLE or any other state to 4.
		int retStatus = 4;
		TelephonyManager telephonyManager = (TelephonyManager) OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// CALL_STATE_IDLE, CALL_STATE_RINGING or CALL_STATE_OFFHOOK
		int state = telephonyManager.getCallState();
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			retStatus = 3;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			retStatus = 0;
			break;
		default:
			retStatus = 4;
		}

		return retStatus;
	}
	
	private int getRoamingSimulationState() {
		int ret = 0;
		File f = new File(ROAMING_SIMULATION_FILE_PATH);
		if (f.exists()) {
			// The observer is static and created once, so its callback stays bound to the instance
			// that first saw the file. Writing the file rebroadcasts network status to that
			// instance's listeners.
			if (fileObserver == null) {
				fileObserver = new FileObserver(ROAMING_SIMULATION_FILE_PATH,FileObserver.CLOSE_WRITE) {
					public void onEvent(int event, String path) {
						OSTelephonyObserver.this.receiversOnEvent(0);
					}
				};
				fileObserver.startWatching();
			}			
			ret = readRoamingFromFile(f);
		} else {
			// Deleting the file stops the watch, but only on the next status query.
			if (fileObserver != null) {
				fileObserver.stopWatching();
				fileObserver = null;
			}
		}
		
		return ret;
	}
	
	private int readRoamingFromFile(File f) {
		try (FileInputStream fis = new FileInputStream(f)) {
			java.util.Properties pr = new java.util.Properties(); 
		    pr.load(fis);
		    // Only roaming=on simulates roaming (2). Any other value, a missing key or a read
		    // error gives 0, which makes the caller use the real state.
		    if ("on".equals(pr.getProperty("roaming"))) return 2;
	    } catch (IOException e) {
			FactoryLogger.getLogger().write(e);
	    }
	    
		return 0;
	}	
	
	private int getRealNetworkState() { 	
		int netFlag = 0;
		ConnectivityManager connMgr = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// On the default mobile network, roaming reports 2 instead of 1. The secondary types below
		// can still add bit 1 alongside 2.
		if (mobile != null && mobile.isRoaming()) { netFlag |= 2; }
		else if (mobile != null && mobile.isAvailable() && mobile.isConnected()) { netFlag |= 1; }

		for (int i=0;i<connTypes.length;i++) {
			NetworkInfo ni = null;
			// Querying a type the device lacks can throw. That type is then skipped.
			try { ni = connMgr.getNetworkInfo(connTypes[i]); } catch (Exception e) {}
			if (ni != null && ni.isRoaming()) { netFlag |= 2; }
			if (ni != null && ni.isAvailable() && ni.isConnected()) { netFlag |= 1; }
		}
		if (wifi != null && wifi.isAvailable() && wifi.isConnected()) { netFlag |= 4; }
		return netFlag;
	}
	
	public static boolean isSecondaryAPNAvailable(int apnType) {
		ConnectivityManager connMgr = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		try { ni = connMgr.getNetworkInfo(resolveAPNType(apnType)); } catch (Exception e) {}
		return (ni != null && ni.isAvailable());		
	}
	
	public static boolean isMobileDataEnabled() {
		// Reports enabled when the reflective call fails, so callers assume data is on.
		boolean ret = true;
		ConnectivityManager connMgr = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method m = connMgr.getClass().getMethod("getMobileDataEnabled");
			m.setAccessible(true);
			ret = (Boolean) m.invoke(connMgr);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Log.DEBUG,LOG_TAG,e);
		}
		return ret;
	}
	
	public static boolean isWifiConnected() {
		Context context = OSContext.getContext();		
		boolean ret = false;
		// Without ACCESS_NETWORK_STATE this reports false rather than throwing.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			final ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo wifiInfo = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			ret = wifiInfo != null && wifiInfo.isConnected();
		}
        return ret;
    }	
	
	synchronized public void addNetworkListener(NetworkListener listener) {
		// Registering the same listener again is ignored, so each listener gets one dispatcher and
		// one copy of each event.
		if (!this.netListeners.containsKey(listener)) {
			this.netListeners.put(listener,this.new NetworkDispatcher(listener));
		}
	}

	synchronized public void removeNetworkListener(NetworkListener listener) {
		NetworkDispatcher dispatcher = this.netListeners.remove(listener);
		if (dispatcher != null) { dispatcher.destroy(); }
	}

	synchronized public void addTelephonyListener(TelephonyListener listener) {
		if (!this.telListeners.containsKey(listener)) {
			this.telListeners.put(listener,this.new TelephonyDispatcher(listener));
		}
	}

	synchronized public void removeTelephonyListener(TelephonyListener listener) {
		TelephonyDispatcher dispatcher = this.telListeners.remove(listener);
		if (dispatcher != null) { dispatcher.destroy(); }
	}	
	
	/* Private class to dispatch telephone events */
	private class TelephonyDispatcher extends EventDispatcher.EventListener implements TelephonyListener {
		TelephonyListener listener;
		TelephonyDispatcher(TelephonyListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public void onEvent(Object data) {
			this.listener.onCallStatusChange(((Integer)data).intValue());
		}

		@Override
		public void destroy() {
			// Drops messages still queued for this dispatcher.
			EventDispatcher.cleanListenerQueue(this);
		}
		
		@Override
		public void onCallStatusChange(int status) {
			EventDispatcher.postMessage(this,new Integer(status));
		}
	}
	
	/* Private class to dispatch network events */
	private class NetworkDispatcher extends EventDispatcher.EventListener implements NetworkListener {
		NetworkListener listener;
		NetworkDispatcher(NetworkListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public void onEvent(Object data) {
			this.listener.onNetworkStatusChange(((Integer)data).intValue());
		}

		@Override
		public void destroy() {
			EventDispatcher.cleanListenerQueue(this);
		}

		@Override
		public void onNetworkStatusChange(int newState) {
			EventDispatcher.postMessage(this,new Integer(newState));
		}
	}

	@Override
	public void answerCall() {
		answerRejectMuteRinger(TYPE_ANSWER);
	}

	@Override
	public void rejectCall() {
		answerRejectMuteRinger(TYPE_REJECT);
	}

	@Override
	public void hangUp() {
	}
	
	@Override
	public void muteRinging() {
		answerRejectMuteRinger(TYPE_MUTE_RINGER);
	}

	@Override
	public void switchCall() {
	}

	@Override
	public void setMute(boolean mute) {
		AudioManager am = (AudioManager)OSContext.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.setMicrophoneMute(mute);									
	}

	@Override
	public void setSpeaker(boolean loudspeaker) {
		AudioManager am = (AudioManager)OSContext.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(loudspeaker);
	}

	/**
	 * Uses hidden telephony APIs through reflection. Any failure, such as a missing method or a
	 * refused permission, is logged at debug level and the call is left unchanged.
	 */
	private void answerRejectMuteRinger(int innerType) {
		FactoryLogger.getLogger().write("answerRejectMute=" + (innerType==TYPE_REJECT ? "reject" : 	(innerType==TYPE_ANSWER ? "answer" : "mute ringer")) );
		try { 
			Class<?> iTelStub = java.lang.Class.forName("com.android.internal.telephony.ITelephony$Stub"); 
			java.lang.reflect.Method asInterface = iTelStub.getDeclaredMethod("asInterface", IBinder.class); 
			Class<?> srvMgr = java.lang.Class.forName("android.os.ServiceManager");
			Method getService = srvMgr.getDeclaredMethod("getService",String.class);
			getService.setAccessible(true);
			IBinder ib = (IBinder)getService.invoke(srvMgr,new String[]{Context.TELEPHONY_SERVICE});
			asInterface.setAccessible(true);
		    Object mPhoneInterfaceManager = asInterface.invoke(iTelStub,ib);
		    Class<?> iTelProxy = mPhoneInterfaceManager.getClass();
		    if(innerType==TYPE_REJECT) {
			    java.lang.reflect.Method endCall = iTelProxy.getDeclaredMethod("endCall", null); 
			    endCall.setAccessible(true); 
		    	endCall.invoke(mPhoneInterfaceManager, null); 
		    } else if(innerType==TYPE_ANSWER) {
			    java.lang.reflect.Method answer = iTelProxy.getDeclaredMethod("answerRingingCall", null); 
			    answer.setAccessible(true); 
		    	answer.invoke(mPhoneInterfaceManager, null);		    	
		    } else if (innerType==TYPE_MUTE_RINGER){
			    java.lang.reflect.Method answer = iTelProxy.getDeclaredMethod("silenceRinger", null); 
			    answer.setAccessible(true); 
		    	answer.invoke(mPhoneInterfaceManager, null);
		    }

		} catch (Exception e) { 
			FactoryLogger.getLogger().write(Log.DEBUG,LOG_TAG,e.getMessage()); 
		} 
	}
	
	/**
	 * Unregisters from OSReceivers, after which network and call events no longer reach this
	 * instance's listeners.
	 */
	public void destroy() {
		OSReceivers.setPhoneListener(null);
		OSReceivers.setNetworkListener(null);
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
	}

	/**
	 * Synchronized with add and remove so the Hashtable enumeration does not change mid-loop. Type
	 * 0 broadcasts network status, 1 broadcasts call status, other values do nothing.
	 */
	synchronized public void receiversOnEvent(int type) {
		switch (type) {
		case 0:
			int netStatus = getNetworkStatus();
			Enumeration<NetworkDispatcher> networkDispatchers = this.netListeners.elements();
			while (networkDispatchers.hasMoreElements()) {
				NetworkDispatcher l = networkDispatchers.nextElement();
				l.onNetworkStatusChange(netStatus);
			}
			
			break;
		case 1:
			int callStatus = getCallStatus();
			Enumeration<TelephonyDispatcher> telephonyDispatchers = this.telListeners.elements();
			while (telephonyDispatchers.hasMoreElements()) {
				TelephonyDispatcher l = telephonyDispatchers.nextElement();
				l.onCallStatusChange(callStatus);
			}
			break;
		}
	}
		
	private static int resolveAPNType(int clientType) {
		// Indexes at or past the table end fall back to entry 0 (TYPE_MOBILE_MMS). Negative
		// indexes are not caught by this check and throw ArrayIndexOutOfBoundsException.
		return (clientType < connTypes.length) ? connTypes[clientType] : connTypes[0];
	}
	
	private static String resolveAPNFeatureName(int clientType) {
		// Same fallback as resolveAPNType, so an out-of-range type asks for "enableMMS". Both
		// tables must stay in the same order.
		return (clientType < connFeatureNames.length) ? connFeatureNames[clientType] : connFeatureNames[0];
	}		
	
	@Override public void bypassWiFi(int type) {
		String featureName = resolveAPNFeatureName(type);
		FactoryLogger.getLogger().write(Log.DEBUG,LOG_TAG,featureName);
		((ConnectivityManager)OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,featureName);		
	}

	@Override public boolean requestRouteToHost(int apnType, int hostAddress) {
		ConnectivityManager connMgr = (ConnectivityManager)OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.requestRouteToHost(resolveAPNType(apnType), hostAddress);
	}

	@Override public boolean supportsMultipleNetworks() {
		return false;
	}

	@Override
	public void onDestroy() {
		destroy();
	}	
	
	static int lookupHost(String hostname) {
        InetAddress inetAddress;
        // Any resolution failure, including an unknown host, is reported as -1 rather than thrown.
        try { inetAddress = InetAddress.getByName(hostname); } 
        catch (Exception e) { return -1; }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        if (addrBytes.length != 4) { return -1; }
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }	
    
    static boolean isCDMAFamily() {
    	boolean isCDMA 		= true;
    	TelephonyManager telMgr = (TelephonyManager)OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE); 
		
		int netType = telMgr.getNetworkType();
		FactoryLogger.getLogger().write(android.util.Log.DEBUG,LOG_TAG,"network type " + netType);
		
        int phoneType = telMgr.getPhoneType();
    	FactoryLogger.getLogger().write(android.util.Log.DEBUG,LOG_TAG,"phone radio type " + phoneType);
    	// A config value of exactly "1" forces CDMA before the radio is inspected.
    	String isCdmaFamily = UtilsOS.getConfigParameter("VMM_CDMA_FAMILY");
    	
    	if (isCdmaFamily != null && isCdmaFamily.equals("1")) {
    		return isCDMA;
		}

    	switch(phoneType) {
  		case TelephonyManager.PHONE_TYPE_GSM:
  			isCDMA = false;
  		break;
  		case TelephonyManager.PHONE_TYPE_CDMA:
  		break;
        default:
        	// Returns -1 when the method cannot be called. That counts as neither 0 nor 1 below.
        	int lteOnCDMA = UtilsOS.invokeMethodReturnInt(telMgr,"getLteOnCdmaMode",null,-1);
        	FactoryLogger.getLogger().write(android.util.Log.DEBUG,LOG_TAG,"getLteOnCdmaMode " + lteOnCDMA);
        	
        	// LTE with LTE-on-CDMA explicitly off is treated as GSM-family.
        	if (netType == TelephonyManager.NETWORK_TYPE_LTE && lteOnCDMA == 0) {
        		isCDMA = false;
        		break;
        	}
        	
        	// not LTE-on-CDMA and not on a CDMA/EVDO/eHRPD network
        	if (lteOnCDMA != 1
        			&& netType != TelephonyManager.NETWORK_TYPE_CDMA
        			&& netType != TelephonyManager.NETWORK_TYPE_EVDO_0
        			&& netType != TelephonyManager.NETWORK_TYPE_EVDO_A
        			&& netType != TelephonyManager.NETWORK_TYPE_1xRTT
        			&& netType != TelephonyManager.NETWORK_TYPE_EVDO_B
        			&& netType != TelephonyManager.NETWORK_TYPE_EHRPD) {
        		// A phone type other than GSM or CDMA is CDMA-family only if LTE-on-CDMA is on or
        		// the current network is a CDMA technology.
        		isCDMA = false;
        	}
        break;
        }
    	
        return isCDMA;
    }
}
