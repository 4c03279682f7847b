/*
 * Builds one row per voice entry, each with a listen button and a get button whose labels carry
 * the entry's voice name. The get button opens the entry's referral_url with a view intent, and
 * the listen button's handler does nothing. Rows reuse convertView when the list supplies one.
 */
package org.britelin.svoxvoices;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;

import org.britelin.epubreader.R;

/** 
 *  Extends ArrayAdapter
 */
public class VoiceTypeArrayAdapter extends ArrayAdapter<VoiceTypeObject> 
{
    /**
     * Holds the row most recently built by getView and is overwritten on every call.
     */
    protected View v = null;
    protected Context c;
    protected int id;
    /**
     * The same list is handed to the superclass, so getItem and getView read the adapter's backing
     * data.
     */
    public List<VoiceTypeObject> items;

    public MediaPlayer mPlayer;

    public VoiceTypeArrayAdapter(Context context, int textViewResourceId, List<VoiceTypeObject> objects) 
    {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
    }

    @Override
    public VoiceTypeObject getItem(int i)
    {
         return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated from the resource id given to the constructor, which must contain both
            // voiceDemoButton and voicePurchaseButton.
            v = vi.inflate(id, null);
        }

        // A null entry returns the row unchanged, so a reused row keeps its earlier labels and
        // listeners.
        final VoiceTypeObject o = items.get(position);
        if (o != null) 
        {
            Button demoButton = (Button) v.findViewById(R.id.voiceDemoButton);
            Button purchButton = (Button) v.findViewById(R.id.voicePurchaseButton);
            
            demoButton.setText(c.getResources().getString(R.string.listen_string) + " " + o.voice_name);
            purchButton.setText(c.getResources().getString(R.string.get_string) + " " + o.voice_name);
            
            // New listeners replace those of a reused row, so each button acts on the entry at
            // this position.
            demoButton.setOnClickListener(new View.OnClickListener() 
            {
                
                @Override
                public void onClick(View arg0) 
                {
                    // Demo playback is not implemented.
                }
            });
            
            purchButton.setOnClickListener(new View.OnClickListener() 
            {
                
                @Override
                public void onClick(View arg0) 
                {
                    // Uses the final entry captured when the row was built; referral_url is a
                    // market details URI set up in VoiceTypeObject.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(o.referral_url));
                    c.startActivity(goToMarket);
                }
            }
);
        }
        return v;
    }

    
}
