/*
 * Holds one audio clip: its source file, its id, and its begin and end offsets within that file,
 * with the clip's duration derived from them.
 */
package org.britelin.daisy202;

public class AudioObject {
	
	public String audioSrc = null;
	public int clipBeginWrtAudioFile = 0;
	public int clipEndWrtAudioFile = 0;
	public int clipBeginWrtSmilParObj = 0;
	public String audioID = null;
	public int clipDuration = 0;
	
	public AudioObject () {		
	}
	
	public AudioObject (String audioSrc, String audioID, int clipBegin, int clipEnd) {
		this.audioSrc = audioSrc;
		this.audioID = audioID;
		this.clipBeginWrtAudioFile = clipBegin;
		this.clipEndWrtAudioFile = clipEnd;
		// Set only here, so later changes to the offset fields leave it unchanged; begin 1500 and
		// end 4000 give 2500.
		this.clipDuration = clipEndWrtAudioFile - clipBeginWrtAudioFile;		
	}
	
	@Override
	public String toString() {
		return "";
	}

}
