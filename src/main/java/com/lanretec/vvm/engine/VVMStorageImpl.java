package com.lanretec.vvm.engine;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* The class implements the VVMStorage interface and provides storage functions.
* 
*/
class VVMStorageImpl implements VVMStorage {

    /*
     * record store for saving entry meta data
     */
    private StreamStorage entryRS;

    /*
     * record store for saving attachments
     */
    private StreamStorage attRS;

    /*
     * constants representing bit flags for entry records
     */
    private static final int ENTRY_FLAGS_ALL = -1;

    /*
     * arrays for caching already loaded entries 
     * both refId and Id are used as keys
     */
    private Hashtable refIdHash;
    /**
     * Both caches hold the same entry objects: idHash is keyed by Integer(entry id), refIdHash by
     * refId, and every put or remove below touches both.
     */
    private Hashtable idHash;

    /*
     * the flag indicating whether all entries were loaded in memory
     */
    private boolean enumerated;

    /*
     * attributes
     */
    private String storageName;
    /**
     * Bit 4 of these flags turns on dirty flag tracking; it is fixed at construction.
     */
    private int storageFlags;

    /*
     * debug constants
     */
    final static String LOG_TAG = "ENG_CORE";

    /**
     * Initial read buffer; a larger record grows it to its length plus this, e.g. 500 bytes gives
     * 700.
     */
    private static final int SMALL_BUFFER_SIZE = 200;


    /**
     * constructor
     * @param strName storage name. Everything is stored within different namepaces
     * @param nFlags flags
     */
    public VVMStorageImpl(String strName, int nFlags) {

        storageName = strName;
        storageFlags = nFlags;
        // Only the entry store opens here; the attachment store opens lazily in loadAttRS().
        entryRS = FactoryStreamStorage.getStreamStorage(storageName,
                                                        0
                                                        );
        refIdHash = new Hashtable();
        idHash = new Hashtable();
    }


    /**
     * add clean (self) entry to storage
     * @param entry
     * @return whether successful
     */
    public boolean addNewEntry(VVMEntry entry) {
    	
    	boolean res = false;

        // The record slot is reserved first so its id is set on the entry before serialize(); -1
        // means no slot was added.
        entry.setId(entryRS.addRecord());
        if (entry.getId() != -1) {
            // storage flag 4: dirty flags are tracked
            if ( (getFlags() & 4) != 0) {
                // Any flag other than 0 and 1 makes applyDirtyFlag() write the entry and reset it
                // to 0.
                entry.setDirtyFlag(3);
            }
            byte[] aData = entry.serialize();
            try {
                StorageOutputStream os = entryRS.openOutputStream(entry.getId());
                os.write(aData);
                os.close();
            }
            catch (Exception e) {
                FactoryLogger.getLogger().write(1, LOG_TAG, "addNewEntry() exception");
                FactoryLogger.getLogger().write(1, LOG_TAG, e);
                return res;
            }

            // Caching only after a successful write keeps the caches in step with what was stored.
            refIdHash.put(entry.getRefId(), entry);
            idHash.put(new Integer(entry.getId()), entry);
            res = true;
        }
        
        return res;
        
    }

    /**
     * delete entry from storage, maybe lazily 
     * @param entry 
     * @return whether successful
     */
    public boolean deleteEntry(VVMEntry entry) {

    	// With tracking, deletion only stores flag 1; the record stays until applyDirtyFlag()
    	// removes it, and listings hide it meanwhile.
    	if ( (getFlags() & 4) != 0) {
            entry.setDirtyFlag(1);
            return updateEntry(entry);
        }    	
        else 
        	return deleteEntryUnconditional(entry);
    }
    
    /************************************************************************
     *                    UNCONDITIONAL DELETE/UPDATE  
     * deleteEntryUnconditional() deletes entry in storage even if dirty flags
     * are tracked. deleteEntry() on the other hand only marks the entry as
     * deleted when the storage tracks dirty flags. updateEntryUnconditional()
     * saves all changes in the storage without touching the dirty flag.
     *************************************************************************/

    /**
     * unconditionally delete entry from storage even if the dirty flag is set
     * to deleted
     * @param entry what to delete 
     * @return whether delete was successful
     */
    private boolean deleteEntryUnconditional(VVMEntry entry) {

        boolean bRes = true;
        
        // The attachment goes first; if its delete fails the entry record is kept.
        if (entry.getAttachmentId() != -1) {
            loadAttRS();
            bRes = attRS.deleteRecord(entry.getAttachmentId());
        }
        if (bRes) {
            bRes = entryRS.deleteRecord(entry.getId());
        }
        // The caches are cleared of the entry even when a storage delete failed.
        refIdHash.remove(entry.getRefId());
        idHash.remove(new Integer(entry.getId()));
        
        return bRes;
    }
    
