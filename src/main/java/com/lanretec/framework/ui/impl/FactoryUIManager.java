/*
 * Holds one OSUIManager that is created and initialised on first request, and forwards pause and
 * destroy events to it while it exists.
 */
package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.UIManager;

public class FactoryUIManager
{
	private static OSUIManager uiManager;
	
	private FactoryUIManager() { }

	public static synchronized UIManager getUIManager()
	{
		if( uiManager == null )
		{
			uiManager = new OSUIManager();
			uiManager.init();
		}
		return uiManager;
	}
	
	public static void onPause()
	{
		if( uiManager != null )
			uiManager.onPause();
	}

	public static void onDestroy()
	{
		if( uiManager != null )
		{
			uiManager.onDestroy();
			// Dropping the reference makes the next getUIManager build and init a new manager.
			uiManager = null;
		}
	}

}
