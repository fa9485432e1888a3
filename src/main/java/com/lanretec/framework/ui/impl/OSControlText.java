/*
 * Renders a text control's content into a layout-based text view and wires up its buttons and
 * links. Elements from addElement go into two lists: type 6 elements are commands and all others
 * are content. refresh walks the content list in order and turns each one into text, a link, an
 * image, a button, an option list or a file entry. It then picks the last labelled command for
 * each of two flag values to build one of three button layouts. Actions come back with prefixed
 * ids, which the listeners strip before sending them to phone, browser or messaging helpers, or to
 * the TextListener.
 */
package com.lanretec.framework.ui.impl;

import android.view.ViewGroup;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;

import java.util.Vector;

public class OSControlText extends ControlText implements OSUIManager.OSShowable {

	/**
	 * Each prefix is put in front of an element's commandData, so the text view listener can tell
	 * what kind of element raised an action and recover the data by cutting the prefix off.
	 */
	protected static final String BUTTON_ACTION_PREFIX = "ButtonData:";
	protected static final String LINK_ACTION_PREFIX = "LinkData:";
	protected static final String LIST_ACTION_PREFIX = "ListData:";
	protected static final String LAYOUT = "text_control";
	
	protected static final String BUTTONS_CONTAINER = "buttons_cont";
	
	protected static final String ITEM_ID = "text";
	protected static final String LIST_ITEM_ID = "list";
	protected static final String TWO_BUTTONS = "two_buttons";
	protected static final String SINGLE_POSITIVE = "single_positive";
	protected static final String SINGLE_NEGATIVE = "single_negative";
	protected static final String ITEM_POSITIVE = "positive";
	protected static final String ITEM_NEGATIVE = "negative";
	
	protected static final String LINK_SCHEME_HTTP = "http:";
	protected static final String LINK_SCHEME_MAILTO = "mailto:";
	protected static final String LINK_SCHEME_SMSTO = "smsto:";
	protected static final String LINK_SCHEME_TEL = "tel:";
	
	/**
	 * commands holds type 6 elements and elements holds all others. options gains each type 4
	 * element every time refresh runs and is emptied only by removeAll.
	 */
	private Vector commands = new Vector();
	private Vector elements = new Vector();
	private Vector options = new Vector();
	
	protected LayoutContainerItem containerItem;

	protected LayoutTextViewItem textViewItem;
	
	protected LayoutContainerItem buttonsContainer;
	
	private LayoutContainerItem twoButtons;
	private LayoutButtonItem singlePositive;
	private LayoutButtonItem singleNegative;
	
	
	LayoutItem.LayoutItemListener listener;
	
	private int optionsSelected = -1;
	
	/**
	 * initControl compares this by reference, so the layout is rebuilt only when getLayoutPath
	 * returns a different array object, not merely equal contents.
	 */
	private String[] currentLayoutPath;

	/**
	 * initControl ends in refresh, so construction already fills the view and registers this
	 * control with the UI manager.
	 */
	protected OSControlText(TextListener listener, UIManager uiManager) {
		super(listener, uiManager);
		initControl();
	}
	
