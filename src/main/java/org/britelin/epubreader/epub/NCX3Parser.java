/*
 * Builds tables of contents from an EPUB 3 navigation document using Android's pull parser. parse
 * walks the events once. Each nav start tag opens a new ToC, a heading that is the very next start
 * tag supplies its title, and each li hands control to populate. populate consumes events up to
 * that li's closing tag and recurses for nested items. Parse errors end the walk and return the
 * tables gathered so far.
 */
package org.britelin.epubreader.epub;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.britelin.epubreader.EpubBook;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NCX3Parser {
	
		String ncxFile = null;
		/**
		 * A nav start tag sets this flag and any other start tag clears it. Text and end tags
		 * leave it alone, so whitespace between nav and its heading does not clear it.
		 */
		boolean previousTagIsNav = false;
		
		public NCX3Parser(String fileName){
			ncxFile = fileName;
		}

	    public  List<ToC> parse() throws IOException {
	    	Log.d("ncxFile = "+ncxFile);
	    	ToC current = null;
	    	List<ToC> entries = new ArrayList<ToC>();
	        XmlPullParser parser  = Xml.newPullParser();
	        // A missing file throws here, before the try, so the caller receives the IOException.
	        InputStream ncx = new FileInputStream (ncxFile);
	        String tag = null;

	        try {
	        	parser.setInput(ncx, null);
				// nextTag skips leading whitespace to the first element and otherwise throws
				// XmlPullParserException, which the outer catch turns into an empty result.
				int eventType = parser.nextTag();
				while (eventType != XmlPullParser.END_DOCUMENT) {
	                tag = parser.getName();
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
	                    	if(tag.equalsIgnoreCase("nav")){
	                    		current = new ToC();
	                    		current.epubType = Utils.getAttributes(parser).get("type");
	                    		entries.add(current);
	                    		previousTagIsNav = true;
	                    		break;
	                    	}else if(tag.equalsIgnoreCase("html")){
	                    		//do nothing
	                    	}else if(tag.equalsIgnoreCase("li") && current != null){
	                    		// An li that appears before any nav belongs to no table of contents.
	                    		ToC.ToCPoint tocPoint = current.newChild();
	                    		populate(tocPoint, parser);
	                    	}else if(previousTagIsNav && 
	                    				(tag.equalsIgnoreCase("h1") 
	                    				|| tag.equalsIgnoreCase("h2")
	                    				|| tag.equalsIgnoreCase("h3")
	                    				|| tag.equalsIgnoreCase("h4")
	                    				|| tag.equalsIgnoreCase("h5")
	                    				|| tag.equalsIgnoreCase("h6"))
	                    			){
	                    			boolean endH=false;
		                    		while(!endH){
		                    			switch(parser.next()){
		                    				case XmlPullParser.TEXT:
		                    					// Heading text is appended untrimmed, unlike
		                    					// populate's text, and the inner loop consumes the
		                    					// heading's end tag.
		                    					if(current.title==null)current.title="";
		                    					current.title+=parser.getText();
		                    					break;
		                    				case XmlPullParser.END_TAG:
		                    					if(parser.getName().equalsIgnoreCase(tag))endH=true;
		                    					break;
		                    				}
		                    		}
	                    		
	                    	}
	                    	previousTagIsNav = false;
	                        break;
	                }
	                // A failed next() ends the parse, keeping the tables read so far.
	                try{
	                	eventType = parser.next();
	                }catch(Exception e){
	                	Log.w(e);
	                	break;
	                }
	            }
	        } catch (XmlPullParserException e) {
	            Log.w(e);
	        }
	        return entries;
	    }
	    
	   
	    
	    
	    public void populate(ToC.ToCPoint np, XmlPullParser parser) throws XmlPullParserException, IOException 
	    {
	    	int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
	            String tag = parser.getName();
	            switch (eventType) {
	                case XmlPullParser.START_TAG:
	                	if(tag.equalsIgnoreCase("a")){
		                	// The link passes through replaceSuffixWithHTML with true, whereas
		                	// ManifestItem.setHref passes false.
		                	np.href = EpubBook.replaceSuffixWithHTML(Utils.getAttributes(parser).get("href"),true);
		                	Log.d("tocPoint.href="+np.href);
		                }else if(tag.equalsIgnoreCase("li")){
		                	ToC.ToCPoint np2 = np.newChild();
		                	// The nested call returns at the inner li's end tag, so this loop goes
		                	// on with the outer item's remaining events.
		                	populate(np2, parser);
		                }
	                    break;
	                case XmlPullParser.TEXT:
	                	String val = parser.getText().trim();
	                	if(val.length()>0) {
	                		// Text pieces are trimmed and joined with no separator, so Chapter in
	                		// one node and One inside a span become ChapterOne.
	                		np.title += val;
	                	}
	                	Log.d("tocPoint.title="+np.title);
	                	break;
	                case XmlPullParser.END_TAG:
	                	// Returning here consumes the closing li, so parse never sees it.
	                	if(tag.equalsIgnoreCase("li")) return;
	            }
	            eventType = parser.next();
			}
	    }

}
