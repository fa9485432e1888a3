package com.lanretec.engine;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.vvm.engine.EngineMain;

public class TheEngine {
	private static ProcessBase procBase;

	/**
	 * Creates the engine process base.
	 * 
	 * @param handler
	 *            the handler that will dispatch notification messages from the
	 *            processes referred by the app.
	 */

	public static void createProcBase(ProcessAccess handler) {
		procBase = new EngineMain(handler);
	}

	/**
	 * Null until createProcBase runs. Each call replaces the previous instance.
	 */
	public static ProcessBase getProcBase() {
		return procBase;
	}

	public static boolean hasToRunAlways() {
		return true;
	}
}
