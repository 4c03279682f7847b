/*
 * Holds one par element from a SMIL file: its text reference and the audio sequences that play
 * with it, laid end to end on a timeline that starts at zero for this par. add() places each
 * sequence and its audio clips on that timeline and grows clipDuration. initialise() chooses the
 * first sequence with audio as nowPlayingSeq. The time lookups read that shared state to convert
 * between par time and media player position.
 */
package org.britelin.daisy202;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.britelin.epubreader.EpubBook;
import org.britelin.lib.Log;

public class SMILParObject {
	
	public int timeElapsed = 0;
	/**
	 * Total length of all sequences added so far; add() also uses it as the start offset of the
	 * next sequence.
	 */
	public int clipDuration = 0;
	public int clipBegin = 0;
	public String parEndSync = null;
	public String systemRequired = null;
	public String parId = null;
	public String textSrc = null;
	public String textID = null;
	public Vector<SeqObject> seqInPar = new Vector<SeqObject>();
	public boolean footNoteParObjects = false;
	public int footNoteID = -1;
	public List<Integer> pageTurnTimes = null;
	public boolean pageTurnInfoUpdated = false;
	public int smilFileIndex = -1;
	/**
	 * Distinct audio file paths across all added sequences, in first-seen order; more than one
	 * entry changes what getClipDurationForUniqueAudioFile returns.
	 */
	public List<String> audioFiles = new ArrayList<String>();
	
	//sequence currently being played
	public SeqObject nowPlayingSeq = null;
	
	public SMILParObject(int smilFileIndex) {
		this.smilFileIndex = smilFileIndex;
	}
	public SMILParObject(String parId, String systemRequired, String parEndSync) {
		this.parId = parId;
		this.systemRequired = systemRequired;
		this.parEndSync = parEndSync;
	}
	
	/**
	 * Converts the player's position in its audio file to a position on this par's timeline: clip
	 * offset in the par, minus clip start in the file, plus player position. For example, a clip
	 * at 2000 ms in the par and 10000 ms in the file, with the player at 11500, gives 3500. If
	 * nowPlayingSeq, nowPlayingAudio or the player is null, the exception is caught and the book's
	 * stored play position is returned.
	 */
	public int getActualTimeElapsedSinceClipStart(EpubBook epubBook) {
		int time = epubBook.currentSmilAudioPlayPosition;
		try {
			time = (nowPlayingSeq.nowPlayingAudio.clipBeginWrtSmilParObj - nowPlayingSeq.nowPlayingAudio.clipBeginWrtAudioFile)
					+ (epubBook.mPlayer.getCurrentPosition());
		} catch(Exception e) {
			//fall back to the stored play position
		}
		Log.d("currentSmilAudioPlayPosition=" + epubBook.currentSmilAudioPlayPosition + ", time=" + time);
		return time;
	}
	
	/**
	 * With one audio file or none, returns the whole par length; with several, returns only the
	 * playing clip's length, which requires nowPlayingSeq and its nowPlayingAudio to be set.
	 */
	public int getClipDurationForUniqueAudioFile() {
		int dur = clipDuration;
		if (audioFiles.size() > 1) {
			dur = nowPlayingSeq.nowPlayingAudio.clipDuration;
		}
		return dur;
	}
	
	/*
	 * Selects the first sequence with audio as the one now playing and resets the elapsed time
	 */
	public void initialise() {
		Log.d("SmilParObj.initialise()");
		// If no sequence has audio, nowPlayingSeq keeps its previous value. A non-empty audioFiles
		// implies at least one entry in audio, since SeqObject.add fills both.
		for (SeqObject so : seqInPar) {
			if (so.audioFiles.size() != 0) {
				nowPlayingSeq = so;
				nowPlayingSeq.nowPlayingAudio = nowPlayingSeq.audio.get(0);
				break;
			}
		}
		timeElapsed = 0;
	}
	
	/**
	 * Returns the first sequence with audio whose half-open range [start, start + duration)
	 * contains time, or null. With sequences of 3000 and 2000 ms, time 3000 falls in the second
	 * one and 5000 in neither.
	 */
	public SeqObject getSeqObjectAtTime(int time) {
		SeqObject returnSeq = null;
		for (SeqObject seq : seqInPar) {
			Log.d("seq.audioFiles.size()=" + seq.audioFiles.size() + ", time=" + time + ", clipBeginWrtSmilParObj=" + seq.clipBeginWrtSmilParObj + ", end=" + (seq.clipBeginWrtSmilParObj + seq.clipDuration));
			if (seq.audioFiles.size() > 0 && time >= seq.clipBeginWrtSmilParObj && time < (seq.clipBeginWrtSmilParObj + seq.clipDuration)) {
				returnSeq = seq;
				break;
			} 
		}
		return returnSeq;
	}
	
	public void add(SeqObject seq) {
		// Must run before clipDuration grows below, because the current total is where this
		// sequence begins. A par already 5000 ms long, given a sequence with clips of 1200 and 800
		// ms, places the sequence at 5000 and the clips at 5000 and 6200, then becomes 7000 ms
		// long.
		seq.clipBeginWrtSmilParObj = clipDuration;
		int aoDur = 0;
		for (AudioObject ao : seq.audio) {
			ao.clipBeginWrtSmilParObj = clipDuration + aoDur;
			aoDur += ao.clipDuration;
		}
		seqInPar.add(seq);
		clipDuration += seq.clipDuration;
		for (String s : seq.audioFiles) {
			if (!audioFiles.contains(s)) audioFiles.add(s);
		}
	}
	
	public String getTextSrcId() {
		// Part after the first '#'; with no '#', indexOf returns -1 and the whole string comes
		// back.
		return textSrc.substring(textSrc.indexOf("#")+1);
	}
	public String getTextSrcFile() {
		// textSrc must contain '#', otherwise substring(0, -1) throws.
		return textSrc.substring(0, textSrc.indexOf("#"));
	}
	
	@Override
	public String toString() {
		String data = "";
		data += "parId=" + parId + ", ";
		data += "textSrc=" + textSrc + ", ";
		data += "textID=" + textID + ", ";
		return data;
	}
	
}
