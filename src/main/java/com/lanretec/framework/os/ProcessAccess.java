package com.lanretec.framework.os;

/**
 * Each platfrom need to access to some details of the current process.
 * 
 */
public interface ProcessAccess {
	/**
	 * Exits current process
	 */
	public void exit();
	
	/**
	 * Informs the host that system task is done and process can be killed.
	 */
	public void systemTaskFinished();
	
	/**
	 * Signal the platform that some background task has been started.
	 */
	public void addBackgroundTaskRef(Object ref);
	
	/**
	 * Signal the platform that some background task has been done.
	 */
	public void releaseBackgroundTaskRef(Object ref);	

	/**
	 * Ask the platform to bring this application to the foreground or to stop it.
	 */
	public void showForeground(boolean show);	
	
	/**
	 * Checks if this process was started by the system.
	 */
	public boolean startedBySystem();
}
