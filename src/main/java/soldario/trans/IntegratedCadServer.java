/*
 * Runs an RMI service that converts CAD files by launching external translator programs, each
 * driven by an XML list of files. main passes the properties file named in its first argument to
 * the constructor, which must finish before the static IP and port are read for binding. translate
 * either hands the caller's XML straight to one translator or, for "ANY", parses it, sorts entries
 * by file extension, writes a temporary list per CAD type and runs each translator on its own
 * list. A translator run counts as successful only when it prints a "Translation Completed" line
 * on standard output.
 */
package soldario.trans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegratedCadServer extends UnicastRemoteObject implements IntegratedCadInterface
{
	private static final Logger	logger	= Logger.getLogger(IntegratedCadServer.class);
	private Properties			properties	= null;
	/**
	 * Static, but filled by each constructor call from translator.server.ip and
	 * translator.server.port; main reads them only after constructing the server.
	 */
	private static String		serverIp	= null;
	private static String		serverPort	= null;
	
	/**
	 * Any failure while loading properties, such as a missing file, is rethrown as a
	 * RemoteException with the original exception as cause, so construction stops before the IP
	 * and port are set.
	 */
	protected IntegratedCadServer(String propertyName) throws RemoteException
	{
		super();
		try
		{
			loadProperties(propertyName);
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage(), e);
		}
		setLogPattern(logger, "./log/IntegratedCadServer.log");
		serverIp = getProperty("translator.server.ip");
		serverPort = getProperty("translator.server.port");
	}
	
	/**
	 * Loads the server settings from the given properties file.
	 */
	private void loadProperties(String propertyFileName) throws Exception
	{
		File propertyFile = new File(propertyFileName);
		FileInputStream iniStream = null;
		try
		{
			iniStream = new FileInputStream(propertyFile);
			properties = new Properties();
			properties.load(iniStream);
		}
		catch (FileNotFoundException fnfex)
		{
			throw new Exception(fnfex.toString());
		}
		catch (IOException ioEx)
		{
			throw new Exception(ioEx.toString());
		}
		finally
		{
			if (iniStream != null)
			{
				iniStream.close();
			}
		}
	}
	
	/**
	 * Attaches a daily-rolling file appender that writes level, timestamp and message; each day
	 * the file rolls over to a name ending in .yyyy-MM-dd.
	 */
	public void setLogPattern(Logger logger, String fileName)
	{
		String pattern = "[%-5p] %d - %m%n";
		PatternLayout layout = new PatternLayout(pattern);
		String datePattern = ".yyyy-MM-dd";
		DailyRollingFileAppender appender = null;
		try
		{
			appender = new DailyRollingFileAppender(layout, fileName, datePattern);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		logger.addAppender(appender);
	}
	
	/**
	 * getting properties
	 */
	public String getProperty(String key)
	{
		// Returns null for an absent key; callers join the result straight into strings, so a
		// missing key shows up as the text null in commands and file names.
		return properties.getProperty(key);
	}
	
	/**
	 * Takes the text after the last dot and upper-cases it, so "part.CATPart" gives "CATPART"; a
	 * name without a dot gives the whole name, because lastIndexOf returns -1 and substring(0)
	 * keeps everything.
	 */
	public String getExtension(String originFileName) throws Exception
	{
		int dotPosition = originFileName.lastIndexOf(".");
		String ext = originFileName.substring(dotPosition + 1);
		return ext.toUpperCase();
	}
	
	/**
	 * Serializes the DOM with a default identity transformer into a UTF-8 file and returns false
	 * instead of throwing on any failure; closing again in finally has no effect when the writer
	 * is already closed.
	 */
	public boolean saveXMLDocument(String fileName, Document doc)
	{
		boolean savedWell = false;
		FileWriter out = null;
		Transformer transformer = null;
		
		try
		{
			out = new FileWriter(fileName, StandardCharsets.UTF_8);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
			
			out.flush();
			out.close();
			savedWell = true;
			System.out.println(fileName + " is saved succesfully");
		}
		catch (Exception e)
		{
			savedWell = false;
			System.out.println("Error transform: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException ioe)
			{
			}
		}
		return savedWell;
	}
	
	/**
	 * Returns false without writing anything for an empty list, which translate relies on to skip
	 * a translator that has no files. Each node must carry outputpath, inputfilename and
	 * outputfilename attributes; if one is missing, getNamedItem returns null and the call throws.
	 */
	public boolean writeXML(String xmlFilePath, ArrayList<Node> fileList) throws Exception
	{
		if (fileList.size() <= 0)
		{
			return false;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		
		// Root
		Element rootElement = doc.createElement("filelist");
		doc.appendChild(rootElement);
		
		for (int i =  0; i < fileList.size(); i++)
		{
			Node node = fileList.get(i);
			
			NamedNodeMap nodeMap = node.getAttributes();
			String outputpath = nodeMap.getNamedItem("outputpath").getNodeValue();
			String inputFileName = nodeMap.getNamedItem("inputfilename").getNodeValue();
			String outputfilename = nodeMap.getNamedItem("outputfilename").getNodeValue();
			// File
			Element file = doc.createElement("file");
			file.setAttribute("outputpath", outputpath);
			file.setAttribute("inputfilename", inputFileName);
			file.setAttribute("outputfilename", outputfilename);
			
			rootElement.appendChild(file);
		}// end of for
		
		return saveXMLDocument(xmlFilePath, doc);
	}
	
	/**
	 * Maps a DOM node type code to a readable label; codes without a case, such as
	 * Node.DOCUMENT_NODE, yield "Unidentified".
	 */
	static String nodeType(short type)
	{
		switch (type)
		{
			case Node.ATTRIBUTE_NODE:
				return "Attribute";

			case Node.CDATA_SECTION_NODE:
				return "CDATA Section";

			case Node.COMMENT_NODE:
				return "Comment";

			case Node.PROCESSING_INSTRUCTION_NODE:
				return "Processing instruction";

			case Node.ELEMENT_NODE:
				return "Element";

			case Node.ENTITY_NODE:
				return "Entity";

			case Node.TEXT_NODE:
				return "Text";

			case Node.DOCUMENT_TYPE_NODE:
				return "Document type";

			case Node.ENTITY_REFERENCE_NODE:
				return "Entity reference";

			case Node.NOTATION_NODE:
				return "Notation";

			default:
				return "Unidentified";
		}
	}
	
	/**
	 * Joins the temp directory directly to the type, so the property must end with a separator:
	 * "/tmp/" and AUTOCAD give /tmp/AUTOCAD_<random uuid>.xml. The random UUID keeps concurrent
	 * ANY requests from sharing a file.
	 */
	private String getUUIDXMLFilenameString(String cadType)
	{
		String tempDir = getProperty("translator.temppath");
		
		UUID uid = UUID.randomUUID();
		
		return tempDir + cadType + "_" + uid.toString() + ".xml";
	}
	
	/**
	 * Splits the program string on whitespace into argv entries and appends the argument as a
	 * single last entry, so spaces in the XML path do not split it: "conv.exe -q" and "my
	 * list.xml" give [conv.exe, -q, my list.xml].
	 */
	private String[] buildCommand(String program, String argument)
	{
		StringTokenizer st = new StringTokenizer(program);
		String[] cmd = new String[st.countTokens() + 1];
		for (int i = 0; st.hasMoreTokens(); i++)
		{
			cmd[i] = st.nextToken();
		}
		cmd[cmd.length - 1] = argument;
		return cmd;
	}
	
	/**
	 * <br>
	 * Method name : translate <br>
	 * Description : translates the files listed in the xml by CAD type.
	 * For "ANY", the files are split by extension into temporary AutoCAD and CATIA lists. <br>
	 * @param cadType "CATIA", "AUTOCAD" or "ANY"
	 * @param xmlPathName xml file listing the files to translate
	 * @return always 1
	 * @exception RemoteException <br>
	 */
	@Override
	public int translate(String cadType, String xmlPathName) throws RemoteException
	{
		System.out.println("==========================");
		System.out.println("CAD Type : " + cadType);
		System.out.println("xmlPathName : " + xmlPathName);
		System.out.println("==========================");
		
		// Every exception, including one from a null cadType or a parse error, is only printed,
		// and an unmatched cadType does nothing, so the caller receives 1 in every case.
		try
		{
			if (cadType.equals("CATIA"))
			{
				translateCatia(xmlPathName);
			}
			else if (cadType.equals("AUTOCAD"))
			{
				translateAutoCADToPLT(xmlPathName);
			}
			else if (cadType.equals("ANY"))
			{
				ArrayList<Node> CATIAFileList = new ArrayList<Node>();
				ArrayList<Node> AUTOCADFileList = new ArrayList<Node>();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(xmlPathName);
				
				Node nd = doc.getDocumentElement();
				NodeList ndlist = nd.getChildNodes();
				// Only direct children of the root are examined; whitespace text and comments
				// between them fail the ELEMENT_NODE test.
				for (int i = 0; i < ndlist.getLength(); i++)
				{
					Node node = ndlist.item(i);
					short type = node.getNodeType();
					
					if (type == Node.ELEMENT_NODE)
					{
						NamedNodeMap nodeMap = node.getAttributes();
						
						String inputFileName = nodeMap.getNamedItem("inputfilename").getNodeValue();
						String extension = getExtension(inputFileName);
						
						if (extension.equals("DWG"))
						{
							AUTOCADFileList.add(node);
						}
						else if (extension.equals("CATPART") || extension.equals("MODEL") || extension.equals("CATDRAWING"))
						{
							// Entries whose extension fits neither group, for example PDF, are
							// left out of both lists.
							CATIAFileList.add(node);
						}
					}
				}

				// AutoCAD files are translated before CATIA files. A temporary list is deleted
				// only after its translator returns, and its translator is not run when writeXML
				// returns false, as it does for an empty group.
				String autoCADXMLPath = getUUIDXMLFilenameString("AUTOCAD");
				boolean result = writeXML(autoCADXMLPath, AUTOCADFileList);
				if (result)
				{
					translateAutoCADToPLT(autoCADXMLPath);
					File f = new File(autoCADXMLPath);
					f.delete();
				}
				
				String catiaXMLPath = getUUIDXMLFilenameString("CATIA");
				result = writeXML(catiaXMLPath, CATIAFileList);
				if (result)
				{
					translateCatia(catiaXMLPath);
					File f = new File(catiaXMLPath);
					f.delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * <br>
	 * Method name : translateAutoCADToPLT <br>
	 * Description : autocad 파일을 PLT 파일로 변환 <br>
	 * @param xmlFilePath autocad xml 파일
	 * @return  0: 변환실패, 1:변환성공<br>
	 * @exception RemoteException <br>
	 */
	public int translateAutoCADToPLT(String xmlFilePath) throws RemoteException
	{
		// This text is only printed and logged; the process itself starts from buildCommand's
		// token array.
		String command = "";
		command += getProperty("autocad.translator.path");
		command += getProperty("autocad.translator.name");
		command += " ";
		command += xmlFilePath;

		int executeFlag = 0;
		
		try
		{
			System.out.println(command);
			// Standard error is discarded so the translator cannot block on a full error pipe, and
			// standard input is closed at once so the program sees end of input.
			Process jtProc = new ProcessBuilder(buildCommand(getProperty("autocad.translator.path") + getProperty("autocad.translator.name"), xmlFilePath)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			jtProc.getOutputStream().close();

			InputStream inStr = jtProc.getInputStream();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(inStr));

			String str;
			// Reads standard output until the process closes it. The flag becomes 1 once any line,
			// trimmed, equals "Translation Completed", and stays 1 whatever follows.
			while ((str = bReader.readLine()) != null)
			{
				System.out.println(str);

				if (str != null && str.trim().equals("Translation Completed"))
				{
					executeFlag = 1;
				}
			}
			bReader.close();
		}
		catch (IOException e)
		{
			System.out.println(command + " 실행시키는 도중 에러 발생\n" + e.toString());
			logger.error(command + " 실행시키는 도중 에러 발생");
			logger.error(e.toString(), e);
		}
		
		return executeFlag;
	}
	
	/**
	 * <br>
	 * Method name : translateCatia <br>
	 * Description : catia 파일을 JT 파일로 변환 <br>
	 * @param xmlPathName catia xml 파일
	 * @return  0: 변환실패, 1:변환성공<br>
	 * @exception RemoteException <br>
	 */
	public int translateCatia(String xmlPathName) throws RemoteException
	{
		String command = "";
		command += getProperty("catia.translator.path");
		command += getProperty("catia.translator.name");
		command += " ";
		command += xmlPathName;

		int executeFlag = 0;

		try
		{
			System.out.println(command);
			// Started the same way as the AutoCAD translator: stderr discarded, stdin closed,
			// stdout scanned for "Translation Completed".
			Process jtProc = new ProcessBuilder(buildCommand(getProperty("catia.translator.path") + getProperty("catia.translator.name"), xmlPathName)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			jtProc.getOutputStream().close();
			System.out.println("command execute..");
			InputStream inStr = jtProc.getInputStream();
			System.out.println("getInputStream()");
			BufferedReader bReader = new BufferedReader(new InputStreamReader(inStr));
			System.out.println("executeFlag : " + executeFlag);
			String str;
			while ((str = bReader.readLine()) != null)
			{
				System.out.println("1");
				System.out.println(str);
				if (str != null)
				{
					System.out.println("str : " + str);
					if (str.trim().equals("Translation Completed"))
					{
						executeFlag = 1;
					}
				}
			}
			bReader.close();
			// Waits for the process to exit after its output ends, so this call returns only once
			// the translator has terminated; an interrupt during the wait is logged and keeps the
			// flag as read so far.
			jtProc.waitFor();
			System.out.println("end of while()");
		}
		catch (IOException e)
		{
			System.out.println(command + " 실행시키는 도중 에러 발생\n" + e.toString());
			logger.error(command + " 실행시키는 도중 에러 발생");
			logger.error(e.toString(), e);
		}
		catch (InterruptedException ie)
		{
			System.out.println("Process 종료 대기중 에러 발생\n" + ie.toString());
			logger.error(command + " Process 종료 대기중 에러 발생");
			logger.error(ie.toString(), ie);
		}
		return executeFlag;
	}
	
	@Override
	public void write(String text)
	{
		System.out.println("[RMI-Server] : " + text);	
	}
	
	public static void main(String[] arg)
	{
		System.out.println("server start()");
		if(arg == null || arg.length < 1)
		{
			return;
		}
		
		RMISecurityManager sm = new RMISecurityManager();
		System.setSecurityManager(sm);
		try
		{
			IntegratedCadServer server = new IntegratedCadServer(arg[0]);
			System.out.println("serverIp : " + serverIp);
			System.out.println("bind : //" + serverIp + ":"+ serverPort + "/IntegratedCADServer");
			// Binds under //ip:port/IntegratedCADServer; bind throws if that name is already
			// bound, and the catch below then only prints the error.
			Naming.bind("//" + serverIp + ":"+ serverPort + "/IntegratedCADServer", server);
			System.out.println("IntegratedCADServer bound in registry");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("IntegratedCADServer error:" + e.getMessage());	
		}
	}
	
	/**
	 * Returns defaultValue only for null; any other object, an empty string included, comes back
	 * as its toString().
	 */
	public static String checkNull(Object o, String defaultValue)
	{
		if (o == null)
		{
			return defaultValue;
		}
		else
		{
			return o.toString();
		}
	}
}
