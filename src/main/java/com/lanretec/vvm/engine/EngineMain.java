/*
 * Engine process entry point. onCreate logs the product, variant and platform, then exits when the
 * VVM_IS_RUN_ENGINE setting is 0 and otherwise creates the VVMEngine. onDestroy destroys that
 * engine, if one was created, and then every IPC channel through FactoryIPC.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.impl.FactoryIPC;

public class EngineMain extends ProcessBase {
	private VVMEngine engine;
	
	public EngineMain(final ProcessAccess engineAccess) {
		super(engineAccess);
	}

	public void onCreate() {
		FactoryLogger.getLogger().write(2, "ENG", "Engine: onCreate SilentVVM v" + Variants.getVariant(0) +  " Variant " + Variants.getVariant(1) + " v" + Variants.getVariant(2) + " device:" + UtilsOS.getPlatform());
		if (VVMSettings.get("VVM_IS_RUN_ENGINE", 0) == 0) {
			FactoryLogger.getLogger().write(2, "ENG", "Waiting for UI - exiting");
			exitProcess();
		}
		else
			// initialize
			engine = new VVMEngine(this);
		
	}

	@Override
	public void onDestroy() {
		// engine is still null when onCreate took the early exit branch.
		if (engine != null)
			engine.destroy();
		
		FactoryIPC.destroyAll();
	}

	public void onPause() {		
		
	}
		
	public void onResume() {
		
	}

	/**
	 * Fixed name for this process, distinct from the product name below.
	 */
	public String getProcessIdentifier() {
		return "THEENGINE";
	}

	@Override
	protected String getProductIdentifier() {
		return "SilentVVM";
	}
	
}