	protected void initControl() {
		if (this.currentLayoutPath != MainControl.getInstance().getLayoutPath()) {

			try {
				currentLayoutPath = MainControl.getInstance().getLayoutPath();
				// A failure here is only logged and not rethrown, and the lookups below then use
				// whatever containerItem holds.
				containerItem = LayoutItem.createLayout(null, LAYOUT);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
			}
			
			buttonsContainer = (LayoutContainerItem)containerItem.getContainer().findItem(BUTTONS_CONTAINER);

			// Listener for the positive/negative buttons
			listener = new LayoutItem.LayoutItemListener() {
				public boolean onAction(String id, int event) {
					
					// Only event 2 is matched against the buttons. Any other event, or a button
					// with no matching labelled command, goes to the default handler.
					if (event == 2) {
						
						// The last command with this flag and a non-null label wins here, matching
						// the command refresh() labels the button from.
						for (int i = commands.size() - 1; i >= 0; i--) {
							TextElement element = (TextElement)commands.elementAt(i);
							
							if(element.displayData != null) {
								switch (element.flags) {
								// Flag 419585 pairs with the negative button id and 419586 with
								// the positive one, the same pairing refresh uses when it picks
								// the labels.
								case 419585: {
									if (id.equals(ITEM_NEGATIVE)) {
										OSControlText.this.getListener().onMenu(element.flags, element.commandData);
										return true;
									}
									break;
								} 
								case 419586: {
									if (id.equals(ITEM_POSITIVE)) {
										OSControlText.this.getListener().onMenu(element.flags, element.commandData);
										return true;
									}
									break;
								}
								default:
									break;
								}
							}
						}
						
					}
					return super.onAction(id, event);
				}
				public boolean onKey(int keyCode, int id) {
					return OSControlText.this.getListener().onKey(keyCode, id);
				}
				public boolean onTouch(int event, int x, int y) {
					return OSControlText.this.getListener().onTouch(event, x, y);
				}
			};
			
			textViewItem = (LayoutTextViewItem)containerItem.getContainer().findItem(ITEM_ID);

			textViewItem.setListener(new LayoutItem.LayoutItemListener() {
				
				public boolean onAction(String id, int event) {

					if(event == 2) {
						if(id.startsWith(LINK_ACTION_PREFIX)) {
							String link = id.substring(LINK_ACTION_PREFIX.length());
							
							if(link.toLowerCase().startsWith(LINK_SCHEME_HTTP))
								UtilsOS.invokeNativeBrowser(link);
							else if(link.toLowerCase().startsWith(LINK_SCHEME_TEL))
								UtilsOS.callNumber(link.substring(LINK_SCHEME_TEL.length()), 0);
							else if(link.toLowerCase().startsWith(LINK_SCHEME_SMSTO))
								UtilsOS.invokeNativeSend(1, link.substring(LINK_SCHEME_SMSTO.length()), "", "", null, null);
							else if(link.toLowerCase().startsWith(LINK_SCHEME_MAILTO))
								UtilsOS.invokeNativeSend(4, link.substring(LINK_SCHEME_MAILTO.length()), "", "", null, null);
							else
								((TextListener)OSControlText.this.getListener()).onLink(link);
							
							// Returning true here skips the default handler, unlike the list case
							// below.
							return true;
						}

						else if(id.startsWith(BUTTON_ACTION_PREFIX)) {
							String link = id.substring(BUTTON_ACTION_PREFIX.length());
							((TextListener)OSControlText.this.getListener()).onLink(link);
							return true;
						}
					}
					
					else if (event == 3) {
						
						// List actions arrive as event 3. After onLink they still fall through to
						// super.onAction.
						if(id.startsWith(LIST_ACTION_PREFIX)) {
							String link = id.substring(LIST_ACTION_PREFIX.length());
							((TextListener)OSControlText.this.getListener()).onLink(link);
						}
					}

					return super.onAction(id, event);
				}
				public boolean onKey(int keyCode, int id) {
					return OSControlText.this.getListener().onKey(keyCode, id);
				}
				public boolean onTouch(int event, int x, int y) {
					return OSControlText.this.getListener().onTouch(event, x, y);
				}
			});
			
			refresh();
		}
	}
	
	protected void addElement(TextElement element) {
		// Type 6 elements never reach the view directly. They only feed the buttons, onMenu and
		// getFullMenu.
		if (element.type == 6) {
			commands.addElement(element);
		} else {
			elements.addElement(element);
		}
	}

	public void setTitle(String title) {
		super.setTitle(title);
		
		((OSUIManager)getUIManager()).setTitle(title);
	}

	/**
	 * Searches forward, so the first command with equal flags wins, even one with null
	 * displayData. The buttons instead use the last labelled one. If nothing matches, the call
	 * goes to the base class.
	 */
	public void onMenu(int flags) {

		int count = commands.size();
		for (int i = 0; i < count; i++) {
			TextElement element = (TextElement)commands.elementAt(i);
			if (element.flags == flags) {
				getListener().onMenu(flags, element.commandData);
				return;
			}
		}
		
		super.onMenu(flags);
	}

	public MenuItemWrapper[] getSoftKeys() {
		return null;
	}

