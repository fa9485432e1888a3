package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/* item "scroll" - a scroll bar whose thumb shows the visible part of a scrolled area */
public class LayoutScrollItem extends LayoutItem {
	/**
	 * The image flags of the bar's images, as in LayoutImageItem.
	 */
	static final String[] FLAG_LITERALS = {"dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter", "tile", "dontdither",
		"keepgivensize"};
	static final int[] FLAG_VALUES = {1, 2, 4, 8, 16, 32, 64};
	/** The bar lies along x; without it along y */
	public static final int FLAG_HORIZONTAL = 0x100;
	protected MainControl.ItemContainer item;
	protected MainControl.ItemImage backItem;
	protected MainControl.ItemImage thumbItem;
	protected int flags;
	protected int scrollFrom;
	protected int scrollTo;
	protected int scrollTotal;

	public MainControl.Item getItem() {
		return item;
	}

	protected void init(String id, XMLParser.XMLElement layout) {
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		backItem = appendFramedImage(item, layout, "BACK", true);
		thumbItem = appendFramedImage(item, layout, "THUMB", false);
	}

	public void setFlags(int flags) {
		this.flags = flags;
		backItem.setFlags(flags & 0xff);
		thumbItem.setFlags(flags & 0xff);
	}

	public void setScroll(int from, int to, int total) {
		scrollFrom = from;
		scrollTo = to;
		scrollTotal = total;
		updateThumb();
	}

	public int getScrollFrom() {
		return scrollFrom;
	}

	public int getScrollTo() {
		return scrollTo;
	}

	public int getScrollTotal() {
		return scrollTotal;
	}

	/**
	 * The thumb covers the share from..to of total along the bar: a 200 long bar showing 100..300
	 * of 800 gets the thumb at 25..75.
	 */
	protected void updateThumb() {
		int length = (flags & FLAG_HORIZONTAL) != 0 ? item.getWidth() : item.getHeight();
		int start = scrollTotal > 0 ? length * scrollFrom / scrollTotal : 0;
		int end = scrollTotal > 0 ? length * scrollTo / scrollTotal : length;
		if ((flags & FLAG_HORIZONTAL) != 0)
			item.moveItem(thumbItem, MainControl.Rect.newRect(start, 0, end - start, item.getHeight()), 0);
		else
			item.moveItem(thumbItem, MainControl.Rect.newRect(0, start, item.getWidth(), end - start), 0);
	}

	public void onSizeChanged(MainControl.Item item) {
		super.onSizeChanged(item);
		updateThumb();
	}
}
