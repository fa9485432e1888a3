package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIProcess;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Applications are Android packages, named by package name. Install and uninstall run the
 * platform's installer from the current activity; OSUIProcess calls onInstall and onUninstall
 * when it returns.
 */
public class OSAppsManager implements AppsManager {
	static final String LOG_TAG = "FW_OS_APPS";

	private String installFile;
	private AppsManagerListener installListener;
	private AppsManagerListener uninstallListener;

	OSAppsManager() { }

	public boolean checkInstalled(String name) {
		return getAppDetails(name) != null;
	}

	public AppDescriptor getAppDetails(String name) {
		try {
			return describe(getPackageManager().getPackageInfo(name, 0));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public AppDescriptor[] getInstalledApps() {
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		Vector<AppDescriptor> apps = new Vector<AppDescriptor>();
		for (PackageInfo pi : packages) {
			if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.addElement(describe(pi));
			}
		}
		return apps.toArray(new AppDescriptor[apps.size()]);
	}

	public boolean launch(AppDescriptor descriptor) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(descriptor.id);
		if (intent == null) {
			return false;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		OSContext.getContext().startActivity(intent);
		return true;
	}

	public void install(String fileName, AppsManagerListener listener) {
		installFile = fileName;
		installListener = listener;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file: URI may not leave the app; the installer reads the file through the app's own
		// provider, as a mail attachment is (UtilsOS.MyContentProvider, files folder only).
		intent.setDataAndType(Uri.parse("content://com.lanretec.silentvvm/" + new File(fileName).getAbsolutePath()),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Activity a = OSUIApplication.getCurrentActivity();
		if (a != null) {
			a.startActivityForResult(intent, OSUIProcess.INSTALL_COMPLETE);
		} else {
			onInstall();
		}
	}

	/**
	 * The installer has returned: the package file is deleted whatever the outcome.
	 */
	public void onInstall() {
		if (installFile != null) {
			new File(installFile).delete();
			installFile = null;
		}
		if (installListener != null) {
			AppsManagerListener listener = installListener;
			installListener = null;
			listener.callback();
		}
	}

	public boolean uninstall(String name, AppsManagerListener listener) {
		Activity a = OSUIApplication.getCurrentActivity();
		if (a == null) {
			return false;
		}
		uninstallListener = listener;
		a.startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + name)), OSUIProcess.UNINSTALL_COMPLETE);
		return true;
	}

	public void onUninstall() {
		if (uninstallListener != null) {
			AppsManagerListener listener = uninstallListener;
			uninstallListener = null;
			listener.callback();
		}
	}

	public boolean unknownSourceAllowed() {
		return Settings.Secure.getInt(OSContext.getContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
	}

	public void openNativeAppSettings() {
		Context context = OSContext.getContext();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static PackageManager getPackageManager() {
		return OSContext.getContext().getPackageManager();
	}

	private static AppDescriptor describe(PackageInfo pi) {
		AppDescriptor d = new AppDescriptor();
		d.id = pi.packageName;
		d.version = pi.versionName;
		d.versionCode = pi.versionCode;
		d.name = pi.applicationInfo != null ? String.valueOf(pi.applicationInfo.loadLabel(getPackageManager())) : pi.packageName;
		d.fileName = pi.applicationInfo != null ? pi.applicationInfo.sourceDir : null;
		return d;
	}
}
