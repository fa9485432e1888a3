/*
 * Shows the numbered notification sounds and lets the user pick one. A pick plays the sound, is
 * saved as VVM_NOTIFICATION_ID, and is rolled back if the app's settings-changed request answers
 * -1. onActivate picks the control: a layout control when a "sounds_view" layout exists, otherwise
 * a plain list. For the layout control, onLayout later links its "list" item to a model over the
 * sounds array. Both paths mark a row with the "selected" image by comparing its index with
 * selectedId.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMSettings;

class SoundsView extends ViewBase
						implements ControlList.ListListener,
								   ControlLayout.LayoutListener {

	/**
	 * Menu ids that onMenu switches on.
	 */
	private static final int MENU_SELECT					 = 0;
	private static final int MENU_BACK						= 2;

	private ControlList	list;
	private ControlLayout  control;
	private LayoutListItem layoutList;

	private MediaManager mediaManager;

	private MenuItemWrapper[] menu = {
			new MenuItemWrapper(4100, MENU_SELECT,		 ResourceBundle.getString("TXT_SELECT"),  "ic_menu_mark"),
			new MenuItemWrapper(2,		  MENU_BACK,	   ResourceBundle.getString("TXT_CBABACK"),	   "ic_menu_revert")
	};


	/**
	 * Supplies the row text and icons for the plain list only.
	 */
	private ListRecognizer recognizer = new ListRecognizer();

	/**
	 * Read from the resource TXT_SOUNDS_NO on each activation. If it is missing or not a number,
	 * the previous value stays, which is 0 on first use and gives an empty list.
	 */
	private int numberOfSounds;
	private int selectedId;

	/**
	 * Holds Integer i at index i, so each item's value is also its index. sameItems compares by
	 * reference, so list updates must pass these same objects.
	 */
	private Integer[] sounds;


	/**
	 * Default constructor
	 */
	protected SoundsView() {
		mediaManager = FactoryMediaManager.getMediaManager();
	}


	public ControlBase getControl() {
		// Returns whichever control onActivate created.
		return (list != null) ? list : control;
	}

	public int getId(){
		return UIDefines.VIEW_ID_SOUNDS;
	}

	public void onActivate(Object params) {

		String strNo = ResourceBundle.getString("TXT_SOUNDS_NO");
		if (strNo != null){
			try {
				numberOfSounds = Integer.parseInt(strNo);
			} catch (Exception ex){
				// keep the current number of sounds
			}
		}

		// For example, TXT_SOUNDS_NO "3" gives sounds {0, 1, 2}.
		sounds = new Integer[numberOfSounds];
		for (int i=0; i<numberOfSounds; ++i)
			sounds[i] = new Integer(i);

		// Uses the stored selection, or TXT_SOUNDS_DEFAULT when none is stored. Integer.parseInt
		// throws NumberFormatException if the value is not a whole number.
		selectedId = Integer.parseInt(VVMSettings.get("VVM_NOTIFICATION_ID", ResourceBundle.getString("TXT_SOUNDS_DEFAULT")));

		if (LayoutItem.isLayoutExits("sounds_view")) {
			String title = ResourceBundle.getString("TXT_SOUNDS_SHORT_CAPTION");
			// An empty or missing sounds caption falls back to the application caption.
			if (title == null || title.length() == 0)
				title = ResourceBundle.getString("TXT_APP_SHORT_CAPTION");
			control = getUIManager().createControlLayout(title, "sounds_view", this);
			control.initControl();

		} else
			list = getUIManager().createControlList(ResourceBundle.getString("TXT_SETTINGS_SOUND"), this, recognizer);

		// Fills only the plain list. The layout list reads sounds through the model set in
		// onLayout.
		setSounds(sounds);
	}


	private void setSounds(Integer[] sounds){
		if (list != null)
			list.setItems(sounds);
	}

	/**
	 * Drops the controls and the sounds array. onActivate builds them again.
	 */
	public void onDeactivate() {
		list = null;
		sounds = null;
		control = null;
	}

	public MenuItemWrapper[] getMenu(Object context) {
		resetMenu(menu, false, context != null);
		return menu;
	}

	public void onMenuOpened() {
		//Void
	}

	public void onMenuClosed() {
		//Void
	}

	public void onMenu(int id, Object context) {
		switch (id) {
			case MENU_SELECT: {

				if (context != null) {
					// The context is the focused list entry, and its item is one of the Integers
					// from sounds.
					Integer index = (Integer)((ControlList.ListEntry)context).getItem();
					onSoundSelectionChanged(index);
				 }
				break;
			}
			case MENU_BACK: {
				// Stops any preview before leaving. If there is no previous view to return to, the
				// app exits.
				mediaManager.stopPlayer();

				if (VVMApp.getVVMApp().setPreviousView() == false)
					VVMApp.getVVMApp().exitProcess();

				break;
			}
		}
	}

	/**
	 * Plays the chosen sound, marks it, saves it, then tells the app about the settings change
	 * without waiting.
	 */
	final private void onSoundSelectionChanged(final Integer index){

		//play corresponding sound
		String soundFileName = CommonUtils.format(ResourceBundle.getString("TXT_SOUND_FILE_PATTERN"), new Object[] {index});

		// Stops the current preview so only the new sound plays.
		mediaManager.stopPlayer();

		// The speaker is switched on unless the system property vm.no_speaker is exactly "true".
		String noSpeaker = System.getProperty("vm.no_speaker");
		if (noSpeaker == null || noSpeaker.equals("true") == false)
			mediaManager.setSpeaker(true);

		mediaManager.startPlay(soundFileName, null, true);

		//set selected
		final int oldSelected = selectedId;
		// oldSelected keeps the prior index so the callback can restore it.
		selectedId = index.intValue();

		if (list != null)
			list.updateItem(sounds[selectedId]);
		else
			layoutList.refresh();


		// store the new selection
		VVMSettings.set("VVM_NOTIFICATION_ID", selectedId);
		VVMSettings.saveSettings();
		// The new value is already saved when this request starts. Response -1 restores the old
		// index in the view and in the settings; 0 and any other value keep the new choice. For
		// example, if 1 was stored and the user picks 2, a -1 answer sets selectedId back to 1 and
		// saves 1 again.
		VVMApp.getVVMApp().settingsChangedNoWait(new VVMApp.RequestCallback() {
			public void requestOnComplete(int response) {
				switch (response) {
					case 0:
					default: {
						break;
					}
					case -1: {
						selectedId = oldSelected;
						if (list != null)
							list.updateItem(sounds[selectedId]);
						else if (layoutList != null)
							layoutList.refresh();

						// restore the previous selection
						VVMSettings.set("VVM_NOTIFICATION_ID", selectedId);
						VVMSettings.saveSettings();
						break;
					}
				}
			}
		});

	}



	public boolean onKey(int keyEvent, int keyCode) {
		 return false;
	}

	public boolean onTouch(int touchEvent, int touchX, int touchY) {
		return false;
	}


	public void onListEntrySelected(ControlList.ListEntry entry){
	}

	public boolean onAction(String itemName, int actionEvent) {
		boolean retVal = false;

		 switch (actionEvent) {
			 case 4: {
				 if (itemName.equals("sounds")) {
					// Action event 4 on the "sounds" item uses the layout list's selected index as
					// the new sound.
					onSoundSelectionChanged(new Integer(layoutList.getSelectedIndex()));
					layoutList.refresh();
					retVal = true;
				 }
				 break;
			 }
		 }
		 return retVal;
	}

	public void onLayout() {
		if (control != null) {
			layoutList = (LayoutListItem)control.getContainer().findItem("list");
			if(null != layoutList) {
				layoutList.setModel(new LayoutItem.ListModel() {
					// One ListElement is reused for every row. getElementAt overwrites its images
					// and texts each time, so a caller must use it before asking for the next row.
					LayoutItem.ListElement tmp = new LayoutItem.ListElement(new String[2], new String[1]);
					public int getElementCount() {
						return (sounds != null ? sounds.length : 0);
					}
					public LayoutItem.ListElement getElementAt(int index) {
						tmp.images[0] = "list_item";
						tmp.images[1] = (index == selectedId) ? "selected" : "not_selected";
						// The text key is the index appended to TXT_SOUNDS_DEFAULT, so index 2
						// reads TXT_SOUNDS_DEFAULT2.
						tmp.texts[0] = ResourceBundle.getString(CommonUtils.format("TXT_SOUNDS_DEFAULT{0}", new Object[] {String.valueOf(index)}));
						return tmp;
					}
				});
				// Highlights the stored selection when the layout list first shows.
				layoutList.setSelectedIndex(selectedId);
			}
		}
	}


	/**
	 * Only text id 0 and icon id 0 yield values. The list has no headers and no sorting.
	 */
	private class ListRecognizer implements ControlList.ItemRecognizer {

		public String getItemText(Object item, int textId) {
			String retVal = null;

			switch (textId) {
				case 0						: {
					retVal = ResourceBundle.getString(CommonUtils.format("TXT_SOUNDS_DEFAULT{0}", new Object[] {item}));
					break;
				}
			}
			return retVal;
		}
		public boolean sameHeader(Object header1, Object header2) {
			return false;
		}
		public boolean sameItems(Object item1, Object item2) {
			// Reference equality works because every item is the same Integer object held in
			// sounds.
			return item1 == item2;
		}
		public boolean needsHeaders() {
			return false;
		}
		public boolean needsSort() {
			return false;
		}

		public String getHeaderIcon(Object item, int iconId, boolean collapsed) {
			return null;
		}

		public String getHeaderText(Object item, int textId, boolean collapsed) {
			return null;
		}

		public int compare(Object item1, Object item2) {
			return 0;
		}

		public String getItemIcon(Object object, int id) {
			String retVal = null;

			Integer i = (Integer)object;

			// The row whose value equals selectedId gets "selected"; every other row gets
			// "not_selected".
			if (i.intValue() == selectedId) {
				switch (id) {
					case 0		   : {
						retVal = "selected";
						break;
					}
				}
			} else {
				switch (id) {
					case 0		   : {
						retVal = "not_selected";
						break;
					}
				}

			}
			return retVal;
		}


	}




}
