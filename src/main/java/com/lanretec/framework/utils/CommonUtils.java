/*
 * Static helpers for mime lookup, string splitting and replacing, number formatting,
 * comma-separated integer lists, string serialization, AES block processing and an arctangent
 * approximation, plus a ResponseContainer that wraps a parsed XML or JSON response for dotted-path
 * lookups. The three public mime methods delegate to MimeResolver, which scans one shared static
 * table. The list helpers build on split and findIndex, and formatNo with a base uses
 * encodingTable and repeat. ResponseContainer chooses XML or JSON when it is constructed, and its
 * public accessors branch on that choice.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.JSONParser.JSONArray;
import com.lanretec.framework.utils.JSONParser.JSONBase;
import com.lanretec.framework.utils.JSONParser.JSONObject;
import com.lanretec.framework.utils.JSONParser.JSONString;
import com.lanretec.framework.utils.XMLParser.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * Helper utils
 *
 */
public class CommonUtils
{	
	/**
	 * Used by atan, where each interval-reduction step applies the tangent subtraction identity
	 * with tan(PI/6) expressed through this root.
	 */
	public static final double SQRT3 = 1.7320508075688772;
	
	/**
	 * All lookups are linear scans over the extensions table and stop at the first match, so the
	 * table order decides which entry wins when two entries share a mime type.
	 */
	private static class MimeResolver {
		
		private static class MimeResolverHelper {
			String extension;
			String mime;
			MimeResolverHelper(String extension, String mime) {
				this.extension = extension;
				this.mime = mime;
			}
		}
		
		/**
		 * Because the scan takes the first match, mimeTypeToExtension("image/tiff") yields ".tif",
		 * not ".tiff".
		 */
		private static final MimeResolverHelper extensions[] = {
			new MimeResolverHelper(".wav", "audio/wav"),
			new MimeResolverHelper(".amr", "audio/amr"),
			new MimeResolverHelper(".mp3", "audio/mp3"),
			new MimeResolverHelper(".pdf", "application/pdf"),
			new MimeResolverHelper(".tif", "image/tiff"),
			new MimeResolverHelper(".tiff", "image/tiff"),
			new MimeResolverHelper(".png", "image/png"),
			new MimeResolverHelper(".jpg", "image/jpeg"),
			new MimeResolverHelper(".3gp", "video/3gpp"),
			new MimeResolverHelper(".mp4", "video/mp4"),
			new MimeResolverHelper(".txt", "text/plain"),
			new MimeResolverHelper(".qcp", "audio/qcelp")
		};

		/**
		 * Compares mime types ignoring case. A null mimeType skips the loop, is logged as
		 * unresolved and returns null.
		 */
		private static String mimeTypeToExtension(String mimeType) {
			String ext = null;
			for (int i = 0; mimeType != null && i < extensions.length; i++) {
				if (extensions[i].mime.equalsIgnoreCase(mimeType)) {
					ext = extensions[i].extension;
					break;
				}
			};
			if (ext == null) FactoryLogger.getLogger().write("Mimetype not resolved: mime " + mimeType);
			return ext;
		}
		
		/**
		 * Only the first occurrence of each extension is tested, and it must end the name, so
		 * "a.tiff" fails ".tif" (index 1 plus length 4 is not 6) and then matches ".tiff". The
		 * match is case-sensitive, and "x.txt.txt" is not resolved because its first ".txt" does
		 * not end the name. Null or unmatched names are logged and return null.
		 */
		public static String resolve(String fileName) {
			String mime = null;
			for (int i = 0; fileName != null && i < extensions.length; i++) {
				int idx = fileName.indexOf(extensions[i].extension);
				if (idx >= 0 && fileName.length() == idx + extensions[i].extension.length()) {
					mime = extensions[i].mime;
					FactoryLogger.getLogger().write("Extension resolved: file " + fileName + " mime " + mime);
					break;
				}
			};
			if (mime == null) FactoryLogger.getLogger().write("Extension not resolved: file " + fileName);
			return mime;
		}

		
		/**
		 * Each table mime is split on '/' and both halves are compared ignoring case. A null or
		 * empty subtype returns false before type is touched, but a null type with a non-empty
		 * subtype throws on equalsIgnoreCase.
		 */
		public static boolean validate(String type, String subtype) {
			if (subtype == null || subtype.length() == 0) return false;
			for (int i = 0; i < extensions.length; i++) {
				String[] t = CommonUtils.split(extensions[i].mime, '/');
				if (t.length > 1 && type.equalsIgnoreCase(t[0]) && subtype.equalsIgnoreCase(t[1])) return true;
			}
			return false;
		}
	}
	
