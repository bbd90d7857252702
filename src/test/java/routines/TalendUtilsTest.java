/*
 * Tests TalendUtils against the two local servers from the stubs folder: a file share that checks
 * Shared Key signatures and a SharePoint that checks a bearer token. Both servers are started once
 * for the class and write uploads under the shared temporary folder. Upload tests compare the
 * stored bytes with the local file, and refusal tests check that nothing was written.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fileshare.FileShareStub;
import sharepoint.SharePointStub;

class TalendUtilsTest {
	static final String KEY = "c3RhbmQtaW4gYWNjb3VudCBrZXk=";
	static final String TOKEN = "stand-in-token";
	/**
	 * é and CRLF make the UTF-8 length differ from the character count: 29 characters, but 31
	 * bytes because each é takes two, so fileSize must be 31.
	 */
	static final String TEXT = "ENT;Prix;été\r\nLIG;1;30.00;EUR";
	/**
	 * The space and apostrophe test path encoding on both routes: the share signature covers the
	 * raw path, and SharePoint's Files/add quotes the name, with the apostrophe doubled as ''.
	 */
	static final String SPACED = "it's a price.csv";

	/**
	 * Static so that one folder serves every test and holds both server roots.
	 */
	@TempDir
	static Path dir;
	static FileShareStub fileShare;
	static SharePointStub sharePoint;

	@BeforeAll
	static void startStandIns() throws Exception {
		Files.writeString(dir.resolve("price.csv"), TEXT);
		Files.writeString(dir.resolve(SPACED), TEXT);
		// Port 0 lets the system choose a free port, which port() reads back for the URLs built
		// below.
		fileShare = new FileShareStub(0, KEY, dir.resolve("share-root"));
		sharePoint = new SharePointStub(0, TOKEN, dir.resolve("sharepoint-root"));
		// The SharePoint server answers 404 when the target folder is missing, so it is made up
		// front; the file-share server creates its own folders.
		Files.createDirectories(dir.resolve("sharepoint-root/Shared Documents"));
	}

	@AfterAll
	static void stopStandIns() {
		fileShare.stop();
		sharePoint.stop();
	}

	TalendUtils toFileShare(String name, String key) {
		return new TalendUtils(dir + "/", name, "/examplefs/share/dir", ":" + fileShare.port() + "/share/dir", key);
	}

	TalendUtils toSharePoint(String name, String token) {
		return new TalendUtils(dir + "/", name, "http://127.0.0.1:" + sharePoint.port() + "/", "/Shared Documents", token, true);
	}

	@Test
	void loadsTheFileAsUtf8() {
		TalendUtils utils = toFileShare("price.csv", KEY);

		assertEquals(TEXT, utils.getContentString());
		assertEquals(TEXT.getBytes(StandardCharsets.UTF_8).length, utils.fileSize);
		assertThrows(RuntimeException.class, () -> toFileShare("missing.csv", KEY));
	}

	@Test
	void formatsTheDateHeaderInGmt() {
		// Pins the shape the Date header needs: weekday, zero-padded day and time, and GMT as the
		// zone.
		assertEquals("Thu, 07 Apr 2022 13:05:09 GMT", toFileShare("price.csv", KEY).toUTCString(new Date(1649336709000L)));
	}

	@Test
	void uploadsToTheFileShare() throws Exception {
		TalendUtils utils = toFileShare(SPACED, KEY);

		utils.callCreateFile(utils.getSharedKey());
		utils.callPutRange(utils.getSharedKeyPutRange());

		assertArrayEquals(Files.readAllBytes(dir.resolve(SPACED)), Files.readAllBytes(dir.resolve("share-root/share/dir").resolve(SPACED)));
	}

	@Test
	void fileShareRefusesAnotherKey() throws Exception {
		Files.writeString(dir.resolve("other.csv"), TEXT);
		// A different but valid Base64 key makes the signature mismatch, so the server answers
		// 403, and callCreateFile must surface that as an exception.
		TalendUtils utils = toFileShare("other.csv", "b3RoZXIga2V5");

		assertThrows(Exception.class, () -> utils.callCreateFile(utils.getSharedKey()));
		assertFalse(Files.exists(dir.resolve("share-root/share/dir/other.csv")));
		// Here the key is not Base64 at all, so decoding fails inside getSharedKey before any
		// request is sent.
		assertThrows(IllegalArgumentException.class, () -> toFileShare("other.csv", "not base64!").getSharedKey());
	}

	@Test
	void uploadsToSharePoint() throws Exception {
		toSharePoint(SPACED, TOKEN).callUploadSharepoint();

		assertArrayEquals(Files.readAllBytes(dir.resolve(SPACED)), Files.readAllBytes(dir.resolve("sharepoint-root/Shared Documents").resolve(SPACED)));
	}

	@Test
	void sharePointRefusesAWrongToken() throws Exception {
		// other.csv may already exist from the file-share test; writeString overwrites it, so the
		// tests pass in either order.
		Files.writeString(dir.resolve("other.csv"), TEXT);

		assertThrows(Exception.class, () -> toSharePoint("other.csv", "wrong").callUploadSharepoint());
		assertFalse(Files.exists(dir.resolve("sharepoint-root/Shared Documents/other.csv")));
		// A missing local file fails when TalendUtils is constructed, before any request is sent.
		assertThrows(RuntimeException.class, () -> toSharePoint("missing.csv", TOKEN));
	}
}
