/*
 * Reads an OPDS Atom feed file and turns each entry element into an Option, which is added to
 * directories; parse returns that list. parse walks the document with a namespace-aware pull
 * parser and stores the text of each id element it meets outside an entry in xmlId. When an entry
 * starts, an xmlId containing "catalog" sends it to populateEntryCatalog, and any other id sends
 * it to populateEntryBook. Each populate method consumes events up to its entry's end tag, copies
 * what it finds into instance fields, builds one Option and returns, so parse resumes after that
 * entry. Fields and directories live on the object, so a second parse call on the same instance
 * appends to the first call's results.
 */
package org.britelin.epubreader.epub;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A class for OPDS(Open Publication Distribution System) parser.
 */
public class OPDSParser {
	
	/**
	 * path of the opds file
	 */
	public String path = null, title = null, linkpath = null, id = null,
			 updated = null, content= null, authorName="", uri = null, published = null,
			 summary = null, category = null, linkNextPath = null, linkImage=null, price =null,
			 xmlId = null, data = null, idPath = null;
	/**
	 * the resource for opds file
	 */
	public int iconID = -1;
	/**
	 * true while inside a content element
	 */
	public boolean beginEntry = false;
	
	/**
	 * Filled by the populate methods, one Option per entry in document order, and returned by
	 * parse as this same list.
	 */
	List<Option> directories = new ArrayList<Option>();
	/**
	 * OPDS Parser
	 * @param path args
	 */
	public OPDSParser(String path) {
		this.path = path;
	}
	/**
	 * OPDS Parser
	 * @param path args
	 */
	public OPDSParser(String path,int iconID){
		// iconID is handed to each Option built for a catalog entry; book entries pass other
		// values instead.
		this.path = path;
		this.iconID = iconID;
	}
	
