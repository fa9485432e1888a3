package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Vector;

/**
 * <b>Superclass</b>
 * <br/>
 * This class represents the OS integrated address book (phone book)
 */
public abstract class Phonebook {
    /** A contact field */
    public static class Field {
    	/** Unspecified field */
    	public static final int TYPE_DEFAULT = 0;
        /** Home phone or email */
        public static final int TYPE_HOME = 1;
        /** Work phone or email  */
        public static final int TYPE_WORK = 2;
        /** Other phone or email */
        public static final int TYPE_OTHER = 4;
        /** Mobile phone */
        public static final int TYPE_MOBILE = 8;
        /** The id of the contact (same value for all the fields of a contact) */
        public static final int TYPE_ID = 0x10;
   		/** A phone number */
   		public static final int TYPE_PHONE = 0x1000;
        /** An email address */
        public static final int TYPE_EMAIL = 0x2000;
        
		/** The type of the field */
		public int type;
		/** The vlaue of the field */
		public String value;
		
		/**
		 * @param type The type of the field
		 * @param value The value of the field
		 */
		public Field(int type, String value) {
			// The type is stored as given. The TYPE_ constants are distinct bits, so a kind such
			// as TYPE_PHONE and a label such as TYPE_MOBILE fit in one value.
			this.type = type;
			this.value = value;
		}
    }

	/**
	 * The contact does not support put/add operations.
	 */
	public static final int CONTACT_SUPPORT_NONE = 0;

	/**
	 * The contact support add operation.
	 */
	public static final int CONTACT_SUPPORT_ADD = 1;
	
	/**
	 * The contact support edit operation.
	 */
	public static final int CONTACT_SUPPORT_EDIT = 2;
	
    /** Log tag */
    protected static final String LOG_TAG = "FW_PB";
    
    /**
     * Default minimum digit count for comparePhones; the MIN_PHONE_NUMBER_LENGTH config parameter
     * replaces it when set.
     */
    protected static final int MIN_PHONE_LENGTH = 6;
    
    /**
     * The image is assumed to contain image about the contact it self.
     */
    public static final String CONTACT_PICTURE_PREFIX = "contact://";

    /**
     * Listener for contact selection events
     */
    public interface ContactListener {
        /**
         * Will be called when a contact is selected or when the user cancel
         *
         * @param contactId the ID of the selected contact
         * @param flags Optional flags. Platform dependant.
         * @param data Optional data. Platform dependant.
         */
        public void onContactResult(String contactId, int flags, Object data);
    }

    /**
     * Listener for contact change
     */
    public interface ContactsChangeObserver {
    	/**
         * This is called once a contact is added to the address book
         * @param id the id of the contacrt (same as the one used to find this contact)
         */
        public void onContactAdded(String id);

        /**
         * This is called once a contact is deleted of the address book
         * @param id the id of the contacrt (same as the one used to find this contact)
         */
		public void onContactDeleted(String id);

        /**
         * This is called once a contact is updated from the address book
         * @param id the id of the contacrt (same as the one used to find this contact)
         */
		public void onContactUpdated(String id);
    }

    /**
     * Clean up the phone book object.
     */
    public void onDestroy() {
    }
    
    /**
     * Use your own address book (a local one) to pick the contact
     * @param polysyncSpecificFilter filter for the contacts to show
     * @param listener this will be called when the selection is finished if the user selected a contact
     */
    public abstract void chooseContact(int polysyncSpecificFilter, ContactListener listener);
    
