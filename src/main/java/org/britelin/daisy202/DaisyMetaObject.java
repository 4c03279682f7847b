/*
 * Reads book metadata from a map of meta names to value lists and spreads it over named fields,
 * some of them inherited from BookMetaData, so one object holds both the common catalogue fields
 * and the format-specific ones. populate walks the map once and routes each trimmed key to its
 * field. The field takes the first element of the value list, and for keys with a scheme the last
 * element as well. getBookMetaDataFromDaisy then copies the common subset into a new plain
 * BookMetaData, so it should run after populate, or it copies nulls. toString dumps every field
 * for logging.
 */
package org.britelin.daisy202;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.lib.Log;

public class DaisyMetaObject extends BookMetaData
{
	/**
	 * Fixed version for Java serialization inherited through BookMetaData.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Starts false and is only read by toString in this class.
	 */
	private boolean facadeBook = false;
	/**
	 * Holds the text handed in separately from the map, so it can differ from title, which comes
	 * from a "dc:title" entry.
	 */
	public String titleText = null;
	/**
	 * Stays null until the first "dc:contributor" entry is seen, so readers must check for null
	 * rather than an empty list.
	 */
	public Vector<String> contributor = null;
	public String coverage = null;
	public String dateScheme = null;
	public String description = null;
	public String format = null;
	public String identifierScheme = null;
	/**
	 * Filled in step with languageScheme, one element per "dc:language" entry, so equal indexes
	 * belong together.
	 */
	public Vector<String> language = null;
	/**
	 * Gets the last element of the same value list whose first element went into language; for a
	 * one-element list such as ["en"], both vectors receive "en".
	 */
	public Vector<String> languageScheme = null;
	public String relation = null;	
	public String sourceScheme = null;
	public String subjectScheme = null;
	public String charset = null;
	public String depth = null;
	public String files = null;
	public String footnotes = null;
	public String generator = null;
	public String kByteSize = null;
	public String maxPageNormal = null;
	public String multimediaType = null;
	public String narrator = null;
	public String pageFront = null;
	public String pageNormal = null;
	public String pageSpecial = null;
	public String prodNotes = null;
	public String producerPublic = null;	
	public String producedDate = null;
	public String producedDateScheme = null;
	public String revision = null;
	public String revisionDate = null;
	public String revisionDateScheme = null;
	public String setInfo = null;
	public String sideBars = null;	
	public String sourceDate = null;
	public String sourceDateScheme = null;
	public String sourceEdition = null;
	public String sourcePublisher = null;
	public String sourceRights = null;
	public String sourceTitle = null;
	public String tocItems = null;
	public String totalTime = null;
	public String pdtb_Version = null;	
	public String pdtb1_producerBookKey = null;
	public String pdtb1_producerBookKeyScheme = null;
	public String pdtb1_producerNccFile = null;
	public String pdtb1_producerNccFileScheme = null;
	/**
	 * Becomes true only when a key starting with "prod:pdtb-version" or "prod:pdtb2-version" is
	 * read without error; it is never reset to false.
	 */
	public boolean protectedDaisyBook = false;
	public String pdtb2_producerAuthFile = null;
	public String pdtb2_producerAuthRequestFile = null;
	public String pdtb2_producerNccFile = null;
	public String httpEuiv = null;
	