    /**
     * unconditionally update entry from storage even if the dirty flag is set
     * to deleted (saves changes without deletion). 
     * @param entry what to update 
     * @return  whether update was successful
     */
    boolean updateEntryUnconditional(VVMEntry entry) {

        boolean res = false;
        // getEntry() may run a full enumeration; an id not in the cache makes this return false.
        VVMEntry old = getEntry(entry.getId());
        if (old != null) {
        	entry.merge(old);
        	res = doUpdateEntry(entry);
        }
        
        return res;
    }
    /**
     * updates entry. The function retrieves existing entry from storage,
     * merges it into the modified entry and stores it. If the storage tracks
     * dirty flags, a clean entry is marked as modified.
     * @param entryNew the modified entry
     * @return whether update was successful
     */
    public boolean updateEntry(VVMEntry entryNew) {
    	
        if (entryNew != null) {
        	
        	if ((getFlags() & 4) != 0) {
        		VVMEntry old = getEntry(entryNew.getId());
        		if (old != null) {
        			
        			// merge and save
        			entryNew.merge(old);
        			// Only a clean entry becomes 2; flags 1 and 3 are kept as they are.
        			if (entryNew.getDirtyFlag() == 0) {
        				entryNew.setDirtyFlag(2);
        			}
        			FactoryLogger.getLogger().write(3, LOG_TAG, "updating entry, dirty flag " + entryNew.getDirtyFlag());
        			return doUpdateEntry(entryNew);
        		}
        		else
        			return false;
        	}
        	else
        		return updateEntryUnconditional(entryNew);
        }
        else
        	return false;
    }
    
    /**
     * function saves the modified entry to the storage, does not make any kind of merge, dupliate checks, etc.
     * @param entry
     * @return whether update was successful
     */
    private boolean doUpdateEntry(VVMEntry entry)  {
    	
    	// Precondition: the entry id is cached, since old is used without a null check; both
    	// callers check getEntry() first.
    	boolean bRes = true;
        // make sure to remove it first
        VVMEntry old = getEntry(entry.getId());

        // Old keys are removed first because the merged entry may carry a different refId, which
        // would leave a stale refIdHash key.
        refIdHash.remove(old.getRefId());
        idHash.remove(new Integer(old.getId()));

        byte[] aData = entry.serialize();
        try {
            StorageOutputStream os = entryRS.openOutputStream(entry.getId());
            os.write(aData);
            os.close();
        }
        catch (Exception e) {
            refIdHash.put(old.getRefId(), old);
            idHash.put(new Integer(old.getId()), old);
            FactoryLogger.getLogger().write(1, LOG_TAG, "updateEntry() exception");
            FactoryLogger.getLogger().write(1, LOG_TAG, e);
            return false;
        }

        refIdHash.put(entry.getRefId(), entry);
        idHash.put(new Integer(entry.getId()), entry);
        return bRes;
    	
    }

    
    /**
     * returns all stored entries
     * The entries are enumerated and put into cache
     * @return all entries
     */
    public VVMEntry[] getEntries() {
    	
    	// includedFlags of ENTRY_FLAGS_ALL turns off the include filter; excludedFlags 0 excludes
    	// nothing, as x & 0 is 0.
    	return getEntriesInternal(false, 0, ENTRY_FLAGS_ALL);
    }
    
    /**
     * returns all stored entries without those with specified flag.
     * The entries are enumerated and put into cache
     * @param excludedFlags the flags which define excluded entries (ones with one of the flags)
     * @return all entries minus ones with specified flags
     */
    public VVMEntry[] getEntriesExcluding(int excludedFlags) {
    	
    	return getEntriesInternal(false, excludedFlags, ENTRY_FLAGS_ALL);
    }
    
    /**
     * returns all stored entries having specified flags.
     * The entries are enumerated and put into cache
     * @param includedFlags the flags which define entries to be included (ones which have one of the flags) 
     * @return entries having one of the specified flags
     */
    public VVMEntry[] getEntriesHaving(int includedFlags) {
    	
    	return getEntriesInternal(false, 0, includedFlags);
    }

    
    /**
     * returns all stored entries having specified flags.
     * The entries are enumerated and put into cache
     * @param includedFlags the flags which define entries to be included (ones which have one of the flags) 
     * @param excludedFlags the flags which define excluded entries (ones with one of the flags)
     * @return entries satisfying the conditions
     */
    public VVMEntry[] getEntries(int includedFlags, int excludedFlags) {
    	
    	// The callee takes excluded before included, the reverse of this method's parameters.
    	return getEntriesInternal(false, excludedFlags, includedFlags);
    }

