/*
 * Builds a scrollable list or grid widget from an XML description and draws a ListModel in it by
 * repeating one item template as replica cells. init creates the outer container item and the
 * scrolling itemsContainer, adds the optional children (selection overlay, selected templates,
 * scroll bar, separators, empty label, popup, show-more) and wires their listeners. calcItemOffset
 * measures model elements through the template to find one shared cell size and pitch, then sets
 * the replica counts. onPaintReplica maps each cell back to a model index with
 * getIndexFromPosition and fills the template with setElementData, while focus, touch, key and
 * scroll callbacks keep focusedElementIndex, the selection and the scroll bar in step.
 * getPositionFromIndex returns its result through the shared fields tmpHoriz and tmpVert, and most
 * public methods read model directly, so setModel must be called before them.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A LayoutItem whose elements are not separate items: one template is filled and painted once per
 * visible cell, so every cell shares the measured size itemWidth x itemHeight.
 */
public class LayoutListItem extends LayoutItem {

	/**
	 * Lower 16 bits go to itemsContainer as container flags, upper bits hold the FLAG_* list
	 * options; 0x10 ("pagedscrolling") switches getPositionFromIndex to page-wise order, and init
	 * always ORs in 0x20.
	 */
	protected int flags;
	/**
	 * Outer container returned by getItem; it holds itemsContainer, the scroll bar and the empty
	 * label side by side.
	 */
	protected MainControl.ItemContainer item;
	protected LayoutTextItem emptyLabel;
	/**
	 * Scrolling container with the template replicas, separators, the selection overlay, the
	 * selected templates, show-more, popup and popupBack; child items are addressed by their ids
	 * through moveItem and updateReplicaItem.
	 */
	protected MainControl.ItemContainer itemsContainer;
	/**
	 * Overlay holding selectionNormal; showSelection moves it onto the focused cell and
	 * hideSelection parks it at 0,0 and hides it.
	 */
	protected MainControl.ItemContainer selection;

	protected ListModel model;

	/**
	 * Template painted for every cell; the four arrays below hold its image, text, button and
	 * progress children in findAllItems order, and slot i of each array shows entry i of the
	 * matching ListElement array.
	 */
	protected LayoutContainerItem itemTemplate;
	protected LayoutImageItem[] itemTemplateImages;
	protected LayoutTextItem[] itemTemplateTexts;
	protected LayoutButtonItem[] itemTemplateButtons;
	protected LayoutProgressItem[] itemTemplateProgresses;
	
	/**
	 * Drawn on top of the focused element while itemsContainer has focus, or whenever no
	 * non-focused template exists; onPaintReplica skips that cell while it is visible.
	 */
	protected LayoutContainerItem selectedItem;
	protected LayoutImageItem[] selectedItemImages;
	protected LayoutTextItem[] selectedItemTexts;
	protected LayoutButtonItem[] selectedItemButtons;
	protected LayoutProgressItem[] selectedItemProgresses;

	/**
	 * Drawn on the focused element instead of selectedItem when itemsContainer has no focus.
	 */
	protected LayoutContainerItem selectedNonFocusedItem;
	protected LayoutImageItem[] selectedNonFocusedItemImages;
	protected LayoutTextItem[] selectedNonFocusedItemTexts;
	protected LayoutButtonItem[] selectedNonFocusedItemButtons;
	protected LayoutProgressItem[] selectedNonFocusedItemProgresses;

	protected LayoutContainerItem vertSeparatorTemplate;
	protected LayoutContainerItem horizSeparatorTemplate;
	
	protected LayoutScrollItem scrollItem;
	protected LayoutContainerItem popup;
	protected LayoutContainerItem popupBack;
	protected LayoutContainerItem selectionNormal;

	/**
	 * Either the EmptyLabel text item itself or an EmptyContainer; refresh shows it only while the
	 * model has no elements.
	 */
	protected LayoutItem emptyLabelItem;
	
	/**
	 * isShowMore turns the show-more row on; updateShowMore places it on the line after the last
	 * element.
	 */
	protected LayoutContainerItem showMore;
	protected boolean isShowMore;

	/**
	 * Duration passed to moveItem when the selection moves between cells; forced to 0 when
	 * platform capability bit 1 is clear.
	 */
	protected int moveTime;

	/**
	 * Index of the focused element, or -1 for none; it is kept even while getSelectedIndex reports
	 * -1.
	 */
	protected int focusedElementIndex = -1;

	/**
	 * Cells per line across the scrolling direction: grid columns in a vertical list, grid rows in
	 * a horizontal one, and 1 when FLAG_GRID is off.
	 */
	protected int lineItemCount = 1;
	/**
	 * pageSize and lineSize are only computed in paged mode (flag 0x10 without the page flag of
	 * the list orientation); lineSize is lines per page, pageSize cells per page.
	 */
	protected int pageSize;
	protected int lineSize;

	/**
	 * True while calcItemOffset runs; it blocks re-entry and makes setElementData leave child
	 * sizes alone so they can be measured freely.
	 */
	protected boolean isCalculating = false;
	/**
	 * Output of getPositionFromIndex: cell column and row of an index; overwritten by every call,
	 * so read it right after the call.
	 */
	protected int tmpHoriz;
	protected int tmpVert;
	/**
	 * Replica counts along each axis, set by calcItemOffset and passed to updateReplicaItem.
	 */
	protected int totalHoriz;
	protected int totalVert;
	/**
	 * Non-null while a deferred updateSelection is queued, so onChildGotFocus queues at most one
	 * at a time.
	 */
	protected Runnable moveSelection;

	/**
	 * Shared cell size; the offsets add the separator size to give the pitch between cells, and
	 * the pre-offsets are the leading external separator before the first cell.
	 */
	protected int itemHeight;
	protected int itemWidth;
	protected int itemOffsetX;
	protected int itemOffsetY;
	protected int itemPreOffsetX;
	protected int itemPreOffsetY;

	/**
	 * Synthetic element that combines, slot by slot, the content that produced the largest size;
	 * calcItemOffset re-measures it first on later runs so earlier maxima are kept.
	 */
	protected LayoutItem.ListElement largestElement;

	/**
	 * Largest measured width and height per template slot; a null entry means that slot has not
	 * been seen visible during measurement.
	 */
	protected DetailInfo[] largestImages;
	protected DetailInfo[] largestTexts;
	protected DetailInfo[] largestButtons;
	protected DetailInfo[] largestProgresses;

	/**
	 * Container and index setSelectionData last placed.
	 */
	protected MainControl.ItemContainer prevSelectedContainer;
	protected int prevSelectedIndex;
	
	/**
	 * Press position, compared with later move events to cancel a click that drifted too far.
	 */
	protected int xDownPos;
	protected int yDownPos;

	/**
	 * Created only for the "hideonidle" scroll flag; fires hideScroll after SCROLL_HIDE_TIMEOUT.
	 */
	protected SCTimer scrollHideTimer;
	
	/**
	 * List options live in the upper 16 bits so they never collide with the container flags passed
	 * down from the same attribute.
	 */
	public static final int FLAG_CELL_RELAYOUT = 0x400000;
	public static final int FLAG_GRID = 0x20000;
	public static final int FLAG_ALWAYS_HAVE_SEL = 0x40000;
	public static final int FLAG_SEL_ON_TOP = 0x10000;
	public static final int FLAG_VERTPAGE = 0x100000;
	public static final int FLAG_HORIZONTAL = 0x80000;
	public static final int FLAG_HORIZPAGE = 0x200000;
	public static final int FLAG_SEP_EXTERNAL = 0x800000;
	public static final int FLAG_VERT_SEP_EXTERNAL = 0x1000000;
	
	/**
	 * FLAG_SCROLL_BOTTOM is 0, so "bottom" adds no bit and the bar goes to the bottom of a
	 * horizontal list unless "top" is set.
	 */
	public static final int FLAG_SCROLL_OVERLAP = 1;
	public static final int FLAG_SCROLL_HIDEONIDLE = 2;
	public static final int FLAG_SCROLL_TOP = 4;
	public static final int FLAG_SCROLL_BOTTOM = 0;

	/**
	 * Ids given to child items; moveItem and updateReplicaItem find children by these ids, and the
	 * separators are laid out relative to TEMPLATE_ID.
	 */
	static final String HORIZ_SEPARATOR_ID = "horiz_separator";
	static final String VERT_SEPARATOR_ID = "vert_separator";
	static final String TEMPLATE_ID = "template";
	static final String EMPTY_LABEL_ID = "empty_label";
	static final String POPUP_ID = "popup";
	static final String POPUP_BACK_ID = "popup_back";
	static final String SHOW_MORE_ID = "show_more";

	/**
	 * Parallel to FLAG_VALUES: the literal at index i maps to the value at index i, for example
	 * "expandtoitems" is 3, the union of "expandtoitemsx" (1) and "expandtoitemsy" (2).
	 */
	static final String[] FLAG_LITERALS = { "expandtoitems", "expandtoitemsx", "expandtoitemsy", "shrinktoitems", "shrinktoitemsx", "shrinktoitemsy", "pagedscrolling",
		"selontop", "grid", "alwayshavesel", "horizontal", "vertpage", "horizpage", "cellrelayout", "sepexternal", "vertsepexternal" };
	static final int[] FLAG_VALUES = { 3, 1, 2, 12,
		4, 8, 16, FLAG_SEL_ON_TOP, FLAG_GRID, FLAG_ALWAYS_HAVE_SEL, FLAG_HORIZONTAL,
			FLAG_VERTPAGE, FLAG_HORIZPAGE, FLAG_CELL_RELAYOUT, FLAG_SEP_EXTERNAL, FLAG_VERT_SEP_EXTERNAL };

