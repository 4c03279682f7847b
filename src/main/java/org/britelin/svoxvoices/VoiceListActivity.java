/*
 * Shows a two-level grid of flag icons and then the voices under the chosen flag, and lets the
 * user play a voice sample or open its trial or purchase link. onCreate reads the typed array
 * named by the "array_type" intent extra, where each entry is a string array. From these it builds
 * the flag options, the per-flag voice lists keyed by flag drawable id, and a map of
 * VoiceTypeObject keyed by path plus voice name, and fill swaps these lists into the grid. A voice
 * sample is downloaded by AsyncRequestRunner, which reports progress and result to the handler as
 * message 19, and is then played by playFile; the clicked voice shows a "_speaking" icon until
 * resetSpeakingIcon restores it. When TalkBack runs, WaitForGridView waits until the grid is laid
 * out and posts WHAT_GRID_READY, and the handler then writes a spoken summary of visible items,
 * rows and columns.
 */
package org.britelin.svoxvoices;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityEventSource;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.britelin.epubreader.R;
import org.britelin.epubreader.SpeechManager;
import org.britelin.epubreader.Splash;
import org.britelin.lib.AsyncRequestRunner;
import org.britelin.lib.GridViewArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;

public class VoiceListActivity extends Activity implements AccessibilityEventSource, DialogInterface.OnCancelListener {

	/**
	 * Values for currentLevel and for the level argument of fill.
	 */
	public static final int LEVEL_FLAGS			   = 0;
	public static final int LEVEL_VOICES		   = 1;
	/**
	 * Handler message code for a laid-out grid; it does not clash with the download codes 19, 97,
	 * 98 and 99 that the handler also reads.
	 */
	public static final int WHAT_GRID_READY		   = 2;
	/**
	 * Dialog id passed to showDialog; onCreateDialog also knows id 98 for the network error.
	 */
	public static final int SHOW_DOWNLOAD_DIALOG = 101;
	/**
	 * Folder under the external app data directory where downloaded samples are kept, so a second
	 * request plays the cached file.
	 */
	public static final String VOICE_SAMPLE = "voice_samples";
	public static int currentSelect = -1;

	/**
	 * Set only by audioFocusChangelistener; playFile asks for audio focus whenever this is false.
	 */
	public boolean audioChannelAvailable = false;

	GridView gridView;
	TextView tvCurrent;

	AccessibilityManager accessibilityManager = null;
	/**
	 * Text attached to events by sendAccessibilityEventUnchecked, cut to 500 characters; it must
	 * be non-null there.
	 */
	String accessibilityText = null;

	public AudioManager aManager = null;
	Context context = null;
	public GridViewArrayAdapter adapter = null;
	Resources res = null;
	TypedArray ta = null;

	// For download dialogs
	private Dialog downloadProgressDialog = null;
	private ProgressBar progressBar = null;
	private TextView textviewStatus = null;
	private TextView textviewTitle = null;
	private Button downloadButtonConfirm = null;

	/**
	 * One option per distinct flag drawable, in the order the rows appear in the typed array.
	 */
	List<Option> optionsFlags = new ArrayList<Option>();
	/**
	 * Voice options per flag, keyed by the flag drawable id, which is also the flag option's
	 * iconResId.
	 */
	SparseArray<List<Option>> optionVoices = new SparseArray<List<Option>>();
	/**
	 * Keyed by row path (item[0]) plus voice name; a later row with the same key replaces the
	 * earlier one.
	 */
	HashMap<String, VoiceTypeObject> voiceObjects = new HashMap<String, VoiceTypeObject>();

	/**
	 * Last summary written by setGridViewContentDescription; it is reapplied when Back returns to
	 * the flag level.
	 */
	public String lastGridViewDescription = "";
	int currentLevel = LEVEL_FLAGS;
	
