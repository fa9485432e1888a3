/*
 * Hands out one cached StreamStorage per name and kind: flag value 1 picks a file-system storage
 * cached under the name plus "Files", otherwise a plain one under the name itself. Space queries
 * go through a file-system storage under a fixed dummy name.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.StreamStorage;

import java.util.Hashtable;

public class FactoryStreamStorage {
	private static final String DUMMY_STORAGE_NAME = "DUMMY_STORAGE_NAME";

	private static Hashtable<String, StreamStorage> storages =
			new Hashtable<String, StreamStorage>();

	public static StreamStorage getStreamStorage(String name,
			int flags) {
		String id;
		// bit 1 selects file system based storage
		if ((flags & 1) != 0) {
			// Example: ("cfg", 1) is cached as "cfgFiles" and ("cfg", 0) as "cfg", so both kinds
			// can coexist.
			id = name + "Files";
		} else {
			id = name;
		}
		StreamStorage ret = storages.get(id);
		if (ret == null) {
			if ((flags & 1) != 0) {
				ret = new OSFSStreamStorage(name, flags);
			} else {
				ret = new OSStreamStorage(name);
			}
			storages.put(id, ret);
		}
		return ret;
	}

	public static long getFreeSpace() {
		OSFSStreamStorage storage = (OSFSStreamStorage)
				getStreamStorage(DUMMY_STORAGE_NAME, 1);
		return storage.getFreeSpace();
	}
	
	public static long getUsedSpace() {
		OSFSStreamStorage storage = (OSFSStreamStorage)
				getStreamStorage(DUMMY_STORAGE_NAME, 1);
		return storage.getUsedSpace();
	}

	private FactoryStreamStorage() {
	}

}
