/*
 * Looks up a remote CAD server over RMI, asks it to log a message and translate a CATIA job
 * described by an XML list file, then prints the count it returns. A separate helper builds such a
 * list file from maps of input file, output directory and optional output name, with one child
 * element per map under one root, written as UTF-8.
 */
package soldario.trans;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * This example sends a CATIA translate request to the integrated CAD server.
 */
public class TestClient {
	public TestClient()
	{
	}

	public static void main(String[] args) {
		try {
			// The first argument, if given, replaces the registry URL, and the second replaces the
			// list path.
			String url = args.length > 0 ? args[0] : "rmi://203.0.113.10:3099/IntegratedCADServer";
			IntegratedCadInterface server = (IntegratedCadInterface)Naming.lookup(url);
			String cadtype = "CATIA";
			String lists = args.length > 1 ? args[1] : "d:\\TranslateTestDir\\gltranslator.xml";
			server.write("CATIA Translate request..");
			// Any lookup or remote failure skips to the catch, which only prints the stack trace.
			int cnt = server.translate(cadtype, lists);
			System.out.println("cnt : " +cnt);
			System.out.println("complete");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static File createXML(ArrayList cadlist, File xmlFile) throws Exception{
		// A null list or null file skips all work and returns null rather than throwing.
		if(cadlist != null && xmlFile != null){
			try{

				ParsedXML cadlistTag = new ParsedXML(ParsedXML.TAG);
				cadlistTag.setName("catdrawingtohpgllist");

				for(int i=0 ; i < cadlist.size() ; i++){
					ParsedXML cadhpgl = new ParsedXML(ParsedXML.TAG);
					cadhpgl.setName("catdrawingtohpgl");
					Map map = (Map)cadlist.get(i);
					String inFile = (String)map.get("file");
					String outDir = (String)map.get("dir");
					String outFile = (String)map.get("ofile");

					Hashtable attributeTable = new Hashtable();
					attributeTable.put("inputfilename",inFile);
					attributeTable.put("outputpath",outDir);
					// With no "ofile" key, the output-file attribute is left out entirely.
					if(outFile != null){
						attributeTable.put("outputfilename", outFile);
					}

					cadhpgl.setAttributes(attributeTable);

					cadlistTag.addNode(cadhpgl);
				}

				String response = cadlistTag.getXmlString();
				FileOutputStream fileoutputstream = new FileOutputStream(xmlFile);
				fileoutputstream.write(response.getBytes("UTF-8"));
				fileoutputstream.flush();
				fileoutputstream.close();
				return xmlFile;
			}catch(Exception ex){
				ex.printStackTrace();
				StringBuffer exMessage = new StringBuffer();
				exMessage.append("ApprovalEO.createXML : ").append(ex.getMessage());
				// The caller receives only the prefixed message text, not the original exception
				// type.
				throw new Exception(exMessage.toString());
			}

		}


		return null;
	}
}
