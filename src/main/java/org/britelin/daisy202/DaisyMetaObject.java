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
	private static final long serialVersionUID = 1L;
	private boolean facadeBook = false;
	public String titleText = null;
	public Vector<String> contributor = null;
	public String coverage = null;
	public String dateScheme = null;
	public String description = null;
	public String format = null;
	public String identifierScheme = null;
	public Vector<String> language = null;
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
	public boolean protectedDaisyBook = false;
	public String pdtb2_producerAuthFile = null;
	public String pdtb2_producerAuthRequestFile = null;
	public String pdtb2_producerNccFile = null;
	public String httpEuiv = null;
	
	/**
	 * Fills the DAISY fields from parsed meta entries, where each key maps to a vector holding the
	 * content first and, when present, the scheme last. With a one-element vector, the value and
	 * its scheme are the same string. A null map returns before titleText is set, so an earlier
	 * value survives.
	 */
	public void populate(HashMap<String, Vector<String>> metaValues, String titleTagVal)
	{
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
			// Keys are trimmed, so surrounding whitespace in the source does not stop a match. The
			// dc: and ncc: keys need an exact match, while the prod:pdtb keys below only need the
			// prefix.
			key = entry.getKey().trim();

			if (key.equals("http-equiv"))
			{
				// Each branch has its own try, so an empty vector or a null value affects only
				// that field. firstElement throws on an empty vector, and dereferencing a null
				// value throws as well. The exception is logged, the field keeps its previous
				// value, and the loop moves on to the next key.
				try
				{
					keyValue = entry.getValue();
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
					// The list is created on first use and then appended to, never reset. Calling
					// populate twice on the same object therefore adds the contributors again.
					if (contributor == null)
						contributor = new Vector<String>();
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
					// Creators accumulate across calls in the same way as contributors. The list
					// comes from the inherited metadata, so entries already there are kept.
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
					// The scheme comes from the last element. When the entry has only a content
					// value, this repeats the date.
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
					// Each language add is paired with a languageScheme add, so index i in both
					// lists refers to the same meta entry. The pairing breaks if lastElement
					// throws after the language add, which happens only when the value vector
					// changes in between.
					if (language == null)
						language = new Vector<String>();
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
					// Only the last subject's scheme is kept, while the subjects themselves
					// accumulate. Because HashMap iteration order is unspecified, "last" here
					// means whichever subject key is visited last.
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
			// Prefix matching lets keys with trailing text after the name still land here. Keys
			// are tested in this order, so a key is handled by the first prefix it starts with.
			if (key.startsWith("prod:pdtb-version"))
			{
				try
				{
					keyValue = entry.getValue();
					pdtb_Version = keyValue.firstElement();
					// The book is marked protected only after a version value has been read. An
					// empty or null version entry leaves protectedDaisyBook unchanged.
					protectedDaisyBook = true;					
				}
				catch (Exception e)
				{
					Log.w("SaGu", e);
				}
				continue;
			}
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
			// Both version keys write the same field. If a book carries both, the one visited
			// later wins, and HashMap iteration does not fix that order.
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
			if (key.startsWith("prod:pdtb2-authRequestURI"))
			{
				try
				{
					keyValue = entry.getValue();
					// The field name says File, but the value stored is whatever the
					// authRequestURI entry holds.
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
	 * Builds a plain BookMetaData for code that only knows that type. The cover image comes from
	 * the caller, not from this object. The subject vector is passed by reference, so changes to
	 * it show up in both objects.
	 */
	public BookMetaData getBookMetaDataFromDaisy(String coverImage)
	{
		BookMetaData bm = new BookMetaData();
		bm.path = this.path;
		bm.title = this.title;
		bm.coverImage = coverImage;
		bm.addCreatorVector(this.creators);
		bm.subject = this.subject;
		bm.desc = this.description;
		bm.publisher = this.publisher;
		bm.date = this.date;
		bm.type = this.type;
		bm.identifier = this.identifier;
		bm.source = this.source;
		// Only the first language is carried over. Through populate the list is created only right
		// before an add, so when it is non-null it holds at least one element and get(0) does not
		// throw.
		if (this.language != null)
			bm.language = this.language.get(0);
		bm.rights = this.rights;
		return bm;
	}
	
	/**
	 * Dumps every field as one "label : value" line for logging. Unset fields print as "null", and
	 * vectors print in their bracketed list form.
	 */
	@Override
	public String toString()
	{
		String v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10 ,v11, v12, v13, v14, v15, v16,
		v17, v18, v19, v20, v21, v22, v23, v24, v25, v26, v27, v28, v29, v30, v31, v32,
		v33, v34, v35, v36, v37, v38, v39, v40, v41, v42, v43, v44, v45, v46, v47, v48,
		v49, v50, v51, v52, v53, v54, v55, v56, v57;
		
		v0 = "facade book : " + facadeBook + "\n";
		v1 = "TitleText : " + titleText + "\n";
		v2 = "Title : " + title + "\n";
		v3 = "Http-Equiv : " + httpEuiv + "\n";
		v4 = "Contributor : " + contributor + "\n";
		v5 = "Coverage : " + coverage + "\n";
		v6 = "Creator : " + creators + "\n";
		v7 = "Date : " + date + "\n";
		v8 = "Date Scheme : " + dateScheme + "\n";
		v9 = "Description : " + description + "\n";
		v10 = "format : " + format + "\n";
		v11 = "identifier : " + identifier + "\n";
		v12 = "language : " + language + "\n";
		v13 = "publisher : " + publisher + "\n";
		v14 = "relation : " + relation + "\n";
		v15 = "rights : " + rights + "\n";
		v16 = "source : " + source + "\n";
		v17 = "source scheme : " + sourceScheme + "\n";
		v18 = "subject : " + subject + "\n";
		v19 = "subject scheme : " + subjectScheme + "\n";
		v20 = "title : " + title + "\n";
		v21 = "type : " + type + "\n";
		v22 = "charset : " + charset + "\n";
		v23 = "depth : " + depth + "\n";
		v24 = "files : " + files + "\n";
		v25 = "footnotes : " + footnotes + "\n";
		v26 = "generator : " + generator + "\n";
		v27 = "kb size : " + kByteSize + "\n";
		v28 = "max normal page : " + maxPageNormal + "\n";
		v29 = "multimedia : " + multimediaType + "\n";
		v30 = "narrator : " + narrator + "\n";
		v31 = "page front : " + pageFront + "\n";
		v32 = "page special : " + pageSpecial + "\n";
		v33 = "page normal : " + pageNormal + "\n";
		v34 = "prod notes : " + prodNotes + "\n";
		v35 = "produced date : " + producedDate + "\n";
		v36 = "produced date scheme : " + producedDateScheme + "\n";
		v37 = "revision : " + revision + "\n";
		v38 = "revision date : " + revisionDate + "\n";
		v39 = "revision date scheme : " + revisionDateScheme + "\n";
		v40 = "set info : " + setInfo + "\n";
		v41 = "side bars : " + sideBars + "\n";
		v42 = "source date : " + sourceDate + "\n";
		v43 = "source date scheme : " + sourceDateScheme + "\n";
		v44 = "source edition : " + sourceEdition + "\n";
		v45 = "source publisher : " + sourcePublisher + "\n";
		v46 = "source rights : " + sourceRights + "\n";
		v47 = "source title : " + sourceTitle + "\n";
		v48 = "toc items : " + tocItems + "\n";
		v49 = "total time : " + totalTime + "\n";
		v50 = "pdtb version : " + pdtb_Version + "\n";
		v51 = "pdtb1 producer book key : " + pdtb1_producerBookKey + "\n";
		v52 = "pdtb1 book key scheme : " + pdtb1_producerBookKeyScheme + "\n";
		v53 = "pdtb1 producer ncc file : " + pdtb1_producerNccFile + "\n";
		v54 = "name of encrpted Ncc file : " + pdtb1_producerNccFileScheme + "\n";
		v55 = "URI of Authorization file : " + pdtb2_producerAuthFile + "\n";
		v56 = "URI to request authorization : " + pdtb2_producerAuthRequestFile + "\n";
		v57 = "name of original encrypted NCC : " + pdtb2_producerNccFile + "\n";
		
		return v0+v1+v2+v3+v4+v5+v6+v7+v8+v9+v10+v11+v12+v13+v14+v15+v16+v17+
		v18+v19+v20+v21+v22+v23+v24+v25+v26+v27+v28+v29+v30+v31+v32+v33+v34+
		v35+v36+v37+v38+v39+v40+v41+v42+v43+v44+v45+v46+v47+v48+v49+v50+v51+
		v52+v53+v54+v55+v56+v57; 
	}

}
