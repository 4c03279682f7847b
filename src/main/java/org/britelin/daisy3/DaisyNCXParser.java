package org.britelin.daisy3;

import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.britelin.epubreader.R;
import org.britelin.epubreader.epub.ToC;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ncx parser for daisy book
 * 
 * 
 */
public class DaisyNCXParser {
	/**
	 * Path of the NCX file opened by parse(); it is given to FileInputStream as it stands.
	 */
	String ncxFile = null;
	boolean finishedNavMap = false;
	Context context = null;

	/**
	 * 
	 * @param ncx
	 *            The file location
	 * @param context 
	 */
	public DaisyNCXParser(String ncx, Context context) {
		this.ncxFile = ncx;
		this.context = context;
	}

	/**
	 * Parse NCX file
	 * @return  List containing two different toc, text toc and page list.
	 * @throws  IOException
	 */
	public List<ToC> parse() throws IOException {
		// Gets one entry per navMap or pageList closed in the file, in document order; a file with
		// neither gives an empty list.
		List<ToC> tocItems = new ArrayList<ToC>();
		ToC toc = null;
		XmlPullParser parser = Xml.newPullParser();  //Create a new pull parser
		// A missing file throws before the try, so that IOException reaches the caller.
		InputStream input = new FileInputStream(ncxFile); //Read the NCX File
		boolean isPageList = false;
		try {
			parser.setInput(input, null);

			// nextTag() skips the XML declaration and whitespace but throws if the first event is
			// text, which the catch below turns into a warning and an empty result.
			int eventType = parser.nextTag();
			String name = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("navMap")) {
						toc = new ToC();
						toc.epubType = "toc";
						toc.title = context.getString(R.string.activity_toc);
						isPageList = false;
					}
					if (name.equalsIgnoreCase("pageList")) {
						toc = new ToC();
						toc.title = context.getString(R.string.page_list);
						toc.epubType="";
						isPageList = true;
					}
					// A navPoint or pageTarget before any navMap or pageList leaves toc null and
					// throws a NullPointerException.
					if (name.equalsIgnoreCase("navPoint")
							|| name.equalsIgnoreCase("pageTarget")) {
						HashMap<String, String> attributes = Utils
								.getAttributes(parser);
						ToC.ToCPoint tocPoint = toc.newChild();
						tocPoint.id = attributes.get("id");

						// populate() consumes events up to this entry's end tag, so the outer loop
						// resumes after it.
						populate(tocPoint, parser, isPageList);
					}

					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase("navMap")) {
						tocItems.add(toc);
					}
					if (name.equalsIgnoreCase("pageList")) {
						tocItems.add(toc);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Malformed XML ends parsing early; entries already added are still returned.
			Log.w(e);
		} finally {
			input.close();
		}

		return tocItems;
	}
	
	/**
	 * NCX parser helper method
	 * 
	 * @param navPoint
	 * @param parser
	 * @param isPageList
	 * @throws XmlPullParserException
	 * @throws IOException
	 */

	public void populate(ToC.ToCPoint navPoint, XmlPullParser parser,
			boolean isPageList) throws XmlPullParserException, IOException {
		// Walks one navPoint or pageTarget, filling its title and href and recursing into nested
		// navPoints, and returns at the first navPoint or pageTarget end tag, which is always this
		// entry's own because nested ones return on theirs.
		int eventType = parser.nextTag();
		String name = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (name.equalsIgnoreCase("navLabel")) {
					// Assumes navLabel's first child holds the label text; nextText() then reads
					// it and leaves the parser on that child's end tag.
					parser.nextTag(); // move to the text element

					if (isPageList) {
						// Page entries get a localised prefix, e.g. "Page 12" for label text "12".
						navPoint.title = context.getString(R.string.page)+" "+parser.nextText();
					} else {
						navPoint.title = parser.nextText();
					}
					// This break only leaves the switch; the loop continues.
					break;

				} else if (name.equalsIgnoreCase("content")) {

					HashMap<String, String> attributes = Utils.getAttributes(parser);
					navPoint.href = attributes.get("src");

				} else if (name.equalsIgnoreCase("navPoint")) {
					HashMap<String, String> attributes = Utils.getAttributes(parser);
					ToC.ToCPoint tocPoint = navPoint.newChild();
					tocPoint.id = attributes.get("id");
					populate(tocPoint, parser, isPageList);

				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equalsIgnoreCase("navPoint")
						|| name.equalsIgnoreCase("pageTarget")) {
					return;
				}
			}
			// nextTag() throws on non-whitespace text between tags, so mixed content inside an
			// entry aborts the whole parse.
			eventType = parser.nextTag();
		}

	}

}
