/*
 * Builds a clickable button from an XML layout element and keeps its images, labels and icon in
 * step with a four-way visual state and an on/off value. init reads the attributes and child
 * elements, appends the background, labels and icon into one item container, then applies the
 * initial state. Key and touch handlers move the state and post actions through item.postAction,
 * with a timer adding a short delay on touch release and repeating while a touch is held. A
 * release action that nobody handles toggles an optional drop-down container, whose list selection
 * is copied back onto the button label or icon.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Hashtable;

public class LayoutButtonItem extends LayoutItem implements SCTimer.SCTimerListener
{
	/**
	 * Visual states used by setState; the STATE attribute in init can only select the first three
	 * of them.
	 */
	public final static int STATE_NORMAL = 0;
	public final static int STATE_PRESSED = 1;
	public final static int STATE_DIMMED = 2;
	public final static int STATE_FOCUSED = 3;
	
	static final String[] ICONHORIZALIGN_LITERALS = { "left", "right", "center" };
    static final int[] ICONHORIZALIGN_VALUES = { 2, 1, 4 }; 
    static final String[] ICONVERTALIGN_LITERALS = { "top", "bottom", "center" };
    static final int[] ICONVERTALIGN_VALUES = { 2, 1, 4 };

    /**
     * Parallel to FLAG_VALUES by index, so parseFlags maps "tile" to 16 and "dropdownbelow" to
     * 65536; the two arrays must keep the same length and order.
     */
    static final String[] FLAG_LITERALS = { "dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter", "tile", "dontdither", "keepgivensize", "dropdownbelow", "drawiconfirst" };
	static final int[] FLAG_VALUES = { 1, 2, 4, 8, 16, 32, 64, 65536, 131072 };

	public final static int FLAG_DROP_DOWN_BELOW = 65536;
	public final static int FLAG_DRAW_ICON_FIRST = 131072;

	protected final static String DROP_DOWN_CONTAINER_ID = "drop_down";
	protected final static String DROP_DOWN_LIST_ID = "drop_down_list";

	/**
	 * Container that owns every child item of the button and receives all key, touch and focus
	 * events for it.
	 */
	protected MainControl.ItemContainer item;

	protected MainControl.ItemImage backItem;
	protected MainControl.ItemImage iconItem;

	protected LayoutTextItem labelItem;
	protected LayoutTextItem labelItemOff;

    /**
     * Background image ids for each state while value is true; the fields ending in Off are used
     * while value is false.
     */
    protected String normal;
    protected String pressed;
    protected String dimmed;
    protected String focused;
	
    protected String normalOff;
    protected String pressedOff;
    protected String dimmedOff;
    protected String focusedOff;
	
	/**
	 * When the Icon element sets IMAGE, the icon stays fixed and setState never swaps it for the
	 * per-state icon images.
	 */
	protected String iconImage;
    protected String iconNormal;
    protected String iconPressed;
    protected String iconDimmed;
    protected String iconFocused;
	
    protected String iconNormalOff;
    protected String iconPressedOff;
    protected String iconDimmedOff;
    protected String iconFocusedOff;
	
	/**
	 * Maps key codes to action names, filled from ActionItem children and checked first in onKey.
	 */
	protected Hashtable actions;
	/**
	 * On/off value; the label pair and the Off image sets switch on it, and presses toggle it only
	 * when an Off image or Off label exists.
	 */
	protected boolean value;

	protected int flags;

	protected int state;
	protected String text;

	protected LayoutContainerItem dropDownContainer;
	protected LayoutListItem dropDownList;
	/**
	 * Index last chosen in the drop-down list; updateButton does nothing while it is negative.
	 */
	protected int dropDownSelectedIndex;

	/**
	 * Drives the delayed release and the held-touch repeat; a pending timer also blocks
	 * focus-driven state changes.
	 */
	protected SCTimer timer;

	public MainControl.Item getItem() { return item; }

	/**
	 * Must run before any handler, because every other method dereferences item, timer or actions,
	 * which are only created here.
	 */
	protected void init(String id, XMLParser.XMLElement layout)
	{
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);

		normal = layout.getStringAttributeUpperCaseName("NORMAL");
		pressed = layout.getStringAttributeUpperCaseName("PRESSED");
		dimmed = layout.getStringAttributeUpperCaseName("DIMMED");
		focused = layout.getStringAttributeUpperCaseName("FOCUSED");
		normalOff = layout.getStringAttributeUpperCaseName("NORMALOFF");
		pressedOff = layout.getStringAttributeUpperCaseName("PRESSEDOFF");
		dimmedOff = layout.getStringAttributeUpperCaseName("DIMMEDOFF");
		focusedOff = layout.getStringAttributeUpperCaseName("FOCUSEDOFF");

		// VALUE defaults to "true"; only "false" gives 0 and so a false value.
		value = (parseFlags(layout.getStringAttributeUpperCaseName("VALUE", "true"), new String[] {"false", "true" }, new int[] { 0, 1 }) != 0);
		action = layout.getStringAttributeUpperCaseName("ACTION");
		flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES);

		int backHorizLayout = 5;
		int backVertLayout = 5;
		// Margins used for the background whichever of the two append positions it takes later.
		MainControl.Rect backMargins = new MainControl.Rect(layout.getIntAttributeUpperCaseName("MARGINL"), layout.getIntAttributeUpperCaseName("MARGINR"), layout.getIntAttributeUpperCaseName("MARGINT"), layout.getIntAttributeUpperCaseName("MARGINB"));

		// The loop body runs once and leaves through the break at its end.
		for(;;)
		{
			timer = new SCTimer(this);

			int itemFlags = 3;
			boolean sizeDefinedByBack;
			// A background item exists only when at least one of the four on-state images is
			// named; Off images alone do not create one.
			if (normal != null || pressed != null || dimmed != null || focused != null)
			{
				backItem = MainControl.getInstance().createItemImage(null);

				MainControl.Rect frame = new MainControl.Rect(layout.getIntAttributeUpperCaseName("FRAMEL"), layout.getIntAttributeUpperCaseName("FRAMER"), layout.getIntAttributeUpperCaseName("FRAMET"), layout.getIntAttributeUpperCaseName("FRAMEB"));
				backItem.setFrame(frame);

				backItem.setFlags(flags);

				String horizAlign = layout.getStringAttributeUpperCaseName("HORIZALIGN", null);
				String vertAlign = layout.getStringAttributeUpperCaseName("VERTALIGN", null);

				// Alignment attributes are read only for a frameless background; each one given
				// clears one bit of itemFlags, so giving both turns 3 into 0.
				if (frame.isEmpty())
				{
					if (horizAlign != null)
					{
						backHorizLayout = parseFlags(horizAlign, ICONHORIZALIGN_LITERALS, ICONHORIZALIGN_VALUES);
						itemFlags &= ~1;
					}
					if (vertAlign != null)
					{
						backVertLayout = parseFlags(vertAlign, ICONVERTALIGN_LITERALS, ICONVERTALIGN_VALUES);
						itemFlags &= ~2;
					}
				}

				// The background sets the button size only with no frame, no horizontal alignment
				// and none of the five low flags (0x1f, "dontkeepratio" through "tile"); then it
				// is appended first, before any child.
				sizeDefinedByBack = (frame.isEmpty() && horizAlign == null && (flags & 0x1f) == 0);
				
				if (sizeDefinedByBack)
					item.appendItem(backItem,item.newHorizLayout(backHorizLayout), item.newVertLayout(backVertLayout), 0, 0, backMargins, 1);
			}
			else
				sizeDefinedByBack = false;
				
			item.setFlags(itemFlags);

			actions = new Hashtable();
			Enumeration children = layout.enumerateChildren();
			while (children != null && children.hasMoreElements())
			{
				XMLParser.XMLElement child = (XMLParser.XMLElement)children.nextElement();
				// Children are handled in document order; a repeated Label, LabelOff or Icon
				// replaces the field but leaves the earlier item appended.
				if (child.getName().equalsIgnoreCase("Label"))
				{
					labelItem = (LayoutTextItem)createLayoutItem("TextItem", "label", child);
					item.appendItem(labelItem.getItem(), item.newHorizLayout(5),
						item.newVertLayout(5), 0, 0, null, 1);
				}
				else if (child.getName().equalsIgnoreCase("LabelOff"))
				{
					labelItemOff = (LayoutTextItem)createLayoutItem("TextItem", "labeloff", child);
					item.appendItem(labelItemOff.getItem(), item.newHorizLayout(5),
						item.newVertLayout(5), 0, 0, null, 1);
				}
				else if (child.getName().equalsIgnoreCase("Icon"))
				{
					iconItem = MainControl.getInstance().createItemImage(null);
					iconItem.setForcedMask(child.getStringAttributeUpperCaseName("FORCEDMASK"));
					iconImage = child.getStringAttributeUpperCaseName("IMAGE");
					iconItem.setImage(iconImage);

					iconNormal = child.getStringAttributeUpperCaseName("NORMAL");
					iconPressed = child.getStringAttributeUpperCaseName("PRESSED");
					iconDimmed = child.getStringAttributeUpperCaseName("DIMMED");
					iconFocused = child.getStringAttributeUpperCaseName("FOCUSED");
					iconNormalOff = child.getStringAttributeUpperCaseName("NORMALOFF");
					iconPressedOff = child.getStringAttributeUpperCaseName("PRESSEDOFF");
					iconDimmedOff = child.getStringAttributeUpperCaseName("DIMMEDOFF");
					iconFocusedOff = child.getStringAttributeUpperCaseName("FOCUSEDOFF");

					int horizLayout = parseFlags(child.getStringAttributeUpperCaseName("HORIZALIGN", "left"), ICONHORIZALIGN_LITERALS, ICONHORIZALIGN_VALUES);
					int vertLayout = parseFlags(child.getStringAttributeUpperCaseName("VERTALIGN", "top"), ICONVERTALIGN_LITERALS, ICONVERTALIGN_VALUES);

					MainControl.Rect margins = new MainControl.Rect(child.getIntAttributeUpperCaseName("MARGINL"), child.getIntAttributeUpperCaseName("MARGINR"), child.getIntAttributeUpperCaseName("MARGINT"), child.getIntAttributeUpperCaseName("MARGINB"));
					// FLAG_DRAW_ICON_FIRST passes 16 as the last argument instead of 0.
					item.appendItem(iconItem, item.newHorizLayout(horizLayout), item.newVertLayout(vertLayout), 0, 0, margins, (flags & FLAG_DRAW_ICON_FIRST) != 0 ? 16 : 0);
				}
				else if (child.getName().equalsIgnoreCase("ActionItem"))
				{
					String keyStr = child.getStringAttributeUpperCaseName("KEY");
					if (keyStr != null && keyStr.length() > 0)
					{
						// Named keys come from KEY_LITERALS; when parseFlags yields 0, the first
						// character's code is used, so KEY="5" maps to 53.
						int i = parseFlags(keyStr, KEY_LITERALS, KEY_VALUES);
						if (i == 0)
							i = keyStr.charAt(0);
						// ACTION defaults to the button's own action, and a later ActionItem with
						// the same key replaces the earlier entry.
						actions.put(new Integer(i), child.getStringAttributeUpperCaseName("ACTION", action));
					} // endif - key string defined
				}
				else if (child.getName().equalsIgnoreCase("DropDownContainer"))
				{
					dropDownContainer = (LayoutContainerItem)createLayoutItem("ContainerItem", DROP_DOWN_CONTAINER_ID, child);
					dropDownContainer.getContainer().setFlags(1538);
					// The container must hold a list with id DROP_DOWN_LIST_ID, or the setAction
					// call below throws on null.
					dropDownList = (LayoutListItem)dropDownContainer.findItem(DROP_DOWN_LIST_ID);
					// Giving the list this action name lets the listener below tell its events
					// apart from other actions in the container.
					dropDownList.setAction(DROP_DOWN_LIST_ID);

					dropDownContainer.setListener(new LayoutItem.LayoutItemListener() {
						public boolean onAction(String action, int actionEvent)
						{
							if (action.equals(DROP_DOWN_LIST_ID))
							{
								// On list event 4 the choice is stored, shown on the button and
								// the drop-down is closed before the button's own action is posted
								// with event 3.
								if (actionEvent == 4)
								{
									dropDownSelectedIndex = LayoutButtonItem.this.dropDownList.getSelectedIndex();
									updateButton();
									closeDropDown();
									if (LayoutButtonItem.this.action != null)
										LayoutButtonItem.this.item.postAction(LayoutButtonItem.this.action, 3);
								} // endif - press
							} // endif - drop down list
							
							return super.onAction(action, actionEvent);
						}

						public boolean onFocusedChanged()
						{
							// Closes the drop-down once focus leaves its container.
							if (!dropDownContainer.getFocused())
								closeDropDown();
								
							return super.onFocusedChanged();
						}
					});
				}
			}
			
	        // A background that does not define the size is appended after all children, with last
	        // argument 17 instead of 1.
	        if (backItem != null && !sizeDefinedByBack)
			{
				item.appendItem(backItem, item.newHorizLayout(backHorizLayout), item.newVertLayout(backVertLayout), 0, 0, backMargins, 17);
			}

			setState(parseFlags(layout.getStringAttributeUpperCaseName("STATE"), new String[] { "normal", "pressed", "dimmed" }, new int[] { STATE_NORMAL, STATE_PRESSED, STATE_DIMMED }));

			break;
		}
	}

	public boolean getValue() { return value; }
	/**
	 * Re-applies the current state so the labels and images follow the new value at once.
	 */
	public void setValue(boolean _value)
	{
		value = _value;
		setState(state);
	}

	public int getState() { return state; }
	/**
	 * Chooses the image by state and value, for example state PRESSED with value false shows
	 * pressedOff; a null image id clears the item instead. A value outside the four states updates
	 * only the labels, yet is still stored and redrawn.
	 */
	public void setState(int _state)
	{
		// Update the label visibility
		if (labelItem != null && labelItemOff != null)
		{
			// Label visibility switches only when both labels exist; a single label stays visible
			// whatever the value.
			labelItem.setVisible(value);
			labelItemOff.setVisible(!value);
		} // endif - have label and labeloff

		// Set state
		switch (_state)
		{
		case STATE_NORMAL:
			item.setEnabled(true);

            if (backItem != null)
            {
               if (value)
               {
                  if (normal != null)
                     backItem.setImage(normal);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconNormal != null)
                      iconItem.setImage(iconNormal);
                    else
                      iconItem.clean();
                  }
               }
               else{
                  if (normalOff != null)
                     backItem.setImage(normalOff);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconNormalOff != null)
                      iconItem.setImage(iconNormalOff);
                    else
                      iconItem.clean();
                  }
               }
            }
			break;
		case STATE_PRESSED:
			item.setEnabled(true);

			if (backItem != null)
            {
               if (value)
               {
                  if (pressed != null)
                     backItem.setImage(pressed);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconPressed != null)
                      iconItem.setImage(iconPressed);
                    else
                      iconItem.clean();
                  }
               }
               else{
                  if (pressedOff != null)
                     backItem.setImage(pressedOff);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconPressedOff != null)
                      iconItem.setImage(iconPressedOff);
                    else
                      iconItem.clean();
                  }
               }
            }
			break;
		case STATE_DIMMED:
			// Dimmed is the only state that disables the item; onKey and onTouch also ignore input
			// while dimmed.
			item.setEnabled(false);

			if (backItem != null)
            {
               if (value)
               {
                  if (dimmed != null)
                     backItem.setImage(dimmed);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconDimmed != null)
                      iconItem.setImage(iconDimmed);
                    else
                      iconItem.clean();
                  }
               }
               else{
                  if (dimmedOff != null)
                     backItem.setImage(dimmedOff);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconDimmedOff != null)
                      iconItem.setImage(iconDimmedOff);
                    else
                      iconItem.clean();
                  }
               }
            }
			break;
		case STATE_FOCUSED:
			item.setEnabled(true);

			if (backItem != null)
            {
               if (value)
               {
                  if (focused != null)
                     backItem.setImage(focused);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconFocused != null)
                      iconItem.setImage(iconFocused);
                    else
                      iconItem.clean();
                  }
               }
               else{
                  if (focusedOff != null)
                     backItem.setImage(focusedOff);
                  else
                     backItem.clean();
                  if (iconItem != null && iconImage == null)
                  {
                    if (iconFocusedOff != null)
                      iconItem.setImage(iconFocusedOff);
                    else
                      iconItem.clean();
                  }
               }
            }
			break;
		} // endswitch - state

		state = _state;

		item.redraw();
	}

	/**
	 * Parameter order is normal, pressed, focused, dimmed, unlike the field order.
	 */
	public void setImages(String _normal, String _pressed, String _focused, String _dimmed)
	{
		normal = _normal;
		pressed = _pressed;
		focused = _focused;
		dimmed = _dimmed;
		setState(state);
	}
	
	public void setOffImages(String _normal, String _pressed, String _focused, String _dimmed)
	{
		normalOff = _normal;
		pressedOff = _pressed;
		focusedOff = _focused;
		dimmedOff = _dimmed;
		setState(state);
	}

	/**
	 * Overrides the icon until the next setState, and only when no fixed IMAGE was given.
	 */
	public void setIcon(String _imageId)
	{
		if (iconItem != null)
		{
			iconItem.setImage(_imageId);
			iconItem.redraw();
		}
	}

	public String getIcon()
	{
		return iconItem != null ? iconItem.getImage() : null;
	}

	/**
	 * State names compare case-insensitively; an unknown name returns null, and a null argument
	 * throws NullPointerException.
	 */
	public String getButtonStateImage(String _state)
	{
		if (_state.equalsIgnoreCase("NORMAL"))
			return normal;
		if (_state.equalsIgnoreCase("PRESSED"))
			return pressed;
		if (_state.equalsIgnoreCase("DIMMED"))
			return dimmed;
		if (_state.equalsIgnoreCase("FOCUSED"))
			return focused;
		if (_state.equalsIgnoreCase("NORMALOFF"))
			return normalOff;
		if (_state.equalsIgnoreCase("PRESSEDOFF"))
			return pressedOff;
		if (_state.equalsIgnoreCase("DIMMEDOFF"))
			return dimmedOff;
		if (_state.equalsIgnoreCase("FOCUSEDOFF"))
			return focusedOff;
		return null;
	}

	public void setLabel(String _label) { if (labelItem != null) labelItem.setText(_label); }
	public String getLabel() { return labelItem != null ? labelItem.getText() : null; }
	public void setOffLabel(String _label) { if (labelItemOff != null) labelItemOff.setText(_label); }
	public String getOffLabel() { return labelItemOff != null ? labelItemOff.getText() : null; }
	public LayoutListItem getDropDownList() { return dropDownList; }
	/**
	 * Counts as open while the container is attached to a parent, which holds from appendContainer
	 * until removeContainer.
	 */
	public boolean isDropDownOpened() { return dropDownContainer != null && dropDownContainer.item.parent() != null; }

	private void setNormalOrFocused()
	{
		if (item.getFocused())
			setState(STATE_FOCUSED);
		else
			setState(STATE_NORMAL);
	}

	// ------------------------------------------------------------------
	// Event handlers

	public boolean onFocusedChanged(MainControl.Item _item)
	{
		// Focus changes during a press or while the timer is pending leave the pressed image
		// alone; losing focus also clears wasPressed so a later release posts nothing.
		if (_item.getEnabled() && state != STATE_PRESSED && !timer.isSet())
		{
			setNormalOrFocused();
			if (!_item.getFocused())
				wasPressed = false;
		}

		// Closes the drop-down only when neither the button nor the drop-down container has focus.
		if (!getFocused() && dropDownContainer != null && !dropDownContainer.getFocused())
			closeDropDown();

		return listener != null ? listener.onFocusedChanged() : false;
	}

	/**
	 * Returns true whenever an action is resolved for the key, even for event codes other than 0
	 * to 2, so such keys are consumed without effect.
	 */
	public boolean onKey(MainControl.Item _item, int _event, int _key)
	{
		if (state != STATE_DIMMED && (actions.size() > 0 || action != null))
		{
			Integer key = new Integer(_key);
			String actionToTrigger = (String)actions.get(key);
			
			// Key -5 on the focused button fires the main action, overriding any ActionItem mapped
			// to the same key.
			if (action != null && _item.getFocused() && _key == -5)
				actionToTrigger = action;
				
			if (actionToTrigger != null)
			{
				switch (_event)
				{
				case 0:
					{
						setState(STATE_PRESSED);
						wasPressed = true;
						_item.postAction(actionToTrigger, 0);
					} // endcase - key press
					break;
				case 1:
                  // Posts event 4 only after this handler saw event 0, so a stray event 1 alone
                  // posts nothing.
                  if (wasPressed)
                    _item.postAction(actionToTrigger, 4);
                  break;
				case 2:
					setNormalOrFocused();
					if (wasPressed)
					{
						if (normalOff != null || labelItemOff != null)
							setValue(!value);
						// If no handler consumes event 2, the press toggles the drop-down instead,
						// opening it when closed and closing it when open.
						if (!_item.postAction(actionToTrigger, 2))
							if (isDropDownOpened())
								closeDropDown();
							else
								openDropDown();
					} // endif - pressed
					break;
				} // endswitch - key event

				return true;
			} // endif - action for key available
		} // endif - not dimmed
		
		return false;
	} // endfunction LayoutButtonItem:onKey

	/**
	 * A touch listener that returns true takes the event before any button handling.
	 */
	public boolean onTouch(MainControl.Item _item, int _event, int _x, int _y)
	{
		if (listener != null && listener.onTouch(_event, _x, _y))
			return true;
			
		if (state != STATE_DIMMED)
		{
			switch (_event)
			{
			case 0:
			case 3:
				// In touch mode 1, or for event 3, the press starts after 100 ms, so a tap
				// released sooner never posts events 0 or 4.
				if (MainControl.getInstance().getTouchMode() == 1 || _event == 3)
				{
					wasPressed = true;
					_item.setTouchCapture(true);
					timer.setTimer(100, new Boolean(true));
				} // endif - easy touch mode
				break;
			case 2:
			case 4:
				timer.resetTimer();
				if (MainControl.getInstance().getTouchMode() == 1 || _event == 4)
				{
					_item.setTouchCapture(false);
					// Release counts only inside the item's rect after a recorded press; the
					// action then fires 100 ms later from the timer, while the pressed image stays
					// shown.
					if (wasPressed && _item.rect().contains(_x, _y))
					{
						if (state != STATE_PRESSED)
							setState(STATE_PRESSED);

						timer.setTimer(100, new Boolean(false));
					} // endif - pressed properly
					else{
						setState(STATE_NORMAL);
					} // endif - released
					return true;
				} // endif - easy touch mode
				break;
			// Events -1 and 5, or event 1 outside the item, cancel the press: focus, capture,
			// wasPressed and the timer are all reset.
			case -1:
			case 1:
			case 5:
				// Event 1 inside the item keeps the press going
				if (_event == 1 && _item.contains(_x, _y))
					break;
				setFocused(false);
				setNormalOrFocused();
				_item.setTouchCapture(false);
				wasPressed = false;
				timer.resetTimer();
				break;

			} // endswitch - touch event
		} // endif - not dimmed
		
		return false;
	} // endfunction LayoutButtonItem:onTouch

	static final int PRESS_DELAY = 100;
	
	// Timer event
	public void scTimerOnTimer(Object _parameter)
	{
		// The parameter picks the path: true for the held press, false for the delayed release.
		boolean pressDown = ((Boolean)_parameter).booleanValue();
		if (pressDown)
		{
			if (action != null)
			{
				if (state != STATE_PRESSED)
					item.postAction(action, 0);
				item.postAction(action, 4);
			}

			if (state != STATE_PRESSED)
				setState(STATE_PRESSED);

			// Re-arms every 250 ms while held; a hold of 400 ms posts 0 and 4 at 100 ms, then a
			// second 4 at 350 ms.
			timer.setTimer(250, _parameter);
		}
		else
		{
			// Release path: same toggle and drop-down fallback as key event 2 in onKey.
			setState(STATE_NORMAL);
			if (action != null)
			{
				if (normalOff != null || labelItemOff != null)
					setValue(!value);
				if (!item.postAction(action, 2))
					if (isDropDownOpened())
						closeDropDown();
					else
						openDropDown();
			}
		}
	} // endfunction LayoutButtonItem:scTimerOnTimer

	/**
	 * Without a drop-down container this does nothing.
	 */
	public void openDropDown()
	{
		if (dropDownContainer != null)
		{
			setValue(false);
			closeDropDown();
			dropDownList.setSelectedIndex(dropDownSelectedIndex);
			// The target rect starts at the button's absolute position with the button's width and
			// zero height; FLAG_DROP_DOWN_BELOW moves it down by the button height.
			MainControl.Rect targetRect = MainControl.Rect.newRect(item.getAbsoluteX(), item.getAbsoluteY(), item.getWidth(), 0);
			if ((flags & FLAG_DROP_DOWN_BELOW) != 0)
				targetRect.move(0, getHeight());
			MainControl.getInstance().appendContainer(dropDownContainer.getContainer(), targetRect, true);
			dropDownContainer.getContainer().startEntranceEffect();
		} // endif - have it
	}

	public void closeDropDown()
	{
		if (dropDownContainer != null && dropDownContainer.item.parent() != null)
		{
			setValue(true);
			// startExitEffect returns how long its effect runs; 0 removes the container at once.
			long delay = dropDownContainer.getContainer().startExitEffect();
			if (delay == 0)
				MainControl.getInstance().removeContainer(DROP_DOWN_CONTAINER_ID);
			else{
				// A separate local timer, so the removal does not disturb the press timer held in
				// the field.
				SCTimer timer = new SCTimer( new SCTimer.SCTimerListener() {
					public void scTimerOnTimer(Object _parameter) { MainControl.getInstance().removeContainer(DROP_DOWN_CONTAINER_ID); }
				});
				timer.setTimer(delay);
			} // endif - immediate close
		} // endif - have drop down container
	}

	/**
	 * Without a drop-down container nothing is stored; otherwise the list and the button are both
	 * updated.
	 */
	public void setDropDownSelection(int _selectedIndex)
	{
		if (dropDownContainer != null)
		{
			dropDownSelectedIndex = _selectedIndex;
			dropDownList.setSelectedIndex(_selectedIndex);
			updateButton();
		} // endif - have drop down
	}

	protected void updateButton()
	{
		if (dropDownSelectedIndex >= 0)
		{
			// Prefers the label: the first text of the element if a label exists, else its first
			// image on the icon.
			LayoutItem.ListElement element = dropDownList.model.getElementAt(dropDownSelectedIndex);
			if (labelItem != null && element.texts != null && element.texts.length > 0)
				setLabel(element.texts[0]);
			else if (iconItem != null && element.images != null && element.images.length > 0)
				setIcon(element.images[0]);
		} // endif - have list item defined
	} // endfunction LayoutButtonItem:updateButton
}
