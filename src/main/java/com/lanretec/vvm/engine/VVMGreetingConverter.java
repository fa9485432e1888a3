/*
 * Translates greeting types between the names used by different protocols and an internal int code
 * from 0 to 11, and looks up each type's maximum recording length. One shared instance from
 * getInstance holds a lookup table that is filled once in the constructor. mapGreetingType(String)
 * reads that table to get a code, mapGreetingType(long, int) goes the other way by switching on
 * the protocol, and getGreetingMaxLen reads per-protocol limits from VVMSettings. Several names
 * share a code, so a name turned into a code and back may come out in another protocol's spelling.
 */
package com.lanretec.vvm.engine;

import java.util.Hashtable;

/**
 * It converts a predetermined set of values to a standard 0..n set of values
 * by creating a map between 'any' value and a mapped int value.
 * This means that, once you set your values they cannot be modified.
 *	<P>The values are:
 *  <BR>GreetingNone
 *	<BR>GreetingNormal
 *	<BR>GreetingVS
 *	<BR>GreetingTemp
 *	<BR>GreetingNoMsg
 *	<BR>GreetingBusy
 *	<BR>GreetingNoAnswer
 *	<BR>GreetingAfterHours
 *	<BR>GreetingNormal2
 *	<BR>GreetingNormal3
 *	<BR>GreetingNormal4
 *	<BR>GreetingNormal5
 *  
 *  The maximum greeting lengths are read from VVMSettings depending on the protocol.
 */
class VVMGreetingConverter {
	
	/**
	 * Name-to-code table. It is filled only in the constructor and only read afterwards, so the
	 * shared instance sees no later writes.
	 */
	private Hashtable greetingsHash=null;
	private static VVMGreetingConverter _this=null;
	
	//Settings keys for the maximum greeting lengths
	public static final String PROTO_MAX_NORMAL_GREETING="PROTO_MAX_NORMAL_GREETING";
	public static final String PROTO_MAX_VS_GREETING="PROTO_MAX_VS_GREETING";
	public static final String PROTO_MAX_TEMP_GREETING="PROTO_MAX_TEMP_GREETING";
	public static final String PROTO_MAX_NO_MSG_GREETING="PROTO_MAX_NO_MSG_GREETING";
	public static final String PROTO_MAX_BUSY_GREETING="PROTO_MAX_BUSY_GREETING";
	public static final String PROTO_MAX_NO_ANSWER_GREETING="PROTO_MAX_NO_ANSWER_GREETING";
	public static final String PROTO_MAX_AFTER_HOURS_GREETING="PROTO_MAX_AFTER_HOURS_GREETING";
	/**
	 * Length used when a limit is not set for the protocol, and for any type outside 0..11.
	 */
	public static final int DEFAULT_GREETING_LEN=30;
	
