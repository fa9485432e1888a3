/*
 * Declares the phone and network service the framework works against: call control (answer, hang
 * up, reject, switch, mute ringing), speaker and microphone mute, call and network status queries,
 * network routing, and add/remove pairs for two listener kinds that receive plain integer codes.
 * Two code sets go with call and network states, and the NET_MODE_* values are separate bits that
 * combine with OR.
 */
package com.lanretec.framework.os;

public interface Telephony {
	public interface TelephonyListener {
		public void onCallStatusChange(int code);
	}

	public interface NetworkListener {
		public void onNetworkStatusChange(int code);
	}

	public static final int TELEPHONY_PHONE_RINGING = 0;
	public static final int TELEPHONY_PHONE_DIALING = 1;
	public static final int TELEPHONY_PHONE_BUSY = 2;
	public static final int TELEPHONY_PHONE_CONNECTED = 3;
	public static final int TELEPHONY_PHONE_IDLE = 4;
	public static final int TELEPHONY_PHONE_HOLD = 5;
	public static final int TELEPHONY_PHONE_RESUME = 6;

	public static final int TELEPHONY_NETWORK_UNKNOWN = 0;
	/**
	 * The known network values 1, 2 and 4 are distinct bits, with 0 meaning unknown.
	 */
	public static final int TELEPHONY_NETWORK_CELL_HOME = 1;
	public static final int TELEPHONY_NETWORK_CELL_ROAMING = 2;
	public static final int TELEPHONY_NETWORK_WIFI = 4;
	
	public static final int NET_MODE_DISABLED = 0;
	public static final int NET_MODE_CELL_ALLOWED = 1;
	public static final int NET_MODE_WIFI_ALLOWED = 2;
	public static final int NET_MODE_WAP2_ALLOWED = 4;
	public static final int NET_MODE_WIFI_HIGH_PRIORITY = 256;
	public static final int NET_MODE_PROXY_DISABLED = 512;
	public static final int NET_MODE_WIFI_ALLOWED_LOW_PRIORITY = 1024;

	/**
	 * Evaluates to 1 | 2 | 256 = 259: cellular allowed, Wi-Fi allowed, Wi-Fi preferred.
	 */
	public static final int NET_MODE_DEFAULT = NET_MODE_CELL_ALLOWED | NET_MODE_WIFI_ALLOWED | NET_MODE_WIFI_HIGH_PRIORITY;

	public static final int NETWORK_BYPASS_WIFI_APN_TYPE_DEFAULT = 0;
	public static final int NETWORK_BYPASS_WIFI_APN_TYPE_MMS = 0;
	public static final int NETWORK_BYPASS_WIFI_APN_TYPE_SUPL = 1;
	public static final int NETWORK_BYPASS_WIFI_APN_TYPE_DUN = 2;
	public static final int NETWORK_BYPASS_WIFI_APN_TYPE_HIPRI = 3;

	void addTelephonyListener(TelephonyListener listener);
	
	void removeTelephonyListener(TelephonyListener listener);

	void addNetworkListener(NetworkListener listener);
	
	void removeNetworkListener(NetworkListener listener);

	void onDestroy();
	
	void answerCall();

	void hangUp();
	
	void rejectCall();

	void muteRinging();

	void switchCall();

	void setSpeaker(boolean on);
	
	void setMute(boolean on);
	
	int getCallStatus();
	
	int getNetworkStatus();

	boolean supportsMultipleNetworks();

	int getNetworkAvailability();
	
	void bypassWiFi(int type);
	
	boolean requestRouteToHost(int address, int networkType);
}
