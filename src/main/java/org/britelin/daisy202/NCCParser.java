/*
 * Builds a book's table of contents and manifest from its NCC file. parse runs four steps in
 * order. populateDaisyMeta reads the head meta into a DaisyMetaObject. getNCCToLoad may swap in a
 * decrypted copy for protected books. parseNCC walks the body into a heading tree and a page list,
 * while populateToC records each referenced SMIL file in smilVector. populateManifestSpine then
 * turns those SMIL files, and the text files they name, into manifest and reading-order entries on
 * the EpubBook. tocList, smilVector, the body/span flags and the decryption state are instance
 * fields, so a second parse on the same instance appends to the first one's results.
 */
package org.britelin.daisy202;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.britelin.epubreader.EpubBook;
import org.britelin.epubreader.R;
import org.britelin.epubreader.epub.ManifestItem;
import org.britelin.epubreader.epub.ToC;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NCCParser {
	
	/**
	 * Only the four-argument constructor sets this; getNCCToLoad and populateManifestSpine
	 * dereference it.
	 */
	EpubBook ebook=null;
	public List<ToC> tocList = new ArrayList<ToC>();					
	public String nccFile=null;
	/**
	 * startBodyTag is true between the body start and end tags, and foundSpanTag makes sure only
	 * one page-list ToC is created; neither flag is reset between parses.
	 */
	public boolean startBodyTag=false,foundSpanTag=false;
	/**
	 * Set to the depth of the most recent heading that was added.
	 */
	public int currentLevel=1;
	public static final int H1=1;
	public static final int H2=2;
	public static final int H3=3;
	public static final int H4=4;
	public static final int H5=5;
	public static final int H6=6;
	public Context context=null;
	/**
	 * Set by getNCCToLoad once the user key and book key validate, and used to decrypt each SMIL
	 * file in populateManifestSpine.
	 */
	public byte[] decryptionKey=null;
	
	/**
	 * populateDaisyMeta replaces this with a new object at every closing head tag, so the object
	 * given to the constructor is superseded after the first parse step.
	 */
	public DaisyMetaObject daisyMetaObject=null;
	
	/**
	 * SMIL file names (hrefs with the fragment removed) in order of first appearance in the NCC,
	 * without duplicates.
	 */
	public Vector<String> smilVector = new Vector<String>();
	
	/**
	 * Becomes true only when a decrypted NCC contained "html".
	 */
	public boolean decryptSuccess=false;
	public boolean pdtbprotected=false;
	
	public NCCParser(String nccFile,Context context,DaisyMetaObject daisyMetaObject) {
		this.nccFile=nccFile;
		this.context=context;
		this.daisyMetaObject=daisyMetaObject;
	}

	public NCCParser(String nccFile,EpubBook eBook,Context context,DaisyMetaObject daisyMetaObject) {
		this.nccFile=nccFile;
		this.context=context;
		this.daisyMetaObject=daisyMetaObject;
		ebook=eBook;
	}

	public void parse() throws IOException {
		
		   // The first meta pass is needed to learn whether the book is protected before choosing
		   // which NCC to load.
		   populateDaisyMeta(nccFile);
		   
		   String nccLocalFile = nccFile;
		   
		   if (daisyMetaObject.protectedDaisyBook) {
			   
			   nccLocalFile=getNCCToLoad();
			   
			   //populate the meta again because nccFile might be changed
			   //although this can be further optimized, but leaving as it is now.
			   populateDaisyMeta(nccLocalFile);
			   
			   //make sure the protected flag is still set
			   daisyMetaObject.protectedDaisyBook=true;
		   }
		   
		   // parseNCC fills smilVector, which populateManifestSpine consumes, so these two calls
		   // must stay in this order.
		   parseNCC(nccLocalFile);
		   populateManifestSpine();
		   
		   if (decryptSuccess && daisyMetaObject.protectedDaisyBook) {
			   //if the daisy book was protected and the decryption was successful.
			   //now delete the unencrypted nccFile also as it is no longer needed
			   
			   new File(nccLocalFile).delete();
		   }
		   
	}
	
	public void parseNCC(String nccLocalFile) throws IOException {
		
		int     eventType;
		String  tag;
		
		// Each tocHnPoint keeps the latest point at its depth, so a heading attaches under the
		// last heading one level up; for h1, h2, h2, h3 the h3 goes under the second h2. A heading
		// with no earlier parent level dereferences null, and the catch below ends the parse.
		ToC tocMain = null;
		ToC tocPaged=null;
		ToC.ToCPoint tocH1Point=null;
		ToC.ToCPoint tocH2Point=null;
		ToC.ToCPoint tocH3Point=null;
		ToC.ToCPoint tocH4Point=null;
		ToC.ToCPoint tocH5Point=null;
		ToC.ToCPoint tocH6Point=null;

		
		/*Toc parsing*/
		XmlPullParser parser = Xml.newPullParser();
		// Opened before the try, so a missing file throws IOException to the caller.
		InputStream in1 = new FileInputStream(nccLocalFile);

		try {

			parser.setInput(in1, null);
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				tag = parser.getName();

				switch (eventType) {

				case XmlPullParser.START_TAG:
				{

				    // Each body start tag creates the main ToC and adds it to tocList, ahead of
				    // any page list.
				    if (tag.equalsIgnoreCase("body"))
				    {
					    tocMain = new ToC();	
					    tocMain.epubType="toc";
				        tocMain.title=context.getString(R.string.activity_toc);
				        tocList.add(tocMain);
					    startBodyTag=true;
				    }
					
					// Spans and headings before the body start tag are ignored.
					if (startBodyTag) {
						
						//parse pagebreaks if present
						if (tag.equalsIgnoreCase("span")) {
							
							// The page-list ToC is created on the first span in the body, whether
							// or not that span turns out to be a page marker.
							if (!foundSpanTag) {
								
								tocPaged = new ToC();
								tocPaged.title=context.getString(R.string.page_list);
								tocPaged.epubType="";
								tocList.add(tocPaged);
								foundSpanTag=true;
							}
							
							
							HashMap<String, String> attrMap =  getAttributes(parser);
							
							String classString = attrMap.get("class");
							// Only spans of the three page classes, matched ignoring case, become
							// page points.
							if(classString.equalsIgnoreCase("page-front") ||
							   classString.equalsIgnoreCase("page-normal") ||
							   classString.equalsIgnoreCase("page-special") 
								)
							{
								//populate page marker
								ToC.ToCPoint tocPoint=tocPaged.newChild();
								tocPoint.id = attrMap.get("id");
								// populateToC moves the parser to the span's end tag, consuming
								// everything inside; true makes the title carry the page label.
								populateToC(tocPoint,parser,true);
								// Safe to read after populateToC because attrMap was captured
								// while the parser was still on the start tag.
								tocPoint.classString=attrMap.get("class");
								
							}
						}
						//parse the normal toc, h1-> h6 one by one
						
						HashMap<String,String> hmap =  getAttributes(parser);
						if (tag.equalsIgnoreCase("h1") )
						{
							currentLevel=H1;
							// Each h1 starts a new top-level point, while the deeper pointers keep
							// their old values until the next heading of that depth.
							tocH1Point = tocMain.newChild();
							tocH1Point.id = hmap.get("id");
							tocH1Point.classString=hmap.get("class");
							populateToC(tocH1Point,parser,false);
						}
						
						if (tag.equalsIgnoreCase("h2") )
						{
							
							tocH2Point = tocH1Point.newChild();
							tocH2Point.id = hmap.get("id");
							tocH2Point.classString=hmap.get("class");
							populateToC(tocH2Point,parser,false);
							currentLevel=H2;
						}
						
						if (tag.equalsIgnoreCase("h3") )
						{
							tocH3Point = tocH2Point.newChild();
							tocH3Point.id = hmap.get("id");
							tocH3Point.classString=hmap.get("class");
							populateToC(tocH3Point,parser,false);
							currentLevel=H3;
						}
						
						if (tag.equalsIgnoreCase("h4") )
						{
							tocH4Point = tocH3Point.newChild();
							tocH4Point.id = hmap.get("id");
							tocH4Point.classString=hmap.get("class");
							populateToC(tocH4Point,parser,false);
							currentLevel=H4;
						}
						
						if (tag.equalsIgnoreCase("h5") )
						{
							tocH5Point = tocH4Point.newChild();
							tocH5Point.id = hmap.get("id");
							tocH5Point.classString=hmap.get("class");
							populateToC(tocH5Point,parser,false);
							currentLevel=H5;
						}
					
						if (tag.equalsIgnoreCase("h6") )
						{
							tocH6Point = tocH5Point.newChild();
							tocH6Point.id = hmap.get("id");
							tocH6Point.classString=hmap.get("class");
							populateToC(tocH6Point,parser,false);
							currentLevel=H6;
						}
					}
				}

					break;

				case XmlPullParser.END_TAG:
				{
					if (tag.equalsIgnoreCase("body"))
					 startBodyTag=false;
				}	
					break;
				default:
					break;
				
				}

				// After populateToC, the parser sits on the heading's or span's end tag, so this
				// moves past it and that end event never reaches the END_TAG case.
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any exception is logged and ends the walk, leaving the ToC entries built so far.
			Log.w("SaGu", e);
		}
		
		/*Toc parsing ends*/
		
	}
	
	
	public void populateManifestSpine() throws IOException {
		
		// Tracks the text files already added, so each gets one manifest item; later SMIL files
		// that point to the same file are attached as extra media overlays.
		Vector<String> listOfTextSrc=new Vector<String>();
		File ncc = new File(nccFile);

	    for (int i=0; i < smilVector.size();i++){
	    	
	    	String smilFileParse=null;
	    	
	    	if (smilVector.get(i).startsWith("file://"))
	    		smilFileParse=smilVector.get(i).substring(7);
	    	else 
	    		smilFileParse=ncc.getParent()+File.separator+smilVector.get(i);
	    	// The returned index is handed to SMILParser for this file.
	    	int index=ebook.addSmilFile(smilFileParse);
	    	
	    	Log.d("NCCPArser:populateManifestSpine: smilFileParse=" + smilFileParse + ", index=" + index);
	    	
	    	// decryptSuccess is only set inside getNCCToLoad's protected branch, so here the path
	    	// is switched to a decrypted temporary copy for SMILParser to read.
	    	if (ebook.daisyBookDecryptionKeyFile!=null && decryptSuccess) {
				//decrypt SMIL file is required
				String data = Daisy202Utils.getDecryptedFileContents(decryptionKey,smilFileParse);
				smilFileParse = Utils.writeTempDecryptedFile(smilFileParse, data, context);		
	    	}
	    	
	    	// Base directory is the original NCC's folder even when a decrypted copy is being
	    	// parsed.
	    	SMILParser smilParser = new SMILParser(smilFileParse,ncc.getParent(),index);
	    	Vector<String> textFiles=smilParser.quickParseTextFiles();
	    	
	    	for (int j=0; j < textFiles.size();j++){
	    		String textSrcFile=null;
	    		// An empty text source means the text lives in the NCC itself, so the NCC path is
	    		// used instead.
	    		if (textFiles.get(j).length()==0)
	    			textSrcFile=nccFile;
	    		else
	    			textSrcFile=textFiles.get(j);
	    		
	    		Log.d("textSrcFile[" + j + "]=" + textSrcFile);
	    		
	    		if (!listOfTextSrc.contains(textSrcFile)) {
	    			
	    			Log.d("!listOfTextSrc not contains");
	    			
	    			listOfTextSrc.add(textSrcFile);
				    ManifestItem item=new ManifestItem();
					// The href is URL-decoded, so "chapter%201.html" becomes "chapter 1.html".
					item.setHref(URLDecoder.decode(textSrcFile));
					// The id is the raw entry from the SMIL, including an empty string for the NCC
					// case, and the lookup in the else branch uses the same key.
					item.id=textFiles.get(j);
					item.xhtmlMediaType=true;
					// mediaOverlay keeps the first SMIL that referenced this text file; later ones
					// only go through addMediaOverlayObject.
					item.mediaOverlay = smilVector.get(i);
					item.addMediaOverlayObject(smilVector.get(i));
					ebook.addManifestItem(item.id, item);
					// Reading order therefore follows each text file's first appearance across
					// smilVector's order.
					ebook.addReadingOrderElement(item.id);
	    		} else {
	    			ebook.manifestItemMap.get(textFiles.get(j)).addMediaOverlayObject(smilVector.get(i));
	    		}
	    	}
		    	
    		// Each SMIL file also gets its own manifest item, keyed by its href as written in the
    		// NCC.
    		ManifestItem item=new ManifestItem();
			item.id=smilVector.get(i);
			item.setHref(URLDecoder.decode(smilVector.get(i)));				
			ebook.addManifestItem(item.id, item);
	    	
			// Under this condition smilFileParse points to the decrypted temporary copy, not the
			// book's file.
			if (decryptSuccess && daisyMetaObject.protectedDaisyBook) {
				//if daisy book is protected (decrypted), then
				//delete the just decrypted SMIL file
				new File(smilFileParse).delete();
			}
	    	
	    }
			
	}
	
    /**
     * Reads forward from the opening span or heading to its end tag, taking the href of the last a
     * element and the last non-empty text as the title; the parser must be on the opening tag when
     * called.
     */
    public void populateToC(ToC.ToCPoint tocPoint,  XmlPullParser parser,boolean span) throws XmlPullParserException, IOException 
	    
	    {
	        int eventType;
	        String tag=null;
	        eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {

	            tag = parser.getName();

	            switch (eventType) {

	            case XmlPullParser.START_TAG:
	            	{	
	            	if (tag.equalsIgnoreCase("a")){
	            		HashMap<String, String>  attrMap = getAttributes(parser);
	            		tocPoint.href=attrMap.get("href");
	            	}
	            	
	                // Runs on every later start tag too, but smilVector.contains keeps the name
	                // from being added twice.
	                if (tocPoint.href!=null) {
	                	
	                	if (tocPoint.href.startsWith("javascript:")) {
	                		// "javascript:open('a.smil#p1')" reduces to "a.smil#p1", the text
	                		// between the first pair of single quotes.
	                		int quoteStart=tocPoint.href.indexOf("'")+1;
	                		int quoteEnd=tocPoint.href.indexOf("'",quoteStart);
	                		tocPoint.href=tocPoint.href.substring(quoteStart, quoteEnd);
	                	}
	                	
		            	// "a.smil#p1" yields "a.smil"; an href without "#" makes substring throw,
		            	// and parseNCC's catch then ends the walk.
		            	int hashPoint=tocPoint.href.lastIndexOf("#");
		            	String smilName=tocPoint.href.substring(0,hashPoint);
		            	if (!smilVector.contains(smilName))
		            		smilVector.add(smilName);
	                }
            	}
	                break;
	            	case XmlPullParser.END_TAG:
	            	{

	                        // Returning on the end tag leaves the parser there for the caller's
	                        // next() to step past.
	                        if (tag.equalsIgnoreCase("span") || tag.equalsIgnoreCase("h1") || tag.equalsIgnoreCase("h2") || tag.equalsIgnoreCase("h3") || tag.equalsIgnoreCase("h4") || tag.equalsIgnoreCase("h5") || tag.equalsIgnoreCase("h6") )
	                        {
	                             return;
	                        }
	             }
	                        break;
	            	case XmlPullParser.TEXT:
	            	{
	            		// Text nodes are trimmed, and a later non-empty one replaces an earlier
	            		// title.
	            		String v=parser.getText().trim();
	            		if (v.length()>0) {
	            		if (span) {
	            			// Page markers get the localized page word, a space, then the marker
	            			// text.
	            			tocPoint.title=context.getString(R.string.page)+" "+v;
	            		} else {
	            			tocPoint.title=v;
	            		}
	            	}	
	            	}
	            		break;
					default:
						break;
	            }

	            eventType = parser.next();
	        }
	    }
    
    public void populateDaisyMeta(String nccFile) throws IOException {
    	
       // These flags limit meta and title capture to the head element.
       boolean inHeadTag=false,inTitleTag=false;
       HashMap<String,Vector<String>> daisyMetaMap= new HashMap<String,Vector<String>>();
       
       String daisyTitle=null;
       
       InputStream in = new FileInputStream(nccFile);
       XmlPullParser parser = Xml.newPullParser();
       try {
          parser.setInput(in, null);
          int eventType = parser.getEventType();
          while (eventType != XmlPullParser.END_DOCUMENT) {
             String tag = parser.getName();
             switch (eventType) {
	             case XmlPullParser.START_TAG:
	             {
	            	 if (tag.equalsIgnoreCase("head"))
	            	     inHeadTag=true;
	            	if (inHeadTag) {
	            		
	            		if (tag.equalsIgnoreCase("title"))
	            			inTitleTag=true;
	            		
	            		if (tag.equalsIgnoreCase("meta")) {
	            			
	            			int attributeCount = parser.getAttributeCount();
	            			
	            			String metaKeyName=null;
	            			String metaKeyValue=null;
	            			String metaKeySchemeName=null;
	            			
		            		// Each meta maps to a two-element vector: content, then scheme, which
		            		// may be null; a repeated key overwrites the earlier entry.
		            		Vector<String> metaValueVector=new Vector<String>();
	            			
	            			for (int i=0; i < attributeCount;i++) {
	            				String attributeName = parser.getAttributeName(i);
	            				// http-equiv and name both set the key, so when both are present
	            				// the one that comes later in attribute order wins.
	            				if (attributeName.equals("http-equiv")) {
	            					metaKeyName=parser.getAttributeValue(i);
	            				} else if (attributeName.equals("name")) {
	            					metaKeyName=parser.getAttributeValue(i);
	            				} else if (attributeName.equals("content")) {
	            					metaKeyValue=parser.getAttributeValue(i);
	            				} else if (attributeName.equals("scheme")) {
	            					metaKeySchemeName=parser.getAttributeValue(i);
	            				}
	            			}
	            			
	            			if (metaKeyName!=null && metaKeyValue!=null) {
		            			
	            				metaValueVector.add(metaKeyValue);
	            				metaValueVector.add(metaKeySchemeName);
	            				daisyMetaMap.put(metaKeyName, metaValueVector);
	            			}
	            		}
	            	}
	             }
	             break; 
	             
	             case XmlPullParser.END_TAG:
		             {
		            	 if (tag.equalsIgnoreCase("title")) {
		            		 inTitleTag=false;
		            	 }
		            	 
		            	 if (tag.equalsIgnoreCase("head")) {
		            	     inHeadTag=false;
		            	     
		            	     // The object is only rebuilt when the head closes, so if parsing
		            	     // fails earlier the field keeps its previous value.
		            	     DaisyMetaObject dm=new DaisyMetaObject();
		            	     dm.populate(daisyMetaMap,daisyTitle);
		            	     daisyMetaObject=dm;
		            	 }
		             }
		             break; 
	             
	                 case XmlPullParser.TEXT: 
	                 {
	                	  if (inTitleTag) {
	                		  // If the title holds several text nodes, the last one wins.
	                		  daisyTitle=  parser.getText().trim();
	                		  Log.d("title",daisyTitle);
	                	  }
	                 }
	                 break;
                 	default:break;
             }
             eventType = parser.next();
          }
       } catch (XmlPullParserException ex) { 
             // Only parser errors are caught here; an IOException reaches the caller after the
             // finally block closes the stream.
             Log.w("SaGu",ex);
       } finally {
             in.close();
       }
    	
    }
    
    public String getNCCToLoad() {
    	
    	// Starts as the original NCC and changes only when decryption succeeds.
    	String nccFileToLoad=nccFile;
    	
    	try {
    		//check for decryption here
    		//DAISY2 and PDTB2
    		if (ebook.daisyBookDecryptionKeyFile!=null
    				&& daisyMetaObject.protectedDaisyBook) {
    			//check pdtb version
    			if (daisyMetaObject.pdtb_Version.equalsIgnoreCase("1.0.0")) {
    				//PDTB - handle it internally
    				UAKObject uakObject = Daisy202Utils.getUAKObject(ebook.daisyBookDecryptionKeyFile,context);
    				// The producer's book key file is resolved relative to the book's OPF base
    				// directory.
    				BookKeyObject bookKeyObject = Daisy202Utils.getBookKeyObject(ebook.opfBaseDir + File.separator + daisyMetaObject.pdtb1_producerBookKey);
    				
    				//Make sure that uakObject and bookKeyObject both belong to the same project
    				boolean result=Daisy202Utils.validateUAKVsBookKey(uakObject, bookKeyObject);
    				
    				// On a mismatch nothing is decrypted, and the original NCC is used.
    				if (result) {
    					//everything ok, then start the decryption process
    					decryptionKey = Daisy202Utils.getDecryptionKey(uakObject.decryptKey,bookKeyObject.decryptKey);
    					// The combined key is kept for the SMIL files, while the NCC itself is
    					// decrypted from the two raw keys.
    					String decryptedNCCFile = ebook.opfBaseDir + File.separator + daisyMetaObject.pdtb1_producerNccFile;
    					String data = Daisy202Utils.getDecryptedFileContents(uakObject.decryptKey,bookKeyObject.decryptKey,decryptedNCCFile);
    					//data contains decrypted ncc, now write it to ncc
    					if (data.toLowerCase().contains("html")) {
    						//if decrypted ok, then the file should contain HTML content
    						nccFileToLoad=Utils.writeTempDecryptedFile(daisyMetaObject.pdtb1_producerNccFile, data, context);
    						// Counts as success only if the decrypted text contains "html",
    						// ignoring case.
    						decryptSuccess=true;
    					}
    				} else {
    					//if uakObject does not match with bookKeyObject, 
    					//then we cannot decrypt the book
    					Log.d("epubReader","Cannot decrypt the book, continue with Facade book");
    				}
    			}
    			
    			
				if (daisyMetaObject.pdtb_Version.equalsIgnoreCase("2005-1")) {
					// This version is only logged, and the original NCC is used.
					Log.d("epubReader","Encountered unhandled PDTB2 Version, continue with Facade book");
				}
				
     
    		} //if ebook loaded
    	}catch (Exception e) {
    		// Any failure during decryption falls back to the original NCC.
    		Log.w("SaGu", e);
    	}
    	
    	// Guards against a null path returned from writing the temporary file.
    	if (nccFileToLoad==null)
    		nccFileToLoad=nccFile;
    	
    	return nccFileToLoad;
    }
    
    /*-----------*/
    public static HashMap<String, String>  getAttributes(XmlPullParser parser)
	{		
			// On an end tag getAttributeCount returns -1, so the loop is skipped and the map is
			// empty; this is what parseNCC gets after populateToC.
			int len=parser.getAttributeCount();
			HashMap<String, String> attributes = new HashMap<String, String>();		

			
			
			for (int i=0;i < len;i++)		
				
			{		
					String name=parser.getAttributeName(i);
					String value=parser.getAttributeValue(i);
					
					// A repeated attribute name keeps only its last value.
					attributes.put(name, value);
			}		

			return attributes;		
	}
}
