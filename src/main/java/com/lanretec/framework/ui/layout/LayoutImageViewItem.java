/*
 * Builds an image viewer from an outer container holding an inner scrollable container and two
 * scroll bars. The inner container holds the image and a spinning progress image, and the scroll
 * bars are defined by HorizScroll and VertScroll children. init must run first, since every method
 * uses the items it creates. Scroll and size events flow into onScroll, which sets the scroll bars
 * from the inner container's offsets and, with the hide-on-idle flag, shows the bars and restarts
 * the fade timer. setPage starts the spinner timer, and the callback passed to the image item
 * stops it.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.io.InputStream;
import java.util.Enumeration;

/* image view with scroll bars - an image which can be scaled and panned */
public class LayoutImageViewItem extends LayoutItem {
    /**
     * expandtoitems and shrinktoitems are the OR of their axis bits (3 = 1|2, 12 = 4|8). The last
     * two values equal FLAG_SCROLL_OVERLAP and FLAG_SCROLL_HIDEONIDLE.
     */
    static final String[] FLAG_LITERALS = {"expandtoitems", "expandtoitemsx", "expandtoitemsy", "shrinktoitems", "shrinktoitemsx", "shrinktoitemsy", "scrolloverlap",
        "scrollhideonidle"};
    static final int[] FLAG_VALUES = {3, 1, 2, 12, 4, 8,
        65536, 131072};
    public final static int FLAG_SCROLL_OVERLAP = 1 << 16;
    public final static int FLAG_SCROLL_HIDEONIDLE = 1 << 17;
    /**
     * Used both as the idle delay before fading starts and as the fade duration.
     */
    final static int SCROLL_HIDE_TIMEOUT = 500;
    final static String PROGRESS_RES_ID = "raw_image_spinner";
    protected MainControl.ItemContainer item;
    /**
     * Flags parsed from the layout. They are applied to the inner container and also checked here
     * for the two scroll-bar flags.
     */
    protected int flags;
    protected MainControl.ItemContainer itemsContainer;
    protected MainControl.ItemImage imageItem;
    protected MainControl.ItemImage progressItem;
    protected int progressRotation;
    protected SCTimer progressTimer;
    protected LayoutScrollItem scrollVertItem;
    protected LayoutScrollItem scrollHorizItem;
    protected SCTimer scrollHideTimer;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement layout) {
        item = MainControl.getInstance().createItemContainer(name);
        item.setLayoutItem(this);
        // The outer container's flags are fixed; the layout's FLAGS go to the inner container
        // instead.
        item.setFlags(15);

        itemsContainer = MainControl.getInstance().createItemContainer("elements");
        flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES);
        itemsContainer.setFlags(flags);
        itemsContainer.setLayoutItem(this);
        action = layout.getStringAttributeUpperCaseName("ACTION");

        // Defaults used when the matching scroll child is absent; a present child's HEIGHT or
        // WIDTH replaces them.
        int horizHeight = 50;
        int vertWidth = 50;
        for (Enumeration layoutItems = layout.enumerateChildren(); ((null != layoutItems) && layoutItems.hasMoreElements());) {
            XMLParser.XMLElement child = (XMLParser.XMLElement) (layoutItems.nextElement());
            if (child.getName().equalsIgnoreCase("HorizScroll")) {
                scrollHorizItem = (LayoutScrollItem) createLayoutItem("ScrollItem", "horizScroll", child);
                // Extra bits are forced on top of the parsed scroll flags, and they differ between
                // the horizontal bar (0x500) and the vertical bar (0x600).
                scrollHorizItem.setFlags(parseFlags(child.getStringAttributeUpperCaseName("FLAGS"), LayoutScrollItem.FLAG_LITERALS, LayoutScrollItem.FLAG_VALUES)
                        | 0x500);
                horizHeight = child.getIntAttributeUpperCaseName("HEIGHT");
            } else if (child.getName().equalsIgnoreCase("VertScroll")) {
                scrollVertItem = (LayoutScrollItem) createLayoutItem("ScrollItem", "vertScroll", child);
                scrollVertItem.setFlags(parseFlags(child.getStringAttributeUpperCaseName("FLAGS"), LayoutScrollItem.FLAG_LITERALS, LayoutScrollItem.FLAG_VALUES)
                        | 0x600);
                vertWidth = child.getIntAttributeUpperCaseName("WIDTH");
            }
        }
        // overlapping scroll bars take no room from the image area
        int horizPOWidth = ((flags & FLAG_SCROLL_OVERLAP) != 0) ? 0 : vertWidth;
        int vertPOHeight = ((flags & FLAG_SCROLL_OVERLAP) != 0) ? 0 : horizHeight;
        // Both scroll items are dereferenced here, so the layout must contain both scroll
        // children. With no overlap and the default sizes of 50, the image area gets Rect(0, 50,
        // 0, 50) in left-to-right layout. The right-to-left branch swaps the first two Rect
        // values, and changes the vertical bar's horizontal layout from 1 to 2.
        if (!UtilsOS.isRTL()) {
            item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, horizPOWidth, 0, vertPOHeight),
                    1);
            item.appendItem(scrollVertItem.getItem(), item.newHorizLayout(1), item.newVertLayout(5, "previous", "previous"),
                    vertWidth, 0, new MainControl.Rect(0, 0, 0, horizHeight), 0);
            item.appendItem(scrollHorizItem.getItem(), item.newHorizLayout(5), item.newVertLayout(1), 0, horizHeight, new MainControl.Rect(0, vertWidth, 0, 0),
                    0);
        } else {
            item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(horizPOWidth, 0, 0, vertPOHeight),
                    1);
            item.appendItem(scrollVertItem.getItem(), item.newHorizLayout(2), item.newVertLayout(5, "previous", "previous"),
                    vertWidth, 0, new MainControl.Rect(0, 0, 0, horizHeight), 0);
            item.appendItem(scrollHorizItem.getItem(), item.newHorizLayout(5), item.newVertLayout(1), 0, horizHeight, new MainControl.Rect(vertWidth, 0, 0, 0),
                    0);
        }
        // The image and the spinner share the inner container, so its scrolling moves both. The
        // spinner is appended with a different final argument (8).
        imageItem = MainControl.getInstance().createItemImage(null);
        itemsContainer.appendItem(imageItem, itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(2), 0, 0, null, 0);
        progressItem = MainControl.getInstance().createItemImage(null);
        itemsContainer.appendItem(progressItem, itemsContainer.newHorizLayout(4), itemsContainer.newVertLayout(4), 0, 0, null,
                8);
        progressItem.setImage(PROGRESS_RES_ID);
        // spins the progress image while a page is loading
        progressTimer = new SCTimer(new SCTimer.SCTimerListener() {
            public void scTimerOnTimer(Object data) {
                // Each tick turns the spinner 10 degrees, so 36 ticks make a full turn. The timer
                // rearms itself until it is reset.
                progressRotation = (progressRotation + 10) % 360;
                progressItem.setVisible(true);
                progressItem.setRotation(progressRotation);
                progressItem.redraw(true);

                progressTimer.setTimer(MainControl.FRAME_TIMEOUT);
            }
        });

        // Set only after the spinner timer exists; setImage also lays out the inner container
        // again.
        String image = layout.getStringAttributeUpperCaseName("IMAGE");
        if (image != null) {
            setImage(image);
        }

        // The bars start fully transparent and only appear once onScroll sets their alpha.
        if ((flags & FLAG_SCROLL_HIDEONIDLE) != 0) {
            scrollVertItem.setAlpha(0);
            scrollHorizItem.setAlpha(0);
            scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener() {
                public void scTimerOnTimer(Object data) {
                    // Fades both bars to alpha 0 over SCROLL_HIDE_TIMEOUT.
                    item.fadeItem(scrollVertItem.getItem(), 0, SCROLL_HIDE_TIMEOUT);
                    item.fadeItem(scrollHorizItem.getItem(), 0, SCROLL_HIDE_TIMEOUT);
                }
            });
        }
    }

    public void clean() {
        imageItem.clean();
        // Stops the spinner timer but leaves the progress image's visibility as it is.
        progressTimer.resetTimer();
    }

    public void setImage(String name) {
        imageItem.setImage(name);
        itemsContainer.layoutItems();
    }

    public void setImage(InputStream newImage) {
        imageItem.setImage(newImage);
        itemsContainer.layoutItems();
    }

    public int pagesCount() {
        return imageItem.pagesCount();
    }

    public void setPage(int newPageNumber) {
        // Restarts the spinner from 0 degrees with an immediate first tick. The callback stops the
        // timer, hides the spinner and lays out again. The layout and redraw below run whether or
        // not the callback has run yet.
        progressRotation = 0;
        progressTimer.setTimer(0);
        imageItem.setPage(newPageNumber, new Runnable() {
            public void run() {
                progressTimer.resetTimer();
                progressItem.setVisible(false);
                itemsContainer.layoutItems();
                itemsContainer.redraw(true);
            }
        });
        itemsContainer.layoutItems();
        itemsContainer.redraw(true);
    }

    public int getPage() {
        return imageItem.getPage();
    }

    public void setScale(float scaleX, float scaleY) {
        imageItem.setScale(scaleX, scaleY);
        itemsContainer.layoutItems();
        // Reapplies the current offsets after the layout for the new scale.
        itemsContainer.setScrollOffset(itemsContainer.getXScrollOffset(), itemsContainer.getYScrollOffset());
        itemsContainer.redraw(true);
    }

    public int getImageWidth() {
        return imageItem.getImageWidth();
    }

    public int getImageHeigh() {
        return imageItem.getImageHeight();
    }

    public int getViewableWidth() {
        return itemsContainer.getWidth();
    }

    public int getViewableHeight() {
        return itemsContainer.getHeight();
    }

    public int getXScrollOffset() {
        return itemsContainer.getXScrollOffset();
    }

    public int getYScrollOffset() {
        return itemsContainer.getYScrollOffset();
    }

    public int getXMinScrollOffset() {
        return itemsContainer.getXMinScrollOffset();
    }

    public int getYMinScrollOffset() {
        return itemsContainer.getYMinScrollOffset();
    }

    public int getXMaxScrollOffset() {
        return itemsContainer.getXMaxScrollOffset();
    }

    public int getYMaxScrollOffset() {
        return itemsContainer.getYMaxScrollOffset();
    }

    public void setScrollOffset(int x, int y) {
        itemsContainer.setScrollOffset(x, y);
    }

    public float getScaleX() {
        return imageItem.getScaleX();
    }

    public float getScaleY() {
        return imageItem.getScaleY();
    }

    public boolean onFocusedChanged(MainControl.Item item) {
        boolean res = false;
        // Events for other items return false. For the outer item, its focus is copied to the
        // inner container when the two differ.
        if (item == this.item) {
            if (item.getFocused() != itemsContainer.getFocused()) {
                itemsContainer.setFocused(item.getFocused());
            }
            res = super.onFocusedChanged(item);
        }
        return res;
    }

    public void onScroll(MainControl.Item item) {
        super.onScroll(item);

        scrollVertItem.setVisible(true);
        scrollHorizItem.setVisible(true);

        // Passes the offset, the offset plus the visible size, and the total span, each taken
        // relative to the minimum offset. For example, Y offset 100, min 0, height 300 and max 700
        // give 100, 400 and 1000.
        scrollVertItem.setScroll(itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset(), itemsContainer.getYScrollOffset() + itemsContainer.getHeight()
                - itemsContainer.getYMinScrollOffset(), itemsContainer.getYMaxScrollOffset() - itemsContainer.getYMinScrollOffset() + itemsContainer.getHeight());
        scrollHorizItem.setScroll(itemsContainer.getXScrollOffset() - itemsContainer.getXMinScrollOffset(), itemsContainer.getXScrollOffset() + itemsContainer.getWidth()
                - itemsContainer.getXMinScrollOffset(), itemsContainer.getXMaxScrollOffset() - itemsContainer.getXMinScrollOffset() + itemsContainer.getWidth());

        // With hide-on-idle, each scroll cancels any running fade, shows the bars fully and
        // restarts the timer, so the bars fade SCROLL_HIDE_TIMEOUT after the last scroll.
        if (null != scrollHideTimer) {
            this.item.stopFadeItem(scrollVertItem.getItem());
            this.item.stopFadeItem(scrollHorizItem.getItem());
            scrollVertItem.setAlpha(255);
            scrollHorizItem.setAlpha(255);
            scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
        }
        scrollVertItem.redraw();
        scrollHorizItem.redraw();
    }

    public void onSizeChanged(MainControl.Item item) {
        if (item == this.item) {
            super.onSizeChanged(item);
            // Recomputes the scroll bars for the new size; size changes of other items are
            // ignored.
            onScroll(item);
        }
    }

}
