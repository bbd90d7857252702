/*
 * Static helpers that check, name, size or Base64-encode a file given by its path. Each catches
 * its own exceptions, prints the stack trace and returns false, an empty string or zero instead of
 * throwing.
 */
package routines;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

public class TalendEmail {
	
	
	
	public static boolean isFileExists(String filePath) {
		try {
			File file = new File(filePath);
			return file.exists();
			
		}catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	
	public static String getFileName(String filePath) {
		 try {
			 File file = new File(filePath);
			 return file.getName();
		 }catch (Exception e) {
		        e.printStackTrace();
		        return "";
		    }
	 }
	
	
	public static long getSize(String filePath) {
		try {
	    	File file = new File(filePath);
	        return file.length();
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	    return 0;
	}
	
	
	public static String getContent(String filePath) {
		try {
			File file = new File(filePath);
	        byte[] fileContent = new byte[(int) file.length()];
	        FileInputStream fileInputStream = new FileInputStream(file);
	        fileInputStream.read(fileContent);
	        fileInputStream.close();
	        // The whole array is encoded, four characters per three bytes with padding, so a
	        // 5-byte file gives 8 characters.
	        return Base64.getEncoder().encodeToString(fileContent);
		}catch (Exception e) {
			 e.printStackTrace();
		}
		return "";
        
	}
}
