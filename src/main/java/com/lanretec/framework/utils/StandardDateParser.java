package com.lanretec.framework.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates in the RFC 822 form of mail headers, "Tue, 15 Nov 1994 08:12:31 +0200".
 */
public class StandardDateParser
{
	private static final String RFC822_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
	/**
	 * The day name is optional and is removed before these are tried. The zone may be a name
	 * (GMT, EST) or an offset; a two-digit year falls in the century around now.
	 */
	private static final String[] PARSE_FORMATS = { "d MMM yy HH:mm:ss z", "d MMM yy HH:mm z" };

	private StandardDateParser() { }

	/**
	 * Returns the time of the date in milliseconds. Comments in parentheses are left out.
	 * Throws IllegalArgumentException for text that is no such date.
	 */
	public static long parse(String date)
	{
		String s = date.replaceAll("\\([^)]*\\)", " ").replaceAll("\\s+", " ").trim();
		int comma = s.indexOf(',');
		if (comma >= 0)
			s = s.substring(comma + 1).trim();
		for (int i = 0; i < PARSE_FORMATS.length; i++)
		{
			ParsePosition pos = new ParsePosition(0);
			Date d = new SimpleDateFormat(PARSE_FORMATS[i], Locale.US).parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d.getTime();
		}
		throw new IllegalArgumentException("not an RFC 822 date: " + date);
	}

	public static String getRFC822Date()
	{
		return getRFC822Date(System.currentTimeMillis());
	}

	public static String getRFC822Date(long time)
	{
		return new SimpleDateFormat(RFC822_FORMAT, Locale.US).format(new Date(time));
	}
}