	//These for playing audio and controlling play.
	public MediaPlayer mPlayer = null;
	/**
	 * Set by startDownloadPlayVoice before any download starts, so the Play buttons in the dialogs
	 * know which file to play.
	 */
	public String playAudioFilePath = null;
	/**
	 * Trial link of the voice last shown in showVoiceButtons; status code 14 opens it after a
	 * playback error.
	 */
	public String goToMarketURL = null;
	/**
	 * True from a successful start until the player is released; while true, voice clicks can only
	 * stop playback.
	 */
	public boolean playingAudioFile = false;
	/**
	 * The list shown at voice level. It holds the same Option objects as optionVoices, so icon
	 * changes made here persist when that flag is opened again.
	 */
	List<Option> currentVoices = new ArrayList<Option>();
	/**
	 * Grid position of the voice whose sample was started, or -1 when none.
	 */
	public int currentVoiceItem = -1;
	
	/**
	 * Non-null only when TalkBack was running during onCreate; the callers check for null or for
	 * that same flag.
	 */
	public SpeechManager speechManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and the activity stays with whatever was built
		// before it.
		try {
			super.onCreate(savedInstanceState);
			context = getApplicationContext();
			// requestWindowFeature has to come before setContentView, or Android throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (Utils.talkbackServiceRunning) {
				this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setContentView(R.layout.grid_voices);

			// Initialise resources.
			Intent intent = getIntent();
			res  = context.getResources();
			// If the extra is missing, -1 is not a valid resource id, so obtainTypedArray throws
			// and the outer catch ends setup.
			ta   = res.obtainTypedArray(intent.getIntExtra("array_type", -1));

			accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);

