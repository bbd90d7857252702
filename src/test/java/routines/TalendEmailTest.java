/*
 * Checks TalendEmail's static attachment helpers against a real file in a JUnit temporary folder,
 * and what they return for a path that does not exist.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalendEmailTest {
	@TempDir
	Path dir;

	@Test
	void describesAnAttachment() throws Exception {
		// The bytes 0 and 0xff are not printable text, so the Base64 round trip must keep raw
		// bytes; five bytes give size 5.
		byte[] bytes = {0, 1, 2, (byte) 0xff, 'a'};
		String path = Files.write(dir.resolve("report.csv"), bytes).toString();

		assertTrue(TalendEmail.isFileExists(path));
		assertEquals("report.csv", TalendEmail.getFileName(path));
		assertEquals(5, TalendEmail.getSize(path));
		assertArrayEquals(bytes, Base64.getDecoder().decode(TalendEmail.getContent(path)));
	}

	@Test
	void missingAttachmentGivesFalseZeroAndEmpty() {
		String path = dir.resolve("missing.csv").toString();

		// A missing file gives false, 0 and an empty string rather than an exception.
		assertFalse(TalendEmail.isFileExists(path));
		assertEquals(0, TalendEmail.getSize(path));
		assertEquals("", TalendEmail.getContent(path));
	}
}
