package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XMLParserTest {
	private static XMLParser.XMLElement parse(String xml) throws Exception {
		return new XMLParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).parseXMLElement();
	}

	@Test
	public void parsesElementsAttributesAndContent() throws Exception {
		XMLParser.XMLElement root = parse("<?xml version=\"1.0\"?><!-- a - comment --><layout id='main'>"
				+ "<item type=\"text\" w=\"12\">a &lt;b&gt; &amp; c</item><item/></layout>");
		assertEquals("layout", root.getName());
		assertEquals("main", root.getStringAttribute("ID"));
		assertEquals(2, root.countChildren());
		XMLParser.XMLElement item = root.getChild(0);
		assertEquals(12, item.getIntAttribute("W"));
		assertEquals("a <b> & c", item.getContent());
		assertEquals("", root.getChild(1).getContent());
		assertNull(parse("<a/><b/>"));
		// names with '-' and '.', an ampersand that starts no entity, and numeric references
		root = parse("<prov-response result.code=\"0\">Terms & conditions; &#233;t&#xE9;</prov-response>");
		assertEquals("prov-response", root.getName());
		assertEquals("0", root.getStringAttribute("RESULT.CODE"));
		assertEquals("Terms & conditions; \u00e9t\u00e9", root.getContent());
	}

	@Test
	public void serializedTreeReadsBack() throws Exception {
		XMLParser.XMLElement root = parse("<p k=\"v\"><c>\u05e9\u05dc\u05d5\u05dd</c><c>text</c></p>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		root.serialize(out);
		XMLParser.XMLElement back = new XMLParser(new ByteArrayInputStream(out.toByteArray())).deserializeXMLElement();
		assertEquals("p", back.getName());
		assertEquals("v", back.getStringAttribute("K"));
		assertEquals("\u05e9\u05dc\u05d5\u05dd", back.getChild(0).getContent());
		assertEquals("text", back.getChild(1).getContent());
	}

	@Test
	public void malformedInputIsRefused() throws Exception {
		for (String bad : new String[] { "<a><b></a>", "<a>", "<a x=1/>" }) {
			try {
				parse(bad);
				fail(bad);
			} catch (XMLParser.XMLException expected) {
			}
		}
	}
}
