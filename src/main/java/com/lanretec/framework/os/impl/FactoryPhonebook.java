package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Phonebook;

public class FactoryPhonebook
{
	private static OSPhonebook phonebook;

	private FactoryPhonebook() { }

	/**
	 * Get the singleton instance of the phone book.
	 */
	public static synchronized Phonebook getPhonebook()
	{
		if( phonebook == null )
			phonebook = new OSPhonebook();
		return phonebook;
	}
}