	public static boolean mimeTypeValidate(String type, String subtype) {
		return MimeResolver.validate(type, subtype);
	}
	
	public static String mimeTypeResolve(String fileName) {
		return MimeResolver.resolve(fileName);
	}
	
	public static String mimeTypeToExtension(String mimeType) {
		return MimeResolver.mimeTypeToExtension(mimeType);
	}

	/**
	 * Splits with escaping turned off, so the '\0' passed on is never consulted.
	 */
	public static String[] split(String input, char delimiter)
	{
		return split(input, delimiter, '\0', false);		
	}
	
	/**
	 * A delimiter preceded by an odd run of esc characters does not split, and the escape
	 * characters stay in the items.
	 */
	public static String[] split(String input, char delimiter, char esc)
	{
		return split(input, delimiter, esc, true);		
	}
	
	
	/**
	 * Null or empty input gives an empty array rather than one empty item. Otherwise n unescaped
	 * delimiters always give n+1 items, empty ones included: "a,,b" gives ["a","","b"] and "a,"
	 * gives ["a",""]. With esc '\\', the input a\,b,c gives ["a\,b","c"].
	 */
	public static String[] split(String input, char delimiter, char esc, boolean useEscape)
	{
		String[] resArr = null;
		if (input == null || input.length() == 0) {
			resArr = new String[]{};
			return resArr;
		}

		Vector strings = new Vector();
		int start = 0;
		for ( int cursor = 0, length = input.length(); cursor < length; cursor ++ )
		{
			if ( input.charAt( cursor ) == delimiter && (!useEscape || !escape (input, cursor, esc)) )
			{
				String item = input.substring( start, cursor );
				strings.addElement( item );
				start = cursor + 1;
			}
		}
		strings.addElement( input.substring( start ) );
		resArr = new String[ strings.size() ];
		strings.copyInto( resArr );
		return resArr;
	}
	
	/**
	 * Also treats the non-breaking space as whitespace, which String.trim does not strip.
	 */
	public static boolean isSpace( char ch ) {
		boolean res = false;
		switch( ch ) {
		case ' ' : 	// SPACE
		case '\u00A0':	// &nbsp;
		case '\t':	// TAB
		case '\n':	// LF
		case '\f':	// FF
		case '\r':	// CR
			res = true;
		}
		return res;
	}

	/**
	 * s must be non-null. An all-whitespace string returns "". Otherwise the backward scan stops
	 * before beginIndex, because a non-space character exists there.
	 */
	public static String trim( String s ) {
		String s1;
		int beginIndex = 0;
		int endIndex = s.length() - 1;
		while( beginIndex < s.length() && isSpace( s.charAt( beginIndex ) ) ) {
			beginIndex++;
		}
		if( beginIndex == s.length() ) {
			s1 = "";
		} else {
			while( endIndex >= 0 && isSpace( s.charAt( endIndex ) ) ) {
				endIndex--;
			}
			s1 = s.substring( beginIndex, endIndex + 1 );
		}
		return s1;
	}
	
	/** Returns true if the character at cursor is preceded by an odd number of escape characters */
	private static boolean escape (String input, int cursor, char esc)
	{
		int escCount = 0;
		// The loop body is empty: pos-- in the condition walks left over consecutive esc
		// characters and stops at the first other character. For example, two escapes before a
		// comma give a count of 2, which is even, so the comma still splits.
		for ( int pos = cursor - 1; pos >= 0 && input.charAt(pos--) == esc; escCount ++);
		return (escCount%2) != 0;
	}
	
	/**
	 * Replace occurrences of searchStr in the text with replacement string
	 * @param text
	 * @param searchStr
	 * @param replacement
	 * @return resulting string
	 */
	public static String replace( String text, char searchStr, char replacement )
	{
		// Turns the char into a one-character String and goes through the String/char overload,
		// which turns the replacement into a String too.
		String s = "";
		s += searchStr;
		return replace( text, s, replacement );
	}
	
	/**
	 * Replace occurrences of searchStr in the text with replacement string
	 * @param text
	 * @param searchStr
	 * @param replacement
	 * @return resulting string
	 */
	public static String replace( String text, char searchStr, String replacement )
	{
		// Converts the search char to a String and hands off to the String/String version.
		String s = "";
		s += searchStr;
		return replace( text, s, replacement );
	}

	/**
	 * Replace occurrences of searchStr in the text with replacement string
	 * @param text
	 * @param searchStr
	 * @param replacement
	 * @return resulting string
	 */

