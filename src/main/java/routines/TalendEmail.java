package routines;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

public class TalendEmail {
	
	
	
	/**
	 * A missing path gives false, and any exception is printed and also reported as false.
	 */
	public static boolean isFileExists(String filePath) {
		try {
			boolean isExists = false;
			File file = new File(filePath);
			isExists = file.exists();
			return isExists;
			
		}catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	
	public static String getFileName(String filePath) {
		 try {
			 String fileName = "";
			 File file = new File(filePath);
			 fileName = file.getName();
			 return fileName;
		 }catch (Exception e) {
		        e.printStackTrace();
		        return "";
		    }
	 }
	
	
	/**
	 * Returns 0 both for a missing file, which File.length reports as 0, and when an exception is
	 * caught.
	 */
	public static long getSize(String filePath) {
		try {
	    	File file = new File(filePath);
	        long fileSize = file.length();
	        return fileSize;
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	    return 0;
	}
	
	
	/**
	 * Returns the whole file as one Base64 string, or an empty string when reading fails.
	 */
	public static String getContent(String filePath) {
		try {
			File file = new File(filePath);
	        FileInputStream fileInputStream = null;
	        byte[] fileContent = new byte[(int) file.length()];
	        fileInputStream = new FileInputStream(file);
	        fileInputStream.read(fileContent);
	        fileInputStream.close();
	        String base64 = Base64.getEncoder().encodeToString(fileContent);
	        return base64;
		}catch (Exception e) {
			 e.printStackTrace();
		}
		return "";
        
	}
}
