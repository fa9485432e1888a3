/*
 * Shows engine query dialogs through the UI manager and returns a handle that can dismiss the
 * dialog before or after it appears. Showing is queued with UtilsOS.runSerially. The user's choice
 * is stored on the handle and posted through EventDispatcher back to this accessor, whose onEvent
 * hands it to the engine listener. The handle's dismissed flag and uiRef are shared between
 * dismiss() and the queued runnable under the handle's lock.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.EventDispatcher;

public class EngineDialogAccessor extends EventDispatcher.EventListener {
    private ProcessBase processBase;
	
	interface EngineDialogObject {
		public void dismiss();
		public Object getUserData();
	}
	
	EngineDialogAccessor(ProcessBase processBase) {
        this.processBase = processBase;
    }

	public EngineDialogObject showQueryDialog(final String title, final String text, final String pos, final String neg, final boolean skip, Object userData, EngineDialogListener listener) {
    	final ListenerEx ref = new ListenerEx(listener, skip, userData);
    	UtilsOS.runSerially(new Runnable() {
			public void run() {
				// A dismiss that ran before this runnable means the dialog is never shown.
				synchronized (ref) {
					if (ref.dismissed)
						return;
				}
		    	// For manufacturer codes 9 and 12 the process is brought to the foreground first.
		    	if (UtilsOS.getManufacturer() == 9 ||
		    	UtilsOS.getManufacturer() == 12)
		    		processBase.showForeground(true);
		    	DialogBase ui = FactoryUIManager.getUIManager().showEngineQueryDialog(title, text, pos, neg, ref);
		    	boolean dismissNow;
		    	// If dismiss() ran while the dialog was being created, it found uiRef null and did
		    	// nothing, so the dialog is closed here instead.
		    	synchronized (ref) {
		    		ref.uiRef = ui;
		    		dismissNow = ref.dismissed;
		    	}
		    	if (dismissNow && ui != null)
		    		ui.dismiss(1);
			}
		});
    	return ref;
    }
    
	public void destroy() {
		  // Removes messages still queued for this listener, so no result arrives after destroy.
		  EventDispatcher.cleanListenerQueue(this);
	}
	
	public void onEvent(Object data) {
		ListenerEx le = (ListenerEx)data;
		if (le != null && le.engineListener != null)
			le.engineListener.onResult(le.result);
	}
	
	interface EngineDialogListener {
		public void onResult(int result);
	}
	
	
	private class ListenerEx extends DialogBase.DialogListener implements EngineDialogObject {
		private EngineDialogListener engineListener;
		private int result;
		private DialogBase uiRef;
		private boolean dismissed;
		private boolean allowSkip;
		private Object userData;
		ListenerEx(EngineDialogListener engineListener, boolean skip, Object userData ) {
			this.engineListener = engineListener;
			allowSkip = skip;
			this.userData = userData;
		}

		/**
		 * Stores the result and posts this handle to the accessor, so the engine listener is
		 * called from onEvent rather than from the dialog callback.
		 */
		public boolean onResult(int res, Object userData) {
			result = res;
			EventDispatcher.postMessage(EngineDialogAccessor.this, this);
			return true;
		}

		public boolean canBeSkipped() {
			return allowSkip;
		}

		public void dismiss() {
			DialogBase ui;
			synchronized (this) {
				// Clearing allowSkip together with dismissed makes canBeSkipped return false from
				// now on.
				allowSkip = false;
				dismissed = true;
				ui = uiRef;
			}
			if (ui != null) {
				ui.dismiss(1);
			}
		}

		
		public Object getUserData() {
			return userData;
		}
	}
}
