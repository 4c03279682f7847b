/*
 * One par entry of a SMIL media overlay: a text reference (file#fragment) paired with an audio
 * file and clip bounds. SMILParser fills the fields and derives clipDuration.
 */
package org.britelin.epubreader.epub;

import java.util.List;

public class SMILParObject 
{
	public String audioSrc = null;
	/**
	 * -1 means no clip time was given or it could not be parsed.
	 */
	public int clipBegin = -1;
	public int clipEnd = -1;
	public int clipDuration = 0;
	public int timeElapsed = 0;
	public List<Integer> pageTurnTimes = null;
	public boolean pageTurnInfoUpdated = false;
	public String parId = null;
	public String src = null;
	
	public SMILParObject()
	{
		
	}
	public SMILParObject(String audioSrc, int clipBegin, int clipEnd, String parId, String src)
	{
		this.audioSrc = audioSrc;
		this.clipBegin = clipBegin;
		this.clipEnd = clipEnd;
		this.parId = parId;
		this.src = src;
	}
	public String getTextSrcId()
	{
		// Returns the fragment after '#', e.g. "p12" for "ch1.xhtml#p12"; with no '#', indexOf
		// gives -1 and the whole src is returned.
		return src.substring(src.indexOf("#") + 1);
	}
	public String getTextSrcFile()
	{
		// src must contain '#'; otherwise indexOf gives -1 and substring throws.
		return src.substring(0, src.indexOf("#"));
	}
	public String toString()
	{
		String ret = "";
		ret += "parId " + parId + "\n";
		ret += "textSrc " + src + "\n";
		ret += "audSrc " + audioSrc + "\n";
		ret += "clipB " + clipBegin + "\n";
		ret += "clipE " + clipEnd + "\n";
		return ret;
	}
}
