/*
 * Describes one manifest entry: its property flags, its fallback and media-overlay references, and
 * an href that setHref keeps in step with its HTML-suffixed form.
 */
package org.britelin.epubreader.epub;

import java.util.ArrayList;
import java.util.List;

import org.britelin.epubreader.EpubBook;

public class ManifestItem {
	public boolean containsMath = false;
	public boolean remoteResources = false;
	public boolean scripted = false;
	public boolean containsSvg = false;
	public boolean epubSwitch = false;
	public String fallback = null;
	public String mediaOverlay = null;
	public List<String> mediaOverlayVector = null; //More than one overlay referenced by this item
	public String href = null;
	public String id = null;
	public String htmlRef = null;//href with its suffix replaced by an HTML one
	public boolean xhtmlMediaType = false;
	
	/**
	 * Assigning href directly skips this method and leaves htmlRef stale.
	 */
	public void setHref(String hrefStr){
		href = hrefStr;
		htmlRef = EpubBook.replaceSuffixWithHTML(hrefStr, false);
	}
	
	public void addMediaOverlayObject(String mediaOverlayID){
		if(mediaOverlayVector==null) {
			mediaOverlayVector = new ArrayList<String>();
		}
		// Repeated IDs are ignored, so the list keeps first-seen order without duplicates.
		if(!mediaOverlayVector.contains(mediaOverlayID))
			mediaOverlayVector.add(mediaOverlayID);
	}

}