	/**
	 * Each entry is handled inside its own try block, so a null or empty value list only logs a
	 * warning and the loop moves on to the next key. Keys that match no branch are skipped
	 * silently. Because HashMap iteration order is unspecified, the order of values in
	 * contributor, creators, language and subject follows the map and not the source document.
	 * Calling populate twice appends to those vectors again rather than replacing them.
	 */
	public void populate(HashMap<String, Vector<String>> metaValues, String titleTagVal)
	{
		// A null map returns before titleText is touched, so the previous titleText is kept.
		if (metaValues == null)
			return;
		Set<Map.Entry<String, Vector<String>>> metaValuesEntrySet;
		titleText = titleTagVal;
		metaValuesEntrySet = metaValues.entrySet();
		Iterator<Map.Entry<String, Vector<String>>> mapIterator = metaValuesEntrySet.iterator();
		String key = null;
		Vector<String> keyValue = null;
		while (mapIterator.hasNext())
		{
			Map.Entry<String, Vector<String>> entry = mapIterator.next();
			// Trimming lets keys with surrounding whitespace still match; the call sits outside
			// any try block, so a null key in the map ends populate with an exception.
			key = entry.getKey().trim();

			if (key.equals("http-equiv"))
			{
				try
				{
					keyValue = entry.getValue();
					// firstElement throws NoSuchElementException on an empty list, and a null list
					// throws NullPointerException; both fall to the catch and leave the field as
					// it was.
					httpEuiv = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:contributor"))
			{
				try
				{
					keyValue = entry.getValue();
					if (contributor == null)
						contributor = new Vector<String>();
					// A HashMap holds each exact key once, so this adds one name per distinct key;
					// several values stored under one key still give only their first element.
					contributor.add(keyValue.firstElement());
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:coverage"))
			{
				try
				{
					keyValue = entry.getValue();
					coverage = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:creator"))
			{
				try
				{
					keyValue = entry.getValue();
					// creators is inherited, so it is created here only if it is still null and is
					// shared with getBookMetaDataFromDaisy.
					if (creators == null)
						creators = new Vector<String>();
					creators.add(keyValue.firstElement());
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:date"))
			{
				try
				{
					keyValue = entry.getValue();
					date = keyValue.firstElement();
					// The scheme is taken as the last element; with a one-element list it repeats
					// the date itself, e.g. ["1999-05-01"] gives date and dateScheme both
					// "1999-05-01".
					dateScheme	= keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:description"))
			{
				try
				{
					keyValue = entry.getValue();
					description = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:format"))
			{
				try
				{
					keyValue = entry.getValue();
					format = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:identifier"))
			{
				try
				{
					keyValue = entry.getValue();
					identifier = keyValue.firstElement();
					identifierScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:language"))
			{
				try
				{
					keyValue = entry.getValue();
					if (language == null)
						language = new Vector<String>();
					// If the list is empty, firstElement throws before add, so neither vector
					// grows and the two stay aligned.
					language.add(keyValue.firstElement());
					if (languageScheme == null)
						languageScheme = new Vector<String>();
					languageScheme.add(keyValue.lastElement());
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:publisher"))
			{
				try
				{
					keyValue = entry.getValue();
					publisher = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:relation"))
			{
				try
				{
					keyValue = entry.getValue();
					relation = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:rights"))
			{
				try
				{
					keyValue = entry.getValue();
					rights = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:source"))
			{
				try
				{
					keyValue = entry.getValue();
					source = keyValue.firstElement();
					sourceScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:subject"))
			{
				try
				{
					keyValue = entry.getValue();
					if (subject == null)
						subject = new Vector<String>();
					subject.add(keyValue.firstElement());
					// subject grows per entry, but subjectScheme is overwritten each time, so it
					// keeps the scheme of whichever subject entry was iterated last.
					subjectScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:title"))
			{
				try
				{
					keyValue = entry.getValue();
					// This inherited title is the one copied out by getBookMetaDataFromDaisy;
					// titleText is not.
					title = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("dc:type"))
			{
				try
				{
					keyValue = entry.getValue();
					type = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			// The "ncc:" keys are compared case-sensitively with equals, so a key must match
			// letter for letter, e.g. "ncc:sidebars" with a lower-case b.
			if (key.equals("ncc:charset"))
			{
				try
				{
					keyValue = entry.getValue();
					charset = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:depth"))
			{
				try
				{
					keyValue = entry.getValue();
					depth = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:files"))
			{
				try
				{
					keyValue = entry.getValue();
					files = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:footnotes"))
			{
				try
				{
					keyValue = entry.getValue();
					footnotes = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:generator"))
			{
				try
				{
					keyValue = entry.getValue();
					generator = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:kByteSize"))
			{
				try
				{
					keyValue = entry.getValue();
					kByteSize = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:maxPageNormal"))
			{
				try
				{
					keyValue = entry.getValue();
					maxPageNormal = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:multimediaType"))
			{
				try
				{
					keyValue = entry.getValue();
					multimediaType = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:narrator"))
			{
				try
				{
					keyValue = entry.getValue();
					narrator = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:pageFront"))
			{
				try
				{
					keyValue = entry.getValue();
					pageFront = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:pageNormal"))
			{
				try
				{
					keyValue = entry.getValue();
					pageNormal = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:pageSpecial"))
			{
				try
				{
					keyValue = entry.getValue();
					pageSpecial = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:prodNotes"))
			{
				try
				{
					keyValue = entry.getValue();
					prodNotes = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:producedDate"))
			{
				try
				{
					keyValue = entry.getValue();
					producedDate = keyValue.firstElement();
					// Like the dc:date branch, a single-element list sets the scheme equal to the
					// value.
					producedDateScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:revision"))
			{
				try
				{
					keyValue = entry.getValue();
					revision = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:revisionDate"))
			{
				try
				{
					keyValue = entry.getValue();
					revisionDate = keyValue.firstElement();
					revisionDateScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:setInfo"))
			{
				try
				{
					keyValue = entry.getValue();
					setInfo = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sidebars"))
			{
				try
				{
					keyValue = entry.getValue();
					sideBars = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sourceDate"))
			{
				try
				{
					keyValue = entry.getValue();
					sourceDate = keyValue.firstElement();
					sourceDateScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sourceEdition"))
			{
				try
				{
					keyValue = entry.getValue();
					sourceEdition = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sourcePublisher"))
			{
				try
				{
					keyValue = entry.getValue();
					sourcePublisher = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sourceRights"))
			{
				try
				{
					keyValue = entry.getValue();
					sourceRights = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:sourceTitle"))
			{
				try
				{
					keyValue = entry.getValue();
					sourceTitle = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:tocItems"))
			{
				try
				{
					keyValue = entry.getValue();
					tocItems = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.equals("ncc:totalTime"))
			{
				try
				{
					keyValue = entry.getValue();
					totalTime = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			// From here on, startsWith is used instead of equals, so keys carrying extra trailing
			// text after these prefixes also match.
			if (key.startsWith("prod:pdtb-version"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb_Version = keyValue.firstElement();
					// Both version branches write the same pdtb_Version field, so if both keys are
					// present, the one iterated last wins.
					protectedDaisyBook = true;					
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			// The "prod:pdtb-" prefixes do not match "prod:pdtb2-" keys, since the character after
			// "pdtb" differs, so the two groups never catch each other's entries.
			if (key.startsWith("prod:pdtb-bookKey"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb1_producerBookKey = keyValue.firstElement();
					pdtb1_producerBookKeyScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.startsWith("prod:pdtb-nccFile"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb1_producerNccFile = keyValue.firstElement();
					pdtb1_producerNccFileScheme = keyValue.lastElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.startsWith("prod:pdtb2-version"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb_Version = keyValue.firstElement();
					protectedDaisyBook = true;
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.startsWith("prod:pdtb2-authFile"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb2_producerAuthFile = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			// The value for the "authRequestURI" key is stored in pdtb2_producerAuthRequestFile.
			if (key.startsWith("prod:pdtb2-authRequestURI"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb2_producerAuthRequestFile = keyValue.firstElement();
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
			if (key.startsWith("prod:pdtb2-nccFile"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb2_producerNccFile = keyValue.firstElement();
					
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
		}
		return;
	}
	
	/**
	 * Builds a fresh BookMetaData so callers get the common fields without the format-specific
	 * ones. Only the fields listed below are carried over. description is stored under desc, and
	 * of the language vector only the first entry is kept, e.g. ["en", "fr"] gives "en". The
	 * subject field is assigned by reference, so the new object and this one share the same
	 * Vector.
	 */
	public BookMetaData getBookMetaDataFromDaisy(String coverImage)
	{
		BookMetaData bm = new BookMetaData();
		// path is inherited and is never set by populate, so it carries whatever the caller
		// assigned beforehand.
		bm.path = this.path;
		bm.title = this.title;
		// The cover image is not part of the parsed metadata, so the caller supplies it here.
		bm.coverImage = coverImage;
		bm.addCreatorVector(this.creators);
		bm.subject = this.subject;
		bm.desc = this.description;
		bm.publisher = this.publisher;
		bm.date = this.date;
		bm.type = this.type;
		bm.identifier = this.identifier;
		bm.source = this.source;
		// A null language vector leaves bm.language at whatever the BookMetaData constructor set.
		if (this.language != null)
			bm.language = this.language.get(0);
		bm.rights = this.rights;
		return bm;
	}
	
	@Override
	public String toString()
	{
		// String concatenation prints unset fields as "null" and vectors in the form "[a, b]", so
		// the output shows which keys populate never saw.
		return "facade book : " + facadeBook + "\n"
			+ "TitleText : " + titleText + "\n"
			+ "Title : " + title + "\n"
			+ "Http-Equiv : " + httpEuiv + "\n"
			+ "Contributor : " + contributor + "\n"
			+ "Coverage : " + coverage + "\n"
			+ "Creator : " + creators + "\n"
			+ "Date : " + date + "\n"
			+ "Date Scheme : " + dateScheme + "\n"
			+ "Description : " + description + "\n"
			+ "format : " + format + "\n"
			+ "identifier : " + identifier + "\n"
			+ "language : " + language + "\n"
			+ "publisher : " + publisher + "\n"
			+ "relation : " + relation + "\n"
			+ "rights : " + rights + "\n"
			+ "source : " + source + "\n"
			+ "source scheme : " + sourceScheme + "\n"
			+ "subject : " + subject + "\n"
			+ "subject scheme : " + subjectScheme + "\n"
			+ "title : " + title + "\n"
			+ "type : " + type + "\n"
			+ "charset : " + charset + "\n"
			+ "depth : " + depth + "\n"
			+ "files : " + files + "\n"
			+ "footnotes : " + footnotes + "\n"
			+ "generator : " + generator + "\n"
			+ "kb size : " + kByteSize + "\n"
			+ "max normal page : " + maxPageNormal + "\n"
			+ "multimedia : " + multimediaType + "\n"
			+ "narrator : " + narrator + "\n"
			+ "page front : " + pageFront + "\n"
			+ "page special : " + pageSpecial + "\n"
			+ "page normal : " + pageNormal + "\n"
			+ "prod notes : " + prodNotes + "\n"
			+ "produced date : " + producedDate + "\n"
			+ "produced date scheme : " + producedDateScheme + "\n"
			+ "revision : " + revision + "\n"
			+ "revision date : " + revisionDate + "\n"
			+ "revision date scheme : " + revisionDateScheme + "\n"
			+ "set info : " + setInfo + "\n"
			+ "side bars : " + sideBars + "\n"
			+ "source date : " + sourceDate + "\n"
			+ "source date scheme : " + sourceDateScheme + "\n"
			+ "source edition : " + sourceEdition + "\n"
			+ "source publisher : " + sourcePublisher + "\n"
			+ "source rights : " + sourceRights + "\n"
			+ "source title : " + sourceTitle + "\n"
			+ "toc items : " + tocItems + "\n"
			+ "total time : " + totalTime + "\n"
			+ "pdtb version : " + pdtb_Version + "\n"
			+ "pdtb1 producer book key : " + pdtb1_producerBookKey + "\n"
			+ "pdtb1 book key scheme : " + pdtb1_producerBookKeyScheme + "\n"
			+ "pdtb1 producer ncc file : " + pdtb1_producerNccFile + "\n"
			+ "name of encrpted Ncc file : " + pdtb1_producerNccFileScheme + "\n"
			+ "URI of Authorization file : " + pdtb2_producerAuthFile + "\n"
			+ "URI to request authorization : " + pdtb2_producerAuthRequestFile + "\n"
			+ "name of original encrypted NCC : " + pdtb2_producerNccFile + "\n";
	}

}
