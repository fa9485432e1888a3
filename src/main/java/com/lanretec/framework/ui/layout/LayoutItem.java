package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.XMLParser;
import com.lanretec.resource.ResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Base of the layout items. Each one wraps one MainControl.Item, builds it from an element of a
 * layout file and gets the item's events.
 *
 * Layout format. A layout "name" is the asset file [folder]/name.xml; the folders are the
 * prefixes of MainControl.getLayoutPath() (e.g. layouts/landscape/touch, layouts/landscape,
 * layouts), the longest one holding the file wins. Its root element (any name, e.g. Layout) is
 * read as a ContainerItem. Attribute names take any case; lists of names are joined by '|' and
 * names compare without case; colors are "0xRRGGBB"; WIDTH, HEIGHT and margins are thousandths
 * of the screen width (horizontal) or height (vertical); TEXT-like attributes are keys of the
 * string tables (a key that is not there shows as it is).
 * Item ID TYPE HORIZ VERT WIDTH HEIGHT MARGINL MARGINR MARGINT MARGINB ITEMFLAGS appends a child
 *   to its container. TYPE: ContainerItem, TextItem, TextEditItem, ImageItem, ButtonItem,
 *   ListItem, ScrollItem, ProgressItem, AnimationItem, ImageViewItem or TextViewItem.
 *   HORIZ="rule [first [second]]": first and second are ids of earlier siblings, "parent" or
 *   "previous" (default: the parent). Rules, own edge to reference edge: lefttoright,
 *   righttoright, lefttoleft, righttoleft, center; spans, whose width runs from the first
 *   reference to the second: lefttoleft-righttoright, lefttoright-righttoright,
 *   lefttoleft-righttoleft, lefttoright-righttoleft. VERT the same with top/bottom
 *   (toptobottom, bottomtobottom, toptotop, bottomtotop, center, toptotop-bottomtobottom, ...).
 *   Without HORIZ (VERT) the item keeps its own x and width (y and height). ITEMFLAGS:
 *   touchfeedback, focusable, firstfocus, hidden, drawfirst, disabled, disabledwheninvisible,
 *   excludeintouch, includeintouch. All other attributes and children belong to the TYPE:
 * ContainerItem: FLAGS (expandtoitems[x|y], shrinktoitems[x|y], pagedscrolling, focustonext,
 *   noautofocus, draintouch, drainkeys, cyclicscrolling[x|y], noscroll), EFFECT (flytop,
 *   flybottom, flyleft, flyright, resizetop, resizebottom, resizeleft, resizeright), EFFECTTIME
 *   (ms), ACTION, INCLUDE (a layout name whose children are read instead); children Item,
 *   Template ID (an Item that code adds later) and ActionItem KEY ACTION (KEY: lsk, rsk, up, down,
 *   ok, right, left, send, clear, volumeup, volumedown, speaker, delete, search or a character).
 * TextItem: TEXT, EMPTYTEXT, FONT (normal, small, large, tiny, nanotiny, medium), FLAGS (ticker,
 *   shadow, wrap, underline, bold, resizetotext, edittext, editnumber, editphone, editsecret,
 *   strike), ALIGN (locale, left, right, center), COLOR, EMPTYCOLOR, SHADOWCOLOR, MAXLINES,
 *   EDITTITLE, EDITBUTTON (default, done, go, next, send, search), MAXLENGTH, ACTION.
 *   TextEditItem: the same, edittext unless FLAGS names an edit kind.
 * ImageItem: IMAGE, FORCEDMASK, FLAGS (dontkeepratio, cutleftovers, forceresize,
 *   forceresizecenter, tile, dontdither, keepgivensize), TILESHORIZ, TILESVERT, FRAMEL/R/T/B
 *   (stretch frame), ACTION. AnimationItem: FLAGS, FRAME*, ACTION, FRAMETIME; children Frame
 *   (IMAGE ROTATION ALPHA SCALEX SCALEY OFFSETX OFFSETY) and Frames (the same plus COUNT POWER).
 * ButtonItem: NORMAL PRESSED DIMMED FOCUSED, NORMALOFF..FOCUSEDOFF (back images), VALUE, STATE,
 *   ACTION, FLAGS (image flags, dropdownbelow, drawiconfirst), FRAME*, HORIZALIGN, VERTALIGN
 *   (of the back image, which its MARGIN* also inset); children Label, LabelOff (TextItem), Icon
 *   (IMAGE NORMAL.. HORIZALIGN VERTALIGN MARGIN*), ActionItem, DropDownContainer (ContainerItem
 *   with ListItem "drop_down_list").
 * ListItem: FLAGS (container flags, selontop, grid, alwayshavesel, horizontal, vertpage,
 *   horizpage, cellrelayout, sepexternal, vertsepexternal), ACTION; children ItemTemplate
 *   (ContainerItem, required; its items image0.., text0.., button0.., progress0.. show the
 *   element's images, texts, buttons and progresses), SelectedItemTemplate,
 *   SelectedNonFocusedItemTemplate, Selection (MOVETIME), Separator or HorizSeparator,
 *   VertSeparator, EmptyLabel (TextItem) or EmptyContainer (with "empty_label"), Popup, PopupBack,
 *   ShowMore, Scroll (a ScrollItem; WIDTH HEIGHT MARGIN*, FLAGS overlap, hideonidle, top, bottom).
 * ScrollItem: BACK and THUMB images; ProgressItem: BACK and BAR images; both stretch them by
 *   FRAMEL/R/T/B.
 * ImageViewItem: FLAGS (expand/shrink flags, scrolloverlap, scrollhideonidle), IMAGE, ACTION;
 *   children HorizScroll (HEIGHT FLAGS) and VertScroll (WIDTH FLAGS), both required.
 * TextViewItem: FLAGS (expand/shrink flags), TEXT (markup); children Scroll (WIDTH FLAGS),
 *   TextTemplate, SmallTextTemplate, TinyTextTemplate, NanoTinyTextTemplate, MediumTextTemplate,
 *   LargeTextTemplate, LinkTemplate, FocusedLinkTemplate, BulletTemplate (ImageItem, WIDTH HEIGHT
 *   MARGIN*), ButtonTemplate ("button", "text", "icon"), ListTemplate ("list"), FileTemplate
 *   ("file_text").
 */
public abstract class LayoutItem {
	/** Rule names of HORIZ; the index is the layout type of MainControl.ItemContainer.HorizLayout */
	static final String[] HORIZ_LAYOUT_LITERALS = {"lefttoright", "righttoright", "lefttoleft", "righttoleft", "center",
		"lefttoleft-righttoright", "lefttoright-righttoright", "lefttoleft-righttoleft", "lefttoright-righttoleft"};
	static final String[] VERT_LAYOUT_LITERALS = {"toptobottom", "bottomtobottom", "toptotop", "bottomtotop", "center",
		"toptotop-bottomtobottom", "toptobottom-bottomtobottom", "toptotop-bottomtotop", "toptobottom-bottomtotop"};
	static final int[] LAYOUT_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8};

	static final String[] ITEMFLAG_LITERALS = {"touchfeedback", "focusable", "firstfocus", "hidden", "drawfirst", "disabled",
		"disabledwheninvisible", "excludeintouch", "includeintouch"};
	static final int[] ITEMFLAG_VALUES = {1, 2, 4, 8, 16, 32, 64, 128, 256};

	/** Key names of ActionItem; the values are MainControl's KEYCODE_* */
	static final String[] KEY_LITERALS = {"lsk", "rsk", "up", "down", "ok", "right", "left", "send", "clear", "volumeup",
		"volumedown", "speaker", "delete", "search"};
	static final int[] KEY_VALUES = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14};

	protected String action;
	protected LayoutItemListener listener;
	protected boolean wasPressed;

	/**
	 * Gets the events of a layout item. The defaults handle nothing.
	 */
	public static class LayoutItemListener {
		public boolean onAction(String action, int actionEvent) {
			return false;
		}

		public boolean onFocusedChanged() {
			return false;
		}

		public boolean onKey(int keyEvent, int keyCode) {
			return false;
		}

		public boolean onTouch(int touchEvent, int x, int y) {
			return false;
		}

		public void onSizeChanged() {
		}
	}

	/**
	 * One element of a list: the images, texts, buttons and progresses its template shows.
	 */
	public static class ListElement {
		public String[] images;
		public String[] texts;
		public String[] buttons;
		public ProgressValues[] progresses;

		public ListElement(String[] images, String[] texts) {
			this(images, texts, null, null);
		}

		public ListElement(String[] images, String[] texts, String[] buttons) {
			this(images, texts, buttons, null);
		}

		public ListElement(String[] images, String[] texts, String[] buttons, ProgressValues[] progresses) {
			this.images = images;
			this.texts = texts;
			this.buttons = buttons;
			this.progresses = progresses;
		}
	}

	public interface ListModel {
		int getElementCount();
		ListElement getElementAt(int index);
	}

	public static class ProgressValues {
		public int value;
		public int total;
		public boolean isEnabled = true;

		public ProgressValues(int value, int total) {
			this.value = value;
			this.total = total;
		}
	}

	public abstract MainControl.Item getItem();

	protected abstract void init(String id, XMLParser.XMLElement layout);

	/**
	 * Loads the layout file "name" into a new container item with the given id.
	 */
	public static LayoutContainerItem createLayout(String id, String name) throws XMLParser.XMLException, IOException {
		LayoutContainerItem layout = new LayoutContainerItem();
		layout.init(id, loadXmlLayout(name));
		return layout;
	}

	public static boolean isLayoutExits(String name) {
		InputStream is = openLayout(name);
		if (is != null) {
			try {
				is.close();
			} catch (IOException ignore) {
			}
		}
		return is != null;
	}

	public static XMLParser.XMLElement loadXmlLayout(String name) throws XMLParser.XMLException, IOException {
		InputStream is = openLayout(name);
		if (is == null)
			throw new IOException("Layout " + name + " not found");
		try {
			return new XMLParser(is).parseXMLElement();
		} finally {
			is.close();
		}
	}

	/**
	 * Opens name.xml in the most specific folder of the layout path that holds it.
	 */
	private static InputStream openLayout(String name) {
		String[] path = MainControl.getInstance().getLayoutPath();
		InputStream is = null;
		for (int i = path.length; i > 0 && is == null; i--) {
			StringBuffer file = new StringBuffer();
			for (int j = 0; j < i; j++)
				file.append(path[j]).append('/');
			is = UtilsOS.getResourceFileStream(file.append(name).append(".xml").toString());
		}
		return is;
	}

	/**
	 * Makes the layout item of the given type ("TextItem" makes a LayoutTextItem) from its element.
	 */
	public static LayoutItem createLayoutItem(String type, String id, XMLParser.XMLElement layout) {
		LayoutItem item;
		try {
			item = (LayoutItem) Class.forName("com.lanretec.framework.ui.layout.Layout" + type).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unknown layout item type " + type);
		}
		item.init(id, layout);
		return item;
	}

	/**
	 * Makes the child an Item element describes and appends it to the container by the element's
	 * layout rules.
	 */
	protected LayoutItem addChildItem(MainControl.ItemContainer container, XMLParser.XMLElement layout, String id) {
		LayoutItem child = createLayoutItem(layout.getStringAttributeUpperCaseName("TYPE"), id, layout);
		String[] horiz = CommonUtils.split(layout.getStringAttributeUpperCaseName("HORIZ"), ' ');
		String[] vert = CommonUtils.split(layout.getStringAttributeUpperCaseName("VERT"), ' ');
		container.appendItem(child.getItem(),
				horiz.length > 0 ? container.newHorizLayout(parseFlags(horiz[0], HORIZ_LAYOUT_LITERALS, LAYOUT_VALUES),
						horiz.length > 1 ? horiz[1] : null, horiz.length > 2 ? horiz[2] : null) : null,
				vert.length > 0 ? container.newVertLayout(parseFlags(vert[0], VERT_LAYOUT_LITERALS, LAYOUT_VALUES),
						vert.length > 1 ? vert[1] : null, vert.length > 2 ? vert[2] : null) : null,
				layout.getIntAttributeUpperCaseName("WIDTH"), layout.getIntAttributeUpperCaseName("HEIGHT"),
				new MainControl.Rect(layout.getIntAttributeUpperCaseName("MARGINL"), layout.getIntAttributeUpperCaseName("MARGINR"),
						layout.getIntAttributeUpperCaseName("MARGINT"), layout.getIntAttributeUpperCaseName("MARGINB")),
				parseFlags(layout.getStringAttributeUpperCaseName("ITEMFLAGS"), ITEMFLAG_LITERALS, ITEMFLAG_VALUES));
		return child;
	}

	/**
	 * ORs the values of the '|'-separated names; unknown names and a null string give 0.
	 */
	protected static int parseFlags(String flags, String[] literals, int[] values) {
		int result = 0;
		String[] names = CommonUtils.split(flags, '|');
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			for (int j = 0; j < literals.length; j++) {
				if (literals[j].equalsIgnoreCase(name))
					result |= values[j];
			}
		}
		return result;
	}

	/**
	 * Appends to the container the image the attribute names, stretched by the element's
	 * FRAMEL/R/T/B: a back fills the container, any other image is placed by its item.
	 */
	protected static MainControl.ItemImage appendFramedImage(MainControl.ItemContainer container, XMLParser.XMLElement layout,
			String attribute, boolean back) {
		MainControl.ItemImage image = MainControl.getInstance().createItemImage(null);
		image.setFrame(new MainControl.Rect(layout.getIntAttributeUpperCaseName("FRAMEL"), layout.getIntAttributeUpperCaseName("FRAMER"),
				layout.getIntAttributeUpperCaseName("FRAMET"), layout.getIntAttributeUpperCaseName("FRAMEB")));
		image.setImage(layout.getStringAttributeUpperCaseName(attribute));
		container.appendItem(image, back ? container.newHorizLayout(5) : null, back ? container.newVertLayout(5) : null, 0, 0, null, 0);
		return image;
	}

	protected static int parseColor(String color) {
		return color != null ? Integer.parseInt(color.substring(2), 16) : 0;
	}

	/**
	 * Resolves a string key of a layout attribute; null stays null.
	 */
	protected static String getString(String key) {
		return key != null ? ResourceBundle.getString(key) : null;
	}

	/**
	 * Collects the items named name0, name1, ... under the container; index n holds nameN and
	 * missing numbers stay null.
	 */
	protected static Vector findAllItems(String name, LayoutContainerItem container) {
		Vector items = new Vector();
		findAllItems(name, container.getContainer(), items);
		return items;
	}

	private static void findAllItems(String name, MainControl.ItemContainer container, Vector items) {
		for (int i = 0; i < container.itemCount(); i++) {
			MainControl.Item item = container.getItem(i);
			String id = item.getId();
			if (id != null && id.length() > name.length() && id.startsWith(name) && Character.isDigit(id.charAt(name.length()))) {
				int index = Integer.parseInt(id.substring(name.length()));
				if (items.size() <= index)
					items.setSize(index + 1);
				items.setElementAt(item.getLayoutItem(), index);
			}
			if (item instanceof MainControl.ItemContainer)
				findAllItems(name, (MainControl.ItemContainer) item, items);
		}
	}

	public void setListener(LayoutItemListener listener) {
		this.listener = listener;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setVisible(boolean visible) {
		getItem().setVisible(visible);
	}

	public boolean getVisible() {
		return getItem().getVisible();
	}

	public void setEnabled(boolean enabled) {
		getItem().setEnabled(enabled);
	}

	public void setFocused(boolean focused) {
		getItem().setFocused(focused);
	}

	public boolean getFocused() {
		return getItem().getFocused();
	}

	public void setAlpha(int alpha) {
		getItem().setAlpha(alpha);
	}

	public void setUserData(Object userData) {
		getItem().setUserData(userData);
	}

	public int getWidth() {
		return getItem().getWidth();
	}

	public int getHeight() {
		return getItem().getHeight();
	}

	public int getAbsoluteX() {
		return getItem().getAbsoluteX();
	}

	public int getAbsoluteY() {
		return getItem().getAbsoluteY();
	}

	public MainControl.Rect rect() {
		return getItem().rect();
	}

	public void redraw() {
		getItem().redraw();
	}

	public boolean hasParent() {
		return getItem().parent() != null;
	}

	public boolean removeFromParent() {
		return getItem().removeFromParent();
	}

	// ------------------------------------------------------------------
	// Events of the item

	public boolean onAction(MainControl.Item item, String action, int actionEvent) {
		return listener != null ? listener.onAction(action, actionEvent) : false;
	}

	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
		return listener != null ? listener.onKey(keyEvent, keyCode) : false;
	}

	/**
	 * An item with an action posts it with ACTION_PRESS when pressed and ACTION_RELEASE when
	 * released inside it; moving out of it drops the press.
	 */
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
		if (listener != null && listener.onTouch(touchEvent, x, y))
			return true;
		boolean res = false;
		if (action != null) {
			switch (touchEvent) {
			case 0:
			case 3:
				if (MainControl.getInstance().getTouchMode() == 1 || touchEvent == 3) {
					wasPressed = true;
					item.postAction(action, 0);
				}
				break;
			case 2:
			case 4:
				if (wasPressed && (MainControl.getInstance().getTouchMode() == 1 || touchEvent == 4)) {
					wasPressed = false;
					res = item.contains(x, y) && item.postAction(action, 2);
				}
				break;
			case 1:
				if (item.contains(x, y))
					break;
				// moved out of the item: drop the press
			case -1:
			case 5:
				wasPressed = false;
				break;
			}
		}
		return res;
	}

	public boolean onFocusedChanged(MainControl.Item item) {
		return listener != null ? listener.onFocusedChanged() : false;
	}

	public void onSizeChanged(MainControl.Item item) {
		if (listener != null)
			listener.onSizeChanged();
	}

	public void onPositionChanged(MainControl.Item item) {
	}

	public void onChildrenLayout(MainControl.Item item) {
	}

	public boolean onVisibleChanged(MainControl.Item item) {
		return false;
	}

	public boolean onEnabledChanged(MainControl.Item item) {
		return false;
	}

	public boolean onAlphaChanged(MainControl.Item item) {
		return false;
	}

	public void onAnimated(MainControl.Item item, boolean isAnimated) {
	}

	public void onRemove(MainControl.Item item) {
	}

	public void onChildGotFocus(MainControl.Item parentItem, MainControl.Item childItem, int focusHoriz, int focusVert) {
	}

	public void onScroll(MainControl.Item item) {
	}

	public void onScrollCycled(MainControl.Item item, int xCycles, int yCycles) {
	}

	public void onLayoutReplica(MainControl.Item replica) {
	}

	public boolean onPaintReplica(MainControl.Item replica, int horiz, int vert) {
		return true;
	}
}
