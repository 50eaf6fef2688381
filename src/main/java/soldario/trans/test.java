/*
 * Starts an external translator executable with a fixed XML job file as its only argument, and
 * does not wait for it to finish.
 */
package soldario.trans;

public class test {
	public static void main(String[] args){
		try{
			System.out.println("start");
			String command[] = new String[2];
			command[0] = "C:\\SharingTranslator\\CATIA\\CATIAV5DataTranslator.exe";
			command[1] = "d:\\TranslateTestDir\\catiav5translator.xml";
			Runtime.getRuntime().exec(command);
			System.out.println("end");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
