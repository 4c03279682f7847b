/*
 * Shows a map image and opens VoiceListActivity with a region's string-array resource id, either
 * when a tap lands inside one of six rectangular zones or when one of six region buttons is
 * pressed. Zones are stored as fractions of the image's width and height in four parallel arrays
 * indexed by the LANGUAGE_ZONE constants, so hit tests do not depend on the displayed size. When
 * Utils.talkbackServiceRunning is set, the activity also goes fullscreen, shows the region
 * buttons, creates a SpeechManager and speaks help. The speech manager is initialised in onResume
 * and shut down in onPause, and button choices are announced before launch.
 */
package org.britelin.svoxvoices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.britelin.epubreader.R;
import org.britelin.epubreader.SpeechManager;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class VoicesSelectTabbedActivity extends Activity implements View.OnTouchListener
{
    // Language zones on the map
    public static final int LANGUAGE_ZONES             = 6;
    public static final int LANGUAGE_ZONE_NORTH_AMERICA= 0;
    public static final int LANGUAGE_ZONE_SOUTH_AMERICA= 1;
    public static final int LANGUAGE_ZONE_EOUROPE      = 2;
    public static final int LANGUAGE_ZONE_ARABIC       = 3;
    public static final int LANGUAGE_ZONE_CJK          = 4;
    public static final int LANGUAGE_ZONE_AUSTRALIA    = 5;

    private Context context = null;
    ImageView img = null;
    public Button northAmerica=null, southAmerica=null, europe=null,
                  arabic=null,CJK=null,australia=null;
    public SpeechManager speechManager = null;

    /**
     * Zone i spans UPPER_LEFT_X[i] to LOWER_RIGHT_X[i] across and UPPER_LEFT_Y[i] to
     * LOWER_RIGHT_Y[i] down; zone 2 covers x 0.44 to 0.57 and y 0.08 to 0.27. Where zones touch,
     * such as zones 2 and 3 near x 0.565, y 0.27, the lower index wins.
     */
    public static final float UPPER_LEFT_X [] = {0.11f, 0.26f, 0.44f, 0.56f, 0.66f, 0.76f};
    public static final float UPPER_LEFT_Y [] = {0.06f, 0.45f, 0.08f, 0.27f, 0.16f, 0.55f};
    public static final float LOWER_RIGHT_X[] = {0.35f, 0.38f, 0.57f, 0.64f, 0.84f, 0.89f};
    public static final float LOWER_RIGHT_Y[] = {0.42f, 0.72f, 0.27f, 0.43f, 0.39f, 0.75f}; 

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //Call the parent
        super.onCreate(savedInstanceState);
        
        // turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature and the fullscreen flag are both set before setContentView, which
        // requestWindowFeature requires.
        if(Utils.talkbackServiceRunning)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //Set the content from the XML
        setContentView(R.layout.voices_map);

        // The application context is used for speech, help and launching the list activity.
        context = getApplicationContext();

        setTitle(" ");
        final TextView titleText = (TextView) findViewById(R.id.voices_map_text_title);
        titleText.setTextSize(20.0f);

        img = (ImageView) findViewById(R.id.voices_map_image);
        img.setOnTouchListener(this);
        img.setAdjustViewBounds(true);

        if(Utils.talkbackServiceRunning)
        {
            // speechManager stays null outside talkback mode, and every later use checks for that.
            speechManager = new SpeechManager(context,null);
        }

        // The region buttons stay hidden and get no listeners unless talkback mode is on.
        LinearLayout ll = (LinearLayout)findViewById(R.id.voices_map_region_selection);
        ll.setVisibility(View.GONE);
        if(Utils.talkbackServiceRunning)
        {
            ll.setVisibility(View.VISIBLE);
            buttonOnClickListner(R.id.voices_map_north_america);
            buttonOnClickListner(R.id.voices_map_south_america);
            buttonOnClickListner(R.id.voices_map_europe);
            buttonOnClickListner(R.id.voices_map_arabic);
            buttonOnClickListner(R.id.voices_map_cjk);
            buttonOnClickListner(R.id.voices_map_australia);
            Utils.showHelpForActivity(context, speechManager,
                R.string.high_quality_voices_msg_lt_4_0,
                R.string.high_quality_voices_msg_4_0,
                R.string.high_quality_voices_msg_4_1,
                getClass().getName(), true);
        }
    }

    /**
     * The speech manager is live only between resume and pause, so it is initialised again each
     * time the screen returns.
     */
    protected void onResume()
    {
        if(speechManager!=null)
            speechManager.init();
        super.onResume();
    }

    protected void onPause()
    {
        if(speechManager!=null)
            speechManager.shutdown();
        super.onPause();
    }

    /**
     * Any key press interrupts speech, then falls through to default handling, so keys such as
     * back still work.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(speechManager!=null)
            speechManager.stopSpeaking();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inflates the tab layout and puts the given text into its tabsText view.
     */
    public View createTabView(Context context, String text)
    {
        View viewTab = LayoutInflater.from(context).inflate(R.layout.toc_tab_bg, null);
        TextView tv = (TextView) viewTab.findViewById(R.id.tabsText);
        tv.setText(text);
        return viewTab;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Touches on any other view are ignored and return false.
        if(view==img)
        {
            int area = -1;
            // Coordinates are scaled to fractions of the view's size; a tap at (300,100) on a 600
            // by 500 image gives (0.5,0.2), which lies only in zone 2, so the europe array is
            // chosen.
            float x = event.getX();
            x /= img.getWidth();
            float y = event.getY();
            y /= img.getHeight();
            // Zones are tested in index order and the first hit wins.
            for(int i=0;i<LANGUAGE_ZONES;i++)
            {
                if(x>=UPPER_LEFT_X[i] && x<=LOWER_RIGHT_X[i] && y>=UPPER_LEFT_Y[i] && y<=LOWER_RIGHT_Y[i])
                {
                    area=i;
                    break;
                }
            }
            // Stays -1 when no zone was hit, in which case nothing is launched.
            int array=-1;
            switch(area)
            {
                case LANGUAGE_ZONE_EOUROPE:
                    Log.d("LANGUAGE_ZONE_EOUROPE");
                    array=R.array.europe;
                    break;

                case LANGUAGE_ZONE_NORTH_AMERICA:
                    Log.d("LANGUAGE_ZONE_NORTH_AMERICA");
                    array=R.array.north_america;
                    break;

                case LANGUAGE_ZONE_SOUTH_AMERICA:
                    Log.d("LANGUAGE_ZONE_SOUTH_AMERICA");
                    array=R.array.south_america;
                    break;

                case LANGUAGE_ZONE_ARABIC:
                    Log.d("LANGUAGE_ZONE_ARABIC");
                    array=R.array.arabic;
                    break;

                case LANGUAGE_ZONE_CJK:
                    Log.d("LANGUAGE_ZONE_CJK");
                    array=R.array.cjk;
                    break;

                case LANGUAGE_ZONE_AUSTRALIA:
                    Log.d("LANGUAGE_ZONE_AUSTRALIA");
                    array=R.array.australia;
                    break;

                default:
                Log.d("default");
                break;
            }
            if(array!=-1)
                launchVoiceListActivity(array,0);
            // Returns false even after a launch, so the touch is not marked as consumed.
            return false;
        }
        return false;
    }

    /**
     * A msgID of 0 skips the announcement; map taps pass 0, while buttons pass their region name,
     * which is spoken followed by the selected string.
     */
    public void launchVoiceListActivity(int array, int msgID)
    {
        if(speechManager!=null && msgID!=0)
        {
            String announceMsg = getString(msgID) + " " + getString(R.string.selected);
            speechManager.announceMessage(announceMsg, true, false);
        }

        // The region's string-array id is passed under the key array_type.
        Intent in = new Intent().setClass(context, VoiceListActivity.class);
        in.putExtra("array_type", array);
        startActivity(in);
    }

    /**
     * Attaches a listener that launches the region's list and announces its name; an id other than
     * the six handled here gets no listener.
     */
    public void buttonOnClickListner(int layoutID)
    {
        Button newButton = (Button)findViewById(layoutID);
        switch(layoutID)
        {
            case R.id.voices_map_north_america:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_NORTH_AMERICA " + Integer.toHexString(R.array.north_america));
                    launchVoiceListActivity(R.array.north_america,R.string.region_north_america);
                }
            });
            break;

            case R.id.voices_map_south_america:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_SOUTH_AMERICA " + Integer.toHexString(R.array.south_america));
                    launchVoiceListActivity(R.array.south_america,R.string.region_south_america);
                }
            });
            break;

            case R.id.voices_map_europe:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_EOUROPE " + Integer.toHexString(R.array.europe));
                    launchVoiceListActivity(R.array.europe,R.string.region_europe);
                }
            });
            break;

            case R.id.voices_map_arabic:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_ARABIC " + Integer.toHexString(R.array.arabic));
                    launchVoiceListActivity(R.array.arabic,R.string.region_arabic);
                }
            });
            break;

            case R.id.voices_map_cjk:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_CJK " + Integer.toHexString(R.array.cjk));
                    launchVoiceListActivity(R.array.cjk,R.string.region_cjk);
                }
            });
            break;

            case R.id.voices_map_australia:
            newButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Log.d("LANGUAGE_ZONE_AUSTRALIA " + Integer.toHexString(R.array.australia));
                    launchVoiceListActivity(R.array.australia,R.string.region_australia);
                }
            });
            break;
        }
    }
}