	/**
	 * Parallel to SCROLL_FLAG_VALUES, index by index.
	 */
	static final String[] SCROLL_FLAG_LITERALS = { "overlap", "hideonidle", "top", "bottom" };
	static final int[] SCROLL_FLAG_VALUES = { FLAG_SCROLL_OVERLAP, FLAG_SCROLL_HIDEONIDLE, FLAG_SCROLL_TOP, FLAG_SCROLL_BOTTOM };

	static final int LIST_FLAG_MASK = 0xFFFF0000;

	static final int CONTEXT_ACTION_TIMEOUT = 1000;
	/**
	 * Used both as the delay before the scroll bar starts fading and as the fade duration.
	 */
	static final int SCROLL_HIDE_TIMEOUT = 500;
	
	/**
	 * Snapshot returned by storeState and consumed by restoreState.
	 */
	private static class ListState {
		int firstVisible;
		int selection;
	}
	
	/**
	 * Largest width and height recorded for one template slot.
	 */
	private static class DetailInfo {
		int width;
		int height;
	}

	@Override
	public MainControl.Item getItem() {
		return item;
	}

	@Override
	protected void init(String name, XMLParser.XMLElement xml) {

		// Creates the containers, reads each recognised child element into its template field,
		// then appends everything in a fixed order; the ItemTemplate child is required, since
		// itemTemplate is used unchecked after the loop.
		MainControl mainControl = MainControl.getInstance();

		item = mainControl.createItemContainer(name);
		item.setLayoutItem(this);
		item.setFlags(15);

		itemsContainer = mainControl.createItemContainer("elements");
		// The FLAGS attribute feeds both the list and the container flags, with 0x20 always added.
		flags = parseFlags(xml.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES) | 0x20;

		// the lower 16 bits are container flags, the upper ones are list flags
		itemsContainer.setFlags(flags & 0xffff);
		itemsContainer.setLayoutItem(this);
		
		action = xml.getStringAttributeUpperCaseName("ACTION");
		// The selection overlay exists even without a Selection child; it then stays empty.
		selection = mainControl.createItemContainer("selection");

		// Reused by showSelection for every move instead of allocating a rect each time.
		selectionRect = new MainControl.Rect();

		int scrollWidth = 0;
		int scrollHeight = 0;
		int scrollFlags = 0;
		MainControl.Rect scrollMargins = null;
		
		// A null enumeration or one without children skips the loop and leaves all optional parts
		// null.
		Enumeration paramsEnum = xml.enumerateChildren();
		
		while (paramsEnum != null && paramsEnum.hasMoreElements()) {
			
			XMLParser.XMLElement paramElement = (XMLParser.XMLElement) paramsEnum.nextElement();
			
			if(paramElement.getName().equalsIgnoreCase("Selection")) {
				
				selectionNormal = (LayoutContainerItem) createLayoutItem("ContainerItem", "selection_normal", paramElement);
				selection.appendItem(selectionNormal.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
				
				moveTime = paramElement.getIntAttributeUpperCaseName("MOVETIME");
				// Without platform capability bit 1 the selection jumps instead of animating.
				if ((MainControl.getInstance().getPlatformsCapabilities() & 1) == 0)
					moveTime = 0;

				// The drag listener is only attached when a selection must always exist, so
				// dragging moves that selection over the elements.
				if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0)
					selectionNormal.setListener(new LayoutItemListener() {
					
						// Touch offset inside the selection at press time, so the selection keeps
						// its grip point while dragged.
						int moveDiffX;
						int moveDiffY;
						boolean isMoved = false;
						MainControl.Rect rect = new MainControl.Rect();

						// lets the selection be dragged over the elements
						@Override
					    public boolean onTouch(int touchEvent, int x, int y) {
					    	boolean isHandled = false;

							// x and y arrive relative to the selection; adding its position gives
							// coordinates inside itemsContainer.
							int i = selection.getX() + x;
							int j = selection.getY() + y;

							switch (touchEvent) {
							// End and cancel events release the touch capture and snap the
							// selection back onto the focused cell through showSelection.
							case -1:
							case 2:
							case 5:
								selectionNormal.getItem().setTouchCapture(false);
								isMoved = false;
								showSelection();
								break;

							case 0:

								isMoved = true;
								// Since i is selection.getX() + x, moveDiffX ends up equal to x,
								// the press point inside the selection.
								moveDiffX = i - selection.getX();
								moveDiffY = j - selection.getY();
								break;

							case 1:
								if (isMoved) {

									// Capturing keeps later move events coming to this listener
									// even when the finger leaves the selection.
									selectionNormal.getItem().setTouchCapture(true);
									isHandled = true;

									// A vertical list only drags along y, a horizontal list only
									// along x, and a grid along both.
									if ((flags & FLAG_GRID) == 0) {
										if ((flags & FLAG_HORIZONTAL) == 0)
											rect.setRect(selection.getX(), j - moveDiffY, selection.getWidth(), selection.getHeight());
										else
											rect.setRect(i - moveDiffX, selection.getY(), selection.getWidth(), selection.getHeight());
									} else
										rect.setRect(i - moveDiffX, j - moveDiffY,
											selection.getWidth(), selection.getHeight());

									// Clamps the dragged rect inside itemsContainer; for example a
									// left edge at -7 moves the rect 7 to the right, and a right
									// edge 5 past the width moves it 5 to the left.
									if (rect.left < 0)
										rect.move(-rect.left, 0);
									else if (rect.right > itemsContainer.getWidth())
										rect.move(itemsContainer.getWidth() - rect.right, 0);

									if (rect.top < 0)
										rect.move(0, -rect.top);
									else
										if (rect.bottom > itemsContainer.getHeight())
										rect.move(0, itemsContainer.getHeight() - rect.bottom);

									// The element under the rect centre gains focus; an index at
									// or past the element count, such as an empty cell on the last
									// grid line, is ignored.
									int newIndex = getIndexAtPosition(rect.getCenterX(), rect.getCenterY());
									if (newIndex != focusedElementIndex && newIndex < model.getElementCount())
										updateFocusedElement(newIndex);

									// Moves the selection to the dragged rect with no animation.
									itemsContainer.moveItem(selection.getId(), rect, 0);
								}
								break;
							}
							return isHandled;
						}
					});
				
			} else if(paramElement.getName().equalsIgnoreCase("Scroll")) {

				scrollItem = (LayoutScrollItem) createLayoutItem("ScrollItem", "scroll", paramElement);
				// Scroll bar orientation follows FLAG_HORIZONTAL.
				scrollItem.setFlags(((flags & FLAG_HORIZONTAL) == 0 ? 512 : 256) | 0x400);
				scrollWidth = paramElement.getIntAttributeUpperCaseName("WIDTH");
				scrollHeight = paramElement.getIntAttributeUpperCaseName("HEIGHT");
				// Scroll flags are parsed separately with their own tables, so "top" and "overlap"
				// never mix with list flags.
				scrollFlags = parseFlags(paramElement.getStringAttributeUpperCaseName("FLAGS"), SCROLL_FLAG_LITERALS, SCROLL_FLAG_VALUES);
				// Margins are read in left, right, top, bottom order, the same order used for the
				// reserved margins later in init.
				scrollMargins = new MainControl.Rect(paramElement.getIntAttributeUpperCaseName("MARGINL"),
					paramElement.getIntAttributeUpperCaseName("MARGINR"),
					paramElement.getIntAttributeUpperCaseName("MARGINT"),
					paramElement.getIntAttributeUpperCaseName("MARGINB"));

				// With "hideonidle" the bar starts fully transparent; updateScroll makes it opaque
				// and restarts the timer, whose expiry fades it out again.
				if ((scrollFlags & FLAG_SCROLL_HIDEONIDLE) != 0) {
					scrollItem.setAlpha(0);
					scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener() {
						@Override
						public void scTimerOnTimer(Object data) {
							hideScroll();
						}
					});
				}

			} else if(paramElement.getName().equalsIgnoreCase("ItemTemplate")) {

				itemTemplate = (LayoutContainerItem) createLayoutItem("ContainerItem", TEMPLATE_ID, paramElement);
				// The container flag follows the orientation: 2 for a vertical list, 1 for a
				// horizontal one, 3 for a grid, the same choice used for the popup.
				if ((flags & FLAG_GRID) == 0) {
					if ((flags & FLAG_HORIZONTAL) == 0)
						itemTemplate.getContainer().setFlags(2);
					else
						itemTemplate.getContainer().setFlags(1);
				} else
					itemTemplate.getContainer().setFlags(3);

				// findAllItems fixes the slot order; the same order is used by setElementData,
				// extractLargest and the DetailInfo arrays, so adding or reordering children in
				// the XML shifts which element entries they show.
				Vector items = findAllItems("image", itemTemplate);
				itemTemplateImages = new LayoutImageItem[items.size()];
				items.copyInto(itemTemplateImages);

				items = findAllItems("text", itemTemplate);
				itemTemplateTexts = new LayoutTextItem[items.size()];
				items.copyInto(itemTemplateTexts);
				
				items = findAllItems("button", itemTemplate);
				itemTemplateButtons = new LayoutButtonItem[items.size()];
				items.copyInto(itemTemplateButtons);
				
				items = findAllItems("progress", itemTemplate);
				itemTemplateProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(itemTemplateProgresses);

			} else if(paramElement.getName().equalsIgnoreCase("SelectedItemTemplate")) {

				// Hidden until setSelectionData fills and shows it for the focused element.
				selectedItem = (LayoutContainerItem) createLayoutItem("ContainerItem", "selected_item", paramElement);
				selectedItem.setVisible(false);

				Vector items = findAllItems("image", selectedItem);
				selectedItemImages = new LayoutImageItem[items.size()];
				items.copyInto(selectedItemImages);

				items = findAllItems("text", selectedItem);
				selectedItemTexts = new LayoutTextItem[items.size()];
				items.copyInto(selectedItemTexts);

				items = findAllItems("button", selectedItem);
				selectedItemButtons = new LayoutButtonItem[items.size()];
				items.copyInto(selectedItemButtons);

				items = findAllItems("progress", selectedItem);
				selectedItemProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(selectedItemProgresses);

			} else if(paramElement.getName().equalsIgnoreCase("SelectedNonFocusedItemTemplate")) {
				
				// Same collection as for the selected template, so both templates read the same
				// slot indices of a ListElement.
				selectedNonFocusedItem = (LayoutContainerItem) createLayoutItem("ContainerItem", "selected_non_focused_item", paramElement);
				selectedNonFocusedItem.setVisible(false);

				Vector items = findAllItems("image", selectedNonFocusedItem);
				selectedNonFocusedItemImages = new LayoutImageItem[items.size()];
				items.copyInto(selectedNonFocusedItemImages);

				items = findAllItems("text", selectedNonFocusedItem);
				selectedNonFocusedItemTexts = new LayoutTextItem[items.size()];
				items.copyInto(selectedNonFocusedItemTexts);

				items = findAllItems("button", selectedNonFocusedItem);
				selectedNonFocusedItemButtons = new LayoutButtonItem[items.size()];
				items.copyInto(selectedNonFocusedItemButtons);

				items = findAllItems("progress", selectedNonFocusedItem);
				selectedNonFocusedItemProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(selectedNonFocusedItemProgresses);

			} else if(paramElement.getName().equalsIgnoreCase("Separator") || paramElement.getName().equalsIgnoreCase("HorizSeparator")) {

				horizSeparatorTemplate = (LayoutContainerItem) createLayoutItem("ContainerItem", HORIZ_SEPARATOR_ID, paramElement);
				horizSeparatorTemplate.getContainer().setFlags(2);

			} else if(paramElement.getName().equalsIgnoreCase("VertSeparator")) {

				vertSeparatorTemplate = (LayoutContainerItem) createLayoutItem("ContainerItem", VERT_SEPARATOR_ID, paramElement);
				vertSeparatorTemplate.getContainer().setFlags(1);

			} else if(paramElement.getName().equalsIgnoreCase("EmptyLabel")) {

				emptyLabelItem = emptyLabel = (LayoutTextItem) createLayoutItem("TextItem", EMPTY_LABEL_ID, paramElement);

			} else if(paramElement.getName().equalsIgnoreCase("EmptyContainer")) {

				// An EmptyContainer is disabled and searched for a child named "empty_label" to
				// receive setEmptyText.
				emptyLabelItem = createLayoutItem("ContainerItem", EMPTY_LABEL_ID, paramElement);
				emptyLabelItem.setEnabled(false);
				emptyLabel = (LayoutTextItem) ((LayoutContainerItem) emptyLabelItem).findItem("empty_label");

			} else if(paramElement.getName().equalsIgnoreCase("Popup")) {

				// The popup starts hidden and disabled; openPopup sizes and places it over the
				// focused cell.
				popup = (LayoutContainerItem) createLayoutItem("ContainerItem", POPUP_ID, paramElement);
				// 1536 is combined with the orientation bits chosen the same way as for the item
				// template.
				int popupFlags = 1536;
				if ((flags & FLAG_GRID) == 0) {
					if ((flags & FLAG_HORIZONTAL) == 0)
						popupFlags |= 2;
					else
						popupFlags |= 1;
				} else
					popupFlags |= 3;
				
				popup.getContainer().setFlags(popupFlags);
				popup.setVisible(false);
				popup.setEnabled(false);
				
			} else if(paramElement.getName().equalsIgnoreCase("PopupBack")) {
				
				popupBack = (LayoutContainerItem) createLayoutItem("ContainerItem", POPUP_BACK_ID, paramElement);
				popupBack.setVisible(false);
				
			} else if(paramElement.getName().equalsIgnoreCase("ShowMore")) {
				
				showMore = (LayoutContainerItem) createLayoutItem("ContainerItem", SHOW_MORE_ID, paramElement);
				showMore.setVisible(false);
			}
		}
		
