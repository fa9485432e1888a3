/*
 * Holds the engine's settings in one lazily created shared instance, backed by the persistent
 * store that getDBName names, and reached through static get and set helpers that turn ints and
 * longs into text. A read uses the stored entry when there is one. Otherwise it falls back to the
 * platform config parameter of the same name, and then to the caller's default. The protocol
 * variants of get and set map PROTO_ names to a per-protocol key through getFullSettingsName, so
 * each protocol keeps its own copy of those settings.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.PersistentSettings;
import com.lanretec.framework.utils.ValuesCollection;

public class VVMSettings extends PersistentSettings
{
	/**
	 * The single shared instance, created and loaded on first use by getInstance; every static
	 * helper goes through it.
	 */
	private static VVMSettings _this;
	
	// Protocol public parameters
	public static final String PROTO_STATE = "PROTO_STATE";
	public static final String PROTO_ACTIVATION_URL = "PROTO_ACTIVATION_URL";
	public static final String PROTO_DEACTIVATION_URL = "PROTO_DEACTIVATION_URL";
	public static final String PROTO_SUPPORTED_LANGUAGES = "PROTO_SUPPORTED_LANGUAGES";
	public static final String PROTO_CURRENT_LANGUAGE = "PROTO_CURRENT_LANGUAGE";
	public static final String PROTO_TEMP_WIZARD_STAGES = "PROTO_TEMP_WIZARD_STAGES";
	public static final String PROTO_TUI_NUMBER = "PROTO_TUI_NUMBER";
	public static final String PROTO_DEFAULT_PIN = "PROTO_DEFAULT_PIN";
	public static final String PROTO_ACTIVE = "PROTO_ACTIVE";
	public static final String PROTO_NO_GET_SMS_KLUDGE = "PROTO_NO_GET_SMS_KLUDGE";
	
	public static final int ENGINE_STATE_UNDEFINED = 0;
	public static final int ENGINE_STATE_NEW = 1;
	public static final int ENGINE_STATE_READY = 2;
	public static final int ENGINE_STATE_BLOCKED = 3;

	// common public parameters
	public static final String VVM_APP_TYPE = "VVM_APP_TYPE";
	public static final String VVM_NETWORK_MODE = "VVM_NETWORK_MODE";
	public static final String VVM_NETWORK_BYPASS_WIFI_APN_TYPE = "VVM_NETWORK_BYPASS_WIFI_APN_TYPE";
	public static final String VVM_VER_NETWORK_MODE = "VVM_VER_NETWORK_MODE";
	public static final String VVM_PROV_NETWORK_MODE = "VVM_PROV_NETWORK_MODE";
	static final String VVM_ROAMING_VERY_FIRST_TIME_WARNING = "VVM_ROAMING_VERY_FIRST_TIME_WARNING";
	static final String VVM_ROAMING_FIRST_TIME_WARNING = "VVM_ROAMING_FIRST_TIME_WARNING";
	static final String VVM_ROAMING_MANUAL_ACTIVATION_UI = "VVM_ROAMING_MANUAL_ACTIVATION_UI";
	static final String VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM = "VVM_ROAMING_SETTINGS_TO_MODE_CONFIRM";	

	public static final String VVM_CHECK_SIM_SWITCH = "VVM_CHECK_SIM_SWITCH";
	/**
	 * Unlike the int constants around them, roaming modes are one-letter string codes.
	 */
	public static final String ROAMING_MODE_ASK = "a";
	public static final String ROAMING_MODE_ASK_ONCE = "c";
	public static final String ROAMING_MODE_NORMAL = "n";
	public static final String ROAMING_MODE_NORMAL_CHECK_DATA = "d";
	public static final String ROAMING_MODE_OFF = "o";
	public static final String ROAMING_MODE_TUI = "t";
	
	public static final int SIM_SWITCH_OFF = 0;
	public static final int SIM_SWITCH_INTERACTIVE = 1;
	public static final int SIM_SWITCH_SILENT_DEACTIVATION = 2;
	public static final int SIM_SWITCH_SILENT_REACTIVATION = 3;

	public static final int ROAMING_MANUAL_ACTIVATION_UI_SILENT = 0;
	public static final int ROAMING_MANUAL_ACTIVATION_UI_WARNING = 1;
	public static final int ROAMING_MANUAL_ACTIVATION_UI_CONFIRM = 2;
	
	public static final String VVM_LIC_NETWORK_MODE = "VVM_LIC_NETWORK_MODE";
	public static final String VVM_USE_SPLASH = "VVM_USE_SPLASH";
	public static final String VVM_USE_TRASH = "VVM_USE_TRASH";
	public static final String VVM_CALL_TUI_NOTIFICATION = "VVM_CALL_TUI_NOTIFICATION";
	public static final String VVM_SAVE_DELETES_FROM_SERVER = "VVM_SAVE_DELETES_FROM_SERVER";
	/**
	 * This constant and VVM_IS_RUN_ENGINE hold the same key string, so both read and write one
	 * stored entry.
	 */
	public static final String VVM_BB_HOME_NOTIFICATION_ENABLE = "VVM_IS_RUN_ENGINE";
	public static final String VVM_USE_GREETINGS = "VVM_USE_GREETINGS";
	public static final String VVM_SKIP_REPEATED_SMS_IN_MIN = "VVM_SKIP_REPEATED_SMS_IN_MIN";
	public static final String VVM_ALLOWED_MESSAGE_TYPES = "VVM_ALLOWED_MESSAGE_TYPES";
	public static final String VVM_PROTOCOL = "VVM_PROTOCOL";
	public static final String VVM_DONT_USE_FAST_POPUP = "VVM_DONT_USE_FAST_POPUP";
	public static final String VVM_DELETE_IF_NOT_ON_SERVER = "VVM_DELETE_IF_NOT_ON_SERVER";
	public static final String VVM_ALLOW_SAVED = "VVM_ALLOW_SAVED";
	public static final String VVM_AUTO_PLAY = "VVM_AUTO_PLAY";
	public static final String VVM_SPEAKER_ON = "VVM_SPEAKER_ON";
	public static final String VVM_IS_RUN_ENGINE = "VVM_IS_RUN_ENGINE";
	public static final String VVM_IMSI_PREFIXES = "VVM_IMSI_PREFIXES";
	public static final String VVM_CLIENT_SOUNDS = "VVM_CLIENT_SOUNDS";
	public static final String VVM_RESET_ADAPTER_ON_DEACTIVATE = "VVM_RESET_ADAPTER_ON_DEACTIVATE";
	public static final String VVM_CLEANUP_MAX_ENTRY_AGE = "VVM_CLEANUP_MAX_ENTRY_AGE";
	public static final String VVM_GREETING_REMINDER= "VVM_GREETING_REMINDER";
	public static final String VVM_GREETING_REMINDER_TIME= "VVM_GREETING_REMINDER_TIME";
	public static final String VVM_GREETING_INITIAL_SYNC= "VVM_GREETING_INITIAL_SYNC";
	public static final String VVM_MANAGE_NUT_STATE_LOCALLY= "VVM_MANAGE_NUT_STATE_LOCALLY";
	public static final String VVM_NUT_LOCAL_STATE = "VVM_NUT_LOCAL_STATE";
	public static final String VVM_SIM_SILENT_REACTIVATE_MAX_TRIALS = "VVM_SIM_SILENT_REACTIVATE_MAX_TRIALS";

	// VTT public parameters
	public static final String VVM_VTT_PROTOCOL = "VVM_VTT_PROTOCOL";
	public static final String VVM_VTT_GUESSING_WORD = "VVM_VTT_GUESSING_WORD";
	public static final String VVM_VTT_LANGUAGE = "VVM_VTT_LANGUAGE";
	public static final String VVM_VTT_LANGUAGES = "VVM_VTT_LANGUAGES";
	public static final String VVM_VTT_CRUDE_LANGUAGE = "VVM_VTT_CRUDE_LANGUAGE";

	// client lock parameters
	public static final String VVM_CLIENT_LOCK_ON = "VVM_CLIENT_LOCK_ON";
	public static final String VVM_CLIENT_LOCK_PIN = "VVM_CLIENT_LOCK_PIN";
	public static final String VVM_NOTIFICATION_ID = "VVM_NOTIFICATION_ID";
	public static final String VVM_CLIENT_LOCK_PINMINLEN = "VVM_CLIENT_LOCK_PINMINLEN";
	public static final String VVM_CLIENT_LOCK_AUTOLOCK = "VVM_CLIENT_LOCK_AUTOLOCK";
	public static final String VVM_CLIENT_LOCK_ISDIGITSPIN = "VVM_CLIENT_LOCK_ISDIGITSPIN";

	public static final String VVM_ROAMING_MODE = "VVM_ROAMING_MODE";
	public static final String VVM_ROAMING_AVAILABLE_MODES = "VVM_ROAMING_AVAILABLE_MODES";

	/**
	 * Int values for boolean-like settings.
	 */
	public static final int SETTINGS_VALUE_FALSE = 0;
	public static final int SETTINGS_VALUE_TRUE = 1;
	
	public final static String VMM_CDMA_FAMILY = "VMM_CDMA_FAMILY";

	private static final String SETTINGS_DB = "VVM_SETTINGS";

	// load settings from persistent storage.
	public static void loadSettings()
	{
		// getInstance already loads the store when it creates the instance, so the first call here
		// loads it twice, and later calls load it again.
		VVMSettings settings = getInstance();
		
		settings.load(_this.getDBName());
	}

	// save VVM client settings into persistent storage
	public static void saveSettings()
	{
		// Persists through the shared instance, creating and loading it first if needed.
		getInstance().save();
	}

	// set parameter functions; the protocol variants prefix PROTO_ names with the protocol name.
	public static void set(String name, int value)
	{
		// Numbers are stored as decimal text, so 42 becomes "42" and the matching get parses it
		// back.
		getInstance().setValue(name, String.valueOf(value));
	}

	public static void set(String name, int value, int protocol)
	{
		// For a PROTO_ name and a protocol outside 0 to 10, getFullSettingsName yields null, and
		// that null is passed on as the key.
		getInstance().setValue(getFullSettingsName(name, protocol), String.valueOf(value));
	}

	public static void set(String name, long value)
	{
		getInstance().setValue(name, String.valueOf(value));
	}

	public static void set(String name, long value, int protocol)
	{
		getInstance().setValue(getFullSettingsName(name, protocol), String.valueOf(value));
	}

	public static void set(String name, String value)
	{
		// String.valueOf turns a null value into the four-letter text "null", which is what gets
		// stored.
		getInstance().setValue(name, String.valueOf(value));
	}

	public static void set(String name, String value, int protocol)
	{
		getInstance().setValue(getFullSettingsName(name, protocol), String.valueOf(value));
	}

	// get parameter functions; the protocol variants prefix PROTO_ names with the protocol name.
	public static int get(String name, int defaultVal)
	{
		return getInstance().getValue(name, defaultVal);
	}

	public static int get(String name, int defaultVal, int protocol)
	{
		return getInstance().getValue(getFullSettingsName(name, protocol), defaultVal);
	}

	public static long get(String name, long defaultVal)
	{
		return getInstance().getValue(name, defaultVal);
	}

	public static long get(String name, long defaultVal, int protocol)
	{
		return getInstance().getValue(getFullSettingsName(name, protocol), defaultVal);
	}

	public static String get(String name, String defaultVal)
	{
		return getInstance().getValue(name, defaultVal);
	}

	public static String get(String name, String defaultVal, int protocol)
	{
		return getInstance().getValue(getFullSettingsName(name, protocol), defaultVal);
	}

	public int getValue(String name, int defaultVal)
	{
		int res = defaultVal;
		// internalGetValue is overridable, so in the secure subclass this presence check also
		// decrypts the stored value.
		ValuesCollection.ValueKeeper v = internalGetValue(name);
		
		if(v != null)
		{
			// The parent class converts the stored text; the lookup above only decides whether a
			// stored entry exists.
			res = super.getValue(name, defaultVal);
		}
		else
		{
			// With no stored entry, the platform config parameter of the same name is used, and it
			// is not written to the store here.
			String conf = checkConfigFile(name);
			
			if(conf != null)
			{
				try
				{
					// Text that is not an int, such as "12a", throws, and the exception is
					// swallowed so res keeps defaultVal.
					res = Integer.parseInt(conf);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		return res;
	}

	public long getValue(String name, long defaultVal)
	{
		long res = defaultVal;
		ValuesCollection.ValueKeeper v = internalGetValue(name);
		
		if(v != null)
		{
			res = super.getValue(name, defaultVal);
		}
		else
		{
			String conf = checkConfigFile(name);
			
			if(conf != null)
			{
				try
				{
					// As in the int version, unparsable config text leaves defaultVal in place.
					res = Long.parseLong(conf);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		return res;
	}

	public String getValue(String name, String defaultVal)
	{
		String res = defaultVal;
		ValuesCollection.ValueKeeper v = internalGetValue(name);
		
		if(v != null)
		{
			res = super.getValue(name, defaultVal);
		}
		else
		{
			String conf = checkConfigFile(name);
			
			if(conf != null)
			{
				// Config text is returned as is, without parsing, so any non-null string wins over
				// defaultVal.
				res = conf;
			}
		}
		
		return res;
	}

	/**
	 * Subclasses override this to choose the store that load uses; the secure subclass returns the
	 * same name.
	 */
	protected String getDBName()
	{
		return SETTINGS_DB;
	}

	/**
	 * Protected so subclasses can change the fallback source; the getters call only this
	 * one-argument form.
	 */
	protected String checkConfigFile(String name)
	{
		return UtilsOS.getConfigParameter(name);
	}

	/**
	 * Protected so that only getInstance and subclasses create instances.
	 */
	protected VVMSettings()
	{
	}

	private static synchronized VVMSettings getInstance()
	{
		// The check and the creation run under the class lock because the method is static
		// synchronized, so concurrent first calls create a single instance.
		if(_this == null)
		{
			_this = new VVMSettings();
			
			// Loading right after creation means every caller sees stored values without calling
			// loadSettings first.
			_this.load(_this.getDBName());
		}

		return _this;
	}

	private static String getFullSettingsName(String name, int protocol)
	{
		String res = name;
		
		// protocol 10 means the active protocol: names are used as they are
		if(protocol != 10 && name.startsWith("PROTO_"))
		{
			// For example, name PROTO_STATE with protocol 0 gives SILENT_COM_PROTO_STATE, while a
			// name without the PROTO_ prefix comes back unchanged for any protocol.
			switch(protocol)
			{
				case 0:
					res = "SILENT_COM_" + res;
					break;
					
				case 1:
					res = "ACISION_" + res;
					break;
					
				case 2:
					res = "COMVERSE_" + res;
					break;

				case 3:
					res = "ALU_" + res;
					break;
					
				case 4:
					res = "UNISYS_" + res;
					break;
					
				case 5:
					res = "ERICSSON_" + res;
					break;
					
				case 6:
					res = "DAV_HSI_" + res;
					break;
					
				case 7:
					res = "OMTP_" + res;
					break;
					
				case 8:
					res = "MOVIUS_" + res;
					break;
					
				case 9:
					res = "STREAMWIDE_" + res;
					break;
					
				default:
					// Protocols outside 0 to 10 have no prefix, so a PROTO_ name maps to null; for
					// example, protocol 11 with PROTO_STATE returns null.
					res = null;
			}
		}
		
		return res;
	}
}
