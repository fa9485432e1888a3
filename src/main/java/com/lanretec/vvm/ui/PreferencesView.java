/*
 * Builds and runs the voicemail preferences screen: a layout string read from settings picks which
 * option rows appear and in what order, and each row is tagged with the settings key it edits.
 * When a row changes, onValueChanged does one of three things: it opens another view, prompts for
 * a password, or writes the new value, saves settings and notifies the app, rolling back if the
 * app reports failure. The list's state is kept in listState across activations, so returning from
 * a sub-view restores it. Back clears that state.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.InputItemWrapper.Choice;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.Vector;

public class PreferencesView extends ViewBase implements ControlValues.ValuesListener {
	// options are: r = roaming, d = delete, w = password,
	// a = alternative audio routing, p = playback,	l = lock, s = sounds,
	// c = cleanup
	private final static String VVM_PREFERENCES_VIEW_LAYOUT_DEFAULT = "rdpa";

	/**
	 * Settings key holding the layout string; letters the switch in loadPreferences does not know
	 * fall to the default case and add no row.
	 */
	private final static String VVM_PREFERENCES_VIEW_LAYOUT = "VVM_PREFERENCES_VIEW_LAYOUT";

	/**
	 * Roaming modes offered when VVM_ROAMING_AVAILABLE_MODES is unset; each letter is turned into
	 * a label by getRoamingName.
	 */
	private final static String DEFAULT_ROAMING_OPTIONS = "notac";

	private final static int MENU_CHANGE = 0;

	private final static int MENU_BACK = 1;

	private final static int MENU_HELP = 2;

	/**
	 * The second constructor argument of each item is the id that onMenu switches on; the array
	 * order is change, help, back.
	 */
	private MenuItemWrapper menu[] = { new MenuItemWrapper(4100, MENU_CHANGE,
					ResourceBundle.getString("TXT_CHANGE"), "ic_menu_edit"),
					new MenuItemWrapper(65, MENU_HELP,
					ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
					new MenuItemWrapper(2, MENU_BACK,
					ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back") };
	
	/**
	 * Rebuilt by loadPreferences on every activation and again after a failed apply.
	 */
	private InputItemWrapper[] items;

	/**
	 * Null while the view is inactive, which is why onValueChanged and the async revert callback
	 * check it before use.
	 */
	private ControlValues valuesList;

	/**
	 * Opaque snapshot from storeState; null means onActivate fills the list from scratch instead
	 * of restoring.
	 */
	private Object listState;

	@Override
	public ControlBase getControl() {
		return valuesList;
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_PREFERENCES;
	}

	@Override
	public void onActivate(Object settings) {
		// Reloading on every activation makes values changed in other views, such as sounds or
		// lock, show up here.
		items = loadPreferences();

		valuesList = getUIManager().createControlValues(ResourceBundle.getString("TXT_PREFERENCES"), this);

		if (listState == null)
			valuesList.setValues(items);
		else
			valuesList.restoreState(listState, items);
	}

	/**
	 * Walks the layout string one letter at a time and adds one row per known letter, so a
	 * repeated letter gives a repeated row. With "rdpa" it yields roaming, delete, playback and
	 * audio rows, or only three rows when the audio row is suppressed. Also assigns the items
	 * field before returning it.
	 */
	private InputItemWrapper[] loadPreferences() {
		Vector vecVal = new Vector();

		String prefLayout = VVMSettings.get(VVM_PREFERENCES_VIEW_LAYOUT, VVM_PREFERENCES_VIEW_LAYOUT_DEFAULT);
		for (int i = 0; i < prefLayout.length(); i++) {
			switch (prefLayout.charAt(i)) {

			case 's': {
				Choice[] sounds = {
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT0"), new Integer(0)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT1"), new Integer(1)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT2"), new Integer(2)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT3"), new Integer(3)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT4"), new Integer(4)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT5"), new Integer(5)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT6"), new Integer(6)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT7"), new Integer(7)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT8"), new Integer(8)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT9"), new Integer(9)),
						new Choice(ResourceBundle.getString("TXT_SOUNDS_DEFAULT10"), new Integer(10))};
		
				InputItemWrapper iw = new InputItemWrapper(0,
		 			ResourceBundle.getString("TXT_SETTINGS_SOUND"),
		 			sounds,
		 			Integer.valueOf(VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT"))));

		 		// onValueChanged compares userData with ==, which matches here because identical
		 		// string literals are interned to the same object.
		 		iw.userData = "VVM_CLIENT_SOUNDS";
		 		vecVal.addElement(iw);
				break;
			}
			case 'r': {
				// The current mode is a single-letter string, matching the values of the choices
				// built by setRoamingChoices.
				String roamingPref = VVMSettings.get("VVM_ROAMING_MODE", "n");
				Choice[] roaming = setRoamingChoices();

				InputItemWrapper iw = new InputItemWrapper(8,
						ResourceBundle.getString("TXT_ROAMING"), roaming, roamingPref);
				iw.userData = "VVM_ROAMING_MODE";
				vecVal.addElement(iw);
				break;
			}
			case 'd': {
				Choice[] delete  = {
						new Choice(ResourceBundle.getString("TXT_SYNCDELETEDON"),	new Integer(1)),
						new Choice(ResourceBundle.getString("TXT_SYNCDELETEDOFF"), new Integer(0)) };

				InputItemWrapper iw = new InputItemWrapper(8,
						ResourceBundle.getString("TXT_SYNCDELETED"), delete,
						new Integer(VVMSettings.get("VVM_DELETE_IF_NOT_ON_SERVER", 1)));
				iw.userData = "VVM_DELETE_IF_NOT_ON_SERVER";
				vecVal.addElement(iw);

				break;
			} 
			case 'a': {
				String noSpeaker = System.getProperty("vm.no_speaker");
				// The audio routing row is left out when the manufacturer code is 9 or the system
				// property vm.no_speaker is "true".
				boolean value = (UtilsOS.getManufacturer() == 9);
				if (!value)
					value = noSpeaker != null && noSpeaker.equals("true");
				if (!value) {
					Choice[] audio = {
							new Choice(ResourceBundle.getString("TXT_AUDIOROUTINGSPEAKER"),
									new Integer(1)),
							new Choice(ResourceBundle.getString("TXT_AUDIOROUTINGHEADSET"),
									new Integer(0)) };

					InputItemWrapper iw = new InputItemWrapper(8,
							ResourceBundle.getString("TXT_DEFAULTAUDIOROUTING"), audio,
							new Integer(VVMSettings.get("VVM_SPEAKER_ON", 0)));
					iw.userData = "VVM_SPEAKER_ON";
					vecVal.addElement(iw);
				}
				break;
			}
			case 'p': {
				Choice[] player = {
						new Choice(ResourceBundle.getString("TXT_AUTOMATIC"), new Integer(1)),
						new Choice(ResourceBundle.getString("TXT_MANUAL"), new Integer(0)) };

				InputItemWrapper iw = new InputItemWrapper(8,
						ResourceBundle.getString("TXT_DEFAULTMESSAGEPLAYBACK"), player,
						new Integer(VVMSettings.get("VVM_AUTO_PLAY", 0)));
				iw.userData = "VVM_AUTO_PLAY";
				vecVal.addElement(iw);
				break;
			}
			case 'l': {
				Choice[] lockStates = {
						new Choice(ResourceBundle.getString("TXT_VVMLOCKOFF"), new Integer(0)),
						new Choice(ResourceBundle.getString("TXT_VVMLOCKON"), new Integer(1)) };
				InputItemWrapper iw = new InputItemWrapper(0,
						ResourceBundle.getString("TXT_CLIENT_LOCK"), lockStates,
						new Integer(VVMSettings.get("VVM_CLIENT_LOCK_ON", 0)));
				iw.userData = "VVM_CLIENT_LOCK_ON";
				vecVal.addElement(iw);
				break;
			}
			case 'w': {
				// Shows fixed masked text rather than the stored password; changing this row opens
				// the password dialog in onValueChanged.
				InputItemWrapper iw = new InputItemWrapper(0,
						ResourceBundle.getString("TXT_SET_PASSWORD"), "*****");
				iw.userData = "VVM_CLIENT_LOCK_PIN";
				vecVal.addElement(iw);
				break;
			}
			case 'c': {
				Choice[] cleanupAges = {
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE1_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE1_VALUE")),
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE2_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE2_VALUE")),
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE3_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE3_VALUE")),
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE4_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE4_VALUE")),
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE5_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE5_VALUE")),
						new Choice(ResourceBundle.getString("TXT_CLEANUP_AGE6_TITLE"),
								ResourceBundle.getString("TXT_CLEANUP_AGE6_VALUE")) };

				InputItemWrapper iw = new InputItemWrapper(8,
						ResourceBundle.getString("TXT_CLEANUP"),
						cleanupAges,
						VVMSettings.get("VVM_CLEANUP_MAX_ENTRY_AGE", cleanupAges[0].value.toString()));

				iw.userData = "VVM_CLEANUP_MAX_ENTRY_AGE";
				vecVal.addElement(iw);
				break;
			}

			default: {
				break;
			}
			}
		}

		// An empty layout, or one with only unknown letters, gives a zero-length array.
		items = new InputItemWrapper[vecVal.size()];
		vecVal.copyInto(items);

		return items;
	}

	@Override
	public void onDeactivate() {
		// listState is kept, so the next activation can restore the list.
		valuesList = null;
	}

	@Override
	public MenuItemWrapper[] getMenu(Object target) {
		// The last argument tells resetMenu whether an item is currently targeted.
		resetMenu(menu, false, target != null);
		return menu;
	}

	@Override
	public boolean onValueChanged(InputItemWrapper updatedwValue) {
		if (valuesList != null) {
			// The state is saved before any view switch so onActivate can restore it when the user
			// comes back.
			listState = valuesList.storeState();
			
			// The lock and sounds rows open their own views instead of storing the picked value
			// here.
			if (updatedwValue.userData == "VVM_CLIENT_LOCK_ON") {
				if (TheApp.getAppBase() != null)
					TheApp.getAppBase().setView(UIDefines.VIEW_ID_LOCK_PREFS, null);
			} else if (updatedwValue.userData == "VVM_CLIENT_SOUNDS") {
				if (TheApp.getAppBase() != null)
					TheApp.getAppBase().setView(UIDefines.VIEW_ID_SOUNDS, null);
			} else if (updatedwValue.userData == "VVM_CLIENT_LOCK_PIN") {
				final String title = ResourceBundle.getString("TXT_SET_PASSWORD_QUERY");
				// Starts with an empty text, so the user always types a new password.
				final InputItemWrapper pinInput = new InputItemWrapper(4098, title, "");
				final DialogInput dlg = getUIManager().createInputDialog(
						title,
						pinInput,
						ResourceBundle.getString("TXT_CMDOK"),
						ResourceBundle.getString("TXT_CBACANCEL"));
				dlg.show(new DialogBase.DialogListener() {
					@Override
					public boolean onResult(int resultButtonId, Object extra) {
						// Result 0 is treated as confirmation; any other result leaves settings
						// untouched.
						if (resultButtonId == 0) {
							// The password is stored for the current protocol, then saved, and the
							// app is told that protocol settings changed.
							VVMSettings.set("PROTO_PASSWORD", (String)pinInput.value, ProtocolManager.getInstance().getCurrentProtocol());
							VVMSettings.saveSettings();
							VVMApp.getVVMApp().protocolSettingsChanged(0, null);
						}
						return true;
					}
				});
			} else {
				// The old value is read before overwriting. Its default is the new value, so if
				// the key was unset a later revert writes the new value back. For example, unset
				// VVM_AUTO_PLAY set to 1 reverts to 1.
				String oldValue = VVMSettings.get((String) updatedwValue.userData, updatedwValue.value.toString());
				
				VVMSettings.set((String) updatedwValue.userData, updatedwValue.value.toString());
				VVMSettings.saveSettings();
				
				// The app applies the change asynchronously. On status -1 the callback restores
				// the old value, saves, rebuilds the rows and, if the view is still active, pushes
				// them into the list.
				VVMApp.getVVMApp().settingsChangedNoWait(new VVMApp.RequestCallback() {
					@Override
					public void requestOnComplete(int status) {
						if (status == -1) {
							//revert changes to value
							VVMSettings.set((String) updatedwValue.userData, oldValue.toString());
							VVMSettings.saveSettings();
							items = loadPreferences();
							if (valuesList != null)
								valuesList.setValues(items);
						}
					}
				});
			}
		}
		return true;
	}

	/**
	 * set roaming choices
	 * 
	 * @return the available roaming choices
	 */
	private Choice[] setRoamingChoices() {
		// Each letter of the available-modes string becomes one choice. For example, "notac" gives
		// five choices, while "nx" gives one choice plus a log line for "x".
		Vector vec = new Vector();
		String options = VVMSettings.get("VVM_ROAMING_AVAILABLE_MODES", DEFAULT_ROAMING_OPTIONS);

		for (int i = 0; i < options.length(); ++i) {
			String roamingMode = options.substring(i, i + 1);
			String name = getRoamingName(roamingMode);
			// A null name marks an unknown letter, which is logged and skipped rather than shown.
			if (name != null)
				vec.addElement(new Choice(name, roamingMode));
			else
				FactoryLogger.getLogger().write("Unknown roaming mode '" + roamingMode + "'");
		}

		Choice[] retVal = new Choice[vec.size()];
		vec.copyInto(retVal);

		return retVal;
	}

	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		// Returning false leaves key handling to the framework.
		return false;
	}

	@Override
	public boolean onTouch(int touchEvent, int x, int y) {
		// Returning false leaves touch handling to the framework.
		return false;
	}

	/**
	 * Returns null for any letter outside "notac", which setRoamingChoices uses to skip that mode.
	 */
	private String getRoamingName(String mode) {
		// mode can be one of 'notac': n - normal, o - legacy (old), t - phone TUI, a - always ask, c - ask once
		return mode.equals("c") ? ResourceBundle.getString("TXT_ROAMING_ASK_ONCE") :
			mode.equals("a") ? ResourceBundle.getString("TXT_ROAMING_ALWASY_ASK") :
			mode.equals("n") ? ResourceBundle.getString("TXT_ROAMING_NORMAL") :
			mode.equals("o") ? ResourceBundle.getString("TXT_ROAMING_LEGACY") :
			mode.equals("t") ? ResourceBundle.getString("TXT_ROAMING_CALL_TUI") : null;
	}

	@Override
	public void onMenuOpened() {}

	@Override
	public void onMenuClosed() {}
	
	@Override
	public void onMenu(int menuId, Object context) {
		// The state is stored before every menu action so that leaving for help or editing can be
		// undone on return.
		listState = valuesList.storeState();
		
		switch (menuId) {
			case MENU_CHANGE:
				// The menu context is the selected row, handed to the list for editing.
				valuesList.editItem((InputItemWrapper)context);
				break;
				
			case MENU_HELP:
				TheApp.getAppBase().setView(UIDefines.VIEW_ID_HELP, "TXT_HELP_PREFERENCES");
				break;
				
			case MENU_BACK:
				// Clearing the state makes the next visit start fresh. The INBOX storage is then
				// synced, and the process exits when there is no previous view to return to.
				listState = null;
				VVMApp.getVVMApp().syncStorage(VVMStorageFactory.createStorage("INBOX"), 2);
				if (!TheApp.getAppBase().setPreviousView())
					TheApp.getAppBase().exitProcess();
		}
	}
}