			// INITIALIZE views
			gridView = (GridView) findViewById(R.id.grid_voices_gridview);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position indexes the adapter currently set on the grid, so it resolves to a
					// flag or a voice option depending on the level.
					Option option = adapter.getItem(position);
					onFileClick(option, position);
				}
			});
			// Captures the back key while audio is playing.
			gridView.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean success = false;
					// On Back while a sample plays, the player is released and true consumes the
					// key so the voice level stays open. Otherwise false lets the key reach
					// onKeyDown.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (!playingAudioFile) success = false;
							if (playingAudioFile) {
								mPlayer.release();
								playingAudioFile = false;
								resetSpeakingIcon();
								success = true;
							}
						}
					}
					return success;
				}
			});

			// Both vectors remove duplicates: flags by drawable id, voices by name.
			int size = ta.length();
			Vector<Integer> flags = new Vector<Integer>();    // Flag icons already added
			Vector<String> voices = new Vector<String>();   // Voice names already added

			// Filling flags and voices from the resource arrays
			for (int i = 0; i < size; i++) {
				int arrayID = ta.getResourceId(i, 0);
				// Each row must have at least six strings. item[2] and item[4] are drawable field
				// names resolved by getResId, item[3] is the flag label, and item[0] is the path
				// used in keys.
				String[] item = res.getStringArray(arrayID);

				/* Builds the list of flag options (flag icon menu),
				 * one per flag icon.
				 */

				int idFlag = getResId(item[2], context, R.drawable.class);
				// The first row for a given flag supplies that flag's label and path.
				if (!flags.contains(idFlag)) {
					flags.add(idFlag);
					// The option id FLAG marks a flag-level item; onFileClick switches on this value
					// to open that flag's voices.
					Option option = new Option(item[3], item[0], GridViewArrayAdapter.FLAG, idFlag);
					optionsFlags.add(option);
				}

				// Needed to inflate the VoiceTypeObject hashmap
				VoiceTypeObject vto = new VoiceTypeObject(item[0], item[1], context.getResources().getDrawable(idFlag), item[5]);
				voiceObjects.put(item[0] + vto.voice_name, vto);

				// Needed to inflate an arrayList of voices
				if (!voices.contains(vto.voice_name)) {
					voices.add(vto.voice_name);
					int idMW = getResId(item[4], context, R.drawable.class);
					// The option id VOICE marks a voice-level item. Its path is item[0] and its name
					// is the voice name, so option.path + option.name rebuilds the voiceObjects
					// key used in onFileClick.
					Option option = new Option(vto.voice_name, item[0], GridViewArrayAdapter.VOICE, idMW);

					// The list for this flag is created on its first voice; put below stores it
					// again either way.
					List<Option> currentList = optionVoices.get(idFlag);
					if (currentList == null) {
						currentList = new ArrayList<Option>();
					}

					currentList.add(option);
					optionVoices.put(idFlag, currentList);
				}
			}
			if (Utils.talkbackServiceRunning) {
				speechManager = new SpeechManager(context, null);
				// Below Ice Cream Sandwich the grid is forced to a single column when TalkBack
				// runs.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Force one item per row
					gridView.setNumColumns(1);
				}
			}
			if (Utils.talkbackServiceRunning && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				new WaitForGridView().start();
			}
			// The activity always opens at the flag level.
			fill(LEVEL_FLAGS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		// SpeechManager is started on resume and shut down on pause, so it is live only while the
		// activity is in the foreground.
		if (speechManager != null) {
			speechManager.init();
		}
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		if (speechManager != null) {
			speechManager.shutdown();
		}
		super.onPause();
	}
	
	public String getVoiceFullName(String voice_name) {
		return "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only stopSpeaking depends on the null check; the switch below runs in every case.
		boolean success = false;
		if (speechManager != null)
			speechManager.stopSpeaking();
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:

					Log.d("SaGu", "value "+lastGridViewDescription);

					// Back at voice level returns to the flags and is consumed. At flag level
					// success stays false, so super.onKeyDown handles the key.
					if (currentLevel == LEVEL_VOICES) {
						currentLevel = LEVEL_FLAGS;
						fill(LEVEL_FLAGS, 0);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							new WaitForGridView().start();
						}
						adapter.notifyDataSetChanged();
						// The old summary is applied at once, because WaitForGridView only
						// rebuilds it later and only on Ice Cream Sandwich or later.
						gridView.setContentDescription(lastGridViewDescription);
						success = true;
					}
					break;
				}
		if (!success) {
			success = super.onKeyDown(keyCode, event);
		}
		return success;
	}

	/**
	 * Processes the click on a grid item
	 *
	 * @param option      - the option that was clicked
	 * @param currentItem - the position of the clicked item
	 */
	public void onFileClick(Option option, int currentItem) {

		// option.id is the FLAG or VOICE marker set in onCreate, not the grid position.
		int id = option.id;
		Log.d("option: id=" + id + ", name=" + option.name);

		switch (id) {

			/**
			 * This is the Main Menu level, the level for the flags
			 * */
			case GridViewArrayAdapter.FLAG:
				if (speechManager != null) {
					// Selected 'Languages menu' name and status
					String announceMsg = option.name + " " + getString(R.string.selected);
					speechManager.announceMessage(announceMsg, true, false);
				}
				// For a flag option iconResId equals the idFlag key under which onCreate stored
				// its voices.
				fill(LEVEL_VOICES, option.iconResId );
				currentLevel = LEVEL_VOICES;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					new WaitForGridView().start();
				}
				adapter.notifyDataSetChanged();
				break;

				/**
				 * This is then Voices Level
				 */
			case GridViewArrayAdapter.VOICE:
				// While a sample plays, only a click on the same position does anything, and it
				// stops playback.
				if (!playingAudioFile) {
					currentVoiceItem = currentItem;
					VoiceTypeObject vto = voiceObjects.get(option.path+option.name);

					// To change the image of the selected voice
					for (int i=0; i < currentVoices.size(); i++) {
						if (option.equalsPathName(currentVoices.get(i))) {
							// The icon is swapped to the drawable named with "_speaking" appended,
							// e.g. an entry "x" becomes "x_speaking". An entry that already has
							// the suffix is left as is.
							String resourceName = getResources().getResourceEntryName(currentVoices.get(i).iconResId);
							if (!resourceName.contains("_speaking")) {
								currentVoices.get(i).iconResId = getResId(resourceName+"_speaking", context, R.drawable.class);
							}
							break;
						}
					}
					if (speechManager != null) {
						// Selected voice name and status
						String announceMsg = option.name + " " + getString(R.string.selected);
						speechManager.announceMessage(announceMsg, false, false);
					}
					showVoiceButtons(R.string.title_hq_voices, getString(R.string.msg_hq_voices), vto);
				} else {
					if (currentItem == currentVoiceItem) {
						mPlayer.release();
						playingAudioFile = false;
						resetSpeakingIcon();
						currentVoiceItem = -1;
					}
				}
				break;
		}
	}

	/**
	 * Builds a new adapter each time and sets it on the grid. field_id is a flag drawable id and
	 * is read only for LEVEL_VOICES. The method always returns true.
	 */
	public boolean fill(int level, int field_id) {
		switch (level) {
			case LEVEL_FLAGS:
				adapter = new GridViewArrayAdapter(context, optionsFlags);
				// Available languages menu
				Utils.showHelpForActivity(context, speechManager, R.string.languages_msg_lt_4_0, R.string.languages_msg_4_0, R.string.languages_msg_4_1, this.getClass().getName(), true);
				break;

			case LEVEL_VOICES:
				currentVoices = optionVoices.get(field_id);
				adapter 	 = new GridViewArrayAdapter(context, currentVoices);
				// Voices menu
				Utils.showHelpForActivity(context, speechManager, R.string.voices_msg_lt_4_0, R.string.voices_msg_4_0, R.string.voices_msg_4_1, this.getClass().getName(), true);
				break;
		}

		gridView.setAdapter(adapter);
		return true;
	}

	/**
	 * Reads the static int field of that name from the given R class by reflection; the object
	 * passed to getInt is ignored for a static field. Any failure, such as a missing field, gives
	 * -1.
	 */
	public static int getResId(String variableName, Context context, Class<?> c) {
		try {
			Log.d("variableName=" + variableName);
			Field idField = c.getDeclaredField(variableName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void sendAccessibilityEvent(int eventType) {
		// The event is built and sent only while accessibility is enabled.
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			sendAccessibilityEventUnchecked(event);
		}
	}

	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		int length = Math.min(accessibilityText.length(), 500);
		CharSequence text = accessibilityText.subSequence(0, length);
		event.getText().add(text);
		accessibilityManager.sendAccessibilityEvent(event);
	}

	/**
	 * Shows an alert with listen/trial/buy options for the voice.
	 *
	 * @param titleID		  - ID of the title to be put on top of the dialog
	 * @param msg			  - Content of the alert
	 * @param voiceType   - The VoiceTypeObject containing all the data of the alert
	 *
	 */
	public void showVoiceButtons(int titleID, String msg, final VoiceTypeObject voiceType) {
		// msg is parsed as HTML. The layout differs depending on whether TalkBack is running, but
		// both put the text into a single TextView.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(context.getString(titleID));
		if (Utils.talkbackServiceRunning) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View svoxVoice_layout = inflater.inflate(R.layout.status_alert_screen, null);
			TextView statusTV = (TextView) svoxVoice_layout.findViewById(R.id.status_alert_textView1);
			statusTV.setText(Html.fromHtml(msg));
			builder.setView(svoxVoice_layout);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View svoxVoice_layout = inflater.inflate(R.layout.splash_status_screen, null);
			TextView statusTV = (TextView) svoxVoice_layout.findViewById(R.id.splash_status_textView1);
			statusTV.setText(Html.fromHtml(msg));
			builder.setView(svoxVoice_layout);
		}

		// Dismisses first, then downloads the demo or plays the cached copy.
		builder.setPositiveButton(getString(R.string.listen_sample), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownloadPlayVoice(voiceType.demo_url);
			}
		});
		// Stored so a later playback error (status code 14) can still open this voice's trial
		// page.
		goToMarketURL = voiceType.trial_referral_url;
		builder.setNeutralButton(getString(R.string.try_voice), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startTryBuyActivity(voiceType.trial_referral_url);
				dialog.dismiss();
			}
		});
		// The buy button is left out when the package name contains the lower-cased literal on
		// this line.
		if (!voiceType.voice_package_name.contains("Ivona".toLowerCase())) {
			builder.setNegativeButton(getString(R.string.buy_voice), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startTryBuyActivity(voiceType.referral_url);
					dialog.dismiss();
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Creates an intent and starts the activity.
	 * 
	 * @param url - The URL to which to go
	 */
	public void startTryBuyActivity(String url) {
		// FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
		// context rather than the activity.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(goToMarket);
	}

	/**
	 * Strips "_speaking" from every icon name in currentVoices and resolves the plain drawable
	 * again. Failures are only logged, and the adapter is refreshed in every case.
	 */
	public void resetSpeakingIcon() {
		try {
			for (int i = 0; i < currentVoices.size(); i++) {
				String resourceName = getResources().getResourceEntryName(currentVoices.get(i).iconResId);
				if (resourceName.contains("_speaking")) {
					// Remove "_speaking" from resourceName
					resourceName = resourceName.replaceAll("_speaking", "");

					currentVoices.get(i).iconResId = getResId(resourceName, context, R.drawable.class);
				}
			}
		} catch (Exception e) {
			Log.w("resetting voice Icon", e);
		}
		
		adapter.notifyDataSetChanged();
	}

	public void startDownloadPlayVoice(String address) {
		// The file name is the text after the last '/', e.g. ".../a/b.mp3" gives "b.mp3". An
		// address with no '/' gives lastIndexOf -1, so the whole address is used.
		String fileNameExt = address.substring(address.lastIndexOf("/")+1);
		String fileFolder = Utils.getExternalAppDataDir(context) + VOICE_SAMPLE + "/";
		String fileNamePath = fileFolder + fileNameExt;

		File folder = new File(fileFolder);
		// Set before the download so the Play buttons can find the file once the handler reports
		// success.
		playAudioFilePath = fileNamePath;
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Lets start.
		File voiceFile = new File(fileNamePath);
		if (!voiceFile.exists()) {

			// The dialog is shown before the download starts, so progressBar and the text views
			// exist by the time the first progress message arrives.
			showDialog(SHOW_DOWNLOAD_DIALOG);
			// Prepare parameters and start the download; progress and result come back to the handler
			Bundle theParameters = new Bundle();
			theParameters.putString("showprogress", "showprogress");
			theParameters.putString("file_path", fileNamePath);
			// 19 is the message code the handler reads as progress or result, and "file_path" is
			// where the file is saved.
			AsyncRequestRunner arr = new AsyncRequestRunner(address, handler, 19, theParameters, "DOWNLOADFILE");
			arr.start();

		} else {
			playFile(fileNamePath);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only when TalkBack is running and Utils.currentScreenLock is SCREEN_UNLOCKED does the orientation
		// follow the new configuration. On Ice Cream Sandwich and later the grid description is
		// then rebuilt, because the visible counts change.
		if (Utils.talkbackServiceRunning && Utils.currentScreenLock == Splash.SCREEN_UNLOCKED) {
			this.setRequestedOrientation(Utils.lockedOrientation(newConfig.orientation));

			// The summary is rebuilt on Ice Cream Sandwich or later, because rotation changes the
			// visible count and the number of columns.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				new WaitForGridView().start();			
			}

		}
	}


	/**
	 * Sets the content description of the GridView with how many items in the array and
	 * how many columns
	 */
	public void setGridViewContentDescription() {
		// Example: 20 items, first visible 0, last visible 8 gives 9 visible; with 3 columns,
		// ceil(9/3) = 3 rows.
		int totalItem 		  = gridView.getCount();
		int firstVisibleItem = gridView.getFirstVisiblePosition();
		int lastVisibleItem  = gridView.getLastVisiblePosition();
		int visibleTotal 	  = lastVisibleItem - firstVisibleItem + 1;	
		int columns 		  = getGridNumColumns();
		int rows = (int) Math.ceil((double)visibleTotal / (double)columns); 
		// The adapter is given the column count and redrawn before the summary is written.
		adapter.setNumberOfColumns(columns);
		adapter.notifyDataSetChanged();

		// When the columns outnumber the visible items, e.g. 4 columns and 2 items, the visible
		// count (2) is reported as the column count.
		if (columns > visibleTotal ) {
			lastGridViewDescription = getContentDescription(visibleTotal, totalItem, rows, visibleTotal);
		} else {
			lastGridViewDescription = getContentDescription(visibleTotal, totalItem, rows, columns);	
		}

		gridView.setContentDescription(lastGridViewDescription);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getGridNumColumns() {
		// getNumColumns exists from Honeycomb on, and the annotation marks that level.
		return gridView.getNumColumns();
	}

	/**
	 * Description to be announced or presented through TTS
	 */
	public String getContentDescription(int visibleCount, int totalCount, int rows, int columns) {
		String msg = "";
		msg = context.getString(R.string.splash_grid_announcement_1)+" "+visibleCount+" "+context.getString(R.string.epubchooser_grid_announcement_2)+" "+totalCount+" "+context.getString(R.string.splash_grid_announcement_2)+" "+rows+" "+context.getString(R.string.splash_grid_announcement_3)+" "+columns + " " + context.getString(R.string.splash_grid_announcement_4);  
		// 20 books available, 9 books visible, three rows, three columns
		if (visibleCount < totalCount ) msg+=" "+context.getString(R.string.epubchooser_scroll_description);

		return msg;
	}

	/**
	 * Thread used to ensure that the gridView is fully initialized
	 * before calling handler for setGridViewContentDescription. 
	 */
	public class WaitForGridView extends Thread {
		/**
		 * Checks once a second until the grid reports a last visible position other than -1,
		 * meaning it has laid out. The message is then posted to the handler so the summary is
		 * written on the main thread.
		 */
		public void run() {
			int time = 0;
			if (Utils.talkbackServiceRunning
					&&
					android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Wait here until the grid view is ready to set the announcements;
				while (gridView.getLastVisiblePosition() == -1) {
					time++;
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				handler.sendEmptyMessage(WHAT_GRID_READY);
			}
		}
	}

	/**
	 * For id 98 the error alert is shown straight away by showStatus, and the method returns
	 * whatever downloadProgressDialog currently holds.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 98:
				try {
					showStatus(R.string.title_error_msg,R.string.msg_network_error, 9);
				} catch (Exception e) {
					Log.w("SaGu", e);
				}
				break;

			case SHOW_DOWNLOAD_DIALOG:
				try {
					Log.d("SaGu", "Called to create download Dialog");
					// As a managed dialog it is built once and reused by later showDialog calls,
					// until removeDialog drops it; onPrepareDialog resets it before each showing.
					downloadProgressDialog = new Dialog(VoiceListActivity.this);
					downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					downloadProgressDialog.setContentView(R.layout.audio_sample_download);
					textviewTitle		    = (TextView) downloadProgressDialog.findViewById(R.id.textView_title);
					textviewStatus 	    = (TextView) downloadProgressDialog.findViewById(R.id.audio_sample_download_textviewstatus);
					progressBar 		  	 = (ProgressBar) downloadProgressDialog.findViewById(R.id.audio_sample_download_progressbar_status);
					downloadButtonConfirm = (Button) downloadProgressDialog.findViewById(R.id.audio_sample_download_dismiss_button);
					downloadButtonConfirm.setText(R.string.play_but);
					downloadButtonConfirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (playAudioFilePath != null) {
								downloadButtonConfirm.setVisibility(View.GONE); // hide the button again.
								playFile(playAudioFilePath);
							}
							downloadProgressDialog.dismiss();
						}
					});
					// The Play button stays hidden until the handler reports a successful
					// download.
					downloadButtonConfirm.setVisibility(View.GONE); // hide the button
					downloadProgressDialog.setCancelable(true);
					// Cancelling goes to onCancel, which does nothing, so no state is reset.
					downloadProgressDialog.setOnCancelListener(this);

				} catch (Exception e) {
					Log.w("SaGu", e);
				}			
				break;

			default:
				break;
		}

		return downloadProgressDialog;
	}

	/**
	 * Shows a dialog with the message and caption, also determining the flow of buttons and the layout origin 
	 * for the TTS screen reader.
	 *
	 * @param titleID			- The title ID to be displayed on the dialog
	 * @param statusMsg			- The message ID to be displayed on the dialog
	 * @param statusCode			- Options that determine what buttons to show on the dialog
	 */
	private void showStatus(int titleID, int statusMsg, int statusCode) {
		// statusCode chooses a single neutral button: 0 dismisses, 14 opens goToMarketURL, 12
		// finishes the activity and 17 plays playAudioFilePath. Any other code, such as 9, adds no
		// button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(titleID));		
		if (Utils.talkbackServiceRunning) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View svoxVoice_layout = inflater.inflate(R.layout.status_alert_screen, null);
			TextView statusTV	= (TextView)svoxVoice_layout.findViewById(R.id.status_alert_textView1);
			statusTV.setText(statusMsg);
			builder.setView(svoxVoice_layout);
		} else {
			builder.setMessage(statusMsg);
		}
		if (statusCode == 0) {
			// Dismiss only
			builder.setNeutralButton(context.getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});	
		} else if (statusCode == 14) {
			// Go to the trial/purchase page
			builder.setNeutralButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startTryBuyActivity(goToMarketURL);
				}
			});
		} else if (statusCode == 12) {
			// Dismiss and finish the activity
			builder.setNeutralButton(context.getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		} else if (statusCode == 17) {
			// Play the downloaded sample
			builder.setNeutralButton(context.getString(R.string.play_but), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (playAudioFilePath != null) {
						playFile(playAudioFilePath);
					}
					dialog.dismiss();
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.setOnCancelListener(this);
		alert.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}


	/**
	 * Runs before every showing of a managed dialog, whatever its id. The progress bar, text and
	 * title reset only once the download dialog has been built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.d("id = " + id);
		if (progressBar != null) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			textviewStatus.setText(context.getResources().getString(R.string.downloaded) + ": " + progressBar.getProgress() + "%");
			textviewTitle.setText(R.string.downloading_voice_sample);
		}
	}

	/*
	 * Handles the grid-ready message and the download progress and result messages
	 */
	 Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 Bundle b = msg.getData();
			 // A null "emailResponse" means a progress update with the percent in arg1; otherwise
			 // it is the final result, matched by substring in the order OK, ERROR, TIMEOUT.
			 String emailResponse = b.getString("emailResponse");

			 switch (msg.what) {
				 case WHAT_GRID_READY:
					 setGridViewContentDescription();
					 break;
				 case 19:
					 // Download progress or result
					 if (emailResponse == null) {
						 textviewStatus.setText(context.getResources().getString(R.string.downloaded) + ": " + msg.arg1 + " %");
						 try {
							 progressBar.setProgress(msg.arg1);
							 if (Utils.talkbackServiceRunning) {
								 String message = msg.arg1 + " " + context.getString(R.string.percent);
								 // speechManager is non-null here only if TalkBack was also
								 // running during onCreate; otherwise the catch below logs the
								 // exception.
								 speechManager.announceMessage(message, true, false);
							 }

						 } catch (Exception e) {
							 Log.w("idealepub", e);			   		
						 }
					 } else {
						 if (emailResponse.indexOf("OK") >= 0) {
							 // The progress dialog is dismissed and a status alert with a Play
							 // button (code 17) is shown in its place.
							 downloadProgressDialog.dismiss();
							 textviewStatus.setText(R.string.success_voice_download);
							 downloadButtonConfirm.setVisibility(View.VISIBLE);

							 showStatus(R.string.downloading_voice_sample, R.string.success_voice_download, 17);
						 } else if (emailResponse.indexOf("ERROR") >= 0) {
							 showStatus(R.string.title_error_msg, R.string.download_error_msg, 0);			   		
						 } else if (emailResponse.indexOf("TIMEOUT") >= 0) {
							 // Code 12 finishes the activity when its button is pressed.
							 showStatus(R.string.timeout_err_title, R.string.timeout_err_msg_audio, 12);
						 }
					 }
					 break;
				 case 98:
					 // Network error
					 if (downloadProgressDialog.isShowing()) {
						 downloadProgressDialog.dismiss();
						 downloadProgressDialog = null;
						 // The next showDialog must build the download dialog again, with its fields.
						 removeDialog(SHOW_DOWNLOAD_DIALOG);
					 }
					 showDialog(98);
					 break;
				 case 97:
				 case 99:
					 // Sample not found (97) or any other download failure (99)
					 downloadProgressDialog.dismiss();
					 showStatus(R.string.title_error_msg, R.string.download_error_msg, 0);
					 break;

				 default:
					 break;
			 }
		 }		
	 };


	 /*
	  * Listens for completion of playing a media file and calls to clean up.
	  */
	 MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {				
		 // Runs when playback ends: restores the icons, clears the playing flag and frees the
		 // player.
		 public void onCompletion(MediaPlayer mp) {
			 resetSpeakingIcon();				
			 playingAudioFile = false;
			 mPlayer.release();
		 }
	 };

	/**
	 * Prepares a media player for the given absolute path and starts playing it.
	 * 
	 * @param path the absolute path to use.
	 * @return always false.
	 */
	public boolean playFile(String path) {
		// Builds a new MediaPlayer on each call and always returns false. If setDataSource fails,
		// the failure is only logged, prepare then throws, and the user sees the error alert with
		// code 14.
		boolean playSuccess = false;
		aManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		try {
			try {
		    	mPlayer = new MediaPlayer();
		    	mPlayer.setDataSource(path);
			} catch (IllegalArgumentException e2) {
		    	Log.w("prepareMediaPlayer=Init", e2);
			} catch (IllegalStateException e2) {
		    	Log.w("prepareMediaPlayer=Init", e2);
			} catch (IOException e2) {
		    	Log.w("prepareMediaPlayer=Init", e2);		    	
			}
			try {
				// aManager is assigned just above, and gainAudioFocus needs it.
				if (!audioChannelAvailable) gainAudioFocus();
				mPlayer.prepare();
				mPlayer.setOnCompletionListener(completionListener);
				mPlayer.start();
				// Set only after start succeeds, so a failed start leaves clicks working normally.
				playingAudioFile = true;
				// Refreshes the grid so the "_speaking" icon set in onFileClick is drawn.
				adapter.notifyDataSetChanged();
			} catch (Exception e1) {
				Log.w("prepareMediaPlayer=Start", e1);
				resetSpeakingIcon();
				showStatus(R.string.title_error_msg, R.string.play_error, 14);		
			}
		} catch (Exception e2) {
	    	Log.w("prepareMediaPlayer=General ", e2);
			resetSpeakingIcon();
			showStatus(R.string.title_error_msg, R.string.play_error, 14);
		}
		return playSuccess;
	}

	 public AudioManager.OnAudioFocusChangeListener audioFocusChangelistener = 
		 new AudioManager.OnAudioFocusChangeListener() {
			 public void onAudioFocusChange(int focusChange) {
				 // Any kind of loss clears audioChannelAvailable, so the next playFile asks for
				 // focus again; only AUDIOFOCUS_GAIN sets it.
				 switch (focusChange) {
				 	case AudioManager.AUDIOFOCUS_LOSS:
						 Log.d("AudioManager.AUDIOFOCUS_LOSS");
						 audioChannelAvailable = false;
						 break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						 Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
						 audioChannelAvailable = false;
						 break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						 Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						 audioChannelAvailable = false;
						 break;
					case AudioManager.AUDIOFOCUS_GAIN:
						 Log.d("AudioManager.AUDIOFOCUS_GAIN");
						 audioChannelAvailable = true;
						 break;
				 }
			 }
	 };
	
		@TargetApi(Build.VERSION_CODES.FROYO)
	 public void gainAudioFocus() {
		 // Asks for lasting focus on the music stream. A refusal is only logged and playback still
		 // goes on, and a granted request does not set audioChannelAvailable here.
		 int audioFocus = aManager.requestAudioFocus(audioFocusChangelistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		 if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			 Log.d("could not get audio focus.");
		 }
	 }

	 @Override
		 public void onDestroy() {
		 	super.onDestroy();
		 }
}
