package com.lanretec.app;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.vvm.ui.VVMApp;

public class TheApp {
	private static AppBase appBase;

	public static String PRODUCT_IDENTIFIER = "SilentVVM";
	/**
	 * Holds every entry of requiredPermissions plus 2 and 20.
	 */
	public static final int neededPermissions[] = { //
	2,//
			3,//
			4,//
			6,//
			7,//
			8,//
			10,//
			11,//
			15,//
			16,//
			17, //
			19, //
			20, //
			21 //
	};

	public static final int requiredPermissions[] = { //
	3,//
			4,//
			6,//
			7,//
			8,//
			10,//
			11,//
			15,//
			16,//
			17, //
			19, //
			21 //
	};

	/**
	 * Creates the app base for this product.
	 * 
	 * @param handler
	 *            the handler that will dispatch notification messages from the
	 *            processes referred by the app.
	 */

	public static void createAppBase(ProcessAccess handler) {
		appBase = new VVMApp(handler);
	}

	/**
	 * Null until createAppBase runs and again after resetAppBase. Each createAppBase call replaces
	 * the previous instance.
	 */
	public static AppBase getAppBase() {
		return appBase;
	}

	public static void resetAppBase() {
		appBase = null;
	}

}
