/*
 * Shows the application's top-level folder list, built from a layout setting, and opens the
 * matching view when an entry is chosen from the menu. On each activation it registers as an
 * engine listener for the INBOX storage. It then counts inbox entries into unreadMsgs and
 * totalMsgs and builds a fresh list control. The inner recognizer supplies each entry's label and
 * icon, and the inbox icon depends on those counts. Engine callbacks recount the inbox and reload
 * the list when a count crosses zero. The list state is stored before navigating away and
 * reapplied on the next activation, while deactivation drops the list, listener and helper.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

/**
 * Main application view
 * Display main application view with main folders
 */
public class MainView extends ViewBase implements
        ControlList.ListListener, VVMApp.EngineListener {
    private static final String LOG_TAG = "APP";

    /**
     * List item id
     */
    private static final int ITEM_INBOX = 0;
    /**
     * List item id
     */
    private static final int ITEM_TRASH = 1;
    /**
     * List item id
     */
    private static final int ITEM_GREETINGS = 2;
    /**
     * List item id
     */
    private static final int ITEM_SETTINGS = 3;
    /**
     * List item id
     */
    private static final int ITEM_PREF = 5;

    /**
     * Menu command id
     */
    private static final int MENU_OPEN = 0;
    /**
     * Menu command id
     */
    private static final int MENU_HELP = 1;
    /**
     * Menu command id
     */
    private static final int MENU_ABOUT = 2;
    /**
     * Menu command id
     */
    private static final int MENU_EXIT = 3;

    /**
     * Menu
     */
    private MenuItemWrapper [] menu = {
            new MenuItemWrapper(4100, MENU_OPEN, ResourceBundle.getString("TXT_CMDOPEN"),
                    "ic_menu_view"),
            new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"),
                    "ic_menu_help"),
            new MenuItemWrapper(1, MENU_ABOUT, ResourceBundle.getString("TXT_CMD_ABOUT"),
                    "ic_menu_info_details"),
            new MenuItemWrapper(8, MENU_EXIT, ResourceBundle.getString("TXT_CMDEXIT"),
                    "ic_menu_back"),
    };

    /**
     * List with main folders
     */
    private ControlList mainList;


    /**
     * Message helper
     */
    private MessageHelper messageHelper;

    /**
     * Count of unread messages in inbox
     */
    private int unreadMsgs;
    /**
     * Count of total messages in inbox
     */
    private int totalMsgs;


    /**
     * List state between view activations
     */
    private Object listState;

    /**
     * List recognizer
     */
    private class ListRecognizer implements ControlList.ItemRecognizer {

        /**
         * Icon names returned by getItemIcon; of the three inbox names, one is picked from the
         * outer view's unread and total counts each time an icon is asked for.
         */
        private static final String IMG_TRASH = "trash";
        private static final String IMG_GREETINGS = "greetings";
        private static final String IMG_SETTINGS = "settings";
        private static final String IMG_PREF = "preferences";
        private static final String IMG_INBOX = "inbox_read";
        private static final String IMG_INBOX_UNREAD = "inbox_unread";
        private static final String IMG_INBOX_EMPTY = "inbox_empty";

        /**
         * Headers and sorting are not used (needsHeaders and needsSort return false), so the
         * header and comparison callbacks return neutral values.
         */
        public String getHeaderText(Object item, int pass, boolean isSelected) {
            return null;
        }

        public int compare(Object item1, Object item2) {
            return 0;
        }

        public boolean sameHeader(Object item1, Object item2) {
            return false;
        }

        public boolean sameItems(Object item1, Object item2) {
            // Items are Integer ids, so equality compares the id values.
            return item1.equals(item2);
        }

        public String getHeaderIcon(Object item, int pass, boolean isSelected) {
            return null;
        }


        public String getItemText(Object item, int pass) {
            String res = null;

            // Only pass 0 produces text; any other pass, or an id missing from the switch, yields
            // null. Items must be Integer ids or the cast throws ClassCastException.
            if (pass == 0) {
                Integer number = (Integer) item;
                switch (number.intValue()) {
                    case ITEM_GREETINGS:
                        res = ResourceBundle.getString("TXT_GREETINGS");
                        break;
                    case ITEM_SETTINGS:
                        res = ResourceBundle.getString("TXT_SETTINGS");
                        break;
                    case ITEM_INBOX:
                        res = ResourceBundle.getString("TXT_TAB_SERVERMSGS");
                        break;
                    case ITEM_TRASH:
                        res = ResourceBundle.getString("TXT_TAB_TRASH");
                        break;
                    case ITEM_PREF:
                        res = ResourceBundle.getString("TXT_PREFERENCES");
                        break;
                    default:
                        break;
                }
            }
            return res;
        }

        public String getItemIcon(Object item, int pass) {
            String res = null;
            if (pass == 0) {
                Integer number = (Integer) item;
                switch (number.intValue()) {
                    case ITEM_GREETINGS:
                        res = IMG_GREETINGS;
                        break;
                    case ITEM_SETTINGS:
                        res = IMG_SETTINGS;
                        break;
                    case ITEM_PREF:
                        res = IMG_PREF;
                        break;
                    case ITEM_INBOX:
                        // Example: 3 entries with 1 unread gives inbox_unread, 3 entries all read
                        // gives inbox_read, 0 entries gives inbox_empty.
                        if (unreadMsgs > 0) {
                            res = IMG_INBOX_UNREAD;
                        } else if (totalMsgs > 0) {
                            res = IMG_INBOX;
                        } else {
                            res = IMG_INBOX_EMPTY;
                        }
                        break;
                    case ITEM_TRASH:
                        res = IMG_TRASH;
                        break;
                    default:
                        break;
                }
            }
            return res;
        }

        public boolean needsHeaders() {
            return false;
        }

        public boolean needsSort() {
            return false;
        }

    }

    /**
     * One recognizer instance is reused for every list built in onActivate.
     */
    private ListRecognizer recognizer = new ListRecognizer();

    /**
     * Constructor
     */
    public MainView() {
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#getControl()
     */
    public ControlBase getControl() {
        // Null before the first onActivate and again after onDeactivate.
        return mainList;
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#getId()
     */
    public int getId() {
        return UIDefines.VIEW_ID_MAIN;
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#onActivate(java.lang.Object)
     */
    public void onActivate(Object parameter) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "MainView: onActivate");
        // The helper is created lazily and cleared on deactivation, so each activation after a
        // deactivation gets a new one; it must exist before updateEntriesStats, which dereferences
        // it.
        if (messageHelper == null) {
            messageHelper = new MessageHelper("INBOX");
        }

        // Registered before counting so that entry changes reported from now on trigger a recount;
        // removed again in onDeactivate.
        VVMApp.getVVMApp().addListener("INBOX", this);

        FactoryLogger.getLogger().write(3, LOG_TAG, "MainView: onActivate before updateEntriesStats");
        // mainList is null at this point on the first activation and after any deactivation, so
        // the recount only sets the counts; the new list reads them when it asks for icons.
        updateEntriesStats();
        FactoryLogger.getLogger().write(3, LOG_TAG, "MainView: onActivate after updateEntriesStats");

        Vector mainListItems = new Vector();

        // Each character adds one entry in order: i inbox, t trash (only when trash is supported),
        // s settings, g greetings, r preferences. Other characters are ignored and repeated
        // characters add duplicates. The default igs yields inbox, greetings, settings; itr
        // without trash support yields inbox, preferences.
        String layout = VVMSettings.get("VVM_MAIN_VIEW_LAYOUT", "igs");
        for (int i=0; i<layout.length(); i++) {
            char item = layout.charAt(i);
            switch (item) {
                case 'i':
                    mainListItems.addElement(new Integer(ITEM_INBOX));
                    break;
                case 't':
                    if (VVMApp.trashSupported()) {
                        mainListItems.addElement(new Integer(ITEM_TRASH));
                    }
                    break;
                case 's':
                    mainListItems.addElement(new Integer(ITEM_SETTINGS));
                    break;
                case 'g':
                    mainListItems.addElement(new Integer(ITEM_GREETINGS));
                    break;
                case 'r':
                    mainListItems.addElement(new Integer(ITEM_PREF));
                    break;
                default:
                    break;
            }
        }
        // The list control takes an array, so the Vector is copied into an Integer array of the
        // same size.
        Integer [] mainListItemsArrayInt = new Integer [mainListItems.size()];
        mainListItems.copyInto(mainListItemsArrayInt);


        // A new list control is built on every activation, with this view as its listener and the
        // shared recognizer supplying text and icons.
        mainList = getUIManager().createControlList(
                ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),
                this,
                recognizer);

        // listState is only set in onMenu before a command runs and is cleared on exit, so the
        // first activation and the one after exit start from a plain item list; otherwise the
        // stored state is reapplied over the freshly built items.
        if (listState == null) {
            mainList.setItems(mainListItemsArrayInt);
        } else {
            mainList.restoreState(listState, mainListItemsArrayInt);
        }
        FactoryLogger.getLogger().write(3, LOG_TAG, "MainView: onActivate end");
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#onDeactivate()
     */
    public void onDeactivate() {
        // Clearing mainList makes onMenu ignore commands and updateEntriesStats skip the list
        // reload until the next activation.
        mainList = null;
        VVMApp.getVVMApp().removeListener("INBOX", this);
        messageHelper = null;
    }

    /**
     * @see ControlList.ListListener#onListEntrySelected(com.lanretec.framework.ui.ControlList.ListEntry)
     */
    public void onListEntrySelected(ControlList.ListEntry entry) {
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#getMenu(Object)
     */
    public MenuItemWrapper[] getMenu(Object data) {
        // The last flag is true only when menu data is present; the same shared array is returned
        // on every call.
        resetMenu(menu, false, data != null);
        return menu;
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#onKey(int, int)
     */
    public boolean onKey(int commandType, int keyCode) {
        return false;
    }

    /**
     * @see com.lanretec.framework.ui.ViewBase#onMenu(int, Object)
     */
    public void onMenu(int command, Object data) {

        // Commands are ignored while no list exists. The list state is saved before every command
        // so that coming back to this view restores it.
        if (mainList != null) {
            listState = mainList.storeState();

            switch (command) {
                case MENU_OPEN:
                    // For MENU_OPEN, data must be the selected ListEntry whose item is an Integer
                    // id.
                    ControlList.ListEntry le = (ControlList.ListEntry) data;
                    Integer number = (Integer) le.getItem();
                    switch (number.intValue()) {
                        case ITEM_INBOX:
                            // Inbox and trash open the same view, and the Boolean parameter is
                            // false for the inbox and true for the trash.
                            TheApp.getAppBase().setView(UIDefines.VIEW_ID_INBOX, new Boolean(false));
                            break;
                        case ITEM_TRASH:
                            TheApp.getAppBase().setView(UIDefines.VIEW_ID_INBOX, new Boolean(true));
                            break;

                        case ITEM_GREETINGS:
                            // Greetings opens only when validateNetworkAction returns true or
                            // VVM_GREETING_NO_SYNC equals 1; otherwise nothing happens.
                            // validateNetworkAction is the left operand, so it is called even when
                            // the setting forces the view.
                            boolean forceNoSync = (VVMSettings.get("VVM_GREETING_NO_SYNC", 0) == 1);

                            if (VVMApp.validateNetworkAction() || forceNoSync) {
                                TheApp.getAppBase().setView(UIDefines.VIEW_ID_GREETINGS,
                                        new VVMApp.GreetingsViewParams());
                            }
                            break;

                        case ITEM_SETTINGS:
                            TheApp.getAppBase().setView(UIDefines.VIEW_ID_SETTINGS, null);
                            break;
                        case ITEM_PREF:
                            TheApp.getAppBase().setView(UIDefines.VIEW_ID_PREFERENCES, null);
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_EXIT:
                    // Exit clears the saved state so the next activation starts fresh, then
                    // returns to the previous view or, when setPreviousView reports none, ends the
                    // process.
                    listState = null;
                    if (!TheApp.getAppBase().setPreviousView()) {
                        TheApp.getAppBase().exitProcess();
                    }
                    break;
                case MENU_ABOUT:
                    VVMApp.getVVMApp().showAbout();
                    break;
                case MENU_HELP:
                    // The help view receives the resource key of this view's help text.
                    TheApp.getAppBase().setView(UIDefines.VIEW_ID_HELP, "TXT_HELP_MAIN");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @see ControlList.ListListener#onMenuOpened()
     */
    public void onMenuOpened() {
    }

    /**
     * @see ControlList.ListListener#onMenuClosed()
     */
    public void onMenuClosed() {
    }

    /**
     * @see VVMApp.EngineListener#onEngineBusy()
     */
    public void onEngineBusy() {
    }

    /**
     * @see VVMApp.EngineListener#onEngineIdle()
     */
    public void onEngineIdle() {
    }

    /**
     * @see ControlList.ListListener#onTouch(int, int, int)
     */
    public boolean onTouch(int i, int x, int y) {
        return false;
    }


    /**
     * @see VVMApp.EngineListener#entryAdded(java.lang.String, int)
     */
    public void entryAdded(String storageName, int messageId) {
        // Any engine change recounts the whole inbox; storageName and messageId are not used.
        updateEntriesStats();

    }

    /**
     * @see VVMApp.EngineListener#entryDeleted(java.lang.String, int)
     */
    public void entryDeleted(String storageName, int messageId) {
        // Same full recount as for an added entry.
        updateEntriesStats();

    }

    /**
     * @see VVMApp.EngineListener#entryUpdated(java.lang.String, int)
     */
    public void entryUpdated(String storageName, int messageId) {
        // Same full recount as for an added entry.
        updateEntriesStats();
    }

    /*
     * Update unread messages stats in inbox
     */
    private void updateEntriesStats() {
        // Counts are rebuilt from zero each time; the old values are kept only to detect a move
        // between zero and non-zero.
        int oldUnreadMsgs = unreadMsgs;
        int oldTotalMsgs = totalMsgs;

        totalMsgs = 0;
        unreadMsgs = 0;

        // Entries are fetched through the helper, excluding those selected by the 512 argument; a
        // null result counts as no entries.
        VVMEntry[] msgs = messageHelper.
                getEntriesExcluding(512);

        for (int i = 0; msgs != null && i < msgs.length; i++) {
            // An entry whose flags have bit 0 clear counts as unread; every entry adds to the
            // total.
            if ((msgs[i].getFlags() & 1) == 0) {
                unreadMsgs++;
            }
            totalMsgs++;
        }

        // Only a move between zero and non-zero can change the inbox icon. Example: unread 2 to 1
        // does nothing, while unread 1 to 0 with a total of 3 reloads the list and the icon
        // becomes inbox_read.
        if (mainList != null &&
                (
                        oldUnreadMsgs != unreadMsgs && (oldUnreadMsgs == 0 || unreadMsgs == 0) ||
                                oldTotalMsgs != totalMsgs && (oldTotalMsgs == 0 || totalMsgs == 0))) {
            // Rearrange list if it has changed between having some and having no items;
            // rearranging items forces a reload of the list items
            mainList.reArrangeItems();
        }
    }
}
