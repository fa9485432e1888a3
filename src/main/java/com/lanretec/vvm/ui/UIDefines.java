package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.UIFrameworkDefines;

/**
 * Denotes <code>common UI</code> constants.
 */
public final class UIDefines extends UIFrameworkDefines {
	/**
	 * Milliseconds per second, for converting durations.
	 */
	static final int MS_IN_SECOND			 = 1000;

	/**
	 * Key pattern for sound names, where {0} is replaced by the sound index; for example, index 3
	 * gives TXT_SOUNDS_DEFAULT3.
	 */
	public static final String SOUND_NAME_PATTERN = "TXT_SOUNDS_DEFAULT{0}";


	/** 'MAIN' view value. */
	public static final int VIEW_ID_MAIN			   = 1;

	/** 'INBOX' view value. */
	public static final int VIEW_ID_INBOX			   = 2;

	/** 'GREETINGS' view value. */
	public static final int VIEW_ID_GREETINGS		   = 3;



	/** 'SETTINGS' view value. */
	public static final int VIEW_ID_SETTINGS =						  4;

	/** 'SOUNDS' view value. */
	public static final int VIEW_ID_SOUNDS =						  5;

	/** 'PROTOCOL SETTINGS' view value. */
	public static final int VIEW_ID_PROTO_SETTINGS =				  6;


	/** 'PREFERENCES' view value. */
	public static final int VIEW_ID_PREFERENCES =					  7;

	/** 'MESSAGE' view value. */
	public static final int VIEW_ID_MESSAGE =						 8;

	/** 'WIZARD' view value. */
	public static final int VIEW_ID_WIZARD =						 9;

	/** 'HELP' view value. */
	public static final int VIEW_ID_HELP =							10;

	/** 'LOCK settings' view value. */
	public static final int VIEW_ID_LOCK_PREFS =					 11;

	/** 'LOCK screen' view value. */
	public static final int VIEW_ID_LOCK_SCREEN =					 12;

	/** 'VTT settings' view value. */
	public static final int VIEW_ID_VTT_PREFERENCES =				13;

	/** 'ABOUT' view value. */
	public static final int VIEW_ID_ABOUT = 14;

	/**
	 * 'SPLASH' view value. Each view returns one of these ids from getId, as SoundsView returns
	 * VIEW_ID_SOUNDS, so the values are kept distinct.
	 */
	public static final int VIEW_ID_SPLASH = 15;

	public static final int VIEW_ID_INFO = 16;

	public static final int VIEW_ID_EULA = 17;




	/** 'TEMPORARY STORAGE' storage value. */
	public static final String STORAGE_TEMPORARY	= "UI_TEMP_STORAGE";

	/** 'INBOX' storage value. */
	public static final String STORAGE_INBOX		  = "INBOX";

	/** 'GREETINGS' storage value. */
	public static final String STORAGE_GREETINGS	   = "GREETINGS";




}
