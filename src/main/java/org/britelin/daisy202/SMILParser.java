/*
 * Reads one SMIL file with an XML pull parser and turns each par element into a SMILParObject.
 * Pars go in document order into smilParList, and into smilParMap keyed by the fragment after '#'
 * in their text src, where the first par for each fragment is kept. Flags shared across events
 * track position: a text tag starts a new SeqObject, each audio end tag adds its clip to it, and a
 * seq or par end tag hands it to the par. Meta tags fill the header fields. A parse error is
 * logged and ends the pass, leaving whatever was already collected.
 */
package org.britelin.daisy202;

import android.util.FloatMath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMILParser {
	public String smilPath = null;
	public String baseDaisyDir = null;
	
	public String generator = null;
	public String format = null;
	public String identifier = null;
	public String bookTitle = null;
	public String title = null;
	
	public String totalElapsedTime = null;
	/**
	 * Stays -1 unless a totalElapsedTime meta tag is read; the same holds for
	 * timeInThisSmilMillis.
	 */
	public long totalElapsedTimeMillis = -1;
	public String timeInThisSmil = null;
	public long timeInThisSmilMillis = -1;
	public boolean bodyTagSeen = false;
	/**
	 * Set at the first seq start tag and cleared when a seq ends outside any par, so the next seq
	 * outside a par is read as a top seq again.
	 */
	public boolean firstSeqTag = false;
	public boolean insideParTag = false;
	public HashMap<String, SMILParObject> smilParMap = null;
	public Vector<SMILParObject> smilParList = null;
	public String topSeqDuration = null;
	public String topSeqID = null;
	/**
	 * Raised by one at every seq start outside a par, the top seq included, so pars under the top
	 * seq get 0 and each later outer seq gets the next number.
	 */
	public int currentFootNoteID = -1;
	
	/**
	 * Duration of the top seq in milliseconds from its dur attribute, or -1 if it has none.
	 */
	public int durationSeq = -1;
	
	public boolean seqInsidePar = false;
	
	public int smilFileIndex = 0;
		
	public SMILParser(String smilPath, String baseDaisyDir, int index) {
		this.smilPath = smilPath;
		this.baseDaisyDir = baseDaisyDir;
		smilFileIndex = index;
	}
	
	/**
	 * Maps are recreated on each call, but flags and the footnote counter are not, so a second
	 * call starts from the values the first one left.
	 */
	public void parseSMIL() throws IOException {
		FileInputStream in = new FileInputStream(smilPath);
		SMILParObject smilParObj = null;
		
		smilParMap = new HashMap<String, SMILParObject>();
		smilParList = new Vector<SMILParObject>();
		
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			
			SeqObject seq = null;
			AudioObject audioObject = null;
			
			// A null encoding lets the parser detect it from the input.
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType){
				case XmlPullParser.START_TAG:

					if (name.equalsIgnoreCase("seq")) {
						if (!firstSeqTag) {
							HashMap<String, String> attributes = getAttributes(parser);
							//top seq tag 
							firstSeqTag = true;
							final String duration = attributes.get("dur");
							if (duration != null) {
								durationSeq = (int)getTimeInThisSmilInMillis(duration);
							}
						}
						// For the first seq this runs right after the flag is set, moving the
						// counter from -1 to 0.
						if (firstSeqTag && !insideParTag) {
							currentFootNoteID += 1;
						}
					}
					
					// getName and these attributes are only used for start and end tags, where the
					// name is non-null.
					HashMap<String, String> attributes = getAttributes(parser);

					if (name.equalsIgnoreCase("par")) {					
						insideParTag = true;
						smilParObj = new SMILParObject(smilFileIndex);
						smilParObj.parId = attributes.get("id");
						smilParObj.parEndSync = attributes.get("endsync");
						if (attributes.get("system-required") != null) {
							smilParObj.systemRequired = attributes.get("system-required");
							if (smilParObj.systemRequired.equalsIgnoreCase("footnote-on")) {	
								smilParObj.footNoteParObjects = true;
								smilParObj.footNoteID = currentFootNoteID;
							}
						}
						
					}
					if (insideParTag) {
						// Each text tag starts a fresh SeqObject, so the audio of a par is
						// gathered into the sequence opened by its most recent text tag.
						if (name.equalsIgnoreCase("text")) {
								smilParObj.textSrc = attributes.get("src");
								smilParObj.textID = attributes.get("id");
								seq = new SeqObject();
						}
						if (name.equalsIgnoreCase("seq")) {
							seqInsidePar = true;
						}
						if (name.equalsIgnoreCase("audio")) {
							audioObject = new AudioObject();
							audioObject.audioID = attributes.get("id");
							audioObject.audioSrc = baseDaisyDir + File.separator + attributes.get("src");
							// Both the hyphenated and the camel-case attribute names are accepted,
							// the hyphenated one first.
							String clipBegin = attributes.get("clip-begin");
							if (clipBegin == null) {
								clipBegin = attributes.get("clipBegin");
							}
							String clipEnd = attributes.get("clip-end");
							if (clipEnd == null) {
								clipEnd = attributes.get("clipEnd");
							}
							// A missing clip value becomes -1 through getTimeInMillis.
							audioObject.clipBeginWrtAudioFile = getTimeInMillis(clipBegin);
							audioObject.clipEndWrtAudioFile = getTimeInMillis(clipEnd);
							audioObject.clipDuration = audioObject.clipEndWrtAudioFile - audioObject.clipBeginWrtAudioFile;
						}
					}
					
					if (name.equalsIgnoreCase("meta")) {
						final String nameAttr = attributes.get("name");
						final String contentAttr = attributes.get("content");
						if (nameAttr == null || contentAttr == null) {
							// Leaves the switch, skipping this meta tag when either attribute is
							// missing.
							break;
						}
						if (nameAttr.equalsIgnoreCase("title")) {
							title = attributes.get("content");
						} else if (nameAttr.equalsIgnoreCase("identifier")) {
							identifier = contentAttr;
						} else if (nameAttr.equalsIgnoreCase("format")) {
							format = contentAttr;
						} else if (nameAttr.equalsIgnoreCase("generator")) {
							generator = contentAttr;
						} else if (nameAttr.equalsIgnoreCase("timeInThisSmil")) {
							timeInThisSmil = contentAttr;
							timeInThisSmilMillis = getTimeInThisSmilInMillis(timeInThisSmil);
						} else if (nameAttr.equalsIgnoreCase("totalElapsedTime")) {
							totalElapsedTime = contentAttr;
							totalElapsedTimeMillis = getTimeInThisSmilInMillis(totalElapsedTime);
						} 
					}
					break;

				case XmlPullParser.END_TAG:

					if (name.equalsIgnoreCase("audio")) {																		
						// Relies on a text tag earlier in the par having created seq.
						seq.add(audioObject);											
						
					}
					if (name.equalsIgnoreCase("seq") ) {
						if (insideParTag) {
							seqInsidePar = false;
							// A seq nested in a par is handed over when it ends.
							smilParObj.add(seq);
						} else {
							//top seq tag
							firstSeqTag = false;
						}
					}
					
					if (name.equalsIgnoreCase("par")) {	
						//for "par"s without any seq tags
						if (smilParObj.seqInPar.size() == 0) {
							smilParObj.add(seq);
						}
						insideParTag = false;
						// Fragment after the first '#'; only the first par with a given fragment
						// is kept in the map, while the list keeps all.
						final String id = smilParObj.textSrc.substring(smilParObj.textSrc.indexOf("#")+1);
						smilParList.add(smilParObj);
						if (!smilParMap.containsKey(id)) {
							smilParMap.put(id, smilParObj);
						}
					}
					
					break;			
				case XmlPullParser.START_DOCUMENT: 
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.w("parsing SMIL error=", e);
		} finally {
			in.close();
		}
	}

	public int getTimeInMillis(String time) {
		// Strips an "npt=" prefix and parses the rest; a null value gives -1.
		return time != null ? Utils.parseTimeValuesForFormats(time.replace("npt=", "")) : -1;		
	}

	/**
	 * Separate pass that collects the distinct file parts of every text src, cutting at the last
	 * '#'. A src without '#' makes substring throw, which is caught and logged, and the files
	 * found before it are returned.
	 */
	public Vector<String> quickParseTextFiles() throws IOException {

		Vector<String> textSrcFiles = new Vector<String>();

		FileInputStream in = new FileInputStream(smilPath);
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					HashMap<String, String> attributes = getAttributes(parser);
					if (name.equalsIgnoreCase("text")) {
						String textSrc = attributes.get("src");
						final int hashPoint = textSrc.lastIndexOf("#");
						textSrc = textSrc.substring(0, hashPoint);
						if (textSrc == null) {
							textSrc = "";
						}
						if (!textSrcFiles.contains(textSrc)) {						
							textSrcFiles.add(textSrc);
						}
					}
					break;

				}

				eventType = parser.next(); 
			}
		}catch (Exception e) {
			Log.w("SaGu", e);
		} finally {
			in.close();
		}

		return textSrcFiles;
	}
	
	/**
	 * With namespace awareness on, keys are local attribute names; a repeated name keeps the later
	 * value.
	 */
	public static HashMap<String, String> getAttributes(XmlPullParser parser) {

		final int count = parser.getAttributeCount();
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < count; i++) {
			String key = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			attributes.put(key, value);
		}
		return attributes;

	}
	
	/**
	 * Parses a clock or unit time into milliseconds: "1:02:03.5" gives 3723500, "2:30" gives
	 * 150000, "1.5h" gives 5400000, "2.5min" gives 150000, "250ms" gives 250, "3.7s" gives 3000,
	 * and a bare "3.7" gives 3700. A colon form with other than two or three parts stays -1.
	 */
	public long getTimeInThisSmilInMillis(String timeVal){
		int parsedTime = -1;
		
		if (timeVal.contains(":")) {
			String [] hhmmss = timeVal.split(":");
			if (hhmmss.length == 3) {
				int hours = Integer.parseInt(hhmmss[0]) * 3600;
				int mins = Integer.parseInt(hhmmss[1]) * 60;
				float ss = Float.parseFloat(hhmmss[2]) * 1000;
				parsedTime = (hours + mins) * 1000 + (int)ss;
			}
			if (hhmmss.length == 2) {
				int mins = Integer.parseInt(hhmmss[0]) * 60;
				float ss = Float.parseFloat(hhmmss[1]) * 1000;
				parsedTime = (mins) * 1000 + (int)ss;
			}
		} else if (timeVal.endsWith("h")) {
			float hourVal = Float.parseFloat(timeVal.replaceAll("h", ""));
			int hours = (int)FloatMath.floor(hourVal);
			float minVal = (hourVal - hours) * 60;
			int mins = (int)FloatMath.floor(minVal);
			float secs = (minVal - mins) * 60;
			// secs is cast to int before multiplying, so fractional seconds are dropped.
			parsedTime = (hours * 3600 + mins * 60 ) * 1000 + (int)secs*1000;
		} else if (timeVal.endsWith("min")) {
			float minVal = Float.parseFloat(timeVal.replaceAll("min", ""));
			int mins = (int)FloatMath.floor(minVal);
			float secs = (minVal - mins) * 60;
			parsedTime = (mins * 60 ) * 1000 + (int)secs*1000;
		} else if (timeVal.endsWith("ms")) {
			float ms = Float.parseFloat(timeVal.replaceAll("ms", ""));
			parsedTime = (int)ms;
		} else if (timeVal.endsWith("s")) {
			float s = Float.parseFloat(timeVal.replaceAll("s", ""));
			parsedTime = ((int)s) * 1000;
		} else {
			parsedTime = (int)(Float.parseFloat(timeVal) * 1000);
		}
		
		return parsedTime;
	}

}
