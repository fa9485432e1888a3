/*
 * Builds a scrollable rich-text view from a layout XML element. init reads child templates (text
 * sizes, links, bullets, buttons, lists, files, scroll bar) and places an elements container plus
 * an optional scroll bar inside an outer container. setText parses inline brace markup and calls
 * the add*Element methods, which stack items in itemsContainer, each anchored to the item before
 * it. The fields wasLastLineOnlyBullet, buttonsContainer and lastAddedElementList carry context
 * from one added element to the next, and clearContent resets them. Layout is deferred: each add
 * calls refreshContainer, which queues at most one relayout and scroll-bar update at a time.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class LayoutTextViewItem extends LayoutItem{
	/**
	 * Style bits for addTextElement and setText. The low bits are independent toggles, while bits
	 * 8–11 (TEXTFLAG_FONT_MASK) hold a single size value, so sizes exclude each other; for
	 * example, bold small is 0x101.
	 */
	public final static int TEXTFLAG_BOLD = 0x01;
	public final static int TEXTFLAG_ITALIC = 0x02;
	public final static int TEXTFLAG_UNDERLINE = 0x04;
	public final static int TEXTFLAG_CENTER = 0x08;
	public final static int TEXTFLAG_FONT_NORMAL = 0x000;
	public final static int TEXTFLAG_FONT_SMALL = 0x100;
	public final static int TEXTFLAG_FONT_TINY = 0x200;
	public final static int TEXTFLAG_FONT_NANOTINY = 0x300;
	public final static int TEXTFLAG_FONT_LARGE = 0x400;
	public final static int TEXTFLAG_FONT_MEDIUM = 0x500;
	public final static int TEXTFLAG_FONT_MASK = 0xf00;
	
	/**
	 * Bits parsed from the FLAGS attribute of the Scroll child in init.
	 */
	public final static int FLAG_SCROLL_OVERLAP = 0x1;
	public final static int FLAG_SCROLL_HIDEONIDLE = 0x2;

	/**
	 * Captured in init from child elements of the same name; a later child with the same name
	 * replaces an earlier one, and a template with no child stays null.
	 */
	protected XMLParser.XMLElement textTemplate;
	protected XMLParser.XMLElement smallTextTemplate;
	protected XMLParser.XMLElement tinyTextTemplate;
	protected XMLParser.XMLElement nanoTinyTextTemplate;
	protected XMLParser.XMLElement largeTextTemplate;
	protected XMLParser.XMLElement mediumTextTemplate;
	protected XMLParser.XMLElement linkTemplate;
	protected XMLParser.XMLElement focusedLinkTemplate;
	protected XMLParser.XMLElement bulletTemplate;
	protected XMLParser.XMLElement buttonTemplate;
	protected XMLParser.XMLElement listTemplate;
	protected XMLParser.XMLElement fileTemplate;
	
	/**
	 * item is the outer container returned by getItem; itemsContainer holds the content and
	 * scrolls, and scrollItem is the optional bar beside it.
	 */
	protected MainControl.ItemContainer item;
	protected MainControl.ItemContainer itemsContainer;
	protected LayoutScrollItem scrollItem;
	/**
	 * The current row of buttons. It is non-null only while buttons are added back to back; every
	 * other add resets it, so the next button starts a new row.
	 */
	protected MainControl.ItemContainer buttonsContainer;
	/**
	 * links holds one Link per addLinkElement call for focus swapping; lists holds one Vector of
	 * ListElementData per list group.
	 */
	protected Vector links, lists;
	/**
	 * Set when a text line is just "*"; the next link is then indented by the bullet width, as if
	 * it were the bullet's text.
	 */
	protected boolean wasLastLineOnlyBullet = false;
	protected SCTimer scrollHideTimer;
	/**
	 * True right after addListElement, so consecutive list tags merge into one list instead of
	 * creating new ones.
	 */
	private boolean lastAddedElementList = false;
	
	/**
	 * Parallel arrays for parseFlags: a name maps to the value at the same index; expandtoitems is
	 * 3 (x 1 | y 2) and shrinktoitems is 12 (4 | 8).
	 */
	static final String[] FLAG_LITERALS = {"expandtoitems", "expandtoitemsx", "expandtoitemsy", "shrinktoitems", "shrinktoitemsx", "shrinktoitemsy",};
	static final int[] FLAG_VALUES = {3, 1, 2, 12, 4, 8,};

	static final String[] SCROLL_FLAG_LITERALS = {"overlap", "hideonidle"};
	static final int[] SCROLL_FLAG_VALUES = {FLAG_SCROLL_OVERLAP, FLAG_SCROLL_HIDEONIDLE};
	
	@Override
	public MainControl.Item getItem(){
		return item;
	}
	
	@Override
	protected void init(String label, XMLParser.XMLElement layoutItem){
		lastAddedElementList = false;
		item = MainControl.getInstance().createItemContainer(label);
		item.setLayoutItem(this);
		item.setFlags(15);
		itemsContainer = MainControl.getInstance().createItemContainer("elements");
		itemsContainer.setFlags(parseFlags(layoutItem.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		itemsContainer.setLayoutItem(this);
		// Defaults used when there is no Scroll child: scrollLength stays 50, so the content still
		// keeps a 50-wide side margin.
		int scrollLength = 50, scrollFlags = 0;
		// The null check on the enumeration covers an element with no children.
		for(Enumeration e = layoutItem.enumerateChildren(); e != null && e.hasMoreElements();){
			XMLParser.XMLElement element = (XMLParser.XMLElement)e.nextElement();

			if(element.getName().equalsIgnoreCase("Scroll")){
				scrollItem = (LayoutScrollItem)LayoutItem.createLayoutItem("ScrollItem", "scroll", element);
				scrollItem.setFlags(1536);
				scrollLength = element.getIntAttributeUpperCaseName("WIDTH");
				scrollFlags = parseFlags(element.getStringAttributeUpperCaseName("FLAGS"), SCROLL_FLAG_LITERALS, SCROLL_FLAG_VALUES);
				// With hideonidle, the bar starts fully transparent; updateScroll shows it and
				// arms the timer, whose callback fades it out again.
				if((scrollFlags & FLAG_SCROLL_HIDEONIDLE) != 0){
					scrollItem.setAlpha(0);
					scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener(){
						public void scTimerOnTimer(Object userData){
							hideScroll();
						}
					});
				}
			}else if(element.getName().equalsIgnoreCase("TextTemplate")){
				textTemplate = element;
			}else if(element.getName().equalsIgnoreCase("SmallTextTemplate")){
				smallTextTemplate = element;
			}else if(element.getName().equalsIgnoreCase("TinyTextTemplate")){
				tinyTextTemplate = element;
			}else if(element.getName().equalsIgnoreCase("NanoTinyTextTemplate")){
				nanoTinyTextTemplate = element;
			}else if(element.getName().equalsIgnoreCase("MediumTextTemplate")){
				mediumTextTemplate = element;
			}else if(element.getName().equalsIgnoreCase("LargeTextTemplate")){
				largeTextTemplate = element;
			}else if(element.getName().equalsIgnoreCase("LinkTemplate")){
				linkTemplate = element;
			}else if(element.getName().equalsIgnoreCase("FocusedLinkTemplate")){
				focusedLinkTemplate = element;
			}else if(element.getName().equalsIgnoreCase("BulletTemplate")){
				bulletTemplate = element;
			}else if(element.getName().equalsIgnoreCase("ButtonTemplate")){
				buttonTemplate = element;
			}else if(element.getName().equalsIgnoreCase("ListTemplate")){
				listTemplate = element;
			}else if(element.getName().equalsIgnoreCase("FileTemplate")){
				fileTemplate = element;
			}
		}
		// an overlapping scroll bar reserves no space beside the content
		int scrollMargin;
		// Example: with WIDTH 20 and no overlap, the content gets a 20-wide margin on the side
		// where the bar sits.
		if((scrollFlags & FLAG_SCROLL_OVERLAP) != 0)
			scrollMargin = 0;
		else
			scrollMargin = scrollLength;
		// Rect order here is left, right, top, bottom (compare bulletMargins). Left-to-right
		// reserves the right margin and puts the bar there with horizontal layout 1; right-to-left
		// mirrors this with layout 2. The bar's vertical layout follows "previous", the content
		// container.
		if(!UtilsOS.isRTL()){
			item.appendItem(itemsContainer,
			        item.newHorizLayout(5),
			        item.newVertLayout(5),
			        0, 0,
			        new MainControl.Rect(0, scrollMargin, 0, 0), 1);
			if(scrollItem != null){
				item.appendItem(scrollItem.getItem(), item.newHorizLayout(1),
			            item.newVertLayout(5, "previous" ,"previous"),
				        scrollLength, 0,
				        new MainControl.Rect(0, 0, 0, 0), 0);
			}
		}else{
			item.appendItem(itemsContainer,
			        item.newHorizLayout(5),
			        item.newVertLayout(5),
			        0, 0,
			        new MainControl.Rect(scrollMargin, 0, 0, 0), 1);
			if(scrollItem != null){
				item.appendItem(scrollItem.getItem(), item.newHorizLayout(2),
				        item.newVertLayout(5, "previous" ,"previous"),
				        scrollLength, 0,
				        new MainControl.Rect(0, 0, 0, 0), 0);
			}
		}
		// Runs last because setText needs the templates and itemsContainer set up above.
		setText(getString(layoutItem.getStringAttributeUpperCaseName("TEXT")));
	}
	
	/**
	 * Replaces links and lists with new vectors, so focus handling and list merging never see
	 * items from earlier content.
	 */
	public void clearContent(){
		links = new Vector();
		lists = new Vector();
		itemsContainer.clearItems();
		// An empty marker appended first gives the first real element a "previous" item to anchor
		// its vertical layout to.
		MainControl.ItemContainer marker = MainControl.getInstance().createItemContainer(null);
		itemsContainer.appendItem(marker,
		        itemsContainer.newHorizLayout(5),
		        itemsContainer.newVertLayout(2),
		        0, 0, null, 0);
		wasLastLineOnlyBullet = false;
		buttonsContainer = null;
		// Returns to the top so new content is not shown at the old offset.
		itemsContainer.setScrollOffset(0, 0);
		refreshContainer();
		lastAddedElementList = false;
	}
	
	public void addTextElement(String text){
		addTextElement(text, 0);
	}
	/**
	 * Splits the text on newlines and appends one item per line, stacked downward. The template
	 * comes from the size bits; a size value not matched by a case keeps textTemplate.
	 */
	public void addTextElement(String text, int style){
		lastAddedElementList = false;
		buttonsContainer = null;
		wasLastLineOnlyBullet = false;
		// Empty text appends nothing and skips the refresh, but the state resets above still take
		// effect.
		if(text.length() > 0){
			String[] lines = CommonUtils.split(text, '\n');
			for(int lineIndex = 0; lineIndex < lines.length; lineIndex++){
				XMLParser.XMLElement templateElement = textTemplate;
				switch(style & TEXTFLAG_FONT_MASK){
					case TEXTFLAG_FONT_NORMAL:
						templateElement = textTemplate;
						break;
					case TEXTFLAG_FONT_SMALL:
						templateElement = smallTextTemplate;
						break;
					case TEXTFLAG_FONT_TINY:
						templateElement = tinyTextTemplate;
						break;
					case TEXTFLAG_FONT_NANOTINY:
						templateElement = nanoTinyTextTemplate;
						break;
					case TEXTFLAG_FONT_LARGE:
						templateElement = largeTextTemplate;
						break;
					case TEXTFLAG_FONT_MEDIUM:
						templateElement = mediumTextTemplate;
						break;
					default:
						break;
				}
				// A line starting with '*' is a bullet item. The bullet image uses bulletTemplate,
				// with margins from MARGINL/R/T/B and size from WIDTH/HEIGHT (default 100 each).
				if(lines[lineIndex].startsWith("*")){
					LayoutImageItem bullet = (LayoutImageItem)LayoutItem.createLayoutItem("ImageItem", null, bulletTemplate);
					MainControl.Rect bulletMargins = new MainControl.Rect(bulletTemplate.getIntAttributeUpperCaseName("MARGINL"),
			        bulletTemplate.getIntAttributeUpperCaseName("MARGINR"),
			        bulletTemplate.getIntAttributeUpperCaseName("MARGINT"),
			        bulletTemplate.getIntAttributeUpperCaseName("MARGINB"));
					int bulletWidth = bulletTemplate.getIntAttributeUpperCaseName("WIDTH", 100);
					int bulletHeight = bulletTemplate.getIntAttributeUpperCaseName("HEIGHT", 100);
					// A bare "*" (also "* ") appends nothing yet; it only sets the flag so the
					// following link is indented like bullet text.
					if(lines[lineIndex].trim().equals("*")){
						wasLastLineOnlyBullet = true;
					}else{
						// invisible one-space line used as the vertical anchor for the bullet and its text
						LayoutTextItem dummyText = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", null, templateElement);
						dummyText.setText(" ");
						// A unique id lets text2 name this item in its vertical layout below,
						// since "previous" would point to the bullet instead.
						dummyText.getItem().setId(dummyText.toString());
						dummyText.setFlags(dummyText.getFlags() & ~4);
						LayoutTextItem text2 = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", null, templateElement);
						// Drops the '*' marker, so "*Apples" shows "Apples".
						text2.setText(lines[lineIndex].substring(1));
						int flags = text2.getFlags();
						// Style bits map onto text-item flags: bold becomes 0x10, underline
						// becomes 8, and center sets alignment 3; TEXTFLAG_ITALIC is not mapped
						// here.
						if((style & TEXTFLAG_BOLD) != 0)
							flags |= 0x10;
						if((style & TEXTFLAG_UNDERLINE) != 0)
							flags |= 8;
						if((style & TEXTFLAG_CENTER) != 0)
							text2.setAlignment(3);
						text2.setFlags(flags);
						// Left-to-right order is anchor, bullet, then text: the text is offset by
						// bulletWidth as a left margin and aligned to the anchor by id, so bullet
						// and text share a row. The right-to-left branch mirrors this with layout
						// 1 and a right margin.
						if(!UtilsOS.isRTL()){
							itemsContainer.appendItem(dummyText.getItem(),
							        itemsContainer.newHorizLayout(2),
							        itemsContainer.newVertLayout(0, "previous"),
							        0, 0, new MainControl.Rect(0, 0, 0, 0), 0);
							itemsContainer.appendItem(bullet.getItem(),
							        itemsContainer.newHorizLayout(2),
							        itemsContainer.newVertLayout(4, "previous"),
							        bulletWidth, bulletHeight,
							        bulletMargins, 0);
							itemsContainer.appendItem(text2.getItem(),
							        itemsContainer.newHorizLayout(5),
							        itemsContainer.newVertLayout(2, dummyText.getItem().getId()),
							        0, 0,
							        new MainControl.Rect(bulletWidth, 0, 0, 0), 0);
						}else{
							itemsContainer.appendItem(dummyText.getItem(),
							        itemsContainer.newHorizLayout(1),
							        itemsContainer.newVertLayout(0, "previous"),
							        0, 0, new MainControl.Rect(0, 0, 0, 0), 0);
							itemsContainer.appendItem(bullet.getItem(),
							        itemsContainer.newHorizLayout(1),
							        itemsContainer.newVertLayout(4, "previous"),
							        bulletWidth, bulletHeight,
							        bulletMargins, 0);
							itemsContainer.appendItem(text2.getItem(),
							        itemsContainer.newHorizLayout(5),
							        itemsContainer.newVertLayout(2, dummyText.getItem().getId()),
							        0, 0,
							        new MainControl.Rect(0, bulletWidth, 0, 0), 0);
						}
					}
				}else{
					// Plain lines stack below the previous item with no margins.
					LayoutTextItem text2 = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", null, templateElement);
					text2.setText(lines[lineIndex]);
					int flags = text2.getFlags();
					if((style & TEXTFLAG_BOLD) != 0)
						flags |= 0x10;
					if((style & TEXTFLAG_UNDERLINE) != 0)
						flags |= 8;
					if((style & TEXTFLAG_CENTER) != 0)
						text2.setAlignment(3);
					text2.setFlags(flags);
					itemsContainer.appendItem(text2.getItem(),
					        itemsContainer.newHorizLayout(5),
					        itemsContainer.newVertLayout(0, "previous"),
					        0, 0, null, 0);
				}
			}
			// One refresh per call, after all lines are appended.
			refreshContainer();
		}
	}
	/**
	 * Each link gets two text items with the same text and action: a normal one, shown first, and
	 * a focused one, hidden. Both carry the Link as user data, so onChildGotFocus can map the
	 * focused child back to its Link.
	 */
	public void addLinkElement(String text, String action){
		lastAddedElementList = false;
		buttonsContainer = null;
		Link link = new Link();
		links.addElement(link);
		link.linkItem = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", null, linkTemplate);
		link.linkItem.setText(text);
		link.linkItem.setUserData(link);
		link.linkItem.action = action;
		link.focusedLinkItem = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", null, focusedLinkTemplate);
		link.focusedLinkItem.setText(text);
		link.focusedLinkItem.setVisible(false);
		link.focusedLinkItem.setUserData(link);
		link.focusedLinkItem.action = action;
		// After a bare "*" line, both variants are indented by the bullet WIDTH (default 100). The
		// flag is then cleared, so only this one link is indented.
		if(wasLastLineOnlyBullet){
			int bulletWidth = bulletTemplate.getIntAttributeUpperCaseName("WIDTH", 100);
			itemsContainer.appendItem(link.linkItem.getItem(),
			        itemsContainer.newHorizLayout(5),
			        itemsContainer.newVertLayout(2, "previous"),
			        0, 0,
			        new MainControl.Rect(bulletWidth, 0, 0, 0), 2);
			// The focused variant is laid out relative to "previous", the normal variant appended
			// just before it.
			itemsContainer.appendItem(link.focusedLinkItem.getItem(),
			        itemsContainer.newHorizLayout(5),
			        itemsContainer.newVertLayout(2, "previous"),
			        0, 0,
			        new MainControl.Rect(bulletWidth, 0, 0, 0), 2);
			wasLastLineOnlyBullet = false;
		}else{
			itemsContainer.appendItem(link.linkItem.getItem(),
	                itemsContainer.newHorizLayout(5),
	                itemsContainer.newVertLayout(0, "previous"),
	                0, 0, null, 2);
			itemsContainer.appendItem(link.focusedLinkItem.getItem(),
	                itemsContainer.newHorizLayout(5),
	                itemsContainer.newVertLayout(2, "previous"),
	                0, 0, null, 2);
		}
		refreshContainer();
	}
	/**
	 * Appends the image below the previous item; image is whatever string setImage accepts.
	 */
	public void addImageElement(String image){
		lastAddedElementList = false;
		buttonsContainer = null;
		MainControl.ItemImage imageItem = MainControl.getInstance().createItemImage(null);
		imageItem.setImage(image);
		itemsContainer.appendItem(imageItem,
                itemsContainer.newHorizLayout(5),
                itemsContainer.newVertLayout(0, "previous"),
                0, 0, null, 0);
		refreshContainer();
	}
	/**
	 * Builds a button from buttonTemplate, looking up optional children "button", "text" and
	 * "icon". With imageNormal, the button shows images (imageNormal is reused as the fourth
	 * image) and the label goes to the text child. Without it, the label is set on the button and
	 * the text child is left as is. buttonsContainer is not reset here, so back-to-back buttons
	 * share a row.
	 */
	public void addButtonElement(String label, String imageNormal, String imagePressed, String imageFocused, String iconImage, String action, int style){
		lastAddedElementList = false;
		LayoutContainerItem container = (LayoutContainerItem)LayoutItem.createLayoutItem("ContainerItem", null, buttonTemplate);
		container.getContainer().setFlags(3);
		LayoutButtonItem buttonItem = (LayoutButtonItem)container.findItem("button");
		if(buttonItem != null){
			if(imageNormal != null)
				buttonItem.setImages(imageNormal, imagePressed, imageFocused, imageNormal);
			else
				buttonItem.setLabel(label);
			buttonItem.setAction(action);
		}
		LayoutTextItem labelItem = (LayoutTextItem)container.findItem("text");
		if(labelItem != null){
			if(imageNormal != null)
				labelItem.setText(label);
		}
		if(iconImage != null){
			LayoutImageItem imageItem = (LayoutImageItem)container.findItem("icon");
			if(imageItem != null)
				imageItem.setImage(iconImage);
		}
		// The first button of a row creates the row with its own marker and places it below the
		// previous item. Its alignment comes from the first button's style only: 4 when centered,
		// 1 for right-to-left, otherwise 2.
		if(buttonsContainer == null){
			buttonsContainer = MainControl.getInstance().createItemContainer(null);
			buttonsContainer.setFlags(3);
			MainControl.ItemContainer marker = MainControl.getInstance().createItemContainer(null);
			buttonsContainer.appendItem(marker,
		            buttonsContainer.newHorizLayout(2),
		            buttonsContainer.newVertLayout(2),
		            0, 0, null, 0);
			int horizLayout = 2;
			if((style & TEXTFLAG_CENTER) != 0)
				horizLayout = 4;
			else if(UtilsOS.isRTL())
				horizLayout = 1;
			itemsContainer.appendItem(buttonsContainer,
	                itemsContainer.newHorizLayout(horizLayout),
	                itemsContainer.newVertLayout(0, "previous"),
	                0, 0, null, 2);
		}
		// Each button sits beside the previous one in the row: horizontal layout 0 left-to-right,
		// 3 right-to-left.
		if(!UtilsOS.isRTL()){
			buttonsContainer.appendItem(container.getItem(),
	                buttonsContainer.newHorizLayout(0, "previous"),
	                itemsContainer.newVertLayout(2, "previous"),
	                0, 0, null, 2);
		}else{
			buttonsContainer.appendItem(container.getItem(),
					buttonsContainer.newHorizLayout(3, "previous"),
	                itemsContainer.newVertLayout(2, "previous"),
	                0, 0, null, 2);
		}
		refreshContainer();
	}
	// parses inline markup: tags are written as {X^param^...}, "{{" stands for a literal brace
	public void setText(String text){
		// Clearing first makes setText replace all content; null text leaves the view empty. style
		// persists across tags within one call.
		clearContent();
		int style = 0;
		if(text == null)
			return;
		int pos = 0, tagIndex;
		StringBuffer buffer = new StringBuffer();
		// Example "Hi {B}there{B}": "Hi " is flushed with style 0, {B} turns bold on, "there" is
		// added bold at the next tag, and the last {B} turns bold off.
		do{
			tagIndex = text.indexOf('{', pos);
			// With no brace left, the rest of the text is taken, pos moves past the end and the
			// loop ends after the flush.
			if(tagIndex < 0)
				tagIndex = text.length();
			buffer.append(text.substring(pos, tagIndex));
			pos = tagIndex + 1;
			// "{{" adds a literal brace and keeps collecting, so "a{{b" becomes the single text
			// element "a{b".
			if(pos < text.length() && text.charAt(pos) == '{'){
				buffer.append('{');
				pos++;
			}else{
				// An opening brace without a closing one is shown as plain text.
				if(pos < text.length() && text.indexOf('}', pos) < 0){
					buffer.append(text.substring(tagIndex));
					pos = text.length();
				}
				// Pending text is flushed before the tag is applied, so a style change affects
				// only the text after it.
				if(buffer.length() > 0){
					addTextElement(buffer.toString(), style);
					buffer = new StringBuffer();
				}
				if(pos < text.length()){
					tagIndex = text.indexOf('}', pos);
					// parts[0] starts with the tag letter; for example, "{L^Home^go}" gives
					// ["L","Home","go"] and then addLinkElement("Home","go").
					String[] parts = CommonUtils.split(text.substring(pos, tagIndex), '^');
					switch(text.charAt(pos)){
						case 'P':
							if(parts.length == 2)
								addImageElement(parts[1]);
							break;
						case 'L':
							if(parts.length == 3)
								addLinkElement(parts[1], parts[2]);
							break;
						// The size comes from the character after 'S': "{SS}" is small. "{S}"
						// reads '}', matches no case, and so returns to normal size.
						case 'S':
							style &= ~TEXTFLAG_FONT_MASK;
							switch(text.charAt(pos + 1)){
								case 'S':
									style |= TEXTFLAG_FONT_SMALL;
									break;
								case 'T':
									style |= TEXTFLAG_FONT_TINY;
									break;
								case 'N':
									style |= TEXTFLAG_FONT_NANOTINY;
									break;
								case 'L':
									style |= TEXTFLAG_FONT_LARGE;
									break;
								case 'M':
									style |= TEXTFLAG_FONT_MEDIUM;
									break;
							}
							break;
						// B, U and C each toggle their bit, so a pair of tags encloses the styled
						// text.
						case 'B':
							if((style & TEXTFLAG_BOLD) != 0)
								style &= ~TEXTFLAG_BOLD;
							else
								style |= TEXTFLAG_BOLD;
							break;
						case 'U':
							if((style & TEXTFLAG_UNDERLINE) != 0)
								style &= ~TEXTFLAG_UNDERLINE;
							else
								style |= TEXTFLAG_UNDERLINE;
							break;
						case 'C':
							if((style & TEXTFLAG_CENTER) != 0)
								style &= ~TEXTFLAG_CENTER;
							else
								style |= TEXTFLAG_CENTER;
							break;
						// Needs at least 5 parts: label, then normal, pressed and focused images;
						// the last part is always the action. An icon is used only with 7 or more
						// parts (parts[5]). "{A^OK^n^p^f^act}" has 6 parts, so the icon is null
						// and the action is "act".
						case 'A':
							if(parts.length > 4)
								addButtonElement(parts[1], parts[2], parts[3], parts[4],
										parts.length > 6 ? parts[5] : null,
										parts[parts.length - 1],
										style);
							break;
						// The middle parts are the option texts and the last part is its data:
						// "{O^Red^Dark^r}" gives texts ["Red","Dark"] and data "r". The prefix is
						// the one stored by the latest addListElement call.
						case 'O':
							if(parts.length > 2){
								String[] texts = new String[parts.length - 2];
								for(int i = 1; i < parts.length - 1; i++)
									texts[i - 1] = parts[i];
								addListElement(texts, parts[parts.length - 1], listAactionPrefix);
							}
							break;
						// The file's content goes through the same markup parser via
						// addFileElement.
						case 'F':
							if(parts.length == 2)
								addFileElement(parts[1]);
							break;
					}
					// Resumes after the closing '}'.
					pos = tagIndex + 1;
				}
			}
		}while(pos < text.length());
	}
	
	protected Runnable refreshRunnable;
	
	/**
	 * Coalesces refreshes: while a runnable is queued, further calls do nothing. When it runs, it
	 * lays out the outer item, updates the scroll bar and clears the field, so a setText that adds
	 * ten elements queues one layout.
	 */
	protected void refreshContainer(){
		if(refreshRunnable == null){
			refreshRunnable = new Runnable(){
				public void run(){
					item.layoutItems();
					updateScroll();
					refreshRunnable = null;
				}
			};
			UtilsOS.runSerially(refreshRunnable);
		}
	}
	
	/**
	 * Mirrors the outer item's focus onto itemsContainer, so focus passes into the content.
	 */
	public boolean onFocusedChanged(MainControl.Item item){
		if(item == this.item && item.getFocused() != itemsContainer.getFocused())
			itemsContainer.setFocused(item.getFocused());
		return super.onFocusedChanged(item);
	}
	
	/**
	 * For children of itemsContainer, shows the focused variant of the link that took focus and
	 * restores the normal variant of every other link. When the focused child is not a link, no
	 * Link matches, so all focused variants revert.
	 */
	public void onChildGotFocus(MainControl.Item parentItem, MainControl.Item childItem, int focusedElementX, int focusedElementY){
		super.onChildGotFocus(parentItem, childItem, focusedElementX, focusedElementY);
		if(parentItem == itemsContainer){
			if(childItem != null){
				Link currFocusLink = (Link)childItem.getUserData();

				for(int i = 0, size = links.size(); i < size; i++){
					Link link = (Link)links.elementAt(i);
					// Swaps only when the visibility is actually wrong, so redraws happen only for
					// links whose state changed.
					if(link == currFocusLink && !link.focusedLinkItem.getVisible()){
						link.focusedLinkItem.setVisible(true);
						link.linkItem.setVisible(false);
						link.focusedLinkItem.setFocused(true);
						link.focusedLinkItem.redraw();
					}else if(link != currFocusLink && link.focusedLinkItem.getVisible()){
						link.focusedLinkItem.setVisible(false);
						link.linkItem.setVisible(true);
						link.linkItem.redraw();
					}
				}
			}
		}
	}
	
	/**
	 * Only scrolling of the content container affects the bar.
	 */
	public void onScroll(MainControl.Item item){
		super.onScroll(item);
		if(item == itemsContainer)
			updateScroll();
	}
	/**
	 * Converts offsets so they count from the minimum offset. Example: min 0, offset 100, height
	 * 300 and max offset 500 give start 100, end 400 and max 800.
	 */
	protected void updateScroll(){
		if(scrollItem != null){
			int start, end, max;
			start = itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset();
			end = itemsContainer.getYScrollOffset() + itemsContainer.getHeight() - itemsContainer.getYMinScrollOffset();
			max = itemsContainer.getYMaxScrollOffset() - itemsContainer.getYMinScrollOffset() + itemsContainer.getHeight();
			// Content that fits hides the bar: with max offset 0 and offset 0, start is 0 and end
			// equals max.
			if(start == 0 && end >= max)
				scrollItem.setVisible(false);
			else{
				scrollItem.setVisible(true);
				scrollItem.setScroll(start, end, max);
				// For hide-on-idle, each update cancels any fade, makes the bar opaque and
				// restarts the timer; the timer's hideScroll then fades the bar out.
				if(scrollHideTimer != null){
					item.stopFadeItem(scrollItem.getItem());
					scrollItem.setAlpha(255);
					scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
				}
				scrollItem.redraw();
			}
		}
	}
	
	/**
	 * Serves as both the idle delay and the fade duration.
	 */
	final static int SCROLL_HIDE_TIMEOUT = 500;
	
	private void hideScroll(){
		item.fadeItem(scrollItem.getItem(), 0, SCROLL_HIDE_TIMEOUT);
	}
	
	/**
	 * A resize of the content container changes the visible range, so the bar is recomputed.
	 */
	public void onSizeChanged(MainControl.Item item){
		super.onSizeChanged(item);
		if(item == itemsContainer){
			updateScroll();
		}
	}
	
	/**
	 * Prefix from the latest addListElement call; setText passes it to O tags.
	 */
	private String listAactionPrefix;

	/**
	 * Pairs the displayed ListElement with the data string that is appended to the action prefix
	 * when the option is chosen.
	 */
	protected class ListElementData{
		LayoutItem.ListElement listElement;
		String data;
		ListElementData(String[] texts, String data){
			listElement = new LayoutItem.ListElement(null, texts);
			this.data = data;
		}
	}

	/**
	 * Consecutive calls append to the last group's Vector; the model reads that Vector live, so
	 * the list grows without being rebuilt. The first call of a group builds the container from
	 * listTemplate and installs the model and listener on the "list" child. Action event 3 with
	 * action "options" reports prefix plus the selected option's data.
	 */
	public void addListElement(final String[] texts, String data, final String actionPrefix){
		listAactionPrefix = actionPrefix;
		buttonsContainer = null;
		final ListElementData listElementData = new ListElementData(texts, data);
		if(lastAddedElementList){
			final Vector listOptions = (Vector)lists.elementAt(lists.size() - 1);
			listOptions.addElement(listElementData);
		}else{
			final Vector listOptions = new Vector();
			lists.addElement(listOptions);
			listOptions.addElement(listElementData);
			LayoutContainerItem container = (LayoutContainerItem)LayoutItem.createLayoutItem("ContainerItem", null, listTemplate);
			container.getContainer().setFlags(2);
			final LayoutListItem listItem = (LayoutListItem)container.findItem("list");
			if(listItem != null){
				LayoutItem.ListModel model = new LayoutItem.ListModel(){
					public int getElementCount(){
						return listOptions.size();
					}

					public LayoutItem.ListElement getElementAt(int index){
						ListElementData listData = (ListElementData)listOptions.elementAt(index);
						return listData.listElement;
					}
				};
				listItem.setModel(model);
			}
			listItem.setListener(new LayoutItem.LayoutItemListener(){
				public boolean onAction(String action, int actionEvent){
					if(actionEvent == 3){
						if(action.equals("options")){
							int selectedIndex = listItem.getSelectedIndex();
							if(selectedIndex != -1){
								ListElementData listData = (ListElementData)listOptions.elementAt(selectedIndex);
								listener.onAction(actionPrefix + listData.data, actionEvent);
								return true;
							}
						}
					}
					return super.onAction(action, actionEvent);
				}
			});
			// At this point the Vector holds the option just added, so index 0 is selected and the
			// listener gets event 3 while the list is being built.
			if(listOptions.size() > 0){
				listItem.setSelectedIndex(0);
				ListElementData firstData = (ListElementData)listOptions.elementAt(0);
				listener.onAction(actionPrefix + firstData.data, 3);
			}else{
				listItem.setSelectedIndex(-1);
			}
			itemsContainer.appendItem(container.getItem(),
	                itemsContainer.newHorizLayout(5),
	                itemsContainer.newVertLayout(0, "previous"),
	                0, 0, null, 2);
		}
		// Set after appending so the next list call merges; every other add method clears it.
		lastAddedElementList = true;
		refreshContainer();
	}

	/**
	 * Reads the whole resource in 1024-byte chunks and decodes it with the platform default
	 * charset. The text is then set as markup on the nested "file_text" view; the local item
	 * shadows the field. On any exception the error is logged at level 3 and nothing is appended.
	 * The stream is closed in finally, and close errors are ignored.
	 */
	public void addFileElement(String fileName){
		lastAddedElementList = false;
		buttonsContainer = null;
		LayoutContainerItem container = (LayoutContainerItem)LayoutItem.createLayoutItem("ContainerItem", null, fileTemplate);
		LayoutTextViewItem item = (LayoutTextViewItem)container.findItem("file_text");
		InputStream is = null;
		try{
			is = UtilsOS.getResourceFileStream(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] arr = new byte[1024];
			int n;
			while((n = is.read(arr)) != -1)
				out.write(arr, 0, n);
			item.setText(new String(out.toByteArray()));
			// Vertical layout 6 takes both "previous" and "parent" as references.
			itemsContainer.appendItem(container.getItem(),
					itemsContainer.newHorizLayout(5),
					itemsContainer.newVertLayout(6, "previous", "parent"),
					0, 0, null, 2);
		}catch(Exception e){
			FactoryLogger.getLogger().write(3, e);
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(Exception e2){
				}
			}
		}
	}
	
	/**
	 * Normal and focused text items of one link; only one of them is visible at a time.
	 */
	protected static class Link{
		LayoutTextItem linkItem;
		LayoutTextItem focusedLinkItem;
	}
}
