/*
 * Checks `TestClient.createXML`, which turns maps with the keys `file`, `dir` and optional `ofile`
 * into a list of `catdrawingtohpgl` elements. It also checks `TestClient.main` by sending such a
 * list to the server that `IntegratedCadServerTest` starts in this JVM. The server's folder and
 * the shared `printed` buffer are reused.
 */
package soldario.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TestClientTest
{
	/**
	 * A null `ofile` leaves the key out of the map instead of storing null.
	 */
	private static Map<String, String> drawing(String file, String dir, String ofile)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("file", file);
		map.put("dir", dir);
		if (ofile != null)
		{
			map.put("ofile", ofile);
		}
		return map;
	}
	
	@Test
	public void mainSendsTheListToTheServer() throws Exception
	{
		// Does nothing if another test class has already started the server in this JVM.
		IntegratedCadServerTest.startServer();
		File dir = IntegratedCadServerTest.dir;
		File input = new File(dir, "client.CATDrawing");
		input.createNewFile();
		ArrayList<Map<String, String>> cadlist = new ArrayList<Map<String, String>>();
		cadlist.add(drawing(input.getPath(), dir.getPath(), "client.plt"));
		File list = TestClient.createXML(cadlist, new File(dir, "client.xml"));
		
		TestClient.main(new String[] { IntegratedCadServerTest.url, list.getPath() });
		assertTrue(new File(dir, "client.plt").exists());
		String printed = IntegratedCadServerTest.printed.toString();
		// The client runs in this JVM, so its count line and `complete` land in the same buffer,
		// one right after the other.
		assertTrue(printed.contains("cnt : 1" + System.lineSeparator() + "complete"));
	}
	
	@Test
	public void createXMLWritesOneElementPerMap() throws Exception
	{
		File xmlFile = File.createTempFile("cadlist", ".xml");
		ArrayList<Map<String, String>> cadlist = new ArrayList<Map<String, String>>();
		// The `&` checks that attribute text survives a write and a parse unchanged.
		cadlist.add(drawing("a & b.CATDrawing", "/out", "a.plt"));
		cadlist.add(drawing("c.CATDrawing", "/out", null));
		assertEquals(xmlFile, TestClient.createXML(cadlist, xmlFile));
		
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement();
		assertEquals("catdrawingtohpgllist", root.getTagName());
		NodeList elements = root.getElementsByTagName("catdrawingtohpgl");
		assertEquals(2, elements.getLength());
		Element first = (Element) elements.item(0);
		Element second = (Element) elements.item(1);
		assertEquals("a & b.CATDrawing", first.getAttribute("inputfilename"));
		assertEquals("/out", first.getAttribute("outputpath"));
		assertEquals("a.plt", first.getAttribute("outputfilename"));
		assertEquals("c.CATDrawing", second.getAttribute("inputfilename"));
		// A map without `ofile` gives an element without `outputfilename`.
		assertFalse(second.hasAttribute("outputfilename"));
		xmlFile.delete();
	}
	
	@Test
	public void createXMLRejectsMissingArgumentsAndFiles() throws Exception
	{
		// A null list returns null without creating the file.
		assertNull(TestClient.createXML(null, new File("unused.xml")));
		assertFalse(new File("unused.xml").exists());
		ArrayList<Map<String, String>> cadlist = new ArrayList<Map<String, String>>();
		cadlist.add(drawing(null, "/out", "a.plt"));
		try
		{
			TestClient.createXML(cadlist, new File("unused.xml"));
			// `AssertionError` is an `Error`, not an `Exception`, so the catch below cannot
			// swallow it. The test fails if no exception is thrown.
			throw new AssertionError("no exception");
		}
		catch (Exception e)
		{
			// The message has to begin with `ApprovalEO.createXML`, as thrown for a map whose
			// `file` is null.
			assertTrue(e.getMessage(), e.getMessage().startsWith("ApprovalEO.createXML"));
		}
	}
}