    /**
     * function returns all entries including deleted flag ones (used for synch)
     * The entries are enumerated and put into cache
     * @return all entries
     */
    VVMEntry[] getAllEntries() {
    	// The only caller that keeps entries marked deleted (dirty flag 1).
    	return getEntriesInternal(true, 0, ENTRY_FLAGS_ALL);
    }

    /**
     * returns all stored entries
     * The entries are enumerated and put into cache
     * @param fIncludeDeleted whether to include entries with deleted dirty flag (only used in synchronisation ) 
     * @return matching entries
     */
    private VVMEntry[] getEntriesInternal(boolean fIncludeDeleted, int excludedFlags, int includedFlags) {

        FactoryLogger.getLogger().write(3, LOG_TAG, "getEntriesInternal() start");
        // attRS is needed both to enumerate attachments and for the missing-attachment check
        // below.
        loadAttRS();
        Vector res = new Vector();
        VVMEntry entry;
        // One buffer is reused for all records; assign() reads only the first len bytes, so
        // leftovers from a longer earlier record are ignored.
        byte[] rec = new byte[SMALL_BUFFER_SIZE];
        int len;

        boolean enumeratedThisRun = false;

        // Rebuilding from storage replaces every cached object, so references to older entry
        // objects go stale.
        if (!enumerated) {
            refIdHash.clear();
            idHash.clear();
            Vector records = entryRS.enumerate();
            FactoryLogger.getLogger().write(3, LOG_TAG, "getEntriesInternal() records enumerated");
            Vector attachments = attRS.enumerate();
            FactoryLogger.getLogger().write(3, LOG_TAG, "getEntriesInternal() atts enumerated");
            int recId;
            int nAttId;
            for (int i = 0, size = records.size(); i < size; ++i) {
                recId = (Integer)records.elementAt(i);
                try {
                    StorageInputStream is = entryRS.getRecord(recId);
                    len = is.available();
                    if (rec.length < len) {
                        rec = new byte[len + SMALL_BUFFER_SIZE];
                    }
                    is.read(rec);
                    is.close();
                    // merging
                    entry = new VVMEntry();
                    // Records that fail to parse are skipped and left in storage.
                    if (!entry.assign(rec, 0, len)) {
                        FactoryLogger.getLogger().write(1, LOG_TAG, "entry assignment failed");
                        continue;
                    }
                    
                    nAttId = entry.getAttachmentId();
                    if (nAttId != -1) {
                        boolean fFound = false;
                        // Linear search, so enumeration costs records times attachments
                        // comparisons.
                        for (int j = 0, attachmentsSize = attachments.size(); j < attachmentsSize; ++j) {
                            Integer att = (Integer)attachments.elementAt(j);
                            if (att.intValue() == nAttId) {
                                // the attachment found
                                refIdHash.put(entry.getRefId(), entry);
                                idHash.put(new Integer(entry.getId()), entry);
                                fFound = true;
                                break;
                            }
                        }
                        if (!fFound) {
                            // need to drop the record then because the attachment is missing
                            if (attRS.hasRecord(nAttId) == 1) {
                                // the attachment itself is not deleted here
                                entryRS.deleteRecord(entry.getId());
                            }
                        }
                    }
                    else {
                        refIdHash.put(entry.getRefId(), entry);
                        idHash.put(new Integer(entry.getId()), entry);
                    }
                }
                catch (Exception e) {
                    FactoryLogger.getLogger().write(1, LOG_TAG, "getEntries() exception");
                    FactoryLogger.getLogger().write(1, LOG_TAG, e);
                }
            }
            // for manufacturer 1 the cache is re-enumerated on every call
            if (UtilsOS.getManufacturer() != 1) {
            	enumerated = true;
            }
            // Lets the filter loop skip the attachment check for entries just checked against the
            // enumeration.
            enumeratedThisRun = true;
        }
        FactoryLogger.getLogger().write(3, LOG_TAG, "getEntriesInternal(): (already enumerated)");

        // Result order follows Hashtable key order, not record order.
        for (Enumeration keys = idHash.keys(); keys.hasMoreElements(); ) {
            entry = (VVMEntry)idHash.get((keys.nextElement()));                        
            
            // if exclude enabled, discard entry
            if ((fIncludeDeleted == false && entry.getDirtyFlag() == 1) ||
            		(entry.getFlags() & excludedFlags) != 0) {
            	continue;
            }
            
            // if include enabled, discard entry without any of the included flags
            if (includedFlags != ENTRY_FLAGS_ALL &&
            		(entry.getFlags() & includedFlags) == 0) {
            	continue;
            }
            
          
            // On cached runs an entry whose attachment no longer exists is left out of the result
            // but stays cached.
            if (!enumeratedThisRun && 
            		entry.getAttachmentId() != -1 &&
                attRS.hasRecord(entry.getAttachmentId()) != 0) {
                // attachment missing, skip the entry
                continue;
            }
            // if the entries were enumerated this run, no need to check
            // for the attachment here
            res.addElement(entry);
        }
        VVMEntry[] aRes = new VVMEntry[res.size()];
        for (int i = 0; i < aRes.length; ++i) {
            entry = (VVMEntry)res.elementAt(i);
            aRes[i] = entry;
        }
        FactoryLogger.getLogger().write(3, LOG_TAG, "getEntriesInternal() end " + aRes.length);
        
        return aRes;

  
    }

