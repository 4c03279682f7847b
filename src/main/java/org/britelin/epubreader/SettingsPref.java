/*
 * Shows the reader's settings screen from a preference layout, hides the groups that don't fit the
 * current book or accessibility state, and copies each stored change into static state on
 * EpubReader, MyWebView and Utils. Changes arrive through onSharedPreferenceChanged, which is
 * registered in onResume and dropped in onPause, so the activity reacts only while it is in front.
 * Clicks on the TTS, day/night and text entries open system settings, a dialog or the text
 * settings screen. Each write this class makes is committed with the listener briefly
 * unregistered, so the activity is not called back for its own change. The static flags
 * settingsChanged and textSettingsChanged record that something changed.
 */
package org.britelin.epubreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.json.JSONObject;

public class SettingsPref extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
    /**
     * Application context, set in onCreate before any listener or dialog can run; every string and
     * resource lookup below goes through it.
     */
    public Context context;
    public SharedPreferences mPrefs;      
    /**
     * Decided in onCreate from the launching intent. It controls whether the DAISY group stays and
     * whether the ePub3 and silent-mode entries are removed, and it stays false unless an extra
     * says otherwise.
     */
    public boolean showDaisySettings = false;
    /**
     * Static, so these flags outlive this activity. settingsChanged is reset in each onCreate and
     * set when day/night, time navigation, the dyslexia preset or the vocab level change.
     * textSettingsChanged is set only by the dyslexia preset and is never cleared in this class.
     */
    public static boolean settingsChanged = false;
    public static boolean textSettingsChanged = false;
    
    /**
     * Package and class names of the system Settings app, used by the TTS entry to reach its
     * text-to-speech screen on older platforms.
     */
    public static final String COM_ANDROID_SETTINGS_TTS = "com.android.settings.TextToSpeechSettings";
    public static final String COM_ANDROID_SETTINGS_SETTINGS = "com.android.settings.Settings";
    public static final String COM_ANDROID_SETTINGS = "com.android.settings";
    public static int MY_DATA_CHECK_CODE = 1;

    /**
     * Preference handles looked up in onCreate. The listener and onResume set their summaries, so
     * each must be found before onResume registers the listener.
     */
    PreferenceCategory screenLock;
    Preference screenSettingsListPreference;
    Preference daisyNavSettingsListPreference;
    Preference epub3CheckBoxPreference;
    Preference silentModeCheckBoxPreference;
    Preference dayNightModeToggle;
    Preference textSettings;
    PreferenceScreen preferenceScreen;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Loads the preference tree; every findPreference below expects its key to exist in this
        // layout.
        addPreferencesFromResource( R.layout.settings_text_tts );


        if( Utils.talkbackServiceRunning )
        {
             getWindow().setFlags( LayoutParams.FLAG_FULLSCREEN , LayoutParams.FLAG_FULLSCREEN );
        }
        
  
        // Cleared on each open, so a later true means a change was made during this visit to the
        // screen.
        settingsChanged = false;
        context = getApplicationContext();
        // This is the same default preference file that getDefaultSharedPreferences(this) returns
        // below, so edits through mPrefs reach the listener registered there.
        mPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        /* for tts setup */
        Preference ttsPref = findPreference( "tts_settings" );
        ttsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // Chooses how to open the TTS screen by platform level. Before Honeycomb the
                // Settings class is started directly. From Honeycomb up to, but not including, Ice
                // Cream Sandwich, the main Settings screen is asked to show the TTS fragment.
                // Later platforms use the TTS_SETTINGS action.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
                {
                    Intent i = new Intent( );
                    i.setClassName( COM_ANDROID_SETTINGS, COM_ANDROID_SETTINGS_TTS  );
                    startActivity( i );
                }
                else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) 
                {
                    Intent intent = new Intent( Settings.ACTION_SETTINGS );
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, COM_ANDROID_SETTINGS_TTS );
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, intent.getExtras( ) );
                    startActivity( intent );
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction( "com.android.settings.TTS_SETTINGS" );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( intent );
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        } );
        
        /* day and night mode change */
        dayNightModeToggle = findPreference( "day_night_mode_settings" );
        dayNightModeToggle.setOnPreferenceClickListener(new OnPreferenceClickListener( ) {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                showDayNightModeDialog( );
                return false;
            }
        });
        
        textSettings = findPreference( "text_settings" );
        textSettings.setOnPreferenceClickListener(new OnPreferenceClickListener( ) {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Utils.startTextSettings( context, SettingsPref.this, false );
                return false;
            }
        });
        
    
        preferenceScreen = (PreferenceScreen) findPreference( "preferenceScreen" );        
        // Two fields declared further down the class are filled here, before onResume reads them.
        pageAnimPref = (CheckBoxPreference) getPreferenceScreen().findPreference( "animation_mode" );
        screenSettingsListPreference = (ListPreference) getPreferenceScreen().findPreference( "screen_orientation" );
        daisyNavSettingsListPreference = (ListPreference) getPreferenceScreen().findPreference( "daisyNavSettings" );
        useMediaOverlayPref = (CheckBoxPreference) getPreferenceScreen().findPreference( "use_media_overlay" );
        epub3CheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference( "epub3_mode" );
        silentModeCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference( "silent_mode" );
        
        // Without TalkBack the screen-lock group is removed together with its orientation list, so
        // the orientation choice is offered only while TalkBack runs.
        if( !Utils.talkbackServiceRunning )
        {
            PreferenceCategory aPref = ( PreferenceCategory ) findPreference( "screenLock" );
            aPref.removePreference( screenSettingsListPreference );
            getPreferenceScreen().removePreference( aPref );
        }

        Intent intent = this.getIntent( );    
        // The "daisy" flag of the JSON that Utils.getExtra returns for the "extra" string sets
        // showDaisySettings. A failure here is only logged and leaves the value false.
        if( intent.hasExtra("extra") )
        {
            try
            {
                String extraFile = intent.getStringExtra("extra");
                JSONObject extraJSO = Utils.getExtra( extraFile );
                if( extraJSO.has( "daisy" ) )
                {
                    showDaisySettings = extraJSO.getBoolean( "daisy" );
                }
            }
            catch( Exception e )
            {
                Log.w( e );
            }
        }
        else
        {
           showDaisySettings = false;
        }
        
        // When present, this extra overrides the JSON flag. For example, a book marked daisy but
        // opened with showDaisyNavSettings=false loses the DAISY group.
        if( intent.hasExtra( "showDaisyNavSettings" ) )
        {
            showDaisySettings = intent.getBooleanExtra( "showDaisyNavSettings", false ); 
        }

        
        // Books that are not DAISY lose the whole DAISY group.
        if( !showDaisySettings )
        {
            PreferenceCategory aPref = ( PreferenceCategory ) findPreference( "daisy_settings" );
            aPref.removePreference( screenSettingsListPreference );
            getPreferenceScreen().removePreference( aPref );
        }
        
        // DAISY books keep the global group but lose the ePub3 and silent-mode entries.
        PreferenceCategory aPref = ( PreferenceCategory ) findPreference( "global_settings" );
        if( showDaisySettings )
        {
            aPref.removePreference( epub3CheckBoxPreference );
            aPref.removePreference( silentModeCheckBoxPreference );
        }
    }
    
    /**
     * Offers a day button (positive) and a night button (neutral). Each acts only when it changes
     * currentDayNightMode, where 0 is day and 1 is night, so picking the mode already in use does
     * nothing.
     */
    public void showDayNightModeDialog( )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( context.getString( R.string.toggle_day_night_title ) );
        final TextView input = new TextView( this );
        
        alert.setPositiveButton( context.getString( R.string.day_mode_but ), new DialogInterface.OnClickListener( ) {
            public void onClick( DialogInterface dialog, int whichButton ) { 
                if( EpubReader.currentDayNightMode != 0 )
                {
                    EpubReader.currentDayNightMode = 0;
                    input.setBackgroundColor( Color.WHITE );
                    input.setTextColor( Color.BLACK );
                    // Day resets both colors with null, while night sets white text on black.
                    // Color names are passed with their double quotes included, and onResume
                    // checks for "\"black\"" in that same form.
                    EpubReader.setTextColor( null );
                    EpubReader.setBackgroundColor( null );
                    dayNightModeToggle.setSummary( context.getString( R.string.day_mode_msg ) );

                    // Saves the mode together with whatever text_bg_color EpubReader holds after
                    // the calls above.
                    Editor preferenceEditor = mPrefs.edit();
                    preferenceEditor.putInt( "dayNightMode", EpubReader.currentDayNightMode );
                    preferenceEditor.putString( "text_bg_color", EpubReader.text_bg_color );
                    // The listener is dropped only for this commit. It must be registered again
                    // right after, or later changes would go unheard until the next onResume.
                    PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).unregisterOnSharedPreferenceChangeListener( SettingsPref.this );
                    preferenceEditor.commit( );
                    PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).registerOnSharedPreferenceChangeListener( SettingsPref.this );
                    settingsChanged = true;
                }
            }
        }); 
     

        alert.setNeutralButton( context.getString( R.string.night_mode_but ), new DialogInterface.OnClickListener( ) {
            public void onClick( DialogInterface dialog, int whichButton ) {   
                if( EpubReader.currentDayNightMode != 1 )
                {
                    EpubReader.currentDayNightMode = 1;
                    input.setBackgroundColor( Color.BLACK );
                    input.setTextColor( Color.WHITE );
                    EpubReader.setTextColor( "\"white\"" );
                    EpubReader.setBackgroundColor( "\"black\"" );
                      
                    Editor preferenceEditor = mPrefs.edit();
                    preferenceEditor.putInt( "dayNightMode", EpubReader.currentDayNightMode );
                    preferenceEditor.putString( "text_bg_color", EpubReader.text_bg_color );
                    
                    dayNightModeToggle.setSummary( context.getString( R.string.night_mode_msg ) );
                    PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).unregisterOnSharedPreferenceChangeListener( SettingsPref.this );
                    preferenceEditor.commit( );
                    PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).registerOnSharedPreferenceChangeListener( SettingsPref.this );
                    settingsChanged = true;
                }
            }
        });
                    
        alert.show( );            
    }
    
    /**
     * Asks for the time-navigation step as a number, prefilled with the stored
     * daisyTimeNavigationValue or 5 when none is stored. Confirming sets
     * EpubReader.daisyTimeNavigationValue and saves it under the same key.
     */
    public void showChangeTimeNavigationValueDialog( )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( context.getString( R.string.time_nav_set_title ) );
        alert.setMessage( context.getString( R.string.time_nav_set_text ) );
        final EditText input = new EditText( this );
        input.setEms( 3 );
        // The numeric input type brings up a digits keyboard; together with three ems of width,
        // this keeps the entry short.
        input.setInputType( InputType.TYPE_CLASS_NUMBER );
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this ); 
        input.setText( Integer.toString( pref.getInt( "daisyTimeNavigationValue", 5 ) ) );
        alert.setView( input );

        alert.setPositiveButton( context.getString( R.string.confirm_but ), new DialogInterface.OnClickListener( ) {
            public void onClick( DialogInterface dialog, int whichButton ) { 
                // The number-only input still allows an empty string, which keeps the step as it was.
                if( input.getText( ).length( ) == 0 ) return;
                EpubReader.daisyTimeNavigationValue = Integer.parseInt( input.getText( ).toString( ) );
                Editor preferenceEditor = mPrefs.edit();
                preferenceEditor.putInt( "daisyTimeNavigationValue", EpubReader.daisyTimeNavigationValue  );
                PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).unregisterOnSharedPreferenceChangeListener( SettingsPref.this );
                preferenceEditor.commit( );
                PreferenceManager.getDefaultSharedPreferences( SettingsPref.this ).registerOnSharedPreferenceChangeListener( SettingsPref.this );
                settingsChanged = true;
                }
            });
        alert.show( );
    }
    
    /**
     * Previews the current colors and saves them. The sample is drawn with EpubReader's
     * backgroundColor and textColor, and the two names only form its text; for example, fg "Black"
     * and bg "Creme" give "Black text with background as Creme".
     */
    public void showDialog(String fg, String bg) {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(context.getString(R.string.color_preview_title));
        TextView input = new TextView(this);
        
        input.setBackgroundColor( EpubReader.backgroundColor );
        input.setTextColor( EpubReader.textColor );
        input.setText( fg + " text with background as " + bg );
        input.setTextSize( 20 );
        alert.setView( input ); 

        // Ok only closes the dialog, because the colors are committed below, before it is shown.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {}
        }); 
        
        // Committed before the dialog appears, so the colors are kept even if it is dismissed
        // without Ok.
        Editor preferenceEditor = mPrefs.edit();
        preferenceEditor.putString( "text_fg_color", EpubReader.text_fg_color );
        preferenceEditor.putString( "text_bg_color", EpubReader.text_bg_color );
        PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
        preferenceEditor.commit( );
        PreferenceManager.getDefaultSharedPreferences( this ).registerOnSharedPreferenceChangeListener( this );
        
        alert.show();
        
    }
    
    /**
     * Dispatches on the key. Each branch copies the new value into reader state, and several also
     * refresh the entry's summary. Keys not listed here are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        //Gets called every time any of the preference is changed
        Log.d( "key="+key );
        if( key.equals( "epub3_mode" ) )
        {
            EpubReader.ePub3Book = sharedPreferences.getBoolean(key, false);
        }
        else if( key.equals( "dys_default_settings" ) )
        {
            // Toggling the dyslexia preset on gives the default text color, a creme background,
            // 125% line and letter spacing, default word spacing, and then a preview. Toggling it
            // off returns all five values to default (null).
            EpubReader.dyswebxiaSettings = sharedPreferences.getBoolean(key, false);
            textSettingsChanged = true;
            // MyWebView.oldSize is set from Utils for the screen size whether the preset turns on
            // or off.
            MyWebView.oldSize = Utils.getBookFontSizeAccordingToScreenSize( context );
            if( EpubReader.dyswebxiaSettings )
            {
                EpubReader.setTextColor( null );
                EpubReader.setBackgroundColor( "\"#FAFAC8\"" );
                EpubReader.line_spacing = "\"125%\"";
                EpubReader.letter_spacing = "\"125%\"";
                EpubReader.word_spacing = null;
                // showDialog commits the two colors itself; the block below stores them again
                // along with the spacings.
                showDialog( "Black", "Creme" );
            }
            else
            {
                EpubReader.setTextColor( null );
                EpubReader.setBackgroundColor( null );
                EpubReader.line_spacing = null;
                EpubReader.letter_spacing = null;
                EpubReader.word_spacing = null;
            }
            
            // All five values are written with the listener off, so storing these keys does not
            // call back into this method.
            Editor preferenceEditor = mPrefs.edit();
            preferenceEditor.putString( "text_fg_color", EpubReader.text_fg_color );
            preferenceEditor.putString( "text_bg_color", EpubReader.text_bg_color );
            preferenceEditor.putString( "letter_spacing", EpubReader.letter_spacing );
            preferenceEditor.putString( "line_spacing", EpubReader.line_spacing );
            preferenceEditor.putString( "word_spacing", EpubReader.word_spacing );
            PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
            preferenceEditor.commit( ); 
            PreferenceManager.getDefaultSharedPreferences( this ).registerOnSharedPreferenceChangeListener( this );
            settingsChanged = true;

        }
        else if( key.equals("silent_mode") )
        {
            EpubReader.silent_mode = sharedPreferences.getBoolean(key, false);
        }
        else if( key.equals( "animation_mode" ) )
        {
            // The summary names the opposite action: with animation on, it offers to turn
            // animation off.
            pageAnimPref.setSummary( sharedPreferences.getBoolean(key, false) ? context.getString( R.string.turn_off_page_turn_animation_msg ) : context.getString( R.string.turn_on_page_turn_animation_msg ) );
            MyWebView.animatePageTurn = sharedPreferences.getBoolean(key, false);
        }
        else if( key.equals( "screen_orientation" ) )
        {
            // Stored "1", "0" and "-1" mean portrait, landscape and unspecified, and pick entries
            // 0, 1 and 2 of the names array. Any other number leaves currentScreenLock as it was,
            // and a missing value counts as "1".
            if( Integer.parseInt( sharedPreferences.getString( key, "1" ) ) == 1 )
            {
                screenSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.settings_screen_options_name )[0] );
                Utils.currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "1" ) ) == 0 )
            {
                screenSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.settings_screen_options_name )[1] );
                Utils.currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "1" ) ) == -1 )
            {
                screenSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.settings_screen_options_name )[2] );
                Utils.currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            
            // Applied to this screen at once, using currentScreenLock as set above or as left from
            // before.
            this.setRequestedOrientation( Utils.currentScreenLock );
        }
        else if( key.equals( "use_media_overlay" ) )
        {
            // Both the summary and the flag default to true when nothing is stored.
            useMediaOverlayPref.setSummary( PreferenceManager.getDefaultSharedPreferences( this ).getBoolean("use_media_overlay", true) ? context.getString( R.string.use_media_overlay_summary_true ) : context.getString( R.string.use_media_overlay_summary_false ) );
            EpubReader.useMediaOverlay =  sharedPreferences.getBoolean(key, true);
        }
        else if( key.equals( "daisyNavSettings" ) )
        {
            // Stored 15, 30 and 60 map to name entries 0 to 2, and 1 and 2 map to entries 3 and 4.
            // The stored number itself becomes daisyNavigationMode; for example, "30" gives mode
            // 30 and entry 1. Any other number changes nothing.
            if( Integer.parseInt( sharedPreferences.getString( key, "15" ) ) == 15 )
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[0] );
                EpubReader.daisyNavigationMode = 15;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "15" ) ) == 30 )
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[1] );
                EpubReader.daisyNavigationMode = 30;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "15" ) ) == 60 )
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[2] );
                EpubReader.daisyNavigationMode = 60;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "1" ) ) == 1 )
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[3] );
                EpubReader.daisyNavigationMode = 1;
            }
            if( Integer.parseInt( sharedPreferences.getString( key, "1" ) ) == 2 )
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[4] );
                EpubReader.daisyNavigationMode = 2;
            }
        }
        else if( key.equals( "vocab_settings" ) )
        {
            // The list stores the level as a string, so it is parsed here, with 1 used when
            // nothing is stored.
            EpubReader.vocabAssistLevel = Integer.parseInt( sharedPreferences.getString( key, "1" ) );
            settingsChanged = true;
        }
    }
    
    @Override
    protected void onPause( )
    {
        super.onPause( );
        // Stops listening while the screen is hidden; onResume registers again after refreshing
        // the summaries.
        PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
    }
    
    /**
     * Declared here but set in onCreate, then read in onResume and in the listener.
     */
    private Preference pageAnimPref;
    private Preference useMediaOverlayPref;
    
    @Override 
    protected void onResume( )
    {
        super.onResume( );
        
        // Summaries are rebuilt from stored values on every resume, because changes made while
        // paused reach no listener.
        pageAnimPref.setSummary( PreferenceManager.getDefaultSharedPreferences(this).getBoolean("animation_mode", false) ? context.getString( R.string.turn_off_page_turn_animation_msg ) : context.getString( R.string.turn_on_page_turn_animation_msg ) );
        useMediaOverlayPref.setSummary( PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_media_overlay", true) ? context.getString( R.string.use_media_overlay_summary_true ) : context.getString( R.string.use_media_overlay_summary_false ) );

        // The summary index is one minus the stored value: 1 gives entry 0, 0 gives entry 1 and -1
        // gives entry 2, as in onSharedPreferenceChanged. Nothing stored shows portrait, the default lock.
        int screenSettingsValue = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(this).getString( "screen_orientation", "1" ) );
        screenSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.settings_screen_options_name )[1 - screenSettingsValue] );

        // With nothing stored, -1 matches no case, so the layout's own summary stays.
        int daisyNavSettinsValue = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(this).getString( "daisyNavSettings", "-1" ) );
        switch( daisyNavSettinsValue )
        {
            case 1:
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[3] );
                break;
            }
            case 2:
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[4] );
                break;
            }
            case 15:
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[0] );
                break;
            }
            case 30:
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[1] );
                break;
            }
            case 60:
            {
                daisyNavSettingsListPreference.setSummary( this.context.getResources().getStringArray( R.array.daisy_nav_settings_name )[2] );
                break;
            }
            default:
                break;
        }

        // The night summary depends only on the saved background being "black" (stored with its
        // quotes), ignoring case, and not on dayNightMode.
        if( PreferenceManager.getDefaultSharedPreferences(this).getString( "text_bg_color", "default" ).equalsIgnoreCase( "\"black\"") )
            dayNightModeToggle.setSummary( context.getString( R.string.night_mode_msg ) );
        else
            dayNightModeToggle.setSummary( context.getString( R.string.day_mode_msg ) );
        
        // Registered last, after the summaries are set, so the listener only sees changes made
        // from here on.
        PreferenceManager.getDefaultSharedPreferences( this ).registerOnSharedPreferenceChangeListener( this );
    }

}
