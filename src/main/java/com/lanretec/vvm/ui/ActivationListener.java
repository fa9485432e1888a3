/*
 * Handles the answer to the activation query dialog. On OK it toggles the app's active state. If
 * the current protocol has no activation command, the toggle happens at once. Otherwise the
 * command runs first, and the toggle happens only when it reports status 0. Any other status shows
 * the command's message in a one-button dialog.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

class ActivationListener extends DialogBase.DialogListener {

	public boolean onResult(int result, Object state) {
		boolean updateUI = true;
		if (result == 0) { // ok
			int protocol = VVMSettings.get("VVM_PROTOCOL", 0);
			String cmd = VVMSettings.get("PROTO_ACTIVATION_URL", null, protocol);
			if (cmd == null) {
				// no activation command - toggle the active state directly
				VVMApp.getVVMApp().changeActiveState(!VVMApp.getActiveState(), null);

			} else {
				VVMApp.getVVMApp().processCommand(cmd, new VVMApp.RequestCallbackVector() {
					public void requestOnComplete(Vector response) {
						// The response vector holds the status as an Integer at index 0 and, when
						// the status is not 0, the message text as a String at index 1.
						Integer res = (Integer)response.elementAt(0);
						if (res.intValue() == 0) { // OK
							VVMApp.getVVMApp().changeActiveState(!VVMApp.getActiveState(), null);
						} else {
							DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(
									ResourceBundle.getString("TXT_ACTIVATE"),
									(String)response.elementAt(1),
									ResourceBundle.getString("TXT_CMDOK"),null);
							dialog.show(new DialogBase.DialogListener(){
								public boolean onResult(int result, Object state) {
									return true;
								}
							});
						}
					}
				});
			}
		}
		return updateUI;
	}

}
