/*
 * Gathers the string names used to find and read the parts of a DAISY 2.02 talking book. These
 * cover file names, SMIL and HTML element and attribute names, and NCC metadata names in bare,
 * "ncc:" and "dc:" forms. They also cover producer extension metadata names for two PDTB versions.
 * The class has only static final String fields, so each value is a compile-time constant copied
 * into the code that uses it, and changing one requires recompiling its users. Matching against
 * these values with String.equals is exact and case-sensitive.
 */
package org.britelin.daisy202;

public class Daisy202Constants {

	// Constants for XML or any other file identification
	public static final String HTML = "html";
	/**
	 * Holds just the scheme word with no colon or slashes, so a test such as startsWith(HTTP) also
	 * accepts "https" values.
	 */
	public static final String HTTP = "http";
	/**
	 * These two file names are upper case while most other values are lower case, so an exact
	 * equals against "ncc.html" fails; use equalsIgnoreCase when files may be named in either
	 * case.
	 */
	public static final String NCC_FILE = "NCC.HTML";
	public static final String MASTER_SMIL = "MASTER.SMIL";
	public static final String OVERLAY_SEQ = "seq";
	public static final String SMIL = "smil";

	public static final String PAR_TAG = "par";
	public static final String META = "meta";
	public static final String REF = "ref";
	public static final String AUDIO_TAG = "audio";
	public static final String TEXT = "text";
	/**
	 * Unlike its neighbours this is a full namespace URI, not a tag name, and its trailing slash
	 * is part of the value for exact matching.
	 */
	public static final String XMLNS_DAISY3 = "http://openebook.org/namespaces/oeb-package/1.0/";

	// Constants for html tags
	public static final String HREF = "href";
	/**
	 * Heading levels one to six; a heading's level can be read from the digit after the "h", e.g.
	 * "h3" gives 3.
	 */
	public static final String H1 = "h1";
	public static final String H2 = "h2";
	public static final String H3 = "h3";
	public static final String H4 = "h4";
	public static final String H5 = "h5";
	public static final String H6 = "h6";
	public static final String A = "a";
	public static final String CLASS = "class";
	public static final String ID = "id";
	public static final String SPAN = "span";
	public static final String TITLE = "title";
	public static final String SRC = "src";
	public static final String DIV = "div";
	public static final String NAME = "name";
	
	// Constants for the ncc.html file
	public static final String JPG_EXT = ".jpg";
	/**
	 * Base name without extension; joined with JPG_EXT it forms "cover_ideal.jpg".
	 */
	public static final String COVER_IMAGE = "cover_ideal";
	public static final String CONTENT = "content";
	public static final String BODY = "body";
	public static final String HEAD = "head";
	public static final String GENERATOR = "generator";
	/**
	 * Mixed case as written, so an exact match misses "Content-Type", although HTML treats
	 * http-equiv values case-insensitively.
	 */
	public static final String CONTENT_TYPE = "Content-type";
	public static final String HTTP_EQUIV = "http-equiv";
	public static final String SCHEME = "scheme";
	
