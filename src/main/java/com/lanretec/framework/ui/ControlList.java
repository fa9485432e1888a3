/*
 * Keeps a flat list of entries for a list widget, sorting the items when asked and putting a
 * header entry before each group of items. It maps that data onto a platform widget through the
 * abstract selection, scroll and refresh methods that subclasses supply. An ItemRecognizer decides
 * order, grouping and display text; collapsed flags hide a group's items while its header stays
 * shown. Public changes edit itemsVector and then call notifyDataSetChanged, and entry ids are
 * renewed so the widget can see that a row changed. storeState and restoreState keep the collapsed
 * groups (keyed by header text), the scroll position and the selection.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ControlList extends ControlBase {

    /**
     * Preset in every ListEntryViewContainer color field and returned by the base getItemColor,
     * meaning no custom color was chosen.
     */
    public static final int COLOR_USE_DEFAULT = -16777216;

    /**
     * Returned by every index lookup that finds nothing, and also matched against stored selection
     * values.
     */
    protected static final int LIST_ENTRY_UKNOWN_INDEX = -1;
    /**
     * Shared by every ControlList instance; generateNewId pre-increments it, so the first id
     * handed out is 1.
     */
    private static int lastEntryId;
    protected String emptyText;
    private ListExtendedCustomizations listCustomizations;
    private ListListener listListener;
    private ItemRecognizer recognizer;
    /**
     * Entries in display order, including collapsed ones; with headers on, each header entry holds
     * the first item of its group as its item. An "entry index" is a slot in this vector, while a
     * "list position" counts only visible entries.
     */
    private Vector itemsVector;

    /**
     * The listener goes both to the base class and to listListener; the list starts empty until
     * setItems or addItem.
     */
    public ControlList(String title, ListListener listener, ItemRecognizer recognizer, UIManager uimanager) {
        super(listener, uimanager);
        listListener = listener;
        this.recognizer = recognizer;
        setTitle(title);
        itemsVector = new Vector();
    }

    public void setRecognizer(ItemRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    public void setListExtendedCustomizations(ListExtendedCustomizations listCustomizations) {
        this.listCustomizations = listCustomizations;
    }

    public void setItems(Object[] items) {
        // Replaces all entries, then reArrangeItems sorts, rebuilds headers, expands everything
        // and notifies once.
        itemsVector.removeAllElements();
        for (int i = 0; i < items.length; i++) {
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
        }
        reArrangeItems();
    }

    public void addItem(Object item) {
        addItem(item, true);
    }

    public void updateItem(Object item) {
        // Lookup uses recognizer.sameItems, so the new object may differ from the stored one; an
        // unknown item changes nothing and does not notify.
        ListEntryImpl le = getCorrespondingListEntry(item);
        if (le != null) {
            if (recognizer.needsSort()) {
                removeItem(item, false);
                addItem(item, false);
            } else {
                // Unsorted lists swap the item in place, keeping its position and collapsed state.
                le.item = item;
                //force update
                le.id = generateNewId();
            }
            notifyDataSetChanged();
        }
    }

    public void removeItem(Object item) {
        removeItem(item, true);
    }

    public void setSelectedItem(Object item) {
        // The vector index is turned into a visible position; an item inside a collapsed group has
        // none, so the selection stays as it was.
        int idx = findItemIndex(item);
        if (idx != LIST_ENTRY_UKNOWN_INDEX) {
            int listPos = getListPositionByEntryIndex(idx);
            if (listPos != LIST_ENTRY_UKNOWN_INDEX) {
                setSelection(listPos);
            }
        }
    }

    public ListEntryImpl getSelectedEntry() {
        ListEntryImpl ret = null;
        // getSelection gives a visible position, so the returned entry may be a header.
        int position = getSelection();
        if (position != -1) {
            ret = getListEntryByListPosition(position);
        }
        return ret;
    }

    /**
     * Gives the selected entry wrapper rather than its item, or null when nothing is selected.
     */
    public Object getCurrentContext() {
        return getSelectedEntry();
    }

    public Object[] getHeaderGroup(ListEntry headerListEntry) {
        // Collects the items after the header up to the next header; a null, non-header or unknown
        // entry gives an empty array.
        Vector group = getHeaderGroupAsListEntry(headerListEntry, false);
        int count = group.size();
        Object[] ret = new Object[count];
        for (int i = 0; i < count; i++) {
            ListEntryImpl le = (ListEntryImpl) group.elementAt(i);
            ret[i] = le.item;
        }
        return ret;
    }

    public void setHeaderCollapsed(ListEntry headerListEntry, boolean collapsed) {
        if ((headerListEntry == null) ||
                (headerListEntry.getType() != ListEntry.LIST_ENTRY_TYPE_HEADER)) {
            return;
        }
        // The group includes the header. Only the header gets a new id, since its icon and text
        // depend on the collapsed flag; its items just become hidden.
        Vector group = getHeaderGroupAsListEntry(headerListEntry, true);
        int size = group.size();
        ListEntryImpl le;
        for (int i = 0; i < size; i++) {
            le = (ListEntryImpl) group.elementAt(i);
            le.collapsed = collapsed;
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                le.id = generateNewId();
            }
        }
        notifyDataSetChanged();
    }

    public void setAllCollapsed(boolean collapsed) {
        // If the recognizer makes no headers, collapsing here hides every item, because only
        // headers stay visible when collapsed.
        int size = itemsVector.size();
        ListEntryImpl le;
        for (int i = 0; i < size; i++) {
            le = (ListEntryImpl) itemsVector.elementAt(i);
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                le.id = generateNewId();
            }
            le.collapsed = collapsed;
        }
        notifyDataSetChanged();
    }

    public void reArrangeItems() {
        reArrangeItems(true);
    }

    protected void reArrangeItems(boolean isNotifyDataSetChanged) {
        // Strips all headers and expands the items. After a removal, stepping i back and shrinking
        // size makes the loop check the entry that moved into slot i, e.g. [H, a, H, b] becomes
        // [a, b].
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                itemsVector.removeElementAt(i--);
                size--;
            } else {
                le.collapsed = false;
            }
        }
        if (recognizer.needsSort()) {
            // Passes repeat until one makes no swap, and only compare > 0 swaps, so equal items
            // keep their order. E.g. [c, a, b]: the first pass gives [a, c, b] then [a, b, c]; the
            // second pass makes no swap and ends.
            boolean bSorted = false;
            while (!bSorted) {
                bSorted = true;
                //Vector sorting (using bubble sorting algorithm)
                for (int i = 0; i + 1 < size; i++) {
                    ListEntryImpl ie1 = (ListEntryImpl) itemsVector.elementAt(i);
                    ListEntryImpl ie2 = (ListEntryImpl) itemsVector.elementAt(i + 1);
                    if (recognizer.compare(ie1.item, ie2.item) > 0) {
                        itemsVector.setElementAt(ie2, i);
                        itemsVector.setElementAt(ie1, i + 1);
                        bSorted = false;
                    }
                }
            }
        }
        // Headers are rebuilt after sorting so that each run of items with the same header gets
        // exactly one header.
        addHeadersIfNeeded();
        if (isNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        // Counts every entry, headers and hidden ones included, not just the visible rows.
        return (itemsVector != null) ? itemsVector.size() : 0;
    }

    /**
     * pos is a vector index, not a visible position; a header gives null, and an index out of
     * range throws from Vector.elementAt.
     */
    public Object getItemAt(int pos) {
        if (itemsVector != null) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(pos);
            if (le.type != ListEntry.LIST_ENTRY_TYPE_HEADER) {
                return le.item;
            }
        }
        return null;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public Object storeState() {
        // Collapsed headers are keyed by their header text for text id 0 with collapsed true; the
        // value "" only marks presence, since Hashtable takes no null values, and a null header
        // text makes put throw NullPointerException.
        ListState state = new ListState();
        state.collapsedHeaders = new Hashtable();

        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if ((le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) && le.collapsed) {
                state.collapsedHeaders.put(
                        recognizer.getHeaderText(le.getItem(), 0, true),
                        "");
            }
        }

        // Both values are visible positions as the subclass widget reports them.
        state.firstVisible = getFirstVisible();
        state.selection = getSelection();
        return state;
    }

    public void restoreState(Object st, Object[] items) {
        // Rebuilt without notifying, because restoreState(st) notifies once after the collapsed
        // flags are set.
        itemsVector.removeAllElements();
        for (int i = 0; i < items.length; i++) {
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
        }
        reArrangeItems(false);
        restoreState(st);
    }

    public void restoreState(Object st) {
        // st must be a ListState made by storeState, or the cast throws ClassCastException.
        final ListState state = (ListState) st;
        boolean isCollapsing = false;
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            // Each header looks itself up with the same key storeState used, and the items below
            // take the flag of the header above them. Items before any header stay expanded
            // because isCollapsing starts false, and headers with equal text share one state.
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                if (state.collapsedHeaders.get(recognizer.getHeaderText(le.getItem(), 0, true)) != null) {
                    isCollapsing = true;
                } else {
                    isCollapsing = false;
                }
            }
            le.collapsed = isCollapsing;
        }
        notifyDataSetChanged();
        // position and selection are restored serially, after the data set change
        UtilsOS.runSerially(new Runnable() {

            public void run() {
                setFirstVisible(state.firstVisible);
                if (!UtilsOS.isLastUserActivityTouch()) {
                    // selection is restored only when the last user activity was not touch
                    if (state.selection != LIST_ENTRY_UKNOWN_INDEX) {
                        setSelection(state.selection);
                    }
                }
            }
        });
    }

    protected ListListener getListListener() {
        return listListener;
    }

    //listEntry == null in case of no data
    protected ListEntryViewContainer getListEntryViewContainer(ListEntryImpl listEntry) {
        // Items always fill both icons and all five texts. Headers are filled only when the
        // recognizer needs headers, and otherwise stay blank. Colors are asked for only when
        // customizations are set, with isHeader telling the two kinds apart; otherwise they keep
        // COLOR_USE_DEFAULT.
        ListEntryViewContainer cont = new ListEntryViewContainer();
        if (listEntry != null) {
            Object item = listEntry.getItem();
            switch (listEntry.getType()) {
                case ListEntry.LIST_ENTRY_TYPE_ITEM:
                    cont.imageLeft = recognizer.getItemIcon(item, ItemRecognizer.LIST_ENTRY_ICON_LEFT);
                    cont.imageRight = recognizer.getItemIcon(item, ItemRecognizer.LIST_ENTRY_ICON_RIGHT);

                    cont.textUpper = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER);
                    cont.textUpperRight = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT);
                    cont.textMid = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_MID);
                    cont.textLowerLeft = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT);
                    cont.textLowerRight = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT);

                    if (listCustomizations != null) {
                        cont.colorUpper = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER, false);
                        cont.colorUpperRight = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT, false);
                        cont.colorMid = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_MID, false);
                        cont.colorLowerLeft = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT, false);
                        cont.colorLowerRight = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT, false);
                    }
                    break;
                case ListEntry.LIST_ENTRY_TYPE_HEADER:
                    if (recognizer.needsHeaders()) {
                        boolean collapsed = listEntry.getCollapsed();
                        cont.imageLeft = recognizer.getHeaderIcon(item, ItemRecognizer.LIST_ENTRY_ICON_LEFT, collapsed);
                        cont.imageRight = recognizer.getHeaderIcon(item, ItemRecognizer.LIST_ENTRY_ICON_RIGHT, collapsed);

                        cont.textUpper = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER, collapsed);
                        cont.textUpperRight = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT, collapsed);
                        cont.textMid = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_MID, collapsed);
                        cont.textLowerLeft = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT, collapsed);
                        cont.textLowerRight = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT, collapsed);

                        if (listCustomizations != null) {
                            cont.colorUpper = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER, true);
                            cont.colorUpperRight = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT, true);
                            cont.colorMid = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_MID, true);
                            cont.colorLowerLeft = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT, true);
                            cont.colorLowerRight = listCustomizations.getItemColor(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT, true);
                        }
                    }
                    break;
            }
        }
        return cont;
    }

    /**
     * The number of rows the widget shows: all headers plus the items that are not collapsed.
     */
    protected int getVisibleEntriesCount() {
        int count = 0;
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (isEntryVisible(le)) {
                count++;
            }
        }
        return count;
    }

    protected int getTotalItemsCount() {
        return itemsVector.size();
    }

    /**
     * Header entries never match, because findItemIndex checks only item entries.
     */
    protected ListEntryImpl getCorrespondingListEntry(Object item) {
        int idx = findItemIndex(item);
        return (idx != LIST_ENTRY_UKNOWN_INDEX) ? (ListEntryImpl) itemsVector.elementAt(idx) : null;
    }

    protected ListEntryImpl getListEntryByListPosition(int pos) {
        int index = getEntryIndexByListPosition(pos);
        return (index != LIST_ENTRY_UKNOWN_INDEX) ? (ListEntryImpl) itemsVector.elementAt(index) : null;
    }

    /**
     * Matches by identity; a null, unknown or hidden entry gives -1.
     */
    protected int getListPositionByListEntry(ListEntryImpl entry) {
        if (entry != null) {
            int count = 0;
            int size = itemsVector.size();
            for (int i = 0; i < size; i++) {
                ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
                if (isEntryVisible(le)) {
                    if (le == entry) {
                        return count;
                    }
                    count++;
                }
            }
        }
        return LIST_ENTRY_UKNOWN_INDEX;
    }

    /**
     * Counts visible entries until the count reaches pos. E.g. [HA collapsed, a1 collapsed, HB,
     * b1] maps positions 0, 1, 2 to indexes 0, 2, 3.
     */
    private int getEntryIndexByListPosition(int pos) {
        int count = 0;
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (isEntryVisible(le)) {
                if (count == pos) {
                    return i;
                }
                count++;
            }
        }
        return LIST_ENTRY_UKNOWN_INDEX;
    }

    /**
     * Inverse of getEntryIndexByListPosition; a hidden entry gives -1.
     */
    private int getListPositionByEntryIndex(int index) {
        int count = 0;
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (isEntryVisible(le)) {
                if (i == index) {
                    return count;
                }
                count++;
            }
        }
        return LIST_ENTRY_UKNOWN_INDEX;
    }

    /**
     * Linear scan giving the first item entry that sameItems matches.
     */
    private int findItemIndex(Object item) {
        int size = itemsVector.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if ((le.type == ListEntry.LIST_ENTRY_TYPE_ITEM) &&
                    recognizer.sameItems(le.item, item)) {
                return i;
            }
        }
        return LIST_ENTRY_UKNOWN_INDEX;
    }

    private boolean isEntryVisible(ListEntryImpl le) {
        // Headers stay visible even when collapsed so the group can be opened again; items are
        // hidden while collapsed.
        return !le.collapsed || (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER);
    }

    /**
     * Called just before the item at itemIndex is removed. If that item is the only one in its
     * group (a header above it, and another header or the end below), the header goes too and the
     * index moves down one so it still points at the item. E.g. [HA, a1, HB, b1] with a1 at 1: HA
     * is removed, 0 is returned, and the final list is [HB, b1].
     */
    private int removeHeaderIfNeeded(int itemIndex) {
        if ((itemsVector.size() > itemIndex) &&
                recognizer.needsHeaders()) {
            int prev = itemIndex - 1;
            int next = itemIndex + 1;
            if (prev >= 0) {
                ListEntryImpl prevEntry = (ListEntryImpl) itemsVector.elementAt(prev);
                if (prevEntry.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                    ListEntryImpl nextEntry = null;
                    if (next < itemsVector.size()) {
                        nextEntry = (ListEntryImpl) itemsVector.elementAt(next);
                    }
                    if ((nextEntry == null) || (nextEntry.type == ListEntry.LIST_ENTRY_TYPE_HEADER)) {
                        itemsVector.removeElementAt(prev);
                        itemIndex--;
                    }
                }
            }
        }
        return itemIndex;
    }

    private void addHeadersIfNeeded() {
        int i;
        int size = itemsVector.size();
        // Every entry is expanded, so rebuilding the list always clears the collapse states.
        for (i = 0; i < size; i++) {
            ((ListEntryImpl) itemsVector.elementAt(i)).collapsed = false;
        }

        if (recognizer.needsHeaders()) {
            ListEntryImpl lastHeader = null;
            for (i = 0; i < size; i++) {
                ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
                if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                    lastHeader = le;
                } else {
                    if ((lastHeader == null) ||
                            !recognizer.sameHeader(lastHeader.item, le.item)) {
                        // Inserting at i moves the item to i+1, and the next pass checks it
                        // against this new header; size++ keeps the loop covering the end. E.g.
                        // [a1, a2, b1] becomes [HA, a1, a2, HB, b1].
                        lastHeader = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
                        itemsVector.insertElementAt(lastHeader, i);
                        size++;
                    }
                }
            }
        }
    }

    /**
     * The start header is found with equals, which ListEntryImpl does not override, so it must be
     * the same entry object; collecting stops at the next header.
     */
    private Vector getHeaderGroupAsListEntry(ListEntry headerListEntry, boolean includeHeader) {
        Vector group = new Vector();
        if ((headerListEntry != null) &&
                (headerListEntry.getType() == ListEntry.LIST_ENTRY_TYPE_HEADER)) {
            boolean start = false;
            int size = itemsVector.size();
            for (int i = 0; i < size; i++) {
                ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
                if (!start) {
                    if (le.equals(headerListEntry)) {
                        start = true;
                        if (!includeHeader) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                if ((le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) &&
                        !le.equals(headerListEntry)) {
                    return group;
                }
                group.addElement(le);
            }
        }
        return group;
    }

    private static int generateNewId() {
        return ++lastEntryId;
    }

    /**
     * The first loop walks down tracking the last header. It stops at the added item (by identity)
     * when that item already sits under a matching header, or at the first item whose group
     * differs from the header above it. In that case a header is inserted there, and a header left
     * directly above with no items is removed. E.g. [HA, a1, b1] after appending b1 becomes [HA,
     * a1, HB, b1] with lastHeaderIdx 2.
     */
    private void setHeadersAfterAdd(Object item) {
        ListEntryImpl lastHeader = null;
        int lastHeaderIdx = -1;
        int size = itemsVector.size();
        int i;
        ListEntryImpl le;

        for (i = 0; i < size; i++) {
            le = (ListEntryImpl) itemsVector.elementAt(i);
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                lastHeader = le;
                lastHeaderIdx = i;
            } else {
                if ((lastHeader == null) ||
                        !recognizer.sameHeader(lastHeader.item, le.item)) {
                    lastHeader = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
                    itemsVector.insertElementAt(lastHeader, i);
                    size++;
                    if (i > 0) {
                        if (lastHeaderIdx == i - 1) {
                            itemsVector.removeElementAt(i - 1);
                            i--;
                            size--;
                        }
                    }
                    lastHeaderIdx = i;
                    break;
                } else {
                    if (le.item == item) {
                        break;
                    }
                }
            }
        }

        size = itemsVector.size();
        // Expands the group starting at lastHeaderIdx, header and items, up to the next header; if
        // no header was found, nothing happens.
        for (i = lastHeaderIdx; lastHeaderIdx != -1 && i < size; i++) {
            le = (ListEntryImpl) itemsVector.elementAt(i);
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                if (i != lastHeaderIdx) {
                    break;
                }
                if (le.collapsed) {
                    // Only a header that was collapsed gets a new id, so its view redraws with the
                    // expanded look.
                    le.id = generateNewId();
                }
            }
            le.collapsed = false;
        }
    }

    private void addItem(Object item, boolean notify) {
        boolean inserted = false;
        // The new item goes before the first item that compares >= to it. prevHeaderPos is the
        // index of a header right before the current item and is reset after each smaller item.
        // Duplicates are caught only among items reached before the loop stops.
        if (recognizer.needsSort()) {
            int prevHeaderPos = -1;
            int size = itemsVector.size();
            for (int i = 0; i < size; i++) {
                ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
                if (le.type == ListEntry.LIST_ENTRY_TYPE_ITEM) {
                    if (recognizer.sameItems(le.item, item)) {
                        FactoryLogger.getLogger().write(2, LOG_TAG, "attempt to add duplicate items to list");
                        return;
                    }
                    if (recognizer.compare(le.item, item) >= 0) {
                        if (recognizer.needsHeaders() && (prevHeaderPos != -1) &&
                                (prevHeaderPos == i - 1) &&
                                !recognizer.sameHeader(item, le.item)) {
                            // Inserting at the header's slot puts the item at the end of the
                            // previous group rather than under a header of another group. E.g.
                            // [HA, a1, HB, b1] with a1 < a2 <= b1 gives [HA, a1, a2, HB, b1].
                            itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), prevHeaderPos);
                        } else {
                            itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), i);
                        }
                        inserted = true;
                        break;
                    } else {
                        prevHeaderPos = -1;
                    }
                } else {
                    prevHeaderPos = i;
                }
            }
        }
        // Unsorted lists, or an item greater than all others, append at the end.
        if (!inserted) {
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item));
        }
        // Headers are patched locally instead of rebuilding the whole list, which keeps other
        // groups' collapse states.
        if (recognizer.needsHeaders()) {
            setHeadersAfterAdd(item);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    private void removeItem(Object item, boolean notify) {
        // An unknown item is ignored and nothing is notified.
        int idx = findItemIndex(item);
        if (idx != LIST_ENTRY_UKNOWN_INDEX) {
            idx = removeHeaderIfNeeded(idx);
            itemsVector.removeElementAt(idx);
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Subclasses bind these to the platform widget; every position here is a visible list
     * position.
     */
    protected abstract void setSelection(int position);

    protected abstract int getSelection();

    protected abstract void notifyDataSetChanged();

    protected abstract void setFirstVisible(int position);

    protected abstract int getFirstVisible();

    /**
     * Display data for one row; text and icon fields stay null when the entry is null or a header
     * without headers enabled.
     */
    public static class ListEntryViewContainer {
        public String imageLeft;
        public String imageRight;

        public String textUpper;
        public String textUpperRight;
        public String textMid;
        public String textLowerLeft;
        public String textLowerRight;

        public int colorUpper = COLOR_USE_DEFAULT;
        public int colorUpperRight = COLOR_USE_DEFAULT;
        public int colorMid = COLOR_USE_DEFAULT;
        public int colorLowerLeft = COLOR_USE_DEFAULT;
        public int colorLowerRight = COLOR_USE_DEFAULT;

        protected ListEntryViewContainer() {
        }
    }

    /**
     * The icon slot constants and the text slot constants are separate id spaces that both start
     * at 0.
     */
    public static interface ItemRecognizer {
        public static final int LIST_ENTRY_ICON_LEFT = 0;
        public static final int LIST_ENTRY_ICON_RIGHT = 1;

        public static final int LIST_ENTRY_TEXT_UPPER = 0;
        public static final int LIST_ENTRY_TEXT_UPPER_RIGHT = 1;
        public static final int LIST_ENTRY_TEXT_MID = 2;
        public static final int LIST_ENTRY_TEXT_LOWER_LEFT = 3;
        public static final int LIST_ENTRY_TEXT_LOWER_RIGHT = 4;

        public boolean sameItems(Object item1, Object item2);

        //return: < 0 - less then, 0 - equals, > 0 - greater then
        public int compare(Object item1, Object item2);

        public boolean needsSort();

        public boolean needsHeaders();

        /**
         * ControlList calls this with a header entry's item, which is the first item of that
         * group, to decide whether an item belongs under that header.
         */
        public boolean sameHeader(Object item1, Object item2);

        public String getItemText(Object item, int textId);

        public String getHeaderText(Object item, int textId, boolean collapsed);

        public String getItemIcon(Object item, int iconPos);

        public String getHeaderIcon(Object item, int iconPos, boolean collapsed);
    }

    public static interface ListEntry {
        public static final int LIST_ENTRY_TYPE_NONE = 0;
        public static final int LIST_ENTRY_TYPE_ITEM = 1;
        public static final int LIST_ENTRY_TYPE_HEADER = 2;

        //returns LIST_ENTRY_TYPE_xxx
        public int getType();

        public Object getItem();

        //state of group (if tree-header is collapsed)
        public boolean getCollapsed();
    }

    /**
     * ControlList reads and writes these private fields directly, since this is a nested class.
     */
    public static class ListEntryImpl implements ListEntry {
        private int type;
        private Object item;
        private boolean collapsed;
        /**
         * Set when the entry is built and renewed whenever its display must refresh, so a widget
         * keyed on id sees a changed row.
         */
        private int id;
        /**
         * ControlList itself never reads this; the setter and getter are its only uses.
         */
        private Object userData;

        protected ListEntryImpl(int type, Object item) {
            this.type = type;
            this.item = item;
            this.id = generateNewId();
        }

        public boolean getCollapsed() {
            return collapsed;
        }

        public Object getItem() {
            return item;
        }

        public int getType() {
            return type;
        }

        public void setUserData(Object userData) {
            this.userData = userData;
        }

        public Object getUserData() {
            return userData;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The base version returns COLOR_USE_DEFAULT for every slot, so an override only needs to
     * handle the slots it changes.
     */
    public static abstract class ListExtendedCustomizations {
        public int getItemColor(Object item, int textId, boolean isHeader) {
            return COLOR_USE_DEFAULT;
        }
    }

    public static interface ListListener extends ControlListener {
        public void onListEntrySelected(ListEntry entry);
    }

    /**
     * Made by storeState and read by restoreState; firstVisible and selection are widget
     * positions, with selection -1 meaning none.
     */
    private static class ListState {

        Hashtable collapsedHeaders;
        int firstVisible;
        int selection;
    }
}