	/**
	 * Private so that all callers share one table through getInstance. Keys from different naming
	 * schemes map to the same code, e.g. "GreetingBusy", "5", "Busy", "busy-greeting" and
	 * "busyGreeting" all give 5.
	 */
	private VVMGreetingConverter(){
		greetingsHash=new Hashtable();
		
		greetingsHash.put("GreetingNone", new Integer(0));
		greetingsHash.put("GreetingNormal", new Integer(1));
		greetingsHash.put("GreetingVS", new Integer(2));
		greetingsHash.put("GreetingTemp", new Integer(3));
		greetingsHash.put("GreetingNoMsg", new Integer(4));
		greetingsHash.put("GreetingBusy", new Integer(5));
		greetingsHash.put("GreetingNoAnswer", new Integer(6));
		greetingsHash.put("GreetingAfterHours", new Integer(7));
		
		greetingsHash.put("GreetingNormal2", new Integer(8));
		greetingsHash.put("GreetingNormal3", new Integer(9));
		greetingsHash.put("GreetingNormal4", new Integer(10));
		greetingsHash.put("GreetingNormal5", new Integer(11));
		
		//Numeric greeting ids
		greetingsHash.put("0", new Integer(0));
		greetingsHash.put("1", new Integer(1));
		greetingsHash.put("2", new Integer(2));
		greetingsHash.put("3", new Integer(3));
		greetingsHash.put("4", new Integer(4));
		greetingsHash.put("5", new Integer(5));
		greetingsHash.put("6", new Integer(6));
		greetingsHash.put("7", new Integer(7));
		greetingsHash.put("8", new Integer(8));
		greetingsHash.put("9", new Integer(9));
		greetingsHash.put("10", new Integer(10));
		greetingsHash.put("11", new Integer(11));
		
		//Standard greeting names
		greetingsHash.put("AllCalls", new Integer(1));
		greetingsHash.put("SpokenName", new Integer(2));
		greetingsHash.put("Busy", new Integer(5));
		greetingsHash.put("OutOfHours", new Integer(7));
		greetingsHash.put("NoAnswer", new Integer(6));
		greetingsHash.put("ExtendedAbsence", new Integer(4));
		
		//Vendor path greeting names
		greetingsHash.put("/private/vendor/vendor.alu/messaging/Greetings/Personal", new Integer(1));
		greetingsHash.put("/private/vendor/vendor.alu/messaging/RecordedName", new Integer(2));
		greetingsHash.put("/private/vendor/vendor.alu/messaging/Greetings/ExtendedAbsence", new Integer(4));
		
		//Line/personal greeting models
		greetingsHash.put("Line", new Integer(0));
		greetingsHash.put("Personal", new Integer(1));
		greetingsHash.put("Signature", new Integer(2));
		greetingsHash.put("Absence", new Integer(4));
		
		//Spelled-out greeting models
		greetingsHash.put("Personal", new Integer(1));
		greetingsHash.put("Voice Signature", new Integer(2));
		greetingsHash.put("Temporary", new Integer(3));
		greetingsHash.put("No Message", new Integer(4));
		greetingsHash.put("Busy", new Integer(5));
		greetingsHash.put("No Answer", new Integer(6));
		greetingsHash.put("After Hours", new Integer(7));
		
		//Hyphenated greeting names
		greetingsHash.put("normal-greeting", new Integer(1));
		greetingsHash.put("voice-signature", new Integer(2));
		greetingsHash.put("busy-greeting", new Integer(5));
		greetingsHash.put("no-answer-greeting", new Integer(6));
		// The hyphenated and camel-case extended absence names map to 7, while "ExtendedAbsence"
		// and "Absence" map to 4.
		greetingsHash.put("extended-absence-greeting", new Integer(7));
		
		//Camel case greeting names
		greetingsHash.put("personal", new Integer(1));
		greetingsHash.put("voiceSignature", new Integer(2));
		greetingsHash.put("busyGreeting", new Integer(5));
		greetingsHash.put("noAnswerGreeting", new Integer(6));
		greetingsHash.put("extendedAbsenceGreeting", new Integer(7));
	}

	/**
	 * Synchronized so that two first calls cannot build two instances; every later call returns
	 * the same object.
	 */
	static public synchronized VVMGreetingConverter getInstance(){
		if(_this==null)
			_this=new VVMGreetingConverter();
		return _this;
	}
	
	/**
	 * Does a case-sensitive, exact lookup. An unknown name yields 0, the same code as
	 * "GreetingNone", so a caller cannot tell the two apart. A null argument makes Hashtable.get
	 * throw NullPointerException.
	 */
	public int mapGreetingType(String greetingType){
		Object o=null;		
		int ret=0;
		o=greetingsHash.get(greetingType);
		if(o!=null)
			ret=((Integer)o).intValue();
		return ret;
	}
	
