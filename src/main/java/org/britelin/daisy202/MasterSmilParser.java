/*
 * Reads a master SMIL file with an XML pull parser. It collects each ref element that has title,
 * src and id as a MasterSmilRefObject, and copies selected meta name/content pairs into public
 * fields. The constructor only stores the two paths, so the fields stay at their defaults until
 * parseSMIL runs. While scanning, parseSMIL passes the timeInThisSmil meta value to
 * getTimeInThisSmilInSeconds, which turns it into whole seconds.
 */
package org.britelin.daisy202;

import android.util.FloatMath;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.britelin.lib.Log;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MasterSmilParser {

	public String generator=null;
	public String format=null;
	public String title=null;
	public String identifier=null;
	public String timeInThisSmil=null;
	/**
	 * Stays -1 until a timeInThisSmil meta is parsed, and is also -1 when that value is a colon
	 * form with neither two nor three parts.
	 */
	public long   timeInThisSmilSeconds=-1;
	/**
	 * Created on the first complete ref element, so it stays null for a file that has none.
	 */
	public Vector<MasterSmilRefObject> masterSmilRefObjects=null;
	public String  masterSmilPath=null;
	public String  baseDaisyDir=null;
	
	
	public MasterSmilParser(String masterSmilPath,String baseDaisyDir)
	{
		this.masterSmilPath = masterSmilPath;
		this.baseDaisyDir = baseDaisyDir;
	}
	

	/*------parsing functions---*/
	public void parseSMIL() throws IOException {

		int eventType;
		String tag=null;
		HashMap<String,String> attributeMap=null;
		// The stream is opened before the try, so a missing file throws IOException to the caller;
		// the finally block closes it on every other path.
		FileInputStream fis = new FileInputStream(masterSmilPath);

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(fis, null);

			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is only relied on under START_TAG, where it names the element.
				tag = parser.getName();

				switch (eventType) {
					
				case XmlPullParser.START_TAG : 
				{

					// Matching ignores case, and a ref that lacks any of title, src or id is
					// skipped without notice.
					if (tag.equalsIgnoreCase("ref"))
					{
						 attributeMap =  getAttributes(parser);
						 // This local title shadows the field, which is why the meta branch
						 // assigns this.title explicitly.
						 String title =  attributeMap.get("title");
						 String src   =  attributeMap.get("src");
						 String id    =  attributeMap.get("id");
						 if (title!=null && src!=null && id!=null) {
							 if (masterSmilRefObjects==null)
								 masterSmilRefObjects=new Vector<MasterSmilRefObject>();
							 masterSmilRefObjects.add(new MasterSmilRefObject(title,src,id));
						 }
					} 
					
					if (tag.equalsIgnoreCase("meta"))
					{
						attributeMap = getAttributes(parser);
						String name  = attributeMap.get("name");
						String content=attributeMap.get("content");
						if (name!=null && content!=null) {
							// Each name is checked on its own, so a later meta with the same name
							// overwrites the earlier value.
							if (name.equalsIgnoreCase("title"))
								this.title=content;
							
							if (name.equalsIgnoreCase("identifier"))
								identifier=content;
							
							if (name.equalsIgnoreCase("format"))
							   format=content;
							if (name.equalsIgnoreCase("generator"))
							   generator=content;
							if (name.equalsIgnoreCase("timeInThisSmil")){
							   timeInThisSmil=content;
							   // A value that fails to parse as a number throws here; the catch
							   // below then stops the scan, and fields filled so far are kept.
							   timeInThisSmilSeconds=getTimeInThisSmilInSeconds(timeInThisSmil);
							}
						}
						
					}

					break;
				}
				default: break;
				}

				eventType = parser.next();
			  }

		} catch (Exception e) {
			// Every failure is only logged, so the caller cannot tell a partial parse from a
			// complete one.
			Log.w("parsing SMIL error=", e);
		} finally {
			fis.close();
		}

	}
	/*------parsing functions---*/

	/**
	 * returns time in seconds
	 * @param timeInThisSmil
	 */
	public long getTimeInThisSmilInSeconds(String timeInThisSmil)
	{
		// Returned unchanged when a colon form has a part count other than two or three.
		long timeInThisSmilVal=-1;
		String[] hhmmss = timeInThisSmil.split(":");
		if (timeInThisSmil.contains(":")){
			if (hhmmss.length==3) {
				// "01:02:03.5" gives 3600 + 120 + 3 = 3723; the fraction of the seconds is
				// truncated.
				timeInThisSmilVal = Integer.parseInt(hhmmss[0])*60*60+Integer.parseInt(hhmmss[1])*60+(int)Float.parseFloat(hhmmss[2]);
			}
			if (hhmmss.length==2) {
				// "02:30" is read as minutes and seconds: 2*60 + 30 = 150.
				timeInThisSmilVal = Integer.parseInt(hhmmss[0])*60+(int)Float.parseFloat(hhmmss[1]);
			}
		}
		else if (timeInThisSmil.endsWith("h"))
		{
			// "1.5h" gives hours 1 and remainderMins 30.0, so mins is 30, secs is 0, and the
			// result is 5400.
			float hrInFloat = Float.parseFloat(timeInThisSmil.replaceAll("h", ""));
			int hours =(int)FloatMath.floor(hrInFloat);
			float remainderMins=60*(hrInFloat-hours);
            int mins = (int) FloatMath.floor(remainderMins);
            int secs = (int) (60*(remainderMins-mins));
            timeInThisSmilVal = 3600*hours+60*mins+secs;
		}
		else if (timeInThisSmil.endsWith("min"))
		{
			// "2.5min" gives mins 2 and secs 30, so the result is 150; this suffix is tested after
			// "h", and "min" does not end in "h".
			float minInFloat = Float.parseFloat(timeInThisSmil.replaceAll("min", ""));
            int mins = (int)FloatMath.floor(minInFloat);          
            int secs = (int)(60*(minInFloat-mins));
            timeInThisSmilVal = 60*mins+secs;			
		}
		else if (timeInThisSmil.endsWith("s"))
		{
			// "12.7s" gives 12, because the cast truncates.
			float secsInFloat = Float.parseFloat(timeInThisSmil.replaceAll("s", ""));
			int secs = (int) secsInFloat;
			timeInThisSmilVal=secs;
		}
		else {
			//No suffix, real time
			timeInThisSmilVal = (int)Float.parseFloat(timeInThisSmil);
		}
		
        return timeInThisSmilVal;
	}
	
	public static HashMap<String, String> getAttributes(XmlPullParser parser)

	{
		// getAttributeCount is -1 when the parser is not on a start tag, so the loop is skipped
		// and the map comes back empty.
		int len = parser.getAttributeCount();
		HashMap<String, String> attributes = new HashMap<String, String>();

		for (int i = 0; i < len; i++)

		{
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			// Keys are the attribute names as the parser reports them, so two attributes with the
			// same name leave only the last one's value.
			attributes.put(name, value);
		}
		return attributes;
	}
}
