/*
 * Parses JSON text into a tree of value objects and turns such trees back into JSON text or a
 * compact binary form. The static parse entry creates a parser holding the text and a cursor,
 * which reads recursively: readJson picks a reader by the current character, and readObject and
 * readArray call back into it for each member. Any parse error is logged and turned into the
 * shared Null value instead of being thrown. Every value type writes a one-byte type tag and then
 * its own payload, and JSONBase.deserialize reads the tag first to choose the constructor that
 * reads the rest.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JSONParser {		
	
	public interface JSONListener
	{
		public void onObjectOpen();
		public void onObjectClose();
		
		public void onArrayOpen();
		public void onArrayClose();
		
		public void onValue(String value);
	}
	
	/**
	 * Type tags returned by type() and written as the first byte of each serialized value;
	 * deserialize maps them back to classes, so stored data depends on these numbers.
	 */
	public static final int EJSONString = 0;
	public static final int EJSONNumber = 1;
	public static final int EJSONBool = 2;
	public static final int EJSONObject = 3;
	public static final int EJSONArray = 4;
	public static final int EJSONNull = 5;
	
	final static String LOG_TAG = "JSON";
	
	public abstract static class JSONBase
	{
		public abstract int type();		
		public abstract String toString(String parentIndent);
		
		/**
		 * Subclasses call this first, so the tag always comes before their payload, which is the
		 * order deserialize reads back.
		 */
		public void serialize(DataOutputStream dos) throws IOException
		{
			dos.writeByte(type());
		}
		
		/**
		 * Reads one tag byte and lets the matching stream constructor read the payload; nested
		 * values recurse through here. Any tag without its own case, including EJSONNull's 5,
		 * yields the shared Null, so a serialized null comes back as that same instance.
		 */
		public static JSONBase deserialize(DataInputStream dis) throws IOException
		{
			int type = dis.readByte();
			JSONBase ret;
			
			switch(type)
			{
				case EJSONString:	ret = new JSONString(dis);	 	break;
				case EJSONNumber: 	ret = new JSONNumber(dis); 	 	break;
				case EJSONBool: 	ret = new JSONBool(dis); 	 	break;
				case EJSONObject: 	ret = new JSONObject(dis); 	 	break;
				case EJSONArray: 	ret = new JSONArray(dis); 	 	break;
				default: 			ret = Null; 	 				break;
			}
			return ret;
		}
	}
	
	/**
	 * Has no payload of its own, so it serializes as the tag byte alone; parse and deserialize
	 * both hand out the shared Null instance.
	 */
	public static class JSONNull extends JSONBase
	{
		public String toString()
		{
			return NULL;
		}
		
		public String toString(String parentIndent)
		{
			return NULL;
		}
		
		public int type()
		{
			return EJSONNull;
		}
	}
	
	public static class JSONString extends JSONBase
	{
		public int type() { return EJSONString; }
		
		public String toString() 
		{
			// The escaped form is built on first use and then kept, so later calls skip
			// escapeString.
			if (escapedData == null) escapedData = JSONParser.escapeString(data);
			return "\""+ escapedData + "\""; 
		}
		
		String data;
		String escapedData;
		
		public String toString(String parentIndent) 
		{
			return toString(); 
		}
		
		public String getStr() { return data; }
		
		public JSONString(String data)
		{
			this.data = data;
		}
		
		/**
		 * The parser passes whether the source text held any backslash; when it held none, the raw
		 * text becomes the output form as is and escapeString is skipped.
		 */
		public JSONString(String data, boolean isEscaped)
		{
			this.data = data;
			if (isEscaped == false) escapedData = data;
		}
		
		/**
		 * Reads only the text; escapedData stays null until toString builds it.
		 */
		public JSONString(DataInputStream dis) throws IOException
		{
			data = CommonUtils.safeReadString(dis);
		}
		public void serialize(DataOutputStream dos) throws IOException
		{
			super.serialize(dos);
			CommonUtils.safeWriteString(dos, data);
		}
	}
	
	/**
	 * Keeps the number as its source text, so output repeats the input digits exactly and parsing
	 * waits until a getter is called.
	 */
	public static class JSONNumber extends JSONBase
	{
		public int type() { return EJSONNumber; }
		
		public String toString() { return data; }
		
		String data;
		/**
		 * Holds the boxed result of the last getter type used; a call for a different type parses
		 * the text again and replaces it, so getInt then getLong parses twice.
		 */
		Object cachedValue;
		
		public String toString(String parentIndent) 
		{
			return toString(); 
		}
		
		/**
		 * Text that does not fit the type throws NumberFormatException; for example "1.5" fails in
		 * getInt and getLong but gives 1.5 from getFloat.
		 */
		public long getLong()
		{
			if (cachedValue == null || !(cachedValue instanceof Long)) cachedValue = new Long(Long.parseLong(data));			
			return ((Long)cachedValue).longValue();			
		}
		
		public int getInt() 
		{
			if (cachedValue == null || !(cachedValue instanceof Integer)) cachedValue = new Integer(Integer.parseInt(data));			
			return ((Integer)cachedValue).intValue();			
		}
		public float getFloat() 
		{
			if (cachedValue == null || !(cachedValue instanceof Float)) cachedValue = new Float(Float.parseFloat(data));			
			return ((Float)cachedValue).floatValue();			
		}
		
		public JSONNumber(String data)
		{
			this.data = data;
		}
		
		public JSONNumber(int data)
		{
			this.data = "" + data;
			cachedValue = new Integer(data);
		}
		
		public JSONNumber(long data)
		{
			this.data = "" + data;
			cachedValue = new Long(data);
		}
		
		/**
		 * The text comes from Java's float formatting, so 2f is stored as "2.0" and a later getInt
		 * on it throws.
		 */
		public JSONNumber(float data)
		{
			this.data = "" + data;
			cachedValue = new Float(data);
		}
		
		public JSONNumber(DataInputStream dis) throws IOException
		{
			this.data = CommonUtils.safeReadString(dis);
		}
		public void serialize(DataOutputStream dos) throws IOException
		{
			super.serialize(dos);
			CommonUtils.safeWriteString(dos, data);
		}
	}
	
	public static class JSONBool extends JSONBase
	{
		public int type() { return EJSONBool; }
		
		public String toString() { return data?TRUE:FALSE; }
		
		private boolean data;
		
		public String toString(String parentIndent) 
		{
			return toString(); 
		}
		
		public boolean getBool() { return data; }
		
		public JSONBool(boolean data)
		{
			this.data = data;
		}
		
		/**
		 * Payload is the single boolean written by serialize, read after deserialize has consumed
		 * the tag.
		 */
		public JSONBool(DataInputStream dis) throws IOException
		{
			this.data = dis.readBoolean();
		}
		
		public void serialize(DataOutputStream dos) throws IOException
		{
			super.serialize(dos);
			dos.writeBoolean(data);
		}
	}
	
	public static class JSONArray extends JSONBase
	{		
		public int type() { return EJSONArray; }
		
		private Vector values;
		
		public String toString()
		{
			return toString(null);
		}
		
		/**
		 * A null indent gives compact output with no whitespace, such as [1,2]. A non-null indent
		 * puts each element on its own line one tab deeper and the closing bracket at the parent
		 * indent, so toString("") of the same array gives "[\n\t1,\n\t2\n]". The deeper indent is
		 * passed to each child, so nesting stays consistent.
		 */
		public String toString(String parentIndent) 
		{
			StringBuffer sb = new StringBuffer();		
			String indent = null;
			
			if (parentIndent != null)
			{
				indent = parentIndent + '\t';
			}
			
			Enumeration e = values.elements();										
			sb.append('[');
			if (parentIndent != null) sb.append('\n');
				
			while (e.hasMoreElements())
			{
				if (parentIndent != null) sb.append(indent);
					
				sb.append(((JSONBase)e.nextElement()).toString(indent));
				if (e.hasMoreElements()) sb.append(',');
				if (parentIndent != null) sb.append('\n');
			}
			
			if (parentIndent != null) sb.append(parentIndent);			
			sb.append(']');
			
			return sb.toString();
		}
		
		public int itemCount() { return values.size(); }
		public JSONBase item(int index) { return (JSONBase)values.elementAt(index); }
		
		public Enumeration items() { return values.elements(); }
		
		public JSONArray()
		{
			values = new Vector();
		}
		
		public JSONArray(Object[] arr)
		{
			values = new Vector();
			
			for (int i = 0; i < arr.length; i++)
			{					
				addObject(arr[i]);
			}				
		}
		
		public JSONArray(Enumeration e)
		{
			values = new Vector();
			
			while (e.hasMoreElements())
			{
				Object element = e.nextElement();
				addObject(element);
			}
		}
		/**
		 * Wraps String, Integer, Long, Float and Boolean in the matching value type and adds
		 * JSONBase values as they are; null and any other type, such as Double, are skipped
		 * without error.
		 */
		public void addObject(Object element)						
		{
			if (element instanceof JSONBase)
				values.addElement((JSONBase) element);
			else if (element instanceof String)
				values.addElement(new JSONString((String) element));
			else if (element instanceof Integer)				
				values.addElement(new JSONNumber(((Integer) element).intValue()));
			else if (element instanceof Float)
				values.addElement(new JSONNumber(((Float) element).floatValue()));
			else if (element instanceof Long)				
				values.addElement(new JSONNumber(((Long) element).longValue()));
			else if (element instanceof Boolean)				
				values.addElement(new JSONBool(((Boolean) element).booleanValue()));
		}
		
		public void clear()										{ values.removeAllElements(); }
		public void add(JSONBase element) 						{ values.addElement(element); }
		public void add(String value) 							{ values.addElement(new JSONString(value)); }
		public void add(int value) 								{ values.addElement(new JSONNumber(value)); }
		public void add(float value) 							{ values.addElement(new JSONNumber(value)); }
		public void add(long value) 							{ values.addElement(new JSONNumber(value)); }
		public void add(boolean value) 							{ values.addElement(new JSONBool(value)); }
		
		public void remove(int index)							{ values.removeElementAt(index); }
		
		/**
		 * The count comes first and a negative one is rejected; each element is then read through
		 * JSONBase.deserialize, so nested arrays and objects recurse.
		 */
		public JSONArray(DataInputStream dis) throws IOException
		{
			int size = dis.readInt();
			if (size < 0) throw new IOException("Invalid array size " + size);
			values = new Vector();
			
			for (int i = 0; i < size; i++) values.addElement(JSONBase.deserialize(dis));			
		}
		
		/**
		 * Writes the tag, the element count, then each element with its own tag, the layout the
		 * stream constructor expects.
		 */
		public void serialize(DataOutputStream dos) throws IOException
		{
			super.serialize(dos);
			dos.writeInt(values.size());
			
			Enumeration e = values.elements();
			JSONBase value;
			while (e.hasMoreElements())
			{
				value = (JSONBase)e.nextElement();
				value.serialize(dos);				
			}
		}
	}
	
	/**
	 * Fields live in a Hashtable, so text and binary output list them in the table's enumeration
	 * order, not insertion order, and a repeated name keeps only its last value.
	 */
	public static class JSONObject extends JSONBase
	{
		public int type() { return EJSONObject; }
		
		private Hashtable values;
		
		public String toString()
		{
			return toString(null);
		}
		
		/**
		 * Same indent rules as JSONArray; names go through escapeString and are quoted, followed
		 * by a colon with no space.
		 */
		public String toString(String parentIndent) 
		{
			StringBuffer sb = new StringBuffer();		
			String indent = null;
			
			if (parentIndent != null)
			{
				indent = parentIndent + '\t';
			}
			
			Enumeration e = values.keys();										
			String name;
			sb.append('{');		
			
			if (parentIndent != null) sb.append('\n');
			while (e.hasMoreElements())
			{							
				name = (String)e.nextElement();
				if (parentIndent != null)  sb.append(indent);
					
				sb.append("\"" + JSONParser.escapeString(name) + "\":");
				sb.append(((JSONBase)values.get(name)).toString(indent));
				
				if (e.hasMoreElements()) sb.append(',');
				if (parentIndent != null) sb.append('\n');
			}
			
			if (parentIndent != null) sb.append(parentIndent);			
			sb.append('}');
			
			return sb.toString();
		}
		
		public JSONObject()
		{
			values = new Hashtable();
		}
		
		public void clear() { values.clear(); }
		
		/**
		 * A null value or a JSONNull removes the field instead of storing it, so put never leaves
		 * a null entry; the parser writes into the table directly and so does keep fields whose
		 * value is null.
		 */
		public void put(String name, JSONBase value)
		{
			if (value == null || value.type() == JSONParser.EJSONNull)
				values.remove(name);
			else
				values.put(name, value);
		}
		
		/**
		 * A null string removes the field, matching the JSONBase overload.
		 */
		public void put(String name, String value)
		{
			if (value != null)
				values.put(name, new JSONString(value));
			else
				values.remove(name);
		}
		
		public void put(String name, int value)
		{
			values.put(name, new JSONNumber(value));
		}
		
		public void put(String name, float value)
		{
			values.put(name, new JSONNumber(value));
		}
		
		public void put(String name, long value)
		{
			values.put(name, new JSONNumber(value));
		}
		
		public void put(String name, boolean value)
		{
			values.put(name, new JSONBool(value));
		}
		
		public void remove(String name)
		{
			values.remove(name);
		}
		
		public boolean contains(String name) { return values.containsKey(name); }
		
		/**
		 * A string field gives its unescaped text, while any other type gives its compact JSON, so
		 * a number 5 gives "5" and an object gives its text; a missing name gives null.
		 */
		public String getString(String name) 
		{ 
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONString) return ((JSONString)value).getStr();
			else if (value != null) return value.toString();
			return null;
		}
		
		public String getString(String name, String defaultValue)
		{ 
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONString)
				defaultValue = ((JSONString)value).getStr();
			else if (value != null)
				defaultValue = value.toString();
			
			return defaultValue;
		}
		
		/**
		 * Undefaulted getters cast without checking: a missing name throws NullPointerException
		 * and a field of another type throws ClassCastException, while the defaulted forms return
		 * the default in both cases.
		 */
		public int getInt(String name) 
		{ 
			return ((JSONNumber)values.get(name)).getInt();
		}
		
		public int getInt(String name, int defaultValue)
		{ 
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONNumber)
				return ((JSONNumber)value).getInt();
			
			return defaultValue;
		}
		
		public long getLong(String name) 
		{ 
			return ((JSONNumber)values.get(name)).getLong();
		}
		
		public long getLong(String name, long defaultValue)
		{ 
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONNumber)
				return ((JSONNumber)value).getLong();
			
			return defaultValue;
		}
		
		public float getFloat(String name)
		{ 
			return ((JSONNumber)values.get(name)).getFloat();
		}
		
		public float getFloat(String name, float defaultValue)
		{ 
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONNumber)
				return ((JSONNumber)value).getFloat();
			
			return defaultValue;
		}
		
		public boolean getBool(String name)
		{ 
			return ((JSONBool)values.get(name)).getBool();
		}
		
		public boolean getBool(String name, boolean defaultValue)
		{
			JSONBase value = (JSONBase)values.get(name);
			if (value != null && value.type() == EJSONBool)
				return ((JSONBool)value).getBool();
			
			return defaultValue;
		}
		
		/**
		 * Returns null for a missing name and throws ClassCastException when the field holds
		 * another type.
		 */
		public JSONObject getObject(String name) { return (JSONObject)values.get(name); }
		public JSONArray getArray(String name) { return (JSONArray)values.get(name); }
		
		public int fieldCount()
		{
			return values.size();
		}
		
		public Enumeration fieldNames()
		{
			return values.keys();
		}
		
		public JSONBase fieldValue(String name)
		{
			return (JSONBase)values.get(name);
		}
		
		/**
		 * Reads a count, rejecting negative values, then that many name and value pairs; a
		 * repeated name overwrites the earlier value.
		 */
		public JSONObject(DataInputStream dis) throws IOException
		{
			int size = dis.readInt();
			if (size < 0) throw new IOException("Invalid object size " + size);
			values = new Hashtable();
			String fieldName;
			
			for (int i = 0; i < size; i++) 
			{
				fieldName = CommonUtils.safeReadString(dis);
				values.put(fieldName, JSONBase.deserialize(dis));
			}			
		}
		
		/**
		 * Each field is written as its name followed by the tagged value, the order the stream
		 * constructor reads them.
		 */
		public void serialize(DataOutputStream dos) throws IOException
		{
			super.serialize(dos);
			dos.writeInt(values.size());
			
			Enumeration e = values.keys();
			String fieldName;
			JSONBase value;			
			while (e.hasMoreElements())
			{
				fieldName = (String)e.nextElement();
				value = (JSONBase)values.get(fieldName);
				
				CommonUtils.safeWriteString(dos, fieldName);
				value.serialize(dos);				
			}
		}
	}
	
	final static String TRUE = "true"; 
	final static String FALSE = "false";
	final static String NULL = "null";
	/**
	 * Shared instance returned for the null literal, for unknown serialized tags and for every
	 * parse failure, so a caller cannot tell a failed parse from the text "null" by the result
	 * alone.
	 */
	public final static JSONNull Null = new JSONNull();
	
	/**
	 * Cursor state for one parse: pos is the index of the next unread character and only moves
	 * forward, len bounds the whitespace and number scans, and isLastStringEscaped reports on the
	 * most recent readString.
	 */
	private String data;
	private int pos;
	private int len;	
	private boolean isLastStringEscaped;	
	
	private JSONParser(String data)
	{
		this.data = data;
		this.pos = 0;
		this.len = data.length();		
	}
	
	/**
	 * Expects pos on the opening quote and leaves it just past the closing quote.
	 */
	private String readString() throws Exception
	{
		isLastStringEscaped = false;
		StringBuffer ret = new StringBuffer();
		
		assertChars("\"");
		
		int end;
		char ch;
		
		while (true)
		{
			// Each pass finds the next quote and the next backslash; a backslash before the quote
			// is an escape, which also covers an escaped quote because its backslash comes first.
			end = data.indexOf('\"',pos);
			int esc = data.indexOf('\\',pos);
			
			// With no closing quote, end is -1, so this exits and the substring below throws,
			// which parse turns into Null.
			if (esc == -1 || esc > end) break;
			
			isLastStringEscaped = true;
			
			ret.append(data.substring(pos,esc));
			pos = esc + 1;
			
			// A letter with no case here is dropped along with its backslash.
			ch = data.charAt(pos++);
			switch (ch)
			{
				case '"': case '\\': case '/': ret.append(ch); break;
				case 'u': int x = Integer.parseInt(data.substring(pos,pos+4),16);
					      ret.append((char)x); pos += 4; break;
				case 'b': ret.append('\b'); break;
				case 'f': ret.append('\f'); break;
				case 'n': ret.append('\n'); break;
				case 'r': ret.append('\r'); break;
				case 't': ret.append('\t'); break;				
			}
		}
		
		// Adds the text after the last escape up to the closing quote and steps over that quote.
		ret.append(data.substring(pos, end));
		pos = end + 1;
		
		return ret.toString();
	}
	
	/**
	 * Takes the longest run of sign, digit, dot and exponent characters without checking its form,
	 * so "1-2" is accepted here and fails only when a JSONNumber getter parses it.
	 */
	private String readNumber()
	{
		StringBuffer ret = new StringBuffer();
		boolean isNumber = true;
		char ch;
		
		while (pos < len && isNumber)
		{
			ch = data.charAt(pos);
			switch (ch)
			{
				case '+': case '-': case '.': case '0': case '1': case '2': case '3':
				case '4': case '5': case '6': case '7': case '8': case '9':
				case 'e': case 'E':
					ret.append(ch); pos++;break;
				default:
					isNumber = false;
			}
		}
		
		return ret.toString();
	}
	
	/**
	 * Stops at the first non-whitespace character or at the end of the text.
	 */
	private void eatSpaces()
	{				
		while (pos < len)
		{
		 	switch (data.charAt(pos))
		 	{
		 		case ' ': case '\t': case '\n': case '\f': case '\r':
		 			pos++; 
		 			break;		 			
		 		default:
		 			return;
		 	}		 				
		}		
	}
	
	/**
	 * Consumes one character whether or not it matches, so the position in the message is one past
	 * the character that failed; reading beyond the text throws StringIndexOutOfBoundsException.
	 */
	private void assertChars(String expectedChars) throws Exception
	{
		char ch = data.charAt(pos++);
		if (expectedChars.indexOf(ch) == -1) throw new Exception("One of expected chars '" + expectedChars + "' not found at position " + pos);	
	}
	
	/**
	 * Dispatches on the current character without skipping whitespace, so the text given to parse
	 * must start with the value itself. A leading '+' is not a number start here, although
	 * readNumber accepts it later in a number.
	 */
	private JSONBase readJson() throws Exception
	{
		char ch = data.charAt(pos);
		JSONBase base;
		
		switch (ch)
		{
			case '{': base = readObject(); break;
			case '[': base = readArray(); break;
			case '"': base = new JSONString(readString(), isLastStringEscaped); break;
			case '-': case '.': case '0': case '1': case '2': case '3': case '4': 
			case '5': case '6': case '7': case '8': case '9':
				base = new JSONNumber(readNumber()); break;
			// Literals match without regard to case, so TRUE and Null are accepted; a literal cut
			// off by the end of the text makes substring throw, which parse also catches.
			default:
				
				if (data.substring(pos,pos + TRUE.length()).equalsIgnoreCase(TRUE)) { pos += TRUE.length(); base = new JSONBool(true); }
				else if (data.substring(pos,pos + FALSE.length()).equalsIgnoreCase(FALSE)) { pos += FALSE.length(); base = new JSONBool(false); }
				else if (data.substring(pos,pos + NULL.length()).equalsIgnoreCase(NULL)) { pos += NULL.length(); base = Null; }
				else throw new Exception("Unknown literal at position " + pos);
				break;
		}
		
		return base;
	}
	
	/**
	 * Each pass reads at most one member and then needs a closing brace or a comma, so "{}" works
	 * and a comma right before the closing brace is accepted.
	 */
	private JSONObject readObject() throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		
		String name;
		JSONBase value;
		
		boolean isObject = true;
		char ch;
		
		assertChars("{");
		
		while (isObject)
		{			
			eatSpaces();
			
			ch = data.charAt(pos);
					
			if (ch == '"') 
			{
				name = readString();
				eatSpaces();
				
				assertChars(":");
				
				eatSpaces();
				value = readJson();				
				
				eatSpaces();
				
				// Stores straight into the table and bypasses put, so a null literal is kept as a
				// Null field and a repeated name keeps the last value.
				jsonObject.values.put(name, value);				
				
				ch = data.charAt(pos);				
			}
			
			if (ch == '}')
			{
				isObject = false;
				pos++;
			} else if (ch == ',')
			{
				pos++;
			}
			else throw new Exception("Unexpected char '" + ch +"' at position " + pos);
		}
		
		return jsonObject;
	}
	
	/**
	 * Same loop as readObject: an element is read unless the next character is ']', then ']' ends
	 * the array and ',' continues, so [1,] gives one element.
	 */
	private JSONArray readArray() throws Exception
	{
		JSONArray jsonArray = new JSONArray();
		
		JSONBase value;
		
		boolean isArray = true;
		char ch;
		
		assertChars("[");
		
		while (isArray)
		{			
			eatSpaces();
			ch = data.charAt(pos);
			
			if (ch != ']')
			{				
				value = readJson();				
				
				jsonArray.values.addElement(value);				
				
				eatSpaces();
				ch = data.charAt(pos);
			}
			
			if (ch == ']')
			{
				isArray = false;
				pos++;
			} else if (ch == ',')
			{
				pos++;
			}
			else throw new Exception("Unexpected char '" + ch +"' at position " + pos);
		}
		
		return jsonArray;
	}
	
	/**
	 * Reads one value and ignores any text after it; every exception, including index errors from
	 * truncated input, is logged with the input text and its stack trace and turns into Null.
	 */
	public static JSONBase parse(String data)
	{
		JSONBase json;
		try
		{
			JSONParser parser = new JSONParser(data);			
			json = parser.readJson();
		} catch (Exception e)
		{
			FactoryLogger.getLogger().write(1, LOG_TAG, "Cannot parse: '" + data + "' " + e.getMessage());
			e.printStackTrace();
			
			json = Null;
		}
				
		return json;
	}
	
	public static JSONBase deserialize(DataInputStream dis) throws IOException
	{
		return JSONBase.deserialize(dis);
	}
	
	/**
	 * Builds the JSON-escaped form used for string values and field names. Quote and backslash get
	 * a backslash prefix and five control characters get their short escapes, while forward slash
	 * is left as is even though readString decodes \/.
	 */
	private static String escapeString(String s)
    {

        StringBuffer ret = new StringBuffer();
        for (int i=0;i<s.length();i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '\"':
            case '\\':
                ret.append('\\');
                ret.append(c);
                break;
            case '\b':
                ret.append("\\b");
                break;
            case '\t':
                ret.append("\\t");
                break;
            case '\n':
                ret.append("\\n");
                break;
            case '\f':
                ret.append("\\f");
                break;
            case '\r':
                ret.append("\\r");
                break;
            case '\u2028':
            	ret.append("\\u2028");
            	break;
            case '\u2029':
            	ret.append("\\u2029");
            	break;
            default:
                if (c > '\u001f')
                {
                    ret.append(c);                    
                }
                else
                {
                	ret.append("\\u");
                	ret.append(CommonUtils.formatNo(c, 4, 16));
                }
                break;
            }
        }
        return ret.toString();
     }
}
