/*
 * Runs the RMI server once per JVM in a temporary folder and checks its translations end to end.
 * `startServer` asks the OS for a free port and starts a registry on it inside this JVM. It copies
 * the working directory's `IntegratedCadServer.properties` with that port and the `stubs/`
 * translator path, then starts `main` and looks the server up. Tests build filelists with `list`,
 * call `translate`, and read results with `output`. All of these share `dir` and the `printed`
 * buffer, so a test that looks at console text records `printed.size()` first and checks only what
 * came after.
 */
package soldario.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Starts the server once a JVM through IntegratedCadServer.main, with an in-process registry in
 * place of rmiregistry and the shipped settings moved to a free port and a temporary folder.
 */
public class IntegratedCadServerTest
{
	static File dir;
	static String url;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static IntegratedCadInterface server;
	
	@BeforeClass
	public static synchronized void startServer() throws Exception
	{
		// `url` is set only after `main` has started, so later callers return here and reuse the
		// same registry, server and folder. `TestClientTest` also calls this method.
		if (url != null)
		{
			return;
		}
		dir = Files.createTempDirectory("cadserver").toFile();
		int port;
		// Binding port 0 makes the OS pick a free port. Closing the socket releases that port for
		// the registry.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		// what the server and the client print goes to the console and to printed
		final PrintStream console = System.out;
		// Each byte goes to the real console and to `printed`. Autoflush passes `println` output
		// on at once, so the server's and client's text is in `printed` as soon as the call
		// returns.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				printed.write(b);
			}
		}, true));
		IntegratedCadServer.main(new String[] { settings(port, "stubs/").getPath() });
		// The name in the URL has to match the name `main` binds, or the lookup fails.
		url = "rmi://127.0.0.1:" + port + "/IntegratedCADServer";
		server = (IntegratedCadInterface) Naming.lookup(url);
	}
	
	/** The shipped settings with the given port, translator path and dir as temporary folder. */
	static File settings(int port, String translatorPath) throws IOException
	{
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("IntegratedCadServer.properties"))
		{
			properties.load(in);
		}
		properties.setProperty("translator.server.port", String.valueOf(port));
		properties.setProperty("translator.temppath", dir.getPath() + File.separator);
		properties.setProperty("catia.translator.path", translatorPath);
		properties.setProperty("autocad.translator.path", translatorPath);
		File file = new File(dir, translatorPath.replace('/', '_') + ".properties");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			properties.store(out, null);
		}
		return file;
	}
	
	/** A filelist of the given inputs, made in dir, each to be translated to input + ".out". */
	static String list(String name, String... inputs) throws IOException
	{
		StringBuffer xml = new StringBuffer("<filelist>");
		for (String input : inputs)
		{
			File file = new File(dir, input);
			file.createNewFile();
			xml.append("<file inputfilename=\"" + file + "\" outputpath=\"" + dir + "\" outputfilename=\"" + input + ".out\"/>");
		}
		File list = new File(dir, name);
		Files.write(list.toPath(), xml.append("</filelist>").toString().getBytes("UTF-8"));
		return list.getPath();
	}
	
	/** What the translator wrote for input, or null. */
	static String output(String input) throws IOException
	{
		File file = new File(dir, input + ".out");
		// `trim` drops the translator's trailing line break before comparing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : null;
	}
	
	/**
	 * Fails if an `AUTOCAD_*.xml` or `CATIA_*.xml` list is left in the temporary folder after an
	 * `ANY` translation.
	 */
	static void assertNoTemporaryList()
	{
		for (String name : dir.list())
		{
			assertFalse(name, name.matches("(AUTOCAD|CATIA)_.*\\.xml"));
		}
	}
	
	@Test
	public void mainStartsTheServerFromItsSettings()
	{
		assertTrue(System.getSecurityManager() instanceof RMISecurityManager);
		// `main` is expected to have created this log relative to the working directory.
		assertTrue(new File("log/IntegratedCadServer.log").exists());
	}
	
	@Test
	public void writePrintsTheClientsText() throws Exception
	{
		server.write("hello");
		assertTrue(printed.toString().contains("[RMI-Server] : hello"));
	}
	
	/**
	 * The timeout turns a translator blocked on a full output pipe into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 60000)
	public void translateCatiaList() throws Exception
	{
		assertEquals(1, server.translate("CATIA", list("catia.xml", "part.CATPart")));
		assertEquals("CATIA translation of " + new File(dir, "part.CATPart"), output("part.CATPart"));
		// long names: the translator prints more than a pipe holds before it ends
		String[] inputs = new String[200];
		for (int i = 0; i < inputs.length; i++)
		{
			// For i = 7 this gives `007` followed by 230 zeros and `.CATPart`, 241 characters. The
			// prefix keeps all 200 names distinct.
			inputs[i] = String.format("%03d%0230d.CATPart", i, 0);
		}
		assertEquals(1, server.translate("CATIA", list("long.xml", inputs)));
		assertTrue(output(inputs[199]).startsWith("CATIA "));
	}
	
	@Test
	public void translateAutocadList() throws Exception
	{
		assertEquals(1, server.translate("AUTOCAD", list("autocad.xml", "plan.dwg")));
		assertEquals("AUTOCAD translation of " + new File(dir, "plan.dwg"), output("plan.dwg"));
	}
	
	@Test
	public void translateAnySplitsTheListByExtension() throws Exception
	{
		assertEquals(1, server.translate("ANY", list("any.xml", "mixed.dwg", "mixed.CATPart", "mixed.txt")));
		assertTrue(output("mixed.dwg").startsWith("AUTOCAD "));
		assertTrue(output("mixed.CATPart").startsWith("CATIA "));
		// A `.txt` file matches neither extension, so it gets no output.
		assertNull(output("mixed.txt"));
		assertNoTemporaryList();
	}
	
	@Test
	public void translatorResults() throws Exception
	{
		String list = list("results.xml", "result.model");
		// Port 0 is only a settings value here. These instances are built directly and called
		// without RMI.
		IntegratedCadServer translators = new IntegratedCadServer(settings(0, "stubs/").getPath());
		assertEquals(1, translators.translateCatia(list));
		assertEquals(1, translators.translateAutoCADToPLT(list));
		// With a translator path that does not exist, both methods report 0 instead of 1.
		IntegratedCadServer missing = new IntegratedCadServer(settings(0, "missing/").getPath());
		assertEquals(0, missing.translateCatia(list));
		assertEquals(0, missing.translateAutoCADToPLT(list));
	}
	
	@Test
	public void failedSaveOfAListIsNotReportedAsSaved() throws Exception
	{
		IntegratedCadServer translators = new IntegratedCadServer(settings(0, "stubs/").getPath());
		int start = printed.size();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The folder `missing` does not exist in `dir`, so the save cannot succeed. The message is
		// checked with the spelling the server prints.
		assertFalse(translators.saveXMLDocument(new File(dir, "missing/list.xml").getPath(), doc));
		assertFalse(printed.toString().substring(start).contains("saved succesfully"));
	}
	
	@Test
	public void anyListWithoutCadFilesRunsNoTranslator() throws Exception
	{
		int start = printed.size();
		server.translate("ANY", list("none.xml", "notes.txt"));
		assertFalse(printed.toString().substring(start).contains("cad-translator"));
		assertNull(output("notes.txt"));
		assertNoTemporaryList();
	}
}
