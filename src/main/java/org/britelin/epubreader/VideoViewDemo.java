/*
 * Plays a video file full-screen over the reader, with a bottom band of play/pause, close and seek
 * controls that a tap on the screen shows or hides. onCreate reads the path and preset size from
 * the launching Intent, sets up the view and the controls, and hands the path to the VideoView.
 * When the media is prepared, onPrepared sizes the view, starts playback and launches a Timer
 * thread. Once a second the Timer posts to the handler, which moves the seek bar to the playback
 * percentage. The playing flag and the nowPlaying timestamp are shared between the UI thread and
 * the Timer threads and decide when each Timer stops.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.britelin.lib.Log;

/**
 * Displays a VideoView overlaid over the EpubReader interface.
 */
public class VideoViewDemo extends Activity
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

  private VideoView videoView;
  private String   path               = null;
  RelativeLayout   rlVideo            = null;
  SeekBar          seekBar            = null;

  /**
   * Read by Timer threads; clearing it ends every running Timer loop.
   */
  boolean          playing            = true;
  /**
   * Start time of the current playback; it serves as the token that ties a Timer to the playback
   * it was started for.
   */
  long             nowPlaying         = 0;
  /** The height inside the EpubReader interface's VideoView's XML. */
  int              presetHeight       = -1;
  /** The width inside the EpubReader interface's VideoView's XML. */
  int              presetWidth        = -1;
  /** The playing video height inside the VideoViewDemo   */
  int              currentHeight      = -1;
  /** The playing video width inside the VideoViewDemo    */
  int              currentWidth       = -1;
  private int      windowHeight       = 0;
  private int      windowWidth        = 0;

  /** On screen controls for play/pause and close video. */
  private Button   play, close;

  RelativeLayout   controlsBand       = null;

  /**
   * Levels accepted by setVideoDimensions.
   */
  public static final int SCREEN_RESTORE     = 0;
  public static final int SCREEN_MAX         = 1;
  public static final int SCREEN_INCREMENT   = 2;
  public static final int SCREEN_DECREMENT   = 3;
  public static final String HTTPS           = "https://";
  public static final String HTTP            = "http://";

  @Override
  public void onCreate(Bundle icicle) {

    super.onCreate(icicle);

    // Must come before setContentView, as Android rejects window features requested after content
    // is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.videoview_2);

    /** Retrieve intent information sent by EpubReader interface. */
    Intent i = getIntent();
    path = i.getStringExtra("videoPath");
    // -1 when the Intent carries no size, so SCREEN_RESTORE then yields -1 for both dimensions.
    presetHeight = i.getIntExtra("height", -1);
    presetWidth =  i.getIntExtra("width", -1);

    Display display = getWindowManager().getDefaultDisplay();
    windowHeight = display.getHeight();
    windowWidth = display.getWidth();

    videoView = (VideoView) findViewById(R.id.videoview_2_video);
    videoView.setOnPreparedListener(this);
    videoView.setOnErrorListener(this);
    videoView.setOnCompletionListener(this);
    // Preparation runs asynchronously; sizing and playback start only later, in onPrepared.
    videoView.setVideoPath(path);
    videoView.requestFocus();

    rlVideo = (RelativeLayout) findViewById(R.id.videoview_2_rl_top);
    LayoutInflater li = (LayoutInflater) getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    // Inflated without a parent, so it gets no layout params from a root; the params set below pin
    // it to the bottom of rlVideo at full width.
    controlsBand = (RelativeLayout) li.inflate(R.layout.videoview_2_controls, null);
    play = (Button) controlsBand.findViewById(R.id.videoview_2_controls_play);
    close = (Button) controlsBand.findViewById(R.id.videoview_2_controls_close);
    seekBar = (SeekBar) controlsBand.findViewById(R.id.videoview_2_controls_seekbar);

    play.setOnClickListener(this);
    close.setOnClickListener(this);

    seekBar.setOnSeekBarChangeListener(this);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                       RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    controlsBand.setLayoutParams(lp);
    rlVideo.addView(controlsBand);

  }

  @Override
  protected void onDestroy() {
    nowPlaying = 0;
    playing = false;
    super.onDestroy();

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Only the initial press toggles the controls, so a single tap hides or shows them once rather
    // than on every move event.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (controlsBand.getVisibility() == View.VISIBLE) {
        controlsBand.setVisibility(View.GONE);
      }
      else {
        controlsBand.setVisibility(View.VISIBLE);
      }
    }
    return super.onTouchEvent(event);
  }

  /**
   * Calculates the video dimensions, limited to the window size.
   * @param level 0 = use the preset height and width.
   *   1 = fill the width or the height of the window, keeping the aspect ratio.
   *   Any other level starts from the full window size.
   */
  public void setVideoDimensions( int level ) {

    Log.d("level="+level);
    Log.d("currentHeight="+currentHeight + ", currentWidth="+currentWidth);
    // Starts from the full window, which is what the increment and decrement levels keep, since
    // their cases change nothing.
    int ht = windowHeight;
    int wd = windowWidth;

    switch(level) {
      case SCREEN_RESTORE: {
        ht = presetHeight;
        wd = presetWidth;
        break;
      }
      case SCREEN_MAX: {
        if (windowWidth < windowHeight) {
          wd = windowWidth;
          // Scales the height by the video's aspect ratio, e.g. a 480x800 portrait window and a
          // 320 wide, 240 high video give wd=480 and ht=240*480/320=360.
          ht = (currentHeight * wd ) / currentWidth;
        }
        else {
          ht = windowHeight;
          wd = (currentWidth * ht )/ currentHeight;
        }
        break;
      }
      case SCREEN_INCREMENT: {
        break;
      }
      case SCREEN_DECREMENT: {
        break;
      }

    }

    Log.d("ht="+ht +", maxHt="+windowHeight);
    Log.d("wd="+wd +", maxWd="+windowWidth);

    // Clamps to the window while keeping the aspect ratio of currentWidth/currentHeight. For
    // example, a restore to 1000 high by 600 wide, in a window 800 high by 480 wide with a 240x320
    // video, gives ht=800, wd=1066 here, then wd=480, ht=360 below.
    if (ht > windowHeight) {
      ht = windowHeight;
      wd = (currentWidth * ht )/ currentHeight;
      Log.d("new ht="+ht + ", wd="+wd);
    }

    if (wd > windowWidth) {
      wd = windowWidth;
      ht = (currentHeight * wd ) / currentWidth;
      Log.d("new ht="+ht + ", wd="+wd);
    }

    // Stored so the next call scales from the size chosen now rather than from the original video
    // size.
    currentHeight = ht;
    currentWidth = wd;

    if (ht > -1 || wd > -1) {
      RelativeLayout rl = (RelativeLayout) findViewById(R.id.videoview_2_rl_top);
      ViewGroup.LayoutParams lp = rl.getLayoutParams();

      lp.width = windowWidth;
    }
  }

	/**
  The method onPrepared will be called if we are able to open the
	media source; it sizes the video and starts playback.
  */

  public void onPrepared(MediaPlayer mp) {
    // Seeds current size with the video's own pixel size, which the SCREEN_MAX ratio and the
    // clamping steps use.
    currentHeight = mp.getVideoHeight();
    currentWidth = mp.getVideoWidth();

    Log.d("onPrepared: currentHeight="+currentHeight+", currentWidth="+currentWidth);
    setVideoDimensions(SCREEN_RESTORE);
    videoView.start();
    // A fresh timestamp gives the new Timer a token that no older Timer shares, so only one loop
    // keeps running.
    nowPlaying = System.currentTimeMillis();
    playing = true;
    Timer t = new Timer(nowPlaying);
    t.start();

    Log.d("close: ht="+close.getHeight() +
          ", top:" + close.getTop() +
          ", bottom=" + close.getBottom() +
          ", left="+close.getLeft() +
          ", right="+close.getRight() +
          ", visible="+close.getVisibility());
  }

  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.d("what="+what+",extra="+extra);
    // Returning false leaves the error to VideoView's own default handling.
    return false;
  }

  /** This method is called when the clip ends. */
  public void onCompletion(MediaPlayer mp) {
    // Clearing both fields makes the running Timer leave its loop after its current sleep.
    playing = false;
    nowPlaying = 0;
  }

  /* The following three methods are notifications for when the seek bar changes.
  */
  public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
    Log.d("onProgressChanged: progress="+progress+", fromUser="+fromUser);
    Log.d("Duration="+videoView.getDuration());
    // Only user drags seek; progress set by the handler also lands here and must not seek back.
    if (fromUser) {
      try{
        // Treats progress as a percentage of the duration, e.g. a duration of 120000 ms and
        // progress 25 seek to 30000 ms.
        int seekTo = (videoView.getDuration() * progress ) / 100 ;
        Log.d("seekTO="+seekTo);
        videoView.seekTo(seekTo);
      } catch(Exception e) {
        Log.w(e);
      }
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
    Log.d("onStartTrackingTouch: ");
  }

  public void onStopTrackingTouch(SeekBar seekBar) {
    Log.d("onStopTrackingTouch: ");
  }

  /**
   * Handle two button click events.
   */
  public void onClick(View v) {
    if (v == play) {
      if (playing) {
        playing = false;
        videoView.pause();
        play.setBackgroundResource(R.drawable.play_white);
      }
      else {
        playing = true;
        // Pausing cleared playing, which ended the earlier Timer, so resuming needs a new Timer
        // with a new token.
        nowPlaying = System.currentTimeMillis();
        Timer t = new Timer(nowPlaying);
        t.start();
        videoView.start();
        play.setBackgroundResource(R.drawable.pause_white);
      }
    }
    else if (v == close) {
      finish();
    }
  }

  /**
   * Asks the handler once a second to update the seek bar,
   * as long as the playback it was started for is still playing.
   */
  public class Timer extends Thread {
    long id = 0;
    public Timer(long tag) {
      id = tag;
    }

    @Override
    public void run() {
      try {
        // Stops when playback ends, pauses, or a newer Timer replaces nowPlaying with its own
        // start time.
        while (nowPlaying == id && playing) {
          try {
            Thread.sleep(1000);
          }catch(Exception e){}
          // The seek bar must be updated on the UI thread, so the work is posted to the handler
          // instead of being done here.
          handler.sendEmptyMessage(0);
        }
      }catch(Exception e){
      }
    }
  }

  /**
   * Created during Activity construction on the main thread, so its messages are handled there.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Log.d ("handler received:"+
             msg.what+", pos="+videoView.getCurrentPosition()+
             ", dur="+videoView.getDuration());
      try {
        switch(msg.what) {
          case 0: {
            // Position 30000 ms of 120000 ms gives (30000*100)/120000 = 25; a zero duration
            // throws, and the catch below then skips the update.
            int percent = (videoView.getCurrentPosition() * 100) / videoView.getDuration();
            Log.d("percent = " +  percent);
            seekBar.setProgress(percent);
            break;
          }
        }
      } catch (Exception e){
      }
    }
  };
}
