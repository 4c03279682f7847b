/*
 * Holds one Atom entry as read by OPDSParserS: one attribute map per link, the author names, the
 * category labels, the content pieces and the single-valued text fields.
 */
package org.britelin.epubreader.epub;

import java.util.HashMap;
import java.util.Vector;

import org.britelin.lib.Utils;

public class OPDSEntry {
	
	public Vector<HashMap<String,String>> links = new Vector<HashMap<String,String>>();
	public Vector<String> content = new Vector<String>();
	public Vector<String> author = new Vector<String>();
	public Vector<String> category = new Vector<String>();
	public String contentType, id, title,updated,publisher,price,currencyCode,
	published,summary, entry;
	/**
	 * Joins the title, the number of content pieces, the content type, the pieces and each link's
	 * href, with a space after each.
	 */
	public String toString()
	{
		String data = "";
		data += title +" ";
		data += content.size() + " ";
		data += contentType +" ";
		data += (Utils.vectorToString(content, " ") + " ");
		for(int i = 0; i < links.size(); i++)
			data += links.get(i).get("href") +" ";
		return data;
	}
	
}
