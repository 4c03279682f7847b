package org.britelin.epubreader;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records microphone audio to one file; a MediaRecorder is created per instance and released by
 * stop, or by start when the recorder fails, so an instance records once.
 */
public class AudioRecorder{
	MediaRecorder mediaRecorder;
	public String path;
	
	public AudioRecorder(String path){
		this.path = path;
		mediaRecorder = new MediaRecorder();		
	}
	
	public void start() throws IOException {
        String state = android.os.Environment.getExternalStorageState();
        // Recording needs mounted external storage; any other state fails before the recorder is
        // touched.
        if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD Card is not mounted.  It is " + state + ".");
        }

        // make sure the directory we plan to store the recording in exists
        File directory = new File(path).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }
        
        try {
			// The recorder requires source, then format, then encoder, then output file, then
			// prepare, before start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
					    
			Log.d("SaGu", "Recording file as " + path);
			mediaRecorder.prepare();
	        mediaRecorder.start();
        } catch(Exception exception) {
        	Log.w("SaGu", exception);
        	mediaRecorder.release();
        	throw new IOException(exception);
        }
	}

	public void stop() throws IOException {
		// stop fails if start did not actually begin recording; the recorder is released anyway.
		try {
			mediaRecorder.stop();
		} finally {
			mediaRecorder.release();
		}
		
		Log.d("SaGu", "Recorded file as " + path);
	}
}
