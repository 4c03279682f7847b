package org.britelin.epubreader;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.britelin.lib.Log;

/**
 * Records the last recognised gesture in touchAction for the reader to poll; only a long press
 * posts a message to the handler.
 */
public class TouchDetector implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    public static final int MAXVELOCITY = 10000;
    public static final int TOUCH_NONE = 0;
public static final int TOUCH_FLING = 1;
public static final int TOUCH_SINGLETAP = 2;
public static final int TOUCH_DOUBLETAP = 3;
public static final int TOUCH_SCROLL = 4;
public static final int TOUCH_LONGPRESS = 5;

    public int touchAction= TOUCH_NONE;
    public int prevAction= TOUCH_NONE;
    public int flingXVelocity= 0;
    public int flingYVelocity= 0;
    public float flingRatio= 0.0f;

    public Handler handler;
    public TouchDetector(Handler handler) {
	this.handler= handler;
	touchAction= TOUCH_NONE;
	reset();
    }

    private void reset( ) {
	Log.d("restting");
	// prevAction keeps the gesture that this reset overwrites.
	prevAction= touchAction;
	touchAction= TOUCH_NONE;
	flingRatio= 0.0f;
	flingXVelocity= 0;
	flingYVelocity= 0;
    }

    public void  close( ) {
	handler= null;
    }

/**
 * Called when the user first touches the screen.
 */
@Override
public boolean onDown(MotionEvent e) {
    boolean flag= false;
    Log.d("onDOwn");
    // A down event that belongs to a double tap must not clear TOUCH_DOUBLETAP.
    if ( touchAction == TOUCH_DOUBLETAP) {
	flag= true;
    } else
	reset();
    return flag;
}

/**
 * Called when a fling event occurs.
 */
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2,
		       float velocityX, float velocityY) {
    reset();
    touchAction= TOUCH_FLING;

	flingXVelocity= (int) velocityX;
	flingYVelocity= (int) velocityY;
	    // This is integer division, so the ratio is truncated: for example 900/400 gives 2. A zero
	    // vertical velocity uses |x| to avoid division by zero.
	    if(Math.abs(flingYVelocity)==0)
	    	  flingRatio= Math.abs(flingXVelocity);
	    else 
	    	  flingRatio= Math.abs(flingXVelocity/flingYVelocity);

Log.d("flingXVelocity=" +flingXVelocity+ ", flingYVelocity=" +flingYVelocity+ ", flingRatio=" +flingRatio);
    return false;
}

/**
 * Called when a long press occurs.
 */
@Override
public void onLongPress(MotionEvent e) {
    if ( !EpubReader.longPressValid) {
	return;
    }
    touchAction= TOUCH_LONGPRESS;
    Log.d("TouchDetector.onLongPress");

    // The long press acts only while reading silently, or while reading with speech once it is
    // silent; it then moves to MASTER_LONGPRESS_PREP and sends WHAT_LONG_PRESSED.
    switch( EpubReader.masterFSMState) {
    case EpubReader.MASTER_STATE_READING_SILENT:
	break;
    case EpubReader.MASTER_STATE_READING_SPEAKING:
	// only offer options while speech is silent
	if ( !EpubReader.speechManager.isSilent()) {
	    return;
	}
	break;
    default:
	return;
    }
    EpubReader.masterFSMState= EpubReader.MASTER_LONGPRESS_PREP;
    // After close() the handler is null, and the state change still happens without a message.
    if ( handler != null) {
	handler.sendEmptyMessage(EpubReader.WHAT_LONG_PRESSED);
    }
}

/**
 * Called when a scroll occurs.
 */
@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
    touchAction= TOUCH_SCROLL;
    return false;
}

/**
 * The user has performed an action which will not cause a single tap.
 */
@Override
public void onShowPress(MotionEvent e) {
}

/**
 * Called after a single tap occurs.
 * 
 */
@Override
public boolean onSingleTapUp(MotionEvent e) {
    Log.d("onSingleTapUp");
    touchAction= TOUCH_SINGLETAP;
    return false;
}

/**
 * Called when a double-tap occurs.
 */
@Override
public boolean onDoubleTap(MotionEvent e) {
    return false;
}

/**
 * Called when an event occurs within a double-tap gesture.
 * Both a press-down following a tap and a hold-down
 * following a double_tap cause this event to be fired.
 */
@Override
public boolean onDoubleTapEvent(MotionEvent ev) {
    // Only the final ACTION_UP of the second tap marks a double tap; the earlier events return
    // true.
    final int action = ev.getAction() & MotionEvent.ACTION_MASK;
    boolean flag= true;
    switch( action) {
    case MotionEvent.ACTION_UP:
	Log.d("TOUCH_DOUBLETAP");
	touchAction= TOUCH_DOUBLETAP;
	flag= false;
	break;
    }
    return flag;
}

/**
 * Called when a single-tap event occurs.
 */
@Override
public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
}

}