	public static String replace( String text, String searchStr, char replacement ) {
		// Builds one-character strings so that all replace overloads end in the String/String
		// implementation.
		String s = "";
		s += searchStr;
		String r = "";
		r += replacement;
		return replace( text, s, r );
	}
	
	/**
	 * Replace occurrences of searchStr in the text with replacement string
	 * @param text
	 * @param searchStr
	 * @param replacementStr
	 * @return resulting string
	 */
	public static String replace( String text, String searchStr, String replacementStr )
	{
		// Replaces non-overlapping matches from left to right, and inserted text is never
		// rescanned, so replacing "aa" with "b" in "aaa" gives "ba". text must be non-null.
		StringBuffer sb = new StringBuffer();
		int pos = text.indexOf( searchStr );
		while( pos != -1 )
		{
			sb.append( text.substring( 0, pos ) ).append( replacementStr );
			text = text.substring( pos + searchStr.length() );
			pos = text.indexOf( searchStr );
		}
		sb.append( text );
		return sb.toString();
	}
	
	/**
	 * Replaces each {n} with params[n] through StringBuffer.append(Object), so a null parameter
	 * renders as "null". A '{' directly after a backslash is emitted as a literal '{' and the
	 * backslash is dropped: with params {5}, "x={0}, \{1}" becomes "x=5, {1}". A non-numeric
	 * index, an index out of range or a '{' with no later '}' makes the call throw.
	 */
	public static String format( String format, Object[] params )
	{
		StringBuffer sb = new StringBuffer();
		int index, prevIndex = 0;
		while( true )
		{
			index = format.indexOf( '{', prevIndex );
			if( index < 0 ) break;
			
			// escaping
			if( index != 0 && format.charAt( index - 1 ) == '\\' ) 
			{
				if( format.charAt( index - 1 ) == '\\' )
				{
					sb.append( format.substring( prevIndex, index - 1 ) );
					sb.append( '{' );
				}
				else sb.append( format.substring( prevIndex, index + 1 ) );
				prevIndex = index + 1;
				continue;
			}
			
			sb.append( format.substring( prevIndex, index ) );
			// Moves past the closing brace. The text between the braces must parse as a plain int.
			prevIndex = format.indexOf( '}', index ) + 1;
			String numStr = format.substring( index + 1, prevIndex - 1 );
			int paramIndex = Integer.parseInt( numStr );
			sb.append( params[ paramIndex ] );
		}
		sb.append( format.substring( prevIndex ) );
		return sb.toString();
	}
	
	/**
	 * Generate nonce for use in headers
	 * @param length -
	 * length of nonce to generate in bytes
	 */
	public static String generateNonce( int length ) {
		// Fills the array one byte per nextInt call, keeping the low 8 bits through the cast, then
		// hex-encodes and upper-cases the result. A length of zero encodes an empty array.
		Random r = new SecureRandom();
		
		byte[] aNonce = new byte[ length ];
		for( int i = 0; i < length; i++ ) {
			aNonce[i] = (byte)r.nextInt();
		}

		HexEncoder hex = new HexEncoder();
		
		byte[] aEnc = hex.encode( aNonce );
		
		return new String( aEnc ).toUpperCase();
	}

	/**
	 * Writes an int length followed by each char as two UTF-16 bytes; null is written as length
	 * -1. For example, "ab" takes 4 bytes of length plus 4 bytes of chars. The data must be read
	 * back with safeReadString.
	 */
	public static void safeWriteString( DataOutputStream dos, String s ) throws IOException {
		int len = -1;
		if( s == null ) {
			dos.writeInt( len );
		} else {
			len = s.length();
			dos.writeInt( len );
			dos.writeChars( s );
		}
	}
	
	/**
	 * Mirrors safeWriteString: any negative length yields null, and otherwise exactly len chars
	 * are read, so a stream written another way is misread.
	 */
	public static String safeReadString( DataInputStream dis ) throws IOException {
		String s = null;
		int len = dis.readInt();
		if( len >= 0 ) {
			StringBuffer sb = new StringBuffer();
			for( int i = 0; i < len; i++ ) {
				sb.append( dis.readChar() );
			}
			s = sb.toString();
		}
		return s;
	}

    /**
     * getBytes uses the platform default charset, so the same key string can produce different key
     * bytes on different platforms.
     */
    public static byte[] aes( boolean encrypt, byte[] data, String key ) {
    	byte[] bKey = key.getBytes();
    	return aes( encrypt, data, bKey );
    }

