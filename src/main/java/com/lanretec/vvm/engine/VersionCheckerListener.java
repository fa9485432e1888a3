/*
 * Receives a version-check status code, plus a download URL and text that are empty unless an
 * update is indicated.
 */
package com.lanretec.vvm.engine;

interface VersionCheckerListener {

	public static final int VERSION_OK = 0;
	public static final int VERSION_UPDATE_RECOMMENDED = 1;
	public static final int VERSION_UPDATE_REQUIRED = 2;
	public static final int VERSION_ERROR = -1; // the version check failed

	public void versionOnVersionCheck(int versionStatus, String url, String strText);

		
}
