/*
 * Shows the top-level settings list and routes each selected row to a sub-view, dialog or app
 * request. onActivate builds the rows from a layout string in VVMSettings, dropping PIN and
 * language rows the current protocol does not support and the greetings row when the app has a
 * main view. The row ids are Integers that getItemIcon, getItemText and onMenu switch on.
 * Activation and deactivation run an optional protocol command, then changeActiveState asks the
 * app to change state and redraws the row. The list scroll state is stored on each command and
 * restored on the next activation until Back clears it.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

/** Settings View of the application
 * 
 */
public class SettingsView extends ViewBase implements ControlList.ItemRecognizer, ControlList.ListListener {

	private static final String	IMG_SOUNDS			= "sounds";
	private static final String	IMG_PREF			= "preferences";
	private static final String	IMG_PROTO_SETTINGS	= "protocol_settings";
	private static final String	IMG_ACTIVATE		= "on";
	private static final String	IMG_NOT_ACTIVATE	= "off";
	private static final String	IMG_TUI				= "language";
	private static final String	IMG_PIN				= "pin";
	private static final String	IMG_GREETINGS		= "greetings";

	/**
	 * Row ids stored as Integer items in the list; these are not positions, so rows keep their id
	 * even when others are left out.
	 */
	private static final int	ITEM_SOUNDS			= 0;
	private static final int	ITEM_PROTOCOL_SETTINGS = 1;
	private static final int	ITEM_ACTIVATE		= 2;
	private static final int	ITEM_PIN			= 3;
	private static final int	ITEM_LANGUAGE		= 4;
	private static final int	ITEM_PREF			= 5;
	private static final int	ITEM_GREETINGS		= 6;
	private static final int	ITEM_VTT			= 7;
	
	/**
	 * Each character of the layout string adds one row in order; unknown characters are skipped.
	 */
	private static final String VVM_SETTINGS_VIEW_LAYOUT = "VVM_SETTINGS_VIEW_LAYOUT";
	private static final String VVM_SETTINGS_VIEW_LAYOUT_DEFAULT = "sdaplrg";

	/**
	 * Decides whether Back is dimmed in getMenu; true unless onActivate receives Boolean false.
	 */
	private boolean				showBack;
	/**
	 * Local copy of the app's active state; the activation callbacks update it and getItemIcon and
	 * getItemText read it.
	 */
	private boolean				activated;
	private ControlList			settingsList;
	/**
	 * Survives deactivation so returning from a sub-view restores the list position; cleared only
	 * by Back.
	 */
	private Object				listState;
	/**
	 * Kept as a field because the dialog and request callbacks read it after onMenu has returned.
	 */
	Integer index;
	
	private static final int	MENU_OPEN			= 0;
	private static final int	MENU_BACK			= 1;
	private static final int	MENU_HELP			= 2;

