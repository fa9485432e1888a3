package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/* item "progress" - a bar that fills from the left as the value grows toward the total */
public class LayoutProgressItem extends LayoutItem {
	protected MainControl.ItemContainer item;
	protected MainControl.ItemImage barItem;
	protected int progressValue;
	protected int progressTotal;

	public MainControl.Item getItem() {
		return item;
	}

	protected void init(String id, XMLParser.XMLElement layout) {
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		appendFramedImage(item, layout, "BACK", true);
		barItem = appendFramedImage(item, layout, "BAR", false);
		action = layout.getStringAttributeUpperCaseName("ACTION");
	}

	public void setProgress(int value, int total) {
		progressValue = value;
		progressTotal = total;
		updateBar();
	}

	public int getProgressValue() {
		return progressValue;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	/**
	 * Value 30 of 120 on a 200 wide bar gives a 50 wide fill.
	 */
	protected void updateBar() {
		int width = progressTotal > 0 ? (int) ((long) item.getWidth() * progressValue / progressTotal) : 0;
		item.moveItem(barItem, MainControl.Rect.newRect(0, 0, width, item.getHeight()), 0);
	}

	public void onSizeChanged(MainControl.Item item) {
		super.onSizeChanged(item);
		updateBar();
	}
}
