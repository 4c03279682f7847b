/*
 * Reads an EPUB package (OPF) file with a pull parser in one of two modes. quickParse gathers only
 * metadata and the cover image href into bookInfo, and stops once both are known. parse fills
 * bookInfo and, when an EpubBook is supplied, the book's version, manifest items, NCX/nav href and
 * spine reading order. Each mode opens the file itself and hands the parser to the populate
 * methods. Each populate method consumes events up to its section's end tag, so the caller resumes
 * right after that section. contentCoverTag links the two passes of quickParse: the metadata step
 * sets it and the manifest step matches item ids against it.
 */
package org.britelin.epubreader.epub;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.britelin.epubreader.EpubBook;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OPFParser {
	EpubBook ebook = null;
	BookMetaData bookInfo = null;
	public String opfFile = null;
	/**
	 * Set after the spine is read, or after metadata when ebook is null; it ends parse's loop and
	 * is never reset, so a second parse call on the same instance reads nothing.
	 */
	public boolean finishedSpine = false;
	/**
	 * Value of the content attribute of a <meta name="cover"> tag, which is the manifest id of the
	 * cover image in EPUB 2 books.
	 */
	public String contentCoverTag = null;
	public OPFParser(String opfFile, EpubBook ebook, BookMetaData bookInfo)
	{
		this.opfFile = opfFile;
		this.bookInfo = bookInfo;
		this.ebook = ebook;
	}
	
	/**
	 * Collects only metadata and the cover image href, ending as soon as both steps are done, so
	 * later sections such as the spine are never read.
	 */
	public void quickParse() throws IOException
	{
		boolean finishedParsing = false;
		boolean managedParsedMetaData = false;
		boolean managedParsedManifest = false;
		boolean epub3 = false;
		XmlPullParser opfParser = Xml.newPullParser();
		InputStream fin = new FileInputStream(opfFile);
		try
		{
			opfParser.setInput(fin, null);
			int eventType = opfParser.next();
	        while (!finishedParsing && eventType != XmlPullParser.END_DOCUMENT)
	        {
	        	String tag = opfParser.getName();
	        	switch(eventType){
	        			case XmlPullParser.START_TAG:
	        				if(tag.equalsIgnoreCase("package"))
	        				{
	        					HashMap<String, String> atts = Utils.getAttributes(opfParser);
	        					String value = atts.get("version");
	        					// A substring test on the version attribute: "3.0" marks EPUB 3,
	        					// while "2.0" or "2.0.1" do not.
	        					if(value.contains("3"))
	        					{
	        						epub3 = true;
	        					}
	        					else
	        					{
	        						epub3 = false;
	        					}
	        				}
	        				else if(tag.equalsIgnoreCase("metadata"))
	        				{
	        					populateMetaData(opfParser, true);
	        					managedParsedMetaData = true;
	        					// an epub 2 book without a cover meta has no cover to look up in the manifest
	        			        if(!epub3 && contentCoverTag == null)
	        			        {
	        			        	managedParsedManifest = true;
	        			        }
	        				}
	        				else
	        				{
	        					// The manifest is scanned at most once, and not at all when the
	        					// metadata step has already marked it done.
	        					if(!managedParsedManifest)
	        					{
	        						if(tag.equalsIgnoreCase("manifest"))
	        						{
	        							populateManifestQuick(opfParser);
	        							managedParsedManifest = true;
	        						}
	        					}
	        				}
	        				break;
	        	}
		        // Checked after every event, so the file is abandoned as soon as both flags are
		        // true, which can be straight after metadata.
		        if(managedParsedManifest && managedParsedMetaData)
		        {
		        	finishedParsing = true;
		        }
	        	eventType = opfParser.next();
	        }
		}
		catch(XmlPullParserException e)
		{
			Log.w(e);
		}
		finally
		{
			try
			{
				fin.close();
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Full read: metadata always, plus version, manifest and spine when ebook is set; the loop
	 * ends after the spine, so anything after it is not read.
	 */
	public void parse() throws IOException
	{
		XmlPullParser opfParser = Xml.newPullParser();
		InputStream fin = new FileInputStream(opfFile);
		try
		{
			opfParser.setInput(fin, null);
			int eventType = opfParser.next();
	        while (!finishedSpine && eventType != XmlPullParser.END_DOCUMENT)
	        {
	        	String tag = opfParser.getName();
	        	switch(eventType){
	        			case XmlPullParser.START_TAG:
	        				if(tag.equalsIgnoreCase("package"))
	        				{
	        					// Version is stored on the book because populateManifest later
	        					// needs it to decide whether the NCX item counts.
	        					if(ebook != null)
	        					{
	        						HashMap<String, String> atts = Utils.getAttributes(opfParser);
		        					String value = atts.get("version");
		        					if(value.contains("3"))
		        					{
		        						//epub 3
		        						ebook.version = 3;
		        					}
		        					else
		        					{
		        						//epub 2
		        						ebook.version = 2;
		        					}
	        					}
	        				}
	        				else if(tag.equalsIgnoreCase("metadata"))
	        				{
	        					populateMetaData(opfParser, false);
	        					// Without a book there is nowhere to store manifest or spine data,
	        					// so parsing stops after metadata.
	        					if(ebook == null)
	        					{
	        						finishedSpine = true;
	        					}
	        				}
	        				else
	        				{
	        					if(ebook != null)
	        					{
		        					if (tag.equalsIgnoreCase("manifest"))
		        					{
		        						populateManifest(opfParser);
		        					}
		        					else if (tag.equalsIgnoreCase("spine"))
		        					{
		        						populateSpine(opfParser);
		        						finishedSpine = true;
		        					}
	        					}
	        				}
	        				break;
	        	}
	        	eventType = opfParser.next();
	        }
		}
		catch(XmlPullParserException e)
		{
			Log.w(e);
		}
		finally
		{
			try
			{
				fin.close();
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Reads metadata children into bookInfo until </metadata>. In quick mode it may leave early
	 * once title, cover id and creators are all known, leaving the parser inside the metadata
	 * element for the caller to continue from.
	 */
	public void populateMetaData(XmlPullParser opfParser, boolean quickParse) throws XmlPullParserException, IOException
	{
		int eventType = opfParser.next();
		while(eventType != XmlPullParser.END_DOCUMENT)
        {
        	String tag = opfParser.getName();
        	switch(eventType){
        			case XmlPullParser.START_TAG:
        				if(tag.equalsIgnoreCase("meta"))
        				{
        					// Meta tags are skipped once creators are known, in full mode always
        					// and in quick mode only when the cover id is also known, because meta
        					// tags only supply the cover id and creators.
        					if((!quickParse || contentCoverTag != null) && bookInfo.creators != null)
        					{
        						break;
        					}
        					HashMap<String, String> atts = Utils.getAttributes(opfParser);
        					String key = atts.get("name");
        					if(key != null)
        					{
        						if(key.equalsIgnoreCase("cover"))
        						{
        							contentCoverTag = atts.get("content");
        						}
        					}
        					String property = atts.get("property");
        					if(property != null)
        					{
        						if(property.equalsIgnoreCase("dcterms:creator"))
        						{
        							// A dcterms:creator meta replaces any creators collected so
        							// far with a fresh list holding just this name.
        							bookInfo.creators = new Vector<String>();
        							bookInfo.creators.add(opfParser.nextText());
        						}
        					}
        				}
        				else if(tag.equalsIgnoreCase("title"))
        				{
        					// Only the first title is kept; later title tags are left unread.
        					if(bookInfo.title == null)
        					{
        						bookInfo.title = opfParser.nextText();
        					}
        				}
        				else if(tag.equalsIgnoreCase("creator"))
        				{
        					if(bookInfo.creators == null)
        					{
        						bookInfo.creators = new Vector<String>();
        					}
        					bookInfo.creators.add(opfParser.nextText());
        				}
        				else if(tag.equalsIgnoreCase("subject"))
        				{
        					if(bookInfo.subject == null)
        					{
        						bookInfo.subject = new Vector<String>();
        					}
        					bookInfo.subject.add(opfParser.nextText());
        				}
        				else if(tag.equalsIgnoreCase("description"))
        				{
        					// Description, publisher, type and source keep the last value seen,
        					// unlike title, date, identifier and rights, which keep the first.
        					bookInfo.desc = opfParser.nextText();
        				}
        				else if(tag.equalsIgnoreCase("publisher"))
        				{
        					bookInfo.publisher = opfParser.nextText();
        				}
        				else if(tag.equalsIgnoreCase("date"))
        				{
        					if(bookInfo.date == null)
        					{
        						//populate only if date is null
        						bookInfo.date = opfParser.nextText();
        					}
        				}
        				else if(tag.equalsIgnoreCase("type"))
        				{
        					bookInfo.type = opfParser.nextText();
        				}
        				else if(tag.equalsIgnoreCase("identifier"))
        				{
        					if(bookInfo.identifier == null)
        					{
        						bookInfo.identifier = opfParser.nextText();
        					}
        				}
        				else if(tag.equalsIgnoreCase("source"))
        				{
        					bookInfo.source = opfParser.nextText();
        				}
        				else if(tag.equalsIgnoreCase("language"))
        				{
        					// Only the first language is stored.
        					if(bookInfo.language == null)
        					{
        						bookInfo.language = opfParser.nextText();
        					}
        				}
        				else if(tag.equalsIgnoreCase("rights"))
        				{
        					if(bookInfo.rights == null)
        					{
        						bookInfo.rights = opfParser.nextText();
        					}
        				}
        				break;
        			case XmlPullParser.END_TAG:
        				if(tag.equalsIgnoreCase("metadata"))
        				{
        					return;
        				}
        				break;
		        }
	        	// This break leaves the while loop, not the switch, so the method returns without
	        	// reaching </metadata>.
	        	if(quickParse && bookInfo.title != null && contentCoverTag != null && bookInfo.creators != null)
		        {
		        	break;
		        }
        		eventType = opfParser.next();
        }
	}
	
	/**
	 * Appends each itemref's idref to the book's reading order in document order, leaving out
	 * items marked linear="no", and returns at </spine>.
	 */
	public void populateSpine(XmlPullParser opfParser) throws XmlPullParserException, IOException
	{
		int eventType = opfParser.next();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
        	String tag = opfParser.getName();
        	switch(eventType)
        	{
    			case XmlPullParser.START_TAG:
    				HashMap<String, String> atts = Utils.getAttributes(opfParser);
					String idref = atts.get("idref");
					String linear = atts.get("linear");
					boolean addToSpine = true;
					if(linear != null)
					{
						// Only the exact value "no", ignoring case, removes an item; a missing or
						// other linear value keeps it.
						if(linear.equalsIgnoreCase("no"))
						{
							addToSpine = false;
						}
					}
					if(addToSpine)
					{
						ebook.addReadingOrderElement(idref);
					}
					break;
    			case XmlPullParser.END_TAG:
    				if(tag.equalsIgnoreCase("spine"))
    				{
    					return;
    				}
    				break;
		        }
	        	eventType = opfParser.next();
        }
	}
	
	/**
	 * Looks for the cover image among image items, taking the first one whose properties include
	 * cover-image (EPUB 3) or whose id equals contentCoverTag (EPUB 2), and stores its href; it
	 * returns at that match or at </manifest>.
	 */
	public void populateManifestQuick(XmlPullParser opfParser) throws XmlPullParserException, IOException
	{
		int eventType = opfParser.next();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
        	String tag = opfParser.getName();
        	switch(eventType)
        	{
    			case XmlPullParser.START_TAG:	
    				HashMap<String, String> atts = Utils.getAttributes(opfParser);
    				String mediaType = atts.get("media-type");
    				// Only items whose media type contains "image/" can be the cover, for example
    				// "image/jpeg".
    				if(mediaType.contains("image/"))
    				{
        				String properties = atts.get("properties");
        				if(properties != null)
        				{
        					//epub 3
        					if(properties.contains("cover-image"))
	        				{
	        					bookInfo.coverImage = atts.get("href");
	        					return;
	        				}
        				}
        				if(contentCoverTag != null)
        				{
        					//check if epub 2 image, which is cover image
							String id = atts.get("id");
							if(contentCoverTag.equals(id))
							{
								bookInfo.coverImage = atts.get("href");
								return;
							}
						}
    				}
				case XmlPullParser.END_TAG:
					if(tag.equalsIgnoreCase("manifest"))
					{
						return;
					}
			}
	    	eventType = opfParser.next();
        }
	}
	
	/**
	 * Turns each manifest item into a ManifestItem registered on the book by id, except the NCX
	 * item, whose href is kept only as the book's ncx. EPUB 3 books instead get ncx from the xhtml
	 * item whose properties contain "nav".
	 */
	public void populateManifest(XmlPullParser opfParser) throws XmlPullParserException, IOException
	{
		int eventType = opfParser.next();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
        	String tag = opfParser.getName();
        	switch(eventType)
        	{
    			case XmlPullParser.START_TAG:	
    				HashMap<String, String> atts = Utils.getAttributes(opfParser);
					String mediaType = atts.get("media-type");
					if(mediaType.equalsIgnoreCase("application/x-dtbncx+xml"))
					{
						// The NCX file is used only for EPUB 2; in EPUB 3 books the NCX item is
						// dropped and the nav document supplies ncx.
						if(ebook.version == 2)
						{
							// Percent escapes in href are decoded, so "chapter%201.xhtml" becomes
							// "chapter 1.xhtml"; URLDecoder also turns "+" into a space.
							ebook.ncx = URLDecoder.decode(atts.get("href"));
						}
					}
					else
					{
						ManifestItem mi = new ManifestItem();
						mi.setHref(URLDecoder.decode(atts.get("href")));
						mi.id = atts.get("id");
						mi.fallback = atts.get("fallback");
						if(mediaType.equalsIgnoreCase("application/xhtml+xml"))
						{
							mi.xhtmlMediaType = true;
							mi.mediaOverlay = atts.get("media-overlay");
							if(atts.get("media-overlay") != null)
							{
								mi.addMediaOverlayObject(mi.mediaOverlay);
							}
							String property = atts.get("properties");
							// properties is a space-separated list, but each flag is found by
							// substring test, so any token containing the word sets it.
							if(property != null)
							{
								if(property.contains("nav"))
								{
									ebook.ncx = mi.href;
								}
								if(property.contains("mathml"))
								{
									mi.containsMath = true;
								}
								if(property.contains("remote-resources"))
								{
									mi.remoteResources = true;
								}
								if(property.contains("scripted"))
								{
									mi.scripted = true;
								}
								if(property.contains("svg"))
								{
									mi.containsSvg = true;
								}
								if(property.contains("switch"))
								{
									mi.epubSwitch = true;
								}
							}
						}
						else if(mediaType.equalsIgnoreCase("video/mp4"))
						{
							// MP4 videos are recorded in the video list and still fall through to
							// the manifest registration below.
							ebook.addMp4Video(mi);
						}
						ebook.addManifestItem(mi.id, mi);
					}
					break;
				case XmlPullParser.END_TAG:
					if(tag.equalsIgnoreCase("manifest"))
					{
						return;
					}
			}
	    	eventType = opfParser.next();
        }
	}
}
