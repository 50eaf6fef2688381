/*
 * Builds `ParsedXML` trees by hand and checks two things. The first is serialization: escaping,
 * the XML declaration, and writing to a stream or a writer. The second is navigation and editing:
 * name lookups, type filters, parents and deletion.
 */
package soldario.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ParsedXMLTest
{
	/**
	 * Either argument may be null. CDATA nodes get no name and tag nodes may get no content.
	 */
	private static ParsedXML node(int type, String name, String content)
	{
		ParsedXML node = new ParsedXML(type);
		node.setName(name);
		node.setContent(content);
		return node;
	}
	
	@Test
	public void writesEscapedAttributesAndTextAndKeepsCdata() throws Exception
	{
		ParsedXML root = node(ParsedXML.TAG, "drawing", null);
		root.setAttributeValue("title", "R&D \"A\" <1>");
		root.addNode(node(ParsedXML.TAG, "part", "a < b & 'c'"));
		root.addNode(node(ParsedXML.CDSECTION, null, "<raw & kept>"));
		// Attribute values escape `&`, `"`, `<` and `>`, and text also escapes `'`. Each start tag
		// has a space before `>`. CDATA content is written unchanged.
		String nodeString = "<drawing title=\"R&amp;D &quot;A&quot; &lt;1&gt;\" >"
				+ "<part >a &lt; b &amp; &apos;c&apos;</part><![CDATA[<raw & kept>]]></drawing>";
		
		// Only the full document form gets the declaration, with the encoding in single quotes.
		assertEquals("<?xml version=\"1.0\" encoding='UTF-8'?>" + nodeString, root.getXmlString());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		root.getXmlStream(stream, "UTF-8");
		assertEquals(root.getXmlString(), stream.toString("UTF-8"));
		stream.reset();
		OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
		root.getNodeStream(writer);
		// `OutputStreamWriter` buffers, so without the flush the stream could still be empty.
		writer.flush();
		assertEquals(nodeString, stream.toString("UTF-8"));
	}
	
	@Test
	public void walksAndEditsTheTree()
	{
		ParsedXML root = node(ParsedXML.TAG, "drawing", null);
		ParsedXML part = node(ParsedXML.TAG, "Part", null);
		ParsedXML cdata = node(ParsedXML.CDSECTION, null, "text");
		ParsedXML otherPart = node(ParsedXML.TAG, "part", null);
		ParsedXML sheet = node(ParsedXML.TAG, "Sheet", null);
		root.addNode(part);
		root.addNode(cdata);
		root.addNode(otherPart);
		root.addNode(sheet);
		
		// Name lookups ignore case: `SHEET` finds `Sheet`, and `PART` finds both `Part` and `part`
		// in insertion order.
		assertSame(sheet, root.getChildByName("SHEET"));
		assertNull(root.getChildByName("view"));
		assertEquals(Arrays.asList(part, otherPart), Collections.list(root.getChildrenByName("PART")));
		assertEquals(Arrays.asList(part, otherPart, sheet), Collections.list(root.elements(ParsedXML.TAG)));
		// `elements` takes a bit mask of node types. Here it matches only the CDATA node, since
		// there is no character-data child.
		assertEquals(Arrays.asList(cdata), Collections.list(root.elements(ParsedXML.CHARDATA | ParsedXML.CDSECTION)));
		assertSame(part, root.getFirstChild());
		assertSame(root, sheet.getParentNode());
		
		root.deleteChild(part);
		// With no mask every child is returned, and deleting keeps the order of the rest.
		assertEquals(Arrays.asList(cdata, otherPart, sheet), Collections.list(root.elements()));
		assertEquals(3, root.getChildCount());
		root.deleteChildren();
		assertEquals(0, root.getChildCount());
	}
}
