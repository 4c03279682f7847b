/*
 * Groups one sequence's audio clips in order, keeping a running total length and the distinct
 * source files. Two lookups find the clip covering a time, one in audio-file time and one on the
 * par timeline. nowPlayingAudio is set from outside, as SMILParObject.initialise does.
 */
package org.britelin.daisy202;

import java.util.ArrayList;
import java.util.List;

import org.britelin.lib.Log;

public class SeqObject {
	
	public List<AudioObject> audio = new ArrayList<AudioObject>();
	public int clipDuration = 0;
	public int clipBeginWrtSmilParObj = 0;
	public List<String> audioFiles = new ArrayList<String>();
	public AudioObject nowPlayingAudio = null;

	public void add(AudioObject audioObj) {
		audio.add(audioObj);		
		clipDuration += audioObj.clipDuration;
		if (!audioFiles.contains(audioObj.audioSrc)) {
			audioFiles.add(audioObj.audioSrc);
		}
	}

	/**
	 * Searches forward from currentAudioObj only, using file times as half-open ranges. Clips at 0
	 * to 4000 and 4000 to 9000 map time 4000 to the second. Returns null if currentAudioObj is not
	 * in the list or nothing matches.
	 */
	public AudioObject getAudioObjectAtMplayerTime(AudioObject currentAudioObj, int mplayerTime) {
		
		AudioObject audioObj = null;
		int index = audio.indexOf(currentAudioObj);
		if (index > -1) {
			final int len = audio.size();
			AudioObject ao;
			for (int i = index; i < len; i++) {
				ao = audio.get(i);
				Log.d("mplayerTime=" + mplayerTime + ", clipBeginWrtAudioFile=" + ao.clipBeginWrtAudioFile + ", end=" + (ao.clipBeginWrtAudioFile + ao.clipDuration));
				if (mplayerTime >= ao.clipBeginWrtAudioFile && mplayerTime < (ao.clipBeginWrtAudioFile + ao.clipDuration)) {
					audioObj = ao;
					break;
				} 
			}
		}
		return audioObj;
		
	}
	/**
	 * Scans every clip using the par-timeline offsets that SMILParObject.add assigns; returns null
	 * when none covers spoTime.
	 */
	public AudioObject getAudioObjectAtSmilParObjTime(int spoTime) {
		
		AudioObject audioObj = null;
		for (AudioObject ao : audio) {
				Log.d("spoTime=" + spoTime + ", clipBeginWrtAudioFile=" + ao.clipBeginWrtSmilParObj + ", end=" + (ao.clipBeginWrtSmilParObj + ao.clipDuration));
				if (spoTime >= ao.clipBeginWrtSmilParObj && spoTime < (ao.clipBeginWrtSmilParObj + ao.clipDuration)) {
					audioObj = ao;
					break;
				} 
			}
		return audioObj;
		
	}

}
