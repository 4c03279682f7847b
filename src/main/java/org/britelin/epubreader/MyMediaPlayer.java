/*
 * Plays a video file on a SurfaceView in a title-less activity. onCreate registers this class as
 * the surface callback and reads the "videoPath", "height" and "width" extras; surfaceCreated then
 * calls playVideo with the "media" extra. Playback starts only after both onPrepared and a
 * non-zero onVideoSizeChanged have set their flags, in either order. onPause and onDestroy release
 * the player and reset those flags, and setVideoDimensions sizes the surface from the preset size
 * or the screen limits.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class MyMediaPlayer extends Activity implements
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener,
		OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * Key of the intent extra whose int value picks the source case in playVideo.
	 */
	private static final String MEDIA = "media";
	private static final int LOCAL_AUDIO = 1;
	private static final int STREAM_AUDIO = 2;
	private static final int RESOURCES_AUDIO = 3;
	private static final int LOCAL_VIDEO = 4;
	private static final int STREAM_VIDEO = 5;
	public static final int SCREEN_RESTORE = 0;
	public static final int SCREEN_MAX = 1;
	public static final int SCREEN_INCREMENT = 2;
	public static final int SCREEN_DECREMENT = 3;
	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mp;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private String path;
	private Bundle extras;
	/**
	 * Both flags must be true before playback starts; doCleanUp clears them so each new player
	 * waits for both events again.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private ImageView close;
	SeekBar progress = null;
	private ImageView playPause;
	/**
	 * -1 when the extra is absent; with both presets at -1, SCREEN_RESTORE leaves the layout
	 * unchanged.
	 */
	int presetHeight = -1;
	int presetWidth = -1;
	int currentHeight = -1;
	int currentWidth = -1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mediaplayer_2);
		surfaceView = (SurfaceView) findViewById(R.id.mediaplayer_2_surface);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		extras = getIntent().getExtras();
		Intent i = getIntent();
		path = i.getStringExtra("videoPath");
		presetHeight = i.getIntExtra("height", -1);
		presetWidth = i.getIntExtra("width", -1);

		// ---close button---
		close = (ImageView) findViewById(R.id.mediaplayer_2_close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// ---seekbar---
		progress = (SeekBar) findViewById(R.id.mediaplayer_2_seekBar);

		playPause = (ImageView) findViewById(R.id.mediaplayer_2_playpause);

		//In TalkBack case making the screen full area only
		if (Utils.talkbackServiceRunning)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Resets the readiness flags first, then builds a new MediaPlayer. LOCAL_VIDEO and
	 * STREAM_VIDEO replace path, while any other media value keeps the "videoPath" extra read in
	 * onCreate. Any exception, such as a bad data source, is only logged and playback stays
	 * unstarted.
	 */
	private void playVideo(Integer Media) {
		doCleanUp();
		try {

			switch (Media) {
			case (LOCAL_VIDEO):

				path = "/mnt/sdcard/movie.mp4";

				if (path == "") {
					// Tell the user to provide a media file path.
					Toast.makeText(
							MyMediaPlayer.this,
							"Please edit MediaPlayerDemo_Video Activity,"
									+ " and set the path variable to your media file path."
									+ " Your media file must be stored on sdcard.",
							Toast.LENGTH_LONG).show();
				}

				break;
			case (STREAM_VIDEO):

				path = "";
				if (path == "") {
					// Tell the user to provide a media file URL.
					Toast.makeText(
							MyMediaPlayer.this,
							"Please edit MediaPlayerDemo_Video Activity,"
									+ " and set the path variable to your media file URL.",
							Toast.LENGTH_LONG).show();
				}

				break;
			}
			mp = new MediaPlayer();
			mp.setDataSource(path);
			mp.setDisplay(holder);
			mp.prepare();
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Applies the preset size using the video size reported by the prepared player.
			setVideoDimensions(SCREEN_RESTORE);

		} catch (Exception e) {
			Log.w(e);
		}

	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d("onBufferingUpdate percent:" + percent);

	}

	public void onCompletion(MediaPlayer arg0) {
		Log.d("onCompletion called");

	}

	/**
	 * Zero sizes are ignored, so the flag stays false and playback waits for a later valid report.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("onVideoSizeChanged called");
		if (width == 0 || height == 0) {
			Log.d("invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		// Playback is set up here because setDisplay needs the holder's surface to exist.
		playVideo(extras.getInt(MEDIA));
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * Setting mp to null after release lets both onPause and onDestroy call this without touching
	 * the freed player.
	 */
	private void releaseMediaPlayer() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		Log.d("startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mp.start();
	}

	/**
	 * Level: 0=normal, 1=max, 2=increment, 3=decrement
	 * 
	 * @param level
	 */
	public void setVideoDimensions(int level) {
		Log.d("level=" + level);
		Display display = getWindowManager().getDefaultDisplay();
		int maxHeight = display.getHeight() - 100;// reserve 100px of height
		int maxWidth = display.getWidth();
		int ht = maxHeight;
		int wd = maxWidth;
		currentHeight = mp.getVideoHeight();
		currentWidth = mp.getVideoWidth();

		Log.d("currentHeight=" + currentHeight + ", currentWidth="
				+ currentWidth);

		// Example for SCREEN_MAX on a 480x800 display: maxHeight is 700 and maxWidth is 480, so
		// width is the smaller side. A 320x240 video then gets wd 480 and ht 240*480/320 = 360,
		// which passes both bound checks. SCREEN_INCREMENT and SCREEN_DECREMENT fall to default
		// and keep the full 480x700 box.
		switch (level) {
		case SCREEN_RESTORE: // reset to preset
			ht = presetHeight;
			wd = presetWidth;
			break;
		case SCREEN_MAX: // fit the video to the screen
			if (maxWidth < maxHeight) {// if screen width is smaller, use max
										// width
				wd = maxWidth;
				ht = currentHeight * wd / currentWidth;
			} else {// use max height
				ht = maxHeight;
				wd = currentWidth * ht / currentHeight;
			}
			break;
		default:
			break;
		}

		Log.d("ht=" + ht + ", maxHt=" + maxHeight);
		Log.d("wd=" + wd + ", maxWd=" + maxWidth);

		// An overflow is rescaled from the video's own aspect ratio using integer division. A
		// preset height of 900 against a 700 maximum, with a 320x240 video, gives wd 320*700/240 =
		// 933. The width check then cuts that back to 480 with ht 240*480/320 = 360.
		if (ht > maxHeight) {// ht overbounds
			wd = currentWidth * maxHeight / currentHeight;
			ht = maxHeight;
			Log.d("new ht=" + ht + ", wd=" + wd);
		}
		if (wd > maxWidth) {// wd overbounds
			ht = currentHeight * maxWidth / currentWidth;
			wd = maxWidth;
			Log.d("new ht=" + ht + ", wd=" + wd);
		}

		// The clamped size replaces the video size read above.
		currentHeight = ht;
		currentWidth = wd;

		// The container is stretched to the full display while only the surface gets ht and wd; a
		// remaining -1 equals ViewGroup.LayoutParams.MATCH_PARENT.
		if (ht > -1 || wd > -1) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.mediaplayer_2_rl);

			ViewGroup.LayoutParams rllp = rl.getLayoutParams();
			if (ht > -1)
				rllp.height = display.getHeight();
			if (wd > -1)
				rllp.width = display.getWidth();

			Log.d("close=" + close.getHeight() + ", ht=" + ht + ", wd=" + wd);

			ViewGroup.LayoutParams mplp = surfaceView.getLayoutParams();
			mplp.height = ht;
			mplp.width = wd;
		}
	}
}
