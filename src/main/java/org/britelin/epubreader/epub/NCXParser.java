package org.britelin.epubreader.epub;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.britelin.epubreader.EpubBook;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * NCXParser class is used to parse the epub NCX file.
 * The NCX file contains the hierarchy of the chapters,
 * playOrder, and navigate link
 */
public class NCXParser {
	/**
	 * the ncx file 
	 */
	String ncxFile = null;
	/**
	 * true for the navMap Finished
	 */
	boolean finishedNavMap = false;
	
	/**
	 * Constructor for NCXparser class
	 * @param fileName the ncxFile
	 */
	public NCXParser(String fileName){
		ncxFile = fileName;
	}
	/**
	 * fill a navPoint (title, href and nested navPoints) from the ncx file
	 * @param tocPoint
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void populate(ToC.ToCPoint tocPoint, XmlPullParser parser) throws XmlPullParserException, IOException {
		
		// nextTag() skips whitespace text but throws if it meets non-whitespace text, so stray
		// text inside a navPoint ends the parse with an XmlPullParserException.
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			
			switch (eventType) {
			case XmlPullParser.START_TAG:	
				// The first tag inside navLabel is taken to be text; nextText() reads it and
				// leaves the parser on that tag's END_TAG.
				if(name.equalsIgnoreCase("navLabel")) {
					parser.nextTag();
					tocPoint.title =  parser.nextText();	
				}
				else if(name.equalsIgnoreCase("content")){
					HashMap<String, String> nv = Utils.getAttributes(parser);
					String xhtmlSrc = nv.get("src");
					// The content src is rewritten with EpubBook.replaceSuffixWithHTML before it
					// is stored as the point's link.
					tocPoint.href = EpubBook.replaceSuffixWithHTML(xhtmlSrc, true);
				} else if (name.equalsIgnoreCase("navPoint") ) {
					HashMap<String, String> nv = Utils.getAttributes(parser);
					ToC.ToCPoint np = tocPoint.newChild();
					np.id = nv.get("id");
					// Recursion builds the nested hierarchy; the call returns on the END_TAG of
					// the child navPoint, so this loop resumes inside the parent.
					populate(np, parser);
				} 
				
				break;
		
			case XmlPullParser.END_TAG:
					// Only a navPoint end tag ends this level; other end tags, such as navLabel
					// and content, are passed over.
					if (name.equalsIgnoreCase("navPoint") ){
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
	 * parse the ncx file
	 * @return a list of ToC file points 
	 * @throws IOException
	 */
	public List<ToC> parse() throws IOException {

		ToC toc = new ToC();

		try {
		  XmlPullParser parser =  Xml.newPullParser(); 
			
			InputStream in = new FileInputStream(ncxFile);
			parser.setInput(in, null);
			
			// The first nextTag() expects the document to begin with a start tag after any prolog
			// whitespace.
			int eventType = parser.nextTag();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
			 String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:					
					if (name.equalsIgnoreCase("navPoint") ) {
						HashMap<String, String> nv = Utils.getAttributes(parser);
						ToC.ToCPoint np = toc.newChild();
						np.id = nv.get("id");
						// Each top-level navPoint becomes a direct child of the single ToC;
						// populate consumes its whole subtree.
						populate(np, parser);
					} 
					break;
				default:
					break;
				}
				// next() rather than nextTag() here, so text between top-level elements does not
				// throw.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A malformed file is logged and the partly built ToC is still returned, never an
			// exception.
			Log.w(e);
		}

		// The result list always holds exactly one ToC, empty when no navPoint was found.
		List<ToC> result = new ArrayList<ToC>();
		result.add(toc);
		return result;
	}
}
