package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.FileManager;

public class FactoryFileManager
{
	private static OSFileManager fileManager;

	private FactoryFileManager() { }

	/**
	 * Get the singleton instance of the file manager.
	 */
	public static synchronized FileManager getFileManager()
	{
		if( fileManager == null )
			fileManager = new OSFileManager();
		return fileManager;
	}
}
