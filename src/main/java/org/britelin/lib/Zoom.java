package org.britelin.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Pinch listener that scales the three help images by one matrix and resizes the label, file
 * chooser text and the stored app font size together.
 */
public class Zoom implements View.OnTouchListener 
{
    // This file is responsible for zooming and listening to zoom events to set the
    // text and help size.

	public static final int MODE_NONE = 0;
	public static final int MODE_ZOOM = 1;
	public static final int MODE_SELECT = 2;
	public ImageView imgHelp;
	public ImageView imgFeedback;
	public ImageView imgRead;
	public Button buttonConvert;
	public TextView textView1;
	public EditText edittextFilechooser;
	
	Context con;

	// These matrices will be used to move and zoom image
	int mode = MODE_NONE;
	/**
	 * Stays MODE_ZOOM after one finger lifts, so the rest of the gesture is still consumed until
	 * ACTION_UP.
	 */
	int stickyMode = MODE_NONE;
	float oldDist = 0;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	PointF mid = new PointF();

	public Zoom(Button button, ImageView helpImage, ImageView feedbackImage,ImageView readImage,TextView textView, EditText edittextFilechooser, Context context) 
	{
		this.buttonConvert = button;
		this.imgHelp = helpImage;
		this.imgFeedback = feedbackImage;
		this.imgRead = readImage;
		this.textView1 = textView;
		this.edittextFilechooser = edittextFilechooser;
		this.con = context;
	}

       
    
 // This method calculates the distance between two fingers
	float getSpacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		boolean ret = false;
		
		if(event==null)
			return ret;
		// This variable will hold touch action Constant
		int val = event.getAction();
		switch (val & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = MODE_ZOOM;
				stickyMode = MODE_ZOOM;
				// A second pointer is down here, so getSpacing can read pointer index 1.
				oldDist = getSpacing(event);
				ret = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = MODE_NONE;
				ret = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_ZOOM) 
				{
					ret = true;
					float newDist = getSpacing(event);
					// Each move scales savedMatrix, which keeps the last move's result, by this move's
					// ratio, so the scale follows the whole pinch.
					matrix.set(savedMatrix);
					
	                float scale = (newDist / oldDist);
					// mid is never set, so scaling pivots on the image origin.
					matrix.postScale(scale, scale, mid.x, mid.y);// scaling
														// matrix
					savedMatrix.set(matrix);
					imgFeedback.setImageMatrix(matrix);
					imgHelp.setImageMatrix(matrix);
					imgRead.setImageMatrix(matrix);
					
					// getTextSize is in pixels; setTextSize below takes scaled units.
					float currValue = textView1.getTextSize() / con.getResources().getDisplayMetrics().scaledDensity;
					// Guards the division below when the two fingers started on the same spot.
					if(oldDist==0)
                        oldDist=1;
					// Example: text size 30, fingers move from 100 to 120 apart gives 36, kept
					// within 20 to 50.
					float newValue = currValue * newDist/oldDist;
					if(newValue>Utils.MAX_FONT_SIZE)
					    newValue=Utils.MAX_FONT_SIZE;
					else if(newValue<Utils.MIN_MAIN_SCREEN_FONT_SIZE)
					    newValue=Utils.MIN_MAIN_SCREEN_FONT_SIZE;
					// The next move is measured from this spread, so size changes compound across
					// moves.
					oldDist=newDist;
					// Changes under one unit are skipped to avoid resizing on small finger jitter.
					if(Math.abs(newValue-currValue)>=1.0f)
					{
					    textView1.setTextSize(newValue);
					    edittextFilechooser.setTextSize(newValue);
					    Utils.setAppTextFontSize(newValue, con);
					}
				}
			    else if(stickyMode==MODE_ZOOM)
                {
			        ret = true;
			    }
			    break;
			case MotionEvent.ACTION_UP:
if(stickyMode==MODE_ZOOM)
			    {
			        stickyMode=MODE_NONE;
			        ret = true;
			    }
			    break;
		}
		return ret;
	}
		
}
