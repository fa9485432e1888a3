package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Record store with one file a record in the application's files directory, named after the
 * storage and the record id ("name_12"). The id counter is kept in SharedPreferences, so ids are
 * never reused. With STORAGE_FLAG_MANAGE_DIRTIES a record is dirty from the opening of its output
 * stream until it is closed.
 */
public class OSFSStreamStorage extends StreamStorage {
	static final String LOG_TAG = "FW_STOR";
	private static final String SHARED_PREF_MAX_ID = "max_id";
	private static final String DIRTY_SUFFIX = ".dirty";

	private String name;
	private int flags;
	private SharedPreferences sharedPref;
	private int maxId;

	OSFSStreamStorage(String name, int flags) {
		this.name = name;
		this.flags = flags;
		sharedPref = OSContext.getContext().getSharedPreferences(TheApp.PRODUCT_IDENTIFIER + "_" + name + "Files",
				Context.MODE_PRIVATE);
		maxId = sharedPref.getInt(SHARED_PREF_MAX_ID, 0);
	}

	private static File getFolder() {
		return OSContext.getContext().getFilesDir();
	}

	private String getFileName(int recordId) {
		return name + "_" + recordId;
	}

	private File getDirtyMark(int recordId) {
		return new File(getFolder(), getFileName(recordId) + DIRTY_SUFFIX);
	}

	public Vector enumerate() {
		Vector<Integer> ids = new Vector<Integer>();
		String[] files = getFolder().list();
		String prefix = name + "_";
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].startsWith(prefix)) {
				try {
					ids.addElement(Integer.valueOf(files[i].substring(prefix.length())));
				} catch (NumberFormatException e) {
					// a dirty mark or another storage's file
				}
			}
		}
		return ids;
	}

	public int hasRecord(int recordId) {
		if (!new File(getFolder(), getFileName(recordId)).exists()) {
			return RECORD_MISSING;
		}
		if ((flags & STORAGE_FLAG_MANAGE_DIRTIES) != 0 && getDirtyMark(recordId).exists()) {
			return RECORD_DIRTY;
		}
		return RECORD_EXISTS;
	}

	/**
	 * Reserves the next id; the record exists once its output stream is opened.
	 */
	public synchronized int addRecord() {
		maxId++;
		sharedPref.edit().putInt(SHARED_PREF_MAX_ID, maxId).commit();
		return maxId;
	}

	/**
	 * Returns null when the record does not exist.
	 */
	public StorageInputStream getRecord(int recordId) {
		try {
			return new FSInputStream(getFileName(recordId));
		} catch (IOException e) {
			FactoryLogger.getLogger().write(1, LOG_TAG, "getRecord: no record " + getFileName(recordId));
			return null;
		}
	}

	/**
	 * Same as getRecord: the file is read as the stream is read.
	 */
	public StorageInputStream getRecordProgressive(int recordId) {
		return getRecord(recordId);
	}

	/**
	 * Creates or empties the record; returns null when the file cannot be written.
	 */
	public StorageOutputStream openOutputStream(int recordId) {
		try {
			if ((flags & STORAGE_FLAG_MANAGE_DIRTIES) != 0) {
				getDirtyMark(recordId).createNewFile();
			}
			return new FSOutputStream(getFileName(recordId), (flags & STORAGE_FLAG_MANAGE_DIRTIES) != 0);
		} catch (IOException e) {
			FactoryLogger.getLogger().write(1, LOG_TAG, e);
			return null;
		}
	}

	public boolean updateRecord(int recordId, InputStream is) {
		StorageOutputStream os = openOutputStream(recordId);
		return os != null && os.copyFrom(is);
	}

	public boolean deleteRecord(int recordId) {
		getDirtyMark(recordId).delete();
		return new File(getFolder(), getFileName(recordId)).delete();
	}

	public void deleteAllRecords() {
		Vector ids = enumerate();
		for (int i = 0; i < ids.size(); i++) {
			deleteRecord(((Integer)ids.elementAt(i)).intValue());
		}
	}

	/**
	 * Bytes free for the application's files.
	 */
	public long getFreeSpace() {
		return getFolder().getUsableSpace();
	}

	/**
	 * Bytes taken by the application's files, those of every storage.
	 */
	public long getUsedSpace() {
		long used = 0;
		File[] files = getFolder().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			used += files[i].length();
		}
		return used;
	}

	/**
	 * Reads a record file; mark and reset move within the file.
	 */
	public static class FSInputStream extends StorageInputStream {
		private String fileName;
		private FileInputStream fis;
		private long mark;

		FSInputStream(String fileName) throws IOException {
			this.fileName = fileName;
			fis = new FileInputStream(new File(getFolder(), fileName));
		}

		/**
		 * The name of the file in the application's files directory.
		 */
		public String getFileName() {
			return fileName;
		}

		public int read() throws IOException {
			return fis.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return fis.read(b, off, len);
		}

		public long skip(long n) throws IOException {
			return fis.skip(n);
		}

		public int available() throws IOException {
			return fis.available();
		}

		public boolean markSupported() {
			return true;
		}

		public void mark(int readlimit) {
			try {
				mark = fis.getChannel().position();
			} catch (IOException e) {
				FactoryLogger.getLogger().write(1, LOG_TAG, e);
			}
		}

		public void reset() throws IOException {
			fis.getChannel().position(mark);
		}

		public int getPosition() {
			try {
				return (int)fis.getChannel().position();
			} catch (IOException e) {
				return 0;
			}
		}

		public void setPosition(int position) throws IOException {
			fis.getChannel().position(position);
		}

		public void close() throws IOException {
			fis.close();
		}
	}

	/**
	 * Writes a record file; closing it clears the record's dirty mark.
	 */
	public static class FSOutputStream extends StorageOutputStream {
		private String fileName;
		private FileOutputStream fos;
		private boolean dirtyMark;

		FSOutputStream(String fileName, boolean dirtyMark) throws IOException {
			this.fileName = fileName;
			this.dirtyMark = dirtyMark;
			fos = new FileOutputStream(new File(getFolder(), fileName));
		}

		/**
		 * The name of the file in the application's files directory.
		 */
		public String getFileName() {
			return fileName;
		}

		public void write(int b) throws IOException {
			fos.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			fos.write(b, off, len);
		}

		public void write(InputStream source) throws IOException {
			byte[] buf = new byte[20 * 1024];
			int read;
			while ((read = source.read(buf)) > 0) {
				fos.write(buf, 0, read);
			}
		}

		public void close() throws IOException {
			fos.close();
			if (dirtyMark) {
				new File(getFolder(), fileName + DIRTY_SUFFIX).delete();
			}
		}
	}
}
