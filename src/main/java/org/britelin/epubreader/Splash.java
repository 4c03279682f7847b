/*
 * Home screen activity that shows a grid of launcher icons and sends each tap to a reader,
 * chooser, store, settings, voices, feedback, help or installed plugin screen. onCreate builds
 * three parallel lists (icons, labels, descriptions), either from a plugin's JSON file or from
 * resources, appends installed plugins, and hands the lists to ImageAdapter. A grid position is
 * the shared index into defaultClassesList, pluginPackageList, action and actionExtras, so those
 * lists must stay aligned. A launch with a data URI opens that file through startReaderActivity,
 * and the grid is still built. When TalkBack runs, column counts and a spoken grid description are
 * set, and onConfigurationChanged recomputes them. Lifecycle callbacks keep isActivityInBackground
 * current, and most launches and dialogs are skipped while it is true.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;
import org.britelin.svoxvoices.VoicesSelectTabbedActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity {

    public static final String PROTOCOL_FILE 	= "file://" ;
    public static final String MNT				= "/mnt/";
    public static final String SCRIPT_FILE            = "ideal.js";        
    public static final String PACKAGE                = "org.britelin.epubreader";
    public static final String DEFAULT_POSTER         = "IDEAL_EPUB3_default_poster.png";
    public static final String SMASHWORDS_AFFILIATE_SCREENNAME = "sampleaffiliate";

    /**
     * API level numbers comparable with Build.VERSION.SDK_INT.
     */
    public static final int ANDROID_2_2       = 8;
    public static final int ANDROID_3_0       = 11;
    public static final int ANDROID_4_0       = 14;
    public static final int ANDROID_4_1       = 16;

    /**
     * Lock states compared with Utils.currentScreenLock; only SCREEN_UNLOCKED lets
     * onConfigurationChanged lock the new orientation.
     */
    public static final int SCREEN_UNLOCKED   = -1;
    public static final int SCREEN_LANDSCAPE  = 0;
    public static final int SCREEN_PORTRAIT   = 1;

    public static final int REQUEST_ACTIVITY_DOCUMENT = 1;
    public static final int WHAT_GRID_READY   = 1;

    public static final int EPUB_CHOOSER      = 0;
    public static final int ONLINE_STORES     = 1;
    public static final int GET_HELP          = 3;
    public static final int SETTINGS          = 4;  
    public static final int FEEDBACK          = 5;  
    public static final int VOICES            = 6;  


    /**
     * executeAction resolves these names with Class.forName; CLASS_FEEDBACK and CLASS_GET_HELP are
     * marker strings handled inside this activity and never turned into an intent.
     */
    public static final String CLASS_EPUB_CHOOSER    	     = "org.britelin.epubreader.EpubChooserTabbedView";
    public static final String CLASS_ONLINE_STORES    	     = "org.britelin.epubreader.OnlineStores";
    public static final String CLASS_SETTINGS    	         = "org.britelin.epubreader.SettingsPref";
    public static final String CLASS_VOICES                  = "org.britelin.svoxvoices.VoicesSelectTabbedActivity";
    public static final String CLASS_FEEDBACK		         = "FEEDBACK";
    public static final String CLASS_GET_HELP                = "GETHELP";

	/**
	 * Codes passed to showStatus to choose what its OK button does; only CHAIN_NONE and
	 * CHAIN_FINISH get a button in this class.
	 */
	public static final int CHAIN_NONE			              = 0 ;
	public static final int CHAIN_FINISH			          = 1 ;	
	public static final int CHAIN_DOCUMENT                    = 2 ;
	public static final int CHAIN_MAILEPUB                    = 3 ;
	public static final int CHAIN_WAITORMAIL                  = 4 ;
	public static final int CHAIN_DOWNLOADEPUB                = 5 ;
	public static final int CHAIN_PREVIEW                     = 6 ;
	public static final int CHAIN_RATE_US                     = 7 ;
	public static final int CHAIN_IMAGE_ALERT                 = 8 ;
	public static final int CHAIN_REPORT_ERROR                = 9 ;	
	public static final int CHAIN_INTERNET_FOR_MATHJAX        = 10 ;	
	public static final int CHAIN_LAUNCH_URL                  = 11 ;
	public static final int CHAIN_TIMEOUT                     = 12 ;	
	public static final int CHAIN_ERROR_VOICE_FILE            = 14 ;
	public static final int CHAIN_SHOW_VOICE_TESTING_DIALOG   = 15 ;	
	public static final int CHAIN_POST_EBOOK_DOWNLOAD      	  = 16 ;	
	public static final int CHAIN_PLAY      				  = 17 ;	


	/**
	 * Request code sent by checkTTS and matched in onActivityResult.
	 */
	private static final int REQUEST_CHECK_TTS_DATA = 2;

	public static final String APPNAME = "idealepub";
	public static final String LEARNINGALLY_PUBLISHER_TYPE_1 = "RFB&D";
	public static final String LEARNINGALLY_PUBLISHER_TYPE_2 = "Recording for the Blind & Dyslexic";
	public static final String LEARNINGALLY_BOOK_ID_PREFIX = "us-rfbd";

	Button loginButton;
    private Context context 						= null;
    
	/**
	 * Number of built-in grid entries; in non-plugin mode, positions at or above this value are
	 * installed plugins, indexed into pluginPackageList as position minus this count.
	 */
	private static final int SPLASH_ICON_COUNT 	= 6 ;

	/**
	 * Column counts used only for the TalkBack layout and the spoken grid description.
	 */
	private static final int COLUMNS_PORTRAIT	= 2 ;
	private static final int COLUMNS_LANDSCAPE	= 3 ;
	
	
	//ios-equivalent "willResignActive"
	public boolean isActivityInBackground 						= false;	
	/**
	 * A plugin's "uak_file" replaces this path, or sets it to null when that file does not exist;
	 * executeAction adds it as an extra only when it is non-null.
	 */
	public String decryptionKeyFile = "/mnt/sdcard/Download/US-RFBD-1.UAK";

	
	//Common UI 
	RelativeLayout masterRL 				= null ;
	GridView gridview 						= null ;
	ImageAdapter imageAdapter 				= null ;
	int currentSelect 						= -1 ;
	public SpeechManager speechManager 		= null;
	
	/**
	 * Filled only when not launched by a plugin and Utils.getPluginData returns a list; otherwise
	 * it stays null.
	 */
	public List<String> pluginPackageList = null;
	public List<String> defaultClassesList = null;
	
	/**
	 * One entry per plugin icon, where a null entry falls back to the default class at that index.
	 * The whole list is null on a normal launch or after a JSON failure, and executeAction uses
	 * that to tell the two modes apart.
	 */
	public List<JSONObject> action = null;
	public List<String> actionExtras = null; 
	ZoomText zt = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);		
        // The application context is used for resources, the service start and class-based
        // intents.
        context = getApplicationContext();

        Log.setLogLevel(Log.DEBUG);
		Log.setLogTag("idealepubreader");

		Utils.initialise(context, this);

		//set layout and references
        setContentView(R.layout.home_screen);

		List<Drawable> icons = null;
		List<String> iconLabels = null;
		List<String> iconDesc = null;
		
		//See if we were launched with specific "action"
		Intent intent = getIntent();
		// Sent to FileManagerService as "filter_type"; plugin JSON can override it with
		// "filter_filetypes".
		int fileTypes = Utils.FILTER_TYPE_EPUB; //default type EPUB

		// Built before plugin handling, because installed plugin classes are appended to it
		// further down.
		defaultClassesList = getDefaultClassesList();
		
		if (intent != null) {
			
			Uri data = intent.getData();
			if (data != null) {
				String epubFile = null;				
				String intentDataURI = Uri.decode(data.toString());
				if (intentDataURI.trim().length() > 0) {
					epubFile = intentDataURI.trim();
					if (epubFile.startsWith(PROTOCOL_FILE)) {
						int len = PROTOCOL_FILE.length();
						epubFile = epubFile.substring(len);
					}
                }
				if (epubFile != null) {
					startReaderActivity(epubFile);
				}
			}//end if data != null
			else if (intent.hasExtra("tab")) {
				//we have been launched directly into a Tab - launch EpubChooserTabbedView
				intent.setClass(context, EpubChooserTabbedView.class);
				startActivity(intent);
			}
			else if (intent.hasExtra("plugin")) {
				//a plugin has been added
				if (intent.hasExtra("plugin_data")) {
					String pluginDataFile = intent.getStringExtra("plugin_data");
					Utils.insertPluginData(pluginDataFile, context);
				}
				//read the json file of the caller to get the buttons...
				
				String infoJson = Utils.stringFromFile(intent.getStringExtra("plugin_info"));
				try {
					JSONObject jsoMain = new JSONObject(infoJson);
					if (jsoMain.has("filter_filetypes")) {
						fileTypes = jsoMain.getInt("filter_filetypes");
					}
					JSONArray iconArray = jsoMain.getJSONArray("icons");
					int len = iconArray.length();
					Log.d("len="+len);
					//iterate the JSONIconArray and populate the Lists above
					//override default strings if label and desc is given
					Resources res = getResources();
					icons = new ArrayList<Drawable>();
					iconLabels = new ArrayList<String>();
					iconDesc = new ArrayList<String>();
					action = new ArrayList<JSONObject>();
					actionExtras = new ArrayList<String>();
			 		String[] labels = res.getStringArray(R.array.home_screen_icon_labels);
			 		String[] descs = res.getStringArray(R.array.home_screen_icon_descriptions);

					// Entry i falls back to the i-th built-in drawable, label and description for
					// any field it omits. action and actionExtras get an entry for each icon, null
					// when absent, so they stay aligned with grid positions.
					for (int i = 0; i < len; i++ ) {
						JSONObject jso = iconArray.getJSONObject(i);
						Drawable d;
						String s;
						if (jso.has("drawable")) {
							d = Drawable.createFromPath(jso.getString("drawable"));						
						}
						else {
							d = res.getDrawable(Utils.mThumbIds[i]);
						}
						icons.add(d);

						if (jso.has("label")) {
							s = jso.getString("label");
						}
						else {
							s = labels[i];
						}
						iconLabels.add(s);
						if (jso.has("desc")) {
							s = jso.getString("desc");
						}
						else {
							s = descs[i];
						}
						iconDesc.add(s);
						if (jso.has("action")) {
							action.add(jso.getJSONObject("action"));
						}
						else {
							action.add(null);
						}
						if (jso.has("extra")) {
							actionExtras.add(jso.getString("extra"));
						}
						else {
							actionExtras.add(null);
						}

						// The key path is read from the top-level object rather than the icon
						// entry: an existing file replaces the default path, and a missing one
						// sets it to null.
						if(jsoMain.has("uak_file")) {
							String encUAKFilePath = (String) jsoMain.get("uak_file");
							if(encUAKFilePath != null) {
								File encUAKFile = new File((String) jsoMain.get("uak_file"));
									
								if (encUAKFile.exists())
									decryptionKeyFile = encUAKFilePath;
								else
									decryptionKeyFile = null;
							
							}


						}

			 			
			 									
					}

				} catch (Exception e) {
					// Clearing action makes executeAction use default mode for every tap.
					// fileTypes and decryptionKeyFile keep any values set before the failure.
					Log.w(e);
					icons = null;
					iconLabels = null;
					iconDesc = null;
					action = null;
					actionExtras = null;
				}
			}//end if plugin
		}//end if intent != null
		
		masterRL = (RelativeLayout) findViewById(R.id.home_screen_rl);
		gridview = (GridView) findViewById(R.id.home_screen_gridview);
        
		//if we got nothing from plugin_info, populate with defaults
        if (icons == null) {
			icons = getDefaultIcons();
        }
        if (iconLabels == null) {
			iconLabels = getDefaultStrings(R.array.home_screen_icon_labels);
        }
        if (iconDesc == null) {
			iconDesc = getDefaultStrings(R.array.home_screen_icon_descriptions);
        }

		//when not called by a plugin, add the installed plugins to the grid
		if (intent == null || !intent.hasExtra("plugin")) {
			List<PluginData> pluginArray = Utils.getPluginData(context);
			if (pluginArray != null) {
				pluginPackageList=new ArrayList<String>();
				for (int i = 0; i < pluginArray.size(); i++) {
					icons.add(Drawable.createFromPath(pluginArray.get(i).pluginIcon));
					iconLabels.add(pluginArray.get(i).pluginLabel);
					iconDesc.add(pluginArray.get(i).pluginLabel);
					defaultClassesList.add(pluginArray.get(i).pluginClass);
					pluginPackageList.add(pluginArray.get(i).pluginPackage);




				}
			}
		}

            imageAdapter = new ImageAdapter(context,icons, iconLabels, iconDesc);
            gridview.setAdapter(imageAdapter);

		// ZoomText handles touches on the grid; its zoomed flag is checked in the click listener
		// so taps while zoomed do nothing.
		zt = new ZoomText(gridview, imageAdapter, context);
		gridview.setOnTouchListener(zt);


        	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	        		//ignore clicks while the grid is zoomed
		             if (!zt.zoomed) {
					itemClicked(position);
	             }

	             }
    			}
    		);
                
		// The TalkBack state is cached in Utils and read again by onConfigurationChanged,
		// showStatus and executeAction.
		Utils.talkbackServiceRunning = Utils.isTalkBackServiceRunning(context);

		if(Utils.talkbackServiceRunning) {
			speechManager = new SpeechManager(context, null);
			
			getWindow().setFlags(
			         WindowManager.LayoutParams.FLAG_FULLSCREEN,
			         WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Below ICS the grid uses one column. Otherwise the row count is integer division,
			// e.g. 8 icons in landscape (3 columns) gives 2 rows, and in portrait (2 columns)
			// gives 4 rows.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				gridview.setNumColumns(1);
			}
			else {

				int noOfComponentsInGrid = gridview.getCount();


				int gridWidth = 3;
				int gridHeight = 0;
				if (context.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
					gridWidth = COLUMNS_LANDSCAPE;
				}
				else {
					gridWidth = COLUMNS_PORTRAIT;
				}
				imageAdapter.setGridColumnsCount(gridWidth);
				gridHeight = noOfComponentsInGrid/gridWidth;
				gridview.setContentDescription(getContentDescription(noOfComponentsInGrid, gridHeight, gridWidth));
				
			}
		}

		//start the file manager service
		Intent iService = new Intent(this, FileManagerService.class);
		// The file manager service starts on every onCreate, using the file filter chosen above.
		iService.putExtra("start_type", Utils.FMS_START);
		iService.putExtra("filter_type", fileTypes);
		startService(iService);

		imageAdapter.notifyDataSetChanged();

		//google analytics: report campaign / referrer
		Uri uri = intent.getData();
		EasyTracker.getInstance().setContext(this);
		// A URI with utm_source sets its path as the campaign, which takes priority over a
		// referrer parameter.
		if (uri != null) {
			if (uri.getQueryParameter("utm_source") != null) {
				EasyTracker.getTracker().setCampaign(uri.getPath());
			}
			else if(uri.getQueryParameter("referrer") != null) {
				EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
			}
		}
		//end google analytics
	}

	/**
	 * The order must match the default icon drawables and label arrays by index. Each call returns
	 * a new mutable list, so onCreate can append plugin classes to it.
	 */
	public List<String> getDefaultClassesList() {
		List<String> defaultClasses = new ArrayList<String>();
		defaultClasses.add(CLASS_EPUB_CHOOSER);
		defaultClasses.add(CLASS_ONLINE_STORES);
		defaultClasses.add(CLASS_GET_HELP);
		defaultClasses.add(CLASS_SETTINGS);
		defaultClasses.add(CLASS_FEEDBACK);
		defaultClasses.add(CLASS_VOICES);
		return defaultClasses;
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * One drawable per Utils.mThumbIds entry, in the same order as the default classes.
	 */
	public List<Drawable> getDefaultIcons() {
		List<Drawable> icons = new ArrayList<Drawable>();
		Resources res = getResources();
		for (int i: Utils.mThumbIds) {
			Drawable d = res.getDrawable(i);
			icons.add(d);
		}
		return icons;
	}
	
	/**
	 * Copies the resource array into a mutable list so plugin labels can be appended.
	 */
	public List<String> getDefaultStrings(int arrayID) {
		List<String> iconLabels = new ArrayList<String>();
		Resources res = getResources();
 		String[] labels = res.getStringArray(arrayID);
		for (String s: labels) {
			iconLabels.add(s);
		}
		return iconLabels;
		
	}

	/**
	 * Joins five localized strings with the counts in a fixed order, e.g. icons=8, gridHeight=4,
	 * gridWidth=2 gives "<s1> 8 <s2> 4 <s3> 2 <s4> <alignment>".
	 */
	public String getContentDescription(int icons, int gridHeight, int gridWidth) {

        String strListPreparing = context.getString(R.string.splash_grid_announcement_1);
		String strListGrid = context.getString(R.string.splash_grid_announcement_2);
		String strListGridbyColumn = context.getString(R.string.splash_grid_announcement_3);
		String strListGridColumn  = context.getString(R.string.splash_grid_announcement_4);
		String strListAlignment = context.getString(R.string.splash_grid_items_alignment);
		
	 	String msg =  strListPreparing + " " + icons 
				+ " " + strListGrid + " " + gridHeight 
				+ " " + strListGridbyColumn + " " + gridWidth 
				+ " " + strListGridColumn + " " + strListAlignment;
		return msg;
		
	}
	
	@Override
	protected  void onResume() {
		// The flag is cleared before anything else so launches and dialogs work again; the speech
		// manager shut down in onPause is re-initialised here.
		isActivityInBackground = false;
		
		if (speechManager != null) {
			speechManager.init();
		}
		if (imageAdapter != null) {
			imageAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// From here on, pending taps and dialogs are ignored while the activity is going away.
		isActivityInBackground = true;
		if (speechManager != null) {
			speechManager.shutdown();
		}

		super.onPause();
	}

	/**
	 * Runs only when TalkBack is on and no explicit lock is set. It locks the new orientation
	 * through Utils.lockedOrientation, then recomputes columns and the description the same way
	 * onCreate does.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); //first the super
		int noOfListComponents = gridview.getCount();
		if (Utils.talkbackServiceRunning && Utils.currentScreenLock == SCREEN_UNLOCKED) {
			setRequestedOrientation(Utils.lockedOrientation(newConfig.orientation));
			int gridWidth = 0;
			int gridHeight = 0;
			if (newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
				gridWidth = COLUMNS_LANDSCAPE;
			}
			else {
				gridWidth = COLUMNS_PORTRAIT;
			}
			imageAdapter.setGridColumnsCount(gridWidth);
			gridHeight = noOfListComponents/gridWidth;
			gridview.setContentDescription(getContentDescription(noOfListComponents, gridHeight, gridWidth));

		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isActivityInBackground = false;

		// Basic tracking
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance().activityStop(this);
	}
	

	/**
	 * Asks the TTS engine to verify its voice data; the result comes back in onActivityResult.
	 */
	public void checkTTS() {
	
		Intent checkIntent = new Intent();		
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, REQUEST_CHECK_TTS_DATA);
	}
	

	/**
	 * Any result other than CHECK_VOICE_DATA_PASS opens the TTS data installer; other request
	 * codes, such as 1 from the voices screen, get no handling here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_CHECK_TTS_DATA) {
			
			Log.d("requestCode == REQUEST_CHECK_TTS_DATA");
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Log.d("resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS");
			} else {
				Log.d("resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS");
				Intent installIntent = new Intent();
				installIntent.setAction(
					         TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}					
		}		
	}
	
	
	//all the button-actions
	//takes us to the epub-reader page
	public void startReaderActivity(String epubFile) {
		
		//check if we are in transition of forward/back
		if (!isActivityInBackground) {
			Log.d("passed epubFile = " + epubFile );

            // The title from the metadata is passed on to the reader launch.
            BookMetaData bookMetaData = Utils.getBookInfo(context, epubFile, true);
			//1 = epub, 2 = pdf, 4 = daisy, 8 = docx
			int filterType = Utils.FILTER_TYPE_EPUB;
			// Case-insensitive checks run in order: pdf, docx, epub, then DAISY (.zip, .opf or a
			// name ending ncc.html); anything else stays EPUB. For example, "/sdcard/Book.PDF"
			// gives FILTER_TYPE_PDF.
			if (epubFile.matches("(?i:.*.pdf)")) {
				filterType = Utils.FILTER_TYPE_PDF;
			}
			else if (epubFile.matches("(?i:.*.docx)")) {
				filterType = Utils.FILTER_TYPE_DOCX;
			}
			else if (epubFile.matches("(?i:.*.epub)")) {
				filterType = Utils.FILTER_TYPE_EPUB;
			}
			else if (epubFile.matches("(?i:.*.zip)|(?i:.*.opf)|(?i:.*ncc.html)")) {
				filterType = Utils.FILTER_TYPE_DAISY;
			}
			Utils.launchEbookToRead (filterType, epubFile, bookMetaData.title, this, this);
		}
	}

	public void startBuyVoicesActivity() {
		//check if we are in transition of forward/back
		if (!isActivityInBackground) {
			Intent intent = new Intent(Splash.this, VoicesSelectTabbedActivity.class);
			// Request code 1 is not handled by onActivityResult.
			startActivityForResult(intent, 1);
			return;
		}
	}

	public void startChooserActivity() {
		//check if we are in transition of forward/back
		if (!isActivityInBackground) {
			Intent intent = new Intent(Splash.this, EpubChooserTabbedView.class);
			// SINGLE_TOP reuses the chooser if it is already on top instead of stacking a second
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return;
		}
	}

	public void startOnlineStoresActivity() {
		//check if we are in transition of forward/back
		if (!isActivityInBackground) {
			Intent intent = new Intent(Splash.this, OnlineStores.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return;
		}
	}


	public void showStatus(int titleID, int msg) {
		
		int chainActivity = Splash.CHAIN_NONE;
		
		// Delegates with CHAIN_NONE, so OK only dismisses the dialog.
		showStatus(titleID, msg, chainActivity);
	}

	
	public void showStatus(int titleID, int msgID, int chainActivity) {
		
		String msg = getString(msgID);
		String title = getString(titleID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
		builder.setTitle(title);


		View layout;
		// The message is rendered as HTML in a TalkBack-specific layout or the normal layout.
		if(Utils.talkbackServiceRunning) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        layout = inflater.inflate(R.layout.status_alert_screen, null);
	        TextView tv = (TextView) layout.findViewById(R.id.status_alert_textView1);
	        tv.setText(Html.fromHtml(msg));
	        builder.setView(layout);
			}
		else {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        layout = inflater.inflate(R.layout.splash_status_screen, null);
	        TextView tv = (TextView) layout.findViewById(R.id.splash_status_textView1);
	        tv.setText(Html.fromHtml(msg));
	        builder.setView(layout);
	        }
				
		String ok = getString(R.string.button_ok);


		// CHAIN_FINISH closes this activity on OK, and CHAIN_NONE just dismisses. Any other chain
		// value gets no button.
		if (chainActivity == CHAIN_FINISH) {
		builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	   Splash.this.finish();
	           }		
		});
		}
		else if (chainActivity == CHAIN_NONE) {
			
		builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	
	           }		
		});

		} 


		//check if we are in transition of forward/back
		if (!isActivityInBackground) {
    		AlertDialog alert = builder.create();
    		alert.show();
			return;
		}

		
	}
	
	
	//Click event on a grid item
    public void itemClicked(int position) {
    	executeAction(position);
    }

    /**
     * Non-plugin mode: positions below SPLASH_ICON_COUNT use defaultClassesList, and higher ones
     * get the plugin package's launch intent, e.g. with 6 defaults position 7 uses
     * pluginPackageList index 1. Plugin mode: the position's action decides, and an action with
     * "package" builds an explicit ACTION_VIEW intent to that class. Feedback and help never build
     * an intent. Exceptions are logged and swallowed.
     */
    public void executeAction(int position) {
    	Intent intent=null;
    	
		if (!isActivityInBackground) {

			try {
				String className;
				
				if (action == null) {
					//this is NOT plugin call - default icons first, then installed plugins
					if (position < SPLASH_ICON_COUNT) {
				     	className = defaultClassesList.get(position);
						if (!className.equalsIgnoreCase(CLASS_FEEDBACK) && !className.equalsIgnoreCase(CLASS_GET_HELP)) {

				     		intent = new Intent(context, Class.forName(defaultClassesList.get(position)));
				   		}
					}
					else {
						intent = getPackageManager().getLaunchIntentForPackage(pluginPackageList.get(position-SPLASH_ICON_COUNT));
						// An empty class name makes the feedback and help branches below fall
						// through to starting the plugin intent.
						className="";
					}
		    	}
				else {
					JSONObject act = action.get(position);
					if (act == null) {
						//we are called by a plugin, but this item has no action of its own
						className = defaultClassesList.get(position);
						if (!className.equalsIgnoreCase(CLASS_FEEDBACK) && !className.equalsIgnoreCase(CLASS_GET_HELP)) {

				     		intent = new Intent(context, Class.forName(defaultClassesList.get(position)));
				   		}
					}
					else {
						className = act.getString("class");
						if (!className.equalsIgnoreCase(CLASS_FEEDBACK) && !className.equalsIgnoreCase(CLASS_GET_HELP)) {
							if (act.has("package")) {
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setClassName(act.getString("package"), act.getString("class"));
							}
							else {
								intent = new Intent(context, Class.forName(act.getString("class")));
							}
						}
					}
				}
    	    	String mailSubject = context.getString(R.string.feedback_mail_subject);
				String helpContent = "";
				// An extra is passed to normal targets as "extra". For feedback and help it is
				// parsed by Utils.getExtra, and may override the mail subject or supply help text.
				if (actionExtras != null) {
					//process any "extras" to customize these generic actions
					String extra = actionExtras.get(position);
					if (extra != null) {
						if (!className.equalsIgnoreCase(CLASS_FEEDBACK) && !className.equalsIgnoreCase(CLASS_GET_HELP)) {
							intent.putExtra("extra", extra);
						}
						else {
							JSONObject extraJSO = Utils.getExtra(extra);
							if (className.equalsIgnoreCase(CLASS_FEEDBACK) && extraJSO.has("mail_subject")) {
								mailSubject = extraJSO.getString("mail_subject");
							}
							if (className.equalsIgnoreCase(CLASS_GET_HELP) && extraJSO.has("help_text")) {
								helpContent = extraJSO.getString("help_text");
							}
						}
					}
				}
				if (className.equalsIgnoreCase(CLASS_FEEDBACK)) {
					Utils.sendFeedback(context, this, mailSubject);
				}
				else if (className.equalsIgnoreCase(CLASS_GET_HELP)) {
					// Any help_text from the extra comes first, followed by a reference string
					// chosen by TalkBack state and API level (16 and up, 14 and up, else); the
					// same string ID is passed to showHelpDialog.
					if(Utils.talkbackServiceRunning) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							helpContent += context.getString(R.string.quickrefacc_4_1);
							Utils.showHelpDialog(context, this, R.string.quickreftitle, R.string.quickrefacc_4_1, helpContent);
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							helpContent += context.getString(R.string.quickrefacc_4_0);
							Utils.showHelpDialog(context, this, R.string.quickreftitle, R.string.quickrefacc_4_0, helpContent);
						}
						else {
							helpContent += context.getString(R.string.quickrefacc_2_2);
							Utils.showHelpDialog(context, this, R.string.quickreftitle, R.string.quickrefacc_2_2, helpContent);
						}
					}
					else {
						helpContent += context.getString(R.string.quickrefstd);
						Utils.showHelpDialog(context, this, R.string.quickreftitle, R.string.quickrefstd, helpContent);
					}
				}
				else {
					// setFlags replaces any flags already on the intent, including those from
					// getLaunchIntentForPackage. The key file path goes to every target launched
					// here whenever it is set.
					intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					if (decryptionKeyFile != null) {	
						intent.putExtra("decryptionKeyFile", decryptionKeyFile);
					}

					startActivity(intent);
				
				}
			} catch (Exception e) { //e.g. ClassNotFoundException for an unknown class name
				// A bad class name, a missing action key or a null plugin list ends here, and the
				// tap does nothing.
				Log.w("Splash", e);
			}
		
			return;
		}	
    }
    
    
}
