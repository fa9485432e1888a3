package com.lanretec.framework.os;

public interface AppsManager {

	/**
	 * callback() takes no arguments, so the outcome of install or uninstall has to be checked
	 * separately, for example with checkInstalled.
	 */
	public interface AppsManagerListener {
		public void callback();

	}

	/**
	 * Declared inside an interface, so it is implicitly public and static. Its fields are public
	 * and mutable and hold whatever the implementation filled in.
	 */
	class AppDescriptor {
		public String name;
		public String version;
		/**
		 * Numeric version, kept apart from the free-form version string, which suits ordering
		 * comparisons.
		 */
		public int versionCode;
		public String id;
		public String fileName;
	}

	/**
	 * Verifies if a given installed application is present.
	 * 
	 * @param name
	 *            the name of the application
	 * @return
	 */
	public boolean checkInstalled(String name);

	/**
	 * Returns some details about the given installed application.
	 * 
	 * @param name
	 *            the name of the application
	 * @return
	 */
	public AppDescriptor getAppDetails(String name);

	/**
	 * Gets a list of installed applications, except the system ones if supported
	 * by the platform.
	 * 
	 * @return a list of AppDescriptor structures
	 */
	public AppDescriptor[] getInstalledApps();

	/**
	 * Starts up the given application.
	 * 
	 * @param descriptor
	 *            the application descriptor that causes the startup of the app
	 * @return whether the app has started successfully or not
	 */
	public boolean launch(AppDescriptor descriptor);

	/**
	 * Installs the given application from a file resournce. (eg: apk, xap, war)
	 * No checks on the approval is made by this method. The listener can be used
	 * to get the result of the installation. The downloaded file must be
	 * deleted, also in case of failed installation.
	 * 
	 * @param fileName
	 *            the file name of the resource that is to be installed
	 * @param listener
	 *            the listener that should be called after the app installation
	 */
	public void install(String fileName, AppsManagerListener listener);

	/**
	 * Uninstalls a given application, provided it has the right permissions. If
	 * the app has been started, it is up to this method to take care of
	 * correctly stopping the app and uninstalling it.
	 * 
	 * @param name
	 *            the identifier of the application
	 * @param listener
	 *            the listener to be notified when unistallation has been
	 *            performed
	 */
	public boolean uninstall(String name, AppsManagerListener listener);

	/**
	 * Gets the option to install applications from unknown sources, determining
	 * wheter the installation of applications from untrusted sources is allowed.
	 * On some platforms this is granted by default, while on others (mainly
	 * closed) allowed only on manufacturer-approved applications.
	 * 
	 * @return <code> true<code> if installation of third-party applications is allowed
	 */
	public boolean unknownSourceAllowed();

	public void openNativeAppSettings();
}
