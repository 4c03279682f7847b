/*
 * Holds the fields of a record made of a magic number, spec version, issuer, collection, key,
 * user, validation, message and issuer data fields plus a CRC. Each variable-length value is
 * paired with a length field starting at -1. The constructor starts the string fields as empty
 * strings rather than null, and toString prints them one per line.
 */
package org.britelin.daisy202;

public class UAKObject {
	public static final String FIXED_MAGIC_NUMBER = "5055414B";
	public static final int SPEC_VERSION = 1;
	
	

	public String magicNumber = null;
	public int specVersion = 0;
	public boolean persistentUAK = false;
	/**
	 * Every length field starts at -1, a value no real length takes, so an unfilled length stands
	 * apart from a length of 0.
	 */
	public int issuerIDLen = -1;
	public String issuerID = null;
	public int issuerOrgNameLen = -1;
	public String issuerOrgName = null;
	public int colIDLen = -1;
	public String colllectionID = null;
	public int decryptKeyLen = -1;
	/**
	 * The byte array and its string form are separate fields; toString prints only
	 * decryptKeyString, and the same holds for valCode.
	 */
	public byte [] decryptKey;
	public String decryptKeyString = null;
	public String YYYYMMDD = null;
	public int userIDLen = -1;
	public String userID = null;
	public int userNameLen = -1;
	public String userName = null;
	public String expirationDate = null;
	public int valCodeLen = -1;
	public byte [] valCode;
	public String valCodeString = null;
	public boolean storeValCode = false;
	public int valPromptLen = -1;
	public String valPrompt = null;
	public int announceMsgLen = -1;
	public String announceMsg = null;
	public int failureMsgLen = -1;
	public String failureMsg = null;
	public int issuerDataLen = -1;
	public String issuerData = null;
	/**
	 * toString prints CRCString, not this int.
	 */
	public int CRC = -1;
	public String CRCString = null;
	
	/**
	 * The byte arrays decryptKey and valCode are not set here and stay null.
	 */
	public UAKObject() {
		
		magicNumber = "";
		issuerID = "";
		issuerOrgName = "";
		colllectionID = "";
		decryptKeyString = "";
		YYYYMMDD = "";
		userID = "";
		userName = "";
		valCodeString = "";
		valPrompt = "";
		announceMsg = "";
		failureMsg = "";
		issuerData = "";
		expirationDate = "";
		CRCString = "";
		
	}
	
	@Override
	public String toString() {
		// Builds one "label value" line per field in declaration order; the CRC line has no
		// trailing newline.
		String data = "";
		try {
			data += "Magic Number " + magicNumber + "\n";
			data += "SpecVersion " + specVersion + "\n";
			data += "persistentUAK " + persistentUAK + "\n";
			data += "issuerIDLen " + issuerIDLen + "\n";
			data += "issuerID " + issuerID + "\n";
			data += "issuerOrgNameLen " + issuerOrgNameLen + "\n";
			data += "issuerOrgName " + issuerOrgName + "\n";
			data += "colIDLen " + colIDLen + "\n";
			data += "colllectionID " + colllectionID + "\n";
			data += "decryptKeyLen " + decryptKeyLen + "\n";
			data += "decryptKeyString " + decryptKeyString + "\n";
			data += "YYYYMMDD " + YYYYMMDD + "\n";
			data += "userIDLen " + userIDLen + "\n";
			data += "userID " + userID + "\n";
			data += "userNameLen " + userNameLen + "\n";
			data += "userName " + userName + "\n";
			data += "expirationDate " + expirationDate + "\n";
			data += "valCodeLen " + valCodeLen + "\n";
			data += "valCodeString " + valCodeString + "\n";
			data += "storeValCode " + storeValCode + "\n";
			data += "valPromptLen " + valPromptLen + "\n";
			data += "valPrompt " + valPrompt + "\n";
			data += "announceMsgLen " + announceMsgLen + "\n";
			data += "announceMsg " + announceMsg + "\n";
			data += "failureMsgLen " + failureMsgLen + "\n";
			data += "failureMsg " + failureMsg + "\n";
			data += "issuerDataLen " + issuerDataLen + "\n";
			data += "issuerData " + issuerData + "\n";
			data += "CRC " + CRCString;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
