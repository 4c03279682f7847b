/*
 * Holds one text span read from a JSON object: its numeric id, its text, its box on screen and a
 * highlight flag.
 */
package org.britelin.epubreader;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class Span
{
    public int id;
    public String text = null; 
    public Rect spanBox = null;
    public boolean highLighted = false;

    public Span( JSONObject cTemp, boolean _highLighted, int _top, int _bottom, int _left, int _right ) throws JSONException
    {
        this.id = cTemp.getInt( "id" );
        this.highLighted = _highLighted;
        // Rect takes left, top, right, bottom, so the arguments are reordered here.
        spanBox = new Rect( _left, _top, _right, _bottom );
        try 
        {
            this.text = cTemp.getString( "tx" );
        }
        catch( Exception e )
        {
            this.text = " ";
        }
    }

    @Override
    public String toString( )
    {
        return id +", "+text+", l="+spanBox.left +", b="+spanBox.bottom +", r="+spanBox.right +", t="+spanBox.top +", highlight="+highLighted+"\n";
    }

    /**
     * Compares ids only, ignoring text, box and highlight. It takes a Span, so it overloads
     * Object.equals rather than overriding it.
     */
    public boolean equals( Span compareSpan )
    {
        boolean ret = false;
        
        if( this.id == compareSpan.id )
            ret = true;
            
        return ret;
    }
}