	/**
	 * Only commands with flag 419586 become menu items, in insertion order and ahead of the
	 * regular menu. Null entries from getMenu are skipped.
	 */
	public MenuItemWrapper[] getFullMenu() {
		Vector menuItems = new Vector();
		
		//Add commands
		
		int count = commands.size();
		for (int i = 0; i < count; i++) {
			TextElement element = (TextElement)commands.elementAt(i);
			if (element.flags == 419586) {
				MenuItemWrapper menuItem = new MenuItemWrapper(4, 
						element.flags, element.displayData, null);
				
				menuItems.addElement(menuItem);
			}
		}
		
		//Add regular menu
		
		MenuItemWrapper[] items = getMenu();
		if(items != null) {
			for (int i = 0; i < items.length; i++)
				if (items[i] != null)
					menuItems.addElement(items[i]);
		}
		
		MenuItemWrapper[] rv = new MenuItemWrapper[menuItems.size()];
		menuItems.copyInto(rv);
		
		return rv;
	}

	/**
	 * Clears only the lists. The view keeps its old content until refresh runs.
	 */
	protected void removeAll() {
		elements.removeAllElements();
		commands.removeAllElements();
		options.removeAllElements();
	}

	private void hideButtons() {
		
		if(buttonsContainer != null) {
			// Drops the button layout added by the previous refresh, so repeated refreshes do not
			// stack button rows.
			buttonsContainer.removeAllAddedItems();
		}
	}

	
	protected void refresh() {
		
		hideButtons();
		
		// Clear old content
		textViewItem.clearContent();
		
		int count = elements.size();

		for (int i = 0; i < count; i++) {
			TextElement element = (TextElement)elements.elementAt(i);
			
			//Add text
			if (element.type == 0) {
				// Turns carriage-return plus newline pairs into a single newline before display.
				String data = CommonUtils.replace(element.displayData, (char)13+"\n", '\n');
				
				// Only style bits 1, 2, 4 and 8 and a 0x0F00 field of 0x100 to 0x500 are passed
				// on. For example, 0x613 keeps bits 1 and 2, and its 0x600 field matches no case,
				// giving 3. The value 0x203 passes through as 0x203.
				int flags = 0;
				if ((element.flags & 1) != 0) flags |= 1;
				if ((element.flags & 4) != 0) flags |= 4;
				if ((element.flags & 2) != 0) flags |= 2;
				if ((element.flags & 8) != 0) flags |= 8;
				
				switch(element.flags & 0x0F00) {
				case 0x100:
					flags |= 0x100;
					break;
				case 0x200:
					flags |= 0x200;
					break;
				case 0x300:
					flags |= 0x300;
					break;
				case 0x400:
					flags |= 0x400;
					break;
				case 0x500:
					flags |= 0x500;
					break;
				}

				textViewItem.addTextElement(data, flags);
			} 
			//Add link
			else if (element.type == 2) {
				textViewItem.addLinkElement(element.displayData, LINK_ACTION_PREFIX + element.commandData);
			}
			//Add image
			else if(element.type == 1) {
				textViewItem.addImageElement(element.iconName);
			}
			//Add buttons
			else if (element.type == 3) {
				// iconName needs at least three comma-separated parts, used in order, with an
				// optional fourth. With fewer, such as "a,b", all four are passed as null. Only
				// flag bit 8 is kept.
				String data[] = CommonUtils.split(element.iconName, ',');
				
				int flags = 0;
				if ((element.flags & 8) != 0) flags |= 8;
				
				if(data.length >= 3) {
					textViewItem.addButtonElement(element.displayData, 
								data[0], data[1], data[2], data.length > 3 ? data[3] : null, 
								BUTTON_ACTION_PREFIX + element.commandData, flags);
				} else {
					textViewItem.addButtonElement(element.displayData, 
								null, null, null, null,
								BUTTON_ACTION_PREFIX + element.commandData, flags);
				}
			
			}
			//Add option
			else if (element.type == 4) {
				String data[] = CommonUtils.split(element.displayData, ',');

				options.add(element);
				// The list's actions come back on event 3 with LIST_ACTION_PREFIX, which the text
				// view listener strips before onLink.
				textViewItem.addListElement(data, element.commandData, LIST_ACTION_PREFIX);
			} 
			//Add file
			else if (element.type == 5) {
				textViewItem.addFileElement(element.displayData);
			}
		}
		
		// Create buttons
		TextElement positiveButton = null;
		TextElement negativeButton = null;
		
		{
			count = commands.size();
			
			// Later commands overwrite earlier ones, so the last labelled command for each flag
			// labels the button. This matches the reverse search in the button listener.
			for (int i = 0; i < count; i++) {
				TextElement element = (TextElement)commands.elementAt(i);
				
				switch(element.flags) {
				case 419585:
					if(element.displayData != null)
						negativeButton = element;
					break;
				case 419586:
					if(element.displayData != null)
						positiveButton = element;
					break;
				default:
					break;
				}
			}
			
		}

		// Both buttons use the two_buttons layout. Only one of them uses the matching single
		// layout, and neither adds no buttons.
		if (positiveButton != null && negativeButton != null) {
			//Two buttons----------------------------------------------
			buttonsContainer.addItem(TWO_BUTTONS, TWO_BUTTONS);
			
			// The button row is looked up through the whole container after addItem has placed it
			// in buttonsContainer.
			twoButtons = (LayoutContainerItem)containerItem.getContainer().findItem(TWO_BUTTONS);
			
			if(twoButtons != null) {
				twoButtons.setListener(listener);
				twoButtons.setEnabled(true);
				twoButtons.setVisible(true);
				
				LayoutButtonItem button = (LayoutButtonItem)twoButtons.getContainer().findItem(ITEM_POSITIVE);
				
				if (button != null) {
					button.setLabel(positiveButton.displayData);
				}
				
				button = (LayoutButtonItem)twoButtons.getContainer().findItem(ITEM_NEGATIVE);
				
				if (button != null) {
					button.setLabel(negativeButton.displayData);
				}
			}
			
		} else if (positiveButton != null) {
			//Single positive---------------------------------------------
			buttonsContainer.addItem(SINGLE_POSITIVE, SINGLE_POSITIVE);
			
			singlePositive = (LayoutButtonItem)containerItem.getContainer().findItem(SINGLE_POSITIVE);
			
			singlePositive.setListener(listener);
			singlePositive.setEnabled(true);
			singlePositive.setVisible(true);
			
			singlePositive.setLabel(positiveButton.displayData);
			
		} else if (negativeButton != null) {
			//Single negative---------------------------------------------
			buttonsContainer.addItem(SINGLE_NEGATIVE, SINGLE_NEGATIVE);
			
			singleNegative = (LayoutButtonItem)containerItem.getContainer().findItem(SINGLE_NEGATIVE);
			
			singleNegative.setListener(listener);
			singleNegative.setEnabled(true);
			singleNegative.setVisible(true);
			
			singleNegative.setLabel(negativeButton.displayData);
		}
		
		// Runs after every rebuild, including the one started from the constructor.
		getUIManager().setControl(this);
		
	}

	public LayoutContainerItem getLayoutItem() {
		return containerItem;
	}

	/**
	 * Re-parents only when the container is not already under parentId. It then clears all of the
	 * parent's other items first. Layout and redraw happen only when the parent has a non-zero
	 * width and height; otherwise they wait for later sizing.
	 */
	public void onShow(LayoutContainerItem parentId, ViewGroup layoutParam) {
		
		MainControl.Item linkedItem = containerItem.getItem();
		
		if(linkedItem.parent() != parentId.getItem()) {
			MainControl.ItemContainer parent = parentId.getContainer();
			parent.clearItems();
			parent.appendItem(linkedItem, parent.newHorizLayout(5),
					parent.newVertLayout(5),
					1000,  1000, null, 2);
			
			if(parent.getWidth() != 0 && parent.getHeight() != 0) {
				parent.layoutItems();
				parent.redraw();
			}
		}
	}

	/**
	 * Detaches the container, so a later onShow sees a different parent and appends it again.
	 */
	public void onHide() {
		getLayoutItem().removeFromParent();
	}
}