	/**
	 * Switches on the protocol, then on the code cast to int, to pick that protocol's name. An
	 * unlisted protocol, or a code the protocol lacks, returns the empty string. For example, code
	 * 3 gives "Temporary" under protocol 2 but "" under protocol 1, and code 7 gives "7" under
	 * protocol 0.
	 */
	public String mapGreetingType(long greetingType, int protocol){
		String type=""; 		
		switch(protocol){
			case 0: //numeric greeting ids
				// Protocol 0 sends the code as digits with no range check, so 42 becomes "42".
				type=String.valueOf(greetingType);
				break;
				
			case 1:
				switch((int)greetingType){
					case 1: type="AllCalls";
						break;
					case 2: type="SpokenName";
						break;
					case 4: type="ExtendedAbsence";
						break;
					case 5: type="Busy";
						break;
					case 6: type="NoAnswer";
						break;	
					case 7: type="OutOfHours";
						break;	
					default: type="";
				}
				break;
				
			case 2:
				switch((int)greetingType){
					case 1: type="Personal";
						break;
					case 2: type="Voice Signature";
						break;
					case 3: type="Temporary";
						break;
					case 4: type="No Message";
						break;
					case 5: type="Busy";
						break;
					case 6: type="No Answer";
						break;	
					case 7: type="After Hours";
						break;	
					default: type="";
						break;
				}
				break;
				
			case 3:
				switch((int)greetingType){
					case 1: type="/private/vendor/vendor.alu/messaging/Greetings/Personal";
						break;
					case 2: type="/private/vendor/vendor.alu/messaging/RecordedName";
						break;
					case 4: type="/private/vendor/vendor.alu/messaging/Greetings/ExtendedAbsence";
						break;	
					default: type="";
				}
				break;
				
			// Only protocol 6 names code 0, as "Line".
			case 6:
				switch((int)greetingType){
					case 0: type="Line";
						break;
					case 1: type="Personal";
						break;
					case 2: type="Signature";
						break;
					case 4: type="Absence";
						break;	
					default: type="";
						break;
				}
				break;
				
			case 7:
				switch((int)greetingType){
					case 1: type="normal-greeting";
						break;
					case 2: type="voice-signature";
						break;
					case 7: type="extended-absence-greeting";
						break;
					case 5: type="busy-greeting";
						break;
					case 6: type="no-answer-greeting";
						break;	
					default: type="";
				}
				break;
			default:
		}
		return type;
	}
	

	
	/**
	 * Gets the maximum greeting len for a certain type.
	 */
	public int getGreetingMaxLen(int type){
		int ret=0;		
		// The protocol comes from the "VVM_PROTOCOL" setting, with default 0, and selects which
		// protocol's stored limits are read.
		int proto = VVMSettings.get("VVM_PROTOCOL", 0);
		switch(type){
			case 1: ret=VVMSettings.get(PROTO_MAX_NORMAL_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 2: ret=VVMSettings.get(PROTO_MAX_VS_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 3: ret=VVMSettings.get(PROTO_MAX_TEMP_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 4: ret=VVMSettings.get(PROTO_MAX_NO_MSG_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 5: ret=VVMSettings.get(PROTO_MAX_BUSY_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 6: ret=VVMSettings.get(PROTO_MAX_NO_ANSWER_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 7: ret=VVMSettings.get(PROTO_MAX_AFTER_HOURS_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			// The extra normal greetings 8 to 11 share the normal greeting's limit.
			case 8: ret=VVMSettings.get(PROTO_MAX_NORMAL_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 9: ret=VVMSettings.get(PROTO_MAX_NORMAL_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 10: ret=VVMSettings.get(PROTO_MAX_NORMAL_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			case 11: ret=VVMSettings.get(PROTO_MAX_NORMAL_GREETING, DEFAULT_GREETING_LEN, proto);
													break;
			// Type 0 (no greeting) has length 0, while any type outside 0..11 gets
			// DEFAULT_GREETING_LEN, 30, without reading settings.
			case 0: ret=0;
													break;
			default: ret=DEFAULT_GREETING_LEN;
		}
		
		return ret;
	}
}
