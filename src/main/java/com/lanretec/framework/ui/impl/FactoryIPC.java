/*
 * Caches one IPC per key and name pair in a static Hashtable that is created on first use,
 * building an OSIPC on the first request for a pair. destroyInstance and destroyAll close sessions
 * and drop entries, and all three public methods run under the class lock.
 */
package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.IPC;

import java.util.Enumeration;
import java.util.Hashtable;

public class FactoryIPC 
{
	private static Hashtable ipcHash;

	public static synchronized IPC getIPC(String key, String name)
	{
		if( ipcHash == null ) 
			ipcHash = new Hashtable();
		
		// The map key is the length of key, a colon, key and then name, and a null key becomes "null".
		String hash = new StringBuilder(String.valueOf(key).length() + ":").append(String.valueOf(key)).append(name).toString();
		IPC ipc = (IPC)ipcHash.get(hash);
		// On a miss a new OSIPC is stored, so later calls with the same pair return the same
		// object until it is destroyed.
		if( ipc == null )
		{
			ipc = new OSIPC(key, name);
			ipcHash.put(hash, ipc);
		}
		return ipc;
	}
	
	public static synchronized void destroyInstance(String key, String name)
	{
		if( ipcHash != null )
		{
			// The key is rebuilt exactly as in getIPC, and a session is closed only if an entry
			// existed.
			String hash = new StringBuilder(String.valueOf(key).length() + ":").append(String.valueOf(key)).append(name).toString();
			IPC ipc = (IPC)ipcHash.remove(hash);
			if( ipc != null ) ipc.closeSession();
		}
	}
	
	public static synchronized void destroyAll()
	{
		if( ipcHash != null )
		{
			for( Enumeration en = ipcHash.elements(); en.hasMoreElements(); )
			{
				IPC ipc = (IPC)en.nextElement();
				ipc.closeSession();
			}
			// Only the entries are cleared, so a later getIPC creates fresh instances in the same
			// map.
			ipcHash.clear();
		}
	}

	private FactoryIPC()
	{
		
	}
}
