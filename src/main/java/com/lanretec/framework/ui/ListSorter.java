/*
 * Keeps a list of items sorted by a pluggable comparator, optionally grouped under generated
 * header entries, and exposes the subset a list view should show. All entries, items and headers
 * alike, live in one vector ordered by SortRecognizer.compare, with a header inserted before each
 * run of items for which sameHeader holds, unless a filter is set. Visibility comes either from
 * the filter alone or from per-entry collapsed flags. The visible subset is cached in a second
 * vector that mutators clear and the getters rebuild on demand. Bulk changes notify the recognizer
 * directly, while single add, update and remove calls notify it through a timer, and collapsed
 * groups can be saved as a set of header ids and reapplied after the items are reloaded.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.SCTimer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Helper class to allow list sorting
 * Uses recognized to compare items and handle data changes
 */
public class ListSorter {

    public static final int LIST_ENTRY_UKNOWN_INDEX = -1;

    /**
     * Static and shared by every instance, so entry ids are unique across all sorters, not just
     * within one.
     */
    private static int lastEntryId = 0;

    private static String LOG_TAG = "FW_UI";

    /**
     * All entries in display order: items sorted by the recognizer, each group led by its header
     * entry when headers are in use.
     */
    private Vector itemsVector;
    private SCTimer notifyTimer;
    private SortRecognizer recognizer;
    private boolean usesHeaders;
    /**
     * Cache of the entries that isEntryVisible accepts; null means stale, and the mutating methods
     * set it to null so the next getter rebuilds it.
     */
    private Vector visibleItems;
    private Filter filter;

    public ListSorter(SortRecognizer recognizer, boolean aUsesHeaders) {
        this.recognizer = recognizer;
        this.usesHeaders = aUsesHeaders;

        this.itemsVector = new Vector();
        notifyTimer = new SCTimer(new SCTimer.SCTimerListener() {
            public void scTimerOnTimer(Object sender) {
                // The field is read through ListSorter.this when the timer fires, so it reaches
                // whichever recognizer setRecognizer installed last.
                ListSorter.this.recognizer.notifyDataSetChanged();
            }
        });
    }

    public void setRecognizer(SortRecognizer aRecognizer) {
        recognizer = aRecognizer;

        // Re-sorts with the new comparator and rebuilds headers, which also clears every collapsed
        // flag.
        reArrangeItems();
    }

    public void setFilter(Filter aFilter) {
        this.filter = aFilter;

        // With a non-null filter, reArrangeItems drops every header and adds none back; setting
        // the filter to null brings them back.
        reArrangeItems();
    }

    //Data changing functions

    //NOTE : You setItems will drop all saved states
    public void setItems(Object[] items) {
        // Each item gets a fresh entry with a new id, so entry objects handed out earlier no
        // longer match by identity.
        itemsVector.removeAllElements();
        for (int i = 0; i < items.length; ++i) {
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
        }
        reArrangeItems();
    }

    public void addItem(Object newItem) {
        addItem(newItem, true);
    }

    public void updateItem(Object item) {
        // Lookup goes through sameItems, so the argument may be a different object describing the
        // same element.
        ListEntryImpl le = getCorrespondingListEntry(item);  
        if (le != null) {
        	// The selected entry may change between headers 
            removeItem(item, false);
            // Removing first lets the entry land at its new sorted position; removeItem drops a
            // header left empty and addItem creates one if needed. Both run without notifying so
            // the change is reported once below.
            addItem(item, false);
            
            notifyTimer.setTimer(0);
        }
    }

    public void removeItem(Object itemToRemove) {
        removeItem(itemToRemove, true);
    }

    public int getIndexOfItem(Object item) {
        int idx = findItemIndex(item);
        if (idx != -1) {
            // Converts a position in the full vector to a position among visible entries; an item
            // hidden in a collapsed group yields -1 just like a missing one.
            int listIdx = getListPositionByEntryIndex(idx);
            if (listIdx != -1) {
                return listIdx;
            }
        }
        return -1;
    }

    public ListEntry[] getHeaderGroup(ListEntry aHeaderListEntry) {
        // The header itself is excluded; a null or non-header argument yields an empty array.
        Vector headerGroup = getHeaderGroupAsListEntry(aHeaderListEntry, false);

        //Conver to ListEntry Array for interface methods
        int gs = headerGroup.size();
        ListEntry[] ret = new ListEntry[gs];
        headerGroup.copyInto(ret);

        return ret;
    }

