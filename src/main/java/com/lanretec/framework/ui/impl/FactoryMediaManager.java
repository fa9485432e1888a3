package com.lanretec.framework.ui.impl;

public class FactoryMediaManager
{
	private static OSMediaManager media;

	/**
	 * Get the singleton instance of the media manager.
	 */
	public static synchronized OSMediaManager getMediaManager()
	{
		// Created lazily, and never reset here, so every caller shares one instance.
		if( media == null )
			media = new OSMediaManager();
		return media;
	}
	
	/**
	 * Called when your main Activity is being paused.
	 */
	public static void onPause()
	{
		if( media != null )
			media.onPause();
	}

	/**
	 * Called when your main Activity is being destroyed.
	 */
	public static void onDestroy()
	{
		if( media != null )
			media.close();
	}
	
}
