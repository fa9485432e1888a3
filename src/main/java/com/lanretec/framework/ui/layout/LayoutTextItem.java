package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/* item "text" - a text line or a wrapped text block */
public class LayoutTextItem extends LayoutItem {
	/**
	 * Parallel to FLAG_VALUES; the values are MainControl.ItemText's FLAG_* bits.
	 */
	static final String[] FLAG_LITERALS = {"ticker", "shadow", "wrap", "underline", "bold", "resizetotext", "edittext", "editnumber",
		"editphone", "editsecret", "strike"};
	static final int[] FLAG_VALUES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
	static final String[] FONT_LITERALS = {"normal", "small", "large", "tiny", "nanotiny", "medium"};
	static final int[] FONT_VALUES = {0, 1, 2, 3, 4, 5};
	static final String[] ALIGN_LITERALS = {"locale", "left", "right", "center"};
	static final int[] ALIGN_VALUES = {0, 1, 2, 3};
	static final String[] EDITBUTTON_LITERALS = {"default", "done", "go", "next", "send", "search"};
	static final int[] EDITBUTTON_VALUES = {0, 1, 2, 3, 4, 5};
	protected MainControl.ItemText item;

	public MainControl.Item getItem() {
		return item;
	}

	protected void init(String id, XMLParser.XMLElement layout) {
		item = MainControl.getInstance().createItemText(id);
		item.setLayoutItem(this);
		item.setTextColor(parseColor(layout.getStringAttributeUpperCaseName("COLOR")));
		item.setEmptyTextColor(parseColor(layout.getStringAttributeUpperCaseName("EMPTYCOLOR")));
		item.setShadowColor(parseColor(layout.getStringAttributeUpperCaseName("SHADOWCOLOR")));
		item.setAlignment(parseFlags(layout.getStringAttributeUpperCaseName("ALIGN"), ALIGN_LITERALS, ALIGN_VALUES));
		item.setMaxLines(layout.getIntAttributeUpperCaseName("MAXLINES"));
		item.setEditTextTitle(getString(layout.getStringAttributeUpperCaseName("EDITTITLE")));
		item.setEditButtonType(parseFlags(layout.getStringAttributeUpperCaseName("EDITBUTTON"), EDITBUTTON_LITERALS, EDITBUTTON_VALUES));
		item.setEditMaxLength(layout.getIntAttributeUpperCaseName("MAXLENGTH"));
		item.setFont(parseFlags(layout.getStringAttributeUpperCaseName("FONT"), FONT_LITERALS, FONT_VALUES));
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		item.setEmptyText(getString(layout.getStringAttributeUpperCaseName("EMPTYTEXT")));
		item.setText(getString(layout.getStringAttributeUpperCaseName("TEXT")));
		action = layout.getStringAttributeUpperCaseName("ACTION");
	}

	public void setText(String text) {
		item.setText(text);
		item.redraw();
	}

	public String getText() {
		return item.getText();
	}

	public int getFlags() {
		return item.getFlags();
	}

	public void setFlags(int flags) {
		item.setFlags(flags);
	}

	public void setAlignment(int alignment) {
		item.setAlignment(alignment);
	}

	public boolean onKey(MainControl.Item item, int key, int keyCode) {
		// As LayoutImageItem: a focused text with an action posts it on key -5 (statuses 0 and 2)
		// and eats the key.
		if ((null != action) && getFocused() && (keyCode == -5)) {
			if (key == 0 || key == 2)
				item.postAction(action, key);
			return true;
		}
		return super.onKey(item, key, keyCode);
	}
}
