/*
 * Checks how Daisy202Utils reads and writes encrypted text. The test encrypts a file itself,
 * XORing each UTF-8 byte with the key from getDecryptionKey. That file must read back as the
 * original text, through both the key overload and the user-and-book overload, and writing the
 * text back must give the same bytes. A missing file reads as an empty string.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.britelin.daisy202.Daisy202Utils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encrypted text files of a protected DAISY 2.02 book, read and written as the reader does. */
@RunWith(RobolectricTestRunner.class)
public class Daisy202UtilsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The two inputs that getDecryptionKey combines into the key.
	 */
	static final byte[] USER = { 0x21, (byte) 0xe4, 0x05 }, BOOK = { 0x13, (byte) 0x9c, 0x7f };

	@Test
	public void decryptedTextDecodesAsUtf8AndWritesBackToTheSameBytes() throws Exception {
		// The non-ASCII characters take several UTF-8 bytes each, so decoding byte by byte would
		// fail the comparison.
		String text = "<p>Caf\u00e9, na\u00efve \u2013 \u00bd</p>";
		byte[] key = Daisy202Utils.getDecryptionKey(USER, BOOK);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8), encrypted = new byte[plain.length];
		for (int i = 0; i < plain.length; i++)
			encrypted[i] = (byte) (plain[i] ^ key[i % key.length]);
		File file = dir.newFile("c1.html");
		Files.write(file.toPath(), encrypted);

		String read = Daisy202Utils.getDecryptedFileContents(key, file.getPath());
		assertEquals(text, read);
		// Deriving the key from USER and BOOK inside the call must read the same text.
		assertEquals(text, Daisy202Utils.getDecryptedFileContents(USER, BOOK, file.getPath()));
		File back = dir.newFile("back.html");
		Daisy202Utils.writeEncryptedFileBack(read, back.getPath(), key);
		// Compares raw bytes, so an encoding or key difference shows here even when the text would
		// match.
		assertArrayEquals(encrypted, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void aMissingFileGivesNoText() {
		// The two-argument overload gives an empty string, not an exception, for a file that does
		// not exist.
		assertEquals("", Daisy202Utils.getDecryptedFileContents(BOOK, new File(dir.getRoot(), "none.html").getPath()));
	}
}
