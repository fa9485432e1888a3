/*
 * Represents one request to the engine: an action code, option flags, an optional storage, a
 * parameter table, the reason it was raised, a request id, a retry count and a busy marker. The
 * constructors all pass through the single-argument form, which reads the network mode from
 * settings. isEqual decides whether two requests match, and toString turns the code into a name
 * through ACTION_NAMES.
 */
package com.lanretec.vvm.engine;

import java.util.Hashtable;

public class Action {
	static final int ACTION_SYNC = 1;
	static final int ACTION_DEPOSIT = 2;
	static final int ACTION_CUSTOM = 4;
	static final int ACTION_ACTIVE = 6;
	static final int ACTION_SETUP = 7;
	
	static final int ACTION_LICENSE = 9;
	static final int ACTION_VERSION = 10;
	
	static final int ACTION_CLOSE_WIZARD = 12;
	static final int ACTION_SETTINGS_CHANGED = 13;
	
	static final int ACTION_PROTOCOL_SETTINGS_CHANGED = 14;
	
	static final int ACTION_CHECK_PUSH_NOTIFICATION = 15;
	
	public static final int ACTION_REASON_ENGINE = 0; 
	public static final int ACTION_REASON_UI = 1;
	public static final int ACTION_REASON_SMS_NEW_MESSAGE = 2;
	
	
	public static final int SYNC_FLAG_NONE = 0;
	public static final int SYNC_FLAG_MIRROR = 1;
	public static final int SYNC_FLAG_SILENT = 2;
	
	public static final int SETUP_FLAG_NO_WAIT = 1;
	public static final int SETUP_FLAG_FORCE_WIZARD = 2;
	public static final int SETUP_FLAG_REACTIVATE = 4;
	public static final int SETUP_FLAG_DONT_SHOW_ERROR = 8;

	public int requestId;
	public int retryCount;
	public int action;
	public int flags;
	public int actionReason;
	public VVMStorage storage;
	public Hashtable params;
	public int networkMode;
	public boolean busy;

	/**
	 * Indexed directly by action code, so position 0 is NONE and codes 3, 5, 8 and 11, which have
	 * no constant, get the invalid placeholder.
	 */
	private final static String[] ACTION_NAMES = {"NONE", "SYNC", "DEPOSIT", "<INVALID ACTION CODE>",
		"ACTION_CUSTOM", "<INVALID ACTION CODE>", "ACTION_ACTIVE", "ACTION_SETUP", "<INVALID ACTION CODE>",
		"ACTION_LICENSE", "ACTION_VERSION", "<INVALID ACTION CODE>", "ACTION_CLOSE_WIZARD", "ACTION_SETTINGS_CHANGED",
		"ACTION_PROTOCOL_SETTINGS_CHANGED", "ACTION_CHECK_PUSH_NOTIFICATION"};
	
	/**
	 * Chaining to this(_action) first means networkMode is read from settings here too.
	 */
	public Action(int _action, int _flags, VVMStorage stor, Hashtable _params) {
		this(_action);
		flags = _flags;
		storage = stor;
		params = _params;
		busy = false;
	}
	
	public Action(int _action) {
		action = _action;
		flags = 0;
		storage = null;
		params = null;
		busy = false;
		// 259 is passed to VVMSettings.get as the default for VVM_NETWORK_MODE.
		networkMode = 	VVMSettings.get("VVM_NETWORK_MODE", 259);
	}
	
	/**
	 * Flags, storage and params keep the zero and null values set by this(_action).
	 */
	public Action(int _action, int _reason) {
		this(_action);
		actionReason = _reason;
	}
	
	public boolean isEqual(Action in) {
		// Codes must match, and flags must match unless this is a SYNC, so SYNC with
		// SYNC_FLAG_MIRROR equals SYNC with SYNC_FLAG_SILENT. A null storage on this side matches
		// any storage, so a.isEqual(b) can differ from b.isEqual(a).
		return ((in.action == action) && ((in.flags == flags) || (action == ACTION_SYNC)) && ((storage == null) ||  ((in.storage != null) && in.storage.getStorageName().equalsIgnoreCase(storage.getStorageName())))); 
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Id:" + requestId + " ");
		// The range check keeps the array lookup in bounds, so code 16 prints <UNKNOWN ACTION>.
		if (action >= 0 && action < ACTION_NAMES.length)
			sb.append(ACTION_NAMES[action]);
		else
			sb.append("<UNKNOWN ACTION>");
		
		sb.append(" flags=" + flags);
		if (storage != null)
			sb.append(" storage=" + storage.getStorageName());
		
		return sb.toString();
		
	}
}
