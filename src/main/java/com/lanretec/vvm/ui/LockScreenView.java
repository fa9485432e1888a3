/*
 * Shows the lock screen layout and asks for the client-lock PIN, comparing the entry with the
 * value stored in VVMSecureSettings. A correct PIN returns to the previous view, or exits the app
 * if there is none. A wrong PIN can be retried until the retry counter reaches RETRY_COUNT, after
 * which only an error is shown. The Boolean passed to onActivate marks an entrance lock. In that
 * case the prompt opens at once, the menu is hidden, and a cancel or final failure exits the app.
 * The on-screen "unlock" action and the menu both open the same prompt without the exit rule.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMSecureSettings;
import com.lanretec.vvm.engine.VVMSettings;

public class LockScreenView
	extends ViewBase
	implements ControlLayout.LayoutListener
{
	private static final String LOG_TAG = "APP";

	private final int MENU_UNLOCK = 0;
	private final int MENU_EXIT = 1;
	
	/**
	 * The retry counter starts at 0 and goes up on each wrong entry while it is below this value,
	 * so three wrong entries get a retry offer and the fourth gets the final error.
	 */
	private final int RETRY_COUNT = 3;
	
	private ControlLayout layoutControl;
	/**
	 * Reset only after a correct PIN, not in onActivate, so failed attempts carry over while this
	 * instance lives.
	 */
	private int retry = 0;
	/**
	 * While true, getMenu returns no menu; it is cleared whenever a dialog reports it can be
	 * skipped.
	 */
	private boolean isEntrance;
	
	private MenuItemWrapper[] menu = new MenuItemWrapper[]
			{
				new MenuItemWrapper(4, MENU_UNLOCK, ResourceBundle.getString("TXT_VVM_LOCK_UNLOCK"), null),
				new MenuItemWrapper(8, MENU_EXIT, ResourceBundle.getString("TXT_EXIT"), null)
			};
	
	
	@Override
	public ControlBase getControl() {
		return layoutControl;
	}

	
	@Override
	public int getId() {
		return UIDefines.VIEW_ID_LOCK_SCREEN;
	}

	
	@Override
	public void onActivate(Object params) {
		layoutControl = getUIManager().createControlLayout(
				ResourceBundle.getString("TXT_VVM_LOCK_SCREEN_TITLE"), 
				"lock_screen",
				this);
    	layoutControl.initControl();
		
		// params must be a non-null Boolean, otherwise the cast or the unboxing throws.
		isEntrance = ((Boolean)params).booleanValue();
		if(isEntrance)
			queryPassword(true);
	}

	
	@Override
	public void onDeactivate() {
		layoutControl = null;
		// Re-applies the lock when the screen closes.
		VVMApp.getVVMApp().setupClientLock();
	}

	
	@Override
	public MenuItemWrapper[] getMenu(Object context) {
		if(isEntrance)
			return null;
		else
			return menu;
	}

	
	@Override
	public void onMenu(int id, Object context) {
		switch(id) {
		case MENU_UNLOCK:
			queryPassword(false);
			break;
		case MENU_EXIT:
			VVMApp.getVVMApp().exitProcess();
			break;
		}
	}

	
	/**
	 * When isExit is true, cancelling any step or failing for the last time ends the process
	 * instead of staying on the lock screen.
	 */
	private void queryPassword(final boolean isExit) {
        int pinValueFlags;
        
        pinValueFlags = 4097;
		// Uses the same input flags as the PIN field in the preferences screen, so the entry
		// matches how the PIN was typed.
		if(VVMSettings.get("VVM_CLIENT_LOCK_ISDIGITSPIN", 1) == 1)
			pinValueFlags = 4098;

        final InputItemWrapper input = new InputItemWrapper(pinValueFlags, ResourceBundle.getString("TXT_UNLOCK_CODE_QUERY"), "");
        DialogInput dlg = getUIManager().createInputDialog(
        		ResourceBundle.getString("TXT_UNLOCK_CODE_QUERY"), 
        		input,
        		ResourceBundle.getString("TXT_CMDOK"),
        		ResourceBundle.getString("TXT_CBACANCEL"));
        dlg.show(new DialogBase.DialogListener() {

			@Override
			public boolean canBeSkipped() {
				// A skipped dialog leaves the lock screen in non-entrance mode, so its menu
				// becomes available.
				isEntrance = false;
				return true;
			}

			@Override
			public boolean onResult(int result, Object userData) {
		        if(result == 0) {
			        // If no PIN was ever stored, the default is an empty string, which an empty
			        // entry would match.
			        String password = VVMSecureSettings.get("VVM_CLIENT_LOCK_PIN", "");
			        if(password.equals(input.value)) {
						FactoryLogger.getLogger().write(3, LOG_TAG, "queryPassword: on result OK");
			        	retry = 0;
			        	// The view switch runs through UtilsOS.runSerially, not directly inside
			        	// the dialog callback.
			        	UtilsOS.runSerially(new Runnable() {
							@Override
							public void run() {
								if(TheApp.getAppBase().setPreviousView() == false) {
									FactoryLogger.getLogger().write(3, LOG_TAG, "queryPassword: on result OK: no previous view");
									TheApp.getAppBase().exitProcess();
								}
							}
						});
			        }
			        else if(retry < RETRY_COUNT) {
			        	retry++;
			        	DialogBase dlg = getUIManager().createQueryDialog(
			        			ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
			        			ResourceBundle.getString("TXT_VVM_LOCK_CONFIRM_ERROR"), 
			            		ResourceBundle.getString("TXT_CMDOK"), 
			            		ResourceBundle.getString("TXT_CBACANCEL"));
			        	dlg.show(new DialogBase.DialogListener() {
							@Override
							public boolean onResult(int result, Object userData) {
				            	// OK opens the prompt again with the same exit rule; cancel exits
				            	// only for an entrance lock.
				            	if(result == 0)
				            		queryPassword(isExit);
				            	else if(isExit == true)
			        				TheApp.getAppBase().exitProcess();
								return true;
							}
							@Override
							public boolean canBeSkipped() {
								isEntrance = false;
								return true;
							}
			        	});
			        }
			        else {
			        	// The retry limit has been reached: this dialog has only an OK button and
			        	// offers no further prompt.
			        	DialogBase dlg = getUIManager().createQueryDialog(
			        			ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
			        			ResourceBundle.getString("TXT_UNLOCK_CODE_ERROR"), 
			            		ResourceBundle.getString("TXT_CMDOK"), 
			            		null);	
			        	dlg.show(new DialogBase.DialogListener() {
							@Override
							public boolean onResult(int result, Object userData) {
								if(isExit == true)
			        				TheApp.getAppBase().exitProcess();
								return true;
							}
							@Override
							public boolean canBeSkipped() {
								isEntrance = false;
								return true;
							}
			        	});
			        }
		        }
		        else if(isExit == true)
    				TheApp.getAppBase().exitProcess();

		        return true;
			}});
        }


	@Override
	public boolean onAction(String action, int actionEvent) {
		boolean result = false;
		// Only event code 2 on the layout's "unlock" action is handled; it opens a prompt that
		// never exits the app.
		if(actionEvent == 2) {
			if(action.equals("unlock")) {
				result = true;
				queryPassword(false);
			}
		}
		return result;
	}


	@Override
	public void onMenuClosed() {
	}

	@Override
	public void onMenuOpened() {
	}

	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	@Override
	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}

	@Override
	public void onLayout() {
	}
}
