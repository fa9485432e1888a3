/*
 * Builds the client-lock preferences screen: a lock on/off switch, an auto-lock period choice and
 * a PIN entry, all shown in one values control. When a value changes, onValueChanged routes it by
 * the setting key stored in the item's userData. The switch and period are saved to VVMSettings. A
 * new PIN is checked for length and adjacent repeats, then must be typed a second time before it
 * is saved to VVMSecureSettings. Any failure or cancel goes through confirmOff, which switches the
 * lock back off, and each successful change re-applies the lock through VVMApp.setupClientLock.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMSecureSettings;
import com.lanretec.vvm.engine.VVMSettings;

public class LockPrefView 
	extends ViewBase
	implements ControlValues.ValuesListener
{
    private static final int MENU_CHANGE = 0;
	private static final int MENU_BACK = 1;

	/**
	 * Each menu entry pairs a flag value with the id that onMenu switches on.
	 */
	private MenuItemWrapper[] menu = new MenuItemWrapper[]
		{
			new MenuItemWrapper(4100, MENU_CHANGE, ResourceBundle.getString("TXT_CHANGE"), "ic_menu_edit"),
			new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back")
		};
	
	private ControlValues valuesList;
	private InputItemWrapper onOffItem;
	private InputItemWrapper pinInputItem;
	/**
	 * Lock state as read in onActivate; onValueChanged asks for a PIN only when the switch is
	 * turned on and this was false.
	 */
	private boolean wasOn;

	@Override
	public ControlBase getControl() {
		return valuesList;
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_LOCK_PREFS;
	}

	@Override
	public void onActivate(Object params) {
		InputItemWrapper[] values;
		int pinValueFlags;

		// The PIN field uses 4098 instead of 4097 when VVM_CLIENT_LOCK_ISDIGITSPIN is 1, which is
		// also its default.
		pinValueFlags = 4097;
		if(VVMSettings.get("VVM_CLIENT_LOCK_ISDIGITSPIN", 1) == 1)
			pinValueFlags = 4098;

		InputItemWrapper.Choice[] lockStateChoices = new InputItemWrapper.Choice[]
				{
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVMLOCKOFF"), new Boolean(false)),
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVMLOCKON"), new Boolean(true))
				};
		InputItemWrapper.Choice[] autoLockChoices = new InputItemWrapper.Choice[]
				{
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVM_LOCK_PERIOD1_TITLE"), ResourceBundle.getString("TXT_VVM_LOCK_PERIOD1_VALUE")),
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVM_LOCK_PERIOD2_TITLE"), ResourceBundle.getString("TXT_VVM_LOCK_PERIOD2_VALUE")),
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVM_LOCK_PERIOD3_TITLE"), ResourceBundle.getString("TXT_VVM_LOCK_PERIOD3_VALUE")),
					new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VVM_LOCK_PERIOD4_TITLE"), ResourceBundle.getString("TXT_VVM_LOCK_PERIOD4_VALUE"))
				};

		// The switch starts from the stored setting, where 1 means on and any other value means
		// off.
		wasOn = (VVMSettings.get("VVM_CLIENT_LOCK_ON", 0) == 1);
		onOffItem = new InputItemWrapper(8200, 
				ResourceBundle.getString("TXT_VVM_LOCKONOFF"), 
				lockStateChoices,
				new Boolean(wasOn));
		onOffItem.userData = "VVM_CLIENT_LOCK_ON";

		// The PIN field always starts empty; the saved PIN lives in VVMSecureSettings and is never
		// loaded here.
		pinInputItem = new InputItemWrapper(pinValueFlags,
				ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
				"");
		pinInputItem.userData = "VVM_CLIENT_LOCK_PIN";

		// If no period is stored, the first choice's value is used, so the choice list and the
		// default stay in step.
		InputItemWrapper periodItem =  new InputItemWrapper(8, 
				ResourceBundle.getString("TXT_VVM_LOCK_PERIOD"), 
				autoLockChoices,
				VVMSettings.get("VVM_CLIENT_LOCK_AUTOLOCK", autoLockChoices[0].value.toString()));
		periodItem.userData = "VVM_CLIENT_LOCK_AUTOLOCK";

		values = new InputItemWrapper[] { onOffItem, periodItem, pinInputItem };

		// Passing this as the listener routes every edit to onValueChanged; the control is dropped
		// again in onDeactivate.
		valuesList = getUIManager().createControlValues(ResourceBundle.getString("TXT_CLIENT_LOCK"), this); 
		valuesList.setValues(values);
	}

	@Override
	public void onDeactivate() {
		valuesList = null;
	}

	/**
	 * Returns true as soon as two neighbouring characters match, so "112345" fails but "121212"
	 * passes; strings shorter than two characters never run the loop and return false.
	 */
	private boolean isRepeats(String str) {
		for(int i = 0; i < (str.length() - 1); i++) {
			if(str.charAt(i) == str.charAt(i + 1))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the switch is on; otherwise it sets it off, refreshes the row, stores 0
	 * and re-applies the lock so the UI, settings and app state agree.
	 */
	private void confirmOff() {
		if(((Boolean)onOffItem.value).booleanValue() == true) {
			onOffItem.value = new Boolean(false);
			valuesList.updateItem(onOffItem);
        	VVMSettings.set((String)onOffItem.userData, 0);
			VVMSettings.saveSettings();
			VVMApp.getVVMApp().setupClientLock();
		}
	}

	@Override
	public boolean onValueChanged(final InputItemWrapper value) {
		boolean result = true;

		// The branch is chosen by the setting key each item was tagged with in onActivate.
		if(value.userData == "VVM_CLIENT_LOCK_PIN")
			result = validatePinCode(value);
		else if(value.userData == "VVM_CLIENT_LOCK_ON") {
        	// The switch is saved before any PIN prompt, so a cancelled or rejected PIN must be
        	// undone later by confirmOff.
        	VVMSettings.set((String)value.userData, (((Boolean)value.value).booleanValue() == true) ? 1 : 0);
			VVMSettings.saveSettings();
			// Turning the lock on from off asks for a new PIN in a dialog; every other switch
			// change only re-applies the lock.
			if(((Boolean)value.value).booleanValue() == true && wasOn == false) {
				DialogInput dlg;
				
				dlg = getUIManager().createInputDialog(
						ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
		        		pinInputItem,
		        		ResourceBundle.getString("TXT_CMDOK"),
		        		ResourceBundle.getString("TXT_CBACANCEL"));
		        dlg.show(new DialogBase.DialogListener() {
					@Override
					public boolean onResult(int result, Object userData) {
						// Result 0 is the OK button; any other result, such as cancel, turns the
						// lock back off.
						if(result == 0)
							validatePinCode(pinInputItem);
						else
							confirmOff();
						return true;
					}
				});
			}
			else
				VVMApp.getVVMApp().setupClientLock();
		}
		else {
			VVMSettings.set((String)value.userData, value.value.toString());
			VVMSettings.saveSettings();
			VVMApp.getVVMApp().setupClientLock();
		}
		return result;
	}

	/**
	 * @return true if value has one more input query
	 */
	private boolean validatePinCode(final InputItemWrapper value) {
		boolean result = false;

		// The minimum length comes from VVM_CLIENT_LOCK_PINMINLEN and defaults to 6, so "12345" is
		// rejected and the lock is switched off.
		if(value.value.toString().length() < VVMSettings.get("VVM_CLIENT_LOCK_PINMINLEN", 6)) {
			DialogBase dlg = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
					ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD_SHORT"),
	        		ResourceBundle.getString("TXT_CMDOK"), 
	        		null);
	        dlg.show(null);
	        confirmOff();
		}
		else if(isRepeats(value.value.toString())) {
			DialogBase dlg = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
					ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD_REPEATS"),
	        		ResourceBundle.getString("TXT_CMDOK"), 
	        		null);
	        dlg.show(null);
	        confirmOff();
		}
		else {
			// The confirmation field reuses the first entry's input type, so both entries take the
			// same kind of characters.
			final InputItemWrapper input = new InputItemWrapper(value.type, ResourceBundle.getString("TXT_VVM_LOCK_CONFIRM_PASSWORD"), "");
        	DialogInput dlg = getUIManager().createInputDialog(
        			ResourceBundle.getString("TXT_VVM_LOCK_CONFIRM_PASSWORD"), 
                	input,
                	ResourceBundle.getString("TXT_CMDOK"),
                	ResourceBundle.getString("TXT_CBACANCEL"));
        	dlg.show(new DialogBase.DialogListener() {
				@Override
				public boolean onResult(int result, Object userData) {
					if(result == 0) {
						// The PIN is saved only when both entries are equal; a mismatch shows an
						// error and turns the lock off.
						if(value.value.equals(input.value)) {
				        	VVMSecureSettings.set("VVM_CLIENT_LOCK_PIN", input.value.toString());
				        	VVMSecureSettings.saveSettings();
				        	VVMApp.getVVMApp().setupClientLock();
				        }
				        else {
				        	DialogBase dlg = getUIManager().createQueryDialog(
					        		ResourceBundle.getString("TXT_VVM_LOCK_PASSWORD"), 
				        			ResourceBundle.getString("TXT_VVM_LOCK_CONFIRM_ERROR"), 
					        		ResourceBundle.getString("TXT_CMDOK"), 
					        		null);
				        	dlg.show(null);
				        	confirmOff();
				        }
					}
					else {
						confirmOff();
					}
					return true;
				}
	        });
			// True only on this path, where the confirmation dialog is still waiting for input.
			result = true;
		}
		
		return result;
	}
	
	@Override
	public MenuItemWrapper[] getMenu(Object context) {
		// The third argument is true only when a context item was passed, the item that
		// MENU_CHANGE would edit.
		resetMenu(menu, false, (context != null));
		return menu;
	}

	@Override
	public void onMenu(int id, Object context) {
		switch(id) {
		case MENU_CHANGE:
			valuesList.editItem((InputItemWrapper)context);
			break;
		case MENU_BACK:
			// Goes back to the previous view and ends the process if there is none.
			if(TheApp.getAppBase().setPreviousView() == false)
				TheApp.getAppBase().exitProcess();
			break;
		}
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

}