		// A vertical list puts the scroll bar at the right, or at the left for right-to-left text,
		// reserving scrollSavedWidth on that side of itemsContainer and of the empty label; a
		// horizontal list puts it at the bottom, or at the top with the "top" scroll flag,
		// reserving scrollSavedHeight.
		if ((flags & FLAG_HORIZONTAL) == 0) {
			// an overlapping scroll bar takes no room from the elements
			int scrollSavedWidth = (scrollFlags & FLAG_SCROLL_OVERLAP) != 0 ? 0 : scrollWidth;
			// The right-to-left branch mirrors the left-to-right one, moving the reserved margin
			// to the left.
			if (!UtilsOS.isRTL()) {
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, scrollSavedWidth, 0, 0), 3);
				if (scrollItem != null) {
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(1, "previous"), item.newVertLayout(5, "previous", "previous"), scrollWidth, 0, scrollMargins, 0);
				}
				if (emptyLabelItem != null) {
					item.appendItem(emptyLabelItem.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, scrollSavedWidth, 0, 0), 0);
				}
			} else {
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(scrollSavedWidth, 0, 0, 0), 3);
				if (scrollItem != null) {
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(2, "previous"), item.newVertLayout(5, "previous", "previous"), scrollWidth, 0, scrollMargins, 0);
				}
				if (emptyLabelItem != null) {
					item.appendItem(emptyLabelItem.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(scrollSavedWidth, 0, 0, 0), 0);
				}
			}
		} else {
			int scrollSavedHeight = (scrollFlags & FLAG_SCROLL_OVERLAP) != 0 ? 0 : scrollHeight;
			// Here the reserved room and the bar go to the bottom unless "top" is set.
			if ((scrollFlags & FLAG_SCROLL_TOP) == 0) {
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, 0, scrollSavedHeight), 3);
				if (scrollItem != null) {
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(5, "previous", "previous"), item.newVertLayout(1, "previous"), 0, scrollHeight, scrollMargins, 0);
				}
				if (emptyLabelItem != null) {
					item.appendItem(emptyLabelItem.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, 0, scrollSavedHeight), 0);
				}
			} else {
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, scrollSavedHeight, 0), 3);
				if (scrollItem != null) {
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(5, "previous", "previous"), item.newVertLayout(2, "previous"), 0, scrollHeight, scrollMargins, 0);
				}
				if (emptyLabelItem != null) {
					item.appendItem(emptyLabelItem.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, scrollSavedHeight, 0), 0);
				}
			}
		}

		itemTemplate.setListener(new LayoutItemListener() {
			@Override
			public boolean onFocusedChanged() {
				return true;
			}
		});

		// The remaining children go into itemsContainer; positions are set later by moveItem, and
		// replica counts start at 0 until calcItemOffset calls updateReplicaItem.
		itemsContainer.appendItem(selection, null, null, 0, 0, null, 0);

		if (selectedItem != null) {
			// Flag value 16 is added when FLAG_SEL_ON_TOP is set; the same bit goes to the
			// non-focused template and to the template replicas.
			itemsContainer.appendItem(selectedItem.getItem(), null, null, 0, 0, null, ((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0) | 2);
		}

		if (selectedNonFocusedItem != null) {
			itemsContainer.appendItem(selectedNonFocusedItem.getItem(), null, null, 0, 0, null, (flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0);
		}

		// The template replica's layout follows the orientation as in the ItemTemplate branch.
		if ((flags & FLAG_GRID) == 0) {
			if ((flags & FLAG_HORIZONTAL) == 0)
				itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(5), itemsContainer.newVertLayout(2), 0, 0, null,
					((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0) | 2, 0, 0, 0, 0, true);
			else
				itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(5), 0, 0, null,
					((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0) | 2, 0, 0, 0, 0, true);
		} else
			itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(2), 0, 0, null,
				((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0) | 2, 0, 0, 0, 0, true);

		// Separators are laid out against TEMPLATE_ID; the "sepexternal" and "vertsepexternal"
		// flags switch the layout mode so calcItemOffset can add separators before the first and
		// after the last line.
		if (horizSeparatorTemplate != null)
			itemsContainer.appendReplicaItem(horizSeparatorTemplate.getItem(), itemsContainer.newHorizLayout(5, TEMPLATE_ID, TEMPLATE_ID), itemsContainer.newVertLayout((flags & FLAG_SEP_EXTERNAL) != 0 ? 3 : 0, TEMPLATE_ID),0, 0, null, 0, 0, 0, 0, 0, true);

		if (vertSeparatorTemplate != null)
			itemsContainer.appendReplicaItem(vertSeparatorTemplate.getItem(), itemsContainer.newHorizLayout((flags & FLAG_VERT_SEP_EXTERNAL) != 0 ? 3 : 0, TEMPLATE_ID), itemsContainer.newVertLayout(5, TEMPLATE_ID, TEMPLATE_ID), 0, 0, null, 0, 0, 0, 0, 0, true);

		if (showMore != null) {
			itemsContainer.appendItem(showMore.getItem(), null, null, 0, 0, null, 0);
		}
		
		if (popupBack != null) {
			itemsContainer.appendItem(popupBack.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
		}
		
		if (popup != null) {
			itemsContainer.appendItem(popup.getItem(), null, null, 0, 0, null, 2);
			// While open, the popup consumes every key and closes on release (event 2) of key code
			// -2.
			popup.setListener(new LayoutItemListener() {
				@Override
				public boolean onKey(int keyEvent, int keyCode) {
					if (keyEvent == 2 && keyCode == -2) closePopup();
					return true;
				}
			});
		}
	}

	/**
	 * Replaces the model and rebuilds the display at once; the list keeps focusedElementIndex,
	 * which setSelectedIndex then clamps to the new count.
	 */
	public void setModel(ListModel model) {
		this.model = model;
		refresh();
	}

	public ListModel getModel() {
		return model;
	}

	/**
	 * Does nothing until a model is set; otherwise it closes the popup, marks the items changed
	 * and hides the selection before relayout, so no overlay is left on a stale cell.
	 */
	public void refresh() {
		if (model != null) {
			if (emptyLabelItem != null) emptyLabelItem.setVisible(model.getElementCount() == 0);
			
			closePopup();
			itemsContainer.setItemChanged();
			hideSelection();
			
			item.layoutItems();

			// After touch input without FLAG_ALWAYS_HAVE_SEL nothing is selected; otherwise the
			// previous focus is kept, or the first element is chosen when there was none.
			if (UtilsOS.isLastUserActivityTouch() && (flags & FLAG_ALWAYS_HAVE_SEL) == 0)
				focusedElementIndex = -1;
			else if (focusedElementIndex == -1)
				focusedElementIndex = 0;

			setSelectedIndex(focusedElementIndex);
			
			// With FLAG_ALWAYS_HAVE_SEL the selection is hidden now and shown again through
			// UtilsOS.runSerially, after the relayout above.
			if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0) {
				hideSelection();
				UtilsOS.runSerially(new Runnable() {
					@Override
					public void run() {
						showSelection();
					}
				});
			}

			itemsContainer.setScrollOffset(itemsContainer.getXScrollOffset(), itemsContainer.getYScrollOffset());
			updateScroll();
			itemsContainer.redraw(true);
			item.redraw();
		}
	}
	
	public void setEmptyText(String emptyText) {
		if (emptyLabel != null) emptyLabel.setText(emptyText);
	}

	public String getEmptyText() {
		return emptyLabel != null ? emptyLabel.getText() : null;
	}

	/**
	 * The focused element is drawn by a visible selected template, so it is refreshed through
	 * setSelectionData; other elements only redraw their single replica cell. Indices at or past
	 * the element count are ignored.
	 */
	public void refreshElement(int index) {
		if (index < model.getElementCount()) {
			if (index == focusedElementIndex && (selectedItem != null && selectedItem.getVisible() || selectedNonFocusedItem != null && selectedNonFocusedItem.getVisible()))
				setSelectionData();
			else {
				getPositionFromIndex(index);
				itemsContainer.redraw(itemTemplate.getItem(), tmpHoriz, tmpVert);
			}
		}
	}

	protected void getPositionFromIndex(int index) {
		// Two orders are supported: line order, where indices fill a line of lineItemCount cells
		// and move to the next line, and page order for paged scrolling, where indices fill one
		// page of lineSize lines line by line across the scroll axis. In line order with
		// lineItemCount 3, index 7 gives horiz 1, vert 2.
		if ((flags & FLAG_HORIZONTAL) == 0)
			if ((flags & 0x10) != 0 && (flags & FLAG_HORIZPAGE) == 0) {
				// Before calcItemOffset has set pageSize, tmpHoriz and tmpVert keep their previous
				// values.
				if (pageSize != 0) {
					int page = index / pageSize;
					index = index - page * pageSize;
					tmpVert = (page * lineSize + index % lineSize);
					tmpHoriz = (index / lineSize);
				}
			} else {
				tmpHoriz = (index % lineItemCount);
				tmpVert = (index / lineItemCount);
			}
		else if ((flags & 0x10) != 0 && (flags & FLAG_VERTPAGE) == 0) {
			// The horizontal paged case swaps the axes: pages run along x and each page fills its
			// columns in turn.
			if (pageSize != 0) {
				int page = index / pageSize;
				index = index - page * pageSize;
				tmpHoriz = (page * lineSize + index % lineSize);
				tmpVert = (index / lineSize);
			}
		} else {
			// Horizontal line order fills a column of lineItemCount cells top to bottom, then
			// moves right.
			tmpHoriz = (index / lineItemCount);
			tmpVert = (index % lineItemCount);
		}
	}

	protected int getIndexFromPosition(int horiz, int vert) {
		// Inverse of getPositionFromIndex; in the paged example, horiz 1 and vert 5 give 1*4 +
		// (5/4)*8 + 5%4 = 13. Cells past the last element yield indices at or past the element
		// count, so callers must check.
		return (flags & FLAG_HORIZONTAL) == 0 ?
			(flags & 0x10) != 0 && (flags & FLAG_HORIZPAGE) == 0 ? horiz * lineSize + (((vert / lineSize) * pageSize) + vert % lineSize) : lineItemCount * vert + horiz :
			(flags & 0x10) != 0 && (flags & FLAG_VERTPAGE) == 0 ? vert * lineSize + (((horiz / lineSize) * pageSize) + horiz % lineSize) : lineItemCount * horiz + vert;
	}

	@Override
	public boolean onPaintReplica(MainControl.Item replica, int horiz, int vert) {
		// Replicas other than the template, such as separators, always paint.
		boolean res = true;

		if (replica == itemTemplate.getItem()) {
			res = false;
			int index = getIndexFromPosition(horiz, vert);
			// A template cell paints only if it holds an element and is not the focused element
			// while a selected template covers it.
			if (index < model.getElementCount() && (index != focusedElementIndex ||
				(selectedItem == null || !selectedItem.getVisible()) && (selectedNonFocusedItem == null || !selectedNonFocusedItem.getVisible()))) {

				// the element does not fit the measured sizes - measure again and relayout
				if (!setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(index), false))
				{
					// Re-measures with this element included, refills the cell with the updated
					// sizes, and defers the relayout, scroll update and selection refresh through
					// UtilsOS.runSerially instead of running them during painting.
					calcItemOffset(index);
					setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(index), false);
					UtilsOS.runSerially(new Runnable() {
						@Override
						public void run() {
							item.layoutItems();
							updateScroll();
							setSelectionData();
							item.redraw();
						}
					});
				}

				// With FLAG_CELL_RELAYOUT the template is forced back to the shared cell size for
				// every cell.
				if ((flags & FLAG_CELL_RELAYOUT) != 0)
					itemTemplate.getContainer().setSize(itemWidth, itemHeight);
				res = true;
			}
		}

		return res;
	}

	/**
	 * Copies one element into template children: slot i shows entry i of the element, and a slot
	 * whose entry is missing is hidden. Outside measurement, once sizes are recorded, every shown
	 * child is forced to the largest size recorded for its slot; the result is false when a shown
	 * slot has no usable record, telling the caller the element needs measuring.
	 */
	protected boolean setElementData(LayoutImageItem[] itemTemplateImages, LayoutTextItem[] texts, LayoutButtonItem[] buttons, LayoutProgressItem[] progresses, ListElement elem, boolean isEnabled) {
		boolean ret = true;
		for (int img = 0; img < itemTemplateImages.length; img++) {
			LayoutImageItem image =itemTemplateImages[img];
			if (image != null) {
				if (elem.images != null && elem.images.length > img && elem.images[img] != null) {
					image.setVisible(true);
					image.setImage(elem.images[img]);
					// Sizes are not applied during calcItemOffset, where each child must report
					// its natural size.
					if (!isCalculating && largestImages != null) {
						if (largestImages[img] != null) {
							image.getItem().setSize(largestImages[img].width, largestImages[img].height);
						} else {
							ret = false;
						}
					}
				} else {
					image.clean();
					image.setVisible(false);
				}
			}
		}

		for (int txt = 0; txt < texts.length; txt++) {
			LayoutTextItem text = texts[txt];
			if (text != null) {
				// Unlike the other kinds, a text slot is shown whenever the array is long enough,
				// even for a null entry.
				if (elem.texts != null && txt < elem.texts .length) {
					text.setVisible(true);
					text.setText(elem.texts [txt]);
					if (!isCalculating && largestTexts != null) {
						// A recorded width of 0 is only accepted for an empty text; for example a
						// slot seen only empty so far has width 0, and the first element with text
						// there returns false to trigger re-measurement.
						if (largestTexts[txt] != null && (largestTexts[txt].width > 0 || elem.texts[txt] == null || elem.texts[txt].length() == 0)) {
							text.getItem().setSize(largestTexts[txt].width, largestTexts[txt].height);
						} else {
							ret = false;
						}
					}
				} else {
					text.setText(null);
					text.setVisible(false);
				}
			}
		}

		for (int but = 0; but < buttons.length; but++) {
			LayoutButtonItem button = buttons[but];
			if (button != null) {
				// Every button is unfocused first, since the template is reused for every element.
				button.setFocused(false);
				if (elem.buttons != null && but < elem.buttons .length && elem.buttons[but] != null) {
					// "@normal|focused|pressed|disabled|label" describes an image button
					if (elem.buttons[but].startsWith("@")) {
						// For example "@a|b|c" gives three parts: the normal, focused and pressed
						// images are set, while the disabled image and label stay null.
						String[] parts = CommonUtils.split(elem.buttons[but].substring(1), '|');
						button.setImages(parts.length > 0? parts[0] : null,
							parts.length > 1? parts[1] : null,
							parts.length > 2? parts[2] : null,
							parts.length > 3? parts[3] : null);
						button.setLabel(parts.length > 4? parts[4] : null);
					}
					else
					{
						button.setLabel(elem.buttons[but]);
					}
					button.setVisible(true);
					// isEnabled is only true when filling the focused selected template, so
					// buttons in ordinary cells are disabled.
					button.setEnabled(isEnabled);

					if (!isCalculating && largestButtons != null) {
						if (largestButtons[but] != null) {
							button.getItem().setSize(largestButtons[but].width, largestButtons[but].height);
						} else {
							ret = false;
						}
					}
				} else {
					button.setVisible(false);
					button.setEnabled(false);
				}
			}
		}

		for (int prog = 0; prog < progresses.length; prog++) {
			LayoutProgressItem progress = progresses[prog];
			if (progress != null) {
				if (elem.progresses != null && prog < elem.progresses .length && elem.progresses[prog] != null) {
					progress.setProgress(elem.progresses[prog].value, elem.progresses[prog].total);
					progress.setVisible(true);
					// A progress is enabled only if the caller allows it and the element marks
					// that progress enabled.
					progress.setEnabled(isEnabled && elem.progresses[prog].isEnabled);

					if (!isCalculating && largestProgresses != null) {
						if (largestProgresses[prog] != null) {
							progress.getItem().setSize(largestProgresses[prog].width, largestProgresses[prog].height);
						} else {
							ret = false;
						}
					}
				} else {
					progress.setVisible(false);
					progress.setEnabled(false);
				}
			}
		}

		return ret;
	}

	public int getSelectedIndex() {
		// Reports -1 when itemsContainer has no focus and FLAG_ALWAYS_HAVE_SEL is off, although
		// focusedElementIndex may still hold an index.
		return !itemsContainer.getFocused() && (flags & FLAG_ALWAYS_HAVE_SEL) == 0 ? -1 : focusedElementIndex;
	}

	public void setSelectedIndex(int index) {
		// Indices past the end clamp to the last element, for example 9 becomes 4 with five
		// elements; negative indices and an empty list clear the focus.
		if (index >= model.getElementCount()) index = model.getElementCount() - 1;

		if (index >= 0 && index < model.getElementCount()) updateFocusedElement(index);
		else updateFocusedElement(-1);
	}

	public int getFirstVisible() {
		return getIndexAtPosition(0, 0);
	}

	/**
	 * Turns a point in itemsContainer's visible area into a content position and divides by the
	 * cell pitch; for example scroll offset 120, minimum 0, pre-offset 0, y 30 and pitch 50 give
	 * row 3. An axis with pitch 0, not yet measured, stays at 0.
	 */
	private int getIndexAtPosition(int x, int y) {
		int horiz = 0;
		int vert = 0;

		if (itemOffsetX > 0)
			horiz = (itemsContainer.getXScrollOffset() + x - itemsContainer.getXMinScrollOffset() - itemPreOffsetX) / itemOffsetX;
		if (itemOffsetY > 0)
			vert = (itemsContainer.getYScrollOffset() + y - itemsContainer.getYMinScrollOffset() - itemPreOffsetY) / itemOffsetY;

		return getIndexFromPosition(horiz, vert);
	}

	public int getTotalHorizontal() {
		return totalHoriz;
	}

	public int getTotalVertical() {
		return totalVert;
	}

	public int getMaxPages() {
		// Paging is reported along the scrolling axis only.
		return (flags & FLAG_HORIZONTAL) == 0 ? itemsContainer.getYMaxPages() : itemsContainer.getXMaxPages();
	}
	
	public int getPage() {
		return (flags & FLAG_HORIZONTAL) == 0 ? itemsContainer.getYPage() : itemsContainer.getXPage();
	}

	/**
	 * The selection moves to the index with FLAG_ALWAYS_HAVE_SEL and is cleared otherwise; the
	 * scroll offset is then set to the element's cell origin.
	 */
	public void setFirstVisible(int index) {
		if (index >= 0 && index < model.getElementCount()) {
			if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0) setSelectedIndex(index);
			else setSelectedIndex(-1);
			getPositionFromIndex(index);
			itemsContainer.setScrollOffset(tmpHoriz * itemOffsetX + itemPreOffsetX, tmpVert * itemOffsetY + itemPreOffsetY);
		}
	}
	
	public void makeElementVisible(int index) {
		if (index >= 0 && index < model.getElementCount()) {
			// The template rect shifted to the cell origin stands for the element, since all cells
			// share the template's size.
			getPositionFromIndex(index);
			MainControl.Rect focusedRect = itemTemplate.rect().move(
				tmpHoriz * itemOffsetX + itemPreOffsetX,
				tmpVert * itemOffsetY + itemPreOffsetY);
			itemsContainer.makeRectVisible(focusedRect);
		}
	}

	public boolean isElementVisible(int index) {
		boolean res = false;
		if (index >= 0 && index < model.getElementCount()) {
			getPositionFromIndex(index);
			MainControl.Rect focusedRect = itemTemplate.rect().move(
				tmpHoriz * itemOffsetX + itemPreOffsetX,
				tmpVert * itemOffsetY + itemPreOffsetY);
			res = itemsContainer.isFullyVisible(focusedRect);
		}
		return res;
	}

	public boolean isElementPartiallyVisible(int index) {
		boolean res = false;
		if (index >= 0 && index < model.getElementCount()) {
			getPositionFromIndex(index);
			MainControl.Rect focusedRect = itemTemplate.rect().move(
				tmpHoriz * itemOffsetX + itemPreOffsetX,
				tmpVert * itemOffsetY + itemPreOffsetY);
			res = itemsContainer.isPartlyVisible(focusedRect);
		}
		return res;
	}

	/**
	 * Returns the cell in the coordinates of itemsContainer's parent: the content position is
	 * shifted by the container's own position minus its scroll offset, so it changes as the list
	 * scrolls. Index is not range-checked.
	 */
	public MainControl.Rect getElementRect(int index) {
		getPositionFromIndex(index);
		MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX + itemPreOffsetX,
			itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY + itemPreOffsetY,
			itemWidth, itemHeight);		

		rect.move(itemsContainer.getX() - itemsContainer.getXScrollOffset(), itemsContainer.getY() - itemsContainer.getYScrollOffset());
		
		return rect;
	}
	
	public LayoutContainerItem getPopup() {
		return popup;
	}
	
	public void openPopup(int index) {
		// Focuses the element first so the popup opens over it.
		updateFocusedElement(index);
		openPopup();
	}

	public void openPopup() {
		// Needs a popup template and a focused element inside the model.
		if (popup != null && focusedElementIndex >= 0 && focusedElementIndex < model.getElementCount()) {
			popup.getContainer().setItemChanged();
			// The popup is sized to the cell first, so its own width and height used in the rect
			// below reflect that size.
			popup.getContainer().setSize(itemWidth, itemHeight);
	
			getPositionFromIndex(focusedElementIndex);
	
			MainControl.Rect rect = MainControl.Rect.newRect(
					itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX + itemPreOffsetX,
					itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY + itemPreOffsetY, 
					popup.getWidth(), popup.getHeight());
	
			// The popup goes to the focused cell's origin, is laid out, gains focus, and the list
			// scrolls to show it.
			itemsContainer.moveItem(POPUP_ID, rect, 0);			
			itemsContainer.layoutItems();

			popup.setEnabled(true);
			popup.setFocused(true);
			itemsContainer.makeRectVisible(rect);
			// popupBack covers the whole scrollable content, from the minimum scroll offset to the
			// maximum offset plus the visible size.
			if (popupBack != null)
				itemsContainer.moveItem(POPUP_BACK_ID, MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset(), itemsContainer.getYMinScrollOffset(), itemsContainer.getXMaxScrollOffset() + itemsContainer.getWidth(), itemsContainer.getYMaxScrollOffset() + itemsContainer.getHeight()), 0);
			
			item.redraw();
		}
	}
	
	public void closePopup() {
		
		// The back is always hidden; the rest only runs while the popup is visible, so calling
		// this with the popup closed costs no relayout.
		if (popupBack != null)
			popupBack.setVisible(false);
		
		if (popup != null && popup.getVisible()) {
			
			popup.setVisible(false);
			popup.setEnabled(false);
			popup.setFocused(false);
			
			// Collapsing the popup to zero size at 0,0 keeps it from taking room in the next
			// layout.
			popup.getContainer().setPosition(0, 0);
			popup.getContainer().setSize(0, 0);
			
			itemsContainer.layoutItems();

			// After touch input the selection is dropped with the popup unless
			// FLAG_ALWAYS_HAVE_SEL is set.
			if (UtilsOS.isLastUserActivityTouch() && (flags & FLAG_ALWAYS_HAVE_SEL) == 0)
				setSelectedIndex(-1);		
			
			itemsContainer.redraw(true);
			item.redraw();
		}
	}
	
	public boolean isPopupOpened() {
		return popup != null && popup.getVisible();
	}
	
	public Object storeState() {
		ListState state = new ListState();
		state.firstVisible = getFirstVisible();
		state.selection = getSelectedIndex();
		return state;
	}

	public void restoreState(Object st) {
		// st must be an object returned by storeState; the work is deferred through
		// UtilsOS.runSerially, and the stored selection is only restored when the last input was
		// not touch and a selection existed.
		final ListState state = (ListState) st;
		UtilsOS.runSerially(new Runnable() {
			@Override
			public void run() {
				setFirstVisible(state.firstVisible);
				if (!UtilsOS.isLastUserActivityTouch() && state.selection != -1)
					setSelectedIndex(state.selection);
			}
		});
	}

	public void setShowMore(boolean isShowMore) {
		// Ignored without a show-more template or when the state does not change.
		if (showMore != null && this.isShowMore != isShowMore) {
			this.isShowMore = isShowMore;
			updateShowMore();
		}
	}
	
	public LayoutContainerItem getShowMore() {
		return showMore;
	}
	
	private void updateShowMore() {
		if (showMore != null) {
			int count;
			if (model != null)
				count = model.getElementCount();
			else
				count = 0;
			
			// For example count 7 with lineItemCount 3 gives ((6/3)+1)*3 = 9, so in line order the
			// row starts at horiz 0, vert 3, right after the last full or partial line.
			if (isShowMore && count > 0) {
				// placed at the start of the line after the last element
				getPositionFromIndex((((count - 1) / lineItemCount) + 1) * lineItemCount);
				MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX + itemPreOffsetX,
					itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY + itemPreOffsetY,
					0, 0);
				int showMoreFlags = 0;
				// The rect spans the whole container across the scrolling axis with zero extent
				// along it.
				if ((flags & FLAG_HORIZONTAL) == 0) {
					showMoreFlags |= 2;
					rect.right = rect.left + itemsContainer.getWidth();
				} else {
					showMoreFlags |= 1;
					rect.bottom = rect.top + itemsContainer.getHeight();
				}
				showMore.getContainer().setFlags(showMoreFlags);
				showMore.getContainer().setItemChanged();
				FactoryLogger.getLogger().write("ShowMore: line=" + lineItemCount + " tmpHoriz=" + tmpHoriz + " tmpVert=" + tmpVert + " rect=" + rect);
				itemsContainer.moveItem(SHOW_MORE_ID, rect, 0);
			} else {
				// When turned off or the list is empty, the row gets container flags 0, an empty
				// rect and is hidden.
				showMore.getContainer().setFlags(0);
				showMore.getContainer().setItemChanged();
				itemsContainer.moveItem(SHOW_MORE_ID, new MainControl.Rect(), 0);
				showMore.setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onAction(MainControl.Item item, String action, int actionEvent) {
		boolean actionRes = super.onAction(item, action, actionEvent);
		// On a release action (event 2) coming from the outer item, the pending press is cleared
		// now and again in a deferred run, which also clears the selection unless
		// FLAG_ALWAYS_HAVE_SEL is set.
		if (item == this.item && actionEvent == 2) {
			FactoryLogger.getLogger().write("Got child action " + action + " RELEASE");
			wasPressed = false;
			UtilsOS.runSerially(new Runnable() {
				@Override
				public void run() {
					wasPressed = false;
					if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0)
						setSelectedIndex(-1);
				}
			});
		}
		return actionRes;
	}

	@Override
	public void onChildGotFocus(MainControl.Item item, MainControl.Item childItem, int focusHoriz, int focusVert) {
		super.onChildGotFocus(item, childItem, focusHoriz, focusVert);
		// Only focus moving onto a template replica matters; its cell position is mapped to an
		// element, and an empty cell clears the focus.
		if (childItem == itemTemplate.getItem() && model != null && model.getElementCount() > 0) {
			int prevFocusedElement = focusedElementIndex;
			int newIndex = getIndexFromPosition(focusHoriz, focusVert);
			if (newIndex >= model.getElementCount()) updateFocusedElement(-1);
			else {
				updateFocusedElement(newIndex);
				updateSelection();
				// A second updateSelection runs through UtilsOS.runSerially; moveSelection keeps
				// only one such run queued.
				if (moveSelection == null) {
					moveSelection = new Runnable() {
						@Override
						public void run() {
							updateSelection();
							moveSelection = null;
						}
					};
					UtilsOS.runSerially(moveSelection);
				}
				// Moving between elements by keys cancels an armed press, so a key release does
				// not fire the action on a different element.
				if (prevFocusedElement >= 0 && prevFocusedElement != focusedElementIndex && !UtilsOS.isLastUserActivityTouch()) {
					wasPressed = false;
				}
				// Under touch, focusing an element stops the current scroll movement.
				if (UtilsOS.isLastUserActivityTouch()) {
					itemsContainer.stopScroll();
				}
			}
		}
	}

	/**
	 * Both selected templates are hidden first, then at most one is chosen: selectedItem while
	 * itemsContainer has focus or when no non-focused template exists, else selectedNonFocusedItem
	 * while unfocused. The chosen one is filled, moved over the focused cell and, if it is
	 * selectedItem, focused.
	 */
	protected void setSelectionData() {
		if (focusedElementIndex >= 0 && focusedElementIndex < model.getElementCount()) {

			boolean setFocus = false;
			MainControl.ItemContainer selectedContainer = null;

			if (selectedItem != null)
				selectedItem.setVisible(false);
			if (selectedNonFocusedItem != null)
				selectedNonFocusedItem.setVisible(false);
			
			if (selectedItem != null && (itemsContainer.getFocused() || selectedNonFocusedItem == null)) {
				setFocus = true;
				selectedContainer = selectedItem.getContainer();
				ListElement elem = model.getElementAt(focusedElementIndex);
	
				setElementData(selectedItemImages, selectedItemTexts, selectedItemButtons, selectedItemProgresses, elem, true);
				// With FLAG_CELL_RELAYOUT the chosen template is marked changed so it lays out
				// again for the new content.
				if ((flags & FLAG_CELL_RELAYOUT) != 0) selectedContainer.setItemChanged();
	
			} else {
				if (selectedNonFocusedItem != null && !itemsContainer.getFocused()) {
	
					selectedContainer = selectedNonFocusedItem.getContainer();
					ListElement elem = model.getElementAt(focusedElementIndex);
	
					setElementData(selectedNonFocusedItemImages, selectedNonFocusedItemTexts, selectedNonFocusedItemButtons, selectedNonFocusedItemProgresses, elem, false);
					if ((flags & FLAG_CELL_RELAYOUT) != 0) selectedContainer.setItemChanged();
				}
			}
	
			if (selectedContainer != null) {
				selectedContainer.setVisible(true);
	
				if (prevSelectedContainer != selectedContainer || prevSelectedIndex != focusedElementIndex) {
					prevSelectedContainer = selectedContainer;
					prevSelectedIndex = focusedElementIndex;
				}
	
				getPositionFromIndex(focusedElementIndex);
				MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX + itemPreOffsetX,
					itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY + itemPreOffsetY, itemWidth, itemHeight);
				itemsContainer.moveItem(selectedContainer.getId(), rect, 0);
	
				if (setFocus) selectedContainer.setFocused(true);
			}
		}
	}

	protected void updateSelection() {
		// Shows the selection only for a valid focused index while itemsContainer has focus or
		// FLAG_ALWAYS_HAVE_SEL is set; every other case hides it.
		if (focusedElementIndex >= 0 && focusedElementIndex < model.getElementCount() && (itemsContainer.getFocused() || (flags & FLAG_ALWAYS_HAVE_SEL) != 0)) {
			updateFocusedElement(focusedElementIndex);
			showSelection();
		} else
			hideSelection();
	}
	
	protected MainControl.Rect selectionRect;
	
	private void showSelection() {
		
		// Places the overlay on the focused cell in content coordinates.
		getPositionFromIndex(focusedElementIndex);
		selectionRect.setRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX + itemPreOffsetX,
			itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY + itemPreOffsetY,
			itemWidth, itemHeight);

		// animate only when the selection is already shown
		itemsContainer.moveItem(selection.getId(), selectionRect, selection.getVisible() ? moveTime : 0);

		setSelectionData();
	}

	protected void updateScroll() {
		if (scrollItem != null) {

			int from, to, total;

			if ((flags & FLAG_HORIZONTAL) == 0) {
				// For example with minimum 0, maximum 400, visible height 200 and offset 100, the
				// bar gets from 100, to 300 and total 600.
				from = itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset();
				to = itemsContainer.getYScrollOffset() + itemsContainer.getHeight() - itemsContainer.getYMinScrollOffset();
				total = itemsContainer.getYMaxScrollOffset() - itemsContainer.getYMinScrollOffset() + itemsContainer.getHeight();
			} else {
				from = itemsContainer.getXScrollOffset() - itemsContainer.getXMinScrollOffset();
				to = itemsContainer.getXScrollOffset() + itemsContainer.getWidth() - itemsContainer.getXMinScrollOffset();
				total = itemsContainer.getXMaxScrollOffset() - itemsContainer.getXMinScrollOffset() + itemsContainer.getWidth();
			}

			// The bar is hidden when all content fits, and otherwise only touched when a value
			// changed; with hide-on-idle it is made fully opaque and the hide timer is restarted.
			if (from == 0 && to >= total) scrollItem.setVisible(false);
			else if (!(scrollItem.getScrollTotal() == total && scrollItem.getScrollFrom() == from && scrollItem.getScrollTo() == to )) {
				scrollItem.setVisible(true);
				scrollItem.setScroll(from, to, total);
				if (scrollHideTimer != null) {
					item.stopFadeItem(scrollItem.getItem());
					scrollItem.setAlpha(255);
					scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
				}
				scrollItem.redraw();
			}
		}
	}

	protected void updateFocusedElement(int index) {
		// A changed index posts the action with event 3, but only while itemsContainer has focus.
		if (focusedElementIndex != index) {
			focusedElementIndex = index;

			if (action != null && itemsContainer.getFocused()) {
				item.postAction(action, 3);
			}
		}

		// With focus, the focused element's replica cell receives focus; without focus, the
		// selection is shown or hidden depending on FLAG_ALWAYS_HAVE_SEL; index -1 hides it and
		// unfocuses the template.
		if (focusedElementIndex >= 0) {
			if (itemsContainer.getFocused()) {
				getPositionFromIndex(focusedElementIndex);
				itemsContainer.focusReplica(itemTemplate.getItem(), tmpHoriz, tmpVert);
			} else if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) hideSelection();
			else showSelection();
		} else {
			hideSelection();
			itemTemplate.setFocused(false);
		}
	}

	private void hideSelection() {
		if (selection.getVisible()) {
			selection.redraw();
			selection.setVisible(false);
			selection.setPosition(0, 0);
		}
		// The selected templates are parked at 0,0 with zero size.
		if (selectedItem != null) {
			selectedItem.setVisible(false);
			selectedItem.getItem().setPosition(0, 0);
			selectedItem.getItem().setSize(0, 0);
		}
		if (selectedNonFocusedItem != null) {
			selectedNonFocusedItem.setVisible(false);
			selectedNonFocusedItem.getItem().setPosition(0, 0);
			selectedNonFocusedItem.getItem().setSize(0, 0);
		}
		// Redrawing the focused cell lets onPaintReplica draw it normally again, since no selected
		// template is visible now.
		if (focusedElementIndex >= 0) {
			getPositionFromIndex(focusedElementIndex);
			itemsContainer.redraw(itemTemplate.getItem(), tmpHoriz, tmpVert);
		}
	}

	@Override
	public boolean onFocusedChanged(MainControl.Item item) {
		boolean res;
		// Handles focus changes of itemsContainer only when the model has elements; everything
		// else goes to the superclass.
		if (item == itemsContainer && model != null && model.getElementCount() > 0) {
			if (itemsContainer.getFocused()) {
				// Focus gained by touch without FLAG_ALWAYS_HAVE_SEL only scrolls the current, or
				// first, element into view without selecting it.
				if (UtilsOS.isLastUserActivityTouch() && (flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
					int index = 0;
					if (focusedElementIndex >= 0 && focusedElementIndex < model.getElementCount())
						index = focusedElementIndex;

					getPositionFromIndex(index);
					MainControl.Rect focusedRect = itemTemplate.rect().move(
						tmpHoriz * itemOffsetX + itemPreOffsetX,
						tmpVert * itemOffsetY + itemPreOffsetY);
					itemsContainer.makeRectVisible(focusedRect);
				} else {
					// Focus gained by keys, or with FLAG_ALWAYS_HAVE_SEL, selects the current
					// element or the first one.
					int index = focusedElementIndex;
					if (index == -1) index = 0;
					updateFocusedElement(index);
				}
			} else {
				// On focus loss a pending press is dropped; under touch without
				// FLAG_ALWAYS_HAVE_SEL the index is also cleared, and updateFocusedElement then
				// hides or keeps the selection.
				wasPressed = false;
				if (UtilsOS.isLastUserActivityTouch() &&(flags & FLAG_ALWAYS_HAVE_SEL) == 0)
					focusedElementIndex = -1;
				updateFocusedElement(focusedElementIndex);
				itemTemplate.setFocused(false);
			}
			updateScroll();
			res = true;
		} else res = super.onFocusedChanged(item);
		return res;
	}

	@Override
	public void onScroll(MainControl.Item item) {
		super.onScroll(item);
		if (item == itemsContainer) {
			updateScroll();
			
			// Show-more must start at the content's minimum offset across the scrolling axis; if a
			// scroll leaves it elsewhere, it is placed again and the list is relaid out.
			if (isShowMore && showMore != null && ((flags & FLAG_HORIZONTAL) == 0 && showMore.getItem().left() != itemsContainer.getXMinScrollOffset() || 
					(flags & FLAG_HORIZONTAL) != 0 && showMore.getItem().top() != itemsContainer.getYMinScrollOffset())) {
				FactoryLogger.getLogger().write("ShowMore: incorrect location - fixing");
				updateShowMore();
				this.item.layoutItems();
				updateScroll();
				setSelectionData();
				this.item.redraw();
			}			
		}
	}

	private void hideScroll() {
		// Called from the hide timer; fades the bar to alpha 0 over SCROLL_HIDE_TIMEOUT.
		item.fadeItem(scrollItem.getItem(), 0, SCROLL_HIDE_TIMEOUT);
	}

	@Override
	public void onSizeChanged(MainControl.Item item) {
		super.onSizeChanged(item);
		if (item == itemsContainer) {
			updateScroll();
			// Hiding the overlay first makes showSelection move it without animation, since it
			// only animates a visible selection; FLAG_ALWAYS_HAVE_SEL then makes it visible again.
			selection.setVisible(false);
			updateSelection();
			if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0) selection.setVisible(true);
		}
	}

	@Override
	public void onLayoutReplica(MainControl.Item replica) {
		// -1 means no particular element must be measured in addition.
		if (replica == itemTemplate.getItem() && model != null)
			calcItemOffset(-1);
	}

	/**
	 * Compares each visible template child with the size recorded for its slot; on growth it
	 * records the new size and copies that child's content into largestElement, so that element
	 * reproduces every maximum at once. Returns true when any slot grew. Needs the DetailInfo
	 * arrays and largestElement created by calcItemOffset.
	 */
	protected boolean extractLargest() {
		boolean isStillGrowing = false;
		int i;

		for (i = 0; i < itemTemplateImages.length; i++) {
			LayoutImageItem imageItem = itemTemplateImages[i];
			DetailInfo info = largestImages[i];
			if (imageItem.getVisible() && (info == null || info.width < imageItem.getWidth() || info.height < imageItem.getHeight())) {
				if (info == null) {
					info = new DetailInfo();
					largestImages[i] = info;
				}
				largestElement.images[i] = imageItem.getImage();
				info.width = imageItem.getWidth();
				info.height = imageItem.getHeight();
				isStillGrowing = true;
			}
		}

		for (i = 0; i < itemTemplateTexts.length; i++) {
			LayoutTextItem textItem = itemTemplateTexts[i];
			DetailInfo info = largestTexts[i];
			if (textItem.getVisible() && (info == null || info.width < textItem.getWidth() || info.height < textItem.getHeight())) {
				if (info == null) {
					info = new DetailInfo();
					largestTexts[i] = info;
				}
				largestElement.texts[i] = textItem.getText();
				info.width = textItem.getWidth();
				info.height = textItem.getHeight();
				isStillGrowing = true;
			}
		}

		for (i = 0; i < itemTemplateButtons.length; i++) {
			LayoutButtonItem buttonItem = itemTemplateButtons[i];
			DetailInfo info = largestButtons[i];
			if (buttonItem.getVisible() && (info == null || info.width < buttonItem.getWidth() || info.height < buttonItem.getHeight())) {
				if (info == null) {
					info = new DetailInfo();
					largestButtons[i] = info;
				}
				largestElement.buttons[i] = buttonItem.getLabel();
				// A null label is stored as "", so setElementData still treats the slot as present
				// when largestElement is measured again.
				if (largestElement.buttons[i] == null) largestElement.buttons[i] = "";
				info.width = buttonItem.getWidth();
				info.height = buttonItem.getHeight();
				isStillGrowing = true;
			}
		}

		for (i = 0; i < itemTemplateProgresses.length; i++) {
			LayoutProgressItem progressItem = itemTemplateProgresses[i];
			DetailInfo info = largestProgresses[i];
			if (progressItem.getVisible() && (info == null || info.width < progressItem.getWidth() || info.height < progressItem.getHeight())) {
				if (info == null) {
					info = new DetailInfo();
					largestProgresses[i] = info;
					// The ProgressValues is created only with a new record; later growth reuses
					// it.
					largestElement.progresses[i] = new ProgressValues(0,0);
				}
				largestElement.progresses[i].total = progressItem.getProgressTotal();
				largestElement.progresses[i].value = progressItem.getProgressValue();
				info.width = progressItem.getWidth();
				info.height = progressItem.getHeight();
				isStillGrowing = true;
			}
		}

		return isStillGrowing;
	}

	/**
	 * Finds the shared cell size and pitch, the items per line, and the replica counts for the
	 * current model; specificIndex, when not negative, is measured in addition to the sampled
	 * elements.
	 */
	private void calcItemOffset(int specificIndex) {
		// Re-entry is ignored, and while the flag is set setElementData lets children take their
		// natural sizes.
		if (!isCalculating) {
			isCalculating = true;

			itemOffsetX = 0;
			itemOffsetY = 0;
			itemPreOffsetX = 0;
			itemPreOffsetY = 0;

			int elemCount = model.getElementCount();

			if (elemCount > 0) {
				int i;

				int vertSepWidth = 0;
				int horizSepHeight = 0;

				int width = itemsContainer.getWidth();
				int height = itemsContainer.getHeight();

				// 0 is passed for the scrolling axis, or for both in a grid, while the other axis
				// keeps the container's extent.
				if ((flags & FLAG_GRID) != 0) {
					width = height = 0;
				} else {
					if ((flags & FLAG_HORIZONTAL) == 0) height = 0;
					else width = 0;
				}

				// Cells are only measured once the container has a width, or always in a grid.
				if (itemsContainer.getWidth() > 0 || (flags & FLAG_GRID) != 0) {
					largestImages = new DetailInfo[itemTemplateImages.length];
					largestTexts = new DetailInfo[itemTemplateTexts.length];
					largestButtons = new DetailInfo[itemTemplateButtons.length];
					largestProgresses = new DetailInfo[itemTemplateProgresses.length];

					// The first run starts from an empty combined element and a zero size; later
					// runs measure the previous combined element first, so earlier maxima survive.
					if (largestElement == null) {
						largestElement = new ListElement(new String[itemTemplateImages.length], new String[itemTemplateTexts.length], new String[itemTemplateButtons.length], new ProgressValues[itemTemplateProgresses.length]);
						itemWidth = itemHeight = 0;
					} else {
						setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, largestElement, false);
						itemTemplate.getContainer().setSize(width, height);
						itemHeight = itemTemplate.getHeight();
						itemWidth = itemTemplate.getWidth();

						extractLargest();

					}

					// Trace: elements 0 and 1 are always measured, and element 2 only if element 1
					// grew the size, then on while growth continues; a list of ten similar
					// elements stops after two.
					boolean isStillGrowing = false;

					// measure at least two elements and go on while the size keeps growing
					for (i = 0; i < elemCount && (isStillGrowing || i < 2); isStillGrowing = measureElement(width, height, i),i++);
					if(specificIndex >= 0 ) measureElement(width, height, specificIndex);
					
					// The records are cleared again and rebuilt from the combined element at the
					// final cell size; these are the sizes setElementData later forces on every
					// cell.
					largestImages = new DetailInfo[itemTemplateImages.length];
					largestTexts = new DetailInfo[itemTemplateTexts.length];
					largestButtons = new DetailInfo[itemTemplateButtons.length];
					largestProgresses = new DetailInfo[itemTemplateProgresses.length];

					setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, largestElement, false);
					itemTemplate.getContainer().setSize(itemWidth, itemHeight);
					extractLargest();

					if (selectedItem != null && focusedElementIndex >= 0 && focusedElementIndex < elemCount && selectedItem.getVisible())
						setElementData(selectedItemImages, selectedItemTexts, selectedItemButtons, selectedItemProgresses, model.getElementAt(focusedElementIndex), true);

					if (selectedNonFocusedItem != null && focusedElementIndex >= 0 && focusedElementIndex < elemCount && selectedNonFocusedItem.getVisible())
						setElementData(selectedNonFocusedItemImages, selectedNonFocusedItemTexts, selectedNonFocusedItemButtons, selectedNonFocusedItemProgresses, model.getElementAt(focusedElementIndex), false);

					// Before separators are measured, the template is set to a single replica and
					// the separators to none.
					if (vertSeparatorTemplate != null || horizSeparatorTemplate != null) {
						itemsContainer.updateReplicaItem(TEMPLATE_ID, 1, 1, 0, 0, true);
						
						if (horizSeparatorTemplate != null)
							itemsContainer.updateReplicaItem(HORIZ_SEPARATOR_ID, 0, 0, 0, 0, true);
						if (vertSeparatorTemplate != null)
							itemsContainer.updateReplicaItem(VERT_SEPARATOR_ID, 0, 0, 0, 0, true);
					}
					
					if (vertSeparatorTemplate != null) {
						vertSeparatorTemplate.getContainer().layoutItems();
						vertSepWidth = vertSeparatorTemplate.getWidth();
					}
					if (horizSeparatorTemplate != null) {
						horizSeparatorTemplate.getContainer().layoutItems();
						horizSepHeight = horizSeparatorTemplate.getHeight();
					}
					// Pitch is cell plus separator; external separators add a leading offset
					// before the first cell.
					itemOffsetX = itemWidth + vertSepWidth;
					itemOffsetY = itemHeight + horizSepHeight;

					if ((flags & FLAG_SEP_EXTERNAL) != 0) itemPreOffsetY = horizSepHeight;
					if ((flags & FLAG_VERT_SEP_EXTERNAL) != 0) itemPreOffsetX = vertSepWidth;
				}
				lineItemCount = 1;
				if ((flags & FLAG_GRID) != 0) {
					if ((flags & FLAG_HORIZONTAL) == 0 && itemOffsetX > 0 && itemsContainer.getWidth() > 0) {
						// For width 320, cell 100 and separator 10 the pitch is 110: internal
						// separators give (320+10)/110 = 3 columns, because the last column has no
						// trailing separator, while external ones give (320-10)/110 = 2.
						int width1 = (itemsContainer.getWidth() + ((flags & FLAG_VERT_SEP_EXTERNAL) != 0? -vertSepWidth : vertSepWidth));
						lineItemCount = width1 / itemOffsetX;
					} else if ((flags & FLAG_HORIZONTAL) != 0 && itemOffsetY > 0 && itemsContainer.getHeight() > 0) {
						int height1 = itemsContainer.getHeight() + ((flags & FLAG_SEP_EXTERNAL) != 0? -horizSepHeight : horizSepHeight);
						lineItemCount = height1 / itemOffsetY;
					}
				}

				// At least one item per line, so the divisions below never divide by 0.
				if (lineItemCount <= 0) lineItemCount = 1;

				if ((flags & FLAG_HORIZONTAL) == 0) {
					// Line order: e.g. 7 elements with 3 per line give 3 columns and (6/3)+1 = 3
					// rows.
					if ((flags & 0x10) == 0 || (flags & FLAG_HORIZPAGE) != 0) {
						totalHoriz = lineItemCount;
						totalVert = ((elemCount - 1) / lineItemCount + 1);
					} else {
						// Page order: lineSize lines fit on one page; e.g. lineSize 4,
						// lineItemCount 2 and 13 elements give pageSize 8, one full page,
						// totalVert 4 + min(4, 5) = 8 and totalHoriz min(2, 12/4+1) = 2.
						lineSize = 1;
						if (itemOffsetY > 0)
							lineSize = (itemsContainer.getHeight() + ((flags & FLAG_SEP_EXTERNAL) != 0? -horizSepHeight : horizSepHeight)) / itemOffsetY;
						if (lineSize == 0) lineSize = 1;

						pageSize = lineSize * lineItemCount;
						i = elemCount / pageSize;
						int j = elemCount - pageSize * i;
						totalVert = lineSize * i + Math.min(lineSize, j);
						totalHoriz = Math.min(lineItemCount, (elemCount - 1) / lineSize + 1);
					}
				} else {
					// Horizontal lists repeat the same two cases with the axes swapped.
					if ((flags & 0x10) == 0 || (flags & FLAG_VERTPAGE) != 0) {
						totalVert = lineItemCount;
						totalHoriz = (elemCount - 1) / lineItemCount + 1;
					} else {
						lineSize = 1;
						if (itemOffsetX > 0)
							lineSize = (itemsContainer.getWidth() + ((flags & FLAG_VERT_SEP_EXTERNAL) != 0? -vertSepWidth : vertSepWidth)) / itemOffsetX;
						if (lineSize == 0) lineSize = 1;

						pageSize = lineSize * lineItemCount;
						i = elemCount / pageSize;
						int j = elemCount - pageSize * i;
						totalHoriz = lineSize * i + Math.min(lineSize, j);
						totalVert = Math.min(lineItemCount, (elemCount - 1) / lineSize + 1);
					}
				}

				itemsContainer.updateReplicaItem(TEMPLATE_ID, totalHoriz, totalVert, itemOffsetX, itemOffsetY, true);

				// Internal separators sit between lines, one fewer than the lines; external ones
				// also bound both ends, one more.
				if (horizSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(HORIZ_SEPARATOR_ID, totalHoriz, (flags & FLAG_SEP_EXTERNAL) != 0? totalVert + 1 : (totalVert - 1), itemOffsetX, itemOffsetY, true);
				if (vertSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(VERT_SEPARATOR_ID, (flags & FLAG_VERT_SEP_EXTERNAL) != 0? totalHoriz + 1 : (totalHoriz - 1), totalVert, itemOffsetX, itemOffsetY, true);
			} else {
				// An empty model shows no replicas at all.
				itemsContainer.updateReplicaItem(TEMPLATE_ID, 0, 0, 0, 0, true);
				if (horizSeparatorTemplate != null) itemsContainer.updateReplicaItem(HORIZ_SEPARATOR_ID, 0, 0, 0, 0, true);
				if (vertSeparatorTemplate != null) itemsContainer.updateReplicaItem(VERT_SEPARATOR_ID, 0, 0, 0, 0, true);
			}

			// Show-more is placed with the new pitch.
			updateShowMore();
			
			isCalculating = false;
		}
	}

	/**
	 * Fills the template with element i, lets it size itself under the given constraints, grows
	 * itemWidth and itemHeight, and records per-slot maxima; returns true when anything grew.
	 */
	private boolean measureElement(int width, int height, int i) {
		boolean isStillGrowing = false;
		setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(i), false);		
		itemTemplate.getContainer().setSize(width, height);

		if (itemHeight < itemTemplate.getHeight()) {
			itemHeight = itemTemplate.getHeight();
			isStillGrowing = true;
		}
		if (itemWidth < itemTemplate.getWidth()) {
			itemWidth = itemTemplate.getWidth();
			isStillGrowing = true;
		}
		if(extractLargest()) isStillGrowing = true;
		return isStillGrowing;
	}

	@Override
	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
		boolean res;
		
		// Keys only reach the list when no popup is open, the event is for itemsContainer and the
		// superclass did not handle it.
		if ((popup == null || !popup.getVisible()) && itemsContainer == item && !super.onKey(item, keyEvent, keyCode)) {

			// Key code -5 with an action is a click: press (event 0) arms it, release (event 2)
			// posts the action with event 4 if armed and an element is focused.
			if (action != null && keyCode == -5) {
				switch (keyEvent) {
				case 0:
					wasPressed = true;
					break;
				case 2:
					if (action != null && wasPressed && focusedElementIndex >= 0) item.postAction(action, 4);
					wasPressed = false;
					break;
				}
				res = true;
			} else res = false;
		} else res = false;
	    return res;
	}
	
	private boolean inRange(int x1, int y1, int x2, int y2, int maxDistance) {
		// Compares squared distances, avoiding a square root; (0,0) and (3,4) are 5 apart and pass
		// a tolerance of 5.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= maxDistance * maxDistance;
	}
	
	@Override
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
		boolean res;
		// A listener returning true consumes the event; an open popup blocks all list touch
		// handling.
		if (listener == null || !listener.onTouch(touchEvent, x, y)) {
			if (popup == null || !popup.getVisible()) {
				if (itemsContainer == item) {
					switch (touchEvent) {
					// A press hides the overlay unless FLAG_ALWAYS_HAVE_SEL is set, then runs the
					// case 3 code to arm the click at this position.
					case 0:
						if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) selection.setVisible(false);
						// no break;
					case 3:
						if (action != null) {
							wasPressed = true;
							xDownPos = x;
							yDownPos = y;
						}
						res = false;
						break;
					case 1:
						// moving away from the press point cancels the click
						if (wasPressed && !inRange(xDownPos, yDownPos, x, y, MainControl.TOUCH_TOLERANCE)) {
							wasPressed = false;
							if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
								setSelectedIndex(-1);
							}
						}
						res = false;
						break;
					// A cancelled touch drops the press and, without FLAG_ALWAYS_HAVE_SEL, the
					// selection.
					case -1:
						wasPressed = false;
						if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) setSelectedIndex(-1);
						res = false;
						break;
					case 4:
					case 2:
						// The click fires on release only in touch mode 1, or always for event 4,
						// and only when armed and an element is focused; event 5 is tried first
						// and event 4 is posted if that post returns false.
						if ((MainControl.getInstance().getTouchMode() == 1 || touchEvent == 4) && action != null && wasPressed && focusedElementIndex >= 0) {
							if (!item.postAction(action, 5)) item.postAction(action, 4);
						}
						wasPressed = false;
						if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
							// The deferred clear only runs if the focus has not moved meanwhile,
							// so a new selection made in between is kept.
							final int savedFocusedElementIndex = focusedElementIndex;
							UtilsOS.runSerially(new Runnable() {
								@Override
								public void run() {
									if (savedFocusedElementIndex == focusedElementIndex) {
										setSelectedIndex(-1);
									}
								}
							});
						}
						// Every case reports the event as not handled, so it continues through the
						// framework.
						res = false;
						break;
					default:
						res = false;
						break;
					}
				} else res = false;
			} else res = false;
		} else res = true;
		return res;
	}
}
