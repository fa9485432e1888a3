package com.lanretec.framework.os.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Test
	public void onlyTheCompanionLogAppSignedAsThisOneSetsTheLevel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int level = FactoryLogger.getLogger().getLevel();
		// the companion app targets a recent platform and stores the level it was given
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.silent.log";
		companion.applicationInfo = new ApplicationInfo();
		companion.applicationInfo.packageName = companion.packageName;
		companion.applicationInfo.targetSdkVersion = 34;
		companion.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), companion.packageName).getPath();
		companion.signatures = new Signature[] { new Signature("0102") };
		shadowOf(context.getPackageManager()).installPackage(companion);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = companion.signatures;
		context.createPackageContext(companion.packageName, 0).getSharedPreferences("LOGGER_PREFS", 0).edit()
				.putInt("KEY_LOGGER_PREFS_DEBUG_LEVEL", 5).commit();

		Intent update = new Intent("com.lanretec.osutils.ACTION_UPDATE_LOG_LEVEL");
		new OSReceivers().onReceive(context, update);
		assertEquals(5, FactoryLogger.getLogger().getLevel());

		// an app of that name signed by another is not heard
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(companion.packageName).signatures = new Signature[] { new Signature("0304") };
		new OSReceivers().onReceive(context, update);
		assertEquals(level, FactoryLogger.getLogger().getLevel());
	}
}
