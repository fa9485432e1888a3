package com.lanretec.framework.os;

import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;

/**
 * Base for Process class.
 * The method onDestroy must be called when application is shutting down.
 */
public abstract class ProcessBase {
	/**
	 * Static, so the last ProcessBase constructed sets it; it stays null until one is created.
	 */
	private static String productIdentifier;
	private ProcessAccess processHandler;
    
    /**
     * This creates the common component of the Process class.
     */
    protected ProcessBase(ProcessAccess processHandler) {
    	this.processHandler = processHandler;
    	// Called from the constructor, before subclass field initialisers have run, so the
    	// override must not depend on its own instance fields.
    	productIdentifier = getProductIdentifier();
    }

    /**
	 * This stops the running thread and perform the needed cleanups.
	 */
	public abstract void onDestroy();
	
	/**
	 * This is called by the platform
	 */
	public abstract void onResume();
	
	/**
	 * This is called by the platform
	 */
	public abstract void onPause();

	/**
 	 * This is called by the platform
	 */
	public abstract void onCreate();

	/**
	 * Gives access to an object that manages the user interface.
	 * 
	 * @return The user interface manager.
	 */
	public UIManager getUIManager() {
		return FactoryUIManager.getUIManager();
	}
	
	/**
	 * Exits current process
	 */
	public void exitProcess() {
		// The delegating methods do not check processHandler, so a null handler given to the
		// constructor throws NullPointerException here.
		processHandler.exit();
	}
	
	/**
	 * Informs the host that system task is done and process can be killed.
	 */
	public void systemTaskFinished() {
		processHandler.systemTaskFinished();
	}
	
	/**
	 * Ask the platform to bring this application to the foreground or to stop it.
	 */
	public void showForeground(boolean show) {
		processHandler.showForeground(show);
	}
	
	/**
	 * Obtain identifier of this application.
	 */
	public abstract String getProcessIdentifier();
	
	/**
	 * The product identifier is used to differentiate the type of application.
	 * @return Identifier of current product
	 */
	protected abstract String getProductIdentifier();
	
	/**
	 * Returns the product identifier obtained when the process was created.
	 * @return Identifier of current product
	 */
	public static String getSessionProductIdentifier() {
		return productIdentifier;
	}
	
	/**
	 * Signal the platform that some background task has been started.
	 */
	public void addBackgroundTaskRef(Object e) {
		processHandler.addBackgroundTaskRef(e);
	}
	
	/**
	 * Signal the platform that some background task has been done.
	 */
	public void releaseBackgroundTaskRef(Object e) {
		processHandler.releaseBackgroundTaskRef(e);
	}
	
	/**
	 * Checks if this process was started by system.
	 */
	protected boolean startedBySystem() {
		return processHandler.startedBySystem();
	}	
}
