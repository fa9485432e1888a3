/*
 * Shows and edits the settings of the currently selected voicemail protocol as a form of input
 * items. onActivate creates the values control and reload fills it: an optional protocol chooser,
 * then one input per protocol field, each tagged with its SettingsField through userData.
 * onValueChanged applies a protocol switch at once and rebuilds the form, but only queues field
 * edits in changeValues. Save writes the queued fields, notifies the app, and then leaves the view
 * on response 0 or rebuilds the form on -1.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

/**
 * ProtocolSettingsView
 */
public class ProtocolSettingsView extends ViewBase implements ControlValues.ValuesListener {

	/**
	 * Sync interval choices in seconds, used as the stored value of field type 17; for example the
	 * 30-minute choice stores 30 * 60 = 1800.
	 */
	public static final int INTERVAL_NONE = 0;
	public static final int INTERVAL_30SEC = 30;
	public static final int INTERVAL_MIN = 60;
	public static final int INTERVAL_2MIN = 120;
	public static final int INTERVAL_5MIN = 300;
	public static final int INTERVAL_30MIN = 30 * 60;

	/**
	 * protocolSettingValues
	 */
	private ControlValues              protocolSettingValues;

	/**
	 * The same array is reset and returned by every getMenu call; onMenu switches on the
	 * MENU_CHANGE and MENU_SAVE ids given here.
	 */
	private MenuItemWrapper[]          menu                = {
			new MenuItemWrapper(4100, MENU_CHANGE, ResourceBundle.getString("TXT_CHANGE"), "ic_menu_edit"),
			new MenuItemWrapper(2, MENU_SAVE, ResourceBundle.getString("TXT_CBASAVE"), "ic_menu_save") };
	public static final int     MENU_CHANGE         = 0;
	public static final int     MENU_SAVE           = 1;

	/**
	 * True once any value changed since the last reload; outside the wizard, Save with this false
	 * only leaves the view.
	 */
	private boolean             hasDataChange;

