/*
 * Uploads one local file, read whole into memory when an instance is built, either to a file share
 * with shared key signing or to a SharePoint folder with a bearer token. For the share,
 * getSharedKey and getSharedKeyPutRange fill the string-to-sign templates from the instance fields
 * and sign them with calcHmacSha256. callCreateFile then creates the file at its final size, and
 * callPutRange writes the bytes, each taking its matching key. Both requests send the date fixed
 * at construction, so the signed strings and the headers carry the same date. The SharePoint
 * constructor fills the fields callUploadSharepoint reads and leaves the share fields empty.
 */
package routines;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TalendUtils {
	// String-to-sign templates for the shared key authorization of the file requests
	public StringBuilder strCreateFile = new StringBuilder().append("PUT\n\n\n\n\ntext/plain; charset=utf-8\n\n\n\n\n\n\nx-ms-content-length:{2}\nx-ms-date:{0}\nx-ms-type:file\nx-ms-version:2018-03-28\n{3}/{1}");
	/**
	 * Placeholders: {0} date, {1} encoded file name, {2} inclusive last byte offset, {3} content length,
	 * {4} repository. The version and every header named here must match what callPutRange sends,
	 * or the signature will not verify.
	 */
	public StringBuilder strPutRange = new StringBuilder().append("PUT\n\n\n{3}\n\napplication/xml\n\n\n\n\n\n\nx-ms-date:{0}\nx-ms-range:bytes=0-{2}\nx-ms-version:2017-07-29\nx-ms-write:Update\n{4}/{1}\ncomp:range");
	
	
	/**
	 * Used both as the x-ms-date header and inside the strings to sign, which must hold identical
	 * text.
	 */
	public String dateModification = "";
	/**
	 * Byte length of the file at construction; it becomes the created file's size, the
	 * Content-Length and the last range offset fileSize - 1.
	 */
	public long fileSize = 0;
	public byte[] fileContent = null;
	public String fileName = "";
	/**
	 * Fills the last placeholder of each template, so it forms the start of the signed resource
	 * path before the slash and file name.
	 */
	public String azureRepository = "";
	/**
	 * Spliced into the request URLs right after the fixed host text; it is not part of either
	 * signed string.
	 */
	public String azureRepositoryURL = "";
	public String sharePointpostURL = "";
	public String sharepointFolder = "";
	public String sharepointToken = "";
	/**
	 * Base64 account key, decoded into the HMAC key each time a shared key is computed.
	 */
	public String signature = "";
	
	
	/**
	 * sPath and sFileName are joined as-is, so sPath needs its trailing separator. ssignature must
	 * be Base64, because it is decoded before signing. If reading fails, the error is printed and
	 * rethrown as a RuntimeException.
	 */
	public TalendUtils(String sPath, String sFileName, String sAzureRepository, String sAzureRepositoryURL, String ssignature)
	{
		
		
		// Captured before the file is read and not refreshed by any method here, so one instance
		// signs and sends the same timestamp on every call.
		dateModification = toUTCString(new Date());
		
		System.out.println ("sPath + sFile : " + sPath + sFileName);
		File file = new File(sPath + sFileName);
		FileInputStream fileInputStream = null;
		this.fileContent = new byte[(int) file.length()];
		this.fileSize = file.length();
		this.fileName = sFileName;
		this.azureRepository = sAzureRepository;
		this.azureRepositoryURL = sAzureRepositoryURL;
		this.signature = ssignature;
		
		try 
		{
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(this.fileContent);
			fileInputStream.close();
			
			
			System.out.println ("TalendUtils -- this.fileContent : "  + this.fileContent);
			System.out.println ("TalendUtils -- this.fileSize : "  + this.fileSize);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException("TalendUtils -- Failed to read " + sPath + sFileName, e);
		}
	}
	
	
	//share point
	public TalendUtils(String sPath, String sFileName, String sharePointpostURL, String sharepointFolder, String sharepointToken, boolean isSharepoint)
	{
		
		
		// isSharepoint is never read; it makes this signature differ from the five-String share
		// constructor. The share fields keep their empty defaults.
		dateModification = toUTCString(new Date());
		System.out.println ("sPath + sFile : " + sPath + sFileName);
		File file = new File(sPath + sFileName);
		FileInputStream fileInputStream = null;
		this.fileContent = new byte[(int) file.length()];
		this.fileSize = file.length();
		this.fileName = sFileName;
		this.sharePointpostURL =  sharePointpostURL;
		this.sharepointFolder = sharepointFolder;
		this.sharepointToken = sharepointToken;
		
		
		
		try 
		{
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(this.fileContent);
			fileInputStream.close();
			
			
			System.out.println ("TalendUtils -- this.fileContent : "  + this.fileContent);
			System.out.println ("TalendUtils -- this.fileSize : "  + this.fileSize);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException("TalendUtils -- Failed to read " + sPath + sFileName, e);
		}
	}
	
	
	
	/**
	 * Decodes the bytes read at construction as UTF-8; malformed sequences become the replacement
	 * character rather than failing.
	 */
	public String getContentString() {
		return new String (this.fileContent, StandardCharsets.UTF_8);
	}
	
	public String toUTCString(Date date)
	{
		// The English locale keeps day and month abbreviations English whatever the default locale
		// is. The pattern has no zone letter, so " GMT" is appended after formatting in GMT. A new
		// formatter per call means none is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date)+" GMT";
	}
	
	
	public String getSharedKey()
	{
		

		// Placeholders are filled from {0} to {3}; encodePath quotes braces, so the encoded name
		// cannot be hit by a later replace. For a 120-byte file {2} becomes 120, matching the
		// x-ms-content-length that callCreateFile sends.
		byte[] hmacSha256 = calcHmacSha256(
                Base64.getDecoder().decode(this.signature),
				strCreateFile.toString().replace("{0}",this.dateModification).replace("{1}", encodePath(this.fileName)).replace("{2}", String.valueOf(this.fileSize)).replace("{3}",this.azureRepository).getBytes(StandardCharsets.UTF_8));  
        // HMAC-SHA256 gives 32 bytes, so the key is always 44 Base64 characters.
        String base64HmacSha256 = Base64.getEncoder().encodeToString(hmacSha256);
        
        System.out.println ("getSharedKey -- this.dateModification : "  + this.dateModification);
        System.out.println ("getSharedKey -- Shared key Create File : "  + base64HmacSha256);
        
        
        
        return base64HmacSha256;
	}
	
	
	public String getSharedKeyPutRange()
	{
	
		// For a 120-byte file {2} becomes 119 and {3} becomes 120, giving the same bytes=0-119 and
		// Content-Length that callPutRange sends.
		byte[] hmacSha256 = calcHmacSha256(
				Base64.getDecoder().decode(this.signature),
                strPutRange.toString().replace("{0}",this.dateModification).replace("{1}", encodePath(this.fileName)).replace("{2}", String.valueOf(this.fileSize - 1)).replace("{3}", String.valueOf(this.fileSize)).replace("{4}",this.azureRepository).getBytes(StandardCharsets.UTF_8));  
		
        String base64HmacSha256 = Base64.getEncoder().encodeToString(hmacSha256);
        
        System.out.println ("getSharedKeyPutRange -- Shared key Put Range : "  + base64HmacSha256);
        
        return base64HmacSha256;
	}
	
	public void callCreateFile(String sSharedKey) throws Exception
	{
			HttpURLConnection connection = null;
		
			System.out.println ("callCreateFile -- this.dateModification : "  + this.dateModification);
			try
		    {
				
				// The key passed in must come from getSharedKey on this instance, since it covers
				// this date, name and size. azureRepositoryURL follows the fixed host text
				// directly, so it must supply the rest of the address before the slash.
				URL url = new URL("https://examplefs.file.core.example{1}/{0}".replace("{0}", encodePath(this.fileName)).replace("{1}", this.azureRepositoryURL));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("PUT");
				// Content-Type, x-ms-content-length, x-ms-date, x-ms-type and x-ms-version must
				// match strCreateFile exactly; x-ms-content-length sets the file's full size while
				// this request carries no body.
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");  
				connection.setRequestProperty("Content-Length", "0"); 
				connection.setRequestProperty("x-ms-date", this.dateModification);
				connection.setRequestProperty("x-ms-version", "2018-03-28");
				connection.setRequestProperty("x-ms-content-length", String.valueOf(this.fileSize));
				// The account name after SharedKey is fixed and must be the account the decoded
				// key belongs to.
				connection.setRequestProperty("Authorization", "SharedKey examplefs:" + sSharedKey); 
				connection.setRequestProperty("x-ms-type", "file");
				
				
			    connection.setUseCaches(false);
			    // Opening the output stream and closing it without writing sends the PUT with an
			    // empty body.
			    connection.setDoOutput(true);

			    //Send request
			    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
			    wr.close();

			    //Get Response  
			    InputStream is = connection.getInputStream();
			    // getInputStream completes the exchange and throws IOException for a 4xx or 5xx
			    // status, so a rejected signature surfaces through the catch below.
			    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			    String line;
			    StringBuilder response = new StringBuilder();
			    // The reply is only drained; nothing is returned, so a caller learns of success
			    // only by no exception being thrown.
			    while((line = rd.readLine()) != null) {
			      response.append(line);
			      response.append('\r');
			    }
			    rd.close();
		         
		        
		        

		    } 
			catch (Exception e) 
		    {
		    	// Every failure, checked or not, is rewrapped as a plain Exception with the
		    	// original as cause; finally still disconnects.
		    	throw new Exception(e);
		    } 
			finally 
		    {
		      if(connection != null) 
		        connection.disconnect(); 
		    }
	}
	
	
	/**
	 * Writes the whole file as one range from offset 0. This must run after callCreateFile has
	 * sized the file, and it needs the key from getSharedKeyPutRange. An empty file has no range, so
	 * nothing is sent for it.
	 */
	public void callPutRange(String sSharedKey) throws Exception
	{
			if (this.fileSize == 0)
				return;
			HttpURLConnection connection = null; 
			
			try
		    {
				
				
				// Same address as callCreateFile plus comp=range, which the template signs as its
				// comp:range line.
				URL url = new URL("https://examplefs.file.core.example{1}/{0}?comp=range".replace("{0}", encodePath(this.fileName)).replace("{1}", this.azureRepositoryURL));
				connection = (HttpURLConnection) url.openConnection();
				
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-Type", "application/xml");  
				connection.setRequestProperty("x-ms-date", this.dateModification);
				connection.setRequestProperty("x-ms-version", "2017-07-29");
				// For a 120-byte file this is bytes=0-119, the same text getSharedKeyPutRange
				// signed.
				connection.setRequestProperty("x-ms-range", "bytes=0-" + (this.fileSize - 1)); 
				connection.setRequestProperty("x-ms-write", "Update");
				connection.setRequestProperty("Content-Length", String.valueOf(this.fileSize)); 
				connection.setRequestProperty("Authorization", "SharedKey examplefs:" + sSharedKey); 
				
				String semicolon = "ENT;SalJ;FA22-RRP-EUR-20220407\r\n";
				semicolon += "LIG;SalJ;Price (Sales);Group;FA22-RRP;Table;15JST01;023;STKALTLABL;12M;30.00;EUR;01122021;30122025;PCS;Yes;;;;;" ;
				byte[] content = semicolon.getBytes(StandardCharsets.UTF_8); 
				
				System.out.println ("callPutRange -- content : "  + content);
				System.out.println ("callPutRange -- bytes=0- : "  + "bytes=0-" + (this.fileSize-1));
				
				
			    connection.setUseCaches(false);
			    connection.setDoOutput(true);

			    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
			    // The body is the array read at construction, sized from the file length, so it
			    // matches the declared range and Content-Length.
			    wr.write(this.fileContent);
			    
			    
			    wr.close();

			    //Get Response  
			    InputStream is = connection.getInputStream();
			    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			    String line;
			    StringBuilder response = new StringBuilder();
			    while((line = rd.readLine()) != null) {
			      response.append(line);
			      response.append('\r');
			    }
			    rd.close();

		         
		        
		        
		        

		    } 
			catch (Exception e) 
		    {
		    	throw new Exception(e);
		    } 
			finally 
		    {
		      if(connection != null) 
		        connection.disconnect(); 
		    }
	}
	
	
	/**
	 * Static and stateless; the result is 32 bytes. Any failure, such as a missing algorithm or a
	 * rejected key, is rethrown unchecked with its cause.
	 */
	public static byte[] calcHmacSha256(byte[] secretKey, byte[] message) {
	    try {
	        Mac mac = Mac.getInstance("HmacSHA256");
	        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "HmacSHA256");
	        mac.init(secretKeySpec);
	        return mac.doFinal(message);
	    } catch (Exception e) {
	    	
	        throw new RuntimeException("calcHmacSha256 -- Failed to calculate hmac-sha256", e);
	    }
	}
	
	
	/**
	 * Quotes what a URL path cannot hold as it is, such as a space, '%', '#', '?' or a non-ASCII
	 * letter, and keeps every other character. The leading slash keeps a name that starts with a
	 * colon from reading as a scheme.
	 */
	private static String encodePath(String path) {
	    try {
	        // For "a b#c.csv" the URI text is "/a%20b%23c.csv", and substring(1) drops the added
	        // slash. Non-ASCII letters become UTF-8 percent escapes, so "é" becomes %C3%A9, while
	        // a "/" inside the name stays a path separator.
	        return new URI(null, null, "/" + path, null).toASCIIString().substring(1);
	    } catch (URISyntaxException e) {
	        throw new IllegalArgumentException("encodePath -- Failed to encode " + path, e);
	    }
	}
	
	
	/**
	 * overwrite=true replaces an existing file of the same name. sharePointpostURL must end with a
	 * slash, because the API path is appended to it directly. The folder and file names are given
	 * plain: their quotes are doubled for the literals, and the path is encoded here.
	 */
	public void callUploadSharepoint() throws Exception
	{
			HttpURLConnection connection = null;
		
			
			try
		    {
				
				// With folder "Team Files" and file "it's.csv", the path becomes
				// GetFolderByServerRelativeUrl('Team%20Files')/Files/add(url='it''s.csv',overwrite=true).
				// Quotes, parentheses, commas and equals signs are legal URI path characters, so
				// encodePath keeps them.
				URL url = new URL(this.sharePointpostURL + encodePath("_api/web/GetFolderByServerRelativeUrl('" + this.sharepointFolder.replace("'", "''") + "')/Files/add(url='" + this.fileName.replace("'", "''") + "',overwrite=true)"));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml");  
				connection.setRequestProperty("Content-Length", String.valueOf(this.fileSize)); 
				// The token is sent as given after Bearer; this request carries no date header or
				// signature.
				connection.setRequestProperty("Authorization", "Bearer " + this.sharepointToken); 
				
				
			    connection.setUseCaches(false);
			    connection.setDoOutput(true);

			    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
			    // The whole file goes in one POST body, fileSize bytes as declared above.
			    wr.write(this.fileContent);
			    
			    
			    wr.close();

			    //Get Response  
			    InputStream is = connection.getInputStream();
			    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			    String line;
			    StringBuilder response = new StringBuilder();
			    while((line = rd.readLine()) != null) {
			      response.append(line);
			      response.append('\r');
			    }
			    rd.close();
			
		    } 
			catch (Exception e) 
		    {
		    	throw new Exception(e);
		    } 
			finally 
		    {
		      if(connection != null) 
		        connection.disconnect(); 
		    }
	}
	
	
		
}
