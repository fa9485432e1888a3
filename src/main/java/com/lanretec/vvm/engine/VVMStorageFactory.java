/*
 * Hands out one shared VVMStorage per name and caches each instance it creates, so later requests
 * for the same name get the same object until reset clears the cache.
 */
package com.lanretec.vvm.engine;

import java.util.Hashtable;

public class VVMStorageFactory
{
	private final static String SETINGS_STORAGE = "VVM_SETINGS_STORAGE";

	private static Hashtable existingStorages;
	
	public static synchronized VVMStorage createStorage(String strStorageName)
	{
		VVMStorage retStorage;
		// Names are upper-cased before lookup, so "inbox" and "Inbox" share one instance; a null
		// name throws here.
		String name = strStorageName.toUpperCase();

		if(existingStorages == null)
		{
			existingStorages = new Hashtable();
		}

		Object o = existingStorages.get(name);

		if(o == null)
		{
			// Flags come from the matching entry among the current protocol's supported storages,
			// with the protocol read from VVM_PROTOCOL (default 0); a name that is not listed
			// keeps 0.
			int flags = 0;
			int curProtocol = VVMSettings.get(VVMSettings.VVM_PROTOCOL, 0);
			ProtocolManager.Protocol proto = ProtocolManager.getInstance().getProtocolByType(curProtocol);
			ProtocolManager.StorageProps[] storages = proto.getSupportedStorages();
			
			for(int i = 0; i < storages.length; i++)
			{
				if(storages[i].storageName.equalsIgnoreCase(name))
				{
					flags = storages[i].storageFlags;
					
					break;
				}
			}
			
			retStorage = new VVMStorageImpl(name, flags);

			existingStorages.put(name, retStorage);
		}
		else
		{
			retStorage = (VVMStorage)o;
		}

		return retStorage;
	}

	public static synchronized VVMStorage createSettingsStorage()
	{
		VVMStorage retStorage;
		
		if(existingStorages == null)
		{
			existingStorages = new Hashtable();
		}

		Object o = existingStorages.get(SETINGS_STORAGE);

		if(o == null)
		{
			int flags = 0;
			
			retStorage = new VVMStorageImpl(SETINGS_STORAGE, flags);

			existingStorages.put(SETINGS_STORAGE, retStorage);
		}
		else
		{
			retStorage = (VVMStorage)o;
		}

		return retStorage;
	}

	static synchronized void reset()
	{
		// Dropping the map makes the next call build fresh instances, while objects already handed
		// out stay with their callers.
		existingStorages = null;
	}
}