	private static final String VVM_SHOULD_SHOW_PROTOCOL_SELECTION = "VVM_SHOULD_SHOW_PROTOCOL_SELECTION";
	/**
	 * Items edited since the last reload; each reload replaces it with an empty Vector, so edits
	 * made before a protocol switch or a failed save are dropped.
	 */
	private Vector                     changeValues;
	/**
	 * Looked up in reload from the current protocol type; while it is null, buildValues lists no
	 * fields.
	 */
	private ProtocolManager.Protocol   protocol;
	/**
	 * Null when the view is opened without params, which every check treats the same as not coming
	 * from the wizard.
	 */
	ProtocolSettingsViewParams         params;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanretec.framework.ui.ViewBase#getControl()
	 */
	public ControlBase getControl() {
		return protocolSettingValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanretec.framework.ui.ViewBase#getId()
	 */
	public int getId() {
		return UIDefines.VIEW_ID_PROTO_SETTINGS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanretec.framework.ui.ViewBase#onActivate(java.lang.Object)
	 */
	public void onActivate(Object params) {
		// The control must exist before reload, because reload passes the built items to it; a
		// non-null params of any other type fails the cast.
		this.params = (ProtocolSettingsViewParams) params;
		protocolSettingValues = getUIManager().createControlValues(ResourceBundle.getString("TXT_PROTOCOL_SETTING"), this);
		reload();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanretec.framework.ui.ViewBase#onDeactivate()
	 */
	public void onDeactivate() {
		// changeValues is created by reload during onActivate, so deactivation must follow an
		// activation.
		changeValues.removeAllElements();
		changeValues = null;
		protocolSettingValues = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanretec.framework.ui.ViewBase#getMenu()
	 */
	public MenuItemWrapper[] getMenu(Object context) {
		// A non-null context means an item of the form is in focus.
		resetMenu(menu, false, context != null);
		return menu;
	}

	public void onMenuOpened() {
	}

	public void onMenuClosed() {
	}

	/**
	 * Handle commands
	 * 
	 * @param id
	 */
	public void onMenu(int id, Object context) {
		switch (id) {
			case MENU_CHANGE:
				// The context for this command is the focused input item, cast to
				// InputItemWrapper.
				protocolSettingValues.editItem((InputItemWrapper) context);
				break;
			case MENU_SAVE:
				// Save settings
				if (!hasDataChange && (params == null || !params.fromWizard)) {
					// Just exit
					if (!TheApp.getAppBase().setPreviousView()) {
						// Exit if no more views
						TheApp.getAppBase().exitProcess();
					}
					break;
				}

				// Only items carrying a SettingsField are written; an item edited twice is queued
				// twice and written twice with its latest value.
				int size = changeValues.size();
				for (int i = 0; i < size; i++) {
					final InputItemWrapper iw = (InputItemWrapper) changeValues.elementAt(i);
					if (iw.userData != null) {
						final ProtocolManager.SettingsField sf = (ProtocolManager.SettingsField) iw.userData;
						// The value may be a password, so only the setting is logged
						FactoryLogger.getLogger().write("Changing " + sf.getSettingRef());
						sf.saveValue(iw);
					}
				}

				// Bit 1 marks a save started from the wizard; otherwise flag stays 0.
				int flag = 0;
				if (params != null && params.fromWizard) {
					flag |= 1;
				}

				VVMApp.getVVMApp().protocolSettingsChanged(flag, new VVMApp.RequestCallback() {

					public void requestOnComplete(int response) {
						// Response 0 leaves the view unless in the wizard; -1 rebuilds the form
						// from stored values, which drops the queued edits; any other response
						// does nothing.
						switch (response) {
							case 0:
								if (params == null || !params.fromWizard) {
									if (!TheApp.getAppBase().setPreviousView()) {
										// Exit if no more views
										TheApp.getAppBase().exitProcess();
									}
								}
								break;
							case -1:
								// Uh-oh, something went wrong
								reload();
								break;
						}
					}
				});
				break;
		}
	}

	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}

	/**
	 * The protocol chooser is the only item built without userData, which is how it is told apart
	 * here.
	 */
	public boolean onValueChanged(InputItemWrapper value) {
		// User data is assigned while creating list of values
		if (value.userData == null) {
			// Protocol selection changed
			VVMSettings.set("VVM_PROTOCOL", ((Integer) value.value).intValue());
			VVMSettings.saveSettings();
			// Rebuild the list
			reload();
		} else {
			changeValues.addElement(value);
		}
		// Set after reload, which clears the flag, so a protocol switch still counts as a change
		// for Save.
		hasDataChange = true;

		return true;
	}

	/**
	 * Returns null when no protocol was found, even if the chooser item was built.
	 */
	private InputItemWrapper[] buildValues() {
		// Load settings first
		VVMSettings.loadSettings();

		InputItemWrapper[] retVal = null;
		Vector vecVal = new Vector();

		// Get protocol list
		if (VVMSettings.get(VVM_SHOULD_SHOW_PROTOCOL_SELECTION, 0) == 1) {
			ProtocolManager.Protocol[] protocols = ProtocolManager.getInstance().getProtocols();

			InputItemWrapper.Choice[] protocolsChoices = new InputItemWrapper.Choice[protocols.length];
			for (int i = 0; i < protocols.length; i++) {
				// Each choice carries the protocol type as an Integer, which onValueChanged reads
				// back from value.value.
				protocolsChoices[i] = new InputItemWrapper.Choice(protocols[i].getName(), new Integer(protocols[i].getType()));
			}

			InputItemWrapper iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_PROTOCOL"),
					protocolsChoices, new Integer(ProtocolManager.getInstance().getCurrentProtocol()));
			vecVal.addElement(iw);
		}

		if (protocol != null) {
			String val;
			int intVal;
			// Each known field type yields one labelled input; other types yield no item and get
			// no userData, and types 2 and 4 both use the server address label.
			int size = protocol.getFields().length;
			for (int i = 0; i < size; i++) {
				ProtocolManager.SettingsField sf = protocol.getFields()[i];
				InputItemWrapper iw = null;
				switch (sf.getFieldType()) {
					case 0:
						val = sf.getValue("");
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_USERNAME"), null, val);
						vecVal.addElement(iw);
						break;
					case 1:
						val = sf.getValue("");
						iw = new InputItemWrapper(4096, ResourceBundle.getString("TXT_PASSWORD"), null, val);
						vecVal.addElement(iw);
						break;
					case 2:
						val = sf.getValue("");
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_SERVERADDRESS"), null, val);
						vecVal.addElement(iw);
						break;
					case 3:
						// Ports are read as int with default 0 and shown as text, so an unset port
						// appears as "0".
						intVal = sf.getValue(0);
						iw = new InputItemWrapper(2, ResourceBundle.getString("TXT_SERVERPORT"), null,
								String.valueOf(intVal));
						vecVal.addElement(iw);
						break;
					case 4:
						val = sf.getValue("");
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_SERVERADDRESS"), null, val);
						vecVal.addElement(iw);
						break;
					case 5:
						val = sf.getValue("");
						iw = new InputItemWrapper(4, ResourceBundle.getString("TXT_SMSPHONENUMBER"), null, val);
						vecVal.addElement(iw);
						break;
					case 14:
						// Update APN
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_BB_APN"), null, sf.getValue(""));
						vecVal.addElement(iw);
						break;
					case 15:
						// Update APN username
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_BB_APN_USERNAME"), null, sf
								.getValue(""));
						vecVal.addElement(iw);
						break;
					case 16:
						// Update APN password
						iw = new InputItemWrapper(4096, ResourceBundle.getString("TXT_BB_APN_PASSWORD"), null, sf
								.getValue(""));
						vecVal.addElement(iw);
						break;
					case 17:
						// Only four of the interval constants are offered; a stored value that
						// matches none of them is still passed as the current value.
						InputItemWrapper.Choice[] items = new InputItemWrapper.Choice[] { new InputItemWrapper.Choice(ResourceBundle.getString("TXT_SYNCINTERVAL_NONE"), new Integer(INTERVAL_NONE)),
								new InputItemWrapper.Choice(ResourceBundle.getString("TXT_SYNCINTERVAL_30SEC"), new Integer(INTERVAL_30SEC)),
								new InputItemWrapper.Choice(ResourceBundle.getString("TXT_SYNCINTERVAL_5MIN"), new Integer(INTERVAL_5MIN)),
								new InputItemWrapper.Choice(ResourceBundle.getString("TXT_SYNCINTERVAL_30MIN"), new Integer(INTERVAL_30MIN)) };
						iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_SYNCINTERVAL"), items, new Integer(sf
								.getValue(INTERVAL_NONE)));
						vecVal.addElement(iw);
						break;
					case 26:
						val = sf.getValue("");
						iw = new InputItemWrapper(1, ResourceBundle.getString("TXT_SENDUSERNAME"), null, val);
						vecVal.addElement(iw);
						break;
					case 27:
						val = sf.getValue("");
						iw = new InputItemWrapper(4096, ResourceBundle.getString("TXT_SENDPASSWORD"), null, val);
						vecVal.addElement(iw);
						break;
					case 28:
						intVal = sf.getValue(0);
						iw = new InputItemWrapper(2, ResourceBundle.getString("TXT_SENDSERVERPORT"), null,
								String.valueOf(intVal));
						vecVal.addElement(iw);
						break;
				}
				// Assign field as user data to detect it correctly
				if (iw != null)
					iw.userData = sf;
			}
			// Convert to array
			retVal = new InputItemWrapper[vecVal.size()];
			vecVal.copyInto(retVal);
		}
		return retVal;
	}

	/**
	 * Clears pending edits and rebuilds the form for the current protocol; called on activation,
	 * after a protocol switch and after a failed save.
	 */
	private void reload() {
		hasDataChange = false;
		changeValues = new Vector();
		// Load protocol
		protocol = ProtocolManager.getInstance().getProtocolByType(ProtocolManager.getInstance().getCurrentProtocol());

		// Build fields
		InputItemWrapper[] items = buildValues();

		protocolSettingValues.setValues(items);
	}
	
	/**
	 * Its constructor is package-private, so only classes in this package can create it.
	 */
	public final static class ProtocolSettingsViewParams {
		boolean fromWizard;
		
		ProtocolSettingsViewParams(boolean fromWizard) {
			this.fromWizard = fromWizard;
		}
	}

}
