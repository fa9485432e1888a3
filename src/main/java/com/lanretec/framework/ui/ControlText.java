/*
 * Turns a marked-up content string into a sequence of TextElement objects, which a concrete
 * subclass receives through addElement, removeAll and refresh. setContent takes the first line as
 * the title and passes the text up to the first '[' to setText. It then turns up to three
 * bracketed command blocks into command elements. setText scans for '{...}' tags: plain text
 * between tags is flushed as a text element carrying the current style flags, style tags change
 * those flags for the text that follows, and the other tags emit icon, link, button, list or file
 * elements in source order.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.utils.CommonUtils;

import java.util.Vector;

public abstract class ControlText extends ControlBase {

	/**
	 * Prepended to the name given in a '{P^name}' tag to form the iconName of a picture element.
	 */
	private static String ICON_PREFIX = "dyn_icon";

	/**
	 * One parsed piece of content: type selects one of the TEXT_ELEMENT_ kinds, and which of
	 * displayData, commandData and iconName get filled depends on that kind, as set by setText and
	 * setContent.
	 */
	public class TextElement
	{
		public static final int TEXT_ELEMENT_TEXT = 0;
		public static final int TEXT_ELEMENT_ICON = 1;
		public static final int TEXT_ELEMENT_LINK = 2;
		public static final int TEXT_ELEMENT_BUTTON = 3;
		public static final int TEXT_ELEMENT_LIST = 4;
		public static final int TEXT_ELEMENT_FILE = 5;
		public static final int TEXT_ELEMENT_COMMAND = 6;

		/**
		 * setContent assigns these by bracket position: first block negative, second positive,
		 * third skip.
		 */
		public static final int TEXT_ELEMENT_COMMAND_FLAG_POSITIVE = 0x66702;
		public static final int TEXT_ELEMENT_COMMAND_FLAG_NEGATIVE = 0x66701;
		public static final int TEXT_ELEMENT_COMMAND_FLAG_SKIP = 0x2;
		
		public static final int TEXT_ELEMENT_FLAG_NORMAL = 0x0;
		public static final int TEXT_ELEMENT_FLAG_BOLD = 0x1;
		public static final int TEXT_ELEMENT_FLAG_ITALIC = 0x2;
		public static final int TEXT_ELEMENT_FLAG_UNDERLINE = 0x4;
		public static final int TEXT_ELEMENT_FLAG_CENTER = 0x8;
		/**
		 * Font size sits in its own bit field, so the 'S' tag clears only these bits and bold,
		 * italic, underline and center survive a font change.
		 */
		public static final int TEXT_ELEMENT_FLAG_FONT_MASK = 0xF00;
		public static final int TEXT_ELEMENT_FLAG_FONT_NORMAL = 0x0;
		public static final int TEXT_ELEMENT_FLAG_FONT_NANOTINY = 0x300;
		public static final int TEXT_ELEMENT_FLAG_FONT_TINY = 0x200;
		public static final int TEXT_ELEMENT_FLAG_FONT_SMALL = 0x100;
		public static final int TEXT_ELEMENT_FLAG_FONT_MEDIUM = 0x500;
		public static final int TEXT_ELEMENT_FLAG_FONT_LARGE = 0x400;
		
		public int type;
		public int flags;
		public String displayData;
		public String commandData;
		public String iconName;
		
		protected TextElement()
		{			
		}
	}
	
	public static interface TextListener extends ControlBase.ControlListener
	{
		void onLink(String link);
	}

	protected ControlText(TextListener listener, UIManager uiManager)
	{
		super(listener, uiManager);
	}

	/**
	 * New elements are added after any already present, so callers such as setContent clear first.
	 * Example: "ab{B}cd" emits text "ab" with flags 0, toggles bold, then emits "cd" with the bold
	 * flag set. A doubled brace "{{" yields a literal '{'.
	 */
	protected void setText(String text)
	{
		if (text == null) return;
		// Style flags persist across tags until toggled again and are copied into each text
		// element when it is flushed.
		int textFlags = 0;
		int loc = 0;
		StringBuffer textBuffer = new StringBuffer(); //pending text element
		do
		{
			int index = text.indexOf('{', loc);
			if (index < 0) index = text.length();
			textBuffer.append(text.substring(loc, index));
			// loc now points at the tag letter just past the brace, or past the end when no brace
			// remains.
			loc = index + 1;
			if (loc >= text.length() || text.charAt(loc) != '{')
			{
				// An opening brace without a closing one is shown as plain text.
				if (loc < text.length() && text.indexOf('}', loc) < 0)
				{
					textBuffer.append(text.substring(index));
					loc = text.length();
				}
				// Pending text is flushed before the tag is handled, so element order matches the
				// source and the text keeps the flags that were in force before this tag changes
				// them.
				if (textBuffer.length() > 0)
				{
					//finish pending output
					TextElement te = new TextElement();
					te.displayData = textBuffer.toString();
					te.type = TextElement.TEXT_ELEMENT_TEXT;
					te.flags = textFlags;
					addElement(te);
					textBuffer = new StringBuffer();
				}
				if (loc < text.length())
				{
					int paramsEnd = text.indexOf('}', loc);
					// params[0] holds the tag letter itself, so arguments start at index 1; for
					// example "{L^Home^go}" splits into "L", "Home" and "go".
					String[] params = CommonUtils.split(text.substring(loc, paramsEnd), '^');
					switch(text.charAt(loc))
					{
						// A button needs at least five parts: params[1] is the label, params[2..4]
						// are joined with commas into iconName, and an optional params[5] is the
						// command. A tag with fewer parts is dropped.
						case 'A':
							//button
							if (params.length > 4)
							{
								TextElement te = new TextElement();
								te.type = TextElement.TEXT_ELEMENT_BUTTON;
								te.flags = textFlags;
								if (params.length > 1) te.displayData = params[1];
								if (params.length > 4) te.iconName = params[2] + "," + params[3] + "," + params[4];
								if (params.length > 5) te.commandData = params[5];
								addElement(te);
							}
						break;
						// Only exactly a label and a target are accepted; any other count drops
						// the tag, and links carry no style flags.
						case 'L':
							//link
							if (params.length == 3)
							{
								TextElement te = new TextElement();
								te.type = TextElement.TEXT_ELEMENT_LINK;
								te.displayData = params[1];
								te.commandData = params[2];
								addElement(te);
							}
						break;
						// Example: "{P^7}" yields iconName ICON_PREFIX + "7".
						case 'P':
							//picture
							if (params.length == 2)
							{
								TextElement te = new TextElement();
								te.type = TextElement.TEXT_ELEMENT_ICON;
								te.iconName = ICON_PREFIX + params[1];
								addElement(te);
							}
						break;
						// Center, bold and underline each toggle, so a second identical tag turns
						// the style off again.
						case 'C':
							//center
							if ((textFlags & TextElement.TEXT_ELEMENT_FLAG_CENTER) != 0)
								textFlags &= ~TextElement.TEXT_ELEMENT_FLAG_CENTER;
							else
								textFlags |= TextElement.TEXT_ELEMENT_FLAG_CENTER;
						break;
						case 'B':
							//bold
							if ((textFlags & TextElement.TEXT_ELEMENT_FLAG_BOLD) != 0)
								textFlags &= ~TextElement.TEXT_ELEMENT_FLAG_BOLD;
							else
								textFlags |= TextElement.TEXT_ELEMENT_FLAG_BOLD;
						break;
						case 'U':
							//underline
							if ((textFlags & TextElement.TEXT_ELEMENT_FLAG_UNDERLINE) != 0)
								textFlags &= ~TextElement.TEXT_ELEMENT_FLAG_UNDERLINE;
							else
								textFlags |= TextElement.TEXT_ELEMENT_FLAG_UNDERLINE;
						break;
						// All parameters but the last are joined with commas into displayData, and
						// the last becomes commandData; for example "{O^a^b^go}" gives "a,b" and
						// "go".
						case 'O':
							//list
							if (params.length > 2)
							{
								TextElement te = new TextElement();
								te.type = TextElement.TEXT_ELEMENT_LIST;
								te.commandData = params[params.length - 1];
								StringBuffer sb = new StringBuffer();
								for (int i=1; i<params.length - 1; i++)
								{
									if (sb.length() > 0) sb.append(',');
									sb.append(params[i]);
								}
								te.displayData = sb.toString();
								addElement(te);
							}
						break;
						case 'F':
							//file
							if (params.length == 2)
							{
								TextElement te = new TextElement();
								te.type = TextElement.TEXT_ELEMENT_FILE;
								te.displayData = params[1];
								addElement(te);
							}
						break;
						// The size letter is read from the character right after 'S', as in "{SL}"
						// for large. An unknown letter leaves the normal font, because the mask
						// bits are already cleared.
						case 'S':
							//font change
							textFlags &= ~TextElement.TEXT_ELEMENT_FLAG_FONT_MASK;
							switch(text.charAt(loc + 1))
							{
								case 'N':
									textFlags |= TextElement.TEXT_ELEMENT_FLAG_FONT_NANOTINY;
								break;
								case 'T':
									textFlags |= TextElement.TEXT_ELEMENT_FLAG_FONT_TINY;
								break;
								case 'S':
									textFlags |= TextElement.TEXT_ELEMENT_FLAG_FONT_SMALL;
								break;
								case 'M':
									textFlags |= TextElement.TEXT_ELEMENT_FLAG_FONT_MEDIUM;
								break;
								case 'L':
									textFlags |= TextElement.TEXT_ELEMENT_FLAG_FONT_LARGE;
								break;
							}
						break;
						
					}
					// Resumes scanning after the closing brace, so the tag body never reaches the
					// text buffer.
					loc = paramsEnd + 1;
				}
			}
			else
			{
				//escaped brace "{{"
				textBuffer.append('{');
				loc++;
			}
		} while (loc < text.length());
	}
	
	/**
	 * Expects a title line, then body text, then up to three bracketed commands such as
	 * "[Back|back][OK|icon|ok]". The element list is cleared first. If there is no newline,
	 * nothing is added and refresh is not called.
	 */
	public void setContent(String contentString)
	{
		removeAll();
		//split
		int indTitleEnd = contentString.indexOf('\n');
		if (indTitleEnd >= 0)
		{
			String title = contentString.substring(0, indTitleEnd);
			title = title.trim();
			setTitle(title);
			//...text [commands] [commands] [commands]
			int start = indTitleEnd + 1;
			int startSquareBracket = contentString.indexOf('[', start);
			if (startSquareBracket < 0) startSquareBracket = contentString.length();
			
			setText(contentString.substring(start, startSquareBracket));
			
			if (startSquareBracket < contentString.length())
			{
				Vector commandsContent = new Vector();
				//first command
				int endSquareBracket = findClosingSquareBracket(contentString, startSquareBracket);
				commandsContent.addElement(contentString.substring(startSquareBracket + 1, endSquareBracket));
				String rest = contentString.substring(endSquareBracket + 1);
				
				startSquareBracket = rest.indexOf('[');
				if (startSquareBracket >= 0)
				{
					//second command
					endSquareBracket = findClosingSquareBracket(rest, startSquareBracket);
					commandsContent.addElement(rest.substring(startSquareBracket + 1, endSquareBracket));
					rest = rest.substring(endSquareBracket + 1);
					
					startSquareBracket = rest.indexOf('[');
					if (startSquareBracket >= 0)
					{
						endSquareBracket = rest.indexOf(']', startSquareBracket);
						commandsContent.addElement(rest.substring(startSquareBracket + 1, endSquareBracket));
					}
				}
				
				//transform commands into TextElements
				for (int size= commandsContent.size(), i=0; i<size; i++)
				{
					String content = (String)commandsContent.elementAt(i);
					if (content == null) continue;
					TextElement te = new TextElement();
					te.type = TextElement.TEXT_ELEMENT_COMMAND;
					// An empty block "[]" still yields a command element with its data fields left
					// null. Otherwise the text before the first '|' is the label, an optional
					// middle part is the icon, and the rest is the command.
					if (content.length() > 0)
					{
						int sep = content.indexOf('|');
						te.displayData = content.substring(0, sep);
						int secSep = content.indexOf('|', sep + 1);
						if (secSep >= 0)
						{
							te.iconName = content.substring(sep + 1, secSep);
							sep = secSep;
						}
						te.commandData = content.substring(sep + 1);
					}
					switch(i)
					{
						case 0:
							te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_NEGATIVE;
						break;
						case 1:
							te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_POSITIVE;
						break;
						case 2:
							te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_SKIP;
						break;
						default:
							return;
					}
					addElement(te);
				}
			}

			refresh();
		}
	}
	
	/**
	 * Starting at the opening bracket at pos, tracks nesting depth and returns the index of the
	 * bracket that brings it back to zero, or -1 if the string ends first. Example: "[a[b]c]" from
	 * 0 returns 6.
	 */
	private int findClosingSquareBracket(String s, int pos)
	{
		int level = 1;
		while (pos < s.length() - 1 && level > 0)
		{
			pos++;
			if (s.charAt(pos) == '[')
				level++;
			else if (s.charAt(pos) == ']')
				level--;
		}
		if (level != 0) return -1;
		return pos;
	}

	/**
	 * Receives each parsed element in source order.
	 */
	protected abstract void addElement(TextElement element);

	protected abstract void removeAll();

	protected abstract void refresh();

	public abstract MenuItemWrapper[] getSoftKeys();



}