    /**
     * Processes the data block by block into an output rounded up to whole blocks. No original
     * length is recorded, so decrypting padded data returns the zero padding as well.
     */
    public static byte[] aes( boolean encrypt, byte[] data, byte[] key ) {
    	AES aes = new AES();
		aes.init( encrypt, key );

		int bs = AES.getBlockSize();
		// Rounds the length up to a multiple of the block size: with AES's 16-byte block, 20 bytes
		// give 16 + 16 = 32 and 32 bytes stay 32.
		int outLen = ( ( data.length / bs ) * bs ) + ( ( data.length % bs ) > 0 ? bs : 0 );
		byte[] out = new byte[ outLen ];
		int offset = 0;
		byte[] block = new byte[ bs ];

		while( offset < data.length ) {
			if( ( data.length - offset ) >= bs ) {
				System.arraycopy( data, offset, block, 0, bs );
			} else {
				int len = data.length - offset;
				System.arraycopy( data, offset, block, 0, len );
				// The block buffer is reused, so the tail of a short final block is zeroed to
				// clear bytes left from the previous block.
				for( int i = len; i < bs; i++ ) {
					block[i] = 0;
				}
			}
			// Output is written at the same offset as the input was read, and the loop advances by
			// the count processBlock returns, so that count must be positive for the loop to end.
			int processed = aes.processBlock( block, 0, out, offset );
			offset += processed;
		}

		return out;
    }
	
	/**
	 * Performs linear search over keys of hashtable, ignoring case
	 * @param hash -
	 * hashtable to search in
	 * @param key -
	 * key to look for
	 * @return item with corresponding key, null if not found or if hash or key is null
	 */
	public static Object hashtableGetIgnoreCase( Hashtable hash, String key ) {
		Object o = null;
		if( hash == null || key == null ) return o;
		Enumeration eKeys = hash.keys();
		while( eKeys.hasMoreElements() ) {
			String tmpKey = (String)eKeys.nextElement();
			if( tmpKey.equalsIgnoreCase( key ) ) {
				o = hash.get( tmpKey );
				break;
			}
		}
		return o;
	}