    /**
     * Use the OS integrated address book to choose a contact
     * @param flags mask to filter the fields of a contact.
     * @param listener this will be called when the selection is finished if the user selected a contact
     */
    public void chooseContactReturnField(int flags, ContactListener listener) {
    	// The default throws an Error, not an Exception, so ordinary catch (Exception) blocks will
    	// not stop it.
    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "method chooseContactReturnField not implemented");
    	throw new java.lang.Error("not implemented on this platform");
    }

    /**
     * Add a contact to the OS integrated address book
     * @param contact a Field object containing information about a contact.
     * @param listener this will be called when the selection is finished if the user selected a contact
     */
    public abstract void addContactDialog(Field contact, ContactListener listener);
    
    /**
     * This method is similar to addContactDialog but do not prevent the user from adding the field to an existing contact.
     * 
     * @param contact a Field object containing information about a contact which can be saved in a mobile device address book.
     * @param listener this will be called when the selection is finished if the user selected a contact
     */
    public void addToExistingContact(Field contact, ContactListener listener) {
    	// Default implementation
    	addContactDialog(contact, listener);
    }

    /**
     * Opens a contact selected by the user
     * @param id the id of the contact
     * @param listener this will be called when the selection is finished if the user selected a contact
     */
    public abstract boolean openContact(String id, ContactListener listener);

    /**
     * Looks up a contact in the phone book from it phone number.
     * @param number The phone number.
     * @return the id of the contact
     */
    public abstract String findByNumber(String number);
    
    /**
     * Looks up a contact in the phone book from it email address.
     * @param emailAddress the email address of the contact to find
     * @return the id of the contact
     */
    public abstract String findByEmail(String emailAddress);

    /**
     * Looks up a contact in the phone book from it name
     * @param id The id of the contact
     * @return The display name of the contact
     */
    public abstract String getDisplayName(String id);
    
	/**
	 * Looks up the list of phone numbers of a contact
	 * @param id The id of the contact
	 * @return A vector of the phone numbers associated with the contact
	 */
    public abstract Vector getPhones(String id);
    
	/**
	 * Looks up the list of email addresses of a contact
	 * @param id The id of the contact
	 * @return A vector of the email addresses associated with the contact
	 */
    public abstract Vector getEmails(String id);

    /**
     * Looks up the picture of the given contact.
     * 
     * Default implementation returns CONTACT_PICTURE_PREFIX in front of id, or null if id is null.
     */
    public String getPicture(String id, String defaultId) {
    	if (id != null) {
    		return CONTACT_PICTURE_PREFIX + id;
    	} else {
    		return null;
    	}
    }
    
    /**
     * <b> NOT FOR ALL PLATFORMS</b>
     * <br/>
     * Returns the status of the given contact.
     * @param id The id of the contact
     */
    public abstract String getStatus(String id);

    /**
     * <b> NOT FOR ALL PLATFORMS</b>
     * <br/>
     * Cleans the internal cache of user pictures.
     */
    public abstract void cleanPictureCache();


    /**
     * <b> NOT FOR ALL PLATFORMS</b>
     * <br/>
     * Starts looking for contact changes. Default implementation does nothing.
     * @param observer the observer of the events in the address book
     * @see stopLookingForChanges
     */
	public void startLookingForChanges(ContactsChangeObserver observer) {
	}

    /**
     * <b> NOT FOR ALL PLATFORMS</b>
     * <br/>
     * Stops looking for contact changes. Default implementation does nothing.
     * @param observer the observer to stop notifying
     * @see startLookingForChanges
     */
	public void stopLookingForChanges(ContactsChangeObserver observer) {
	}
	
    /**
     * Returns a vector of all the contacts. Default implementation returns an empty vector.
     * @see Field
     */	
	public Vector getContacts() {
		// Returns a new empty vector on each call.
		return new Vector();
	}
	
    /**
     * Query the phonebook for its capability.
     */
    public abstract int getAbilities();
    
	/**
	 * Returns true if a String is a phone number.
	 * 
	 * @param s the string to check
	 * @return true if the string contains at least one digit and only digits, '+', '*', '#', '-' or spaces
	 */
	public boolean isPhoneNumber(String s) {
		// Null and empty strings are not phone numbers.
		if ((s == null) || (s.length() == 0)) {
			return false;
		} else {
			boolean digitFound = false;
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				boolean isDigit = Character.isDigit(c);
				// Only digits, '+', '*', '#', '-' and space are allowed. "+1 555-0100" passes,
				// "555.0100" fails, and "+-" fails for lack of a digit.
				if (!isDigit && (c != '+') && (c != '*') && (c != '#') && (c != '-') && (c != ' ')) {
					return false;
				}
				if (isDigit) {
					digitFound = true;
				}
			}
			return digitFound;
		}
	}
    
	/**
	 * Returns true if a String is an email address
	 * 
	 * @param s the string to check
	 * @return true if the string is an email address
	 */
	public boolean isEmail(String s) {
		if ((s == null) || (s.length() == 0)) {
			return false;
		} else {
			// quick check on email address: contains @
			int nIdx = s.indexOf('@');
			// Only requires an '@' that is not the first character, so "a@" passes.
			return (nIdx > 0); 
		}
	}
	
	/**
	 * Strip non digit characters and leading zeros from a phone number. 
	 * 
	 * @param phone The phone number to clean.
	 * @return The string containing only number
	 */
	protected String stripPhone(String phone) {
		final StringBuffer sb = new StringBuffer();
		// phone must not be null.
		for (int i = 0; i < phone.length(); ++i) {
			final char c = phone.charAt(i);
			// A zero is kept only after another digit has been kept, so "+0049 (0)30 12" becomes
			// "4903012".
			if (Character.isDigit(c) && ((c != '0') || (sb.length() > 0))) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares the similarity of 2 phone numbers.
	 * @param phone1
	 * @param phone2
	 * @return true if one stripped number ends with the other and the shorter one has at least the minimum length.
	 */
	public boolean comparePhones(String phone1, String phone2) {
		final String s1 = stripPhone(phone1);
		final String s2 = stripPhone(phone2);
		
		final int nLen1 = s1.length();
		final int nLen2 = s2.length();
		int nMin;
		if (nLen1 > nLen2) {
			nMin = nLen2;
		} else {
			nMin = nLen1;
		}
		
		int minLength=MIN_PHONE_LENGTH;
		// Read again on every comparison.
		final String mpnl = UtilsOS.getConfigParameter("MIN_PHONE_NUMBER_LENGTH");
		if (mpnl != null && mpnl.length()>0) {
			// A non-numeric value makes Integer.valueOf throw NumberFormatException.
			minLength = Integer.valueOf(mpnl);
		}
		// A suffix match lets national and international forms agree. "0301234567" and
		// "+49301234567" strip to "301234567" and "49301234567"; the shorter has 9 digits, so the
		// result is true. If either number strips to fewer digits than the minimum, the result is
		// false.
		return (nMin >= minLength) && (s1.endsWith(s2) || s2.endsWith(s1)); 
	}
}
