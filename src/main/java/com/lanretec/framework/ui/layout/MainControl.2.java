package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public abstract class MainControl {
  protected Item touchItem;

  public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {
    // Position - horizontal
    public static final int HORIZ_LEFT_TO_LEFT = 2;
    public static final int HORIZ_LEFT_TO_RIGHT = 0;
    public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_LEFT_SECOND = 8;
    public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_RIGHT_SECOND = 6;
    public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_LEFT_SECOND = 7;
    public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND = 5;
    public static final int HORIZ_RIGHT_TO_LEFT = 3;
    public static final int HORIZ_RIGHT_TO_RIGHT = 1;
    public static final int HORIZ_CENTER = 4;

    // Position - vertical
    public static final int VERT_BOTTOM_TO_BOTTOM = 1;
    public static final int VERT_BOTTOM_TO_TOP = 3;
    public static final int VERT_TOP_TO_BOTTOM = 0;
    public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_BOTTOM_SECOND = 6;
    public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_TOP_SECOND = 8;
    public static final int VERT_TOP_TO_TOP = 2;
    public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND = 5;
    public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_TOP_SECOND = 7;
    public static final int VERT_CENTER = 4;

    public static final int FLAG_SHRINK_TO_ITEMS_X = 0x4; // container will shrink to the width of children items
    public static final int FLAG_SHRINK_TO_ITEMS_Y = 0x8; // container will shrink to the height of children items
    public static final int FLAG_SHRINK_TO_ITEMS = FLAG_SHRINK_TO_ITEMS_X | FLAG_SHRINK_TO_ITEMS_Y;

    private static final int INITIAL_ITEMS = 10;

    // Item flags
    public static final int ITEMFLAG_TOUCH_FEEDBACK = 0x1; // item gives feedback on touch
    public static final int ITEMFLAG_FOCUSABLE = 0x2; // item can be focused
    public static final int ITEMFLAG_FIRST_FOCUS = 0x4; // item gets the first focus
    public static final int ITEMFLAG_HIDDEN = 0x8; // item is hidden
    public static final int ITEMFLAG_DISABLED = 0x20; // item is disabled
    public static final int ITEMFLAG_DRAWFIRST = 0x10; // item is drawn first
    public static final int ITEMFLAG_DISABLED_WHEN_INVISIBLE = 0x40; // item is disabled while it is invisible
    public static final int ITEMFLAG_EXCLUDEINTOUCH = 0x80; // item is excluded as touch target
    public static final int ITEMFLAG_INCLUDEINTOUCH = 0x100; // item is included as touch target

    public static final int REF_NOT_FOUND = -1; // item isn't found in the host item child
    public static final int REF_PARENT = -2; // reference to parent
    public static final int REF_PREVIOUS = -3; // reference to previous item

    public static final String PARENT = "parent"; // reserved id referring to the parent
    public static final String PREVIOUS = "previous"; // reserved id referring to the previous item

    protected static final int STATE_CAN_SCROLL_HORIZ = 0x1000;
    protected static final int STATE_CAN_SCROLL_VERT = 0x2000;
    protected static final int STATE_HAS_DRAW_FIRST = 0x4000;
    protected static final int STATE_ENTRANCE_EFFECT = 0x8000;
    protected static final int STATE_EXIT_EFFECT = 0x10000;
    protected static final int STATE_HAS_FOCUSABLE = 0x20000;

    // Scrolling state
    protected static final int SCROLL_NONE = 0;
    protected static final int SCROLL_EXACT = 1;
    protected static final int SCROLL_ACCELERATE = 2;
    protected static final int SCROLL_THROW = 3;

    protected Vector movements;
    protected Vector fades;

    // Parent rect flags
    private static final int PARENTRECT_LEFT_DEFINED = 0x1;
    private static final int PARENTRECT_RIGHT_DEFINED = 0x2;
    private static final int PARENTRECT_HCENTER_DEFINED = 0x4;
    private static final int PARENTRECT_HALL_DEFINED = (PARENTRECT_LEFT_DEFINED | PARENTRECT_RIGHT_DEFINED | PARENTRECT_HCENTER_DEFINED);
    private static final int PARENTRECT_TOP_DEFINED = 0x10;
    private static final int PARENTRECT_BOTTOM_DEFINED = 0x20;
    private static final int PARENTRECT_VCENTER_DEFINED = 0x40;
    private static final int PARENTRECT_VALL_DEFINED = (PARENTRECT_TOP_DEFINED | PARENTRECT_BOTTOM_DEFINED | PARENTRECT_VCENTER_DEFINED);
    private static final int PARENTRECT_ALL_DEFINED = (PARENTRECT_HALL_DEFINED | PARENTRECT_VALL_DEFINED);

    public MainControl control;

    // Container items
    protected ChildItemLayout[] items = new ChildItemLayout[INITIAL_ITEMS];
    protected int itemsCount = 0;
    protected int flags;
    protected Rect itemsRect = new Rect(); // virtual rectangle which holds all nested items - It's used for scrolling
    /**
     * Aliases itemsRect, so layout changes to itemsRect show through here. setSize and reset
     * restore this alias.
     */
    protected Rect scrollRect = itemsRect; // area used for scrolling
    protected Rect redrawRect = new Rect();

    // Scrolling data
    protected int xScrollOffset;
    protected int yScrollOffset;
    protected ScrollData scrollData;

    // Effects
    protected EffectData effect;

    // Timer
    protected SCTimer motionTimer;

    /**
     * @description removes requested element from list
     * @param pos - element to remove
     * @return ChildItemLayout - removed item (null if none has been removed)
     */
    protected ChildItemLayout removeItemsElementAt(int pos) {
      ChildItemLayout removed = null;
      int diff;

      // A pos at or past itemsCount removes nothing and returns null. pos must not be negative.
      if((diff = itemsCount - pos) > 0) {
        removed = items[pos];
        // Removing the last element needs no shift.
        if(diff > 1)
          System.arraycopy(items, pos + 1, items, pos, itemsCount - pos - 1);
        itemsCount--;
        // Clears the freed slot so the array no longer holds the removed element.
        items[itemsCount] = null;
      }
      return removed;
    }

    /**
     * @description adds element to items table, extending table if needed
     * @param element - element to add
     */
    protected void addItemsElement(ChildItemLayout element) {
      int len;

      // A full table doubles in size, e.g. 10 -> 20. The old entries are copied from the first len
      // >> 1 slots, which is the old length.
      if((len = items.length) == itemsCount) {
        ChildItemLayout tmp[];

        len += len;
        tmp = new ChildItemLayout[len]; // create temporary table
        System.arraycopy(items, 0, tmp, 0, len >> 1);
        items = tmp;
      }
      items[itemsCount++] = element;
    }

    /**
     * @description set flags for item
     * @param flags - flags to set
     * NOTE: redrawing to see the changes must be maintained by caller
     */
    public void setFlags(int flags) {
      this.flags = flags;
    }

    /**
     * @description returns items count
     * @param none
     * @return
     */
    public int itemCount() {
      return itemsCount;
    }

    /**
     * @description returns item at requested index
     * @param index - index to get
     * @return Item ref
     */
    public Item itemAt(int index) {
      return items[index].item;
    }

    /**
     * @description set touch capture
     * @param isCaptured - true when touch is captured;
     * @return none
     */
    protected void touchCapture(Item item, boolean isCaptured) {
      // Only the root container forwards capture to the control. Without a control the call does
      // nothing.
      if(parent != null) {
        parent.touchCapture(item, isCaptured);
      }
      else {
        if(control != null)
          control.touchCapture(item, isCaptured);
      }
    }
    protected Item touchItem() {
      return (parent != null) ? parent.touchItem() : ((control != null) ? control.touchItem() : null);
    }

    /**
     * @description requests redraw of the item up to the root
     * @param isInvalidate - invalidate whole item rect when true;
     * @return none
     */
    @Override
    public void redraw(boolean isInvalidate) {
      // Manage redraw path
      if((state & 0x20) == 0) {
        // Once state bit 0x10 marks this item as already on the redraw path, a plain redraw stops
        // here. An invalidating one still goes up unless redrawRect already covers the item's
        // whole bounds.
        if(((state & 0x10) == 0) ||
            (isInvalidate && !redrawRect.contains(x, x + width, y, y + height))) {
          if(parent != null) {
            state |= 0x10;
            if(isInvalidate)
              redrawRect.setRect(x, y, width, height);
            parent.redraw(this, rect());
          }
          else {
            if(control != null) {
              state |= 0x10;
              if(isInvalidate)
                redrawRect.setRect(x, y, width, height);
              control.redraw(rect());
            }
          }
        }
      }
    }
    @Override
    public void redraw() {
      redraw(false);
    }
    @Override
    protected void resetRedraw() {
      super.resetRedraw();
      // Clears the accumulated area so the next redraw cycle starts empty.
      redrawRect.reset();
    }

    /**
     * @description updates redraw path from child item up to parent - applied for non-replica items
     * @param item - item which requests redraw
     * @param childRedrawRect - updated rect (parent's dependent) for item redraw
     * @return
     */
    protected void redraw(Item item, Rect childRedrawRect) {
      redraw(item, -1, -1, childRedrawRect);
    }
    /**
     * @description updates redraw path from child item up to parent - applied for item replicas
     * @param item - item which requests redraw
     * @param horiz - replica index for item - horizontal direction (-1 for non-replica)
     * @param vert - replica index for item - vertical direction (-1 for non-replica)
     * @param childRedrawRect - updated rect (parent's dependent) for item redraw
     * @return
     */
    public void redraw(Item item, int horiz, int vert, Rect childRedrawRect) {
      int i, size;

      if((state & 0x20) == 0) {
        if(!item.isReplica()) {
          // Converts from the scrolled content frame to this container's frame. Example: x = 10,
          // xScrollOffset = 30, child left = 50 gives 10 - 30 + 50 = 30.
          childRedrawRect.move(x - xScrollOffset, y - yScrollOffset);
        }
        else {
          // re-position childRedrawRect acording to current replica
          size = itemsCount;
          for(i = 0; i < size; i++) {
            if(items[i].item == item) {
              // Do not allow to redraw replica outside the item count
              if(!((horiz >= 0) && (vert >= 0) && (horiz < items[i].getCountHoriz()) && (vert < items[i].getCountVert())))
                return;
              // Replica k is drawn k offsets away from the first one. Example: absolute horizontal
              // offset 40 and horiz = 2 shift the rect by 80, on top of the scroll conversion.
              childRedrawRect.move((x - xScrollOffset) + (items[i].getAbsOffsetHoriz() * horiz), (y - yScrollOffset) + (items[i].getAbsOffsetVert() * vert));
              break;
            }
          }
        }
        // At this point rect is in current's item coordinate system
        if(!childRedrawRect.intersection(left(), right(), top(), bottom()).isSizeZero() &&
            !redrawRect.contains(childRedrawRect)) {
          if(parent != null) {
            redrawRect.join(childRedrawRect);
            // Clone before passing up, because the parent's redraw moves the rect it receives in
            // place; passing redrawRect itself would shift this container's own accumulated area
            // into the parent's coordinates.
            parent.redraw(this, redrawRect.cloneRect());
          }
          else {
            if(control != null) {
              redrawRect.join(childRedrawRect);
              control.redraw(redrawRect.cloneRect());
            }
          }
        }
      }
    }
    public void redraw(Item item, int horiz, int vert) {
      redraw(item, horiz, vert, item.rect());
    }

    /**
    * @description focuses given replica of a child item
    */
    public void focusReplica(Item item, int horiz, int vert) {
      int i;

      for(i = 0; i < itemsCount; i++) {
        if(items[i].item != item)
          continue;
        // Focus is cleared first only when the item is focused on a different replica. Re-focusing
        // the same replica leaves it set.
        if(items[i].item.getFocused() && ((items[i].getFocusHoriz() != horiz) || (items[i].getFocusVert() != vert)))
          items[i].item.setFocused(false);
        items[i].setFocusHoriz(horiz);
        items[i].setFocusVert(vert);
        item.setFocused(true);
        break;
      }
    }

    /**
     * @description returns absolute X-location of children on screen
     * @param none
     * @return absolute X-location on screen
     */
    public int getChildrenAbsoluteX() {
      return (getAbsoluteX() - xScrollOffset);
    }
    /**
     * @description returns absolute Y-location of children on screen
     * @param none
     * @return absolute Y-location on screen
     */
    public int getChildrenAbsoluteY() {
      return (getAbsoluteY() - yScrollOffset);
    }

    /**
     * @description gives focus to child item
     * @param child - item to focus - when null, will remove focus from all sub-items
     * @return none
     */
    protected void focus(Item item) {
      int i, size;
      boolean wasChildFocused = false;

      // Set focus for current parent
      if((item != null) && !getFocused())
        setFocused(true);

      // Unfocus all items
      if(((state & STATE_HAS_FOCUSABLE) != 0) && (parent != null)) {
        // Siblings are unfocused only when this container has focusable children and is not the
        // root.
        for(i = 0; i < itemsCount; i++) {
          if(((items[i].itemFlags & ITEMFLAG_FOCUSABLE) != 0) && (items[i].item != item) && items[i].item.getFocused()) {
            wasChildFocused = true;
            items[i].item.setFocused(false);
          }
        }
      }

      // Focus requested item
      if(item != null) {
        // Find item and focus
        size = itemsCount;
        for(i = 0; i < size; i++) {
          if(items[i].item == item) {
            Rect focusedRect;

            // get focused element bounds in current container's coordinate system
            focusedRect = items[i].item.rect().move(items[i].getFocusHoriz() * items[i].getAbsOffsetHoriz(), items[i].getFocusVert() * items[i].getAbsOffsetVert());
            makeRectVisible(focusedRect);

            // inform parent object about item that gained focus
            if(layoutItem != null)
              layoutItem.onChildGotFocus(this, item, items[i].getFocusHoriz(), items[i].getFocusVert());
            break;
          }
        }
      }
      else {
        // set that none of the items have focus
        if(wasChildFocused && (layoutItem != null))
          layoutItem.onChildGotFocus(this, null, 0, 0);
      }
    }

    /**
     * @description scrolls given container within its boundaries to make given rect visible to user
     * @param rect - rect to make visible for the user
     * @return
     */
    public void makeRectVisible(Rect rect) {
      boolean needsScrolling = false;
      int xOffset = 0;
      int yOffset = 0;

      // Find how much scrolling is needed
      if(scrollData != null) {
        // The rect starts left of the view and ends inside it, so the view scrolls left to its
        // left edge. If the rect is wider than the view, its right edge is aligned instead.
        // Example: width 100, rect 20..150 gives offset 50.
        if((rect.left < xScrollOffset) && (rect.right < (xScrollOffset + width))) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to left side
            xOffset = rect.left;
            if(rect.getWidth() > width) {
              rect.left = rect.right - width;
              xOffset = rect.left;
            }
            yOffset = yScrollOffset;

            if((state & STATE_CAN_SCROLL_VERT) != 0) {
              if(rect.top < yOffset)
                yOffset = rect.top;
              else
              if(rect.bottom > (yOffset + height))
                yOffset = rect.bottom - height;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if((rect.right > (xScrollOffset + width)) && (rect.left > xScrollOffset)) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to right side
            xOffset = rect.right - width;
            yOffset = yScrollOffset;

            if(rect.getWidth() > width) {
              xOffset = rect.left;
              rect.right = rect.left + width;
            }

            if((state & STATE_CAN_SCROLL_VERT) != 0) {
              if(rect.top < yOffset)
                yOffset = rect.top;
              else
              if(rect.bottom > (yOffset + height))
                yOffset = rect.bottom - height;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if(rect.getWidth() > width) {
          rect.left = xScrollOffset;
          rect.right = xScrollOffset + width;
        }

        // When this vertical block applies, it recomputes both offsets. The horizontal offset is
        // restarted from the current one and moved only if horizontal scrolling is possible.
        if((rect.top < yScrollOffset) && (rect.bottom < (yScrollOffset + height))) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to top
            yOffset = rect.top;
            if(rect.getHeight() > height) {
              rect.top = rect.bottom - height;
              yOffset = rect.top;
            }
            xOffset = xScrollOffset;

            if((state & STATE_CAN_SCROLL_HORIZ) != 0) {
              if(rect.left < xOffset)
                xOffset = rect.left;
              else
              if(rect.right > (xOffset + width))
                xOffset = rect.right - width;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if((rect.bottom > (yScrollOffset + height)) && (rect.top > yScrollOffset)) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to bottom
            yOffset = rect.bottom - height;
            if(rect.getHeight() > height) {
              yOffset = rect.top;
              rect.bottom = rect.top + height;
            }
            xOffset = xScrollOffset;

            if((state & STATE_CAN_SCROLL_HORIZ) != 0) {
              if(rect.left < xOffset)
                xOffset = rect.left;
              else
              if(rect.right > (xOffset + width))
                xOffset = rect.right - width;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if(rect.getHeight() > height) {
          rect.top = yScrollOffset;
          rect.bottom = yScrollOffset + height;
        }

        // A rect that is already in view stops any running scroll.
        if(!needsScrolling) {
          scrollData.stopScroll();
        }
        else {
          scrollData.scroll(xOffset, yOffset, 500L);
        }
      }

      // pass the visibility request up to the root
      if(parent != null) {
        // Repeats the request in the parent's coordinates, so every nested container along the
        // path scrolls as needed. This happens even when this container has no scroll data.
        rect.move(x - xScrollOffset, y - yScrollOffset);
        parent.makeRectVisible(rect);
      }
    }

    /**
     * @description checks if given rect is at least partly visible, taking scrolling of this
     * container and its parents into account.
     * @param rect - area to be checked
     * @return true if rect is visible, false otherwise
     */
    public boolean isPartlyVisible(Rect rect) {
      boolean isVisible = false;

      // A zero-size rect is never reported as partly visible.
      if(!rect.isSizeZero()) {
        // Check X-range
        if(((rect.left >= xScrollOffset) && (rect.left < (xScrollOffset + width))) ||
           ((rect.right >= xScrollOffset) && (rect.right < (xScrollOffset + width)))) {
          // Check Y-range
          if(((rect.top >= yScrollOffset) && (rect.top < (yScrollOffset + height))) ||
             ((rect.bottom >= yScrollOffset) && (rect.bottom < (yScrollOffset + height)))) {
            isVisible = true;
          }
        }
      }
      // Each level shifts the rect into its parent's frame and asks the parent, so the result is
      // true only if every ancestor also shows it.
      if((parent != null) && isVisible) {
        rect.move(x - xScrollOffset, y - yScrollOffset);
        isVisible = parent.isPartlyVisible(rect);
      }
      return isVisible;
    }

    /**
     * @description checks if given rect is fully visible, taking scrolling of this
     * container and its parents into account.
     * @param rect - area to be checked
     * @return true if rect is visible, false otherwise
     */
    public boolean isFullyVisible(Rect rect) {
      boolean isVisible = true;

      // Check X- and Y-range
      if((rect.left < xScrollOffset) || (rect.right > (xScrollOffset + width)) ||
           (rect.top < yScrollOffset) || (rect.bottom > (yScrollOffset + height)))
        isVisible = false;
      if((parent != null) && isVisible) {
        rect.move(x - xScrollOffset, y - yScrollOffset);
        isVisible = parent.isFullyVisible(rect);
      }
      return isVisible;
    }

    /**
     * @description returns element index for given id
     * @param id - item id
     * @return element index - REF_NOT_FOUND when not found
     */
    protected int itemById(String id) {
      int i, size;

      // Check for reserved words
      if(id.equalsIgnoreCase(PARENT))
        return REF_PARENT;
      else
      if(id.equalsIgnoreCase(PREVIOUS))
        return REF_PREVIOUS;

      // Find element index
      size = itemsCount;
      // The search runs from the end, so with duplicate ids the most recently added child is
      // returned.
      for(i = size - 1; i >= 0; i--) {
        if((items[i].item.id != null) && (items[i].item.id.compareTo(id) == 0))
          return i;
      }

      return REF_NOT_FOUND;
    }

    /**
     * @description returns element index for given item reference
     * @param item - item reference
     * @return element index - REF_NOT_FOUND when not found
     */
    protected int itemByRef(Item item) {
      int i, size;

      // Find element index
      size = itemsCount;
      for(i = size - 1; i >= 0; i--) {
        if(items[i].item == item)
          return i;
      }

      return REF_NOT_FOUND;
    }

    /**
     * @description finds item by id in element's tree
     * @param id - item id
     * @return LayoutItem ref or null if none found
     */
    public LayoutItem findItem(String id) {
      LayoutItem layoutItem;
      int i;

      // Depth-first search in insertion order: the first match wins, and a direct child is checked
      // before that child's own descendants.
      for(i = 0; i < itemsCount; i++) {
        if((items[i].item.id != null) && (items[i].item.id.compareTo(id) == 0)) {
          layoutItem = items[i].item.getLayoutItem();
          return layoutItem;
        }
        if(items[i].item instanceof ItemContainer) {
              layoutItem = ((ItemContainer)items[i].item).findItem(id);
              if(layoutItem != null)
                return layoutItem;
        }
      }
      return null;
    }

    /**
     * @description returns item from item array
     * @param index - item index
     * @return item reference
     */
    public Item getItem(int index) {
      return items[index].item;
    }

    /**
     * @description resets the object
     * @param none
     * @return
     */
    @Override
    public void reset() {
      super.reset();
      itemsRect.reset();
      redrawRect.reset();
      // Restores the alias to itemsRect and clears the effect state bits. Children are reset
      // recursively.
      scrollRect = itemsRect;
      scrollData = null;
      xScrollOffset = yScrollOffset = 0;
      stopTimer();
      movements = null;
      fades = null;
      state &= ~(STATE_ENTRANCE_EFFECT | STATE_EXIT_EFFECT);
      for(int i = 0, size = itemsCount; i < size; i++)
        items[i].item.reset();
    }

    /**
     * @description propagates size request to children UI items.
     * @param width - item width
     * @param height - item height
     * @return
     */
    @Override
    public void setSize(int width, int height) {
      int prevWidth; 
      int prevHeight; 
      Rect parentRect;
      int countHoriz, countVert, rectFlags;
      ChildItemLayout item;
      boolean allItemsDefined = false;
      boolean firstRound = true;

      // Check if resize is needed
      if(
         (this.width == width) &&
         (this.height == height) && !getItemChanged() &&
         ((state & 0x20) == 0)) {
        return;
      }
      prevWidth = this.width;
      prevHeight = this.height;

      // Set flags for handling resize
      state &= ~8;

      // Assign current width and height
      this.width = width;
      this.height = height;

      // Scroll
      itemsRect.setRect(0, 0, 0, 0);
      scrollRect = itemsRect;

      // Initially set that all elements are defined
      rectFlags = PARENTRECT_ALL_DEFINED;
      if((flags & (FLAG_SHRINK_TO_ITEMS_X | FLAG_SHRINK_TO_ITEMS_Y)) != 0) 
        rectFlags &= ~PARENTRECT_HALL_DEFINED;
      if((flags & (FLAG_SHRINK_TO_ITEMS_X | FLAG_SHRINK_TO_ITEMS_Y)) != 0) 
        rectFlags &= ~PARENTRECT_VALL_DEFINED;

      // Resize children and parent can shrink if requested
      parentRect = Rect.newRect(0, 0, width, height); 
      // Repeats until every child reports isDefined. Children defined in an earlier round are not
      // recalculated. calcLayout must eventually define every child, or this loop does not end.
      while(!allItemsDefined) {
        allItemsDefined = true;
        for(int i = 0; i < itemsCount; i++) {
          item = items[i];

          // Do initial size setup
          if(firstRound || !item.isDefined()) {
            rectFlags = calcLayout(parentRect, rectFlags, item, i, true);
          
            if(item.isDefined()) {
              // Join item rect with scrolling rect
              countHoriz = item.getCountHoriz();
              countVert = item.getCountVert();
              // Joins the span of all replicas. Example: 3 horizontal replicas with absolute
              // offset 40 extend the right edge by 80. With offset -40 the left edge moves left by
              // 80, which is why min and max are taken.
              if((countHoriz > 0) && (countVert > 0)) {
                int horizAddOffset = 0;
                int vertAddOffset = 0;

                // Replica span
                if(--countHoriz >= 0)
                  horizAddOffset = countHoriz * item.getAbsOffsetHoriz();
                if(--countVert >= 0)
                  vertAddOffset = countVert * item.getAbsOffsetVert();

                // Calculated rect
                itemsRect.join(Math.min(item.calcedRect.left, item.calcedRect.left + horizAddOffset),
                              Math.max(item.calcedRect.right, item.calcedRect.right + horizAddOffset),
                              Math.min(item.calcedRect.top, item.calcedRect.top + vertAddOffset),
                              Math.max(item.calcedRect.bottom, item.calcedRect.bottom + vertAddOffset));

                // Grow to fit items
                if(((flags & 1) != 0) && (this.width < itemsRect.getWidth())) {
                  this.width = itemsRect.getWidth();
  
                  // This values will force to reconsider
                  // previously calculated elements
                  parentRect.left = itemsRect.left;
                  parentRect.right = itemsRect.right;
                }
                if(((flags & 2) != 0) && (this.height < itemsRect.getHeight())) {
                  this.height = itemsRect.getHeight();
  
                  // This values will force to reconsider
                  // previously calculated elements
                  parentRect.top = itemsRect.top;
                  parentRect.bottom = itemsRect.bottom;
                }
              }
            }
            else
              allItemsDefined = false;
          }
        }

        // Shrink position & repeat if size is changed.
        if(((flags & FLAG_SHRINK_TO_ITEMS_X) != 0) && (this.width > itemsRect.getWidth())) {
          this.width = itemsRect.getWidth();

          // This values will force to reconsider
          // previously calculated elements
          parentRect.left = itemsRect.left;
          parentRect.right = itemsRect.right;
        }
          if(((flags & FLAG_SHRINK_TO_ITEMS_Y) != 0) && (this.height > itemsRect.getHeight())) {
          this.height = itemsRect.getHeight();

          // This values will force to reconsider
          // previously calculated elements
          parentRect.top = itemsRect.top;
          parentRect.bottom = itemsRect.bottom;
        }
        // From the second round on, every parent edge counts as defined.
        rectFlags = PARENTRECT_ALL_DEFINED;
        firstRound = false;
      }

      // Initialize scrolling
      initScrolling();

      // Call children layout handler
      super.onChildrenLayout();

      // Call size changed
      if(!((prevWidth == this.width) && (prevHeight == this.height)) ||
          ((state & 0x20) != 0)) {
        super.onSizeChanged();
      }
    }

    /**
     * @description locks scroll interface to line
     * @param originX - line origin X
     * @param originY - line origin Y
     * @param angle - line angle
     */
    protected void setScrollLine(int originX, int originY, double angle) {
      if(scrollData == null) {
        scrollData = new ScrollData();
      }
      scrollData.lineSet = true;
      scrollData.originX = originX;
      scrollData.originY = originY;
      scrollData.angle = angle;
    }

    /**
     * @description scroll initialization
     * @return none
     */
    protected void initScrolling() {
      state &= ~STATE_CAN_SCROLL_HORIZ;
      state &= ~STATE_CAN_SCROLL_VERT;
      // A zero or negative size clears both scroll flags and leaves scrollData as it is.
      if((width <= 0) || (height <= 0))
        return;

      // Check for scrolling area
      if((flags & 0x2000) == 0) {
        state |= (width < scrollRect.getWidth() || (flags & 0x80) != 0) ? STATE_CAN_SCROLL_HORIZ : 0;
        state |= (height < scrollRect.getHeight() || (flags & 0x100) !=  0) ? STATE_CAN_SCROLL_VERT : 0;
      }

      if((scrollData == null) && (((state & STATE_CAN_SCROLL_HORIZ) != 0) || 
                             ((state & STATE_CAN_SCROLL_VERT) != 0) || ((flags & 0x10) != 0))) {
        scrollData = new ScrollData();
        // In debug builds a scrollable replica logs the item tree and aborts. Other builds carry
        // on.
        if(isReplica() && UtilsOS.isDebug()) {
          FactoryLogger.getLogger().write("FW_UI", "Scrollable replica dump in item " + getItemPath());
          MainControl.getInstance().dumpItems(this, "");
          throw new RuntimeException("Scrollable replica - revise layout to fix problem");
        }
      }
      else
      if(((state & STATE_CAN_SCROLL_HORIZ) == 0) && ((state & STATE_CAN_SCROLL_VERT) == 0)) {
        scrollData = null;
      } 
      if(scrollData != null) {
        // Initialize scrolling data
        scrollData.init();
      }
      else {
        boolean refreshContainer = false;
        // Reset offsets that lie outside the area when scrolling is not possible
        if(((state & STATE_CAN_SCROLL_HORIZ) == 0) &&
           ((scrollRect.left < xScrollOffset) ||
            (scrollRect.right > (xScrollOffset + width)))) {
          refreshContainer = true;
          xScrollOffset = scrollRect.left;
        }
        if(((state & STATE_CAN_SCROLL_VERT) == 0) &&
           ((scrollRect.top < yScrollOffset) ||
            (scrollRect.bottom > (yScrollOffset + height)))) {
          refreshContainer = true;
          yScrollOffset = scrollRect.top;
        }
        if(refreshContainer) {
          if(layoutItem != null) {
            layoutItem.onScroll(this);
          }
          redraw();
        }
      }
    }

  }
}
