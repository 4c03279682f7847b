/*
 * Collects the literals shared by the EPUB and catalog-feed code: file extensions, feed link
 * relations and entry keys, package, manifest, spine and metadata names, media types, and
 * navigation and media-overlay markup names. Several names share one value, so a matched string
 * cannot tell which constant it came from.
 */
package org.britelin.epubreader.epub;

public class EpubConstants {
	
	/**
	 * Both extensions include the leading dot, so they can be compared directly against the end of
	 * a file name.
	 */
	public static final String EPUB_EXTENSION = ".epub";
	public static final String ZIP_EXTENSION = ".zip";
	public static final String ENTRY="entry";

//OPDS Relations
	public static final String OPDS_REL="rel";
	/**
	 * These are values for the attribute named by OPDS_REL. EPUB_BUY is a full URI rather than a
	 * short word, so an equality test needs the complete rel value.
	 */
	public static final String REL_SELF="self";
	public static final String REL_FIRST="first";
	public static final String REL_SEARCH="search";
	public static final String REL_START="start";
	public static final String REL_PREVIOUS="previous";
	public static final String REL_NEXT="next";
	public static final String EPUB_BUY="http://opds-spec.org/acquisition/buy";
	
	public static final String A="a";
	public static final String SUMMARY="summary";
	public static final String CONTENT="content";
	public static final String THUMBNAIL="thumbnail";
	public static final String LINK="link";
	public static final String LINK_TYPE="link_type";
	public static final String BUY="buy";
	public static final String CURRENCY_CODE="currencycode";
	public static final String MEDIATYPE_PRICE="price";
	public static final String PUBLISHED = "published";
	public static final String UPDATED = "updated";
	/**
	 * The digit is held as a string, so it compares against text values, not numbers.
	 */
	public static final String THREE="3";

	
//OPF Package constants
	
	public static final String OPF_EXTENSION=".opf";
	public static final String PACKAGE="package";
	
//Version
	public static final String VERSION = "version";
	
//Epub Value Constants
	public static final String OPF_EVENT = "event";
	/**
	 * ID and IDREF are distinct attribute names, so code reading items and itemrefs must not swap
	 * them.
	 */
	public static final String ID = "id";
	public static final String IDREF = "idref";
	public static final String NAME = "name";
	public static final String TOC = "toc";

	
	
//OPF Metadata Constants
	public static final String METADATA = "metadata";
	
//   Metadata Types
	public static final String ICON = "icon";
	/**
	 * HTTP is a bare scheme word without the colon, so a containment test on it also matches
	 * https.
	 */
	public static final String HTTP = "http";
	public static final String URI = "uri";
	public static final String TEXT = "text";
	
//  Metadata type values
	public static final String CREATOR = "creator";
	public static final String AUTHOR = "author";
	/**
	 * The DC-marked values are bare local names. DCTERMS_CREATOR carries the prefixed form of
	 * CREATOR, so a match on one never matches the other.
	 */
	public static final String TITLE = "title";/*DC*/
	public static final String COVER = "cover";
	public static final String DATE = "date";/*DC*/
	public static final String PUBLISHER = "publisher";/*DC*/
	public static final String SUBJECT = "subject";/*DC*/
	public static final String DESCRIPTION = "description";/*DC*/
	public static final String IDENTIFIER = "identifier";/*DC*/
	public static final String SOURCE = "source";/*DC*/
	public static final String RIGHTS = "rights";/*DC*/
	public static final String LANGUAGE = "language";/*DC*/
	public static final String SRC = "src";
	public static final String CONTRIBUTOR="contributor";
	public static final String COVERAGE="coverage";
	public static final String RELATION="relation";
	/**
	 * TYPE and epubType share the value type, as NAV and ITEM_PROPERTY_NAV share nav.
	 */
	public static final String TYPE="type";
	public static final String FORMAT="format";
	public static final String HREF="href";
	public static final String PROPERTY="property";
	public static final String MEDIA_OVERLAY="media-overlay";
	public static final String CATEGORY="category";
	
