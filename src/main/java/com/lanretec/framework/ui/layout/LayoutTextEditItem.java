package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/* item "text edit" - a text field edited in place; closing the editor with its button posts the action */
public class LayoutTextEditItem extends LayoutTextItem {

	protected void init(String id, XMLParser.XMLElement layout) {
		super.init(id, layout);
		// plain text input unless FLAGS names another edit kind
		if ((item.getFlags() & MainControl.ItemText.FLAG_EDIT) == 0)
			item.setFlags(item.getFlags() | MainControl.ItemText.FLAG_EDIT_TEXT);
	}

	/** A tap only focuses the field for editing; the action waits for the editor's button. */
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
		return listener != null && listener.onTouch(touchEvent, x, y);
	}
}
