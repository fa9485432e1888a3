package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.ValuesCollection;

import java.util.Calendar;

/**
 * A VVM entry.
 */
public class VVMEntry extends ValuesCollection{
	
	static final String FIELD_UID="UID";
	static final String FIELD_BEARER="BEARER";
	
	/** 
	* Call log UID field.
	* int
	*/
	public static final String FIELD_CALL_LOG_UID="CALL_LOG_UID";

	private static final String FIELD_ENTRY_TYPE="ENTRY_TYPE";
    /**
     * The field indicating whether the entry is multipart.
     * boolean
     */
    static final String FIELD_MULTIPART="MULTIPART";

    /**
    * The field indicating whether the entry is a missing part.
    * boolean
    */
    static final String FIELD_MISSING_PART_FLAG="FIELD_MISSING_PART_FLAG";
    
    private static final String FIELD_ENTRY_ID="ENTRY_ID";
    private static final String FIELD_ENTRY_DIRTY_FLAG="ENTRY_DIRTY_FLAG";
    private static final String FIELD_ENTRY_REF_ID="ENTRY_REF_ID";
    private static final String FIELD_ENTRY_ATT_ID="ENTRY_ATT_ID";
    private static final String FIELD_ENTRY_FLAGS="ENTRY_FLAGS";
    
    /**
     * Entry listened count.
     * int
     */
    public static final String FIELD_ENTRY_LISTEN_COUNT="ENTRY_LISTEN_COUNT";
    /**
     * Entry X-TRANS.
     * String
     */
    static final String FIELD_ENTRY_X_TRANS="ENTRY_X_TRANS";
    /** 
	* Contact ID field. A VVM entry may, or may not, have a contact id associated to the entry.
	* String
	*/
	public static final String FIELD_CONTACT_ID="CONTACT_ID";
    
    /** 
	* Contact display name.
	* String
	*/
	public static final String FIELD_CONTACT_NAME="CONTACT_NAME";

	/**
	 * Number of fax pages.
	 */
	public static final String FIELD_FAX_PAGES_NO="FAX_PAGES_NO";
	/**
	 * The date and time of the VVM.
	 */
	public static final String FIELD_DATE="DATE";
	/**
	 * Duration.
	 */
	public static final String FIELD_DURATION="DURATION";
	/**
	 * The greeting type.
	 */
	public static final String FIELD_GREETING_TYPE="GREETING_TYPE";
	/**
	 * The greeting name.
	 */
	public static final String FIELD_GREETING_NAME="GREETING_NAME";

	/**
	 * The recipients for sending.
	 */
	public static final String FIELD_TO_RECIPIENTS="TO_RECIPIENTS";
	/**
	 * Mailing lists for sending.
	 */
	public static final String FIELD_TO_MAILING_LISTS="TO_MAILING_LISTS";
	/**
	 * The results for sending.
	 */
	public static final String FIELD_TO_RESULTS="TO_RESULTS";

	/**
	 * Email text field.
	 */
	public static final String FIELD_TEXT="TEXT";
	/**
	 * Email MIME type field.
	 */
	public static final String FIELD_MIME_TYPE="MIME_TYPE";
	/**
	 * Mailing list ID.
	 */
	public static final String FIELD_MAILING_LIST="MAILING_LIST";
	/**
	 * Mailing list name.
	 */
	public static final String FIELD_MAILING_LIST_NAME="MAILING_LIST_NAME";
    /** the AG entry info field**/
    static final String FIELD_AG="AG";
    
    public static final String FIELD_IS_MCA="IS_MCA";
    public static final String FIELD_IS_ORANGE_SENDER="IS_ORANGE_SENDER";
    
    /**
	* The from address field
	* String
	*/
	public static final String FIELD_FROM="FROM";

	/**
	* The from display name field
	* String
	*/
	public static final String FIELD_FROM_DISPLAY_NAME="FROM_DISPLAY_NAME";
	
	/**
	 * The entry's calendar.
	 */
	public Calendar calendar;
	
	//Message types constants
	/**
	 * Voice Mail id.
	 */
	public static final int ENTRY_TYPE_VM=0;
	/**
	 * Fax entry type
	 */
	public static final int ENTRY_TYPE_FAX=1;
	/**
	 * Video entry type
	 */
	public static final int ENTRY_TYPE_VIDEO=2;
	/**
	 * Greeting entry type.
	 */
    public static final int ENTRY_TYPE_GREETING=3;
    /**
     * Mailing list entry type.
     */
    public static final int ENTRY_TYPE_MAILING_LIST=5;
    /**
     * Reminder entry type.
     */
    public static final int ENTRY_TYPE_REMINDER=6;
    /**
     * ECC entry type
     */
    public static final int ENTRY_TYPE_ECC=7;
    /**
     * NM entry type
     */
    public static final int ENTRY_TYPE_NM=8;
    /**
     * MDN entry type
     */
    public static final int ENTRY_TYPE_MDN=9;
    /**
     * DSN entry type
     */
    public static final int ENTRY_TYPE_DSN=10;
    /**
     * Infotainment entry type
     */
    public static final int ENTRY_TYPE_INFOTAINMENT=11;
    
    
    /**
     * Undefined ID.
     */
    public static final int UNDEFINED_ID=-1;
	
