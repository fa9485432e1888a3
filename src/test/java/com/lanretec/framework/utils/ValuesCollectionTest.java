package com.lanretec.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValuesCollectionTest {
	@Test
	public void serialisedValuesReadBack() {
		ValuesCollection vc = new ValuesCollection();
		vc.setValue("int", 42);
		vc.setValue("long", 5000000000L);
		vc.setValue("text", "h\u00e9llo, world");
		vc.setValue("empty", "");
		byte[][] blobs = { { 1 }, { 1, 2 }, { 1, 2, 3 }, new byte[200] };
		for (int i = 0; i < blobs.length; i++) {
			blobs[i][0] = (byte)(0xF0 + i);
			vc.setValue("blob" + i, blobs[i]);
		}

		ValuesCollection back = new ValuesCollection();
		assertTrue(back.assign(vc.serialize()));
		assertEquals(42, back.getValue("int", 0));
		assertEquals("42", back.getValue("int", (String)null));
		assertEquals(5000000000L, back.getValue("long", 0L));
		assertEquals(-1, back.getValue("long", -1));
		assertEquals("h\u00e9llo, world", back.getValue("text", (String)null));
		assertEquals("", back.getValue("empty", "x"));
		for (int i = 0; i < blobs.length; i++)
			assertArrayEquals(blobs[i], back.getValue("blob" + i, (byte[])null));
		assertNull(back.getValue("missing", (String)null));

		assertFalse(back.assign(new byte[] { 0, 0, 0, 9, 0 }));
		vc.setValue("bad", "not base64!");
		assertArrayEquals(new byte[0], vc.getValue("bad", (byte[])null));
	}

	@Test
	public void mergeKeepsWhatWasChangedHere() {
		ValuesCollection stored = new ValuesCollection();
		stored.setValue("a", "stored");
		stored.setValue("b", "stored");
		stored.setValue("c", "stored");

		ValuesCollection mine = new ValuesCollection();
		mine.assign(stored.serialize());
		mine.setValue("a", "mine");
		mine.remove("b");
		stored.setValue("c", "newer");
		stored.setValue("d", "added");

		mine.merge(stored);
		assertEquals("mine", mine.getValue("a", (String)null));
		assertNull(mine.getValue("b", (String)null));
		assertEquals("newer", mine.getValue("c", (String)null));
		assertEquals("added", mine.getValue("d", (String)null));
	}
}
