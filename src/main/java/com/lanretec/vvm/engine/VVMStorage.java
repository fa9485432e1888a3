/*
 * Declares the operations a named store of VVMEntry records offers: lookup by uid or by record id,
 * paged and flag-filtered listing, adding, updating and deleting, and streams for reading,
 * creating and resetting entry attachments.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;

public interface VVMStorage
{
	/**
	 * Like every interface field, this constant is implicitly static and final.
	 */
	public int INVALID_RECORD_ID = -1;
	
	public VVMEntry getEntry(String uid);

	public VVMEntry getEntry(int recordId);

	public VVMEntry[] getEntries(int offset, int count);

	public VVMEntry[] getEntries();

	public VVMEntry[] getEntriesHaving(int flag);

	public boolean addNewEntry(VVMEntry entry);

	public boolean updateEntry(VVMEntry entry);

	public boolean deleteEntry(VVMEntry entry);

	public boolean applyDirtyFlag(VVMEntry entry);
	
	public VVMEntry findEntry(String uid);

	public StorageInputStream getEntryAttahment(VVMEntry entry);

	public StorageOutputStream createEntryAttahment(VVMEntry entry);

	String getStorageName();

	int getFlags();
	
	void deleteAllEntries();

	public VVMEntry[] getEntriesExcluding(int excludedFlag);

	public int addAttachment();

	public StorageOutputStream resetAttahment(int id);

	public boolean deleteAttachment(int id);

}
