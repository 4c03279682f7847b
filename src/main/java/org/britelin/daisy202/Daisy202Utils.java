/*
 * Reads and writes the XOR-protected files of DAISY 2.02 books. It also parses the binary user key
 * (UAK) and book key files these books use. A working key is formed by XOR-ing each bit-inverted
 * user key byte with the matching book key byte. File contents are XOR-ed with that key, cycling
 * through it, and decoded as UTF-8. Both key files are read in one forward pass: each length byte
 * sets the end index of the field after it, and a trailing four-byte CRC32 is checked against the
 * CRC of every byte before it. The remaining helpers find a book's root file, check expiry dates,
 * and recognise DAISY files or ZIP archives.
 */
package org.britelin.daisy202;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

/**
 * Holds only static helpers and constants, with no shared state; the key files must be parsed
 * before their key bytes can be combined and used to read book files.
 */
public class Daisy202Utils {

	/**
	 * This method decrypts the given file of a daisy 2.02 book with the key
	 * derived from the user key and the book key.
	 * 
	 * @param userDecryptKey
	 * @param bookDecryptKey
	 * @param encryptedFile
	 * @return the decrypted contents
	 */
	public static String getDecryptedFileContents(byte [] userDecryptKey, byte [] bookDecryptKey, String encryptedFile) {
		// The result is built only after the whole file is decoded, so any failure returns an
		// empty string.
		StringBuilder builder = new StringBuilder();
		// Sized to the book key, but the loop below fills one entry per user key byte; entries
		// past the user key's length stay zero.
		byte [] decryptedKey = new byte [bookDecryptKey.length]; 
		int i = 0;
		// Each key byte is (user byte XOR 0xFF) XOR book byte; for example, user 0x0F and book
		// 0x33 give 0xF0 ^ 0x33 = 0xC3.
		for(; i < userDecryptKey.length; i++)
			decryptedKey [i] = (byte) (((byte)(userDecryptKey[i] ^ 0xFF)) ^ bookDecryptKey[i]);
		FileInputStream input = null;
		try {
			File booFile = new File (encryptedFile);
			input = new FileInputStream (encryptedFile);
			// The buffer holds the whole file, sized from its length on disk, so one read call is
			// expected to fill it.
			byte bytes [] = new byte [(int)booFile.length()];
			input.read(bytes);
			for(i = 0; i < bytes.length; i++) {
				// The key index wraps, so with a 16-byte key the file's byte 17 is XOR-ed with key
				// byte 1.
				int j = i % decryptedKey.length;
				bytes[i] = (byte) ((byte)bytes[i] ^ decryptedKey[j]);
			} 
			// Decoding happens only after every byte is XOR-ed, because one UTF-8 character can
			// span several key positions.
			builder.append(new String(bytes, "UTF-8"));
		} 
		catch (Exception e) {
			Log.w("decrypting Daisy 2.02=", e);
		}
		finally {
			try {
				// If the stream was never opened, input is still null; the resulting exception is
				// swallowed by the empty catch.
				input.close();
			} 
			catch (Exception e) {
			}
		}
		return builder.toString();
	}
	
	
	/**
	 * This method returns the decrypted file contents of daisy 2.02 book.
	 * 
	 * The content is XOR-ed with the given key, decoded as UTF-8, and
	 * everything before the first '<' is dropped.
	 *  
	 * @param decryptionKey
	 * @param encryptedFile
	 * @return the decrypted contents
	 */
	public static String getDecryptedFileContents(byte [] decryptionKey, String encryptedFile) {
		// Same XOR pass as the three-argument version, but the caller supplies a key already
		// built, for example by getDecryptionKey.
		StringBuilder builder = new StringBuilder();
		int i = 0;
		FileInputStream input = null;
		try {
			File booFile = new File (encryptedFile);
			input = new FileInputStream (encryptedFile);
			byte bytes [] = new byte [(int)booFile.length()];
			input.read(bytes);
			for(i = 0; i < bytes.length; i++) {
				// The key repeats over the file; with a 4-byte key, file byte 10 uses key byte 2.
				int j = i % decryptionKey.length;
				bytes[i] = (byte) ((byte)bytes[i] ^ decryptionKey[j]);
			} 
			builder.append(new String(bytes, "UTF-8"));
		} 
		catch (Exception e) {
			Log.w("decrypting Daisy 2.02=", e);
		}
		finally {
			try {
				input.close();
			} 
			catch (Exception e) {
			}
		}
		String ans = builder.toString();
		i = ans.indexOf("<");
		// When there is no '<', indexOf returns -1 and Math.max turns it into 0, so the whole text
		// is kept.
		ans = ans.substring(Math.max(i, 0));
		return ans;
	}
	
	
	/**
	 * This method writes the given text back to the file as UTF-8, XOR-ed
	 * with the key.
	 * 
	 * @param stringToWrite
	 * @param fileToWrite
	 * @param decryptionKey
	 */
	public static void writeEncryptedFileBack(String stringToWrite, String fileToWrite, byte [] decryptionKey) {
		// XOR is its own inverse, so text written here with a key reads back through the
		// two-argument getDecryptedFileContents with the same key.
		FileOutputStream fos = null;
		try {
			// The target file is opened, and so truncated, before encoding; errors in any later
			// step are swallowed without any signal to the caller.
			fos = new FileOutputStream(fileToWrite);
			byte bytes [] = stringToWrite.getBytes("UTF-8");
			byte encrypteData [] = new byte [bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				// Key bytes are reused cyclically, matching the index scheme of the read methods.
				int j = i % decryptionKey.length;
				encrypteData[i] = (byte) (((byte) bytes[i]) ^ decryptionKey[j]);
			}
			fos.write(encrypteData);
		} 
		catch (Exception e) {
		}
		finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Function to generate the decryption key.
	 * @param uakContents
	 * @param bookKeyContents
	 */
	public static byte [] getDecryptionKey (byte [] uakContents, byte [] bookKeyContents) {
		// Builds the same combined key that the three-argument read computes internally; entries
		// past the user key's length stay zero.
		byte [] decryptionKey = new byte [bookKeyContents.length];
		int i = 0;
		for(; i < uakContents.length; i++)
			decryptionKey [i] = (byte) (((byte)(uakContents[i] ^ 0xFF)) ^ bookKeyContents[i]);
		return decryptionKey;
	}
	
	
	/**
	 * Function to parse the UAK File
	 * 
	 * @param uakFilePath
	 * @return the parsed UAK, or null if the CRC does not match
	 */
	public static UAKObject getUAKObject(String uakFilePath, Context c) {
		// Null is returned on a CRC mismatch; the object is created only after the decrypted copy
		// has been written.
		UAKObject uakObject = null;
		File uakFile = new File (uakFilePath);
		FileInputStream input = null;
		// Every pointer starts at -1, so the index tests below cannot match a field until its
		// length byte has set the pointer.
		int 	issuerIDLenPointer 		= -1, 
				issuerOrgNameLenPointer = -1,
				collIDLenPointer 		= -1,
				dkLenPointer 			= -1,
				yyyyMMddPointer 		= -1,
				userIdLenPointer 		= -1,
				userNameLenPointer 		= -1,
				expirationDatePointer 	= -1,
				valCodeLenPointer 		= -1,
				valPromptLenPointer 	= -1,
				annMsgLenPointer 		= -1,
				failMsgLenPointer 		= -1,
				issuerDataLenPointer 	= -1,
				issuerDataPointer 		= -1,
				crcValPointer 			= -1,
				issuerDataLen 			= -1;
		int decryptionKeyIndex = 0;
		int val_codeIndex = 0;
		boolean dontAdd = true;
		String dataLengthInHex = "";
		String decryptedFile = null;
		List<Byte> byteArray = new ArrayList<Byte>();
		
		try {
			// decrypt the file.
			File uakFileEnc = new File (uakFilePath);
			// The decrypted copy goes into the app's internal data directory under the UAK file's
			// own name and is deleted in the finally block.
			decryptedFile = Utils.getInternalAppDataDir(c) + "/" + uakFileEnc.getName();
			Utils.decryptCustomPluginEpub(uakFilePath, decryptedFile, null);
			
			// parse the UAK File.
			uakObject = new UAKObject();
			input = new FileInputStream (decryptedFile);
			// The buffer size comes from the original file's length, while the bytes are read from
			// the decrypted copy.
			byte bytes [] = new byte [(int)uakFile.length()];
			input.read(bytes);
			
			// Fields are parsed in the order they appear in the file; each length byte sets the
			// exclusive end of the text after it, and that end index holds the next length byte.
			for(int i = 0; i < bytes.length; i++) {
				// Bytes 0 to 3 are appended as hex without zero padding.
				if (i < 4)
					uakObject.magicNumber += Integer.toHexString (bytes[i] & 0xff);
				if (i > 3 && i < 7)
					uakObject.specVersion += bytes[i];
				if(i == 7) {
					if (bytes[i] == 0x01)
						uakObject.persistentUAK = true;
					else
						uakObject.persistentUAK = false;
				}
				// Byte 8 is the issuer ID length; with length 3, the ID occupies bytes 9 to 11 and
				// byte 12 holds the organisation name length.
				if(i == 8) {
					uakObject.issuerIDLen = (bytes[i]);
					issuerIDLenPointer = (i + 1) + uakObject.issuerIDLen;
				}
				if (i > 8 && i < issuerIDLenPointer)
					uakObject.issuerID += (char)bytes[i];
				if(i == issuerIDLenPointer) {
					uakObject.issuerOrgNameLen = (bytes[i]);
					issuerOrgNameLenPointer = (i + 1) + uakObject.issuerOrgNameLen;
				}
				if (i > issuerIDLenPointer && i < issuerOrgNameLenPointer) {
					uakObject.issuerOrgName += (char)bytes[i];
				}
				if(i == issuerOrgNameLenPointer) {
					uakObject.colIDLen = (bytes[i]);
					collIDLenPointer = (i + 1) + uakObject.colIDLen;
				}
				if (i > issuerOrgNameLenPointer && i < collIDLenPointer) {
					uakObject.colllectionID += (char)bytes[i];
				}
				if (i == collIDLenPointer) {
					uakObject.decryptKeyLen = (bytes[i]);
					// The array is allocated here, before the loop reaches the bytes that fill it.
					uakObject.decryptKey = new byte [uakObject.decryptKeyLen];
					dkLenPointer = (i + 1) + uakObject.decryptKeyLen;
				}
				if (i > collIDLenPointer && i < dkLenPointer) {
					uakObject.decryptKey[decryptionKeyIndex] = bytes[i];
					decryptionKeyIndex++;
					String append = "";
					// Pads to two hex digits, so 0x0A gives "0a" and the string is always twice
					// the key's length.
					if (Integer.toHexString(bytes[i] & 0xff).length() == 1)
						append = "0" + Integer.toHexString (bytes[i] & 0xff);
					else
						append = Integer.toHexString (bytes[i] & 0xff);
					uakObject.decryptKeyString += append;
				}
				// The date field has no length byte: it is a fixed 8 characters starting at this
				// index, hence >= rather than >.
				if (i == dkLenPointer)
					yyyyMMddPointer = i + 8;
				if (i >= dkLenPointer && i < yyyyMMddPointer) {
					uakObject.YYYYMMDD += (char)(bytes[i]);
				}
				// The byte right after the 8 date characters is the user ID length.
				if (i == yyyyMMddPointer) {
					uakObject.userIDLen = bytes[i];
					userIdLenPointer = i + 1 + uakObject.userIDLen;
				}
				if (i > yyyyMMddPointer && i < userIdLenPointer) {
					uakObject.userID += (char)bytes[i];
				}
				if (i == userIdLenPointer) {
					uakObject.userNameLen = bytes[i];
					userNameLenPointer = i + 1 + uakObject.userNameLen;
				}
				if (i > userIdLenPointer && i < userNameLenPointer) {
					uakObject.userName += (char)bytes[i];
				}
				// The expiration date is another fixed 8-character field, starting directly after
				// the user name.
				if (i == userNameLenPointer)
					expirationDatePointer = i + 8;
				if (i >= userNameLenPointer && i < expirationDatePointer) {
					uakObject.expirationDate += (char)bytes[i];
				}
				if (i == expirationDatePointer) {
					uakObject.valCodeLen = bytes[i];
					uakObject.valCode = new byte [uakObject.valCodeLen];
					valCodeLenPointer = i + 1 + uakObject.valCodeLen;
				}
				if (i > expirationDatePointer && i < valCodeLenPointer) {
					uakObject.valCodeString += (char)bytes[i];
					uakObject.valCode[val_codeIndex] = bytes[i];
					val_codeIndex++;
				}
				// A single flag byte follows the validation code, and the prompt length byte comes
				// right after it.
				if (i == valCodeLenPointer) {
					uakObject.storeValCode = bytes[i] == 1;
					valPromptLenPointer = valCodeLenPointer + 1;
				}
				if (i == valPromptLenPointer) {
					uakObject.valPromptLen = bytes[i];
					annMsgLenPointer = i + 1 + uakObject.valPromptLen;
				}
				if (i > valPromptLenPointer && i < annMsgLenPointer) {
					uakObject.valPrompt += (char)bytes[i];
				}
				if (i == annMsgLenPointer) {
					uakObject.announceMsgLen = bytes[i];
					failMsgLenPointer = i + 1 + uakObject.announceMsgLen;
				}
				if (i > annMsgLenPointer && i < failMsgLenPointer) {
					uakObject.announceMsg += (char)bytes[i];
				}
				if (i == failMsgLenPointer) {
					uakObject.failureMsgLen = bytes[i];
					issuerDataLenPointer = i + 1 + uakObject.failureMsgLen;
				}
				if (i > failMsgLenPointer && i < issuerDataLenPointer) {
					uakObject.failureMsg += (char)bytes[i];
				}
				// Two bytes hold the issuer data length; they are collected as hex text and parsed
				// base 16 once the loop reaches the byte after them.
				if (i == issuerDataLenPointer)
					issuerDataPointer = i + 2;
				// collect 2 bytes for hex.
				if (i >= issuerDataLenPointer && i < issuerDataPointer) {
					dataLengthInHex += Integer.toHexString(bytes[i] & 0xff);
				}
				if (i == issuerDataPointer) {
					uakObject.issuerDataLen = Integer.parseInt(dataLengthInHex, 16);
					// This end index is exclusive; with length bytes at 100 and 101 and a length
					// of 5, the data spans 102 to 106 and the CRC starts at 107.
					issuerDataLen = i + (uakObject.issuerDataLen);
				}
				if (i >= issuerDataPointer && i < issuerDataLen) {
					uakObject.issuerData += (char)bytes[i];
				}
				// From here on, bytes stop being added to the CRC input, so the checksum covers
				// everything before its own four bytes.
				if (i == issuerDataLen) {
					crcValPointer = i + 4;
					dontAdd = false;
				}
				if (i >= issuerDataLen && i < crcValPointer) {
					String append = "";
					if (Integer.toHexString(bytes[i] & 0xff).length() == 1)
						append = "0" + Integer.toHexString (bytes[i] & 0xff);
					else
						append = Integer.toHexString (bytes[i] & 0xff);
					uakObject.CRCString += append;
				}
				if (dontAdd)
					byteArray.add(new Byte(bytes[i]));
			}
			// Both values are compared as numbers because Long.toHexString drops leading zeros,
			// while the stored CRC text keeps them.
			long CRCInBook = Long.parseLong(uakObject.CRCString, 16);
			long CRCAfterRemoval = Long.parseLong(getCRCValue(byteArray), 16);
			if (CRCInBook != CRCAfterRemoval)
				uakObject = null;
		} 
		catch (Exception e) {
			Log.w(e);
		}
		finally {
			try {
				input.close();
				// Removes the decrypted copy once parsing is done.
				if (new File(decryptedFile).exists()) {
					new File(decryptedFile).delete();
				}
			} 
			catch (Exception e) {
			}
		}
		return uakObject;
	}
	
	
	/**
	 * Function to parse the BookKey File
	 * 
	 * @param bookKeyFilePath
	 * @return the parsed book key, or null if the CRC does not match
	 */
	public static BookKeyObject getBookKeyObject(String bookKeyFilePath) {
		// Null is returned on a CRC mismatch; the file is parsed as stored, with no decryption
		// step.
		BookKeyObject bookKeyObject = null;
		FileInputStream input = null;
		File bookKeyFile = new File(bookKeyFilePath);
		int 	bookIDLenPointer 	= -1,
				issuerIDLenPointer 	= -1,
				issuerNameLenPointer = -1,
				collIDLenPointer 	= -1,
				dkLenPointer 		= -1,
				issueDatePointer 	= -1,
				expireDatePointer 	= -1,
				valPromptLenPointer = -1,
				valPromptMsgLenPointer = -1,
				exportAmtLenPointer = -1,
				exportAmtPointer 	= -1,
				issuerDataLen 		= -1,
				issuerDataLenPointer = -1,
				issuerDataPointer 	= -1,
				crcValPointer 		= -1,
				decryptKeyLenPointer = -1;
		String 	dataLengthInHex = "";
		boolean dontAdd = true;
		int		decryptionKeyIndex = 0;
		
		List<Byte> byteArray = new ArrayList<Byte>();
		
		try {
			// parse book key file.
			bookKeyObject = new BookKeyObject();
			input = new FileInputStream (bookKeyFilePath);
			byte bytes [] = new byte [(int)bookKeyFile.length()];
			input.read(bytes);
			
			// The layout differs from the UAK: the book ID length is at byte 7, and a single level
			// byte sits between the collection ID and the key length.
			for(int i = 0; i < bytes.length; i++) {
				if (i < 4)
					bookKeyObject.magicNumber += Integer.toHexString (bytes[i] & 0xff);
				if (i > 3 && i < 7)
					bookKeyObject.specVersion += bytes[i];
				if(i == 7) {
					// With a book ID length of 4, the ID spans bytes 8 to 11 and byte 12 holds the
					// issuer ID length.
					bookKeyObject.bookIDLen = (bytes[i]);
					bookIDLenPointer = (i + 1) + bookKeyObject.bookIDLen;
				}
				if (i > 7 && i < bookIDLenPointer) {
					bookKeyObject.bookID += (char)bytes[i];
				}
				if(i == bookIDLenPointer) {
					bookKeyObject.issuerIDLen = (bytes[i]);
					issuerIDLenPointer = (i + 1) + bookKeyObject.issuerIDLen;
				}
				if (i > bookIDLenPointer && i < issuerIDLenPointer)
					bookKeyObject.issuerID += (char)bytes[i];
				if(i == issuerIDLenPointer) { 
					bookKeyObject.issuerOrgNameLen = (bytes[i]);
					issuerNameLenPointer = (i + 1) + bookKeyObject.issuerOrgNameLen;
				}
				if (i > issuerIDLenPointer && i < issuerNameLenPointer) {
					bookKeyObject.issuerOrgName += (char)bytes[i];
				}
				if(i == issuerNameLenPointer) {
					bookKeyObject.colIDLen = (bytes[i]);
					collIDLenPointer = (i + 1) + bookKeyObject.colIDLen;
				}
				if (i > issuerNameLenPointer && i < collIDLenPointer) {
					bookKeyObject.colllectionID += (char)bytes[i];
				}
				if(i == collIDLenPointer) {
					// This single byte has no length prefix; the decryption key length is at the
					// next index.
					bookKeyObject.pdtbLevel = (bytes[i]);
					decryptKeyLenPointer = i + 1;
				}
				if (i == decryptKeyLenPointer) {
					bookKeyObject.decryptKeyLen = (bytes[i]);
					bookKeyObject.decryptKey = new byte [bookKeyObject.decryptKeyLen];
					dkLenPointer = (i + 1) + bookKeyObject.decryptKeyLen;
				}
				if (i > decryptKeyLenPointer && i < dkLenPointer) {
					bookKeyObject.decryptKey[decryptionKeyIndex] = bytes[i];
					decryptionKeyIndex++;
					String append = "";
					if (Integer.toHexString(bytes[i] & 0xff).length() == 1)
						append = "0" + Integer.toHexString (bytes[i] & 0xff);
					else
						append = Integer.toHexString (bytes[i] & 0xff);
					bookKeyObject.decryptKeyString += append;
				}
				if (i == dkLenPointer) {
					// The issue and expiry dates are back-to-back fixed 8-character fields with no
					// length bytes.
					issueDatePointer = i + 8;
				}
				if (i >= dkLenPointer && i < issueDatePointer) {
					bookKeyObject.dateOfIssueYYYYMMDD += (char)bytes[i];
				}
				if (i == issueDatePointer) {
					expireDatePointer = i + 8;
				}
				if (i >= issueDatePointer && i < expireDatePointer) {
					bookKeyObject.dateOfExpireYYYYMMDD += (char)bytes[i];
				}
				if(i == expireDatePointer) {
					// A flag byte of exactly 1 means a validation code is required; any other
					// value means it is not.
					bookKeyObject.requireValCode = (bytes[i] == 1);
					valPromptLenPointer = i + 1;
				}
				if(i == valPromptLenPointer ) {
					bookKeyObject.valPromptLen = (bytes[i]);
					valPromptMsgLenPointer = i + 1 + bookKeyObject.valPromptLen;
				}
				if (i > valPromptLenPointer && i < valPromptMsgLenPointer) {
					bookKeyObject.valPrompt += (char)bytes[i];
				}
				if (i == valPromptMsgLenPointer) {
					// One format code byte is followed by the export amount's length byte.
					bookKeyObject.exportFormatCode = (bytes[i]);
					exportAmtLenPointer = i + 1;
				}
				if (i == exportAmtLenPointer) {
					bookKeyObject.exportAmtLen = (bytes[i]);
					exportAmtPointer = i + 1 + bookKeyObject.exportAmtLen;
				}
				if (i > exportAmtLenPointer && i < exportAmtPointer) {
					bookKeyObject.exportAmount += (char)bytes[i];
				}
				// The two bytes after the export amount form the issuer data length, collected as
				// hex text.
				if (i == exportAmtPointer)
					issuerDataLenPointer = i + 2;
				if (i >= exportAmtPointer && i < issuerDataLenPointer) {
					dataLengthInHex += Integer.toHexString(bytes[i] & 0xff);
				}
				if (i == issuerDataLenPointer) {
					bookKeyObject.issuerDataLen = Integer.parseInt(dataLengthInHex, 16);
					// Counted from the first data byte, which sits right after the two length
					// bytes, so issuerDataPointer is the exclusive end and the CRC's first byte.
					issuerDataPointer = i + bookKeyObject.issuerDataLen;
				}
				if (i >= issuerDataLenPointer && i < issuerDataPointer) {
					bookKeyObject.issuerData += (char)bytes[i];
				}
				if (i == issuerDataPointer) {
					crcValPointer = i + 4;
					// CRC bytes and anything after them are left out of the list checked against
					// the stored CRC.
					dontAdd = false;
				}
				if (i >= issuerDataPointer && i < crcValPointer) {
					String append = "";
					if (Integer.toHexString(bytes[i] & 0xff).length() == 1)
						append = "0" + Integer.toHexString (bytes[i] & 0xff);
					else
						append = Integer.toHexString (bytes[i] & 0xff);
					bookKeyObject.CRCString += append;
				}
				if (dontAdd) {
					byteArray.add(new Byte(bytes[i]));
				}
			}
			// check for the CRC Values
			long CRCInBook = Long.parseLong(bookKeyObject.CRCString, 16);
			// Numeric comparison avoids mismatches caused by leading zeros in the stored hex text.
			long CRCAfterRemoval = Long.parseLong(getCRCValue(byteArray), 16);
			if (CRCInBook != CRCAfterRemoval)
				bookKeyObject = null;
		} 
		catch (Exception e) {
			Log.w("Daisy202", e);
		}
		finally {
			try {
				input.close();
			} 
			catch (Exception e) {
			}
		}
		
		return bookKeyObject;
	}
	
	
	/**
	 * Function to get the CRC String Value
	 * 
	 * @param byteArray
	 * @return CRC Value of the element of the List
	 */
	public static String getCRCValue(List<Byte> byteArray) {
		// The boxed list is copied into a plain array because CRC32 updates from a byte array.
		byte [] valuesOfCRC = new byte [byteArray.size()];
		for (int i = 0; i < byteArray.size(); i++) {
			valuesOfCRC [i] = byteArray.get(i).byteValue();
		}
		Checksum checksum = new CRC32();	  
		// update the current checksum with the specified array of bytes
		checksum.update(valuesOfCRC, 0, valuesOfCRC.length);
		// get the current checksum value
		long lngChecksum = checksum.getValue();
		// The hex text has no leading zeros, so a checksum of 0x0000ABCD comes back as "abcd".
		return Long.toHexString (lngChecksum);
	}
	
	public static final int SUCCESS_GENERATING_BOOKKEY 	= 2592;
	public static final int INVALID_UAK_OBJECT 			= 2590;
	public static final int	INVALID_BOOK_KEY_OBJECT 	= 2591;
	
	
	/**
	 * Funtion to find the root Daisy XML file
	 * 
	 * @param daisyFileLocation
	 * @param fileFilter
	 * @return the path of the first matching file, or null
	 */
	public static String getDaisyRootFile(String daisyFileLocation, String fileFilter) {
		// Searches depth-first in the order listFiles returns entries; fileFilter is a regular
		// expression that must match the whole file name, and the first match ends the search.
		String ans = null;
		try {
			File root = new File(daisyFileLocation);
			// listFiles returns null when the path is not a readable directory; the resulting
			// exception is logged and null is returned.
			File[] list = root.listFiles();
			for (File f : list) {
				if (f.isDirectory()) {
					// A match in a subfolder stops the scan of the current folder.
					ans = getDaisyRootFile(f.getAbsolutePath(), fileFilter);
					if (ans != null)
						break;
				} else if (f.getName().matches(fileFilter)) {
					ans = f.getAbsolutePath();
					break;
				}
			}
		}
		catch (Exception e) {
			Log.w("Daisy202", e);
		}
		return ans;
	}
	
	
	/**
	 * Helper function to create an InputStream from a String
	 * 
	 * @param text The string to create the InputStream from
	 * @param encoding The encoding of the bytes of the InputStream (e.g. "UTF-8")
	 * @return The InputStream created
	 * @throws UnsupportedEncodingException
	 */
	public static InputStream createInputStream(String text, String encoding) throws UnsupportedEncodingException {
		return new ByteArrayInputStream(text.getBytes(encoding));
	}
	
	
	/**
	 * Function to validate the UAK Values vs the BookKey values.
	 * The issuer and collection comparisons and the UAK expiry check do not
	 * affect the result; only the book key's expiry date decides it.
	 * 
	 * @param uakObject
	 * @param bookKeyObject
	 * @return whether the book key has not expired
	 */
	public static boolean validateUAKVsBookKey(UAKObject uakObject, BookKeyObject bookKeyObject) {
		if (uakObject.issuerID.equalsIgnoreCase(bookKeyObject.issuerID)) {
		}
		if (uakObject.colllectionID.equalsIgnoreCase(bookKeyObject.colllectionID)) {
		}
		Utils.compareDate(uakObject.expirationDate);
		// The result comes only from Utils.compareDate on the book key's 8-character expiry text.
		return Utils.compareDate(bookKeyObject.dateOfExpireYYYYMMDD);
	}
	
	
	/**
	 * Function to check if its a valid DAISY File.
	 * 
	 * @param filePath
	 * @return whether the file is a DAISY file
	 */
	public static boolean isValidDaisyFile(String filePath) {
		boolean isValid = false;
		try {
			File file = new File(filePath);
			// The match ignores case, and the unescaped dot matches any character before "html".
			if ((file.getName().matches("(?i:.*ncc.html)")))
				isValid = true;
			if (filePath.matches("(?i:.*.opf)")) {
				// Scans whitespace-separated tokens, lower-cased, for the package namespace and
				// stops at the first token that contains it.
				Scanner newScanner = new Scanner(file);	
				while (newScanner.hasNext() && !isValid) {
					if (newScanner.next().toLowerCase().contains("http://openebook.org/namespaces/oeb-package/1.0/"))
						isValid  = true;
				}
			}
			// For a .zip path, the result is replaced by the scan of the archive's entries.
			if (filePath.toLowerCase().endsWith(".zip")) {
				isValid = checkZipHasDaisyFileType(filePath);
			}
		}
		catch (Exception e) {
			Log.w("Daisy202", e);
		}
		return isValid;
	}
	
	
	/**
	 * This function get the ZIP file and check inside it there is 
	 * .opf or ncc.html file.
	 * 
	 * @param path
	 * @return whether such an entry exists
	 */
	public static boolean checkZipHasDaisyFileType(String path) {
		boolean isValid = false;
		try {
			ZipFile zipFile = new ZipFile(path);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// Stops at the first entry whose full path ends in ncc.html or .opf, ignoring case;
			// entries in any subfolder count.
			while (!isValid && entries.hasMoreElements()) {
				ZipEntry entryNCCFile = entries.nextElement();
				if (entryNCCFile.getName().matches("(?i:.*ncc.html)") || entryNCCFile.getName().matches("(?i:.*.opf)"))
					isValid = true;
			}
		}
		catch (Exception e) {
			// An unreadable or non-ZIP file is logged and reported as not a DAISY archive.
			Log.w("Daisy202", e);
		}
		return isValid;
	}
	
}
