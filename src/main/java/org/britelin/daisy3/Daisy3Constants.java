/*
 * Holds string constants for DAISY 3 books: two OPF element names and the MIME media types that
 * manifest items can declare. In the shown code, the OPF parser reads only the NCX and DTBook
 * types, matching them against each manifest item's media-type attribute without regard to case.
 */
package org.britelin.daisy3;

public class Daisy3Constants {

	// OPF Elements
	public static final String DAISYOPF_PAGELIST = "pageList";
	public static final String DAISYOPF_PAGETARGET = "pageTarget";

	public static final String MEDIATYPE_PACK_OPF = "text/xml";
	public static final String MEDIATYPE_MPEG4_GENERIC = "audio/mpeg4-generic";
	public static final String MEDIATYPE_WAV_AUDIOLinear = "audio/x-wav";
	public static final String MEDIATYPE_RESOURCE = "application/x-dtbresource+xml";
	public static final String MEDIATYPE_SVG = "image/svg+xml";
	public static final String MEDIATYPE_HTMLTEXT = "application/x-dtbook+xml";
	/**
	 * Unlike the others, this is only the shared "image/" prefix, not a complete media type.
	 */
	public static final String MEDIATYPE_IMAGE = "image/";
	public static final String MEDIATYPE_PNG = "image/png";
	public static final String MEDIATYPE_SMIL = "application/smil";
	public static final String MEDIATYPE_NCX = "application/x-dtbncx+xml";
	public static final String MEDIATYPE_JPEG = "image/jpeg";
	public static final String MEDIATYPE_MP3_AUDIO = "audio/mpeg";
	public static final String MEDIATYPE_DTD = "application/xml-dtd";
	public static final String MEDIATYPE_CSS = "text/css";

}