    /**
     * gets specific entry by Id
     * @param nId entry id
     * @return the entry or null
     */
    public VVMEntry getEntry(int nId) {
    	// On manufacturer 1 enumerated stays false, so every lookup re-reads all of storage.
    	if (!enumerated) {
    		// run on my own to populate both caches
    		getEntries();
    	}
        return (VVMEntry)idHash.get(new Integer(nId));
    }

    /**
     * gets the attachment input stream
     * @param entry the entry
     * @return StorageInputStream or NULL
     */
    public StorageInputStream getEntryAttahment(VVMEntry entry) {
        loadAttRS();
        return attRS.getRecord(entry.getAttachmentId());
    }


    /**
     * enumerated is not reset, so afterwards lookups return null rather than re-reading storage.
     */
    public void deleteAllEntries() {
        entryRS.deleteAllRecords();
        loadAttRS();
        attRS.deleteAllRecords();
        refIdHash.clear();
        idHash.clear();
    }

    public VVMEntry getEntry(String refId) {
    	if (!enumerated) {
    		// run on my own to populate both caches
    		getEntries();
    	}
        return (VVMEntry)refIdHash.get(refId);
    }

    /**
     * finds an entry by its reference id among the stored entries
     * @param refId reference id
     * @return the entry or null if not found
     */
    public VVMEntry findEntry(String refId) {
        // Unlike getEntry(String), this goes through the filters, so entries with dirty flag 1 are
        // not found; every refId must be non-null.
        VVMEntry[] entries = getEntries();
        for (int i = 0; i < entries.length; ++i) {
            VVMEntry entry = entries[i];
            if (entry.getRefId().equals(refId)) {
                return entry;
            }
        }
        return null;
    }


    /**
     * deletes an attachment record
     * @param attId attachment id
     * @return whether successful
     */
    public boolean deleteAttachment(int attId) {
        loadAttRS();
        
        return attRS.deleteRecord(attId);
    }
    /**
     * The new record is not linked to any entry; the caller stores the id.
     */
    public int addAttachment() {
        loadAttRS();
        int attId = attRS.addRecord();
        if (attId == -1) {
            return -1;
        }
        return attId;
    }
    public StorageOutputStream resetAttahment(int attId) {
        loadAttRS();
        return attRS.openOutputStream(attId);
    }
    
    /**
     * creates attachment writing stream for an entry
     * @param entry
     * @return stream for writing or NULL if not possible
     */
    public StorageOutputStream createEntryAttahment(VVMEntry entry) {
        
    	StorageOutputStream res = null;
        loadAttRS();
        if (entryRS.hasRecord(entry.getId()) == 1) {
            // no such record
            return null;
        }
        else {
            if (attRS.hasRecord(entry.getAttachmentId()) != 1) {
            	// the existing record is deleted first so no two records share the same id
                attRS.deleteRecord(entry.getAttachmentId());
            }
            int attId = attRS.addRecord();
            // The new id is saved through updateEntry() before the stream opens, so the entry
            // points at the new record even if nothing is written.
            entry.setAttachmentId(attId);
            updateEntry(entry);
            res = attRS.openOutputStream(attId);
        }
        return res;

   }

    public String getStorageName() {
        return storageName;
    }

    public int getFlags() {
        return storageFlags;
    }

    /**
     * Every attRS use calls this first; attRS is null until then.
     */
    private void loadAttRS() {
        if (attRS == null) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "loadAttRS(): creating attRS for " + storageName);
            attRS = FactoryStreamStorage.getStreamStorage(storageName, 3);
        }
    }
    
    /**
     * apply the dirty flag making deletion or update
     * @return whether successful
     */
    public boolean applyDirtyFlag(VVMEntry entry) {
    	
    	boolean res = false;
    	
    	// Flag 0 leaves storage untouched, 1 removes the entry and its attachment, any other value
    	// (2 from updates, 3 from adds) is reset to 0 and then written by
    	// updateEntryUnconditional(), which does not touch the dirty flag.
    	switch (entry.getDirtyFlag()) {
			case 0:	// clean, do nothing
				res = true;
				break;
			case 1:	// deleted, actually delete
				res = deleteEntryUnconditional(entry);
				break;
			default:
				entry.setDirtyFlag(0);
				res = updateEntryUnconditional(entry);
				break;
    	}
    	return res;
    }
    

}