	public static final String META = "meta";
	public static final String NAV = "nav";
	public static final String CATALOG = "catalog";
	
//MIME Types
	public static final String MEDIATYPE = "media-type";
	/**
	 * These are full media-type values for exact comparison with an item's media-type attribute.
	 */
	public static final String MEDIATYPE_EPUB = "application/epub+zip";
	public static final String MEDIATYPE_ATOM = "application/atom+xml";
	public static final String MEDIATYPE_NCX = "application/x-dtbncx+xml";
	public static final String MEDIATYPE_PLS = "application/pls+xml";
	public static final String MEDIATYPE_OTF = "application/vnd.ms-opentype";
	public static final String MEDIATYPE_WOFF = "application/font-woff";
	public static final String MEDIATYPE_XHTML="application/xhtml+xml";
	public static final String MEDIATYPE_HTMLTEXT = "text/html";
	public static final String MEDIATYPE_JPEG="image/jpeg";
	public static final String MEDIATYPE_PNG="image/png";
	public static final String MEDIATYPE_GIF="image/gif";
	public static final String MEDIATYPE_MPEG="audio/mpeg";
	public static final String MEDIATYPE_MP4="audio/mp4";
	public static final String MEDIATYPE_SVG="image/svg+xml";
	public static final String MEDIATYPE_SMIL="application/smil+xml";
	public static final String MEDIATYPE_CSS = "text/css";
	public static final String MEDIATYPE_JS = "text/javascript";
	
	/**
	 * Prefixes end in a slash, for matching a whole family of media types by their start;
	 * MEDIATYPE_VIDEO_MP4 is the one full value in this group.
	 */
	public static final String MEDIATYPE_IMAGE = "image/";
	public static final String MEDIATYPE_VIDEO = "video/";
	public static final String MEDIATYPE_VIDEO_MP4 = "video/mp4";
	public static final String MEDIATYPE_AUDIO = "audio/";
	
	//DCTerms constants
	public static final String DCTERMS="dcterms";
	public static final String DCTERMS_CREATOR="dcterms:creator";
	
	//EPUB 3.0 Navigation Document
	public static final String NAVLABEL = "navLabel";
	public static final String LI="li";
	public static final String OL="ol";
	public static final String PROPERTIES = "properties";
	public static final String ITEM_PROPERTY_SCRIPTED = "scripted";
	/**
	 * Tokens that can appear in a manifest item's space-separated properties list; each is a
	 * single word with no spaces.
	 */
	public static final String ITEM_PROPERTY_COVER_IMAGE = "cover-image";
	public static final String ITEM_PROPERTY_MATHML = "mathml";
	public static final String ITEM_PROPERTY_NAV = "nav";
    public static final String ITEM_PROPERTY_REMOTE_RES = "remote-resources";
	public static final String ITEM_PROPERTY_SWITCH = "switch";
	public static final String ITEM_PROPERTY_SVG = "svg";
	
	
	
	public static final String DATE_ORIGINAL_PUBLICATION="original-publication";
	/**
	 * Heading names h1 to h6 are the same set NCX3Parser accepts as a table title right after nav.
	 */
	public static final String H1="h1";
	public static final String H2="h2";
	public static final String H3="h3";
	public static final String H4="h4";
	public static final String H5="h5";
	public static final String H6="h6";
	public static final String FALLBACK="fallback";
	public static final String XMLNS_EPUB="http://www.idpf.org/2007/ops";
	public static final String PAGE_LIST = "page-list";
	public static final String LANDMARKS = "landmarks";
	public static final String SPAN="span";
	public static final String AUD_CLIP_BEGIN="clipBegin";
	public static final String AUD_CLIP_END="clipEnd";
	public static final String SMIL="smil";
	public static final String BODY="body";
	public static final String LABEL="label";
	public static final String PAR_TAG = "par";
	public static final String AUDIO_TAG = "audio";
	
	public static final String OVERLAY_SEQ="seq";
	public static final String ACTIVE_CLASS = "media:active-class";
	public static final String HTML = "html";
	/**
	 * LINEAR holds the attribute name, and LINEAR_YES and LINEAR_NO hold its two values.
	 */
	public static final String LINEAR = "linear";
	public static final String LINEAR_YES = "yes";
	public static final String LINEAR_NO = "no";
	
	//Manifest Item Constants
	public static final String MANIFEST = "manifest";
	public static final String ITEM = "item";
	public static final String ITEMREF = "itemref";
	public static final String epubTextRef = "textref";
	public static final String epubType = "type";
	public static final String SPINE = "spine";
	public static final String NAVMAP = "navMap";
	public static final String NAVPOINT = "navPoint";
	public static final String DOCTITLE = "docTitle";
	
	//Media Type = Atom Feed
	public static final int ATOM_XML = 0;
	public static final int TEXT_HTML = 1;
	public static final String XHTML = "xhtml";
	public static final String HEAD = "head";
	public static final String HEADER = "header";
	/**
	 * Unlike the other element names here, SECTION is upper case, so an exact comparison will not
	 * match a lower-case section element.
	 */
	public static final String SECTION = "SECTION";
	
}
