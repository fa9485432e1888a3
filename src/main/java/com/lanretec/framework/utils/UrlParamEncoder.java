package com.lanretec.framework.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes text for a URL query (UTF-8, form encoding), and builds a query string from name and
 * value pairs: "?name=value&name2=value2".
 */
public class UrlParamEncoder
{
	private StringBuffer query = new StringBuffer();

	public static String encode(String text)
	{
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}
	}

	public void addParam(String name, String value)
	{
		query.append(query.length() == 0 ? '?' : '&');
		query.append(encode(name)).append('=').append(encode(value));
	}

	public String toString()
	{
		return query.toString();
	}
}
