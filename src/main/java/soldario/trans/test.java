package soldario.trans;

public class test {
	public static void main(String[] args){
		try{
			System.out.println("start");
			String temp[] = new String[2];
			temp[0] = "C:\\SharingTranslator\\CATIA\\CATIAV5DataTranslator.exe";
			temp[1] = "d:\\TranslateTestDir\\catiav5translator.xml";
			// exec returns once the process starts, so "end" prints without waiting for the
			// translator.
			Runtime.getRuntime().exec(temp);
			System.out.println("end");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