	private MenuItemWrapper[]	menu				= {
			new MenuItemWrapper(4100, MENU_OPEN, ResourceBundle.getString("TXT_SELECT"), "ic_menu_view"),
			new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
			new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back") };

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.ViewBase#getControl()
	 */
	public ControlBase getControl() {

		return settingsList;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.ViewBase#getId()
	 */
	public int getId() {
		return UIDefines.VIEW_ID_SETTINGS;
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.ViewBase#onActivate(java.lang.Object)
	 */
	public void onActivate(Object params) {
		activated = VVMApp.getActiveState();

		// By default show back button
		showBack = true;

		if (params != null) {
			// A non-null params must be a Boolean, otherwise the cast fails.
			showBack = ((Boolean) params).booleanValue();
		}

		FactoryLogger.getLogger().write("Settings: onActivate");
		
		// Create settings list here (as it depends on the protocol)
		int type = VVMSettings.get("VVM_PROTOCOL", 0); 
		ProtocolManager.Protocol protocol = ProtocolManager.getInstance().getProtocolByType(type);
		// getProtocolByType must return a protocol here, since its custom commands are read
		// without a null check.
		int[] custom = protocol.getCustomCommands();
		boolean isPin = false;
		boolean isLang = false;
		int i;
		// Custom command 1 changes the PIN, 3 changes the language
		for(i = 0; i < custom.length; i++) {
			if (custom[i] == 1) {
				isPin = true;
			}
			if (custom[i] == 3) {
				isLang = true;
			}
		}

		//Creates a list of Integers ITEM_XXX which are included in the layout
		//Forms settingsList's items
		Vector items = new Vector();
		
		// For example the default "sdaplrg" gives sounds, protocol settings, activate, PIN,
		// language, preferences and greetings, minus PIN without custom command 1, language
		// without command 3, and greetings when a main view exists; VTT appears only if the stored
		// layout contains 'v'.
		String settingLayout = VVMSettings.get(VVM_SETTINGS_VIEW_LAYOUT, VVM_SETTINGS_VIEW_LAYOUT_DEFAULT);
		
		for (i = 0; i < settingLayout.length(); i++) {
			char ch = settingLayout.charAt(i);
			switch (ch) {
				
				case 's':
					items.addElement(new Integer(ITEM_SOUNDS));
					break;
				case 'd':
					items.addElement(new Integer(ITEM_PROTOCOL_SETTINGS));
					break;
				case 'a':
					items.addElement(new Integer(ITEM_ACTIVATE));
					break;
				case 'p':
					if (isPin) {items.addElement(new Integer(ITEM_PIN));}
					break;
				case 'l':
					if (isLang) {items.addElement(new Integer(ITEM_LANGUAGE));}
					break;
				case 'r':
					items.addElement(new Integer(ITEM_PREF));
					break;
				case 'g':
					// Add the greetings menu item only when 
					// the app. has no main view
					if (!VVMApp.hasMainView()) {
						items.addElement(new Integer(ITEM_GREETINGS));
					}
					break;
				case 'v':
					items.addElement(new Integer(ITEM_VTT));
					break;
				default:
					break;
			}
		}

		// A new control is created on every activation, because the rows depend on the protocol
		// and settings at that moment.
		settingsList = getUIManager().createControlList(ResourceBundle.getString("TXT_SETTINGS"), this, this);
		
		Integer[] itemsArray = new Integer[items.size()];
		items.copyInto(itemsArray);
				
		// A stored state is restored against the freshly built items, so a row that vanished in
		// between is simply absent.
		if (listState == null) {
			settingsList.setItems(itemsArray);
		} else {
			settingsList.restoreState(listState, itemsArray);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.ViewBase#onDeactivate()
	 */
	public void onDeactivate() {

		settingsList = null;
	}

	public int compare(Object first, Object second) {

		return 0;
	}

	public String getHeaderIcon(Object item, int iconId, boolean collapsed) {

		return null;
	}

	public String getHeaderText(Object item, int textId, boolean collapsed) {

		return null;
	}

	/**
	 * Only icon slot 0 has icons; any other iconId gives null, and the VTT row reuses the
	 * preferences image.
	 */
	public String getItemIcon(Object item, int iconId) {

		String result = null;
		// The activate row's icon follows the activated field, so it changes when updateItem
		// redraws the row.
		if (iconId == 0) {
			Integer i = (Integer) item;
			switch (i.intValue()) {
				case ITEM_SOUNDS:
					result = IMG_SOUNDS;
					break;
				case ITEM_PROTOCOL_SETTINGS:
					result = IMG_PROTO_SETTINGS;
					break;
				case ITEM_ACTIVATE:
					if (activated) {
						result = IMG_ACTIVATE;
					} else {
						result = IMG_NOT_ACTIVATE;
					}
					break;
				case ITEM_PIN:
					result = IMG_PIN;
					break;
				case ITEM_LANGUAGE:
					result = IMG_TUI;
					break;
				case ITEM_PREF:
					result = IMG_PREF;
					break;
				case ITEM_GREETINGS:
					result = IMG_GREETINGS;
					break;
				case ITEM_VTT:
					result = IMG_PREF;
					break;
			}
		}

		return result;
	}

	public String getItemText(Object item, int textId) {

		String result = null;
		// Only text slot 0 has text; other textIds give null and an unknown row id gives an empty
		// string.
		if (textId == 0) {
			Integer i = (Integer) item;
			switch (i.intValue()) {
				case ITEM_SOUNDS:
					result = ResourceBundle.getString("TXT_SETTINGS_SOUND");
					break;
				case ITEM_PROTOCOL_SETTINGS:
					result = ResourceBundle.getString("TXT_PROTOCOL_SETTING");
					break;
				case ITEM_ACTIVATE:
					if (activated) {
						result = ResourceBundle.getString("TXT_ACTIVATED");
					} else {
						result = ResourceBundle.getString("TXT_UNACTIVATED");
					}
					break;
				case ITEM_PIN:
					result = ResourceBundle.getString("TXT_CHANGE_PIN");
					break;
				case ITEM_LANGUAGE:
					result = ResourceBundle.getString("TXT_CHANGE_LANGUAGE");
					break;
				case ITEM_PREF:
					result = ResourceBundle.getString("TXT_PREFERENCES");
					break;
				case ITEM_GREETINGS:
					result = ResourceBundle.getString("TXT_GREETINGS");
					break;
				case ITEM_VTT:
					result = ResourceBundle.getString("TXT_VTT_PREFERENCES");
					break;
				default:
					result = "";
					break;
			}
		}

		return result;
	}

	public boolean needsHeaders() {

		return false;
	}

	public boolean needsSort() {

		return false;
	}

	public boolean sameHeader(Object first, Object second) {

		return false;
	}

	/**
	 * Rows match by int value, which lets updateItem find the activate row from a new Integer with
	 * the same id.
	 */
	public boolean sameItems(Object first, Object second) {

		return ((Integer) first).intValue() == ((Integer) second).intValue();
	}

	public void onListEntrySelected(ControlList.ListEntry entry) {

	}

	/* (non-Javadoc)
	 * @see com.lanretec.framework.ui.ViewBase#getMenu()
	 */
	public MenuItemWrapper[] getMenu(Object context) {
		resetMenu(menu, false, context != null);
		// Dim back button when it is not to be shown
		setMenuDimmed(menu, MENU_BACK, !showBack);
		return menu;
	}

	public boolean onKey(int keyEvent, int keyCode) {

		return false;
	}

	public void onMenuOpened() {

	}

	public void onMenuClosed() {

	}

	/** Handle commands
	 * @param id
	 */
	public void onMenu(int id, Object context) {

		// After onDeactivate settingsList is null and commands are ignored; otherwise the list
		// state is stored first so it can be restored when a sub-view returns here.
		if (settingsList != null) {
			listState = settingsList.storeState();
			switch (id) {
				case MENU_OPEN:
					ControlList.ListEntry listEntry = (ControlList.ListEntry) context;
					if (listEntry != null) {
						index = (Integer) listEntry.getItem();
						if (index.intValue() == ITEM_GREETINGS) {
							 // Greetings open when the network action is allowed, or when
							 // VVM_GREETING_NO_SYNC is 1 even without the network.
							 boolean greetingsNoSync = VVMSettings.get("VVM_GREETING_NO_SYNC", 0) == 1 ? true : false;
							//if in online mode -> try to sync greetings, otherwise check if "offline mode" is turned ON
							if (VVMApp.validateNetworkAction() || greetingsNoSync) {
								TheApp.getAppBase().setView(UIDefines.VIEW_ID_GREETINGS, new VVMApp.GreetingsViewParams());
							}
						} else if (index.intValue() == ITEM_SOUNDS) {
							// Show sounds view
							TheApp.getAppBase().setView(UIDefines.VIEW_ID_SOUNDS, null);
						} else if (index.intValue() == ITEM_PROTOCOL_SETTINGS) {
							// Show protocol settings view
							TheApp.getAppBase().setView(UIDefines.VIEW_ID_PROTO_SETTINGS, null);
						} else if (index.intValue() == ITEM_ACTIVATE) {
							// Deactivation asks for confirmation first; activation below runs
							// straight away.
							if (activated) {
								// Confirm deactivation
								DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_DEACTIVATE"),
										ResourceBundle.getString("TXT_DEACTIVATE_WARNING"),
										ResourceBundle.getString("TXT_CMDOK"),
										ResourceBundle.getString("TXT_CBACANCEL"));
								dialog.show(new DialogBase.DialogListener() {

									public boolean onResult(int result, Object userData) {
										// Only result 0 continues; any other result just closes
										// the dialog.
										if (result == 0) {
											int protocol = VVMSettings.get("VVM_PROTOCOL", 0);
											// The command is looked up per protocol; without one
											// the state changes locally and then through
											// changeActiveState.
											String cmd = VVMSettings.get("PROTO_DEACTIVATION_URL", null, protocol);
											// Deactivate immediately
											if (cmd == null) {
												activated = false;
												changeActiveState(index.intValue());
											} else {
												VVMApp.getVVMApp().processCommand(cmd, new VVMApp.RequestCallbackVector() {

													public void requestOnComplete(Vector response) {
														// Element 0 of the response is the result code, 0
														// meaning success; otherwise element 1 holds the
														// message shown to the user.
														Integer res = (Integer) response.elementAt(0);
														if (res.intValue() == 0) {
															activated = false;
															changeActiveState(index.intValue());
														} else {
															// Show the error
															DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(
																	ResourceBundle.getString("TXT_DEACTIVATE"), (String) response.elementAt(1),
																	ResourceBundle.getString("TXT_CMDOK"), null);
															dialog.show(new DialogBase.DialogListener() {

																public boolean onResult(int result, Object userData) {

																	return true;
																}
															});
														}
													}
												});
											}
										}

										return true;
									}
								});
							} else {
								// Same flow as deactivation, using the activation command and
								// setting activated to true on success.
								int protocol = VVMSettings.get("VVM_PROTOCOL", 0);
								String cmd = VVMSettings.get("PROTO_ACTIVATION_URL", null, protocol);
								// Activate immediately
								if (cmd == null) {
									activated = true;
									changeActiveState(index.intValue());
								} else {
									VVMApp.getVVMApp().processCommand(cmd, new VVMApp.RequestCallbackVector() {

										public void requestOnComplete(Vector response) {
											Integer res = (Integer) response.elementAt(0);
											if (res.intValue() == 0) {
												activated = true;
												changeActiveState(index.intValue());
											} else {
												// Show the error
												DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ACTIVATE"),
														(String) response.elementAt(1), ResourceBundle.getString("TXT_CMDOK"), null);
												dialog.show(new DialogBase.DialogListener() {

													public boolean onResult(int result, Object userData) {

														return true;
													}
												});
											}
										}
									});
								}
							}
						} else if (index.intValue() == ITEM_PIN) {
							// PIN and language changes start only when
							// VVMApp.validateNetworkAction returns true.
							if (VVMApp.validateNetworkAction()) {
								VVMApp.getVVMApp().changePINInteractive(null);
							}
						} else if (index.intValue() == ITEM_LANGUAGE) {
							if (VVMApp.validateNetworkAction()) {
								VVMApp.getVVMApp().changeLanguageInteractive(null, false);
							}
						} else if (index.intValue() == ITEM_PREF) {
							// Show preferences view
							TheApp.getAppBase().setView(UIDefines.VIEW_ID_PREFERENCES, null);
						} else if (index.intValue() == ITEM_VTT) {
							// Show VTT preferences view
							TheApp.getAppBase().setView(UIDefines.VIEW_ID_VTT_PREFERENCES, null);
						}
					}
					break;
				case MENU_BACK:
					// Clearing the state means the next visit starts from a fresh list position.
					listState = null;
					if (!TheApp.getAppBase().setPreviousView()) {
						// Exit if no more views
						TheApp.getAppBase().exitProcess();
					}
					break;
				case MENU_HELP:
					// The help view receives the resource key of the text to show.
					TheApp.getAppBase().setView(UIDefines.VIEW_ID_HELP, "TXT_HELP_SETTINGS");
					break;
			}
		}
	}

	public boolean onTouch(int touchEvent, int x, int y) {

		return false;
	}
	
	/**
	 * Redraws the row to show the new local state, then asks the app to change state only when the
	 * local value differs from the app's; itemIndex is a row id, not a position.
	 */
	private void changeActiveState(final int itemIndex) {
		if (settingsList != null) {
			settingsList.updateItem(new Integer(itemIndex));
		}
		if (activated != VVMApp.getActiveState()) {
			VVMApp.getVVMApp().changeActiveState(activated, new VVMApp.RequestCallback() {

				public void requestOnComplete(int response) {
					// The field is reread from the app whatever the response, and the row is
					// redrawn to match it.
					activated = VVMApp.getActiveState();
					// Update UI
					if (settingsList != null) {
						settingsList.updateItem(new Integer(itemIndex));
						if (response == 0) {
							// Only after a successful change and when
							// VVM_RESET_ADAPTER_ON_DEACTIVATE is 1 a dialog is shown whose single
							// button exits the process.
							if (VVMSettings.get("VVM_RESET_ADAPTER_ON_DEACTIVATE", 0) == 1) {
								// Ask to exit
								DialogBase dialog = FactoryUIManager.getUIManager().createQueryDialog(
										ResourceBundle.getString("TXT_DEACTIVATE"),
										ResourceBundle.getString("TXT_ADAPTER_RESET_MSG"),
										ResourceBundle.getString("TXT_CMDEXIT"), null);
								dialog.show(new DialogBase.DialogListener() {

									public boolean onResult(int result, Object userData) {
										// Exit
										VVMApp.getVVMApp().exitProcess();
										return true;
									}
								});
							}
						}
					}
				}
			});
		}
	}
}