	//  Contants for the XML files
	public static final String DESCRIPTION = "description";
	/**
	 * Bare metadata names in this group pair with prefixed forms further down: prepending "dc:" to
	 * DESCRIPTION gives DC_DESCRIPTION, and prepending "ncc:" to SOURCEEDITION gives
	 * NCC_SOURCEEDITION.
	 */
	public static final String IDENTIFIER = "identifier";
	public static final String SUBJECT = "subject";
	public static final String TYPE = "type";
	public static final String DEPTH = "depth";
	public static final String FORMAT = "format";
	public static final String RELATION = "relation";
	public static final String NCC_CHARSET = "ncc:charset";
	public static final String SOURCE = "source";
	public static final String SOURCEEDITION = "sourceEdition";
	public static final String SOURCEPUBLISHER = "sourcePublisher";
	public static final String SOURCEDATE = "sourceDate";
	public static final String SOURCERIGHTS = "sourceRights";	
	public static final String SOURCETITLE = "sourceTitle";
	public static final String RIGHTS = "rights";
	public static final String CREATOR = "creator";
	public static final String CONTRIBUTOR = "contributor";
	public static final String NARRATOR = "narrator";
	public static final String PUBLISHER = "publisher";
	public static final String DATE = "date";
	public static final String LANGUAGE = "language";
	public static final String COVERAGE = "coverage";
	public static final String TITLEPAGE = "title-page";
	public static final String SYSTEMREQUIRED = "system-required";
	public static final String JACKET = "jacket";
	public static final String COPYRIGHTSPAGE = "copyright-page";
	public static final String DEDICATION = "dedication";
	/**
	 * The value is spelt "acknowledgments", without the e in the constant name, so search by value
	 * when tracing matches.
	 */
	public static final String ACKNOWLEDGEMENTS = "acknowledgments";
	public static final String FOREWORD = "foreword";
	public static final String PREFACE = "preface";
	public static final String PROLOG = "prolog";
	public static final String INTRODUCTION = "introduction";
	public static final String PART = "part";
	public static final String CHAPTER = "chapter";
	public static final String SECTION = "section";
	public static final String SUBSECTION = "sub-section";
	public static final String APPENDIX = "appendix";
	public static final String GLOSSARY = "glossary";
	public static final String BIBLIOGRAPHY = "bibliography";
	public static final String INDEX = "index";
	public static final String OPTIONALPRODNOTE = "optional-prodnote";
	/**
	 * PRODNOTEON, PRODNOTES and OPTIONALPRODNOTE use different spellings and case; only PRODNOTES
	 * matches the part of NCC_PRODNOTES after the prefix.
	 */
	public static final String PRODNOTEON = "prodnote-on";
	public static final String PRODNOTES = "prodNotes";
	public static final String SETINFO = "setInfo";
	public static final String PRODUCER = "producer";
	public static final String PRODUCEDDATE = "producedDate";
	public static final String REVISION = "revision";
	public static final String REVISIONDATE = "revisionDate";
	public static final String PAGENORMAL = "pageNormal";
	public static final String PAGEFRONT = "pageFront";
	public static final String PAGESPECIAL = "pageSpecial";
	public static final String SIDEBAR = "sidebar";
	public static final String MINORHEAD = "minor-head";
	public static final String INDEXCATEGORY = "index-category";
	public static final String PAGENUMBERON = "pagenumber-on";
	/**
	 * Hyphenated forms of PAGENORMAL, PAGEFRONT and PAGESPECIAL; the camel-case ones match the
	 * ncc: names, so the two sets are not interchangeable.
	 */
	public static final String PAGE_NORMAL = "page-normal";
	public static final String PAGE_FRONT = "page-front";
	public static final String PAGE_SPECIAL = "page-special";
	public static final String SIDEBARON = "sidebar-on";
	public static final String FOOTNOTEON = "footnote-on";
	public static final String GROUP = "group";
	public static final String PRINTTOC = "print-toc";
	public static final String NOTEREF = "noteref";
	/**
	 * Most of these camel-case values equal an ncc: name below with its prefix stripped, e.g.
	 * NCC_TOTALTIME minus "ncc:" is TOTALTIME.
	 */
	public static final String MAXPAGENORMAL = "maxPageNormal";
	public static final String MULTIMEDIATYPE = "multimediaType";
	public static final String TOTALELAPSEDTIME = "totalElapsedTime";
	public static final String KBYTESIZE = "kByteSize";
	public static final String TOTALTIME = "totalTime";
	public static final String FOOTNOTES = "footnotes";
	public static final String TOCITEMS = "tocItems";
	public static final String FRONT = "front";
	public static final String FILES = "files";
	
	/**
	 * These SMIL attribute names are hyphenated, unlike the camel-case metadata names above.
	 */
	public static final String CLIPBEGIN = "clip-begin";
	public static final String CLIPEND = "clip-end";
	public static final String TIMEINTHISSMIL = "timeInThisSmil";
	public static final String ENDSYNC = "endsync";
	public static final String SEQ_DUR = "dur";
	
	/**
	 * Bare form of NCC_CHARSET, which sits in the earlier XML group.
	 */
	public static final String CHARSET = "charset";
	
	// Dublin Core metadata names
	public static final String DC_CONTRIBUTOR = "dc:contributor";
	/**
	 * Each Dublin Core name is its bare constant with "dc:" in front, e.g. "dc:" + TITLE gives
	 * DC_TITLE.
	 */
	public static final String DC_COVERAGE = "dc:coverage";
	public static final String DC_CREATOR = "dc:creator";
	public static final String DC_DATE = "dc:date";
	public static final String DC_DESCRIPTION = "dc:description";
	public static final String DC_FORMAT = "dc:format";
	public static final String DC_IDENTIFIER = "dc:identifier";
	public static final String DC_LANGUAGE = "dc:language";
	public static final String DC_PUBLISHER = "dc:publisher";
	public static final String DC_RELATION = "dc:relation";
	public static final String DC_RIGHTS = "dc:rights";
	public static final String DC_SOURCE = "dc:source";
	public static final String DC_SUBJECT = "dc:subject";
	public static final String DC_TITLE = "dc:title";
	public static final String DC_TYPE = "dc:type";
	
