/*
 * Wraps a platform image item configured from a layout element: image name, forced mask, scaling
 * flags, tile counts and frame margins. Setters forward to that item and mostly redraw so changes
 * show at once. A focused item that has an ACTION posts it on one specific key code.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

import java.io.InputStream;

/* item "image" - an image which can be scaled and paged */
public class LayoutImageItem extends LayoutItem {
    /**
     * Matched to FLAG_VALUES by index; each name is a single bit, from 1 through 64.
     */
    static final String[] FLAG_LITERALS = {"dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter", "tile", "dontdither",
        "keepgivensize"};
    static final int[] FLAG_VALUES = {1, 2, 4, 8, 16,
        32, 64};
    protected MainControl.ItemImage item;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement layout) {
        item = MainControl.getInstance().createItemImage(name);
        item.setLayoutItem(this);
        item.setForcedMask(layout.getStringAttributeUpperCaseName("FORCEDMASK"));
        item.setImage(layout.getStringAttributeUpperCaseName("IMAGE"));
        item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
        // Missing tile attributes default to -1.
        item.setTiles(layout.getIntAttributeUpperCaseName("TILESHORIZ", -1), layout.getIntAttributeUpperCaseName("TILESVERT", -1));
        // Frame edges are passed in FRAMEL, FRAMER, FRAMET, FRAMEB order.
        item.setFrame(new MainControl.Rect(layout.getIntAttributeUpperCaseName("FRAMEL"), layout.getIntAttributeUpperCaseName("FRAMER"), layout.getIntAttributeUpperCaseName("FRAMET"),
                layout.getIntAttributeUpperCaseName("FRAMEB")));
        action = layout.getStringAttributeUpperCaseName("ACTION");
    }

    public void clean() {
        item.clean();
    }

    public void setImage(String name) {
        item.setImage(name);
        item.redraw();
    }

    public String getImage() {
        return item.getImage();
    }

    public void setSourceRect(MainControl.Rect sourceRect) {
        // Unlike setImage, no redraw is requested here.
        item.setSourceRect(sourceRect);
    }

    public MainControl.Rect getSourceRect() {
        return item.getSourceRect();
    }

    public void setImage(InputStream newImage) {
        item.setImage(newImage);
        item.redraw();
    }

    public int pagesCount() {
        return item.pagesCount();
    }

    public int getPage() {
        return item.getPage();
    }

    public void setPage(int newPageNumber) {
        // Redraws now, and again from the callback the image item runs for the page change.
        item.setPage(newPageNumber, new Runnable() {
            public void run() {
                item.redraw(true);
            }
        });
        item.redraw(true);
    }

    public void setScale(float scaleX, float scaleY) {
        item.setScale(scaleX, scaleY);
        item.redraw(true);
    }

    public float getScaleX() {
        return item.getScaleX();
    }

    public float getScaleY() {
        return item.getScaleY();
    }

    public boolean onKey(MainControl.Item item, int key, int keyCode) {
        boolean res;
        // Only a focused item with an ACTION reacts, and only to key code -5. Key values 0 and 2
        // post the action with that same value; other key values are consumed without posting.
        if ((null != action) && getFocused() && (keyCode == -5)) {
            switch (key) {
            case 0:
                item.postAction(action, 0);
                break;

            case 2:
                item.postAction(action, 2);
                break;

            default:
            }
            res = true;
        } else {
            res = super.onKey(item, key, keyCode);
        }
        return res;
    }
}
