/*
 * Reads one SMIL media-overlay file into SMILParObject entries, kept both in document order
 * (smilParList) and in a map keyed by the text fragment id (smilParMap). A par start tag opens a
 * new entry, the text and audio children inside it fill that entry, and the par end tag files it
 * in both collections. Audio paths get opfBaseDir prefixed, and clip times go through
 * getPlayTimeInteger. The textref and type of a seq element are kept in epubTextRef and epubType,
 * the last seq read winning.
 */
package org.britelin.epubreader.epub;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMILParser 
{
	public String path = null;
	public String epubTextRef = null;
	public String epubType = null;
	public String seqID = null;
	public String opfBaseDir = null;
	public HashMap <String, SMILParObject> smilParMap = null;
	public Vector <SMILParObject> smilParList = null;
	
	public SMILParser(String path, String opfBaseDir)
	{
		this.path = path;
		this.opfBaseDir = opfBaseDir;
	}
	public String getPath()
	{
		return path;
	}
	/**
	 * Each call replaces smilParMap and smilParList. On a parse error the entries read so far are
	 * kept, and the stream is closed either way.
	 */
	public void parseSMIL() throws IOException
	{
		 FileInputStream fin = new FileInputStream(path);
		 SMILParObject smilParObj = null;
		 smilParMap = new HashMap<String, SMILParObject>();
		 smilParList = new Vector<SMILParObject>();
		 try 
		 {
		 XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
         // With namespace awareness on, attribute names are local names, so "epub:textref" is
         // looked up as "textref".
         factory.setNamespaceAware(true); 
         XmlPullParser parser = factory.newPullParser(); 
         parser.setInput(fin, null);
         // Starts at the current START_DOCUMENT event rather than calling next first; that event
         // has no name and is not matched by the switch.
         int eventType = parser.getEventType();
         while (eventType != XmlPullParser.END_DOCUMENT)
         {
 	        	String name=parser.getName();
 	        	switch(eventType)
				{
					case XmlPullParser.START_TAG:							
							if(name.equalsIgnoreCase("seq"))
							{
								HashMap<String, String> atts = getAttributes(parser);
								epubTextRef = atts.get("textref");
								epubType = atts.get("type");
							}
							if (name.equalsIgnoreCase("par")){
								smilParObj = new SMILParObject();
								HashMap<String, String> atts = getAttributes(parser);
								smilParObj.parId = atts.get("id");
							}
							if (name.equalsIgnoreCase("text"))
							{
								HashMap<String, String> atts = getAttributes(parser);
								// text and audio tags are expected inside a par, since they write
								// to the entry the last par start tag created.
								smilParObj.src = atts.get("src");
							}
							if (name.equalsIgnoreCase("audio"))
							{
								HashMap<String, String> atts = getAttributes(parser);
								// The audio src is made relative to the OPF directory by plain
								// string concatenation, so opfBaseDir needs its own trailing
								// separator.
								smilParObj.audioSrc = opfBaseDir+atts.get("src");
								smilParObj.clipBegin = getPlayTimeInteger(atts.get("clipBegin"));
								smilParObj.clipEnd = getPlayTimeInteger(atts.get("clipEnd"));
								// For example, clipBegin 1500 and clipEnd 4000 give a duration of
								// 2500; if either time failed to parse, its -1 enters the
								// difference.
								smilParObj.clipDuration = smilParObj.clipEnd - smilParObj.clipBegin;
							}
							break;
					case XmlPullParser.END_TAG:
							if(name.equalsIgnoreCase("par"))
							{
								smilParList.add(smilParObj);
								// Keyed by the text fragment, so "ch1.xhtml#p12" is stored under
								// "p12"; a src with no '#' is stored under the whole src, and a
								// repeated fragment overwrites the earlier map entry while the
								// list keeps both.
								smilParMap.put(smilParObj.src.substring(smilParObj.src.indexOf("#") + 1), smilParObj);
							}
				}
	        	eventType = parser.next();
         }
		 } catch (Exception e) {
          Log.w("parsing SMIL error=", e);
		 } finally {
			 try {fin.close();} catch (Exception e) {}
		 }
    }
	
	/**
	 * @param timeVal SMIL clock value
	 * @return parsed time, or -1 if it cannot be parsed
	 */
	public int getPlayTimeInteger(String timeVal)
	{
		int time = -1;
		try
		{
			time = Utils.parseTimeValuesForFormats(timeVal);
		}catch(Exception e)
		{
			Log.w("parsing dateTime error", e);
		}
		return time;
	}
	
	/**
	 * Copies all attributes into a map by name; when two attributes share a name, the later one
	 * wins.
	 */
	public static HashMap<String, String> getAttributes(XmlPullParser parser)
	{
		int count = parser.getAttributeCount();
		HashMap<String, String> atts = new HashMap<String, String>();
		String key = null;
		String value = null;
		
		for(int i = 0; i < count; i++)
		{
			key = parser.getAttributeName(i);
			value = parser.getAttributeValue(i);
			atts.put(key, value);
		}
		return atts;
	}
}
