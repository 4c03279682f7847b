/*
 * Resizes text in response to two-finger pinch gestures on a file list, grid, image adapter or
 * single text view, and stores the chosen size as the app-wide font size. The constructors decide
 * which adapter receives the size and record it in arrayType. onTouch measures finger spacing on
 * pointer-down and on each move, and turns the ratio between two moves into a new size, which is
 * capped per step and clamped to the font-size range. mode is set only while two fingers are down,
 * while stickyMode lasts until the last finger lifts, so the leftover move and up events of a
 * pinch are consumed rather than passed on.
 */
package org.britelin.lib;

import android.content.Context;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.britelin.epubreader.ImageAdapter;

public class ZoomText implements View.OnTouchListener 
{
    // This file is responsible for zooming and listening to zoom events to set the
    // text and help size.
    public static final int 	ADAPTER_NONE = 0;
    public static final int 	ADAPTER_FILEARRAY = 1;
    public static final int 	ADAPTER_GRIDARRAY = 2;
    public static final int 	ADAPTER_IMAGEARRAY = 3;
    /**
     * Chooses which adapter field onTouch reads and writes; ADAPTER_NONE falls to the default
     * branch, which reads from tvCurrent.
     */
    public int arrayType=ADAPTER_NONE;

	int mode = Zoom.MODE_NONE;
	int stickyMode = Zoom.MODE_NONE;
	float oldDist = 0;
	FileArrayAdapter fileArrayAdapter=null;
	GridViewArrayAdapter gridViewArrayAdapter=null;
	public ImageAdapter imageAdapter=null;
	/**
	 * Set when a second finger lands and cleared on every new first touch, so it shows whether the
	 * current gesture was a pinch.
	 */
	public boolean zoomed = false;
	/**
	 * When true, the current size comes from the stored app font size, and tvCurrent gets the full
	 * size instead of 75% of it.
	 */
	public boolean helpText = false;

	public View view;
    private TextView tvCurrent;
    private Context context;
	
	public ZoomText(View view, TextView textView, ArrayAdapter<Option> adapter, Context context) 
	{
	    this(adapter,context);
		this.view = view;
		tvCurrent = textView;
	}

	/**
	 * tvCurrent stays null here, so size changes reach only the image adapter and the stored app
	 * font size.
	 */
	public ZoomText(View view, ImageAdapter adapter, Context context) 
	{
		this.view = view;
		imageAdapter=adapter;
		arrayType = ADAPTER_IMAGEARRAY;
		this.context=context;
	}

    /**
     * A null adapter, or one of neither type, leaves arrayType at ADAPTER_NONE.
     */
    public ZoomText(ArrayAdapter<Option> adapter, Context context) 
	{
		if(adapter!=null)
			if(adapter instanceof FileArrayAdapter)
			{
				fileArrayAdapter=(FileArrayAdapter)adapter;
				arrayType=ADAPTER_FILEARRAY;
			}
			else if(adapter instanceof GridViewArrayAdapter)
			{
				gridViewArrayAdapter=(GridViewArrayAdapter)adapter;
				arrayType=ADAPTER_GRIDARRAY;
			}
		this.context=context;
	}

       
    
 // This method calculates the distance between two fingers
	float getSpacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		boolean ret = false;
		
		// This variable will hold touch action Constant
		int val = event.getAction();
		switch (val & MotionEvent.ACTION_MASK)
		{
			// Only the file list claims the first touch; for other adapters it is left to the
			// view's own handling.
			case MotionEvent.ACTION_DOWN:
				if(arrayType==ADAPTER_FILEARRAY)
				    ret=true;
				zoomed=false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				zoomed=true;
				mode = Zoom.MODE_ZOOM;
				stickyMode = Zoom.MODE_ZOOM;
				oldDist = getSpacing(event);
				if(view!=null)
				{
				    if(view instanceof ListView)
			            ((ListView)view).setSelected(false);
			        else if(view instanceof GridView)
		                ((GridView)view).setSelected(false);
				}
				ret = true;
				break;
			// Lifting one finger stops resizing, but stickyMode stays set, so moves by the
			// remaining finger are still consumed until ACTION_UP.
			case MotionEvent.ACTION_POINTER_UP:
				mode = Zoom.MODE_NONE;
				ret = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == Zoom.MODE_ZOOM) 
				{
					ret = true;
					float newDist = getSpacing(event);
					float currValue=0;
					switch(arrayType)
					{
						case ADAPTER_FILEARRAY:
                        currValue = fileArrayAdapter.size;
                        break;
						
						case ADAPTER_GRIDARRAY:
                        currValue = gridViewArrayAdapter.size;
                        break;

						case ADAPTER_IMAGEARRAY:
						currValue = imageAdapter.textSize;
						break;

						default:
						if(tvCurrent!=null)
						    if(helpText)
						        currValue = Utils.getAppTextFontSize(context);
						    else
						        currValue = tvCurrent.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;	// pixels to scaled units
					}

					// Fingers that start at the same point would divide by zero, so a zero spacing
					// is treated as 1.
					if(oldDist==0)
                        oldDist=1;
					// Example: currValue 20, oldDist 100 and newDist 120 give 24, which the next
					// step caps to 22, so one move changes the size by at most 2.
					float newValue = currValue * newDist/oldDist;
                    if(newValue-currValue>2)
                        newValue = currValue+2;
                    else if(currValue-newValue>2)
                        newValue = currValue-2;
					if(newValue>Utils.MAX_FONT_SIZE)
					    newValue=Utils.MAX_FONT_SIZE;
					else if(newValue<Utils.MIN_FONT_SIZE)
					    newValue=Utils.MIN_FONT_SIZE;
					// Updated on every move, so each ratio is relative to the previous move and
					// not to the start of the pinch.
					oldDist=newDist;

					// Changes under one unit leave every view and the stored size untouched.
					if(Math.abs(newValue-currValue)>=1.0f)
					{
						switch(arrayType)
						{
							case ADAPTER_FILEARRAY:
							fileArrayAdapter.setTextSize(newValue);
							break;

							case ADAPTER_GRIDARRAY:
							gridViewArrayAdapter.setTextSize(newValue);
							break;

							case ADAPTER_IMAGEARRAY:
							imageAdapter.setTextSize(newValue);
							break;

							default:
							break;
						}

						// Unless helpText is set, the text view shows 75% of the list size, never
						// below MIN_FONT_SIZE; a newValue of 20 gives 15.
						float tvSize = newValue;
						if(!helpText)
                            tvSize *= .75f;
                        if(tvSize<Utils.MIN_FONT_SIZE)
                            tvSize=Utils.MIN_FONT_SIZE;
                        if(tvCurrent!=null)
                        {
						    tvCurrent.setTextSize(tvSize);
						    Log.d("setting size=" + tvSize);
                        }
						else
							Log.d("tvCurrent=null");
						// The stored value is the unscaled newValue, not tvSize.
						Utils.setAppTextFontSize(newValue, context);
					}
				}
			    else if(stickyMode==Zoom.MODE_ZOOM)
                    ret=true;
			    break;
			// Ends a pinch; it is consumed for every adapter except the image adapter, whose view
			// still gets the up event.
			case MotionEvent.ACTION_UP:
                if(stickyMode==Zoom.MODE_ZOOM)
			    {
			        stickyMode=Zoom.MODE_NONE;
			        if(arrayType!=ADAPTER_IMAGEARRAY)
			            ret=true;
			    }
			    break;
		}
		return ret;
	}
		
}
