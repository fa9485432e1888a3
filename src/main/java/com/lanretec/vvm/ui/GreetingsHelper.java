package com.lanretec.vvm.ui;

import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.ReportCollector;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.Vector;

/**
 * Bridges the greetings storage and the UI. Keeps a cached copy of the entries that is reloaded on
 * every engine event, and holds at most one in-progress recording entry at a time.
 */
public class GreetingsHelper implements VVMApp.EngineListener {
	private static final String FIELD_OLD_ENTRY_ID = "OLD_ENTRY_ID";
	private static final String VVM_GREETING_MULTIPLE_NUMBER = "VVM_GREETING_MULTIPLE_NUMBER";
	private VVMEntry recEntry;
	private GreetingsListener listener;
	private int currentProtocol;
	private VVMStorage greetingsStorage;
	private VVMEntry[] greetings;
	private int[] greetingsOrder;
	private int[] multipleGreetings;
	private Vector activeIdsOnEnter;

	/**
	 * Greeting helper to manage VVM commands for greetings.
	 * @param listener Listener to receive notifications on greeting changes
	 * @param syncNeeded FALSE to allow skipping automatic sync on this step. Normally should be TRUE
	 */
	public GreetingsHelper(GreetingsListener listener, boolean syncNeeded) {
		this.listener = listener;
		currentProtocol = ProtocolManager.getInstance().getCurrentProtocol();
		greetingsStorage = VVMStorageFactory.createStorage("GREETINGS");
		greetings = greetingsStorage.getEntries();
		greetingsOrder = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getGreetingsOrder();
		multipleGreetings = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getMultipleGreetingTypes();

		// collect greetings that are active on enter....
		activeIdsOnEnter = new Vector();
		for (int i = 0; i < greetings.length; i++) {
			VVMEntry greeting = greetings[i];
			// Bit 2 of the entry flags marks a greeting as active; every method here uses the same
			// test.
			if ((greeting.getFlags() & 2)!=0)
				activeIdsOnEnter.addElement(new Integer(greeting.getId()));
		}

		// subscribe for engine events
		VVMApp.getVVMApp().addListener("GREETINGS", this);
		// A sync is issued when the caller asks for one, or when no sync has ever completed
		// successfully.
		boolean hadInitialSync = (VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0) == 1);
		// And issue sync right away if there was no sync before.
		if (syncNeeded || !hadInitialSync) {
			// Setting VVM_GREETING_NO_SYNC to 1 suppresses this sync even if no sync has happened
			// yet.
			if (VVMSettings.get("VVM_GREETING_NO_SYNC", 0) != 1) {
				VVMApp.RequestCallback rc = new VVMApp.RequestCallback() {
					public void requestOnComplete(int code) {
						// Entries are reloaded and the initial-sync marker is set only on code 0.
						// The listener is notified either way.
						if (code == 0) {
							greetings = greetingsStorage.getEntries();
							if (VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0) != 1) {
								VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
								VVMSettings.saveSettings();
							}
						}
						listener.onGreetingSyncFinished(code == 0);
					}
				};

				if ((greetingsStorage.getFlags() & 1) != 0) {
					// list is supported right now.
					VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), 1, rc);
				} else if (!hadInitialSync || (greetingsStorage.getFlags() & 2) != 0) {
					VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), 0, rc);
				}
			}
		}
	}

	public void release() {
		// An unfinished recording would otherwise be left in storage after the helper goes away.
		if (recEntry != null)
			rollbackNewEntry();
		VVMApp.getVVMApp().removeListener("GREETINGS", this);
	}

	/**
	 * Compares against the snapshot taken in the constructor and counts at most one change per
	 * call. Greetings deleted since then are not seen, because only current entries are walked.
	 */
	private void checkGreetingStatistics() {
		for (int i = 0; i < greetings.length; i++) {
			VVMEntry greeting = greetings[i];
			boolean wasActive = activeIdsOnEnter.contains(new Integer(greeting.getId()));
			boolean isActive = (greeting.getFlags() & 2)!=0;
			if (wasActive != isActive) {
				ReportCollector.increment("GREETING_CHANGED");
				break;
			}
		}
	}

	/**
	 * Simple wrapper for the sync action.
	 * @param showWait TRUE to display overlay
	 * @param rc Optional request callback.
	 */
	public void sync(boolean showWait, VVMApp.RequestCallback rc) {
		// The snapshot is never refreshed, so every sync call that still differs from the entry
		// state counts again.
		checkGreetingStatistics();
		if (showWait)
			VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_ACTIVATE_WAIT"), 0, rc);
		else
			VVMApp.getVVMApp().syncGreetings(0, null, rc);
	}

	/**
	 * Get the storage associated with this helper
	 * @return
	 */
	public VVMStorage greetingsStorage() {
		return greetingsStorage;
	}

	/**
	 * Get the greetings order
	 * @return
	 */
	public int[] getGreetingsOrder() {
		return greetingsOrder;
	}

	/**
	 * Retrieve maximum duration in seconds for the greeting.
	 * @param entry
	 * @return
	 */
	public int getMaxDuration(VVMEntry entry) {
		int type = entry.getValue("GREETING_TYPE", 0);
		return ProtocolManager.getInstance().getProtocolByType(currentProtocol).getMaxGreetingLenSec(type);
	}

	/**
	 * Returns the boolean flag indicating that specific greeting type supports multiple greetings
	 * @param greetingType the greeting type
	 * @return TRUE if this greeting uses multiple layout
	 */
	public boolean isMultiple(int greetingType) {
		return CommonUtils.findIndex(multipleGreetings, greetingType) >= 0;
	}

	/**
	 * Append greetings stored on device to greetings received from the server.
	 * @param greetingsList The list of greetings received so far from server
	 */
	public void appendStorageGreetings(Vector greetingsList) {
		// prepare storage greetings for processing
		VVMEntry[] tmpGreetings = new VVMEntry[greetings.length];
		// Processed entries are nulled in this copy so later passes skip them, leaving the
		// greetings field intact.
		System.arraycopy(greetings, 0, tmpGreetings, 0, greetings.length);

		VVMEntry defaultGreeting = null;
		int counter = VVMSettings.get(VVM_GREETING_MULTIPLE_NUMBER, 0);
		// pick up greetings from storage
		for (int i=0; i<greetingsOrder.length; i++) {
			int currType = greetingsOrder[i];
			if (currType != 0) {
				// check the MULTIPLE flag
				boolean isMultiple = CommonUtils.findIndex(multipleGreetings, currType) != -1;
				// Marks where this type's block starts. Anything already in the list belongs to
				// earlier slots or came from the server.
				int firstOfType = greetingsList.size();
				// check against tmpGreetings
				for (int j=0; j<tmpGreetings.length; j++) {
					if (tmpGreetings[j] == null)
						continue;
					VVMEntry greeting = tmpGreetings[j];
					int type = greeting.getValue("GREETING_TYPE", 1);
					long date = greeting.getValue("DATE", 0L);
					if (type == currType) {
						// we are here if type is same
						//
						// Look for the right index for new entry
						// First greetings are the newest.
						if (isMultiple) {
							int index = firstOfType;
							// Multiple types are kept newest first. For example, with block dates
							// 30, 20, 10, an entry dated 25 lands at firstOfType+1. An equal date
							// goes in front of the existing entry.
							while(index < greetingsList.size()) {
								VVMEntry otherEntry = (VVMEntry)greetingsList.elementAt(index);
								long otherDate = otherEntry.getValue("DATE", 0L);
								if (otherDate > date)
									index++;
								else
									break;
							}
							greetingsList.insertElementAt(greeting, index);
							if (greeting.getValue("GREETING_NAME", "").equals("")) {
								// The counter is persisted below, so generated names keep
								// increasing across calls and sessions.
								counter++;
								greeting.setValue("GREETING_NAME", ResourceBundle.getString("TXT_EXTERNAL_GREETING_NAME")+counter);
								greetingsStorage.updateEntry(greeting);
								greetingsStorage.applyDirtyFlag(greeting);
							}
						} else {
							// update name properly as the name in local database may be wrong.
							greeting.setValue("GREETING_NAME", ProtocolManager.resolveGreetingTypeInResource(type));
							if (firstOfType == greetingsList.size()) {
								greetingsList.addElement(greeting);
							} else {
								VVMEntry otherGreeting = (VVMEntry) greetingsList.elementAt(firstOfType);
								long otherDate = otherGreeting.getValue("DATE", 0L);
								// On equal dates the entry already listed is kept and this one is
								// deleted from storage.
								if (date > otherDate) {
									// date is better - delete other greeting, keep this
									greetingsStorage.deleteEntry(otherGreeting);
									greetingsList.removeElementAt(firstOfType);
									greetingsList.addElement(greeting);
								} else {
									// keep the other greeting and delete this one.
									greetingsStorage.deleteEntry(greeting);
								}
							}
						}
						// Item is already processed
						tmpGreetings[j] = null;
					}
				}
				// Ensures every single-greeting type in the order gets a slot even when nothing is
				// stored for it.
				if (!isMultiple && firstOfType == greetingsList.size()) {
					// insert empty greeting ...
					VVMEntry greeting = new VVMEntry();
					greeting.setValue("GREETING_TYPE", currType);
					greeting.setEntryType(3);
					greetingsList.addElement(greeting);
				}
			} else {
				defaultGreeting = new VVMEntry();
				defaultGreeting.setValue("GREETING_TYPE", 0);
				// Gets the fixed id ID_DEFAULT_GREETING and is never added to storage here.
				defaultGreeting.setId(ID_DEFAULT_GREETING);
				defaultGreeting.setValue("GREETING_NAME", ProtocolManager.resolveGreetingTypeInResource(0));
				greetingsList.addElement(defaultGreeting);
			}
		}
		VVMSettings.set(VVM_GREETING_MULTIPLE_NUMBER, counter);
		VVMSettings.saveSettings();
		//Now go and check what's Active. Correct it and activate default greeting if none.
		VVMEntry activeGreeting = null;
		// Only one non-conditional greeting may stay active; the first one in list order wins. The
		// others are cleared and saved. Conditional types are left alone.
		for (int i=0; i<greetingsList.size(); i++) {
			VVMEntry greeting = (VVMEntry)greetingsList.elementAt(i);
			if ((greeting.getFlags() & 2)!=0 && !ProtocolManager.isGreetingConditional(greeting.getValue("GREETING_TYPE", 0))){
				if (activeGreeting == null) {
					activeGreeting = greeting;
				} else {
					greeting.setFlags(greeting.getFlags() & (~2));
					greetingsStorage.updateEntry(greeting); // update the storage as well.
				}
			}
		}
		// Only possible when greetingsOrder contains type 0. The listener is not notified from
		// here.
		if (activeGreeting == null && defaultGreeting != null) {
			activateGreeting(defaultGreeting, false);
		}
	}

	/**
	 * Add new empty greeting to prepare for recording. The existing greeting is not 
	 * touched yet.
	 * @param replacedEntry
	 * @return a new entry
	 */
	public VVMEntry addNewGreeting(VVMEntry replacedEntry) {
		// Reopening discards the previous unfinished recording entry.
		if (recEntry != null) {
			//If there's a reopen - just let's do rollback and remove the existing one
			greetingsStorage.deleteEntry(recEntry);
			recEntry = null;
		}
		recEntry = new VVMEntry();
		// keep all flags of the replaced entry
		recEntry.setFlags(replacedEntry.getFlags());
		recEntry.setEntryType(3);
		recEntry.setValue("GREETING_NAME", replacedEntry.getValue("GREETING_NAME", ""));
		recEntry.setValue("GREETING_TYPE", replacedEntry.getValue("GREETING_TYPE", 0));
		recEntry.setValue("DATE", System.currentTimeMillis());
		// The old id is recorded only when the replaced entry has an attachment, so commit deletes
		// only replaced greetings that had a recording.
		if (replacedEntry.getAttachmentId() != -1)
			recEntry.setValue(FIELD_OLD_ENTRY_ID, replacedEntry.getId());
		// The entry is stored immediately. It must end with commitNewEntry or rollbackNewEntry,
		// and release() rolls it back.
		greetingsStorage.addNewEntry(recEntry);
		return recEntry;
	}

	/**
	 * Create the attachment stream for the new greeting entry. Complete it with calling {@link GreetingsHelper#commitNewEntry()}
	 * or with {@link GreetingsHelper#rollbackNewEntry()}
	 */
	public StorageOutputStream createNewGreetingAttachment() {
		// Valid only after addNewGreeting and before commit or rollback.
		return greetingsStorage.createEntryAttahment(recEntry);
	}

	/**
	 * Mark currently active entry as successfully completed
	 */
	public void commitNewEntry() {
		if (recEntry != null) {
			// Cleanup the old entry if needed
			int id = recEntry.getValue(FIELD_OLD_ENTRY_ID, -1);
			if (id != -1) {
				// Deletion needs only the id, so an entry carrying just that id is enough.
				VVMEntry dummy = new VVMEntry();
				dummy.setId(id);
				greetingsStorage.deleteEntry(dummy);
			}
			// Save the recEntry.
			greetingsStorage.updateEntry(recEntry);
			recEntry = null;
			// Reloaded before notifying so the listener sees the delete and the update.
			greetings = greetingsStorage.getEntries(); // forcing synchronous update
			listener.onGreetingRefresh();
		}
	}

	/**
	 * Get temporary greeting entry
	 * @return
	 */
	public VVMEntry getNewGreeting() {
		return recEntry;
	}

	/**
	 * Rollback the entry in case of recording error.
	 */
	public void rollbackNewEntry() {
		if (recEntry != null) {
			greetingsStorage.deleteEntry(recEntry);
			recEntry = null;
		}
	}

	/**
	 * Updates the greeting's parameters in db.
	 * @param entry greeting to update
	 */
	public void updateGreeting(VVMEntry entry) {
		greetingsStorage.updateEntry(entry);
		listener.onGreetingRefresh();
	}

	/**
	 * Removes the greeting from db. If deleted greeting was active and no other greeting is active,
	 * it will mark default greeting as active, if it exists
	 * @param entry
	 */
	public void deleteGreeting(VVMEntry entry) {
		greetingsStorage.deleteEntry(entry);
		greetings = greetingsStorage.getEntries();
		// The greeting was deleted. Let's define active greeting as standart, if it was active
		if ((entry.getFlags() & 2)>0) {
			// The loop stops at the first active entry, so sd is the last type 0 entry seen before
			// that point.
			VVMEntry sd = null;
			boolean activeFound = false;
			for (int i = 0; i < greetings.length; i++) {
				VVMEntry grt = greetings[i];
				if ((grt.getFlags() &  2)>0) {
					activeFound = true;
					break;
				}
				if (grt.getValue("GREETING_TYPE", 0) == 0) {
					sd = grt;
				}
			}
			if (!activeFound && sd != null) {
				sd.setFlags(sd.getFlags() | 2);
				greetingsStorage.updateEntry(sd);
			}
		}
		listener.onGreetingRefresh();
	}

	/**
	* Deactivate currently active greeting. Call greetings refresh
	* @param entry
	*/
	public void deactivateGreeting(VVMEntry entry) {
		// No-op, with no listener call, when the entry is already inactive.
		if ((entry.getFlags() & 2) != 0){
			entry.setFlags(entry.getFlags() & (~2));
			updateGreeting(entry);
		}
	}

	/**
	 * Returns list of active greetings (if any)
	 * @return
	 */
	public VVMEntry[] activeGreetings() {
		Vector v = new Vector();
		for (int i = 0; i < greetings.length; i++) {
			VVMEntry greeting = greetings[i];
			if ((greeting.getFlags() &2) != 0)
				v.addElement(greeting);
		}
		VVMEntry[] ret = new VVMEntry[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/**
	 * Activates this greeting in storage db as well. This also disable old greetings and activate appropriate depending on it's type
	 * 
	 * @param greeting
	 */
	public void activateGreeting(VVMEntry greeting) {
		activateGreeting(greeting, true);
	}
	
	/**
	 * Activating a non-conditional greeting clears every other active non-conditional one. A
	 * conditional type clears only other active entries of the same type. For example, activating
	 * type 5 leaves active types 1 and 6 untouched. Storage is written only for entries with an
	 * attachment.
	 */
	private void activateGreeting(VVMEntry greeting, boolean notifyListener) {
		greeting.setFlags(greeting.getFlags() | 2);
		if (greeting.getAttachmentId() != -1) {
			// update the greeting only if it has an attachment. Otherwise not update it in db
			greetingsStorage.updateEntry(greeting);
		}
		int type = greeting.getValue("GREETING_TYPE", 0);
		boolean isConditional = type == 5 || type == 7 || type == 6;

		//activating also disables other greetings
		for (int i=0; i<greetings.length; i++) {
			VVMEntry otherGreeting = greetings[i];
			int otherType = otherGreeting.getValue("GREETING_TYPE", 0);
			boolean isCond = otherType == 5 || otherType == 7 || otherType == 6;
			if (otherGreeting.getId() != greeting.getId() && (otherGreeting.getFlags() & 2)!=0 && isConditional == isCond && (!isConditional || type == otherType)) {
				// disable other ones in local storage as well. 
				otherGreeting.setFlags(otherGreeting.getFlags() & (~2));
				if (otherGreeting.getAttachmentId() != -1) {
					// update the greeting only if it has an attachment.
					greetingsStorage.updateEntry(otherGreeting);
				}
			}
		}
		if (notifyListener)
			listener.onGreetingRefresh();
	}

	/**
	 * @see VVMApp.EngineListener#entryAdded(String, int)
	 */
	public void entryAdded(String storageName, int id) {
		// The whole list is reloaded on any change; storageName is not checked because the helper
		// is registered only for "GREETINGS".
		greetings = greetingsStorage.getEntries();
		listener.onGreetingRefresh();
	}

	/**
	 * @see VVMApp.EngineListener#entryDeleted(String, int)
	 */
	public void entryDeleted(String storageName, int id) {
		greetings = greetingsStorage.getEntries();
		listener.onGreetingRefresh();
	}

	/**
	 * @see VVMApp.EngineListener#entryUpdated(String, int)
	 */
	public void entryUpdated(String storageName, int id) {
		greetings = greetingsStorage.getEntries();
		listener.onGreetingRefresh();
	}

	/**
	 * @see VVMApp.EngineListener#onEngineBusy()
	 */
	public void onEngineBusy() {
	}

	/**
	 * @see VVMApp.EngineListener#onEngineIdle()
	 */
	public void onEngineIdle() {
	}

	/**
	 * The VM notifies the view on Greeting updates.
	 *
	 */
	public interface GreetingsListener {
		/**
		 * Should be called if device issues a greeting sync command to refresh UI if needed
		 * @param success FALSE in case of error.
		 */
		void onGreetingSyncFinished(boolean success);
		/**
		 * Should be called when the greetings list is updated. for example when storage is notified about it.
		 */
		void onGreetingRefresh();
	}

	private static final int ID_DEFAULT_GREETING = -3;
}