	/**
	 * Returns the first index holding item, or -1 if none holds it.
	 */
	public static int findIndex(int[] array, int item) {
		int index = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == item) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Calls equals on each array element, so a null element throws, and equality is decided by the
	 * element's own equals.
	 */
	public static int findIndex(Object[] array, Object item) {
		int index = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals( item)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Lowercase digit characters for bases up to 16, indexed by digit value.
	 */
	private static final char[] encodingTable = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    /*
     * set the length to 1 to not pad
     */
	public static String formatNo(int number, int length, int base) {
	   	if (base == 2 || base == 8 || base == 10 || base == 16) {
	   		StringBuffer sb = new StringBuffer();
	   		while (number > 0) {
	   			int n = number % base;
	   			number = number / base;
	   			sb.insert(0, encodingTable[n]);
	   		}
	   		if (sb.length() < length) {
	   			sb.insert(0, repeat("0", length - sb.length()));
	   		};
	   		return sb.toString();
	   	} else {
	   		return null;	   		
	   	}
	}
	
	/*
	 * This method needs cleanup, but
	 * most of preformat rules are in place
	 */
	public static String formatNo(String number, String format) {
		boolean zeroPad = false;
		boolean setPrecision = false;
		int formatStartPos = 0;
		int precision = 0;
		int width = 0;
		
		if (format.startsWith("0")) {
			zeroPad = true;
			formatStartPos = 1;
		}
		
		int precisionIndex = format.indexOf('.');
		if (precisionIndex != -1) {
			setPrecision = true;
			// Everything after the '.' must parse as an int, so a format ending in '.' throws
			// NumberFormatException.
			precision = Integer.parseInt(format.substring(precisionIndex + 1, format.length()));
		}else{
			precisionIndex = format.length();
		}
		
		// Width stays 0 when nothing sits between the optional leading "0" and the '.', as in
		// ".2".
		if (precisionIndex != formatStartPos) {
			width = Integer.parseInt(format.substring(formatStartPos, precisionIndex));
		}
		
		if (setPrecision) {
			int pind = 0;
			if (number.indexOf('.') != -1) {
				// Only numbers that already contain '.' are rounded; integers go straight to
				// padding with zeros.
				number = String.valueOf(round(Double.parseDouble(number), precision));
				pind = number.indexOf('.');
			} else {
				pind = number.length();
			}
			
			char[] newnum = null;
			// The buffer holds at least precision digits after the point. If the number already
			// has more fraction digits, its full length is kept and nothing is cut here.
			if (pind + precision + 1 > number.length()) {
				newnum = new char[pind + precision + 1];
			} else {
				newnum = new char[number.length()];
			}
			
			int len = newnum.length;
			for (int i = 0; i < len; i++) {
				newnum[i] = '0';
			}
			
			// Placing '.' before the copy puts the point in integer input. For decimal input, the
			// copy writes its own '.' at the same index, and the zeros left after it act as
			// trailing fraction digits.
			newnum[pind] = '.';
			System.arraycopy(number.toCharArray(), 0, newnum, 0, number.length());
			number = new String(newnum);
		}
		
		if (number.length() < width) {
			char[] newnum = new char[width];
			for (int i = 0; i < width; i++) {
				if (zeroPad) {
					newnum[i] = '0';
				} else {
					newnum[i] = ' ';
				}
			}
			// Right-aligns the number inside the width; a number at least as long as width is
			// returned unchanged.
			System.arraycopy(number.toCharArray(), 0, newnum, width - number.length(), number.length());
			number = new String(newnum);
		}
		return number;
	}
	
	private static double round(double num, int precision) {
		return UtilsOS.round(num, precision);
	}

	/**
	 * Left-pads the decimal text with zeros up to length, so 7 with length 3 gives "007". Longer
	 * numbers are returned as they are.
	 */
	public static String formatNo(int number, int length) {
    	String s = String.valueOf(number);
        int diff = length - s.length();
        if (diff > 0) {
        	StringBuffer buf = new StringBuffer();
        	for(int i=0; i<diff; i++) buf.append("0");
        	buf.append(s);
            s = buf.toString();
        }
        return s;
    }
	
	/**
	 * Returns "" for a zero or negative count.
	 */
	public static String repeat( String str, int length ) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) sb.append(str);
		return sb.toString();
	}
	
	/** Returns mime type for audio file extension */
	public static String detectMimeType(String content) {
		// Takes the text after the last '.', or the whole string when there is none, and
		// upper-cases it, so "clip.Awb" maps to "audio/amr-wb". M3U8 is matched by prefix, and
		// other extensions give null.
		String ext = content.substring(content.lastIndexOf('.') + 1).toUpperCase();
		return ext.equals("AMR") ? "audio/amr" : ext.equals("AWB") ? "audio/amr-wb" :
			ext.equals("AAC") ? "audio/aac" : ext.equals("3GA") ? "audio/3gpp" :
			ext.equals("M4A") ? "audio/m4a" : ext.equals("WAV") ? "audio/wav" :
			ext.equals("MP3") ? "audio/mp3" : ext.equals("QCP") ? "audio/qcelp" :
			ext.startsWith("M3U8") ? "application/x-mpegURL" :
			null;
	}
	
	/**
	 * Translates comma separated list into array of integers
	 * @param list comma separated list of positive integers
	 * @return array of integers, parsed from the string
	 */
	public static int[] listToArray(String list) {
		// An empty list yields an empty array because split returns no items. Entries are parsed
		// without trimming, so " 3" or the empty item after a trailing comma throws
		// NumberFormatException.
		Vector tmp = new Vector();
		String[] temp = split(list, ',');
		for (int i = 0; i < temp.length; i++) {
			int type = Integer.parseInt(temp[i]);
			tmp.addElement(new Integer(type));
		}
		int[] array = new int[tmp.size()];
		for (int i=0; i<array.length; i++) {
			array[i] = ((Integer) tmp.elementAt(i)).intValue();
		}
		return array;
	}

	/**
	 * Translates array of positive integers into a string, containing them separated by commas
	 * @param array
	 * @return
	 */
	public static String arrayToList(int[] array) {
		// Commas go only between items, so there is no trailing comma, and an empty array gives
		// "".
		StringBuffer ret = new StringBuffer();
		for (int i=0; i<array.length; i++) {
			ret.append(array[i]);
			if (i < array.length-1) ret.append(',');
		}
		return ret.toString();
	}
	
	/**
	 * Add item to the string representation of list of positive integers
	 * @param origList string representation of list of positive integers
	 * @param addition value to be added to list
	 * @return updated string representation of list of positive integers
	 */
	public static String addToList(String origList, int addition) {
		// Leaves the list unchanged if the value is already present; otherwise it appends with a
		// separating comma. For example, "1,2" plus 3 gives "1,2,3", and "1,2" plus 2 stays "1,2".
		int[] array = listToArray(origList);
		if (findIndex(array, addition) == -1) {
			if (origList.length() == 0 || origList.endsWith(",")) {
				origList += addition;
			} else {
				origList += "," + addition;
			}
		}
		return origList;
	}
	
	/**
	 * Removes specified item from the string representation of list of positive integers
	 * @param origList string representation of list of positive integers
	 * @param toRemove value to be removed from the list
	 * @return updated string representation of list of positive integers
	 */
	public static String removeFromList(String origList, int toRemove) {
		// If the value is absent, the original string comes back untouched. Otherwise the list is
		// rebuilt from the parsed ints without any occurrence of the value, so "1,2,1,3" minus 1
		// gives "2,3", and a string like "01,2" minus 2 is normalized to "1".
		int[] array = listToArray(origList);
		int index = findIndex(array, toRemove);
		if (index != -1) {
			StringBuffer ret = new StringBuffer();
			for (int i=0; i<array.length; i++) {
				if (array[i] != toRemove) {
					ret.append(array[i]); ret.append(',');
				}
			}
			String list = ret.toString();
			if (list.endsWith(",")) {
				list = list.substring(0, list.length()-1);
			}
			origList = list;
		}
		return origList;
	}

	public static int lastIndexOf(String src, String search) {
		int ret = -1;
		int tmp = -1;
		// Each search restarts one character after the previous match, so overlapping matches
		// count: searching "aa" in "aaa" returns 1.
		while ((tmp=src.indexOf(search, tmp+1)) != -1) {
			ret = tmp;
		}
		return ret;
	}
	
	public static int round(float val){
      // Non-negative values add 0.5 and floor, so 2.5 gives 3 and 2.4 gives 2. Negative values
      // subtract 0.5 before flooring.
      return val<0.0?(int)Math.floor(val-0.5f):(int)Math.floor(val+0.5f);
    }
	
    
    /**
     * Reduces the argument to a small interval and evaluates a rational approximation there, then
     * undoes each reduction. For example, -2 is mirrored to 2, inverted to 0.5 and reduced; the
     * core result is then shifted back and finally becomes -(PI/2 - atan(0.5)).
     */
    public static double atan(double x){
        boolean signChange = false;
        boolean invert = false;
        int sp = 0;
        double x2,a;

        if (x < 0.0) { // atan(-x) = -atan(x)
            signChange = true;
            x = -x;
        }

        if (x > 1.0) { // atan(x) = PI/2 - atan(1/x)
            invert = true;
            x = 1.0/x;
        }

        // reduce the interval
        while (x > 0.261799387799149436538553615273) { // extended precission value of tan(Pi/12)
            sp++;
            // Computes (x*SQRT3 - 1)/(x + SQRT3), which is tan(t - PI/6) when x is tan(t), so each
            // pass removes PI/6 from the angle and sp counts the passes.
            a = x+SQRT3;
            a = 1.0/a;
            x = x*SQRT3;
            x = x - 1.0;
            x = x*a;
        }
        
        // calculate core
        x2 = x*x;
        // Rational approximation of atan, intended for the reduced interval left by the loop
        // above.
        a = x2 + 1.4087812;
        a = 0.55913709/a+0.60310579;
        a = a - (0.05160454 * x2);
        a = a*x;

        // eliminate reduction
        while (sp > 0) {
            // Adds back one PI/6 for each reduction pass counted in sp.
            a += 0.5235987755982988731150342345495; // sp*PI/6
            sp--;
        }

        if (invert) a = 1.5707963267948966192313216916395 - a; // PI/2 - a
        if (signChange) a = -a;
        return a;
    }
    
    
    /**
     * Holds one parsed response, and type decides whether the xml or the json field is meaningful.
     * Dotted paths such as "a.b.c" are resolved by the getChildOf methods.
     */
    public static class ResponseContainer {
    	public static final int RESPONCE_TYPE_XML  = 0x00;
    	public static final int RESPONCE_TYPE_JSON = 0x01;
    	
    	private int type;
    	private XMLElement xml;
    	private JSONBase json;

    	@Override
    	public String toString() {
    		// A JSON string node gives its raw text, any other JSON node gives its toString, and
    		// XML gives the root element's content.
    		return type == RESPONCE_TYPE_JSON ? json instanceof JSONString ? ((JSONString)json).getStr() : json.toString() : xml.getContent();
    	}

		/**
		 * Used only by getChildContainerAt, which fills the fields directly after construction.
		 */
		private ResponseContainer() {
    		setType(RESPONCE_TYPE_XML);
    	}
    	
    	public ResponseContainer( XMLElement xml ) {
    		this.xml  = xml;
    		this.type = RESPONCE_TYPE_XML;
    	}

    	public ResponseContainer( JSONBase json ) {
    		this.json  = json;
    		this.type = RESPONCE_TYPE_JSON;
    	}

    	/**
    	 * Any content type containing "application/json", for example with a charset suffix,
    	 * selects JSON; null or anything else means XML. JSON bytes are decoded with the platform
    	 * default charset.
    	 */
    	public ResponseContainer( byte[] response, String contentType) {
    		setType(RESPONCE_TYPE_XML);
    		if (contentType != null && contentType.indexOf("application/json") != -1) {
    			setType(RESPONCE_TYPE_JSON);
    		}
    		switch (type) {
    		case RESPONCE_TYPE_XML:
    			parseXml( response );
    			break;
    		case RESPONCE_TYPE_JSON:
    			json = JSONParser.parse(new String(response));
    			break;
    		}
    	}

    	public ResponseContainer( byte[] response ) {
    		setType(RESPONCE_TYPE_XML);
    		parseXml( response );
    	}

    	private void setType(int type) {
			this.type = type;
		}
    	
    	/**
    	 * A parse failure is logged together with the raw bytes and swallowed, leaving xml null.
    	 */
    	private void parseXml( byte[] response ) {
    		XMLParser parser = new XMLParser( new ByteArrayInputStream( response ) );
    		try {
    			xml = parser.parseXMLElement();
    		} catch( Exception e ) {
    			FactoryLogger.getLogger().write( "Error parsing response: ", response, 0, response.length );
    			FactoryLogger.getLogger().write( e );
    		}
    	}

    	/**
    	 * Returns null when the path is not found, and also on any exception, which is logged
    	 * rather than thrown.
    	 */
    	public ResponseContainer getChildContainer( String parent ) {
    		ResponseContainer container = null;
    		try {
    			switch (type) {
    			case RESPONCE_TYPE_XML:
    				XMLElement xmlChild = getChildOf( parent, xml );
    				if( xmlChild != null ) {
    					container = new ResponseContainer( xmlChild );
    				}
    				break;
    			case RESPONCE_TYPE_JSON:
    				JSONBase jsonChild = getChildOf( parent, json );
    				if( jsonChild != null ) {
    					container = new ResponseContainer( jsonChild );
    				}
    				break;
    			}
    		} catch( Exception e ) {
    			FactoryLogger.getLogger().write("Error get child container");
    			FactoryLogger.getLogger().write(e);
    		}
    		return container;
    	}
    	
    	/**
    	 * Descends only through the segments followed by a '.', picking at each level the first
    	 * child whose name matches ignoring case. Text after the last '.' is not looked up, so
    	 * "a.b.c" yields child b of a, and a path without '.' returns xml itself. A missing
    	 * segment gives null.
    	 */
    	private XMLElement getChildOf(String parentPath, XMLElement xml) {
    		for (int pos = parentPath.indexOf('.'); pos >0; pos = parentPath.indexOf('.')) {
    			String parentName = parentPath.substring(0, pos);
    			boolean found = false;
    			Enumeration children = xml.enumerateChildren();
    			while (children != null && children.hasMoreElements()) {
    				XMLElement child = (XMLElement) children.nextElement();
    				if (child.getName().equalsIgnoreCase(parentName)) { 
    					xml = child;
    					found = true;
    					break;
    				}
    			}
    			if (found) parentPath = parentPath.substring(pos+1);
    			else return null;
    		}
    		return xml;
    	}
    	
    	/**
    	 * Objects are entered through fieldValue, while arrays are entered through item 0 without
    	 * consuming the segment. For {"a":[{"b":{"c":1}}]} and the path "a.b.c", the walk goes
    	 * from a to the array, then to its first item, then to b, and finally looks up c. Empty
    	 * arrays, other node types and exceptions during the walk yield null.
    	 */
    	private JSONBase getChildOf(String parentPath, JSONBase parent) {
    		JSONBase child = null;
    		int pos = parentPath.indexOf('.');
    		while (pos > 0) {
    			String parentName = parentPath.substring(0, pos);
    			JSONBase base = null;
    			try {
    				switch (parent.type()) {
    				case 3: // object
    					base = ((JSONObject)parent).fieldValue(parentName);
    					break;
    				case 4: // array: descend into the first item without consuming the path segment
    					if (((JSONArray)parent).itemCount() > 0) {
    						parent = ((JSONArray)parent).item(0);
    						continue;
    					}
    				default:
    					return child;
    				}
    			}catch(Exception e) {
    				FactoryLogger.getLogger().write("Error get child container, parent name not found: "+parentName);
    				return child;
    			}
    			parent = base;
    			parentPath = parentPath.substring(pos+1);
    			pos = parentPath.indexOf('.');
    		}

    		child = null;
    		if (parent != null) {
    			switch (parent.type()) {
    			case 3:
    				child = ((JSONObject)parent).fieldValue(parentPath);
    				break;
    			case 4:
    				if (((JSONArray)parent).itemCount() > 0) {
    					// The first item of an array is cast to JSONObject before the final field
    					// is read.
    					child = ((JSONObject)((JSONArray)parent).item(0)).fieldValue(parentPath);
    				}
    				break;
    			}
    		}
    		return child;
    	}
    	
    	public String getValue( String name ) {
    		return type == RESPONCE_TYPE_JSON ? getValue( name, json ) : getValue( name, xml );
    	}

    	private String getValue( String name, JSONBase parent ) {
    		JSONBase value = getChildOf( name, parent );
    		// A JSON string node returns its raw text, any other node returns its toString, and a
    		// missing node returns null.
    		return value != null && value instanceof JSONString ? ((JSONString)value).getStr() : (value != null ? value.toString() : null);
    	}
    	
    	/**
    	 * Walks the prefix before the last '.', then searches depth-first for the final name. The
    	 * first child with that name gives its content; otherwise a matching attribute on that
    	 * child is returned at once; otherwise the search recurses into the child. With <r><item
    	 * id="7"/></r>, getValue("id") returns "7".
    	 */
    	private String getValue( String name, XMLElement parent ) {
    		String value = null;
    		{
    			int pos = name.lastIndexOf('.');
    			if (pos > 0) {
    				String parentName = name.substring(0, pos);
    				parent = getChildOf(parentName, parent);
    				if (parent == null) return null;
    				name = name.substring(pos+1);
    			}
    		}
    		Enumeration children = parent.enumerateChildren();
    		while( children != null && children.hasMoreElements() ) {
    			XMLElement child = (XMLElement)children.nextElement();
    			if( child.getName().equalsIgnoreCase( name ) ) {
    				value = child.getContent();
    				break;
    			}else{
    				Enumeration attributes = child.enumerateAttributeNames();
					while (attributes != null && attributes.hasMoreElements()) {
						String attName = (String) attributes.nextElement();
						if (attName.equalsIgnoreCase(name)) {
							return child.getStringAttribute(attName);
						}
					}
					value = getValue( name, child );
					if (value != null) break;
    			}
    		}
    		return value;
    	}

    	public int getItemCount() {
    		// XML counts direct children. JSON counts array items and treats any other node as one
    		// item, which matches getChildAt returning the node itself for index 0.
    		return type == RESPONCE_TYPE_JSON ? getItemCount(json) : getItemCount(xml);
    	}
    	
    	private int getItemCount(XMLElement xml) {
    		int count = 0;
    		Enumeration children = xml.enumerateChildren();
    		while( children != null && children.hasMoreElements() ) {
    			children.nextElement();
    			count++;
    		}
    		return count;
    	}
    	
    	private int getItemCount(JSONBase parent) {
    		return parent.type() == 4 ? ((JSONArray)parent).itemCount() : 1;
    	}
    	
    	public ResponseContainer getChildContainerAt(int i) {
    		// Always returns a container, never null, even when the child it wraps is null.
    		ResponseContainer container = new ResponseContainer();
    		switch (type) {
    		case RESPONCE_TYPE_XML:
    			XMLElement xmlChild = getChildAt(i, xml);
    			container.xml = xmlChild;
    			container.type = RESPONCE_TYPE_XML;
    			break;
    		case RESPONCE_TYPE_JSON:
    			JSONBase jsonChild = getChildAt(i, json);
    			container.json = jsonChild;
    			container.type = RESPONCE_TYPE_JSON;
    			break;
    		}
    		return container;
    	}

    	private XMLElement getChildAt( int i, XMLElement xml ) {
    		// not implemented
    		return null;
    	}
    	
    	/**
    	 * Arrays return item(index). Any other node acts as a one-item list, so index 0 gives the
    	 * node itself and any other index gives null.
    	 */
    	private JSONBase getChildAt( int index, JSONBase parent ) {
    		switch (parent.type()) {
    		case 4:
    			return ((JSONArray)parent).item(index);
    		}
    		return index == 0 ? parent : null;
    	}
    	
    }
    
}
