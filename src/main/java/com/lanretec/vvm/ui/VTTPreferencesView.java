/*
 * Builds the voice-to-text preferences as a list of choice items and saves each edit. A layout
 * string of letters sets which rows appear and in what order: 'l' language, 'c' crude language
 * filtering, 'g' guessing word. A second string sets which rows offer real choices; a fixed row
 * gets a single choice holding its current value. A changed value is saved at once under the key
 * kept in the item's userData, and then the app is told. A -1 answer reloads the settings and
 * shows the stored value again. listState keeps the list's position across edits and reactivation.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

public class VTTPreferencesView extends ViewBase implements
										 ControlValues.ValuesListener {


	private static final int MENU_CHANGE			 = 0;

	private static final int MENU_BACK			   = 1;

	private static final String VVM_VTT_PREFERENCES_VIEW_LAYOUT = "VVM_VTT_PREFERENCES_VIEW_LAYOUT";
	/**
	 * When this setting is unset, it defaults to the layout string, so every shown row can be
	 * changed.
	 */
	private static final String VVM_VVT_CHANGEABLES = "VVM_VVT_CHANGEABLES";
	private static final String VVM_VTT_PREFERENCES_VIEW_LAYOUT_DEFAULT = "lcg"; //l - language, c - crude language, g - guessing word

	private static final String VVM_VTT_LANGUAGE_DEFAULT = "en";

	private ControlValues valuesList;
	private InputItemWrapper[] items;
	/**
	 * Saved before each menu action and each value change, and restored on the next activation.
	 * Back clears it, so leaving the view starts fresh next time.
	 */
	private Object listState;

	public ControlBase getControl() {
		return valuesList;
	}

	public int getId() {
		return UIDefines.VIEW_ID_VTT_PREFERENCES;
	}

	//c - crude language
	//l - language
	//g - guessing word

	private MenuItemWrapper[] menu = {
			new MenuItemWrapper(4100,	  MENU_CHANGE,	   ResourceBundle.getString("TXT_CHANGE"),	  null),
			new MenuItemWrapper(2,		  MENU_BACK,	   ResourceBundle.getString("TXT_CBABACK"),	   "ic_menu_back"),
	};


	public void onActivate(Object params) {

		// Items are rebuilt from the settings on each activation, so they show the latest stored
		// values.
		items = loadVTTPreferences();

		valuesList = getUIManager().createControlValues(ResourceBundle.getString("TXT_VTT_PREFERENCES"), this);

		if (listState == null)
			valuesList.setValues(items);
		else
			valuesList.restoreState(listState, items);


	}

