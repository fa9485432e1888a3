package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StandardDateParserTest {
	// Tue, 15 Nov 1994 08:12:31 GMT
	private static final long T = 784887151000L;

	@Test
	public void mailDatesParseToTheirInstant() {
		assertEquals(T, StandardDateParser.parse("Tue, 15 Nov 1994 08:12:31 GMT"));
		assertEquals(T, StandardDateParser.parse("15 Nov 1994 10:12:31 +0200"));
		assertEquals(T, StandardDateParser.parse("Tue,  15 Nov 94 03:12:31 -0500 (EST)"));
		assertEquals(T, StandardDateParser.parse("Tue, 15 Nov 1994 03:12:31 EST"));
		assertEquals(T - 31000, StandardDateParser.parse("15 Nov 1994 08:12 +0000"));
		assertEquals(T, StandardDateParser.parse(StandardDateParser.getRFC822Date(T)));
		for (String bad : new String[] { "", "yesterday", "15 Nov 1994", "32 Nov 1994 08:12:31 GMT x" }) {
			try {
				StandardDateParser.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
