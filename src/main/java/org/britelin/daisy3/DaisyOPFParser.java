/*
 * Reads a DAISY 3 package (OPF) document with an XmlPullParser and fills the shared BookMetaData
 * and, when one is given, the EpubBook. quickParse stops after the metadata element, while parse
 * reads metadata, then manifest, then spine, and stops once the spine ends. The manifest must come
 * before the spine, because populateSpine and getKeyForHTMLFile look hrefs up in
 * ebook.manifestItemMap, which populateManifest fills. For each spine entry, the SMIL file it
 * names is registered, each text file that SMIL lists joins the reading order once, and the SMIL
 * id is attached as a media overlay to the matching manifest item.
 */
package org.britelin.daisy3;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.britelin.daisy202.SMILParser;
import org.britelin.epubreader.EpubBook;
import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.epubreader.epub.ManifestItem;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Daisy OPF parser
 * @see EpubBook
 * 
 */
public class DaisyOPFParser {
	/**
	 * When this is null, parse reads only the metadata and then stops.
	 */
	EpubBook ebook = null;
	public BookMetaData bookInfo = null;
	public String opfFile = null;

	/**
	 * Once true, it stays true, so a later parse on the same object skips the loop entirely.
	 */
	public boolean finishedSpine = false;

	/**
	 * populateMetaData's early stop in quick mode needs this to be non-null, along with a title
	 * and creators.
	 */
	public String contentCoverTag = null;

	public DaisyOPFParser(String opfFile, EpubBook book, BookMetaData bi) {
		this.opfFile = opfFile;
		this.bookInfo = bi;

		ebook = book;

	}

	/**
	 * Faster parsing of the OPF. Only reads the metadata
	 * 
	 * @throws IOException
	 */
	public void quickParse() throws IOException {
		XmlPullParser parser = Xml.newPullParser();
		// Opened outside the try, so a missing file reaches the caller as an IOException.
		InputStream input = new FileInputStream(opfFile);
		boolean finishedMetaData = false;
		try {
			parser.setInput(input, null);

			// getName is null for non-tag events, but only the START_TAG case reads it.
			int eventType = parser.next();

			String name = null;
			while (!finishedMetaData && eventType != XmlPullParser.END_DOCUMENT) {

				name = parser.getName();
				switch (eventType) {

				case XmlPullParser.START_TAG:

					if (name.equalsIgnoreCase("metadata")) {
						populateMetaData(parser, true);
						// Set even when populateMetaData broke off early, so the loop ends without
						// reading past the metadata.
						finishedMetaData = true;
					} // end of metadata if

					break;

				}

				eventType = parser.next();
			} // end of while
		} catch (XmlPullParserException e) {
			// Malformed XML is only logged; bookInfo keeps whatever was read before the error.
			Log.w(e);
		} finally {
			try {
				input.close();
			} catch (Exception e) {

			}
		}

		return;
	}

	/**
	 * Parse the OPF doc
	 * 
	 * @throws IOException
	 */
	public void parse() throws IOException {
		XmlPullParser parser = Xml.newPullParser();
		InputStream input = new FileInputStream(opfFile);
		try {
			parser.setInput(input, null);

			int eventType = parser.next();

			String name = null;
			while (!finishedSpine && eventType != XmlPullParser.END_DOCUMENT) {

				name = parser.getName();
				switch (eventType) {

				case XmlPullParser.START_TAG:

					if (name.equalsIgnoreCase("metadata")) {
						populateMetaData(parser, false);
						// With no book to fill, the manifest and spine are never read.
						if (ebook == null) {
							finishedSpine = true;
						}
						break;

					} // end of metadata if

					if (ebook != null) {
						if (name.equalsIgnoreCase("manifest")) {
							populateManifest(parser);

						} else if (name.equalsIgnoreCase("spine")) {
							populateSpine(parser);
							// Stops reading here, so elements after the spine are ignored.
							finishedSpine = true;
						}
					}

					break;

				}

				eventType = parser.next();
			} // end of while
		} catch (XmlPullParserException e) {
			Log.w(e);
		} finally {
			try {
				input.close();
			} catch (Exception e) {

			}
		}

		return;
	}

