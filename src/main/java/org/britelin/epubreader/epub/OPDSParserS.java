/*
 * Reads an OPDS Atom feed file into a list of OPDSEntry objects, one per entry element, in
 * document order. A single loop over pull-parser events is driven by flags. beginEntry sends
 * fields to the current entry, while link elements outside any entry go to the shared links
 * vector. beginAuthor limits name elements to author blocks. contentBegin, set by an xhtml content
 * element, rebuilds each start tag, end tag and non-empty text inside it as a string piece of the
 * entry's content. The flags and links are instance fields, so they carry over if parse runs again
 * on the same object.
 */
package org.britelin.epubreader.epub;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OPDSParserS {
	public String path = null, title = null, linkpath = null, id = null,
			 updated = null, content= null, authorName="", uri = null, published = null,
			 summary = null, category = null, linkNextPath = null, linkImage=null, price =null,
			 xmlId = null, data = null, idPath = null;
	public int iconID = -1;
	/**
	 * Attribute maps of the feed-level links, those seen outside any entry.
	 */
	public Vector<HashMap<String,String>> links = new Vector<HashMap<String,String>>();
	public boolean beginEntry = false, beginAuthor = false, contentBegin = false;
	
	List<Option> directories = new ArrayList<Option>();
	public OPDSParserS(String path) {
		this.path = path;
	}
	public OPDSParserS(String path,int iconID){
		this.path = path;
		this.iconID = iconID;
	}
	
	/**
	 * Keys are local attribute names because the parser is namespace aware; a repeated name keeps
	 * its last value, and off a start tag the map is empty.
	 */
	public static HashMap<String, String> getAttributes(XmlPullParser parser) {
		int count = parser.getAttributeCount();
		
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < count; i++) {
			String key      = parser.getAttributeName(i);
			String value    = parser.getAttributeValue(i);
			attributes.put(key, value);
		}
		return attributes;
	}
	
	public List<OPDSEntry> parse(String input_file) throws IOException, XmlPullParserException {
		
		// Opened outside the try block, so a missing file reaches the caller as
		// FileNotFoundException.
		FileInputStream in = new FileInputStream(input_file);
		List<OPDSEntry> opdsEntries = new ArrayList<OPDSEntry>();
		OPDSEntry opdsEntry = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			
			XmlPullParser parser = factory.newPullParser();
			
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {				
			 String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:	
										
					if(name.equalsIgnoreCase("entry")){
						beginEntry = true;
						// A fresh OPDSEntry per entry, so no field carries over from the previous
						// entry.
						opdsEntry = new OPDSEntry();
					}							
					if(!beginEntry){
						if(name.equalsIgnoreCase("link")){
							HashMap<String,String> attributes = getAttributes(parser);
							links.add(attributes);
						}
					}
					if(beginEntry) {
						if(name.equalsIgnoreCase("title")){
							opdsEntry.title = parser.nextText();
						}
						
						if(name.equalsIgnoreCase("link")){
							HashMap<String,String> attributes = getAttributes(parser);
							opdsEntry.links.add(attributes);
						}
						
						// The check comes before contentBegin is set below, so the content
						// element's own start tag is not emitted. Attributes come out in HashMap
						// order and are written as they are; for example, div with class x becomes
						// the piece <div class="x">.
						if(contentBegin){
							String contentData = "<"+name;
							HashMap<String,String> attributes = getAttributes(parser);
							for (Map.Entry<String, String> attribute : attributes.entrySet()) {
								contentData += (" "+attribute.getKey() + "=\"" + attribute.getValue() + "\"");
						    }
							contentData += ">";
							opdsEntry.content.add(contentData);
						}
						
						if(name.equalsIgnoreCase("content")){
							HashMap<String,String> attributes = getAttributes(parser);
							if(attributes.get("type") != null)
								opdsEntry.contentType = attributes.get("type");
							// For "text" and "text/html", nextText reads the whole body and leaves
							// the parser on the content end tag, so the END_TAG case still sees
							// it.
							if( opdsEntry.contentType.equalsIgnoreCase("text")){
								opdsEntry.content.add(parser.nextText());
							}
							if( opdsEntry.contentType.equalsIgnoreCase("text/html")){
								opdsEntry.content.add(parser.nextText());
							}
							if( opdsEntry.contentType.equalsIgnoreCase("xhtml")){
								contentBegin = true;								
							}
						}
						
						if(name.equalsIgnoreCase("id")){
							opdsEntry.id = parser.nextText();
						}
						if(name.equalsIgnoreCase("author")){
							beginAuthor = true;		
						}
						// The name element is taken only between author start and end tags, which
						// keeps names in other elements out of the author list.
						if(beginAuthor && name.equalsIgnoreCase("name")){
							opdsEntry.author.add(parser.nextText());	
						}						
						if(name.equalsIgnoreCase("updated")){
							opdsEntry.updated = parser.nextText();
						}
						if(name.equalsIgnoreCase("summary")){
							opdsEntry.summary = parser.nextText();
						}
						if(name.equalsIgnoreCase("category")){
							HashMap<String,String> attributes = getAttributes(parser);
							if(attributes.get("label") != null){
								opdsEntry.category.add(attributes.get("label"));
							}
						}
						if(name.equalsIgnoreCase("publisher")){
							opdsEntry.publisher = parser.nextText();
						}
						if(name.equalsIgnoreCase("published")){
							opdsEntry.published = parser.nextText();
						}
						if(name.equalsIgnoreCase("price")){
							HashMap<String,String> attributes = getAttributes(parser);
							// Price and its currency are stored only when the element carries a
							// currencycode attribute.
							if(attributes.get("currencycode") != null){
								opdsEntry.currencyCode = attributes.get("currencycode");
								opdsEntry.price = parser.nextText();
							}
						}						
					}
					break;
				case XmlPullParser.END_TAG:
					if(name.equalsIgnoreCase("author")){
						beginAuthor = false;
					}
					if(name.equalsIgnoreCase("entry")) {
						beginEntry = false;
						// The entry is added at its end tag, after all its child elements have
						// been read.
						opdsEntries.add(opdsEntry);
					}
					if(name.equalsIgnoreCase("content")){
						contentBegin = false;
					}
					// contentBegin is cleared first, so the content element's own end tag is not
					// emitted as a piece.
					if(contentBegin){
						String contentData = "</"+name+">";
						opdsEntry.content.add(contentData);
					}
					break;
				case XmlPullParser.TEXT:
					if(contentBegin){
						String contentData = parser.getText();
						// Only empty strings are dropped; whitespace between tags is kept as a
						// piece.
						if(contentData.length() != 0){
							opdsEntry.content.add(contentData);
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.w("SaGu", e);
		} catch (Exception e) {
			Log.w("SaGu", e);
		} finally {
			try {in.close();} catch (Exception e) {}
		}
		return opdsEntries;
	}
}
