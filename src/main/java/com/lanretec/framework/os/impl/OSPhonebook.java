package com.lanretec.framework.os.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.view.View;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class OSPhonebook extends Phonebook
{
	private boolean lookingForChanges;
	
	private ContactsChangeContentObserver contactsChangeContentObserver;
	private Vector<ContactsChangeObserver> contactChangeObservers;
	
	private ContactCacheWrapper contactCacheWrapper;
	

	private Hashtable<String, Boolean> pictureCache = new Hashtable<String, Boolean>();
	
	public void cleanPictureCache()
	{
		pictureCache.clear();
	}
	
	/*
	 * Overridden to cache 'existance' of contact pictures.
	 * Android doesn't give an easy way of asking if a contact picture exists or not,
	 * so we 'try and fetch' and remember the outcome.
	 */
	public String getPicture(String contactId, String phone)
	{
		//See if it's in the cache first
		Boolean b = pictureCache.get(contactId);
		// The probe result is cached per contact id. Later calls skip the provider until
		// cleanPictureCache runs or a failed getPictureData removes the entry.
		if (b == null)
		{
			InputStream in = OSContactsWrapper.openContactPhotoInputStream(OSContext.getContext().getContentResolver(), contactId);
			if (in != null)
			{
				b = true;
				try
				{
					// The stream is opened only to test that it exists and is closed at once. A
					// failure while closing does not change the result.
					in.close();
				}
				catch (IOException e)
				{
				}
			} else
			{
				b = false;
			}
			pictureCache.put(contactId, b);
		}
		return b ? super.getPicture(contactId, phone) : null;
	}
	
	
	public InputStream getPictureData(String id)
	{
		id = id.substring("contact://".length());
		InputStream in = OSContactsWrapper.openContactPhotoInputStream(OSContext.getContext().getContentResolver(), id);
		if (in == null)
		{
			//Doesn't exist now - make sure it isn't in the cache
			pictureCache.remove(id);
		}
		return in;
	}
	
	
	/**
	 * Returns the ids of all the contacts in the phone.
	 *
	 * @return Vector The collection of contact ids
	 */
	public Vector getContacts()
	{
		Vector<String> ret = new Vector<String>();

		// Raw contacts need API level 5. Before that the projection and Uri are null and the
		// result is empty.
		String[] projection = OSContactsWrapper.getRawIdsProjection();
		if (projection != null)
		{
			Uri uri = OSContactsWrapper.getRawContentUri();
			if (uri != null)
			{			
				ContentResolver cr = OSContext.getContext().getContentResolver();
				Cursor cursor = cr.query(uri, projection, null, null, null);
				while (cursor.moveToNext())
				{
					// There is one entry per raw contact, holding its aggregated contact id. A
					// contact with several raw contacts therefore appears more than once.
					long cntCntIdRef = cursor.getLong(OSContactsWrapper.COL_CONTACT_RAW_TO_ID_REF);
					String strId = Long.toString(cntCntIdRef);
					ret.add(strId);
				}
				cursor.close();
			}				
		}
		
		return ret;
	}


	/**
	 * Returns the displayable name of a contact.
	 *
	 * @param contactId Android: contact id.
	 *
	 * @return String The displayable name of the contactId, or null if it was not found
	 */
	public String getDisplayName(String contactId)
	{
		String ret = null;
		if (contactId != null)
		{
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri uri = Uri.withAppendedPath(OSContactsWrapper.getContentUri(), contactId);
			Cursor cursor = cr.query(uri, new String[]{"display_name"}, null, null, null);
			// ret stays null when no row matches.
			if (cursor.moveToNext())
			{
				ret = cursor.getString(0);
			}
			cursor.close();
		}
		return ret;
	}


	/**
	 * Returns the list of phone numbers that the contact has.
	 *
	 * @param contactId Android: contact id.
	 *
	 * @return Vector Collection of Field objects, or null if the contactId is null
	 */
	public Vector<Field> getPhones(String contactId)
	{
		if (contactId != null)
		{
			Vector<Field> ret = new Vector<Field>();
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri uri = OSContactsWrapper.getPhonesUri();
			Cursor cursor = cr.query(uri, OSContactsWrapper.getPhonesProjection(), OSContactsWrapper.getContactId() + "=?", new String[]{contactId}, null);
			while (cursor.moveToNext())
			{
				int type = 0;
				// Provider phone types 1, 2, 3 and 7 map to subtypes 1, 8, 2 and 4. Any other type
				// leaves only the 0x1000 flag. For example, provider type 2 gives 0x1000 | 8 =
				// 0x1008.
				switch (cursor.getInt(1))
				{
					case 1:
						type = 1;
						break;
					case 2:
						type = 8;
						break;
					case 3:
						type = 2;
						break;
					case 7:
						type = 4;
						break;
				}
				ret.addElement(new Field(0x1000 | type, cursor.getString(0)));
			}
			cursor.close();
			return ret;
		}
		return null;
	}


	/**
	 * Returns the list of e-mail addresses that the contact has.
	 *
	 * @param contactId Android: contact id.
	 *
	 * @return Vector Collection of Field objects, or null if the contactId is null
	 */
	public Vector<Field> getEmails(String contactId)
	{
		if (contactId != null)
		{
			Vector<Field> ret = new Vector<Field>();
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri uri = OSContactsWrapper.getEmailsUri();
			Cursor cursor = cr.query(uri, OSContactsWrapper.getEmailsProjection(), OSContactsWrapper.getContactId() + "=?", new String[]{contactId}, null);
			while (cursor.moveToNext())
			{
				int type = 0;
				// Provider e-mail types 1, 2 and 3 map to subtypes 1, 2 and 4. Any other type
				// leaves only the 0x2000 flag.
				switch (cursor.getInt(1))
				{
					case 1:
						type = 1;
						break;
					case 2:
						type = 2;
						break;
					case 3:
						type = 4;
						break;
				}
				ret.addElement(new Field(0x2000 | type, cursor.getString(0)));
			}
			cursor.close();
			return ret;
		}
		return null;
	}


	/**
	 * Returns the status message of a contact, or null if it has none or it was invalid.
	 *
	 * @param contactId Android: contact id.
	 *
	 * @return String
	 */
	public String getStatus(String contactId)
	{
		String status = null;
		if (contactId == null)
			return status;

		// The status column exists only after Eclair. Before that getColumn returns null, and null
		// is returned without a query.
		String statusCol = OSContactsWrapper.getColumn(OSContactsWrapper.COL_CONTACT_ID_STATUS);
		if (statusCol != null)
		{
			Cursor cursor = OSContext.getContext().getContentResolver().query(OSContactsWrapper.getContentUri(), new String[]{statusCol}, OSContactsWrapper.getColumn(OSContactsWrapper.COL_CONTACT_ID) + " = ?", new String[]{contactId}, null);
			if (cursor != null)
				try
				{
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						status = cursor.getString(0);
					}
				} finally
				{
					cursor.close();
				}
			FactoryLogger.getLogger().write("Contact Status: " + status);
		}
		return status;
	}


	/**
	 * Locates a contact based on a phone number
	 *
	 * @param number The number to search for. Wildcards are not considered.
	 *
	 * @return String The contactId
	 */
	public String findByNumber(String number)
	{
		String ret = null;
		// A null number, or one rejected by isPhoneNumber, returns null without querying.
		if (number != null && isPhoneNumber(number))
		{
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri uri = Uri.withAppendedPath(OSContactsWrapper.getPhoneLookupContentFilterUri(), Uri.encode(number));
			Cursor cursor = cr.query(uri, OSContactsWrapper.getFindByNumberProjection(), null, null, null);
			if (cursor != null)
				try
				{
					// When several contacts share the number, the first row is used.
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						ret = String.valueOf(cursor.getLong(0));
					}
				} finally
				{
					cursor.close();
				}
		}
		return ret;
	}


	/**
	 * Locates a contact based on an e-mail address
	 *
	 * @param email The e-mail address to search for.
	 *
	 * @return String The contactId
	 */
	public String findByEmail(String email)
	{
		String ret = null;
		if (email != null)
		{
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri uri = Uri.withAppendedPath(OSContactsWrapper.getEmailLookupContentFilterUri(), Uri.encode(email));
			Cursor cursor = cr.query(uri, OSContactsWrapper.getFindByEmailProjection(), null, null, null);
			if (cursor != null)
				try
				{
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						ret = String.valueOf(cursor.getLong(0));
					}
				} finally
				{
					cursor.close();
				}
		}
		return ret;
	}

	private MyContentObserver contentObserver;

	public void onActivityResume()
	{
		// Returning to the activity starts the cancel wait of a pending edit or view; see
		// triggerDelayedCancel.
		if (contentObserver != null)
			contentObserver.triggerDelayedCancel();
	}

	private Phonebook.ContactListener listener;
	private int chooseType;


	public void chooseContactReturnField(int type, ContactListener listener)
	{
		doChooseContact(type, listener, true);
	}


	public void chooseContact(int type, ContactListener listener)
	{
		doChooseContact(type, listener, false);
	}


	private void doChooseContact(int type, ContactListener listener, boolean returnField)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, OSContactsWrapper.getContentUri());
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		this.chooseType = type;
		try
		{
			// The request code tells handleContactChoiceCallback which kind of value to return.
			// The listener is stored only if the launch succeeds.
			OSUIApplication.getCurrentActivity().startActivityForResult(intent, returnField ? 5000 : 2000);
			this.listener = listener;
		} catch (Exception e)
		{
			FactoryLogger.getLogger().write(e);
			if (listener != null)
				listener.onContactResult(null, 1, null);
		}
	}


	/**
	 * Shows a dialog for creating a new contact.
	 *
	 * @param field The phone number or e-mail address to be prefilled in the contact
	 * @param listener A callback
	 */
	public void addContactDialog(Phonebook.Field field, ContactListener listener)
	{
		this.editContactDialog(null, field, listener);
	}


	/**
	 * Shows a dialog for adding a field to a new or existing contact.
	 *
	 * @param field The phone number or e-mail address to be prefilled
	 * @param listener A callback
	 */
	public void addToExistingContact(Phonebook.Field field, ContactListener listener)
	{
		this.insertOrEditContact(null, field, listener, true);
	}


	private void insertOrEditContact(String contactId, Phonebook.Field field, ContactListener listener, boolean insertOrEditContact)
	{
		Intent intent;
		Uri uri;

		uri = OSContactsWrapper.getContentUri();
		if (contactId != null)
			uri = Uri.withAppendedPath(OSContactsWrapper.getContentUri(), contactId);
		if (insertOrEditContact)
		{
			//Use the insert_or_edit action
			intent = new Intent("android.intent.action.INSERT_OR_EDIT", uri);
			intent.setType("vnd.android.cursor.item/contact");
		} else
		{
			// With no contact id the Uri is the contacts root, which is used for both insert and
			// insert-or-edit.
			intent = new Intent(contactId != null ? Intent.ACTION_EDIT : Intent.ACTION_INSERT, uri);
		}
		// field must not be null here. Bit 0x1000 marks a phone and 0x2000 an e-mail; the low 12
		// bits are the subtype. Subtypes are mapped back to provider type numbers, the inverse of
		// getPhones and getEmails, so 0x1008 becomes phone_type 2. A field with neither bit adds
		// no extras.
		if ((field.type & 0x1000) != 0)
		{
			intent.putExtra("phone", field.value);
			switch (field.type & 0xfff)
			{
				case 1:
					intent.putExtra("phone_type", 1);
					break;
				case 2:
					intent.putExtra("phone_type", 3);
					break;
				case 4:
					intent.putExtra("phone_type", 7);
					break;
				case 8:
					intent.putExtra("phone_type", 2);
					break;
			}
		} else if ((field.type & 0x2000) != 0)
		{
			intent.putExtra("email", field.value);
			switch (field.type & 0xfff)
			{
				case 1:
					intent.putExtra("email_type", 1);
					break;
				case 2:
					intent.putExtra("email_type", 2);
					break;
				case 4:
					intent.putExtra("email_type", 3);
					break;
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try
		{
			OSUIApplication.getCurrentActivity().startActivity(intent);
			// The listener is replaced only once the activity has started. If starting throws, the
			// previous listener stays.
			this.listener = listener;
			ContentResolver cr = OSContext.getContext().getContentResolver();
			// Only one edit observer is kept; a previous one is unregistered before the new one is
			// registered.
			if (contentObserver != null)
				cr.unregisterContentObserver(contentObserver);
			contentObserver = new MyContentObserver(contactId, field);
			cr.registerContentObserver(uri, false, contentObserver);
		} catch (Exception e)
		{
			FactoryLogger.getLogger().write(e);
			if (listener != null)
				listener.onContactResult(null, 1, null);
		}
	}


	/**
	 * Shows a dialog for editing an existing contact.
	 *
	 * @param contactId Android: contact id. Might be null
	 * @param fieldIndex The phone number or e-mail address to be prefilled
	 * @param listener A callback
	 */
	public void editContactDialog(String contactId, Phonebook.Field fieldIndex, ContactListener listener)
	{
		this.insertOrEditContact(contactId, fieldIndex, listener, false);
	}


	/**
	 * Shows the specified contact
	 *
	 * @param contactId Android: contact id.
	 * @param listener A callback
	 *
	 * @return boolean true if the contact was opened
	 */
	public boolean openContact(String contactId, ContactListener listener)
	{
		boolean ret = false;
		// check if the contact exists
		if (contactExists(contactId))
		{
			Uri uri = Uri.withAppendedPath(OSContactsWrapper.getContentUri(), contactId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			try
			{
				OSUIApplication.getCurrentActivity().startActivity(intent);
				this.listener = listener;
				ContentResolver cr = OSContext.getContext().getContentResolver();
				if (contentObserver != null)
					cr.unregisterContentObserver(contentObserver);
				contentObserver = new MyContentObserver(contactId, null);
				cr.registerContentObserver(uri, false, contentObserver);
				ret = true;
			} catch (Exception e)
			{
				FactoryLogger.getLogger().write(e);
			}
		}
		return ret;
	}


	public void handleContactChoiceCallback(Intent data, int request)
	{
		Context ctx = OSContext.getContext();

		// Without a pending listener the result is dropped.
		if ((listener == null) || (ctx == null))
			return;

		boolean retFailed = true;
		// Request 5000 comes from chooseContactReturnField. In that case the listener gets the
		// Field object instead of its value string.
		boolean retField = request == 5000;

		if (data != null)
		{
			if ((chooseType & 0x10) != 0)
			{
				//Intent is a quick-contact one. The contact id will be present in the data
				String contactId = data.getData().toString();
				String shortContactId = data.getData().getLastPathSegment();
				
				//Now we have to get a name from the contacts provider
				String name = null;
				if (contactId != null && shortContactId != null)
				{
					String nameCol = OSContactsWrapper.getColumn(OSContactsWrapper.COL_DISPLAY_NAME);
					if (nameCol != null)
					{
						Cursor cursor = OSContext.getContext().getContentResolver().query(OSContactsWrapper.getContentUri(), new String[]{nameCol}, OSContactsWrapper.getColumn(OSContactsWrapper.COL_CONTACT_ID) + " = ?", new String[]{shortContactId}, null);
						if (cursor != null)
							try
							{
								if (cursor.getCount() > 0)
								{
									cursor.moveToFirst();
									name = cursor.getString(0);
								}
							} finally
							{
								cursor.close();
							}
					}
				}
				
				// The full contact Uri string is passed as the id, with result 0 and the display
				// name, which may be null.
				listener.onContactResult(contactId, 0, name);
				return;
			}

			String contactId = data.getData().getLastPathSegment();
			if (contactId != null)
			{
				UIManager uiManager = FactoryUIManager.getUIManager();
				int selectionMode = -1;
				Vector<Field> vAll = new Vector<Field>();
				// With both flags, phones are listed before e-mails. selectionMode only picks the
				// error message used below.
				if (((chooseType & 0x1000) != 0) && ((chooseType & 0x2000) != 0))
				{
					//find all
					selectionMode = 2;
					Vector<Field> vEmails = getEmails(contactId);
					Vector<Field> vPhones = getPhones(contactId);
					for (int i = 0; (vPhones != null) && (i < vPhones.size()); i++)
						vAll.addElement(vPhones.elementAt(i));		
					for (int i = 0; (vEmails != null) && (i < vEmails.size()); i++)
						vAll.addElement(vEmails.elementAt(i));
				} else if ((chooseType & 0x1000) != 0)
				{
					selectionMode = 0;
					vAll = getPhones(contactId);
				} else if ((chooseType & 0x2000) != 0)
				{
					selectionMode = 1;
					vAll = getEmails(contactId);
				}

				// With several matches the listener is called from the dialog and cleared there.
				// retFailed is cleared so no failure is reported now.
				if ((vAll != null) && (vAll.size() > 1))
				{
					String title = getDisplayName(contactId);
					InputItemWrapper.Choice[] choices = new InputItemWrapper.Choice[vAll.size()];
					String[] phoneArr = ctx.getResources().getStringArray(android.R.array.phoneTypes);
					String[] emailArr = ctx.getResources().getStringArray(android.R.array.emailAddressTypes);
					for (int i = 0; i < vAll.size(); i++)
					{
						Field field = vAll.elementAt(i);
						String s = "";
						if ((field.type & 0x2000) != 0)
						{
							// The label index is the provider type minus one. E-mail subtypes 1, 2
							// and 4 came from provider types 1, 2 and 3, so they use indices 0, 1
							// and 2.
							switch (field.type & 0xfff)
							{
								case 1:
									s = emailArr[0] + ' ';
									break;
								case 2:
									s = emailArr[1] + ' ';
									break;
								case 4:
									s = emailArr[2] + ' ';
									break;
							}
						} else if ((field.type & 0x1000) != 0)
						{
							// Phone subtypes 1, 8, 2 and 4 came from provider types 1, 2, 3 and 7,
							// so they use indices 0, 1, 2 and 6. Unknown subtypes get no label.
							switch (field.type & 0xfff)
							{
								case 1:
									s = phoneArr[0] + ' ';
									break;
								case 2:
									s = phoneArr[2] + ' ';
									break;
								case 4:
									s = phoneArr[6] + ' ';
									break;
								case 8:
									s = phoneArr[1] + ' ';
									break;
							}
						}
						s += field.value;
						choices[i] = new InputItemWrapper.Choice(s, field);	
					}
					// The first choice is preselected, and each choice's value is its Field.
					final InputItemWrapper input = new InputItemWrapper(8, title, choices, choices[0].value);
					DialogInput phonesDlg = uiManager.createInputDialog(title, input, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
					phonesDlg.show(new DialogBase.DialogListener()
					{
						public boolean onResult(int result, Object userData)
						{
							if (OSPhonebook.this.listener != null)
							{
								if (result == 0)
									OSPhonebook.this.listener.onContactResult(contactId, result, retField ? input.value : ((Field)input.value).value);
								else
									OSPhonebook.this.listener.onContactResult(contactId, result, null);
								OSPhonebook.this.listener = null;	//Setting this here ensures we won't try and call this again
							}
							return true;
						}
					});
					retFailed = false;
				} else if (vAll.size() == 1)
				{
					listener.onContactResult(contactId, 0, retField ? vAll.elementAt(0) : vAll.elementAt(0).value);
					retFailed = false;
					listener = null;	//Make sure we clean up after ourselves
				} else
				{
					String msg = ResourceBundle.getString("TXT_CONTACT_NO_FIT");
					if (selectionMode == 0)
						msg = ResourceBundle.getString("TXT_CONTACT_NO_PHONE_ERROR");
					else
						if (selectionMode == 1)
							msg = ResourceBundle.getString("TXT_CONTACT_NO_EMAIL_ERROR");
					DialogBase d = uiManager.createQueryDialog(ResourceBundle.getString("TXT_SELECT_CONTACT"), msg, ResourceBundle.getString("TXT_CMDOK"), null);
					d.show(null);
				}
			}
		}
		
		// This is also reached when the picker returned no data or no id.
		if (retFailed)
		{
			listener.onContactResult(null, 1, null);
			listener = null;	//Make sure we clean up after ourselves
		}
	}


	public void handleContactCallback(String contactId, Field field)
	{
		if (listener != null)
		{
			if (contentObserver != null)
			{
				ContentResolver cr = OSContext.getContext().getContentResolver();
				// Unregistering first keeps later edits to the same Uri from reaching the callback
				// again.
				cr.unregisterContentObserver(contentObserver);
				contentObserver = null;
			}
			// After an insert the new id is unknown, so it is looked up again by the prefilled
			// phone number or e-mail address, and the first match is used.
			if ((contactId == null) && (field != null))
			{
				// look for a new contact, with the given phone number or e-mail address
				if ((field.type & 0x1000) != 0)
					contactId = findByNumber(field.value);
				else
					if ((field.type & 0x2000) != 0)
						contactId = findByEmail(field.value);
			}
			// Result 0 carries the id. Result 1 with null means no contact was found or the wait
			// was cancelled.
			if (contactId != null)
				listener.onContactResult(contactId, 0, null);
			else
				listener.onContactResult(null, 1, null);
			listener = null;
		}
	}


	private boolean contactExists(String contactId)
	{
		boolean ret = false;
		if (contactId == null)
			return ret;
		ContentResolver cr = OSContext.getContext().getContentResolver();
		Uri uri = Uri.withAppendedPath(OSContactsWrapper.getContentUri(), contactId);
		// The check runs on the contacts table, so a contact counts as existing with or without
		// phone numbers.
		Cursor cursor = cr.query(uri, new String[]{"display_name"}, null, null, null);
		if (cursor != null)
		{
			ret = cursor.getCount() > 0;
			cursor.close();
		}
		return ret;
	}


	public int getAbilities()
	{
		return 3;
	}


	public void onDestroy()
	{
		doStopLookingForChanges();
		if (contentObserver != null)
		{
			OSContext.getContext().getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
		super.onDestroy();
	}


	public void startLookingForChanges(ContactsChangeObserver observer)
	{
		if (observer != null)
		{
			if(contactChangeObservers == null)
				contactChangeObservers = new Vector<ContactsChangeObserver>();
			// Null and an observer that is already registered are both ignored.
			if(!contactChangeObservers.contains(observer))
			{
				contactChangeObservers.add(observer);
				doStartLookingForChanges();
			}
		}
	}


	public void stopLookingForChanges(ContactsChangeObserver observer)
	{
		if(contactChangeObservers != null)
		{
			if(observer != null)
			{
				contactChangeObservers.remove(observer);
				// Watching stops only when the last observer is removed; onDestroy stops it
				// regardless.
				if(contactChangeObservers.size() == 0)
					doStopLookingForChanges();
			}	
		}
	}


	private void doStartLookingForChanges()
	{
		if(!lookingForChanges)
		{
			// Comparing before registering sets or refreshes the baseline, so later onChange calls
			// only report differences made after this point.
			checkContactsChangeHistory();
			ContentResolver cr = OSContext.getContext().getContentResolver();
			//We register a general contacts change content observer, which we will use to signal any contact changes. We need to compare it to our cache.
			contactsChangeContentObserver = new ContactsChangeContentObserver(new Handler(OSContext.getContext().getMainLooper()));
			// notifyForDescendants is true, so changes under any Uri below the contacts Uri reach
			// this observer.
			cr.registerContentObserver(OSContactsWrapper.getContentUri(), true, contactsChangeContentObserver);
			
			lookingForChanges = true;
		}
	}


	private void doStopLookingForChanges()
	{
		if(lookingForChanges)
		{
			if(contactsChangeContentObserver != null)
			{
				ContentResolver cr = OSContext.getContext().getContentResolver();
				cr.unregisterContentObserver(contactsChangeContentObserver);
			}
			
			// The observer field is left set. The flag alone makes the next start register a fresh
			// observer.
			lookingForChanges = false;
		}
	}


	private class ContactsChangeContentObserver extends ContentObserver
	{
		public ContactsChangeContentObserver(Handler handler)
		{
			super(handler);
		}
		
		
		@Override
		public boolean deliverSelfNotifications()
		{
			return false;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			FactoryLogger.getLogger().write("FW_PB", "ContactsChangeContentObserver: onChange " + selfChange);
			super.onChange(selfChange);
			
			//Run the compare serially
			UtilsOS.runSerially(new Runnable()
			{
				public void run()
				{
					checkContactsChangeHistory();
				}
			});		
		}
	}


	private static class SingleContactCacheWrapper
	{
		long rawContactId;
		long contactId;
		String version;
		boolean seen;
		
		/**
		 * Field order must match write(). The seen flag is not stored and starts false.
		 */
		void read(DataInputStream dis) throws IOException
		{			
			rawContactId = dis.readLong();
			contactId = dis.readLong();
			version = dis.readUTF();
		}
		
		
		 void write(DataOutputStream dos) throws IOException
		 {
			 dos.writeLong(rawContactId);
			 dos.writeLong(contactId);
			 dos.writeUTF(version);
		 }
	}
	
	
	private static class ContactCacheWrapper
	{
		private static final String CONTACT_CACHE = "CONTACT_CACHE";
		
		/**
		 * cache holds every raw contact keyed by raw id. aggregatedCache keeps one of those same
		 * entries per contact id, to tell a brand new contact from another raw contact joining an
		 * existing one.
		 */
		Hashtable<Long, SingleContactCacheWrapper> cache = new Hashtable<Long, SingleContactCacheWrapper>();
		Hashtable<Long, SingleContactCacheWrapper> aggregatedCache = new Hashtable<Long, SingleContactCacheWrapper>();
				
		/**
		 * Record layout: an int count, then count entries of long raw id, long contact id and UTF
		 * version. Only the first record of the storage is read or written.
		 */
		boolean read()
		{
			try
			{
				StreamStorage storage = FactoryStreamStorage.getStreamStorage(CONTACT_CACHE, 0);
				Vector records = storage.enumerate();
				if (records != null && records.size() > 0)
				{
					int id = (Integer)records.elementAt(0);
					StorageInputStream is = storage.getRecord(id);
					DataInputStream dis = new DataInputStream(is);
					
					int count = dis.readInt();
					for (int i = 0; i < count; ++i)
					{
						SingleContactCacheWrapper sc = new SingleContactCacheWrapper();
						sc.read(dis);
						
						//We need all raw contacts, but only need to notify about changes at the contact level
						cache.put(sc.rawContactId, sc);
						aggregatedCache.put(sc.contactId, sc);
					}
					dis.close();
					is.close();
					return true;
				}
			} catch (Exception e)
			{
				FactoryLogger.getLogger().write(3, "FW_PB", e);
			}		
			return false;
		}		
		 
		 
		void write()
		{
			try
			{				 
				StreamStorage storage = FactoryStreamStorage.getStreamStorage(CONTACT_CACHE, 0);
				Vector records = storage.enumerate();
				int id;
				if (records != null && records.size() > 0)
					id = (Integer)records.elementAt(0);
				else
					id = storage.addRecord();
				StorageOutputStream os = storage.openOutputStream(id);
				DataOutputStream dos = new DataOutputStream(os);
				// The count goes first and each entry is written in the order
				// SingleContactCacheWrapper.read expects.
				dos.writeInt(cache.size());
				Enumeration<SingleContactCacheWrapper> en = cache.elements();
				while (en.hasMoreElements())
				{
					SingleContactCacheWrapper scc = en.nextElement();
					scc.write(dos);
				}
				dos.close();
				os.close();
			} catch (Exception e)
			{
				FactoryLogger.getLogger().write(3, "FW_PB", e);
			}
		}	
		
		
		void clearSeenFlag()
		{
			Enumeration<SingleContactCacheWrapper> en = cache.elements();
			while (en.hasMoreElements())
			{
				SingleContactCacheWrapper scc = en.nextElement();
				scc.seen = false;	//We do this so we can detect deletes - all those still not seen get removed.
			}
		}
	}
	
	
	private void checkContactsChangeHistory()
	{
		String[] projection = OSContactsWrapper.getRawIdsProjection();
		if (projection != null)
		{
			Uri uri = OSContactsWrapper.getRawContentUri();
			if (uri != null)
			{
				boolean initialized;
				if (contactCacheWrapper == null)
				{
					contactCacheWrapper = new ContactCacheWrapper();
					// read() returns false when no record exists or reading throws. This pass then
					// fills the cache as a baseline without signalling any adds.
					initialized = contactCacheWrapper.read();
				} else
				{
					initialized = true;
					// Entries loaded by read() start with seen false, so only a cache kept from an
					// earlier pass needs clearing here.
					contactCacheWrapper.clearSeenFlag();
				}
				
				Cursor cursor = OSContext.getContext().getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null)
				{
					Vector<Long> releasedIds = new Vector<Long>();
					try
					{
						while (cursor.moveToNext())
						{
							long cntRawId = cursor.getLong(OSContactsWrapper.COL_CONTACT_ID);
							long cntCntIdRef = cursor.getLong(OSContactsWrapper.COL_CONTACT_RAW_TO_ID_REF);
							String version = cursor.getString(OSContactsWrapper.COL_RAW_VERSION);
							
							// Rows with a zero contact id or no version are neither cached nor
							// marked seen. A raw contact already in the cache that reaches this
							// state is therefore removed and signalled as deleted further down.
							if (cntCntIdRef == 0 || version == null)
								continue;				
							
							if (!initialized)
							{
								//All contacts are new contacts, no need to compare what we've got in the cache
								SingleContactCacheWrapper scc = new SingleContactCacheWrapper();
								scc.contactId = cntCntIdRef;
								scc.rawContactId = cntRawId;
								scc.version = version;
								scc.seen = true;
								
								contactCacheWrapper.cache.put(cntRawId, scc);
								contactCacheWrapper.aggregatedCache.put(cntCntIdRef, scc);
							} else
							{					
								SingleContactCacheWrapper scc = contactCacheWrapper.cache.get(cntRawId);
								if (scc != null)
								{
									if (scc.contactId != cntCntIdRef)
									{
										//The raw contact now belongs to another contact
										if (contactCacheWrapper.aggregatedCache.get(scc.contactId) == scc)
											contactCacheWrapper.aggregatedCache.remove(scc.contactId);
										if (!releasedIds.contains(scc.contactId))
											releasedIds.add(scc.contactId);
										scc.contactId = cntCntIdRef;
										if (contactCacheWrapper.aggregatedCache.get(cntCntIdRef) == null)
										{
											signalAdd(cntCntIdRef);
											contactCacheWrapper.aggregatedCache.put(cntCntIdRef, scc);
										} else
										{
											//Joined a known contact: its entries are matched again before the old id is deleted
											signalUpdate(cntCntIdRef);
										}
									}
									if (!scc.version.equals(version))
									{
										scc.version = version;
										// Updates are sent per raw contact using the aggregated
										// id, so two changed raw contacts of one contact produce
										// two updates for the same id.
										signalUpdate(cntCntIdRef);
									}
									scc.seen = true;
								} else
								{
									//New contact
									scc = new SingleContactCacheWrapper();
									scc.contactId = cntCntIdRef;
									scc.rawContactId = cntRawId;
									scc.version = version;
									
									contactCacheWrapper.cache.put(cntRawId, scc);

									//See if the contact has been aggregated
									SingleContactCacheWrapper aggrScc = contactCacheWrapper.aggregatedCache.get(cntCntIdRef);
									// A raw contact that joins an already known contact id sends
									// neither an add nor an update. Only the first raw contact
									// seen for an id is signalled as added.
									if (aggrScc == null)
									{
										//New contact - update notify
										signalAdd(cntCntIdRef);
										
										//Update aggregated cache - only need to keep one entry for a contact
										contactCacheWrapper.aggregatedCache.put(cntCntIdRef, scc);
									}
									scc.seen = true;
								}
							}
						}
					} finally
					{
						cursor.close();
					}
					
					//Now use the seen flag we set in the hash on every matched value, and remove all of the
					//'deleted' entries
					Enumeration<SingleContactCacheWrapper> en = contactCacheWrapper.cache.elements();
					while (en.hasMoreElements())
					{
						SingleContactCacheWrapper scc = en.nextElement();
						// Each unseen raw contact is removed. Its contact id is signalled as
						// deleted only when no other cached raw contact still has that id.
						if (!scc.seen)
						{
							contactCacheWrapper.cache.remove(scc.rawContactId);
							if (!releasedIds.contains(scc.contactId))
								releasedIds.add(scc.contactId);
						}
					}
					for (int i = 0; i < releasedIds.size(); i++)
						releaseContactId(releasedIds.elementAt(i));
					
					//Finally write the cache back out
					contactCacheWrapper.write();
				}
			}
		}		
	}


	private void releaseContactId(long contactId)
	{
		Enumeration<SingleContactCacheWrapper> en = contactCacheWrapper.cache.elements();
		while (en.hasMoreElements())
		{
			SingleContactCacheWrapper other = en.nextElement();
			if (other.contactId == contactId)
			{
				contactCacheWrapper.aggregatedCache.put(contactId, other);
				return;
			}
		}
		contactCacheWrapper.aggregatedCache.remove(contactId);
		signalDelete(contactId);
	}


	private void signalUpdate(long id)
	{
		String strId = Long.toString(id);
		for(int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++)
			contactChangeObservers.elementAt(i).onContactUpdated(strId);
	}


	private void signalAdd(long id)
	{
		String strId = Long.toString(id);
		for(int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++)
			contactChangeObservers.elementAt(i).onContactAdded(strId);
	}


	private void signalDelete(long id)
	{
		String strId = Long.toString(id);
		for(int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++)
			contactChangeObservers.elementAt(i).onContactDeleted(strId);
	}	


	/**
	 * A ContentObserver implementation which triggers the callback when the content at a certain Uri has changed
	 * depending on whether the resuming has been canceled or not.
	 *
	 */
	private class MyContentObserver extends ContentObserver
	{
		private boolean isCanceled = false;
		private String contactId;
		private Field field;
		static final long CHANGE_DELAY = 2000;
		static final long CANCEL_DELAY = 5000;

		private SCTimer timer;

		public MyContentObserver(String contactId, Field field)
		{
			// No Handler is given, so onChange is not posted to a looper.
			super(null);
			this.contactId = contactId;
			this.field = field;
			// Instance field initializers run before this constructor body, so the timer listener
			// declared below already exists here. Inside this class "listener" means that timer
			// listener, not the phonebook's ContactListener.
			timer = new SCTimer(listener);
		}

		public void triggerDelayedCancel()
		{
			// Called on activity resume while an edit or view is pending. If no timer is already
			// running, the result is marked cancelled and the timer set to CANCEL_DELAY (5000 ms).
			// A content change before then clears the flag and sets CHANGE_DELAY (2000 ms), so the
			// callback reports the contact instead of a failure.
			if (!timer.isSet())
			{
				isCanceled = true;
				timer.setTimer(CANCEL_DELAY);
			}
		}

		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			isCanceled = false;
			timer.setTimer(CHANGE_DELAY);
		}

		private SCTimer.SCTimerListener listener = new SCTimer.SCTimerListener()
		{
			public void scTimerOnTimer(Object guiObject)
			{
				// A cancelled wait reports failure through handleContactCallback(null, null).
				if (isCanceled)
				{
					handleContactCallback(null, null);
				} else
				{
					handleContactCallback(contactId, field);
				}
			}
		};
	}


	static class OSContactsWrapper
	{
		private static final String CONTACT_DISPLAY_NAME = "display_name";
		private static final String CONTACT_ID = "_id";
		private static final String CONTACT_DISPLAY_NAME_ECLAIR = "display_name";
		private static final String CONTACT_ID_STATUS_ECLAIR = "contact_status";
		private static final String CONTACT_STATUS_ICON_ECLAIR = "contact_status_icon";
		private static final String CONTACT_ID_ECLAIR = "_id";
		private static final String CONTACT_ID_EMAIL_ECLAIR = "contact_id";
		private static final String CONTACT_PERSON_ID = "person";
		private static final String CONTACT_RAW_TO_ID_REF = "contact_id";
		private static final String RAW_VERSION = "version";
		/**
		 * The COL_ values have two roles: selectors for getColumn and column positions in
		 * PEOPLE_RAW_PROJECTION. In that projection 0 is "_id", 1 is "contact_id" and 2 is
		 * "version". That is why COL_CONTACT_RAW_TO_ID_REF shares 1 with COL_DISPLAY_NAME and
		 * COL_RAW_VERSION shares 2 with COL_CONTACT_ID_STATUS. Reordering the projection changes
		 * what getContacts and checkContactsChangeHistory read.
		 */
		public static final int COL_DISPLAY_NAME = 1;
		public static final int COL_CONTACT_ID = 0;
		public static final int COL_CONTACT_ID_STATUS = 2;
		public static final int COL_CONTACT_PERSON_ID = 3;
		public static final int COL_CONTACT_STATUS_ICON = 4;
		public static final int COL_CONTACT_ID_EMAIL = 5;
		public static final int COL_CONTACT_RAW_TO_ID_REF = 1;
		public static final int COL_RAW_VERSION = 2;

		/**
		 * Both flags use the same threshold, API level 5.
		 */
		static final boolean PRE_ECLAIR = UtilsOS.getSDKVersionNumber() < 5;

		/** Raw contacts are only available from API level 5 */
		static final boolean PRE_API_5 = UtilsOS.getSDKVersionNumber() < 5;

		private OSContactsWrapper()
		{
		}


		/**
		 * Uri to perform a contact filter find based on an e-mail address stored inside the contact.
		 */
		public static Uri getEmailLookupContentFilterUri()
		{
			return PRE_ECLAIR ? Uri.parse("content://contacts/people/with_email_or_im_filter") : Uri.parse("content://com.android.contacts/data/emails/lookup");
		}


		/**
		 * The contacts content Uri.
		 */
		public static Uri getContentUri()
		{
			return PRE_ECLAIR ? Contacts.People.CONTENT_URI : Uri.parse("content://com.android.contacts/contacts");
		}


		/**
		 * The content URI of the phone numbers stored inside the contacts.
		 */
		public static Uri getPhonesUri()
		{
			return PRE_ECLAIR ? Contacts.Phones.CONTENT_URI : Uri.parse("content://com.android.contacts/data/phones");
		}


		/**
		 * The required attributes in the phones projection: number and type
		 */
		public static String[] getPhonesProjection()
		{
			return PRE_ECLAIR ? new String[]{"number", "type"} : new String[]{"data1", "data2"};
		}


		/**
		 * Get the contact field - on Android 1.5 its "person", on Android 2.0 its "contact_id"
		 */
		public static String getContactId()
		{
			return PRE_ECLAIR ? CONTACT_PERSON_ID : CONTACT_RAW_TO_ID_REF;
		}


		/**
		 * The content URI of the e-mail addresses stored inside the contacts.
		 */
		public static Uri getEmailsUri()
		{
			return PRE_ECLAIR ? Contacts.ContactMethods.CONTENT_URI : Uri.parse("content://com.android.contacts/data/emails");
		}


		/**
		 * The required attributes in the e-mails projection: address and type
		 */
		public static String[] getEmailsProjection()
		{
			return PRE_ECLAIR ? new String[]{"data", "type"} : new String[]{"data1", "data2"};
		}


		/**
		 * Get the field that links an email to a person
		 */
		public static String getEmailsContactId()
		{
			return PRE_ECLAIR ? CONTACT_ID : CONTACT_ID_EMAIL_ECLAIR;
		}


		/**
		 * The content URI for performing a contact phone lookup
		 */
		public static Uri getPhoneLookupContentFilterUri()
		{
			return PRE_ECLAIR ? Contacts.Phones.CONTENT_FILTER_URL : Uri.parse("content://com.android.contacts/phone_lookup");
		}


		/**
		 * The required attributes in the contact projection, for lookup of a contact based on their phone numbers.
		 */
		public static String[] getFindByNumberProjection()
		{
			return (PRE_ECLAIR ? new String[]{CONTACT_PERSON_ID} : new String[]{CONTACT_ID});
		}


		/**
		 * The required attributes in the contact projection, for lookup of a contact based on their email address.
		 */
		public static String[] getFindByEmailProjection()
		{
			return(PRE_ECLAIR ? new String[]{CONTACT_ID} : new String[] {CONTACT_ID_EMAIL_ECLAIR});
		}


		public static String[] getBasePeopleProjection()
		{
			return PRE_ECLAIR ? PEOPLE_PROJECTION : PEOPLE_PROJECTION_ECLAIR;
		}


		static final int QUICKCONTACT_MODE_SMALL = 1;
		static final int QUICKCONTACT_MODE_MEDIUM = 2;
		static final int QUICKCONTACT_MODE_LARGE = 3;
		private static Class contactsClass;
		private static Method contactsOpenPhotoStreamMethod;
		private static Method contactsGetLookupUri;
		private static Method contactsGetLookupUriByContactUri;
		private static Class quickContactClass;
		private static Method showQuickContactMethod;
		private static boolean preparedEclairSDK = false;
		private static final String[] PEOPLE_PROJECTION = new String[]{CONTACT_ID, CONTACT_DISPLAY_NAME};
		private static final String[] PEOPLE_RAW_PROJECTION = new String[]{CONTACT_ID, CONTACT_RAW_TO_ID_REF, RAW_VERSION};
		private static final String[] PEOPLE_PROJECTION_ECLAIR = new String[]{CONTACT_ID_ECLAIR, CONTACT_DISPLAY_NAME_ECLAIR};


		/**
		 * The raw contacts content Uri, or null before API level 5.
		 */
		public static Uri getRawContentUri()
		{
			return PRE_API_5 ? null : Uri.parse("content://com.android.contacts/raw_contacts");
		}


		/**
		 * The raw contacts projection: raw id, contact id and version; null before API level 5.
		 */
		public static String[] getRawIdsProjection()
		{
			return PRE_API_5 ? null : PEOPLE_RAW_PROJECTION;
		}


		/**
		 * The contacts content type
		 */
		public static String getType()
		{
			return PRE_ECLAIR ? "vnd.android.cursor.dir/person" : "vnd.android.cursor.dir/contact";
		}


		/**
		 * Base contacts phone type
		 */
		public static String getPhonesType()
		{
			return PRE_ECLAIR ? "vnd.android.cursor.dir/phone" : "vnd.android.cursor.dir/phone_v2";
		}


		/**
		 * Base email type
		 */
		public static String getEmailType()
		{
			return PRE_ECLAIR ? "vnd.android.cursor.dir/contact-methods" : "vnd.android.cursor.dir/email_v2";
		}


		/**
		 * Return the required column
		 *
		 * @param which One of the COL_ constants
		 * @return The column name, or null if not available
		 */
		public static String getColumn(int which)
		{
			String col = null;
			if (PRE_ECLAIR)
			{
				switch (which)
				{
					case COL_CONTACT_ID:
						col = CONTACT_ID;
						break;
					case COL_DISPLAY_NAME:
						col = CONTACT_DISPLAY_NAME;
						break;
					case COL_CONTACT_PERSON_ID:
						col = CONTACT_PERSON_ID;
						break;
					case COL_CONTACT_ID_EMAIL:
						col = CONTACT_ID;
						break;
					default:
						break;
				}
			} else
			{
				switch (which)
				{
					case COL_CONTACT_ID:
						col = CONTACT_ID_ECLAIR;
						break;
					case COL_CONTACT_ID_STATUS:
						col = CONTACT_ID_STATUS_ECLAIR;
						break;
					case COL_DISPLAY_NAME:
						col = CONTACT_DISPLAY_NAME_ECLAIR;
						break;
					case COL_CONTACT_STATUS_ICON:
						col = CONTACT_STATUS_ICON_ECLAIR;
						break;
					case COL_CONTACT_ID_EMAIL:
						col = CONTACT_ID_EMAIL_ECLAIR;
						break;
					case COL_CONTACT_PERSON_ID:
						col = CONTACT_ID_ECLAIR;
						break;
					default:
						break;
				}
			}

			return col;
		}


		/**
		 * Open the contact photo input stream
		 *
		 * @param cr
		 * @param id
		 * @return The photo stream, or null if there is none
		 */
		public static InputStream openContactPhotoInputStream(ContentResolver cr, final String id)
		{
			InputStream ret = null;

			// A null id or "0" returns null without querying.
			if ((id != null) && (!"0".equals(id)))
			{
				if (PRE_ECLAIR)
				{
					FactoryLogger.getLogger().write("openContactPhotoInputStream(): looking in Contacts.People");
					// Before Eclair the person's photo row is tried first, then Contacts.Photos.
					Uri photoUri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.People.CONTENT_URI, id), "photo");
					Cursor cursor = cr.query(photoUri, new String[]{"data"}, null, null, null);
					if (cursor != null)
						try
						{
							if (cursor.moveToFirst())
							{
								byte[] data = cursor.getBlob(0);
								if (data != null)
								{
									FactoryLogger.getLogger().write("openContactPhotoInputStream(): contact photo found");
									return new ByteArrayInputStream(data);
								}
							}
						} finally
						{
							cursor.close();
						}
					//The contact picture is not directly in the contact provider. Fall back to Contacts.Photos:
					FactoryLogger.getLogger().write("openContactPhotoInputStream(): looking in Contacts.Photos");
					photoUri = Uri.withAppendedPath(Contacts.Photos.CONTENT_URI, id);
					cursor = cr.query(photoUri, new String[]{"data"}, null, null, null);
					if (cursor != null)
						try
						{
							if (cursor.moveToFirst())
							{
								byte[] data = cursor.getBlob(0);
								if (data != null)
								{
									FactoryLogger.getLogger().write("openContactPhotoInputStream(): contact photo found");
									return new ByteArrayInputStream(data);
								}
							}
						} finally
						{
							cursor.close();
						}
				} else
				{
					// Reflection is prepared on first use. If preparation failed, the call is
					// skipped and null is returned.
					if (!preparedEclairSDK)
						prepareEclairSDK();

					// call only if prepared
					if (preparedEclairSDK)
						try
						{
							ret = (InputStream)contactsOpenPhotoStreamMethod.invoke(contactsClass, cr, Uri.withAppendedPath(OSContactsWrapper.getContentUri(), id));
						} catch (IllegalArgumentException e)
						{
							FactoryLogger.getLogger().write("Unable to fetch contact photo using Anroid 2.0+ SDK: " + e.toString());
						} catch (IllegalAccessException e)
						{
							FactoryLogger.getLogger().write("Unable to fetch contact photo using Anroid 2.0+ SDK: " + e.toString());
						} catch (InvocationTargetException e)
						{
							FactoryLogger.getLogger().write("Unable to fetch contact photo using Anroid 2.0+ SDK: " + e.toString());
						}
				}
			}
			return ret;
		}


		/**
		 * (Post-Eclair) Get the lookup Uri of a contact
		 *
		 * @param contactId The id of the contact.
		 * @param lookupKey The lookup key of the contact.
		 * @return The lookup Uri, or null
		 */
		public static Uri getLookupUri(long contactId, String lookupKey)
		{
			Uri ret = null;

			if (!PRE_ECLAIR)
			{
				if (!preparedEclairSDK)
					prepareEclairSDK();

				try
				{
					ret = (Uri)contactsGetLookupUri.invoke(contactsClass, contactId, lookupKey);
				} catch (IllegalArgumentException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				} catch (IllegalAccessException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				} catch (InvocationTargetException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				}
			}
			return ret;
		}


		/**
		 * (Post-Eclair) Get the lookup Uri of a contact from its contact ID Uri
		 *
		 * @param cr The content resolver.
		 * @param contactUri The contact ID Uri.
		 * @return The lookup Uri, or null
		 */
		public static Uri getLookupUri(ContentResolver cr, Uri contactUri)
		{
			Uri ret = null;

			if (!PRE_ECLAIR)
			{
				if (!preparedEclairSDK)
					prepareEclairSDK();

				try
				{
					ret = (Uri)contactsGetLookupUriByContactUri.invoke(contactsClass, cr, contactUri);
				} catch (IllegalArgumentException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				} catch (IllegalAccessException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				} catch (InvocationTargetException e)
				{
					FactoryLogger.getLogger().write("Unable to get contact lookup Uri using Anroid 2.0+ SDK: " + e.toString());
				}
			}
			return ret;
		}


		/**
		 * (Post-Eclair) Shows a small dialog with information about the contact.
		 *
		 * @param context Your current activity.
		 * @param target The view to associate with the quick contact dialog for visual continuity.
		 * @param lookupUri A lookup Uri. Find out how to obtain one with getLookupUri().
		 * @param mode The type of QuickContact to display. Can be one of SMALL, MEDIUM or LARGE.
		 * @param excludeMimes Optional string array of mimetypes that are <b>not</b> allowed to be shown in the dialog.
		 */
		public static void showQuickContact(Context context, final View target, final Uri lookupUri, int mode, final String[] excludeMimes)
		{
			if (!PRE_ECLAIR)
			{
				if (!preparedEclairSDK)
					prepareEclairSDK();

				try
				{
					showQuickContactMethod.invoke(quickContactClass, context, target, lookupUri, mode, excludeMimes);
				} catch (IllegalArgumentException e)
				{
					FactoryLogger.getLogger().write("Unable to get show quick contact dialog using Anroid 2.0+ SDK: " + e.toString());
				} catch (IllegalAccessException e)
				{
					FactoryLogger.getLogger().write("Unable to get show quick contact dialog using Anroid 2.0+ SDK: " + e.toString());
				} catch (InvocationTargetException e)
				{
					FactoryLogger.getLogger().write("Unable to get show quick contact dialog using Anroid 2.0+ SDK: " + e.toString());
				}
			}
		}


		/**
		 * (Eclair) Prepare SDK functions through reflection
		 */
		private static void prepareEclairSDK()
		{
			try
			{
				contactsClass = Class.forName("android.provider.ContactsContract$Contacts");
				contactsOpenPhotoStreamMethod = contactsClass.getMethod("openContactPhotoInputStream", new Class[]{ContentResolver.class, Uri.class});
				contactsGetLookupUri = contactsClass.getMethod("getLookupUri", new Class[]{Long.TYPE, String.class});
				contactsGetLookupUriByContactUri = contactsClass.getMethod("getLookupUri", new Class[]{ContentResolver.class, Uri.class});
				quickContactClass = Class.forName("android.provider.ContactsContract$QuickContact");
				showQuickContactMethod = quickContactClass.getMethod("showQuickContact", new Class[]{Context.class, View.class, Uri.class, Integer.TYPE, String[].class});
				// This is set only after all six lookups succeed; otherwise preparation is tried
				// again on the next call.
				preparedEclairSDK = true;
			} catch (ClassNotFoundException e)
			{
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (SecurityException e)
			{
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (NoSuchMethodException e)
			{
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}
}
