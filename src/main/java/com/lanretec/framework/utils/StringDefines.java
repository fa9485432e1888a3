/*
 * Shared constants: punctuation as char and String values, manufacturer name strings and numeric
 * manufacturer codes, attachment MIME types, and integer codes for message types, phone
 * destinations, send-input needs and email address fields.
 */
package com.lanretec.framework.utils;

public final class StringDefines {	
	
	/**
	 * Carriage return then line feed, two characters.
	 */
	public static final String EOL = "\r\n";	
		
	public static final String EMPTY = "";	
	
	public static final char OPEN_BRACKET = '(';
	public static final char CLOSE_BRACKET = ')';	
	
	public static final char OPEN_BRACKET2 = '[';
	public static final char CLOSE_BRACKET2 = ']';
	
	public static final char OPEN_BRACKET3 = '{';
	public static final char CLOSE_BRACKET3 = '}';
	
	public static final char OPEN_BRACKET4 = '<';
	public static final char CLOSE_BRACKET4 = '>';	
	
	public static final char QUESTION = '?';
	public static final char SEMICOLON = ';';
	
	public static final String SEMICOLON_STR = ";";
	public static final char COMMA = ',';
	public static final String COMMA_STR = ",";
	public static final String SLASH_STR = "/";
	public static final char SLASH = '/';	
	public static final char BACKSLASH = '\\';
	
	public static final char DOT = '.';
	/**
	 * Same character as ASTERISC below.
	 */
	public static final char STAR = '*';
	public static final char PIPE = '|';
	public static final char TAB = '\t';
	public static final char ESC_F = '\f';
	public static final char ESC_N = '\n';
	public static final char ESC_R = '\r';
	public static final char SPACE = ' ';
	public static final char AT = '@';
	public static final char UNDERSCORE = '_';	
	
	public static final char ASTERISC = '*';	
	public static final String ASTERISC_STR  = "*";

	public static final char QUOTES = '"';		
	public static final char AMPERSAND = '&';	
	public static final char EQUALS = '=';
	
	public static final char COLON = ':';
	
	public static final char ZERO = '0';
	
	public static final char PERCENT = '%';
	public static final char PLUS = '+';
	public static final String PLUS_STR = "+";
	public static final char MINUS = '-';
	public static final String MINUS_STR = "-";
	
	///////////////////////
	///PhoneManufacturers//
	///////////////////////
	public static final String MANUFACTURERNAME_UNKNOWN = "unknown";
	
	/**
	 * Lower-case name strings. They do not pair one-to-one with the codes below: the two SDK names
	 * have no code, and several codes have no name.
	 */
	public static final String MANUFACTURERNAME_LG = "lg";
	public static final String MANUFACTURERNAME_MOTOROLA = "motorola";
	public static final String MANUFACTURERNAME_SAMSUNG = "samsung";
	public static final String MANUFACTURERNAME_NOKIA = "nokia";
	public static final String MANUFACTURERNAME_RIM = "rim";
	public static final String MANUFACTURERNAME_SUN = "sun";
	public static final String MANUFACTURERNAME_SE = "se";
	public static final String MANUFACTURERNAME_AMAZON = "amazon";
	public static final String MANUFACTURERNAME_AMAZON_SDK = "amazon sdk";
	public static final String MANUFACTURERNAME_ANDROID = "android";
	public static final String MANUFACTURERNAME_ANDROID_SDK = "sdk";
	
	/**
	 * Distinct codes, not bit flags, so compare them with ==; 0x07 is not assigned.
	 */
	public static final int MANUFACTURER_UNKNOWN = 0x00;
	public static final int MANUFACTURER_RIM = 0x01;
	public static final int MANUFACTURER_NOKIA = 0x02;
	public static final int MANUFACTURER_SAMSUNG = 0x03;
	public static final int MANUFACTURER_MOTOROLA = 0x04;
	public static final int MANUFACTURER_SUN = 0x05;
	public static final int MANUFACTURER_LG = 0x06;
	public static final int MANUFACTURER_ANDROID = 0x08;
	public static final int MANUFACTURER_SE = 0x09;
	public static final int MANUFACTURER_SYMBIAN = 0x0A;
	public static final int MANUFACTURER_IPHONE = 0x0B;
	public static final int MANUFACTURER_BREW = 0x0C;
	public static final int MANUFACTURER_AMAZON = 0x0D;
	
	
	/**
	 * Special attachment types mime types
	 */
	public final static String TEXT_MIME = "text/plain"; 
	public final static String JPG_MIME = "image/jpeg"; 
	public final static String PDF_MIME = "application/pdf";
	public final static String MC_MIME = "application/missed-call";
	public final static String TIFF_MIME = "image/tiff";	
	public final static String PNG_MIME = "image/png";		
	public final static String MP4_MIME = "video/mp4";	
	public final static String GPP_MIME = "video/3gpp";
	public final static String WAV_MIME = "audio/wav";
	public final static String MP3_MIME = "audio/mp3";
	public final static String QCP_MIME = "audio/qcelp";
	public final static String AMR_MIME = "audio/amr";
	public final static String IMA4_MIME = "audio/adpcm";
	
	/**
	 * A bare format name, not a MIME type; AMR_MIME holds the MIME form.
	 */
	public final static String AMR = "amr";
	
	/**
	 * Powers of two, so types combine with OR: SMS | EMAIL is 5, and NONE (0) sets no bit.
	 */
	public static final int UO_MESSAGE_TYPE_NONE = 0; 
	public static final int UO_MESSAGE_TYPE_SMS = 1;
	public static final int UO_MESSAGE_TYPE_MMS = 2;
	public static final int UO_MESSAGE_TYPE_EMAIL = 4;
	public static final int UO_MESSAGE_TYPE_VOICESMS = 8;
	
	public static final int UO_PHONE_DEST_VOICE = 0;
	public static final int UO_PHONE_DEST_VIDEO = 1;
	
	/**
	 * Bit flags for the inputs a send still needs; address and body together are 1 | 8 = 9.
	 */
	public static final int UO_SEND_NEEDS_ADDRESS_INPUT = 1;
	public static final int UO_SEND_NEEDS_SUBJECT_INPUT = 2;
	public static final int UO_SEND_NEEDS_ATTACHMENT_INPUT = 4;
	public static final int UO_SEND_NEEDS_BODY_TEXT_INPUT = 8;
	
	/**
	 * Sequential 0 to 2, so unlike the flags above these cannot be combined with OR.
	 */
	public static final int UO_EMAIL_ADDRESS_TO = 0;
	public static final int UO_EMAIL_ADDRESS_CC = 1;
	public static final int UO_EMAIL_ADDRESS_BCC = 2;
}