	/**
	 * Version 1 extension names use the prefix "prod:pdtb-" and version 2 names use "prod:pdtb2-";
	 * the two differ at the character after "pdtb", so a startsWith test on one never matches the
	 * other.
	 */
	public static final String PDTB_PROD_VERSION = "prod:pdtb-version";
	
	public static final String PDTB_PROD_BOOKKEY = "prod:pdtb-bookKey";
	
	/**
	 * Most of this run equals "ncc:" plus a bare constant above, e.g. "ncc:" + SETINFO gives
	 * NCC_SETINFO.
	 */
	public static final String NCC_SETINFO = "ncc:setInfo";
	
	public static final String NCC_FILES = "ncc:files";
	
	public static final String NCC_GENERATOR = "ncc:generator";
	
	public static final String NCC_KBYTESIZE = "ncc:kByteSize";
	
	public static final String NCC_MAXPAGENORMAL = "ncc:maxPageNormal";
	
	public static final String NCC_MULTIMEDIATYPE = "ncc:multimediaType";
	
	public static final String NCC_NARRATOR = "ncc:narrator";
	
	public static final String NCC_PRODUCER = "ncc:producer";
	
	public static final String NCC_PRODUCEDDATE = "ncc:producedDate";
	
	public static final String NCC_REVISION = "ncc:revision";
	
	public static final String NCC_REVISIONDATE = "ncc:revisionDate";
	
	public static final String NCC_SOURCEEDITION = "ncc:sourceEdition";
	
	public static final String NCC_SOURCEPUBLISHER = "ncc:sourcePublisher";
	
	public static final String NCC_SOURCERIGHTS = "ncc:sourceRights";	
	
	public static final String NCC_SOURCETITLE = "ncc:sourceTitle";
	
	public static final String PDTB_PROD_NCCFILE = "prod:pdtb-nccFile";
	
	public static final String NCC_PAGEFRONT = "ncc:pageFront";
	
	public static final String NCC_PAGENORMAL = "ncc:pageNormal";
	
	public static final String NCC_PAGESPECIAL = "ncc:pageSpecial";
	
	public static final String NCC_SOURCEDATE = "ncc:sourceDate";
	
	public static final String NCC_DEPTH = "ncc:depth";
	
	public static final String NCC_PRODNOTES = "ncc:prodNotes";
	
	public static final String NCC_TOCITEMS = "ncc:tocItems";
	
	public static final String NCC_TOTALTIME = "ncc:totalTime";	
	
	/**
	 * Plural, unlike SIDEBAR ("sidebar"); SIDEBARS below is its bare form.
	 */
	public static final String NCC_SIDEBARS = "ncc:sidebars";
	
	public static final String SIDEBARS = "sidebars";

	public static final String NCC_FOOTNOTES = "ncc:footnotes";	
	
	/**
	 * Carries the leading dot, unlike SMIL, so a base name plus this value forms a file name, e.g.
	 * "chapter1" + NCC_EXTENSION gives "chapter1.smil".
	 */
	public static final String NCC_EXTENSION = ".smil";
	
	// PDTB 2 specific schema extensions
	
	public static final String PDTB2_PROD_AUTHFILE = "prod:pdtb2-authFile";
	
	public static final String PDTB2_PROD_VERSION = "prod:pdtb2-version";
	
	/**
	 * The version 2 and version 1 names use different formats and neither parses as a single
	 * number, so compare them as whole strings.
	 */
	public static final String PDTB2_VERSION_NAME = "2005-1";
	
	public static final String PDTB2_PROD_AUTHREQUESTURI = "prod:pdtb2-authRequestURI";
	
	/**
	 * Same suffix as PDTB_PROD_NCCFILE but with the version 2 prefix.
	 */
	public static final String PDTB2_PROD_NCCFILE = "prod:pdtb2-nccFile";
	
	// PDTB 1 specific schema extensions
	
	public static final String PDTB1_VERSION_NAME = "1.0.0";

}