	/**
	 * Non dirty flag, clean.
	 *
	 */
	static final int DIRTY_FLAG_CLEAN=0;
	/**
	 * This entry was deleted from the storage.
	 *
	 */
	static final int DIRTY_FLAG_DELETED=1;
	/**
	 * This entry was updated on the storage.
	 *
	 */
	static final int DIRTY_FLAG_UPDATED=2;
	/**
	 * This is a new entry in the storage.
	 */
	static final int DIRTY_FLAG_NEW=3;
	/**
	 * The download flag.
	 */
	static final int DIRTY_FLAG_DOWNLOAD=4;
	
	/**
	 * Entry with no flag.
	 */
	public static final int FLAG_NONE=0;
	
	/**
	 * The READ flag.
	 */
	public static final int FLAG_READ=1;
	
	/**
	 * The "entry was active" flag.
	 */
	public static final int FLAG_ACTIVE=2;
	
	/**
	 * The "entry was forwarded" flag.
	 */
	public static final int FLAG_FORWARDED=4;
	
	/**
	 * The "entry was replied" flag.
	 */
	public static final int FLAG_REPLIED=8;
	
	/**
	 * The "entry was called" flag.
	 */
	public static final int FLAG_CALLED=16;
	
	/**
	 * The "greeting for absent callers, no deposit" default entry flag.
	 */
	public static final int FLAG_ABSENT_GREETING_NO_DEPOSIT=64;
	
	/**
	 * GREETINGS: The "greeting is saved" flag.
	 */
	public static final int FLAG_SAVED=128;
	
	/**
	 * The "entry was seen" flag.
	 */
	public static final int FLAG_SEEN=256;
	
	/**
	 * The inbox archive flag.
	 */
	public static final int FLAG_INBOX_ARCHIVE=64;

	/**
	 * Bit in the getFlags mask; isDeleted reads the dirty flag instead, not this bit.
	 */
	public static final int FLAG_DELETED=512;
	/**
	 * Bearer values are exclusive codes, not bits.
	 */
	public static final int BEARER_PSTN=0;
	public static final int BEARER_MOBILE=1;
	public static final int BEARER_VOIP=2;
	

    /**
     * The dirty flag holds one DIRTY_FLAG_* state, not a bitmask: NEW (3) equals DELETED|UPDATED,
     * so values cannot be combined.
     */
    void setDirtyFlag(int flag){
		setValue(FIELD_ENTRY_DIRTY_FLAG, flag);
	}
	
	int getDirtyFlag(){
		// Entries never marked read as 0, DIRTY_FLAG_CLEAN.
		return getValue(FIELD_ENTRY_DIRTY_FLAG, 0);
	}
	
	/**
	 * Returns the deleted flag status
	 * @return true/false
	 */
	public boolean isDeleted(){
		// Only the DELETED dirty state counts; FLAG_DELETED in getFlags is not consulted.
		return getDirtyFlag()==DIRTY_FLAG_DELETED;
	}
	
	/**
	 * Replaces the whole FLAG_* bitmask, so to add a bit combine it with getFlags first, e.g.
	 * READ|SEEN = 1|256 = 257. FLAG_INBOX_ARCHIVE and FLAG_ABSENT_GREETING_NO_DEPOSIT are both 64,
	 * so a test for one also matches the other.
	 */
	public void setFlags(int flag){
		setValue(FIELD_ENTRY_FLAGS, flag);
	}
	
	public int getFlags(){
		// No stored flags reads as FLAG_NONE.
		return getValue(FIELD_ENTRY_FLAGS, 0);
	}
	
	public void setRefId(String id){
		setValue(FIELD_ENTRY_REF_ID, id);
	}
	
	public String getRefId(){
		// An unset reference id reads as an empty string, not null.
		return getValue(FIELD_ENTRY_REF_ID, "");
	}
	
	public void setAttachmentId(int id){
		setValue(FIELD_ENTRY_ATT_ID, id);
	}
	
	public int getAttachmentId(){
		// Returns UNDEFINED_ID (-1) when no attachment id was set.
		return getValue(FIELD_ENTRY_ATT_ID, VVMEntry.UNDEFINED_ID);
	}

	public void setId(int id){
		setValue(FIELD_ENTRY_ID, id);
	}
	
	public int getId(){
		// An unset id reads as -1, not 0.
		return getValue(FIELD_ENTRY_ID, VVMEntry.UNDEFINED_ID);
	}
	
    /**
     * Set the entry type
     * @param type
     */
    public void setEntryType(int type){
		// Expects one of the ENTRY_TYPE_* values; 4 has no constant.
		setValue(FIELD_ENTRY_TYPE, type);
	}
	
	/**
	 * Get the type of entry
	 * @return the type
	 */
	public int getEntryType(){
		// An unset type reads as 0, ENTRY_TYPE_VM.
		return getValue(FIELD_ENTRY_TYPE, 0);
	}
	
	public VVMEntry cloneEntry(){
		VVMEntry nEntry=new VVMEntry();
		// The new entry gets this entry's values through ValuesCollection.copy; the calendar
		// member is not set here.
		nEntry.copy(this);
		return nEntry;
	}
}