	/**
	 * Parse the metadata
	 * 
	 * @param parser
	 * @param quickParse
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void populateMetaData(XmlPullParser parser, boolean quickParse)
			throws XmlPullParserException, IOException {
		// Reads events until metadata's end tag, keeping the first title, date, identifier, language
		// and rights while later description, publisher, type and source overwrite earlier ones.
		int eventType = parser.next();
		String name = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			switch (eventType) {
			case XmlPullParser.START_TAG:

				if (name.equalsIgnoreCase("meta")) {
					// A meta tag with property dcterms:creator counts only while no creator has
					// been recorded yet.
					if (bookInfo.creators == null) {
						HashMap<String, String> metaData = Utils
								.getAttributes(parser);
						String property = metaData.get("property");

						if (property != null) {
							if (property.equalsIgnoreCase("dcterms:creator")) {
								bookInfo.creators = new Vector<String>();
								bookInfo.creators.add(parser.nextText());
							}
						}
					}

				} else if (name.equalsIgnoreCase("title")) {

					// The first title wins, and later title elements are skipped.
					if (bookInfo.title == null) {
						bookInfo.title = parser.nextText();
					}
				}

				else if (name.equalsIgnoreCase("creator")) {
					// Creators accumulate in document order, unlike the single-valued fields.
					if (bookInfo.creators == null) {
						bookInfo.creators = new Vector<String>();
					}
					String creator = parser.nextText();
					bookInfo.creators.add(creator);
				}

				else if (name.equalsIgnoreCase("subject")) {
					if (bookInfo.subject == null) {
						bookInfo.subject = new Vector<String>();
					}
					String subject = parser.nextText();
					bookInfo.subject.add(subject);
				}

				else if (name.equalsIgnoreCase("description")) {

					bookInfo.desc = parser.nextText();
				}

				else if (name.equalsIgnoreCase("publisher")) {
					bookInfo.publisher = parser.nextText();

				}

				else if (name.equalsIgnoreCase("date")) {
					if (bookInfo.date == null) {
						bookInfo.date = parser.nextText();
					}
				}

				else if (name.equalsIgnoreCase("type")) {
					bookInfo.type = parser.nextText();
				}

				else if (name.equalsIgnoreCase("identifier")) {
					if (bookInfo.identifier == null) {
						bookInfo.identifier = parser.nextText();
					}
				}

				else if (name.equalsIgnoreCase("source")) {
					bookInfo.source = parser.nextText();

				}

				else if (name.equalsIgnoreCase("language")) {

					// Language is set only when it has no value yet.
					if (bookInfo.language == null) {
						bookInfo.language = parser.nextText();
					}
				}

				else if (name.equalsIgnoreCase("rights")) {
					if (bookInfo.rights == null) {
						bookInfo.rights = parser.nextText();
					}

				}

				break;

			case XmlPullParser.END_TAG:
				// Returns while positioned on the end tag, so the caller's next() moves past
				// metadata.
				if (name.equalsIgnoreCase("metadata")) {
					return;
				}
				break;
			}

			// This break leaves the while loop, not the switch, so the method returns before
			// metadata's end tag.
			if (quickParse) {
				if (bookInfo.title != null && contentCoverTag != null
						&& bookInfo.creators != null) {
					break;
				}
			}
			eventType = parser.next();
		} // end of while
		return;
	}

	/**
	 * Parse the spine
	 * 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void populateSpine(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = parser.next();
		String name = null;
		// Tracks text files across the whole spine so that each joins the reading order only once.
		Vector<String> listOfTextSrc = new Vector<String>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();

			switch (eventType) {
			case XmlPullParser.START_TAG:

				// Every start tag inside spine is treated as an itemref, and its idref is used as
				// a manifest key.
				HashMap<String, String> attributes = Utils.getAttributes(parser);
				String idref = attributes.get("idref");
				String smilfileLoc = ebook.opfBaseDir + File.separator
						+ ebook.manifestItemMap.get(idref).href;
				// The index returned for this SMIL file is handed to its SMILParser.
				int smilIndex = ebook.addSmilFile(smilfileLoc);
				SMILParser sp = new SMILParser(smilfileLoc, ebook.opfBaseDir,
						smilIndex);

				Vector<String> srcFiles = sp.quickParseTextFiles();

				// Example: SMIL A lists ch1.xml, and SMIL B lists ch1.xml and ch2.xml. A adds ch1
				// to the reading order; B only adds an overlay to ch1, then adds ch2 to the
				// reading order with B's overlay.
				for (int i = 0; i < srcFiles.size(); i++) {
					if (!listOfTextSrc.contains(srcFiles.get(i))) {
						listOfTextSrc.add(srcFiles.get(i));
						String textFile = getKeyForHTMLFile(srcFiles.get(i));
						if (textFile != null) {
							ebook.addReadingOrderElement(textFile);

							ebook.manifestItemMap
									.get(getKeyForHTMLFile(srcFiles.get(i)))
									.addMediaOverlayObject(idref);
						}

					} else if (getKeyForHTMLFile(srcFiles.get(i)) != null) {
						// A text file missing from the manifest is skipped here too.
						ebook.manifestItemMap
								.get(getKeyForHTMLFile(srcFiles.get(i)))
								.addMediaOverlayObject(idref);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equalsIgnoreCase("spine")) {
					return;
				}
				break;
			}
			eventType = parser.next();
		} // end of while

		return;
	}

	/**
	 * Scans every manifest entry, comparing hrefs without regard to case, and returns the key of
	 * the last match visited, or null when none matches.
	 */
	public String getKeyForHTMLFile(String src) {
		String ret = null;
		Set<Map.Entry<String, ManifestItem>> manifestEntries = ebook.manifestItemMap
				.entrySet();
		for (Map.Entry<String, ManifestItem> each : manifestEntries) {
			if (each.getValue().href.equalsIgnoreCase(src)) {
				ret = each.getKey();
			}
		}

		return ret;
	}

	public void populateManifest(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = parser.next();
		String name = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				HashMap<String, String> attributes = Utils.getAttributes(parser);
				// The NCX entry is stored only as ebook.ncx; every other entry becomes a
				// ManifestItem keyed by its id.
				String mediaType = attributes.get("media-type");
				if (mediaType
						.equalsIgnoreCase(Daisy3Constants.MEDIATYPE_NCX)) {
					// Decodes percent escapes, and turns '+' into a space, so "ch%201.xml" becomes
					// "ch 1.xml".
					ebook.ncx = URLDecoder.decode(attributes.get("href"));
				} else {
					ManifestItem item = new ManifestItem();
					item.setHref(URLDecoder.decode(attributes.get("href")));
					item.id = attributes.get("id");
					item.fallback = attributes.get("fallback");
					if (mediaType
							.equalsIgnoreCase(Daisy3Constants.MEDIATYPE_HTMLTEXT)) {
						// Only the DTBook media type marks an item as XHTML text.
						item.xhtmlMediaType = true;
					}
					ebook.addManifestItem(item.id, item);
				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equalsIgnoreCase("manifest")) {
					return;
				}
				break;
			}
			eventType = parser.next();
		} // end of while loop
	}

}
