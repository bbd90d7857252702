/*
 * Runs one file through the attachment helpers and both upload routes from the command line. It
 * prints what TalendEmail reports for the path, then builds one TalendUtils for the file share and
 * one for SharePoint. On the share, put-range only writes into a file that already exists and is
 * large enough, so callCreateFile must run before callPutRange, each with its own signature.
 */
import java.io.File;

import routines.SharedRecipient;
import routines.TalendEmail;
import routines.TalendUtils;

/**
 * Plays the calling job's part: describes a file as an attachment for a recipient, then uploads it
 * to the file share and to SharePoint.
 * Arguments: file path, recipient, file-share port, Base64 account key, SharePoint port, token.
 */
public class SendFile {
	public static void main(String[] args) throws Exception {
		String path = args[0];
		// getAbsoluteFile keeps getParent from returning null for a bare name; run in /tmp,
		// "a.csv" gives folder "/tmp/" and name "a.csv".
		File file = new File(path).getAbsoluteFile();
		String folder = file.getParent() + File.separator;
		String name = file.getName();

		SharedRecipient.recipient = args[1];
		System.out.println("recipient: " + SharedRecipient.recipient);
		System.out.println("exists: " + TalendEmail.isFileExists(path));
		System.out.println("name: " + TalendEmail.getFileName(path));
		System.out.println("size: " + TalendEmail.getSize(path));
		System.out.println("Base64 content length: " + TalendEmail.getContent(path).length());

		// The colon is put before args[2], so port 8443 gives ":8443/share/dir".
		TalendUtils fileShare = new TalendUtils(folder, name, "/examplefs/share/dir", ":" + args[2] + "/share/dir", args[3]);
		fileShare.callCreateFile(fileShare.getSharedKey());
		System.out.println("file share: created " + name + " (" + fileShare.fileSize + " bytes)");
		fileShare.callPutRange(fileShare.getSharedKeyPutRange());
		System.out.println("file share: wrote bytes 0-" + (fileShare.fileSize - 1));

		TalendUtils sharePoint = new TalendUtils(folder, name, "http://127.0.0.1:" + args[4] + "/", "/Documents", args[5], true);
		sharePoint.callUploadSharepoint();
		System.out.println("SharePoint: uploaded " + name + " to /Documents");
	}
}
