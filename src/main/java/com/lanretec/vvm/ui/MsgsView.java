/*
 * Shows voicemail entries from the INBOX storage in a list grouped under date headers, with tabs
 * for inbox, saved and deleted entries (or two tab buttons when the layout has no tab list).
 * onActivate creates the helpers and the layout control, onLayout finds the layout items again and
 * restores list state, the selected tab, the fast action popup, the edit bar and the search bar,
 * and onDeactivate stores the list state and drops every item reference. A ListSorter fed by
 * fetchEntries supplies the rows, and engine and helper callbacks keep it in step through
 * handleEntryUpdate. Rows open a fast action popup that plays the attachment through the
 * MediaManager. They can also be checked in edit mode or filtered by a search, and a title-bar
 * drop-down switches the active greeting.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.ListSorter;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutAnimationItem;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MsgsView extends ViewBase implements ControlLayout.LayoutListener,
	VVMApp.EngineListener, ListSorter.SortRecognizer,
	MessageHelper.MessageHelperListener, MediaManager.MediaManagerListener,
	GreetingsHelper.GreetingsListener {
	private static final String LOG_TAG = "APP";

	/**
	 * Static, so every constructor call replaces the menu that all instances return from getMenu.
	 */
	private static MenuItemWrapper[] menu;

	/**
	 * Layout item references found again on each onLayout pass and set to null in onDeactivate;
	 * most methods assume onLayout has already run.
	 */
	ControlLayout control;
	LayoutListItem tabList;
	LayoutContainerItem toolbar;
	LayoutContainerItem titleBarControls;
	LayoutButtonItem refreshButton;
	LayoutAnimationItem refreshAnimation;
	LayoutListItem entriesList;
	LayoutContainerItem editBar;
	LayoutItem shadowScreen;
	LayoutTextItem searchResultText;
	LayoutItem searchResultBg;
	LayoutContainerItem searchBar;
	LayoutTextEditItem searchField;
	LayoutButtonItem playBut;
	LayoutButtonItem greetingsBut;
	LayoutListItem greetingsDropDownList;
	LayoutButtonItem clearSearchBut;

	/**
	 * Separately created layout appended to MainControl; when it is null, the search bar lives
	 * inside the main layout and opening or closing it moves the entries list.
	 */
	private LayoutContainerItem searchBarContainer;

	/**
	 * Used only when the layout has no "tabs" list; holds the inbox and saved buttons in that
	 * order.
	 */
	Vector tabButtons;

	/**
	 * listState and storedListType carry the scroll state and tab across onDeactivate and
	 * re-layout; onLayout applies them once.
	 */
	Object listState;
	int storedListType = 0; // inbox

	/**
	 * Entry shown in the fast action popup; when still set at the next onLayout the popup is
	 * rebuilt and reopened for it.
	 */
	VVMEntry fastActionEntry;
	boolean isAllowFastPopup = true;

	ListSorter sorter;
	MediaManager mediaManager;
	/**
	 * Maps Integer entry id to the checked VVMEntry in edit mode; recreated in onActivate and null
	 * after onDeactivate.
	 */
	Hashtable checkedElements;
	/**
	 * Tells MENU_PLAY whether to resume the current playback or start a new one.
	 */
	boolean isPlayStarted;

	SCTimer timer;

	MessageHelper messageHelper;
	GreetingsHelper greetingsHelper;
	/**
	 * Greetings shown in the title-bar drop-down, refilled by setupGreetings after entries that
	 * have no attachment are dropped.
	 */
	Vector greetings;
	boolean useGreetings;

	private static final String ICON_HEADER_BACK = "bg_date",
		ICON_HEADER_COLLAPSED = "header_close",
		ICON_HEADER_EXPANDED = "header_open",
		ICON_HEADER_EXTRA_COLLAPSED = "header_extra_closed",
		ICON_HEADER_EXTRA_EXPANDED = "header_extra_opened",
		ICON_UNREAD_FRAME = "unread_frame",
		ICON_VOICEMAIL_UNREAD = "voicemail_unread",
		ICON_VOICEMAIL_READ = "voicemail_read",
		ICON_CONTACT_MASK = "inbox_contact",
		ICON_UNKNOWN_CONTACT = "inbox_unknown_contact",
		ICON_READ_MSG_BACK = "bg_message_read",
		ICON_UNREAD_MSG_BACK = "bg_message_unread",
		ICON_OPENED_HEADER_BACK = "bg_header_opened";

	private static final String SEARCH_BAR_ID = "search_bar";

	/**
	 * Also the row positions in the tab list model, so the tab list's selected index is used
	 * directly as the list type.
	 */
	private static final int LIST_INBOX = 0, LIST_SAVED = 1, LIST_DELETED = 2;

	int tabButtonsIndex = 0;

	private static final int MENU_EDIT = 1, MENU_SEARCH = 2, MENU_SETTINGS = 3,
		MENU_HELP = 4, MENU_ABOUT = 5, MENU_EXIT = 6, MENU_SOUNDS = 7,
		MENU_MULTI_SAVE = 8, MENU_MULTI_DELETE = 9, MENU_EDIT_BACK = 10,
		MENU_DELETE = 11, MENU_SAVE = 12, MENU_CALLBACK = 13,
		MENU_REPLY = 14, MENU_PLAY = 15, MENU_PAUSE = 16, MENU_REFRESH = 17,
		MENU_GREETINGS = 18;

	/**
	 * The position in this array, not the MENU_ id, is what the VVM_MSGS_MENU_SORT setting refers
	 * to; ids not listed here reach onMenu only through onAction.
	 */
	private MenuItemWrapper[] full_menu = { new MenuItemWrapper(1,
			MENU_EDIT, ResourceBundle.getString("TXT_CMDEDIT"), "ic_menu_edit"),
		new MenuItemWrapper(1, MENU_SEARCH, ResourceBundle
			.getString("TXT_CMDSEARCH"), "ic_menu_search"),
		new MenuItemWrapper(1, MENU_SETTINGS, ResourceBundle
			.getString("TXT_CMDSETTINGS"), "ic_menu_preferences"),
		new MenuItemWrapper(65, MENU_HELP,
			ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
		new MenuItemWrapper(1, MENU_ABOUT, ResourceBundle
			.getString("TXT_CMD_ABOUT"), "ic_menu_info_details"),
		new MenuItemWrapper(8, MENU_EXIT, ResourceBundle
			.getString("TXT_EXIT"), "ic_menu_revert"),
		new MenuItemWrapper(1, MENU_SOUNDS, ResourceBundle
			.getString("TXT_SETTINGS_SOUND"), "ic_menu_sounds"),
		new MenuItemWrapper(1, MENU_GREETINGS, ResourceBundle
			.getString("TXT_GREETINGS"), "ic_menu_greetings"),
		new MenuItemWrapper(1, MENU_MULTI_SAVE, ResourceBundle
			.getString("TXT_CMDSAVE"), "ic_lock_lock"),
		new MenuItemWrapper(1, MENU_MULTI_DELETE, ResourceBundle
			.getString("TXT_CMDDELETE"), "ic_menu_delete"),
		new MenuItemWrapper(1, MENU_EDIT_BACK, ResourceBundle
			.getString("TXT_CMDBACK"), "ic_menu_backward") };

	private boolean isDefaultMenu;
	private final static String VVM_MSGS_MENU_SORT = "VVM_MSGS_MENU_SORT";
	/**
	 * Picks the first six wrappers, from edit through exit; isDefaultMenu is true only when the
	 * setting equals this text exactly.
	 */
	private final static String VVM_MSGS_MENU_SORT_ORDER = "0,1,2,3,4,5";

	/**
	 * Builds the menu from the comma-separated positions in the setting; with "7,1" the menu holds
	 * the greetings item and then search, and a position at or past the array length takes
	 * full_menu[i] for that slot instead.
	 */
	public MsgsView() {
		String menuSort = VVMSettings.get(VVM_MSGS_MENU_SORT,
			VVM_MSGS_MENU_SORT_ORDER);
		isDefaultMenu = menuSort.equals(VVM_MSGS_MENU_SORT_ORDER);
		String[] menuOrder = CommonUtils.split(menuSort, ',');
		menu = new MenuItemWrapper[menuOrder.length];
		for (int i = 0, j = 0; i < full_menu.length && i < menuOrder.length; i++) {
			int index = Integer.parseInt(menuOrder[i]);
			if (index < full_menu.length) {
				menu[j++] = full_menu[index];
			} else {
				menu[j++] = full_menu[i];
			}
		}
	}

	/*
	 * SORT RECOGNIZER
	 */
	public int compare(Object o1, Object o2) {
		// Newest first: with DATE values 100 for o1 and 200 for o2, ret is 100 and 1 is returned,
		// so the older o1 sorts after o2; a missing DATE counts as 0 and a null argument gives 0.
		if (o1 != null && o2 != null) {
			VVMEntry e1 = (VVMEntry) o1;
			VVMEntry e2 = (VVMEntry) o2;

			long d1 = e1.getValue("DATE", 0L);
			long d2 = e2.getValue("DATE", 0L);

			long ret = d2 - d1;

			if (ret > 0)
				return 1;
			else if (ret < 0)
				return -1;
		}
		return 0;
	}

	/**
	 * Header key is the same display date string that sameHeader compares, so rows sharing a
	 * display date fall under one header; a null item gives a null key.
	 */
	public String getHeaderId(Object item) {
		String displayDate = null;
		if (item != null) {
			VVMEntry entry = (VVMEntry) item;
			displayDate = messageHelper.getDisplayDate(entry, true, true);
		}
		return displayDate;
	}

	/**
	 * Closes the popup first, which also stops playback and clears fastActionEntry, before the
	 * list is redrawn with the changed data.
	 */
	public void notifyDataSetChanged() {
		if (entriesList != null) {
			closeFastActionPopup();

			entriesList.refresh();
		}
	}

	/**
	 * Two entries are under the same header when their display dates are equal strings; a null on
	 * either side counts as the same.
	 */
	public boolean sameHeader(Object o1, Object o2) {
		boolean same = true;
		if (o1 != null && o2 != null) {
			VVMEntry e1 = (VVMEntry) o1;
			VVMEntry e2 = (VVMEntry) o2;

			String date1 = messageHelper.getDisplayDate(e1, true, true);
			String date2 = messageHelper.getDisplayDate(e2, true, true);

			same = date1.equals(date2);
		}
		return same;
	}

	/**
	 * Matches on id alone, so a stub entry carrying only an id, as built in entryDeleted, equals
	 * the stored entry.
	 */
	public boolean sameItems(Object o1, Object o2) {
		return ((VVMEntry) o1).getId() == ((VVMEntry) o2).getId();
	}

	/*
	 * ViewBase
	 */
	public int getId() {
		return UIDefines.VIEW_ID_INBOX;
	}

	public ControlBase getControl() {
		return control;
	}

	/**
	 * While a search is active the tab is ignored and every entry is fetched (mask 0), so the
	 * search runs across all lists. Otherwise the masks follow isEntryInList, where 0x200 marks
	 * deleted and 0x80 marks saved; with no tab selected (-1) the result is null.
	 */
	private VVMEntry[] fetchEntries() {
		VVMEntry[] entriesExcluding;
		if (searchBarContainer != null && isSearching) {
			entriesExcluding = messageHelper.getEntriesExcluding(0);
		} else {
			switch (getTabSelecetedIndex()) {
				case LIST_INBOX:
					entriesExcluding = messageHelper
						.getEntriesExcluding(0x200 | 0x80);
					break;
				case LIST_SAVED:
					entriesExcluding = messageHelper
						.getEntriesHaving(0x80);
					break;
				case LIST_DELETED:
					entriesExcluding = messageHelper
						.getEntries(0x200, 0x80);
					break;
				default:
					entriesExcluding = null;
					break;
			}
		}
		return entriesExcluding;
	}

	/**
	 * Prefers the tab list, then the tab buttons; gives -1 before the first layout and after
	 * onDeactivate, when neither exists.
	 */
	private int getTabSelecetedIndex() {
		return tabList != null ? tabList.getSelectedIndex()
			: (tabButtons == null ? -1 : tabButtonsIndex);
	}

	/**
	 * Creates the per-activation objects; checkedElements must be recreated here because
	 * onDeactivate sets it to null. The control receives this view as its layout listener.
	 */
	public void onActivate(Object params) {
		isAllowFastPopup = VVMSettings.get("VVM_DONT_USE_FAST_POPUP",
			0) == 0;
		messageHelper = new MessageHelper("INBOX");
		mediaManager = FactoryMediaManager.getMediaManager();		
		checkedElements = new Hashtable();
		useGreetings = VVMSettings.get("VVM_USE_GREETINGS", 1) == 1;
		control = getUIManager().createControlLayout(
			ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), "msgs_view",
			this);
		control.initControl();
	}

	/**
	 * Rebuilds every item reference from the current layout, so anything the old items held (list
	 * position, tab, edit bar state, search text) is read out first and applied to the new items.
	 */
	public void onLayout() {
		if (entriesList != null) {
			// Captured before entriesList is reassigned below; restored after the new model is
			// set.
			listState = entriesList.storeState();
			storedListType = getTabSelecetedIndex();
		}

		boolean editBarOpened = false;
		if (editBar != null) {
			editBarOpened = editBar.getVisible();
		}
		// Falls back to the last searched text when there is no search field yet, as after
		// onDeactivate.
		String searchText = searchBarText;
		if (searchField != null) {
			searchText = searchField.getText();
		}
		titleBarControls = (LayoutContainerItem) getUIManager()
			.findGlobalLayoutItem("title_bar_controls");
		if (titleBarControls != null) {
			// Removing the added items drops the old greetings button, so greetingsBut is cleared
			// to make setupGreetings add and wire a new one.
			titleBarControls.removeAllAddedItems();
			if (useGreetings) {
				if (greetingsHelper == null) {
					greetingsHelper = new GreetingsHelper(this, false);
				}
				greetingsBut = null;

				setupGreetings();

				titleBarControls.getItem().parent().layoutItems();
			}
		}

		tabList = (LayoutListItem) control.getContainer().findItem("tabs");
		if (tabList != null) {
			// Three tabs, each with a regular and a selected image and a label, in LIST_INBOX,
			// LIST_SAVED, LIST_DELETED order.
			tabList.setModel(new LayoutItem.ListModel() {
				LayoutItem.ListElement[] elements = {
					new LayoutItem.ListElement(new String[] { "inbox_reg", "inbox_sel" },
						new String[] { ResourceBundle
							.getString("TXT_TAB_SERVERMSGS") }),
					new LayoutItem.ListElement(new String[] { "saved_reg", "saved_sel" },
						new String[] { ResourceBundle
							.getString("TXT_TAB_SAVEDMSGS") }),
					new LayoutItem.ListElement(
						new String[] { "deleted_reg", "deleted_sel" },
						new String[] { ResourceBundle
							.getString("TXT_TAB_TRASH") }) };

				public int getElementCount() {
					return elements.length;
				}

				public LayoutItem.ListElement getElementAt(int pos) {
					return elements[pos];
				}
			});
			tabList.setSelectedIndex(storedListType);
		} else {
			// Fallback with only the inbox and saved buttons, so only list types 0 and 1 can be
			// selected this way.
			tabButtons = new Vector();
			LayoutButtonItem btn = (LayoutButtonItem) control.getContainer()
				.findItem("tab_button0");
			btn.setLabel(ResourceBundle.getString("TXT_TAB_SERVERMSGS"));
			btn.setOffLabel(ResourceBundle.getString("TXT_TAB_SERVERMSGS"));
			tabButtons.addElement(btn);
			LayoutButtonItem btn1 = (LayoutButtonItem) control.getContainer()
				.findItem("tab_button1");
			btn1.setLabel(ResourceBundle.getString("TXT_TAB_SAVEDMSGS"));
			btn1.setOffLabel(ResourceBundle.getString("TXT_TAB_SAVEDMSGS"));
			tabButtons.addElement(btn1);
			updateTabButtons(storedListType);
		}

		entriesList = (LayoutListItem) control.getContainer().findItem(
			"entries");

		// The model reuses one ListElement (7 texts are written into an array of 8, 7 images, 3
		// buttons), so each row's contents are valid only until the next getElementAt call; count
		// is 0 until the sorter exists.
		entriesList.setModel(new LayoutItem.ListModel() {
			LayoutItem.ListElement tmp = new LayoutItem.ListElement(new String[7], new String[8],
				new String[3]);

			public int getElementCount() {
				return sorter != null ? sorter.getVisibleCount() : 0;
			}

			public LayoutItem.ListElement getElementAt(int index) {
				ListSorter.ListEntry le = sorter.getVisibleItemAt(index);
				VVMEntry entry = (VVMEntry) le.getItem();
				switch (le.getType()) {
					// Entry row: each text goes either to the unread slot or the read slot with
					// the other left empty, which gives unread entries their own styling.
					case 1:
						String contactPic = getContactPic(entry);
						boolean isChecked = checkedElements.get(new Integer(entry
							.getId())) != null;
						boolean isUnread = messageHelper.isUnread(entry);
						tmp.images[0] = isUnread ? ICON_UNREAD_MSG_BACK
							: ICON_READ_MSG_BACK;
						tmp.images[1] = contactPic;
						tmp.images[2] = isUnread ? ICON_UNREAD_FRAME : null;
						tmp.images[3] = getEntryIcon(entry);
						tmp.images[4] = null;
						tmp.images[5] = null;
						tmp.texts[0] = isUnread ? messageHelper
							.getDisplayName(entry) : "";
						tmp.texts[1] = isUnread ? "" : messageHelper
							.getDisplayName(entry);
						tmp.texts[2] = isUnread ? messageHelper
							.getDisplayDate(entry, false, true) : "";
						tmp.texts[3] = isUnread ? "" : messageHelper
							.getDisplayDate(entry, false, true);
						// A non-empty transcription in TEXT is shown in place of the helper's
						// display info.
						String info = entry
							.getValue("TEXT", (String) null);
						if ((info == null) || (info.length() == 0)) {
							info = messageHelper.getDisplayInfo(entry);
						}
						tmp.texts[4] = isUnread ? info : "";
						tmp.texts[5] = isUnread ? "" : info;
						tmp.texts[6] = null;
						tmp.texts[7] = null;
						tmp.images[5] = null;
						// In edit mode the row button is removed and a checkbox image shows
						// whether the id is in checkedElements.
						tmp.buttons[0] = isEditModeEnabled ? null : "";
						tmp.images[6] = !isEditModeEnabled ? null
							: (isChecked ? "check_box_full"
								: "check_box_empty");
						break;
					// Header row: clears the entry slots and shows the date in texts[6], repeating
					// it in texts[7] only when the header is expanded.
					case 2:
						tmp.images[0] = !le.getCollapsed() ? ICON_OPENED_HEADER_BACK
							: ICON_HEADER_BACK;
						tmp.images[1] = null;
						tmp.images[2] = null;
						tmp.images[3] = null;
						tmp.images[4] = !le.getCollapsed() ? ICON_HEADER_COLLAPSED
							: ICON_HEADER_EXPANDED;
						tmp.images[5] = !le.getCollapsed() ? ICON_HEADER_EXTRA_EXPANDED
							: ICON_HEADER_EXTRA_COLLAPSED;
						tmp.images[6] = null;

						tmp.texts[0] = null;
						tmp.texts[1] = null;
						tmp.texts[2] = null;
						tmp.texts[3] = null;
						tmp.texts[4] = null;
						tmp.texts[5] = null;
						tmp.texts[6] = messageHelper.getDisplayDate(entry,
							true, true);
						tmp.texts[7] = !le.getCollapsed() ? messageHelper
							.getDisplayDate(entry, true, true) : null;

						tmp.buttons[0] = null;
						tmp.buttons[1] = null;
						tmp.buttons[2] = null;
						break;
				}
				return tmp;
			}
		});

		// Applied once and cleared, so a later layout pass does not jump back to an old position.
		if (listState != null) {
			entriesList.restoreState(listState);
			listState = null;
		}

		// The index is computed now, while the sorter still holds the entry, and opening the popup
		// is handed to UtilsOS.runSerially.
		if (fastActionEntry != null) {
			// setup fast action popup
			final int fastActionEntryIndex = sorter
				.getIndexOfItem(fastActionEntry);
			setupFastActionPopup();
			UtilsOS.runSerially(new Runnable() {

				public void run() {
					entriesList.openPopup(fastActionEntryIndex);

				}
			});
		}

		toolbar = (LayoutContainerItem) control.getContainer().findItem(
			"toolbar");

		editBar = (LayoutContainerItem) control.getContainer().findItem(
			"edit_bar");

		// Removes any search bar container appended by an earlier pass so only one is attached to
		// MainControl.
		MainControl.getInstance().removeContainer(SEARCH_BAR_ID);

		searchBar = (LayoutContainerItem) control.getContainer().findItem(
			SEARCH_BAR_ID);

		// If the "search_bar" layout cannot be created, the search bar found in the main layout
		// above stays in use.
		try {
			searchBarContainer = LayoutItem
				.createLayout("search_bar", "search_bar");
			searchBarContainer.setListener(new LayoutItem.LayoutItemListener() {
				public boolean onAction(String action, int event) {
					return MsgsView.this.onAction(action, event);
				}
			});
			MainControl.getInstance().appendContainer(
				searchBarContainer.getContainer(), false);
			searchBar = (LayoutContainerItem) searchBarContainer
				.findItem(SEARCH_BAR_ID);
		} catch (Exception e) {
			FactoryLogger.getLogger().write("No search bar layout");
		}

		// Puts the saved search text into the new field so the search can be reopened with it
		// below.
		if (searchBar != null) {
			searchField = (LayoutTextEditItem) searchBar
				.findItem("search_field");
			searchField.setText(searchText);

			shadowScreen = searchBar.findItem("shadow_screen");

			searchResultText = (LayoutTextItem) searchBar
				.findItem("search_text");

			searchResultBg = searchBar.findItem("search_header_results");

			clearSearchBut = (LayoutButtonItem) searchBar
				.findItem("clear_search");

		}

		refreshAnimation = (LayoutAnimationItem) control.getContainer()
			.findItem("refresh_animation");
		refreshButton = (LayoutButtonItem) control.getContainer().findItem(
			"refresh_but");

		// Matches the refresh animation and empty-list text to whether an INBOX sync is running at
		// layout time.
		if (VVMApp.getVVMApp().isSynchronizing("INBOX")) {
			UtilsOS.runSerially(new Runnable() {
				public void run() {
					startRefreshAnimation();
				}
			});
			entriesList
				.setEmptyText(ResourceBundle
					.getString("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC"));
		} else {
			UtilsOS.runSerially(new Runnable() {
				public void run() {
					stopRefreshAnimation();
				}
			});
			entriesList.setEmptyText(ResourceBundle
				.getString("TXT_EMPTY_MSG_LIST_TEXT"));
		}

		// Created once per activation and kept across re-layouts, so its contents and collapsed
		// headers survive; onDeactivate sets it to null.
		if (sorter == null) {
			this.sorter = new ListSorter(this, true);
			this.sorter.setItems(fetchEntries());
		}
		VVMApp.getVVMApp().addListener("INBOX", this);

		// The edit bar wins over the search bar; any non-null search text, even an empty one,
		// reopens the search bar.
		if (editBarOpened) {
			openEditBar();
		} else if (searchText != null) {
			openSearchBar();
		}

		getUIManager().refreshMenu();
	}

	/**
	 * Records the list type and sets the chosen button to value false and state 2 and the other to
	 * true and 0; other list types only update tabButtonsIndex.
	 */
	private void updateTabButtons(int listType) {
		if (tabButtons != null) {
			tabButtonsIndex = listType;
			switch (listType) {
				case LIST_INBOX:
					LayoutButtonItem btn = (LayoutButtonItem) tabButtons
						.elementAt(0);
					btn.setValue(false);
					btn.setState(2);

					LayoutButtonItem btn1 = (LayoutButtonItem) tabButtons
						.elementAt(1);
					btn1.setValue(true);
					btn1.setState(0);
					break;
				case LIST_SAVED:
					btn = (LayoutButtonItem) tabButtons.elementAt(0);
					btn.setValue(true);
					btn.setState(0);

					btn1 = (LayoutButtonItem) tabButtons.elementAt(1);
					btn1.setValue(false);
					btn1.setState(2);
					break;
			}
		}
	}

	/**
	 * Refills the greeting list from storage and keeps only usable greetings. With greetings [type
	 * 0 without attachment, type 1 without attachment, type 2 with attachment and flag 2], the
	 * second is removed, the third moves to position 1, and activeIndex becomes 1.
	 */
	private void setupGreetings() {
		if (greetings == null) {
			greetings = new Vector();
		} else {
			greetings.removeAllElements();
		}

		greetingsHelper.appendStorageGreetings(greetings);
		
		int activeIndex = 0;
		// i advances only when an element is kept, since removal shifts the next element into
		// position i.
		for (int i = 0; i < greetings.size();) {
			VVMEntry greeting = (VVMEntry) greetings.elementAt(i);

			int type = greeting.getValue("GREETING_TYPE", 0);
			if ((greeting.getAttachmentId() == -1)
				&& (type != 0)) {
				// not set yet
				greetings.removeElementAt(i);
			} else {
				if ((greeting.getFlags() & 2) != 0) {
					activeIndex = i;
				}
				i++;
			}
		}

		// The button and its model are created once per layout pass; later calls only refresh the
		// list and the selection.
		if (greetingsBut == null) {
			greetingsBut = (LayoutButtonItem) titleBarControls.addItem(
				"greetings_but", "greetings_but");
			greetingsDropDownList = greetingsBut.getDropDownList();

			greetingsDropDownList.setModel(new LayoutItem.ListModel() {
				LayoutItem.ListElement tmp = new LayoutItem.ListElement(new String[1], null);

				public int getElementCount() {
					// One row more than the greetings: the last row is the entry that opens the
					// greeting editor; a null list gives 0 rows.
					return greetings != null ? greetings.size() + 1 : 0;
				}

				public LayoutItem.ListElement getElementAt(int pos) {
					if (pos < greetings.size()) {
						VVMEntry greeting = (VVMEntry) greetings
							.elementAt(pos);
						int type = greeting.getValue("GREETING_TYPE",
							0);
						tmp.images[0] = GreetingsEditView.GREETING_SMALL_ICONS[type];
					} else {
						tmp.images[0] = "greeting_edit";
					}
					return tmp;
				}

			});

			greetingsBut.setListener(new LayoutItem.LayoutItemListener() {
				public boolean onAction(String action, int event) {
					boolean handled = true;
					// On event 3 the selected row decides: the last row opens the greetings view,
					// any other activates that greeting and syncs it.
					if ((event == 3)
						&& action.equals("greetings_but")) {
						final int greetingSelection = greetingsDropDownList
							.getSelectedIndex();

						FactoryLogger.getLogger().write(
							"Selected greeting " + greetingSelection);

						if (greetingSelection == greetingsDropDownList
							.getModel().getElementCount() - 1) {
							// edit greeting list
							TheApp
								.getAppBase()
								.setView(
									3,
									new VVMApp.GreetingsViewParams());
						} else {
							// Kept so a failed sync can restore the previously active greeting.
							final VVMEntry[] prevActive = greetingsHelper
								.activeGreetings();

							// select greeting
							final VVMEntry greeting = (VVMEntry) greetings
								.elementAt(greetingSelection);
							greetingsHelper.activateGreeting(greeting);
							FactoryLogger.getLogger().write(2,
								LOG_TAG,
								"Active greeting changed to {0}",
								new Object[] { greeting });

							greetingsHelper.sync(false,
								new VVMApp.RequestCallback() {
									public void requestOnComplete(int result) {
										// A non-zero result undoes the change: the new greeting is
										// deactivated, the first previous one reactivated, and the
										// drop-down moved back to its position, or to 0 when none
										// was active.
										if (result != 0) {
											// revert
											greetingsHelper
												.deactivateGreeting(greeting);

											int index = 0;
											if (prevActive.length > 0) {
												greetingsHelper
													.activateGreeting(prevActive[0]);

												index = greetings
													.indexOf(prevActive[0]);
											}
											greetingsBut
												.setDropDownSelection(index);
										}
									}
								});
						}
					} else {
						handled = super.onAction(action, event);
					}
					return handled;
				}
			});

		}

		greetingsDropDownList.refresh();
		greetingsBut.setDropDownSelection(activeIndex);
	}

	/**
	 * Tears down in reverse of onActivate and onLayout: stops playback and closes the media
	 * manager, stores list state for the next onLayout, and releases the greetings helper. After
	 * this the sorter and all item references are null until the view is laid out again.
	 */
	public void onDeactivate() {
		if (greetingsBut != null) {
			titleBarControls.removeAllAddedItems();
			greetingsBut.closeDropDown();
		}

		MainControl.getInstance().removeContainer("search_bar");
		FactoryPhonebook.getPhonebook().cleanPictureCache();
		VVMApp.getVVMApp().removeListener("INBOX", this);
		isPlayStarted = false;
		
		checkedElements = null;
		
		mediaManager.stopPlayer();		
		mediaManager.removeListener(this);
		mediaManager.close();

		if (entriesList != null) {
			listState = entriesList.storeState();
			storedListType = getTabSelecetedIndex();
		}
		fastActionEntry = null;
		control = null;
		entriesList = null;
		toolbar = null;
		editBar = null;
		shadowScreen = null;
		searchResultText = null;
		searchResultBg = null;
		searchBar = null;
		searchField = null;
		clearSearchBut = null;
		refreshAnimation = null;
		refreshButton = null;
		tabList = null;
		greetingsBut = null;
		playBut = null;
		titleBarControls = null;
		if (greetingsHelper != null) {
			greetingsHelper.release();
			greetingsHelper = null;
		}
		greetings = null;
		greetingsDropDownList = null;
		sorter = null;
		if (timer != null) {
			timer.destroy();
			timer = null;
		}

		if (tabButtons != null) {
			tabButtons.removeAllElements();
			tabButtons = null;
		}
	}

	/**
	 * Dispatches first on the event code, then on the action name; event 2 handles buttons, 4 and
	 * 5 open the selected entry, and 3 handles tab and text changes.
	 */
	public boolean onAction(String action, int event) {
		FactoryLogger.getLogger().write(2, LOG_TAG,
			"onAction {0} {1}", new Object[] { action, new Integer(event) });
		switch (event) {
			case 2:
				if (action.equals("info")) {
					VVMApp.getVVMApp().showInfo();
					return true;
				}
				if (action.equals("tab_button0")) {
					updateTabButtons(0);
					onTabIndexChanged();
					return true;
				} else if (action.equals("tab_button1")) {
					updateTabButtons(1);
					onTabIndexChanged();
					return true;
				} else if (action.equals("fast_action")) {
					// With fast popups disabled by VVM_DONT_USE_FAST_POPUP, the entry is opened
					// directly.
					if (isAllowFastPopup) {
						openFastActionPopup();
					} else {
						onEntriesAction();
					}
					return true;
				} else if (action.equals("fast_action_close")) {
					closeFastActionPopup();
					return true;
				} else if (action.equals("check_off")
					|| action.equals("check_on")) {
					// Acts on the selected row; -1 means no row is selected and nothing is
					// toggled.
					int ind = entriesList.getSelectedIndex();
					if (ind >= 0) {
						VVMEntry entry = (VVMEntry) sorter.getVisibleItemAt(
							ind).getItem();

						Integer id = new Integer(entry.getId());

						if (action.equals("check_off")) {
							checkedElements.remove(id);
						} else {
							checkedElements.put(id, entry);
						}

						entriesList.refreshElement(ind);
					}
					return true;
				} else if (action.equals("delete_multiple")) {
					onMenu(MENU_MULTI_DELETE, null);
				} else if (action.equals("cancel_edit")) {
					closeEditBar();
				} else if (action.equals("delete")) {
					onMenu(MENU_DELETE, null);
				} else if (action.equals("save_multiple")) {
					onMenu(MENU_MULTI_SAVE, null);
				} else if (action.equals("save")) {
					onMenu(MENU_SAVE, null);
					return true;
				} else if (action.equals("callback")) {
					onMenu(MENU_CALLBACK, null);
					return true;
				} else if (action.equals("reply")) {
					onMenu(MENU_REPLY, null);
					return true;
				} else if (action.equals("play")) {
					if (playBut.getValue()) {
						onMenu(MENU_PAUSE, null);
					} else {
						onMenu(MENU_PLAY, null);
					}
					return true;
				} else if (action.equals("search_button")) {
					doSearch();
					return true;
				} else if (action.equals("close_search_header")) {
					closeSearchBar();
					return true;
				} else if (action.equals("clear_search")) {
					searchField.setText(null);
					if (clearSearchBut != null) {
						clearSearchBut.setVisible(false);
						clearSearchBut.redraw();
					}
					return true;
				} else if (action.equals("edit")) {
					onMenu(MENU_EDIT, null);
					return true;
				} else if (action.equals("search")) {
					onMenu(MENU_SEARCH, null);
					return true;
				} else if (action.equals("refresh")) {
					onMenu(MENU_REFRESH, null);
					return true;
				}				
				break;
			case 4:
			case 5:
				if (action.equals("entries")) {
					onEntriesAction();
					return true;
				}
				break;
			case 3:
				if (action.equals("tabs")) {
					onTabIndexChanged();
					return true;
				} else if (clearSearchBut != null
					&& action.equals("search_button")) {
					// Keeps the clear button visible only while the field holds text, redrawing
					// only when that changes.
					String searchText = searchField.getText();
					boolean hasText = searchText != null
						&& searchText.length() > 0;
					if (hasText != clearSearchBut.getVisible()) {
						clearSearchBut.setVisible(hasText);
						clearSearchBut.redraw();
					}
				}
				break;
		}
		return false;
	}

	/**
	 * Stores the field text and sets isSearching, so fetchEntries loads entries from all lists
	 * before the filter is applied. The filter is a case-insensitive substring match tried on the
	 * display name, then the phone number, then the transcription: "ann" becomes "ANN" and matches
	 * the name "Joanna".
	 */
	private void doSearch() {
		isSearching = true;
		searchBarText = searchField.getText();

		searchField.setFocused(false);

		if (shadowScreen != null) {
			shadowScreen.setVisible(false);
			shadowScreen.setEnabled(false);
			shadowScreen.redraw();
		}

		if (searchResultBg != null) {
			searchResultBg.setVisible(true);
			searchResultBg.redraw();
		}

		sorter.setItems(fetchEntries());
		sorter.setFilter(new ListSorter.Filter() {
			public boolean filter(Object item) {
				boolean filtered = true;
				String text = searchBarText.toUpperCase();

				VVMEntry entry = (VVMEntry) item;
				String name = messageHelper.getDisplayName(entry);
				if (name.toUpperCase().indexOf(text) >= 0) {
					// ok
				} else if (messageHelper.getPhoneNumber(entry).toUpperCase()
					.indexOf(text) >= 0) {
					// ok
				} else {
					name = entry.getValue("TEXT", (String) null);
					filtered = name != null
						&& name.toUpperCase().indexOf(text) >= 0;
				}
				return filtered;
			}
		});

		// Shows either the empty-list text or "<count> " followed by the found-messages text.
		if (searchResultText != null) {
			int count = sorter.getVisibleCount();
			if (count == 0) {
				searchResultText.setText(ResourceBundle
					.getString("TXT_EMPTY_MSG_LIST_TEXT"));
			} else {
				String resultsCount = String.valueOf(sorter.getVisibleCount());
				searchResultText.setText(resultsCount + " "
					+ ResourceBundle.getString("TXT_MESSAGES_FOUND"));
			}
		}

		getUIManager().refreshMenu();
	}
	/**
	 * Last searched text; kept across re-layout, and cleared only by closeSearchBar.
	 */
	private String searchBarText;
	boolean isSearching = false;

	/**
	 * A header row toggles collapse, and an entry row opens the message or, in edit mode, toggles
	 * its check.
	 */
	private void onEntriesAction() {
		int index = entriesList.getSelectedIndex();
		ListSorter.ListEntry le = sorter.getVisibleItemAt(index);
		if (le.getType() == 2) {
			sorter.setHeaderCollapsed(le, !le.getCollapsed());
		} else if (!isEditModeEnabled) {
			messageHelper.open((VVMEntry) le.getItem(), this);
		} else {
			VVMEntry entry = (VVMEntry) le.getItem();
			Integer id = new Integer(entry.getId());
			if (checkedElements.get(id) != null) {
				checkedElements.remove(id);
			} else {
				checkedElements.put(id, entry);
			}
			entriesList.refreshElement(index);
		}
		getUIManager().refreshMenu();
	}

	/**
	 * Resets the popup, edit mode and search before loading the new tab's entries and scrolling to
	 * the top.
	 */
	private void onTabIndexChanged() {
		closeFastActionPopup();
		closeEditBar();
		closeSearchBar();

		sorter.setItems(fetchEntries());
		getUIManager().refreshMenu();

		entriesList.setFirstVisible(0);
	}

	private void openFastActionPopup() {
		// Clearing the button makes setupFastActionPopup start the new popup with play value true.
		playBut = null;

		int index = entriesList.getSelectedIndex();
		if (index != -1) {
			ListSorter.ListEntry listEntry = sorter.getVisibleItemAt(index);
			fastActionEntry = (VVMEntry) listEntry.getItem();

			setupFastActionPopup();
			entriesList.openPopup();
		}
	}

	/**
	 * Fills the popup for fastActionEntry using the same read/unread slot scheme as the list rows.
	 * The transcription template is added only for non-empty TEXT, and the save, callback and
	 * reply buttons get their state from the helper's checks.
	 */
	private void setupFastActionPopup() {
		LayoutContainerItem fastActionPopup = entriesList.getPopup();

		boolean isUnread = messageHelper.isUnread(fastActionEntry);
		((LayoutImageItem) fastActionPopup.findItem("contact_picture"))
			.setImage(getContactPic(fastActionEntry));
		((LayoutImageItem) fastActionPopup.findItem("contact_picture_unread"))
			.setImage(isUnread ? ICON_UNREAD_FRAME : null);
		((LayoutImageItem) fastActionPopup.findItem("entry_icon"))
			.setImage(getEntryIcon(fastActionEntry));
		String title = messageHelper.getDisplayName(fastActionEntry);
		((LayoutTextItem) fastActionPopup.findItem("contact_title_unread"))
			.setText(isUnread ? title : "");
		((LayoutTextItem) fastActionPopup.findItem("contact_title_read"))
			.setText(isUnread ? "" : title);
		((LayoutTextItem) fastActionPopup.findItem("timestamp_unread"))
			.setText(isUnread ? messageHelper.getDisplayDate(fastActionEntry,
				false, true) : "");
		((LayoutTextItem) fastActionPopup.findItem("timestamp_read"))
			.setText(isUnread ? "" : messageHelper.getDisplayDate(
				fastActionEntry, false, true));
		((LayoutTextItem) fastActionPopup.findItem("info_unread"))
			.setText(isUnread ? messageHelper.getDisplayInfo(fastActionEntry)
				: "");
		((LayoutTextItem) fastActionPopup.findItem("info_read"))
			.setText(isUnread ? "" : messageHelper
				.getDisplayInfo(fastActionEntry));
		String vtt = fastActionEntry.getValue("TEXT", (String) null);
		LayoutContainerItem transContainer = (LayoutContainerItem) fastActionPopup
			.findItem("transcription_container");
		transContainer.removeAllAddedItems();
		if (vtt != null && vtt.length() > 0) {
			transContainer.addItem(isUnread ? "transcription_template_unread"
				: "transcription_template_read", null);
			((LayoutTextViewItem) transContainer.findItem("transcription"))
				.setText(vtt);
		}

		((LayoutButtonItem) fastActionPopup.findItem("save"))
			.setState(messageHelper.isSaved(fastActionEntry) ? 2
				: 0);

		((LayoutButtonItem) fastActionPopup.findItem("callback"))
			.setState(messageHelper.hasPhoneNumber(fastActionEntry) ? 0
				: 2);

		((LayoutButtonItem) fastActionPopup.findItem("reply"))
			.setState(messageHelper.canReply(fastActionEntry) ? 0
				: 2);

		// When the popup is set up again for the same entry, as startPlay does after marking it
		// read, the play button keeps its value; a fresh popup starts with true.
		boolean playState = true;
		if (playBut != null) {
			playState = playBut.getValue();
		}
		playBut = (LayoutButtonItem) entriesList.getPopup().findItem("play");
		playBut.setValue(playState);
	}

	/**
	 * Closing the popup always stops playback and forgets the entry, so tab changes, edit mode and
	 * data changes end any playback.
	 */
	private void closeFastActionPopup() {
		entriesList.closePopup();
		mediaManager.stopPlayer();		
		isPlayStarted = false;
		fastActionEntry = null;
	}

	/**
	 * closeEditBar runs first to clear old checks and the selection; the save button gets state 2
	 * on the saved tab and 0 elsewhere.
	 */
	private void openEditBar() {
		closeEditBar();
		closeFastActionPopup();

		if (editBar != null) {
			editBar.setVisible(true);
			editBar.setEnabled(true);

			LayoutButtonItem saveBut = (LayoutButtonItem) editBar
				.findItem("save_but");
			saveBut
				.setState(getTabSelecetedIndex() != LIST_SAVED ? 0
					: 2);

			toolbar.redraw();
		}
		isEditModeEnabled = true;

		entriesList.refresh();
		getUIManager().refreshMenu();
	}

	/**
	 * Without a separate container the entries list is moved below the search bar over 250 ms.
	 * With one, the container is laid out and the field takes focus only when there is no earlier
	 * text. Earlier text is searched again at once.
	 */
	private void openSearchBar() {
		closeSearchBar();
		closeFastActionPopup();

		searchBar.setVisible(true);
		searchBar.setEnabled(true);
		searchBar.redraw();

		if (shadowScreen != null) {
			shadowScreen.setVisible(true);
			shadowScreen.setEnabled(true);
			shadowScreen.redraw();
		}
		if (clearSearchBut != null) {
			clearSearchBut.setVisible(searchBarText != null
				&& searchBarText.length() > 0);
			clearSearchBut.redraw();
		}

		if (searchBarContainer == null) {
			MainControl.ItemContainer container = entriesList.getItem()
				.parent();

			MainControl.ItemContainer.HorizLayout horiz = container
				.newHorizLayout(5,
					"list_width", "list_width");

			MainControl.ItemContainer.VertLayout vert = container
				.newVertLayout(6,
					SEARCH_BAR_ID, "list_bottom");

			// move item
			container.moveItem("entries", horiz, vert, 0, 0, null, 250L);
		} else {
			// layout
			searchBarContainer.layoutItems();

			if (searchBarText == null || searchBarText.length() == 0) {
				// give focus to search field
				UtilsOS.runSerially(new Runnable() {
					public void run() {											
						searchField.setFocused(true);						
					}
				});
			}
		}
		getUIManager().refreshMenu();

		if (searchBarText != null && searchBarText.length() > 0) {
			doSearch();
		}
	}

	/**
	 * Checks, selection and edit mode are reset even when the bar is already hidden.
	 */
	private void closeEditBar() {
		if (editBar != null && editBar.getVisible()) {
			editBar.setVisible(false);
			editBar.setEnabled(false);
			editBar.setFocused(false);

			toolbar.redraw();
		}

		checkedElements.clear();

		entriesList.setSelectedIndex(-1);
		entriesList.refresh();
		isEditModeEnabled = false;
		getUIManager().refreshMenu();
	}

	/**
	 * Does nothing unless the bar is visible. The filter is removed and isSearching cleared before
	 * refetching, so the tab's own entries come back.
	 */
	private void closeSearchBar() {
		if (searchBar != null && searchBar.getVisible()) {
			// hide
			isSearching = false;

			searchBar.setEnabled(false);
			searchBar.setFocused(false);

			sorter.setFilter(null);
			sorter.setItems(fetchEntries());

			searchBarText = null;
			searchField.setText(null);

			// The list moves back over 250 ms and the bar is hidden by a timer after the same 250
			// ms, so it stays visible while the list moves.
			if (searchBarContainer == null) {
				MainControl.ItemContainer container = entriesList.getItem()
					.parent();

				MainControl.ItemContainer.HorizLayout horiz = container
					.newHorizLayout(5,
						"list_width", "list_width");

				MainControl.ItemContainer.VertLayout vert = container
					.newVertLayout(5,
						"list_top", "list_bottom");

				container.moveItem("entries", horiz, vert, 0, 0, null, 250L);

				// hide search bar layout
				SCTimer hideTimer = new SCTimer(new SCTimer.SCTimerListener() {
					public void scTimerOnTimer(Object arg0) {
						if (searchBar != null) {
							searchBar.setVisible(false);
							searchBar.redraw();
						}
					}
				});
				hideTimer.setTimer(250L);

				entriesList.redraw();
				control.getContainer().redraw();
			} else {
				searchBar.setVisible(false);
				searchBar.redraw();
			}

			if (searchResultBg != null) {
				searchResultBg.setVisible(false);
				searchResultBg.redraw();
			}

			getUIManager().refreshMenu();
		}
	}

	/**
	 * Full dimming is applied only for a custom menu order. For example, multi-save is dimmed
	 * outside edit mode, on the saved tab and while searching.
	 */
	public MenuItemWrapper[] getMenu(Object context) {
		setMenuDimmed(menu, MENU_EDIT, isEditModeEnabled);

		resetMenu(menu, false, false);

		if (!isDefaultMenu) {
			boolean noEntries = isNoEntries();

			setMenuDimmed(menu, MENU_EDIT, noEntries || isEditModeEnabled);
			setMenuDimmed(menu, MENU_SEARCH, noEntries || isEditModeEnabled
				|| (searchBar != null && searchBar.getVisible()));
			setMenuDimmed(menu, MENU_SETTINGS, isEditModeEnabled);
			setMenuDimmed(menu, MENU_HELP, isEditModeEnabled);
			setMenuDimmed(menu, MENU_ABOUT, isEditModeEnabled);
			setMenuDimmed(menu, MENU_SOUNDS, isEditModeEnabled
				|| (searchBar != null && searchBar.getVisible()));
			setMenuDimmed(menu, MENU_GREETINGS, !useGreetings
				|| isEditModeEnabled
				|| (searchBar != null && searchBar.getVisible()));
			setMenuDimmed(menu, MENU_MULTI_SAVE, !isEditModeEnabled
				|| getTabSelecetedIndex() == LIST_SAVED
				|| (searchBar != null && searchBar.getVisible()));
			setMenuDimmed(menu, MENU_MULTI_DELETE, !isEditModeEnabled);
			setMenuDimmed(menu, MENU_EDIT_BACK, !isEditModeEnabled);
		}
		return menu;
	}

	/**
	 * Counts visible rows, headers included; true before layout and after onDeactivate.
	 */
	private boolean isNoEntries() {
		return entriesList == null
			|| entriesList.getModel().getElementCount() == 0;
	}

	/**
	 * The target entry is the popup's entry when the popup is open, otherwise the selected row,
	 * otherwise null.
	 */
	public void onMenu(int id, Object context) {
		VVMEntry entry = null;
		if (entriesList.isPopupOpened()) {
			entry = fastActionEntry;
		} else {
			int index = entriesList.getSelectedIndex();
			if (index != -1) {
				entry = (VVMEntry) sorter.getVisibleItemAt(index).getItem();
			}
		}
		switch (id) {
			case MENU_EDIT:
				openEditBar();
				break;
			case MENU_SEARCH:
				if (!searchBar.getVisible()) {
					openSearchBar();
				} else {
					closeSearchBar();
				}
				break;
			case MENU_SETTINGS:
				TheApp.getAppBase().setView(UIDefines.VIEW_ID_SETTINGS, null);
				break;
			case MENU_HELP:
				// Help falls back from the info view to the help text view when its text is
				// non-empty, and then to the about box.
				if (LayoutItem.isLayoutExits("info_view"))
					TheApp.getAppBase()
						.setView(UIDefines.VIEW_ID_INFO, null);
				else if (ResourceBundle.getString("TXT_HELP_UNIFIED_INBOX")
					.length() > 0) {
						TheApp.getAppBase().setView(
							10,
							"TXT_HELP_UNIFIED_INBOX");
					} else
						VVMApp.getVVMApp().showAbout();
				break;
			case MENU_ABOUT:
				VVMApp.getVVMApp().showAbout();
				break;
			case MENU_EXIT:
			// Back and exit close one layer at a time: edit mode, search, popup, greetings
			// drop-down, and only then the previous view, exiting the process when there is none.
			case MENU_EDIT_BACK:
				if ((editBar != null && editBar.getVisible())
					|| isEditModeEnabled) {
					closeEditBar();
				} else if (searchBar != null && searchBar.getVisible()) {
					closeSearchBar();
				} else if (entriesList != null
					&& entriesList.isPopupOpened()) {
					closeFastActionPopup();
				} else if (greetingsBut != null
					&& greetingsBut.isDropDownOpened()) {
					greetingsBut.closeDropDown();
				} else {
					listState = null;
					if (!TheApp.getAppBase().setPreviousView()) {
						TheApp.getAppBase().exitProcess();
					}
				}
				break;
			case MENU_SOUNDS:
				TheApp.getAppBase().setView(UIDefines.VIEW_ID_SOUNDS, null);
				break;
			case MENU_MULTI_SAVE: {// save - saved/unsave

				// Toggles saving: on the saved tab checked entries are unsaved, elsewhere saved,
				// and handleEntryUpdate moves each into or out of the current list.
				Enumeration e = checkedElements.elements();
				while (e.hasMoreElements()) {
					entry = (VVMEntry) e.nextElement();
					messageHelper.setSaved(entry,
						getTabSelecetedIndex() != LIST_SAVED);
					handleEntryUpdate(entry);
				}
				checkedElements.clear();
				if ((isNoEntries() && editBar != null && editBar.getVisible())
					|| isEditModeEnabled) {
					closeEditBar();
				}
				break;
			}
			case MENU_MULTI_DELETE: {// delete
				if (checkedElements.size() > 0) {
					messageHelper.delete(checkedElements.elements(), this);
				}
				break;
			}
			case MENU_DELETE: {// delete
				if (entry != null) {
					messageHelper.delete(entry, this);
				}
				break;
			}
			case MENU_SAVE: {// save
				if (entry != null) {					
					messageHelper.setSaved(entry, true);					
					handleEntryUpdate(entry);
					checkedElements.clear();
				}
				if ((isNoEntries() && editBar != null && editBar.getVisible())
					|| isEditModeEnabled) {
					closeEditBar();
				}
				break;
			}
			case MENU_CALLBACK: {// callback
				if (entry != null)
					messageHelper.call(entry, this);
				break;
			}
			case MENU_REPLY:
				if (entry != null) {
					messageHelper.reply(entry, this);
				}
				break;
			case MENU_PLAY:
				if (isPlayStarted) {
					mediaManager.resumePlay();
				} else {
					play();
				}
				break;
			case MENU_PAUSE:
				if (isPlayStarted) {
					mediaManager.pausePlay();
				}
				break;
			// The animation started here is stopped by onEngineIdle once the engine goes idle.
			case MENU_REFRESH: {
				startRefreshAnimation();
				VVMApp.getVVMApp().syncStorage(messageHelper.getStorage());
				break;
			}
			case MENU_GREETINGS: {
				TheApp.getAppBase().setView(UIDefines.VIEW_ID_GREETINGS,
					new VVMApp.GreetingsViewParams());
			}
		}
	}

	/**
	 * Does nothing while the layout items are absent; also called from layout runnables and engine
	 * callbacks.
	 */
	public void startRefreshAnimation() {
		if (refreshAnimation != null) {
			refreshAnimation.setVisible(true);
			refreshAnimation.startAnimation();
			refreshButton.setState(2);
		}
	}

	public void stopRefreshAnimation() {
		if (refreshAnimation != null) {
			refreshAnimation.stopAnimation();
			refreshAnimation.setVisible(false);
			refreshButton.setState(0);
			refreshButton.redraw();
		}
	}

	public void onMenuClosed() {
	}

	public void onMenuOpened() {
	}
	boolean isEditModeEnabled = false;

	public boolean onKey(int key, int keyCode) {
		return false;
	}

	public boolean onTouch(int type, int x, int y) {
		return false;
	}

	private String getEntryIcon(VVMEntry entry) {
		return messageHelper.isUnread(entry) ? ICON_VOICEMAIL_UNREAD
			: ICON_VOICEMAIL_READ;
	}

	/**
	 * Uses the phonebook picture only when CONTACT_ID is set, joined with the mask icon by a
	 * comma: a picture "p12" becomes "p12,inbox_contact". Otherwise the unknown-contact icon is
	 * used.
	 */
	private String getContactPic(VVMEntry entry) {
		String contactPic = null;
		String contactId = entry.getValue("CONTACT_ID", (String) null);
		if (contactId != null) {
			String phone = entry.getValue("FROM_DISPLAY_NAME", "");
			contactPic = FactoryPhonebook.getPhonebook().getPicture(contactId,
				phone);
		}

		if (contactPic != null) {
			contactPic = new StringBuilder(String.valueOf(contactPic)).append(
				",").append(ICON_CONTACT_MASK).toString();
		} else {
			contactPic = ICON_UNKNOWN_CONTACT;
		}
		return contactPic;
	}

	/**
	 * Inbox takes entries with neither flag, saved takes any with 0x80, and deleted takes 0x200
	 * without 0x80; flags 0x280 fit the saved tab only. With no tab (-1) every entry counts as in
	 * the list.
	 */
	private boolean isEntryInList(VVMEntry entry) {
		boolean inList = true;
		boolean deleted = (entry.getFlags() & 0x200) != 0;
		boolean saved = (entry.getFlags() & 0x80) != 0;

		int listType = getTabSelecetedIndex();
		if ((listType == LIST_INBOX && (deleted || saved))
			|| (listType == LIST_SAVED && !saved)
			|| (listType == LIST_DELETED && (!deleted || saved))) {
			inList = false;
		}
		return inList;
	}

	/**
	 * Finds the entry by id across all sorter items, then adds, updates or removes it so the
	 * sorter matches isEntryInList for the current tab.
	 */
	private void handleEntryUpdate(VVMEntry entry) {
		if (sorter != null) {
			boolean hasInList = false;
			for (int i = 0; i < sorter.getCount(); i++) {
				ListSorter.ListEntry e = sorter.getItemAt(i);
				if (e != null) {
					if (((VVMEntry) e.getItem()).getId() == entry.getId()) {
						hasInList = true;
						break;
					}
				}
			}

			// process
			if (isEntryInList(entry)) {
				if (hasInList) {
					sorter.updateItem(entry);
				} else {
					sorter.addItem(entry);
				}
			} else {
				if (hasInList) {
					sorter.removeItem(entry);
				}
			}
		}
	}

	/**
	 * Adds the entry only if it belongs to the current tab. The menu is refreshed when the visible
	 * row count, headers included, reaches 2, such as a single entry under its date header.
	 */
	public void entryAdded(String aStorage, int token) {
		FactoryLogger.getLogger().write(3, LOG_TAG,
			"FolderView: entryAdded");

		VVMEntry entry = messageHelper.getEntry(token);
		if (entry != null && isEntryInList(entry)) {
			if (sorter != null) {
				sorter.addItem(entry);

				if (sorter.getVisibleCount() == 2) {
					getUIManager().refreshMenu();
				}
			}
		}
	}

	/**
	 * Only the id is known for a deleted entry, so a stub carrying that id is enough for removal.
	 */
	public void entryDeleted(String aStorage, int token) {
		FactoryLogger.getLogger().write(3, LOG_TAG,
			"FolderView: entryDeleted");

		VVMEntry entry = new VVMEntry();
		entry.setId(token);
		if (sorter != null) {
			sorter.removeItem(entry);
		}
	}

	public void entryUpdated(String aStorage, int token) {		
		FactoryLogger.getLogger().write(3, LOG_TAG,
			"FolderView: entryUpdated");
		
		VVMEntry entry = messageHelper.getEntry(token);
		if (entry != null) {
			handleEntryUpdate(entry);
		}
	}

	/**
	 * The animation starts only for an INBOX sync, but the empty-list text switches to the syncing
	 * text for any busy state.
	 */
	public void onEngineBusy() {
		if (VVMApp.getVVMApp().isSynchronizing("INBOX")) {
			startRefreshAnimation();
		}
		String txt = ResourceBundle
			.getString("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC");
		updateEmptyText(txt);
	}

	public void onEngineIdle() {
		stopRefreshAnimation();
		String txt = ResourceBundle.getString("TXT_EMPTY_MSG_LIST_TEXT");
		updateEmptyText(txt);
	}

	/**
	 * After a delete, the checks are cleared, edit mode is closed, and an active search is run
	 * again so its result count is current.
	 */
	public void helperOnEntryDeleted(VVMEntry entry) {
		FactoryLogger.getLogger().write(3, LOG_TAG,
			"FolderView: helperOnEntryDeleted");
		if (sorter != null) {
			sorter.removeItem(entry);
		}

		checkedElements.clear();
		if ((isNoEntries() && editBar != null && editBar.getVisible())
			|| isEditModeEnabled) {
			closeEditBar();
		}

		if (isSearching) {
			doSearch();
		}
	}

	public void helperOnEntryUpdated(VVMEntry entry) {
		FactoryLogger.getLogger().write(3, LOG_TAG,
			"FolderView: helperOnEntryUpdated");
		// Clears cached contact pictures so an updated entry's picture is fetched again.
		FactoryPhonebook.getPhonebook().cleanPictureCache();
		handleEntryUpdate(entry);
		checkedElements.clear();
	}

	/**
	 * State 2 only resets the play button. States 3, 4 and 10 also stop the player, detach this
	 * listener and clear isPlayStarted, so the next play starts afresh.
	 */
	public void playerUpdate(int state) {
		switch (state) {
			case 2:
				playBut.setValue(true);
				break;
			case 3:
			case 4:
			case 10:
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				playBut.setValue(true);
				isPlayStarted = false;
				break;
		}
	}

	/**
	 * A non-zero audio mode asks for confirmation first; choice 0 starts playback and any other
	 * choice resets the play button.
	 */
	private void play() {
		int audioMode = mediaManager.getMode();
		if (audioMode != 0) {
			DialogBase dialog = getUIManager().createQueryDialog(
				ResourceBundle.getString("TXT_SILENT_MODE"),
				ResourceBundle.getString("TXT_SILENT_MODE_QUERY"),
				ResourceBundle.getString("TXT_CMDYES"),
				ResourceBundle.getString("TXT_CMDNO"));

			dialog.show(new DialogBase.DialogListener() {
				public boolean onResult(int promptId, Object data) {
					if (promptId == 0) {
						startPlay();
					} else {
						playBut.setValue(true);
					}
					return true;
				}
			});
		} else {
			startPlay();
		}
	}

	/**
	 * Marks the entry listened and, if unread, read, rebuilding the popup to show the read style.
	 * It then streams the attachment from INBOX storage with its MIME type and sets the speaker
	 * from VVM_SPEAKER_ON.
	 */
	private void startPlay() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "startPlay()");
		messageHelper.entryListened(fastActionEntry);
		if (messageHelper.isUnread(fastActionEntry)) {
			messageHelper.entryRead(fastActionEntry);
			setupFastActionPopup();
		}
		
		StorageInputStream attachment = VVMStorageFactory.createStorage(
			"INBOX").getEntryAttahment(fastActionEntry);
		
		mediaManager.startPlay(attachment, fastActionEntry.getValue(
			"MIME_TYPE", ""), this, true);
		boolean speakerOn = VVMSettings.get("VVM_SPEAKER_ON", 0) == 1;
		mediaManager.setSpeaker(speakerOn);
		playBut.setValue(false);
		isPlayStarted = true;
	}

	/**
	 * Greetings are reloaded only after a successful sync and while the helper exists, that is
	 * between onLayout and onDeactivate.
	 */
	public void onGreetingSyncFinished(boolean isSuccess) {
		if (isSuccess && greetingsHelper != null) {
			// refresh greetings
			setupGreetings();
		}
	}

	public void onGreetingRefresh() {
		if (greetingsHelper != null) {
			// refresh greetings
			setupGreetings();
		}
	}

	/**
	 * Sets the text only when it differs from the current one, and does nothing without a list.
	 */
	private void updateEmptyText(String txt) {
		if (entriesList != null) {
			String curTxt = entriesList.getEmptyText();
			if (curTxt == null || !curTxt.equals(txt)) {
				entriesList.setEmptyText(txt);
			}
		}
	}
}
