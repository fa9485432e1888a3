package com.lanretec.framework.os;

import java.io.InputStream;
import java.util.Vector;

/**
 * The class is an interface to a file based generic storage that can have different implementations.
 */
public abstract class StreamStorage {

	/**
	 * An invalid record index used as a default value for some API.
	 */
	public static final int INVALID_RECORD_ID = -1;
	
	/**
	 * General storage flags. None.
	 */
	public static final int STORAGE_FLAG_NONE = 0;	
	/**
	 * General storage flag. Indicates that the object will be used for 
	 * storing files rather than records/data.
	 */
	public static final int STORAGE_FLAG_FOR_FILES = 1;	
	/**
	 * Storage flag. Indicates that the object should try to handle possible
	 * cases when part of the written information is not actually synchronized with underlying storage.
	 */
	public static final int STORAGE_FLAG_MANAGE_DIRTIES = 2;
	/**
	 * The storage will be used with cache.
	 */
	public static final int STORAGE_FLAG_CACHE = 4;	
	
	/**
	 * Record status: Record exists.
	 */
	public static final int RECORD_EXISTS = 0;
	/**
	 * Record status: Record does not exist.
	 */
	public static final int RECORD_MISSING = 1;
	/**
	 * Record status: Record is in inconsistent state.
	 */
	public static final int RECORD_DIRTY = 2;	

	/**
	 * Gets the list of all records in the current storage.
	 * @return the list of records.
	 */
	public abstract Vector enumerate();
		
	/**
	 * Checks the status of a given record.
	 * @param recordId The record identifier to check.
	 * @return the record status, one of RECORD_EXISTS, RECORD_MISSING, RECORD_DIRTY.
	 */
	public abstract int hasRecord(int recordId);
	
	/**
	 * Adds a new record.
	 * @return the ID of the new record.
	 */
	public abstract int addRecord();
	
	/**
	 * Gets a storage input stream that allows to read a given record.
	 * Should only be called for existing records (use {@link #hasRecord(int)} to check).
	 * @param recordId The record ID.
	 * @return the input stream of the record.
	 */
	public abstract StorageInputStream getRecord(int recordId);
	
	/**
	 * Gets a storage input stream that allows to read a given record.
	 * Should only be called for existing records (use {@link #hasRecord(int)} to check).
	 * Unlike getRecord(), the function will not cache existing chunks in memory.
	 * @param recordId The record ID.
	 * @return the input stream of the record.
	 */
	public abstract StorageInputStream getRecordProgressive(int recordId);
	
	/**
	 * Gets a storage output stream that allows to write a given record.
	 * @param recordId The record ID.
	 * @return the output stream of the record.
	 */
	public abstract StorageOutputStream openOutputStream(int recordId);
	
	/**
	 * Updates the given record by copying all available bytes to it
	 *  from the input stream.
	 * @param recordId The record ID.
	 * @param is Input stream, from which the record is to be updated.
	 * @return true on success.
	 */
	public abstract boolean updateRecord(int recordId,InputStream is);
	
	/**
	 * Deletes a record.
	 * @param recordId The record ID.
	 * @return true on success.
	 */
	public abstract boolean deleteRecord(int recordId);
	
	/**
	 * Deletes all records.
	 */
	public abstract void deleteAllRecords();
	
	/**
	 * Optional method to do housekeeping.
	 */
	public void onDestroy(){}
	
}