	/**
	 * get the attributes of an element
	 * @param parser
	 * @return a hash map that represents the name-value pairs
	 */
	public static HashMap<String, String> getAttributes(XmlPullParser parser) {
		// Keys are attribute names as the parser reports them, which with namespace awareness are
		// local names without a prefix. A repeated name keeps its last value. Off a start tag the
		// count is -1, so the loop does not run and the map comes back empty.
		int count = parser.getAttributeCount();
		
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < count; i++) {
			String key      = parser.getAttributeName(i);
			String value    = parser.getAttributeValue(i);
			attributes.put(key, value);
		}
		return attributes;
	}
	/**
	 * parse the OPDS file
	 * @param input_file
	 * @return List<Option> a list of option elements (entry file)
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public List<Option> parse(String input_file) throws IOException, XmlPullParserException {
		
		Log.d("input_file",input_file);
		
		// Opened before the try block, so a missing file throws FileNotFoundException to the
		// caller; once open, the stream is closed in the finally block.
		FileInputStream in = new FileInputStream(input_file);
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName returns local names, so "entry" and "id" match
			// even when the feed writes them with a prefix.
			factory.setNamespaceAware(true);
			
			XmlPullParser parser = factory.newPullParser();
			
			parser.setInput(in, null);
			// The first event is START_DOCUMENT, whose name is null; it reaches the default
			// branch, so no string compare runs on it.
			int eventType = parser.getEventType();
			int entryNumber = 1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
			 String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:	
					if(name.equalsIgnoreCase("content"))
						beginEntry = true;
					if(name.equalsIgnoreCase("id"))
	       				xmlId = parser.nextText();
					if (name.equalsIgnoreCase("entry")){
						// The choice rests on the id read most recently outside an entry, usually
						// the feed's own id, so every entry in one feed normally takes the same
						// path.
						if(xmlId.contains("catalog")){
							populateEntryCatalog(parser);
						}else{						
							populateEntryBook(parser);
						}
					entryNumber++;
					}
					break;
				case XmlPullParser.END_TAG:
					 if(name.equalsIgnoreCase("content"))
				          beginEntry = false;
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.w(e);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {in.close();} catch (Exception e) {}
		}
		return directories;
	}
	/**
	 * Construct the OPDS file, and if it is a catalog entry
	 * we should recursively open an OPDS file from ATOM file
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void populateEntryCatalog(XmlPullParser parser) throws XmlPullParserException, IOException{
		 // nextTag skips whitespace-only text and throws XmlPullParserException on any other text.
		 // Each element in a catalog entry therefore has to be read here by nextText or by the
		 // content step, or else hold no text. The exception passes up to parse, which logs it.
		 int eventType = parser.nextTag();
		 while (eventType != XmlPullParser.END_DOCUMENT) {
			 String name = parser.getName();
			 Log.d(name);
		        switch (eventType) {
			        case XmlPullParser.START_TAG:	
			        	if(name.equalsIgnoreCase("title"))
			        		title = parser.nextText();
			        	if(name.equalsIgnoreCase("link")){
			        		HashMap<String, String> nv = getAttributes(parser);
			        		String type = nv.get("type");
			        		// A link without a type attribute is passed over; the last matching link wins.
			        		if(type == null) type = "";
			        		// A substring match, so a type such as
			        		// application/atom+xml;profile=opds-catalog also counts.
			        		if(type.contains("application/atom+xml") || type.contains("text/html")){
			        			linkNextPath = nv.get("href");			        			
			        			Log.d(" linkNextPath="+linkNextPath);
			        		}
			        	}
			        	if(name.equalsIgnoreCase("content")) {
		                    // Only text that comes first in the element is kept. An empty content
		                    // element leaves content as it was, which is null after the reset at
		                    // the end of each entry.
		                    eventType = parser.next();
		                    if( eventType == XmlPullParser.TEXT)
		                        content = parser.getText();                  
		                }
				        if(name.equalsIgnoreCase("updated"))
			        		updated = parser.nextText();
			        	if(name.equalsIgnoreCase("id"))
			        		id = parser.nextText();
			        	
				        if(name.equalsIgnoreCase("author"))
				       	    Log.d("author");
				        // Inside an author block this picks up the author's name, but data is not
				        // passed to the catalog Option.
				        if (name.equalsIgnoreCase("name")){
				        	data = parser.nextText();
				        }			      			      		
			        	break;
			        case XmlPullParser.END_TAG:
			        	 if(name.equalsIgnoreCase("entry")) {
			        		 String idPath;
			        		if(id.contains("http"))
			        			idPath = id;
			        		else
			        			idPath = linkNextPath;
			        		Log.d("title + idPath+ content"+title + idPath+ content);
			        		// Fields other than content persist on the parser between entries, so a
			        		// value missing from this entry carries over from the previous one.
			        		Option opt = new Option(title,idPath, content, iconID, null);
				            directories.add(opt);
				            content = null;
				            // Returning at the entry's own end tag lets parse's loop go on to the
				            // next sibling element.
				            return;
			             }
			        	break;
		        default:
		        	break;
		    }
		     eventType = parser.nextTag();
		 }
	}
	/**
	 * process the OPDS file.(not catalog entry)
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void populateEntryBook(XmlPullParser parser) throws XmlPullParserException, IOException{
		// next is used here rather than nextTag, so text anywhere in a book entry is allowed; text
		// events have a null name and fall to the default branch.
		int eventType = parser.next();
		// Set once an html link whose href lacks "buy" has been stored as linkNextPath in this
		// entry.
		boolean htmlLinkFound = false;
		 while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
		        switch (eventType) {
			        case XmlPullParser.START_TAG:	
			        	if(name.equalsIgnoreCase("title")) {
			        		title = parser.nextText();
			        	}
				        if(name.equalsIgnoreCase("id")) {
				        	id = parser.nextText();
				        }
				        if (name.equalsIgnoreCase("name")) {
				        	// Each author is appended with a leading space, so the names A and B
				        	// give " A B".
				        	authorName += (" " +parser.nextText());
				        }
				        if (name.equalsIgnoreCase("uri")) {		        		
				            uri = parser.nextText();
				        }
				        if (name.equalsIgnoreCase("published")) {
				        	published = parser.nextText();
				        }
				        if (name.equalsIgnoreCase("updated")) {
				        	updated = parser.nextText();
				        }
				        if (name.equalsIgnoreCase("summary")) {
				        	summary = parser.nextText();
				        }
				        if (name.equalsIgnoreCase("category")) {
				        	category += (" "+ parser.nextText());
				        }
				        if(name.equalsIgnoreCase("link")) {
				        	HashMap<String, String> nv = getAttributes(parser);
				        	String type = nv.get("type");
				        	if(type == null) type = "";
				        	// Only png links whose href contains "thumbnail" become the cover
				        	// image; if there are several, the last one wins.
				        	if (type.equalsIgnoreCase("image/png")){
				        		String holder = nv.get("href");
				        		if(holder.contains("thumbnail")){
				        			linkImage = nv.get("href");				        			
				        		}
				        	}
				        	if(type.contains("text/html")){
				        		String holder = nv.get("href");
				        		// Html links whose href contains "buy" are skipped, so a purchase
				        		// page does not become the entry's path.
				        		if(!holder.contains("buy")){
				        			htmlLinkFound = true; 
				        			linkNextPath = holder;
				        			
				        		}
				        	}
				        	// The atom href replaces linkNextPath, so whichever of the html and
				        	// atom links comes later in the entry decides the path.
				        	if(type.contains("application/atom+xml")){
				        		String holder = nv.get("href");
				        		Log.d("href= " + holder);
				        		if(htmlLinkFound && linkNextPath==null){
					        		int atomIndex = holder.lastIndexOf(".atom");
					        		linkNextPath =  holder.substring(0, atomIndex);
									Log.d(linkNextPath);
					        	}else linkNextPath = holder;			        			
				        	}		        	
				        }
				        // As with price below, only text that comes first in the element is
				        // stored.
				        if(name.equalsIgnoreCase("content")) {
				        	eventType = parser.next();
				        	if( eventType == XmlPullParser.TEXT)
				        		content = parser.getText(); 
				        }
				        if(name.equalsIgnoreCase("price")) {
				            eventType = parser.next();
				            if( eventType == XmlPullParser.TEXT)
				               price = parser.getText(); 
				        }
				        break;
			        case XmlPullParser.END_TAG:
			        	 if(parser.getName().equalsIgnoreCase("entry")) {
			        		 // The Option's text is the author names, or the content text if no
			        		 // author name was read.
			        		 if(authorName.equalsIgnoreCase(""))
	                        	 data = content;
	                         else data = authorName;
			        		 if(id.contains("http"))
			        			idPath = id;
			        		 else idPath = linkNextPath;				        	 
			        		 // Book Options carry price and cover image; catalog Options carry
			        		 // iconID instead.
			        		 Option opt = new Option(title, idPath, data ,price,0,false,linkImage);
			        		 Log.d("data=  "+ data);
			        		 Log.d("title,idPath,data,price,0,false,linkImage = "+title+idPath+data+price+linkImage);
			        		 // Author names, price, cover and content are reset after each entry,
			        		 // unlike the other fields, which carry over.
			        		 authorName=""; price=null; linkImage=null; content=null;
			        		 directories.add(opt);
			        		 return;
			        	 }
	        		break;
		        default: break;
		    }
		    eventType = parser.next();
		}
	}
}
