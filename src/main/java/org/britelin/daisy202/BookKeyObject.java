/*
 * Holds the decoded fields of a book key record as public, mutable fields, with a readable text
 * dump. Variable-length text fields come in pairs of a length and its value. The record ends with
 * a CRC kept both as an int and as text. Nothing here parses, checks or serializes the record;
 * callers fill the fields directly.
 */
package org.britelin.daisy202;

public class BookKeyObject {
	
	/**
	 * Expected values for magicNumber and specVersion; the constructor does not apply them, so a
	 * fresh object holds an empty magic number and version 0.
	 */
	public static final String FIXED_MAGIC_NUMBER = "50445442";
	public static final int SPEC_VERSION = 1;
	
	public String magicNumber = null;
	public int specVersion = 0;
	/**
	 * Lengths start at -1 so an unset field can be told apart from a real length of zero, while
	 * the constructor starts each paired string empty rather than null.
	 */
	public int bookIDLen = -1;
	public String bookID = null;
	
	public int issuerIDLen = -1;
	public String issuerID = null;
	
	public int issuerOrgNameLen = -1;
	public String issuerOrgName = null;
	
	public int colIDLen = -1;
	public String colllectionID = null;

	public int pdtbLevel = -1;
	
	public int decryptKeyLen = -1;
	/**
	 * Stays null after construction and is left out of toString, which prints decryptKeyString
	 * instead.
	 */
	public byte[] decryptKey;
	public String decryptKeyString = null;
	
	public String dateOfIssueYYYYMMDD = null;
	public String dateOfExpireYYYYMMDD = null;
	
	public boolean requireValCode = false;
	
	public int valPromptLen = -1;
	public String valPrompt = null;
	
	public int exportFormatCode = -1;
	
	public int exportAmtLen = -1;
	public String exportAmount = null;
	
	public int issuerDataLen = -1;
	public String issuerData = null;
	
	public int CRC = -1;
	public String CRCString = null;
	
	public BookKeyObject () {
		magicNumber = "";
		bookID = "";
		issuerID = "";
		issuerOrgName = "";
		colllectionID = "";
		decryptKeyString = "";
		dateOfIssueYYYYMMDD = ""; 
		dateOfExpireYYYYMMDD = "";
		valPrompt = "";
		issuerData = ""; 
		CRCString  = "";
		exportAmount = "";

	}
	
	@Override
	public String toString() {
		String data = "";
		try {
			data += "Magic Number " + magicNumber + "\n";
			data += "SpecVersion " + specVersion + "\n";
			data += "bookIDLen " + bookIDLen + "\n";
			data += "bookID " + bookID + "\n";
			
			data += "issuerIDLen " + issuerIDLen + "\n";
			data += "issuerID " + issuerID + "\n";
			
			data += "issuerOrgNameLen " + issuerOrgNameLen + "\n";
			data += "issuerOrgName " + issuerOrgName + "\n";
			
			data += "colIDLen " + colIDLen + "\n";
			data += "colllectionID " + colllectionID + "\n";
			
			data += "pdtbLevel " + pdtbLevel + "\n";
			data += "decryptKeyLen " + decryptKeyLen + "\n";
			data += "decryptKeyString " + decryptKeyString + "\n";			
			data += "dateOfIssueYYYYMMDD " + dateOfIssueYYYYMMDD + "\n";			
			data += "dateOfExpireYYYYMMDD " + dateOfExpireYYYYMMDD + "\n";			
			data += "requireValCode " + requireValCode +"\n";			
						
			data += "valPromptLen " + valPromptLen + "\n";			
			data += "valPrompt " + valPrompt + "\n";			
			
			data += "exportFormatCode " + exportFormatCode + "\n";			
			
			data += "exportAmtLen " + exportAmtLen + "\n";			
			data += "exportAmount " + exportAmount + "\n";			
			
			data += "issuerDataLen " + issuerDataLen + "\n";			
			data += "issuerData " + issuerData + "\n";			
			
			// Prints CRCString rather than the int CRC, and this last line has no trailing
			// newline.
			data += "CRC " + CRCString;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

}
