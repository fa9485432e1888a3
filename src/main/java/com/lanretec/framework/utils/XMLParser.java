/*
 * Reads XML from a byte stream one character at a time and reports each element opening,
 * attribute, text run and closing to an XMLListener. It checks every closing tag against a stack
 * of open elements. parseXMLElement() supplies a listener that builds an XMLElement tree, with
 * attribute names upper-cased and text kept raw until getContent() decodes character references.
 * XMLElement can also be written to and read from a compact binary form of length-prefixed strings
 * and 16-bit counts, which deserializeXMLElement() reads from the same stream. The stream is
 * consumed as it is read, so a second call continues from wherever the first stopped.
 */
package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements very simple parser for XML.
 */
public class XMLParser
{
    private InputStream is;
    /**
     * Tracks the current line, counted from 1, and the position within it of the last character
     * read. Both appear only in XMLException messages.
     */
    private int line;
    private int pos;

    public XMLParser(InputStream is)
    {
        this.is = is;
        line = 1;
        pos = 0;
    }

    private boolean isSpace(int ch)
    {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private boolean isNameChar(int ch)
    {
        // NB!!!! add more characters
        return (ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') ||
            (ch >= '0' && ch <= '9') ||
            (ch == '_') || (ch == ':') || (ch == '?') || (ch == '-') || (ch == '.');
    }

    private int readNext() throws IOException
    {
        // Each read takes one byte, so multi-byte UTF-8 characters pass through as separate bytes
        // and are decoded only when collected text becomes a String.
        int ch = is.read();
        if (ch == '\n')
        {
            // pos is reset here and then incremented, so the newline itself counts as position 1
            // of the next line.
            line++;
            pos = 0;
        }
        pos++;
        return ch;
    }

    private int eatSpace(int ch) throws IOException, XMLException
    {
        // Returns the first non-space character. Reaching end of stream is an error here, because
        // every caller expects more markup.
        while (isSpace(ch) && ch != -1)
        {
            ch = readNext();
        }
        assertEos(ch);
        return ch;
    }

    private int readName(int ch, StringBuffer sb) throws IOException, XMLException
    {
        // Stops at the first character outside the name set without consuming it, so "< " yields
        // an empty name rather than an error.
        while (isNameChar(ch) && ch != -1)
        {
            sb.append((char)ch);
            ch = readNext();
        }
        assertEos(ch);
        return ch;
    }

    private int readData(int ch, ByteArrayOutputStream ba, int endChar) throws IOException, XMLException
    {
        // With ba null the bytes are skipped, as for comment text. The end character is left as
        // the current character for the caller to check and consume.
        while (ch != endChar && ch != -1)
        {
            if (ba != null)
            {
                ba.write(ch);
            }
            ch = readNext();
        }
        assertEos(ch);
        return ch;
    }

    private void assertEos(int ch) throws XMLException
    {
        if (ch == -1)
        {
            throw new XMLException("Unexpected end of file at line " + line + " position " + pos);
        }
    }

    private int assertChars(int ch, String expectedChars) throws XMLException, IOException
    {
        // indexOf(-1) finds nothing, so end of stream also fails here. On a match it returns the
        // following character, so each call both checks and consumes.
        if (expectedChars.indexOf(ch) == -1)
        {
            throw new XMLException("One of expected chars '" + expectedChars + "' not found at line " + line +
                " position "  + pos);
        }
        return readNext();
    }

    public XMLElement parseXMLElement() throws XMLException, IOException
    {
        final Vector elements = new Vector();
        // root is a nameless sentinel that holds the top-level elements. elements is the stack of
        // open tree nodes, with root at the bottom.
        final XMLElement root = new XMLElement();
        elements.addElement(root);
        parse(new XMLListener()
        {
            private boolean xmlHeader;
            // Set to null after each close, meaning the node to use is whatever now sits on top of
            // the stack.
            private XMLElement topElement = root;

            public void onElementOpen(String name)
            {
                // A "<?...?>" declaration adds nothing to the tree. The flag makes its attributes
                // and its closing event be ignored.
                if (name.startsWith("?"))
                {
                    xmlHeader = true;
                }
                else
                {
                    XMLElement current = new XMLElement();
                    current.name = name;
                    // step 1: check if top element to add the child
                    if (topElement == null)
                    {
                        topElement = (XMLElement)elements.elementAt(elements.size() - 1);
                    }
                    // step 2: add the child
                    if (topElement.children == null)
                    {
                        topElement.children = new Vector();
                    }
                    topElement.children.addElement(current);
                    // make new child a top one
                    elements.addElement(current);
                    topElement = current;
                }
            }

            public void onAttribute(String name, String value)
            {
                if (!xmlHeader)
                {
                    // step 1: check if top element to add the attribute
                    if (topElement == null)
                    {
                        topElement = (XMLElement)elements.elementAt(elements.size() - 1);
                    }
                    // step 2: add the attributes
                    if (topElement.attributes == null)
                    {
                        topElement.attributes = new Hashtable();
                    }
                    // Names are upper-cased here, which is why getStringAttribute() upper-cases
                    // its argument.
                    topElement.attributes.put(name.toUpperCase(), value);
                }
            }

            public void onData(String data)
            {
                if (!xmlHeader)
                {
                    // step 1: check if top element to add the data
                    if (topElement == null)
                    {
                        topElement = (XMLElement)elements.elementAt(elements.size() - 1);
                    }
                    // step 2: add the data
                    if (topElement.data == null)
                    {
                        topElement.data = new StringBuffer();
                    }
                    // Text between child elements arrives in separate calls and is concatenated
                    // undecoded. getContent() decodes it later.
                    topElement.data.append(data);
                }
            }

            public void onElementClose(String name)
            {
                if (!xmlHeader)
                {
                    // Only ordinary closes pop. The declaration was never pushed, so its close
                    // just clears the flag.
                    elements.removeElementAt(elements.size() - 1);
                    topElement = null;
                }
                else
                {
                    xmlHeader = false;
                }
            }
        });
        // Returns null when there is no element or several top-level elements; for example,
        // "<a/><b/>" leaves root with two children.
        return root.countChildren() == 1 ? root.getChild(0) : null;
    }

    public void parse(XMLListener listener) throws XMLException, IOException
    {
        // Names of open elements, innermost last, including a "<?...?>" declaration until its
        // "?>".
        Vector elements = new Vector();

        int ch = readNext();
        boolean xmlHeader = false;

        while (ch != -1)
        {
            /*
             <!-- comment -->
             <!-- comment or not comment - that is the question --><elem2>blah</elem2>
             */
            // look for element beginning - read first char of name
            ch = assertChars(ch, "<");
            StringBuffer sb = new StringBuffer();
            // step 0: check for comment - <!--
            if (ch == '!')
            {
                // After "<" has been consumed, "!--" must follow exactly, or an XMLException is
                // thrown.
                ch = assertChars(ch, "!");
                ch = assertChars(ch, "-");
                ch = assertChars(ch, "-");
                // read data until '--'
                while (true)
                {
                    // Trace of "<!-- a-b -->": readData stops at the '-' in "a-b" and that '-' is
                    // consumed. 'b' is not '-', so scanning resumes. At "--" both dashes are
                    // consumed and '>' ends the comment.
                    ch = readData(ch, null, '-');
                    ch = assertChars(ch, "-");
                    if (ch == '-')
                    {
                        // check for -->
                        ch = assertChars(ch, "-");
                        if (ch == '>')
                        {
                            ch = assertChars(ch, ">");
                            // we are out of the comment - go to next iteration
                            break;
                        }
                    }
                }
            }
            // step 1: check for closing of element - if it first char of the element
            else if (ch == '/')
            {
                ch = assertChars(ch, "/");
                ch = readName(ch, sb);
                ch = assertChars(ch, ">");
                String closedElement = sb.toString();
                // A closing tag must name the innermost open element; "<a><b></a>" fails and
                // reports 'b' as unclosed.
                if (elements.size() == 0 ||
                    !closedElement.equals(elements.elementAt(elements.size() - 1)))
                {
                    throw new XMLException("Unclosed element '" +
                        (elements.size() > 0 ? (String)elements.elementAt(elements.size() - 1) : closedElement) +
                        "' at line " + line + " position " + pos);
                }
                listener.onElementClose(closedElement);
                elements.removeElementAt(elements.size() - 1);
            }
            else
            {
                ch = readName(ch, sb);
                String elemName = sb.toString();
                // onElementOpen fires before attributes are read, so listeners attach attributes
                // to the element just opened.
                listener.onElementOpen(elemName);
                elements.addElement(elemName);
                if (elemName.startsWith("?"))
                {
                    xmlHeader = true;
                }
                // step 2: read attributes, if any
                ch = eatSpace(ch);
                // In a declaration '?' also ends the attribute list, not only '/' and '>'.
                while (ch != '/' && ch != '>' && (!xmlHeader || ch != '?'))
                {
                    // read the name
                    sb = new StringBuffer();
                    ch = readName(ch, sb);
                    String attName = sb.toString();
                    ch = eatSpace(ch);
                    ch = assertChars(ch, "=");
                    ch = eatSpace(ch);
                    ByteArrayOutputStream ba = new ByteArrayOutputStream();
                    // The opening quote is remembered, so a double-quoted value may contain single
                    // quotes and vice versa. Value bytes are decoded as UTF-8 without entity
                    // decoding, so "&amp;" in an attribute stays literal.
                    int closingChar = ch;
                    ch = assertChars(ch, "'\"");
                    ch = readData(ch, ba, closingChar);
                    ch = assertChars(ch, "" + (char)closingChar);
                    listener.onAttribute(attName, new String(ba.toByteArray(), "UTF-8"));
                    ch = eatSpace(ch);
                }
                // step 3: check type of the element - self-closed or not
                if (ch == '/' || (ch == '?' && xmlHeader))
                {
                    // "/>" or "?>" closes the element at once, using the name from the stack.
                    // Clearing the flag makes later elements treat '?' as an ordinary character.
                    xmlHeader = false;
                    ch = assertChars(ch, "/?");
                    ch = assertChars(ch, ">");
                    listener.onElementClose((String)elements.elementAt(elements.size() - 1));
                    elements.removeElementAt(elements.size() - 1);
                }
                else
                {
                    // Anything other than '>' here is an error. The element stays open and its
                    // content follows.
                    ch = assertChars(ch, ">");
                }
            }
            // step 4: read data contained in element
            // only if it is not root element
            if (elements.size() > 0)
            {
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                // Inside an element everything up to the next '<' is text, whitespace included,
                // and end of stream here is an error. An empty run, as in "<a><b/>", produces no
                // onData.
                ch = readData(ch, ba, '<');
                if (ba.size()>0)
                {
                    listener.onData(new String(ba.toByteArray(), "UTF-8"));
                }
            }
            else
            {
                // suppress any information outside root element since it can't have any data
                while (ch != -1 && ch != '<')
                {
                    // Text outside any element is dropped.
                    ch = readNext();
                }
            }
        }
        // End of stream with open elements is an error. An empty stream passes with no events.
        if (elements.size() > 0)
        {
            throw new XMLException("Unclosed element '" + (String)elements.elementAt(elements.size() - 1) +
                "' at line " + line + " position " + pos);
        }
    }

    public XMLElement deserializeXMLElement() throws IOException
    {
        return deserializeXMLElement(false);
    }
    
    /**
     * Reads the stream to its end and decodes the binary form written by
     * XMLElement.serialize().
     */
    public XMLElement deserializeXMLElement(boolean isAscii) throws IOException
    {
        XMLElement element = new XMLElement();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Reads everything up to end of stream into memory, because XMLElement.deserialize works
        // on a byte array with offsets.
        while ((b = is.read()) != -1)
        {
            buf.write(b);
        }
        byte[] data = buf.toByteArray();
        // "ascii" only changes how strings are decoded; serialize() always writes UTF-8 bytes.
        element.deserialize(data, 0, isAscii ? "ascii" : "UTF-8");
        return element;
    }

    // *********************************************************************************************
    public static class XMLElement
    {
        private String name;
        /**
         * data holds raw undecoded text from parsing. processedData holds decoded text, filled
         * lazily by getContent() or directly by deserialize().
         */
        private StringBuffer data;
        private String processedData;
        private Hashtable attributes;
        private Vector children;

        public int deserialize(byte[] data, int offset, String encoding) throws IOException
        {
            // Layout: name, content, attribute count, key/value pairs, child count, then each
            // child in the same layout. Each string is a 2-byte big-endian length followed by that
            // many bytes; for example, 00 03 'a' 'b' 'c' reads "abc" and moves the offset by
            // 2+3=5.
            this.name = XMLParser.readString(data, offset, encoding);
            offset += XMLParser.readShort(data, offset) + 2;
            this.processedData = XMLParser.readString(data, offset, encoding);
            offset += XMLParser.readShort(data, offset) + 2;
            int count = XMLParser.readShort(data, offset);
            offset += 2;
            if (count > 0)
            {
                attributes = new Hashtable();
                for (int i = 0; i < count; i++)
                {
                    String key = XMLParser.readString(data, offset, encoding);
                    offset += XMLParser.readShort(data, offset) + 2;
                    String value = XMLParser.readString(data, offset, encoding);
                    offset += XMLParser.readShort(data, offset) + 2;
                    attributes.put(key, value);
                }
            }
            // A count of zero leaves attributes or children null, the same as a parsed element
            // that had none.
            count = XMLParser.readShort(data, offset);

            offset += 2;
            if (count > 0)
            {
                children = new Vector();
                for (int i = 0; i < count; i++)
                {
                    XMLElement child = new XMLElement();
                    // Each child returns the offset just past itself, so siblings follow one
                    // another without separators.
                    offset = child.deserialize(data, offset, encoding);
                    children.addElement(child);
                }
            }
            return offset;
        }

        public void serialize(ByteArrayOutputStream dos) throws IOException
        {
            // One two-byte scratch buffer is reused for every length and count.
            byte[] shortBuf = new byte[2];
            // serialize name
            XMLParser.writeString(name, shortBuf, dos);
            // serialize data
            String content = getContent();
            // Content is written already decoded. deserialize() stores it in processedData, so it
            // is not decoded a second time.
            XMLParser.writeString(content, shortBuf, dos);

            // serialize attributes
            if (attributes != null)
            {
                // Keys are written as stored, which means upper-cased when the element came from
                // parseXMLElement().
                XMLParser.writeShort((short)attributes.size(), shortBuf, 0);
                dos.write(shortBuf);
                Enumeration keys = attributes.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    XMLParser.writeString(key, shortBuf, dos);

                    String value = (String)attributes.get(key);
                    XMLParser.writeString(value, shortBuf, dos);
                }
            }
            else
            {
                XMLParser.writeShort((short)0, shortBuf, 0);
                dos.write(shortBuf);
            }
            // serialize children
            if (children != null)
            {
                XMLParser.writeShort((short)children.size(), shortBuf, 0);
                dos.write(shortBuf);
                Enumeration childs = children.elements();
                while (childs.hasMoreElements())
                {
                    ((XMLElement)childs.nextElement()).serialize(dos);
                }
            }
            else
            {
                XMLParser.writeShort((short)0, shortBuf, 0);
                dos.write(shortBuf);
            }
        }

        public String getName()
        {
            return name;
        }

        public String getContent()
        {
            String processedData;
            if (this.processedData != null)
            {
                processedData = this.processedData;
            }
            else
            if (this.data != null)
            {
                // Decoded once and cached, so text appended to data after the first call would not
                // show up.
                this.processedData = xmlDecode(this.data.toString());
                processedData = this.processedData;
            }
            else
                processedData = "";
            return processedData;
        }

        public Enumeration enumerateAttributeNames()
        {
            // Returns null, not an empty enumeration, when there are no attributes.
            return this.attributes != null ? this.attributes.keys() : null;
        }

        public String getStringAttribute(String name, String defaultValue)
        {
            String value = getStringAttribute(name);
            return value != null ? value : defaultValue;
        }

        public String getStringAttribute(String name)
        {
            // Upper-cases the lookup name to match the keys stored by parseXMLElement().
            return this.attributes != null ? (String)this.attributes.get(name.toUpperCase()) : null;
        }

        public int getIntAttribute(String name, int defaultValue)
        {
            String value = getStringAttribute(name);
            // A non-numeric value makes Integer.parseInt throw NumberFormatException. The default
            // is used only when the attribute is absent.
            return value != null ? Integer.parseInt(value) : defaultValue;
        }

        public int getIntAttribute(String name)
        {
            return getIntAttribute(name, 0);
        }

        public float getFloatAttribute(String name, float defaultValue)
        {
            String value = getStringAttribute(name);
            return value != null ? Float.parseFloat(value) : defaultValue;
        }

        public float getFloatAttribute(String name)
        {
            return getFloatAttribute(name, 0.0f);
        }

        public String getStringAttributeUpperCaseName(String name, String defaultValue)
        {
            String value = getStringAttributeUpperCaseName(name);
            return value != null ? value : defaultValue;
        }

        public String getStringAttributeUpperCaseName(String name)
        {
            // Looks the name up exactly, so callers must pass it in the case it was stored in.
            return this.attributes != null ? (String)this.attributes.get(name) : null;
        }

        public int getIntAttributeUpperCaseName(String name, int defaultValue)
        {
            String value = getStringAttributeUpperCaseName(name);
            return value != null ? Integer.parseInt(value) : defaultValue;
        }

        public int getIntAttributeUpperCaseName(String name)
        {
            return getIntAttributeUpperCaseName(name, 0);
        }

        public float getFloatAttributeUpperCaseName(String name, float defaultValue)
        {
            String value = getStringAttributeUpperCaseName(name);
            return value != null ? Float.parseFloat(value) : defaultValue;
        }

        public float getFloatAttributeUpperCaseName(String name)
        {
            return getFloatAttributeUpperCaseName(name, 0.0f);
        }

        public int countChildren()
        {
            return children != null ? children.size() : 0;
        }

        public XMLElement getChild(int index)
        {
            // Throws when the element has no children, since children is then null, or when index
            // is out of range.
            return (XMLElement)children.elementAt(index);
        }

        public Enumeration enumerateChildren()
        {
            // Returns null, not an empty enumeration, when there are no children.
            return this.children != null ? this.children.elements() : null;
        }

        public Vector getChildren()
        {
            // The new Vector holds the same child objects. Changing the Vector leaves the tree
            // alone, but changes made to the children show in the tree. It is empty when there are
            // no children.
            Vector clone = new Vector();
            if (this.children != null)
            {
                int nSize = this.children.size();
                clone = new Vector(nSize);
                for (int i=0; i<nSize; i++)
                {
                    clone.addElement(this.children.elementAt(i));
                }
            }
            return clone;
        }
    }

    // *********************************************************************************************
    public static interface XMLListener
    {
        /**
         * parse() calls these in document order. onElementClose also follows onElementOpen for
         * self-closed elements and "<?...?>" declarations.
         */
        void onElementOpen(String name);
        void onAttribute(String name, String value);
        void onData(String data);
        void onElementClose(String name);
    }

    // *********************************************************************************************
    public static class XMLException extends Exception
    {
        public XMLException(String msg)
        {
            super(msg);
        }
    }

    public static String xmlEncode(String text)
    {
        // Replaces the five markup characters with entity names and passes all others through; for
        // example, "a<b" becomes "a&lt;b".
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '&':
                    xml.append("&amp;");
                    break;
                case '"':
                    xml.append("&quot;");
                    break;
                case '\'':
                    xml.append("&apos;");
                    break;
                default:
                    xml.append(c);
            }
        }
        return xml.toString();
    }

    /**
     * "a&lt;b" becomes "a<b", and "&#233;" or "&#xE9;" becomes character 233. An '&' that starts no
     * reference is kept; one with no later ';' stops decoding, and the rest is copied as is.
     */
    public static String xmlDecode(String xml)
    {
        StringBuffer text = new StringBuffer();
        int start, end;
        start = xml.indexOf("&");
        int pos = 0;
        while (start >= 0)
        {
            // Each '&' is paired with the first ';' after it. Text between the previous reference
            // and this '&' is copied unchanged.
            end = xml.indexOf(";", start);
            if (end < 0)
                break;
            text.append(xml.substring(pos, start));
            end += 1;

            String lit = xml.substring(start, end);
            // For "&#x41;" the decimal pattern fails and the hex pattern matches; substring(3, 5)
            // is "41", which parses in base 16 to 65 and is appended as 'A'.
            if (lit.equals("&lt;"))
                text.append("<");
            else if (lit.equals("&gt;"))
                text.append(">");
            else if (lit.equals("&amp;"))
                text.append("&");
            else if (lit.equals("&quot;"))
                text.append("\"");
            else if (lit.equals("&apos;"))
                text.append("'");
            else if (lit.matches("&#[0-9]{1,7};"))
                text.appendCodePoint(Integer.parseInt(lit.substring(2, lit.length() - 1)));
            else if (lit.matches("&#[xX][0-9a-fA-F]{1,6};"))
                text.appendCodePoint(Integer.parseInt(lit.substring(3, lit.length() - 1), 16));
            else
            {
                // Not a reference: the '&' stays as text and the search goes on after it.
                text.append('&');
                // For "a & b;", lit is "& b;", so '&' is kept and the search restarts at the
                // space; " b;" is copied later as plain text.
                end = start + 1;
            }

            start = xml.indexOf("&", end);
            // pos marks the start of the text not yet copied.
            pos = end;
        }
        // Copies the tail after the last reference, or everything from an '&' that had no ';'.
        text.append(xml.substring(pos));
        return text.toString();
    }

    private static short readShort(byte[] buf, int offset)
    {
        // Big-endian: bytes 0x01 0x2C give 256+44=300. The low byte is masked so its sign bit does
        // not spread into the result.
        return (short)((buf[offset] << 8) | ((int)buf[offset + 1] & 0xff));
    }

    private static String readString(byte[] data, int offset, String encoding)
    {
        int len = XMLParser.readShort(data, offset);
        String s = null;
        try
        {
            // An unknown encoding name leaves s null.
            s = new String(data, offset + 2, len, encoding);
        }
        catch (UnsupportedEncodingException ignore) {}

        return s;
    }

    /**
     * Mirrors readString(): the UTF-8 byte length as a 16-bit value, then the bytes.
     */
    private static void writeString(String s, byte[] shortBuf, ByteArrayOutputStream dos) throws IOException
    {
        // The length is the encoded byte count, not the character count; "é" takes 2 bytes.
        byte[] bytes = s.getBytes("UTF-8");
        XMLParser.writeShort((short)bytes.length, shortBuf, 0);
        dos.write(shortBuf);
        dos.write(bytes);
    }

    private static int writeShort(short value, byte[] buf, int offset)
    {
        // High byte first, matching readShort().
        buf[offset++] = (byte)((value >> 8) & 0xff);
        buf[offset++] = (byte)((value) & 0xff);
        // The advanced offset is returned, though the callers here ignore it.
        return offset;
    }
}
