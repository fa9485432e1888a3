package com.lanretec.framework.utils;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;

import java.io.IOException;
import java.util.Vector;

/**
 * A values collection kept in a stream storage of its own name, serialized into one record.
 */
public class PersistentSettings extends ValuesCollection
{
	private String storageName;

	/**
	 * Replaces the values with the ones stored under name; save() writes back there.
	 */
	public synchronized void load(String name)
	{
		storageName = name;
		removeAll();
		StreamStorage storage = getStorage();
		byte[] data = read(storage, storage.enumerate());
		if (data != null)
		{
			assign(data);
		}
	}

	/**
	 * Stores the values. Keys saved meanwhile by another collection of the same name are kept,
	 * unless this one has set or removed them since its load.
	 */
	public synchronized boolean save()
	{
		StreamStorage storage = getStorage();
		Vector ids = storage.enumerate();
		byte[] data = read(storage, ids);
		if (data != null)
		{
			ValuesCollection stored = new ValuesCollection();
			stored.assign(data);
			merge(stored);
		}
		int id = ids.size() > 0 ? ((Integer)ids.elementAt(0)).intValue() : storage.addRecord();
		try
		{
			StorageOutputStream os = storage.openOutputStream(id);
			os.write(serialize());
			os.close();
			return true;
		}
		catch (IOException e)
		{
			FactoryLogger.getLogger().write(1, LOG_TAG, e);
			return false;
		}
	}

	/**
	 * Readers on other threads wait while load() replaces the values, so they never see them gone.
	 */
	protected synchronized ValueKeeper internalGetValue(String name)
	{
		return super.internalGetValue(name);
	}

	private StreamStorage getStorage()
	{
		return FactoryStreamStorage.getStreamStorage(storageName, StreamStorage.STORAGE_FLAG_NONE);
	}

	/**
	 * Returns the stored record, or null when there is none.
	 */
	private static byte[] read(StreamStorage storage, Vector ids)
	{
		if (ids.size() == 0)
		{
			return null;
		}
		try
		{
			StorageInputStream is = storage.getRecord(((Integer)ids.elementAt(0)).intValue());
			byte[] data = new byte[is.available()];
			int size = 0;
			int read;
			while (size < data.length && (read = is.read(data, size, data.length - size)) > 0)
			{
				size += read;
			}
			is.close();
			return data;
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(1, LOG_TAG, e);
			return null;
		}
	}
}