    public void setHeaderCollapsed(ListEntry headerListEntry, boolean collapse) {
        if (headerListEntry == null || headerListEntry.getType() != ListEntry.LIST_ENTRY_TYPE_HEADER) {
            return;
        }
        visibleItems = null;

        Vector headerGroup = getHeaderGroupAsListEntry(headerListEntry, true);
        int size = headerGroup.size();
        for (int i = 0; i < size; i++) {
            ListEntryImpl le = (ListEntryImpl) headerGroup.elementAt(i);
            // The header's own flag is set too, but isEntryVisible keeps headers visible, so the
            // flag only lets the view show the group's state.
            le.collapsed = collapse;
            
            //Change id to notify list change
            if(le.type ==  ListEntry.LIST_ENTRY_TYPE_HEADER) {
            	le.id = generateNewId();
            }
        }
        
        recognizer.notifyDataSetChanged();
    }

    public void setAllCollapsed(boolean collapse) {
        visibleItems = null;

        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if(le.type ==  ListEntry.LIST_ENTRY_TYPE_HEADER) {
            	le.id = generateNewId();
            }
            le.collapsed = collapse;
        }

        recognizer.notifyDataSetChanged();    }

    public void reArrangeItems() {
        reArrangeItems(true);
    }

    // Requesting entry functions
    public int getCount() {
        return itemsVector.size();
    }

    public int getVisibleCount() {
        // With neither headers nor filter, the full vector serves as the visible list and
        // collapsed flags are not consulted.
        if (!usesHeaders && filter == null) {
            return itemsVector.size();
        }
        if (visibleItems == null) {
            prepareVisibleItemsList();
        }
        return visibleItems.size();
    }

    public ListEntry getItemAt(int idx) {
        // Indexes the full vector, hidden entries and headers included, unlike getVisibleItemAt.
        return itemsVector != null ? (ListEntryImpl) itemsVector.elementAt(idx) : null;
    }

    public ListEntry getVisibleItemAt(int idx) {
        if (!usesHeaders && filter == null) {
            return (ListEntryImpl) itemsVector.elementAt(idx);
        }
        if (visibleItems == null) {
            prepareVisibleItemsList();
        }
        return (ListEntryImpl) visibleItems.elementAt(idx);
    }

    //State save/restore functions
    public Object storeState() {
        // Keys are header ids of collapsed groups; values are a marker only, since restore checks
        // just for key presence.
        Hashtable state = new Hashtable();

        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER && le.collapsed) {
                // A header's item is the item it was created for, the first of its group at that
                // time, so getHeaderId is applied to that object.
                state.put(recognizer.getHeaderId(le.item), "");
            }
        }

        return state;
    }

    public void restoreState(Object st, Object[] items) {
        itemsVector.removeAllElements();
        for (int i = 0; i < items.length; ++i) {
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
        }

        // No notify here because restoreState(st) notifies once after applying the flags.
        reArrangeItems(false);
        restoreState(st);
    }

    public void restoreState(Object st) {
        Hashtable state = (Hashtable) st;
        boolean isCollapsing = false;
        visibleItems = null;

        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

            // Each header decides the flag for itself and every entry after it up to the next
            // header; entries before the first header stay expanded. Example: with B's id stored,
            // [H(A), a1, H(B), b1] gets false, false, true, true.
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                if (state.get(recognizer.getHeaderId(le.item)) != null) {
                    isCollapsing = true;
                } else {
                    isCollapsing = false;
                }
            }

            le.collapsed = isCollapsing;
        }

        recognizer.notifyDataSetChanged();
    }


    private void reArrangeItems(boolean isNotifyDataSetChanged) {
        visibleItems = null;

        //1.Collect Items
        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            //Remove headers
            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                // After removing, i and size step back so the entry that shifted into slot i is
                // examined next.
                itemsVector.removeElementAt(i);
                --i;
                --size;
            } else {
                le.collapsed = false;
            }
        }

        //2.Sort Items
        boolean bSorted = false;
        // Bubble sort: adjacent pairs swap while compare returns a positive value, and passes
        // repeat until one makes no swap, so equal items keep their order. Example: [3,1,2]
        // becomes [1,3,2] then [1,2,3] in the first pass; the second pass swaps nothing and ends.
        while (!bSorted) {
            bSorted = true;
            for (int i = 0; i < size; ++i) {
                if (i + 1 < size) {
                    ListEntryImpl lei = (ListEntryImpl) itemsVector.elementAt(i);
                    ListEntryImpl leNext = (ListEntryImpl) itemsVector.elementAt(i + 1);

                    if (recognizer.compare(lei.item, leNext.item) > 0) {
                        itemsVector.setElementAt(leNext, i);
                        itemsVector.setElementAt(lei, i + 1);
                        bSorted = false;
                    }
                }
            }
        }

        //3.Add Headers
        addHeadersIfNeeded();

        if (isNotifyDataSetChanged) {
            recognizer.notifyDataSetChanged();
        }
    }

    private void prepareVisibleItemsList() {
        visibleItems = new Vector(itemsVector.size());
        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (isEntryVisible(le)) {
                visibleItems.addElement(le);
            }
        }
    }

    private ListEntryImpl getCorrespondingListEntry(Object item) {
        int idx = findItemIndex(item);
        return (idx != -1) ? (ListEntryImpl) itemsVector.elementAt(idx) : null;
    }

    private int getListPositionByEntryIndex(int index) {
        int listPosition = 0;

        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            if (isEntryVisible(le)) {
                // Only visible entries advance listPosition, so a hidden target falls through to
                // -1.
                if (i == index) {
                    return listPosition;
                }
                ++listPosition;
            }
        }

        return -1;
    }

    private int findItemIndex(Object item) {
        int idx = -1;

        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            // Only item entries are matched, since header entries carry an item object too and
            // would otherwise be found instead.
            if (le.type == ListEntry.LIST_ENTRY_TYPE_ITEM && recognizer.sameItems(le.item, item)) {
                return i;
            }
        }
        return idx;
    }

    private boolean isEntryVisible(ListEntryImpl le) {
        // With a filter set, the filter alone decides and collapsed flags are ignored; otherwise
        // headers always show and items show unless collapsed.
        return (filter != null) ? filter.filter(le.item) : !le.collapsed || le.type == ListEntry.LIST_ENTRY_TYPE_HEADER;
    }

    /*
        returns item index after remove
     */
    private int removeHeaderIfNeeded(int itemIndex) {
        // A header directly before the item with either the end of the vector or another header
        // after it means the item is its group's only member. Example: removing a from [H(A), a,
        // H(B), b] deletes H(A) at 0 and returns 0, the index a now has.
        if (itemsVector.size() > itemIndex && usesHeaders && filter == null) {
            int prevIdx = itemIndex - 1;
            int nextIdx = itemIndex + 1;
            if (prevIdx >= 0) {
                ListEntryImpl leBefore = (ListEntryImpl) itemsVector.elementAt(prevIdx);
                if (leBefore.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                    ListEntryImpl leAfter = null;
                    if (nextIdx < itemsVector.size()) {
                        leAfter = (ListEntryImpl) itemsVector.elementAt(nextIdx);
                    }
                    if (leAfter == null || leAfter.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                        itemsVector.removeElementAt(prevIdx);
                        itemIndex--;
                    }
                }
            }
        }

        return itemIndex;
    }

    private void addHeadersIfNeeded() {
        //Reset collapsed states
        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            le.collapsed = false;
        }

        //Add headers
        if (usesHeaders && filter == null) {
            ListEntryImpl lastHeader = null;
            for (int i = 0; i < size; ++i) {
                ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

                if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                    lastHeader = le;
                } else {
                    // After an insert the item shifts to i + 1 and is visited next against the new
                    // header, whose item is that same object; this relies on sameHeader returning
                    // true for an item compared with itself.
                    if (lastHeader == null || !recognizer.sameHeader(lastHeader.item, le.item)) {
                        lastHeader = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
                        itemsVector.insertElementAt(lastHeader, i);
                        ++size;
                    }
                }
            }
        }
    }

    private Vector getHeaderGroupAsListEntry(ListEntry aHeaderListEntry, boolean includeHeader) {
        Vector headerListEntriesGroup = new Vector();


        if (aHeaderListEntry == null || aHeaderListEntry.getType() != ListEntry.LIST_ENTRY_TYPE_HEADER) {
            return headerListEntriesGroup;
        }

        boolean start = false;
        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);
            // Matching uses equals, which ListEntryImpl does not override, so the argument must be
            // the very entry object held by this sorter.
            if (start || le.equals(aHeaderListEntry)) {
                if (le.equals(aHeaderListEntry)) {
                    start = true;
                    if (!includeHeader) {
	                    continue;
					} 
                }
                
                // Stops at the next header; the last group runs to the end of the vector.
                if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER && !(le.equals(aHeaderListEntry))) {
                    break;
                }
                headerListEntriesGroup.addElement(le);
            }
        }

        return headerListEntriesGroup;
    }

    private static int generateNewId() {
        // Pre-increment, so the first id handed out is 1.
        return ++lastEntryId;
    }

	private void setHeadersAfterAdd(Object item) {
		// Headers are added after all elements are in the list!
        ListEntryImpl lastHeader = null;
        int lastHeaderIdx = -1;

        int size = itemsVector.size();
        // The scan stops at the first item lacking a matching header, inserting one before it, or
        // at the added item itself, matched by identity; lastHeaderIdx then points at the header
        // of the group holding the new item.
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                lastHeader = le;
                lastHeaderIdx = i;
            } else {
                if (lastHeader == null || !recognizer.sameHeader(lastHeader.item, le.item)) {
                    ListEntryImpl newHeader = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
                    itemsVector.insertElementAt(newHeader, i);
                    lastHeaderIdx = i;
                    ++size;
                    break;
                } else if (le.item == item) {
                    break;
                }
            }
        }

        //Expand if collapsed
        for (int i = lastHeaderIdx; lastHeaderIdx != -1 && i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER && i != lastHeaderIdx) {
                break;
            }
            le.collapsed = false;
        }
	}

	private void addItem(Object item, boolean notify) {
        visibleItems = null;

        boolean isAdded = false;
        int headerIdx = -1;
        int size = itemsVector.size();
        for (int i = 0; i < size; ++i) {
            ListEntryImpl le = (ListEntryImpl) itemsVector.elementAt(i);

            if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
                headerIdx = i;
            } else {
                if (recognizer.sameItems(le.item, item)) {
                    // The duplicate check covers only items scanned up to the insertion point,
                    // since the loop breaks there.
                    FactoryLogger.getLogger().write(2, LOG_TAG, "attempt to add duplicate items to list");
                    return;
                }

                // The new item goes before the first existing item that compares greater or equal,
                // so among equal items it lands first.
                if (recognizer.compare(le.item, item) >= 0) {
                    // When that item opens a group and the new item belongs elsewhere, it goes
                    // before the header, joining the end of the previous group. Example: adding a2
                    // to [H(A), a1, H(B), b1], with b1 greater and a2 in A's group, inserts at
                    // index 2 giving [H(A), a1, a2, H(B), b1].
                    if (usesHeaders && filter == null && headerIdx != -1 && (headerIdx == i - 1)) {
                        if (!recognizer.sameHeader(item, le.item)) {
                            itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), headerIdx);
                        } else {
                            itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), i);
                        }
                    } else {
                        itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), i);
                    }

                    isAdded = true;
                    break;
                }
                // Reset so the header case above fires only for the item directly after a header.
                headerIdx = -1;
            }
        }

        if (!isAdded) {
            // No existing item compares greater or equal, which includes an empty list, so the
            // item is appended.
            itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item));
        }

        if (usesHeaders && filter == null) {
			setHeadersAfterAdd(item);
        }

        if (notify) {
            notifyTimer.setTimer(0);
        }
    }

	private void removeItem(Object itemToRemove, boolean notify) {
		visibleItems = null;
		
		    int idx = findItemIndex(itemToRemove);
		    if (idx != -1) {
		        //check if no items after it then remove it and notify
		        idx = removeHeaderIfNeeded(idx);
		        itemsVector.removeElementAt(idx);
		
		        if (notify) {
		            notifyTimer.setTimer(0);
		        }
		    }
	}
    //Interfaces
    public interface SortRecognizer {
        /**
         * A positive result means item1 sorts after item2; this decides both the full sort and
         * where addItem inserts.
         */
        int compare(Object item1, Object item2);

        /**
         * A run of items for which this holds shares one header; it must hold for an item compared
         * with itself.
         */
        boolean sameHeader(Object item1, Object item2);

        /**
         * Decides item identity for lookup, update, remove and duplicate detection.
         */
        boolean sameItems(Object item1, Object item2);

        /**
         * Called with the item stored in a header entry; the result is the key storeState saves.
         */
        String getHeaderId(Object expandState);

        void notifyDataSetChanged();
    }

    public interface ListEntry {

        int LIST_ENTRY_TYPE_NONE = 0;
        int LIST_ENTRY_TYPE_ITEM = 1;
        int LIST_ENTRY_TYPE_HEADER = 2;

        boolean getCollapsed();

        Object getItem();

        int getType();
    }

    public interface Filter {
        /**
         * Returning true keeps the item visible; no headers are built while a filter is set.
         */
        boolean filter(Object item);
    }

    //Internal class
    private static class ListEntryImpl implements ListEntry {
        /**
         * Assigned at construction and renewed for headers when their collapsed state changes, so
         * a changed header carries a new id.
         */
        private int id;
        private int type;
        private Object item;
        private boolean collapsed;
        private Object userData;

        private ListEntryImpl(int itemType, Object itemObject) {
            this.type = itemType;
            this.item = itemObject;
            this.id = generateNewId();
        }

        public boolean getCollapsed() {
            return this.collapsed;
        }

        public Object getItem() {
            return this.item;
        }

        public int getType() {
            return this.type;
        }

        public void setUserData(Object userData) {
            this.userData = userData;
        }

        public Object getUserData() {
            return this.userData;
        }

        public int getId() {
            return this.id;
        }
    }

}