/*
	Если какая-то из настроек не доступная отображается как choice поля
имеющее один единственный выбор, например, если language tag и guessing word
переданы, а crude отключенный то отобразить следующее
										Language							 (en - English)
										Crude Language Filtering			  Remove
										Guessing Word						 Default
*/

	private InputItemWrapper[] loadVTTPreferences(){

		Vector vecVal = new Vector();


		String prefLayout = VVMSettings.get(VVM_VTT_PREFERENCES_VIEW_LAYOUT, VVM_VTT_PREFERENCES_VIEW_LAYOUT_DEFAULT);
		String changeables =  VVMSettings.get(VVM_VVT_CHANGEABLES, prefLayout);


		// Letters other than l, c and g are skipped, and a repeated letter adds its row again. For
		// example, layout "lg" with changeables "g" gives a fixed language row, a changeable
		// guessing-word row and no crude row.
		for (int i=0; i<prefLayout.length(); ++i){

			boolean changeable;
			if (changeables.indexOf(prefLayout.charAt(i)) >= 0)
				changeable = true;
			else
				changeable = false;


			switch (prefLayout.charAt(i)){

				case 'l':{

					String langPref = VVMSettings.get("VVM_VTT_LANGUAGE", VVM_VTT_LANGUAGE_DEFAULT);


					String available;
					// A fixed language, or one with no list of languages stored, offers only the
					// current language as its single choice.
					if (changeable)
						available = VVMSettings.get("VVM_VTT_LANGUAGES", langPref + "|" + langPref);
					else
						available = langPref + "|" + langPref;

					// The string holds comma-separated "code|name" entries. The default
					// langPref|langPref gives one choice named by its own code.
					InputItemWrapper.Choice[] languages = setLanguageChoices(available);

					// Type 8 marks a choice item, which is the bit onValueChanged tests. userData
					// names the setting key the edit is saved under.
					InputItemWrapper iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_VTT_LANGUAGE"), languages, langPref);
					iw.userData = "VVM_VTT_LANGUAGE";
					vecVal.addElement(iw);
					break;
				}


				case 'c':{
					int deflt = VVMSettings.get("VVM_VTT_CRUDE_LANGUAGE", 0);

					InputItemWrapper.Choice[] cl;
					if (changeable){
						 // Include stores 1 and Remove stores 0.
						 cl  = new InputItemWrapper.Choice[] {
								 new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VTT_CRUDE_LANGUAGE_INCLUDE"), new Integer(1)),
								 new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VTT_CRUDE_LANGUAGE_REMOVE"), new Integer(0)),
						 };
					}	else {
						 // A fixed row offers only its current value, labelled to match it.
						 cl  = new InputItemWrapper.Choice[] {
								 new InputItemWrapper.Choice(ResourceBundle.getString((deflt == 0) ? "TXT_VTT_CRUDE_LANGUAGE_REMOVE" : "TXT_VTT_CRUDE_LANGUAGE_INCLUDE"), new Integer(deflt)),
						 };

					}

					InputItemWrapper iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_VTT_CRUDE_LANGUAGE"), cl, new Integer(deflt));
					iw.userData = "VVM_VTT_CRUDE_LANGUAGE";
					vecVal.addElement(iw);
					break;
				}


				case 'g':{
					int deflt = VVMSettings.get("VVM_VTT_GUESSING_WORD", 0);

					InputItemWrapper.Choice[] g;
					if (changeable){
						// None stores 1 and Default stores 0.
						g = new InputItemWrapper.Choice[] {
								new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VTT_GUESSING_WORD_NONE"), new Integer(1)),
								new InputItemWrapper.Choice(ResourceBundle.getString("TXT_VTT_GUESSING_WORD_DEFAULT"), new Integer(0)),
								};
					} else {
						g  = new InputItemWrapper.Choice[] {
								new InputItemWrapper.Choice(ResourceBundle.getString((deflt == 0) ? "TXT_VTT_GUESSING_WORD_DEFAULT" : "TXT_VTT_GUESSING_WORD_NONE"), new Integer(deflt)),
								};

					}

					InputItemWrapper iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_VTT_GUESSING_WORD"), g, new Integer(deflt));
					iw.userData = "VVM_VTT_GUESSING_WORD";
					vecVal.addElement(iw);
					break;
				}

			}

		}
		// Also kept in the items field that onActivate passes to the list.
		items = new InputItemWrapper[vecVal.size()];
		vecVal.copyInto(items);

		return items;

	}

	public void onDeactivate() {
		valuesList = null;
	}

	public MenuItemWrapper[] getMenu(Object context) {
		resetMenu(menu, false, context != null);
		return menu;
	}

	public void onMenuOpened() {
		//void
	}

	public void onMenuClosed() {
		//void
	}

	public void onMenu(int id, Object context) {

		// The position is saved before any action, so the list reopens at the same row after an
		// edit.
		listState = valuesList.storeState();
		switch (id)	{
			case MENU_CHANGE: {
				InputItemWrapper item = (InputItemWrapper)context;
				// Opens the editor for the focused item. The new value comes back through
				// onValueChanged.
				valuesList.editItem(item);
				break;
			}
			case MENU_BACK: {
				listState = null;
				if (TheApp.getAppBase().setPreviousView() == false)
					TheApp.getAppBase().exitProcess();
				break;
			}
		}
	}

	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	public boolean onTouch(int touchEvent, int touchX, int touchY) {
		return false;
	}

	public boolean onValueChanged(final InputItemWrapper iw) {

		listState = valuesList.storeState();

		// store the new value
		VVMSettings.set((String)iw.userData, iw.value.toString());
		// Stores the value as a string; for example, choosing Remove stores "0" under
		// VVM_VTT_CRUDE_LANGUAGE.
		VVMSettings.saveSettings();

		VVMApp.getVVMApp().settingsChanged(new VVMApp.RequestCallback() {
			public void requestOnComplete(int response) {

				// Rereads the settings so any value the app changed while handling the request is
				// seen.
				VVMSettings.loadSettings();

				// The view may have been deactivated before the answer arrived.
				if (valuesList != null) {
					switch (response) {
						case 0:
						default: {
							break;
						}
						case -1: {

							// Reads the stored value, falling back to the value just set.
							String setExternally = VVMSettings.get((String)iw.userData, iw.value.toString());

							// Match the stored value against the choices
							if ((iw.type & 8) !=  0) {
								// Finds the choice whose value prints the same as the stored
								// string; for example, "1" selects the Integer(1) choice. If
								// nothing matches, iw.value stays as it is.
								for(int i = 0; iw.choices != null && i < iw.choices.length; i++) {
									if(iw.choices[i].value.toString().equals(setExternally)) {
										iw.value = iw.choices[i].value;
										break;
									}
								}
							}
							else{
								// Items that are not choices take the stored string directly.
								iw.value = setExternally;
							}

							valuesList.updateItem(iw);
							break;
						}
					}
				}
			}
		});

		// Always reports the change as handled.
		return true;
	}


	/**
	 * Splits on ',' and then on '|'. An entry with no '|' is logged and skipped, so the result may
	 * be empty.
	 */
	private InputItemWrapper.Choice[] setLanguageChoices(String availableLanguages) {
		Vector vec =  new Vector();
		String[] langs = CommonUtils.split(availableLanguages, ',');
		for (int i = 0; i < langs.length; i++) {
			String[] langPair = CommonUtils.split(langs[i], '|');
			String lang = langPair[0];
			String name = langPair.length > 1 ? langPair[1] : null;
			if (name != null) {
				vec.addElement(new InputItemWrapper.Choice(name, lang));
			} else {
				FactoryLogger.getLogger().write("Unknown language '" + lang + "'");
			}
		}

		InputItemWrapper.Choice[] retVal = new InputItemWrapper.Choice[vec.size()];
		vec.copyInto(retVal);
		return retVal;
	}


}
