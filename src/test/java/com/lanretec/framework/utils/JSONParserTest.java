package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	@Test
	public void textParsesAndSerialisesBack() {
		JSONParser.JSONObject o = (JSONParser.JSONObject)JSONParser.parse(
				"{\"stages\" : \"A:x|B:y|\", \"end_time\":1700000000000,\"list\":[1, -2.5e1,true,null,\"q\\\"\\u00e9\\n\"],\"in\":{}}");
		assertEquals("A:x|B:y|", o.getString("stages"));
		assertEquals(1700000000000L, o.getLong("end_time", 0L));
		JSONParser.JSONArray list = o.getArray("list");
		assertEquals(5, list.itemCount());
		assertEquals(1, ((JSONParser.JSONNumber)list.item(0)).getInt());
		assertEquals(-25f, ((JSONParser.JSONNumber)list.item(1)).getFloat(), 0f);
		assertTrue(((JSONParser.JSONBool)list.item(2)).getBool());
		assertSame(JSONParser.Null, list.item(3));
		assertEquals("q\"\u00e9\n", ((JSONParser.JSONString)list.item(4)).getStr());
		assertEquals(0, o.getObject("in").fieldCount());

		// what toString writes parses back to the same values, control characters included
		o.put("ctl", "a\u000b\u001fb\t");
		JSONParser.JSONObject back = (JSONParser.JSONObject)JSONParser.parse(o.toString());
		assertEquals("a\u000b\u001fb\t", back.getString("ctl"));
		assertEquals("q\"\u00e9\n", ((JSONParser.JSONString)back.getArray("list").item(4)).getStr());
		assertEquals(1700000000000L, back.getLong("end_time"));
		assertEquals(o.fieldCount(), back.fieldCount());

		for (String bad : new String[] { "{\"a\":}", "[1,2", "{\"a\" 1}", "tru", " [1]" })
			assertSame(bad, JSONParser.Null, JSONParser.parse(bad));
	}

	@Test
	public void binaryFormReadsBack() throws Exception {
		JSONParser.JSONArray a = (JSONParser.JSONArray)JSONParser.parse("[{\"k\":\"v\",\"n\":7,\"b\":false,\"z\":null},[],\"s\",3.5]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		a.serialize(new DataOutputStream(out));
		JSONParser.JSONArray back = (JSONParser.JSONArray)JSONParser.deserialize(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(4, back.itemCount());
		JSONParser.JSONObject o = (JSONParser.JSONObject)back.item(0);
		assertEquals("v", o.getString("k"));
		assertEquals(7, o.getInt("n"));
		assertFalse(o.getBool("b", true));
		assertSame(JSONParser.Null, o.fieldValue("z"));
		assertEquals(0, ((JSONParser.JSONArray)back.item(1)).itemCount());
		assertEquals("s", ((JSONParser.JSONString)back.item(2)).getStr());
		assertEquals(3.5f, ((JSONParser.JSONNumber)back.item(3)).getFloat(), 0f);
	}
}
