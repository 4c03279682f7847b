/*
 * Shows a full-screen list built from a string-array resource that the caller picks, and returns
 * the chosen index through setResult. The caller passes the title, the array id and a starting
 * selection as intent extras. onCreate wires click and D-pad handling to the list and fills it
 * through fill. It also creates a SpeechManager whose engine starts in onResume and shuts down in
 * onPause. Clicking a row, or pressing D-pad centre or right, goes through onFileClick, which
 * finishes the activity; D-pad left finishes without setting a result.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityEventSource;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;

public class AccessibleDialogView extends Activity implements
		AccessibilityEventSource {
	AccessibilityManager accessibilityManager = null;
	String accessibilityText = null;
	Context context = null;

	String startDir = null;
	protected FileArrayAdapter adapter;
	protected ListView listView;
	protected String[] menuItems = null;
	RelativeLayout masterRL = null;
	TextView tvCurrent;
	public int arrayId;
	/**
	 * Static, so the value is shared by every instance in the process and outlives a single
	 * launch; onCreate overwrites it from the currentSelection extra, where -1 means no row is
	 * chosen yet.
	 */
	public static int currentSelect = -1;
	public SpeechManager speechManager = null;

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			context = getApplicationContext();

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.accessible_dialog);
			
			// in case TalkBack is running, make full screen
			if (Utils.talkbackServiceRunning) {
				getWindow()
						.setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			Intent intent = getIntent();			 
			
			String windowTitle = intent.getStringExtra("windowTitle");
			currentSelect = intent.getIntExtra("currentSelection", -1);
			masterRL = (RelativeLayout) findViewById(R.id.accessible_dialog_rl);
			tvCurrent = (TextView) findViewById(R.id.accessible_dialog_textView);
			tvCurrent.setText(windowTitle);
			setTitle(windowTitle);
			accessibilityText = windowTitle;	// the text sendAccessibilityEventUnchecked sends

			// Without an arrayID extra this stays -1, so the getStringArray call in fill throws
			// and the catch at the end of onCreate ends setup early.
			arrayId = intent.getIntExtra("arrayID", -1);

			accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

			listView = (ListView) findViewById(R.id.accessible_dialog_listView);
			listView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (speechManager!=null)speechManager.stopSpeaking();
					return false;
				}
			});
			listView.setFocusableInTouchMode(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onFileClick(position);
				}
			});

			// Up and down move currentSelect with wraparound and copy it into
			// adapter.selectedItem, centre or right picks the row, and left closes the dialog.
			listView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.d("ONKEY: keyCode=" + keyCode + ", event=" + event);
					ListView lv = (ListView) v;
					boolean action = false, changeStatus = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_DPAD_RIGHT:

							// With no row chosen yet, the pick uses row 0; afterwards
							// currentSelect resets to 0, and action stays false, so the key is not
							// reported as consumed.
							if (currentSelect == -1)
								currentSelect = 0;
							lv.setSelection(currentSelect);
							onFileClick(currentSelect);
							currentSelect = 0;
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							finish();
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							// Wraps from top to bottom: with 5 rows and currentSelect 0, the value
							// becomes -1 and is then set to 4.
							currentSelect -= 1;
							if (currentSelect < 0) {
								currentSelect = lv.getCount() - 1;
							}
							lv.setSelection(currentSelect);
							changeStatus = true;
							adapter.selectedItem = currentSelect;
							Log.d("setSelection to " + currentSelect);
							action = true;
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:

							// Wraps from bottom to top: with 5 rows and currentSelect 4, the value
							// becomes 5, which is not below getCount, so it is set to 0.
							currentSelect += 1;
							if (currentSelect >= lv.getCount()) {
								currentSelect = 0;
							}
							lv.setSelection(currentSelect);
							changeStatus = true;
							adapter.selectedItem = currentSelect;
							action = true;
							Log.d("setSelection to " + currentSelect);
							break;
						}
					}

					// changeStatus starts true and is never cleared, so the rows redraw with the
					// new selectedItem after every key event, down or up.
					if (changeStatus)
						adapter.notifyDataSetChanged();
					return action;
				}
			});
			// The start directory falls back from the startDir extra, to the last EPUB directory,
			// to the external app data directory.
			if (intent != null && intent.hasExtra("startDir")) {
				startDir = intent.getStringExtra("startDir");
			} else {
				startDir = Utils.getLastEpubDir(context);
				if (startDir == null) {
					startDir = Utils.getExternalAppDataDir(context);
				}
			}

			speechManager = new SpeechManager(context, null);

			fill();
			// Built after fill because it takes the adapter that fill creates.
			ZoomText zt = new ZoomText(listView, tvCurrent, adapter, context);
			listView.setOnTouchListener(zt);
			
	        Utils.showHelpForActivity(context, speechManager, R.string.accessible_dialog_view_msg_lt_4_0, R.string.accessible_dialog_view_msg_4_0, R.string.accessible_dialog_view_msg_4_1, this.getClass().getName(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Starting the speech-engine */
	@Override
	protected void onResume() {
		if (speechManager != null)
			speechManager.init();
		super.onResume();
	}

	/** Shutting down speech-engine */
	@Override
	protected void onPause() {
		if (speechManager != null)
			speechManager.shutdown();
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		speechManager.stopSpeaking();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Makes one Option per string of the arrayId resource, with only the name set, so each row's
	 * list position equals its array index, which onFileClick returns.
	 */
	private boolean fill() {
		List<Option> dir = new ArrayList<Option>();

		Resources res = getResources();

		menuItems = res.getStringArray(arrayId);

		for (int i = 0; i < menuItems.length; i++) {
			String s = menuItems[i];
			Option dirOption = new Option(s, "", "");
			dir.add(dirOption);
		}

		adapter = new FileArrayAdapter(this, R.layout.fileview, dir, true,
				true, Color.BLACK, Color.GRAY);
		adapter.selectedItem = currentSelect;
		listView.setAdapter(adapter);

		return true;
	}

	/**
	 * Returns arrayId alongside the index so a caller that opens this dialog for several arrays
	 * can tell which array the index belongs to.
	 */
	public void onFileClick(int position) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectIndex", position);
		returnIntent.putExtra("arrayId", arrayId);
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		Log.d("dispatchPopulateAccessibilityEvent");
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	public void sendAccessibilityEvent(int eventType) {
		Log.d("sendAccessibilityEvent");
		AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
		sendAccessibilityEventUnchecked(event);
	}

	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		Log.d("sendAccessibilityEventUnchecked");

		// Caps the sent title at 500 characters: a 700-character title is cut to its first 500,
		// and a 20-character one is sent whole.
		int maxSize = 500;

		// Determine length of substring of the text we are sending.
		int endIndex = Math.min(accessibilityText.length(), maxSize);

		CharSequence trimmedText = accessibilityText.subSequence(0, endIndex);

		event.getText().add(trimmedText);
		// Lets the activity add its own content before the manager sends the event, which happens
		// only while accessibility is enabled.
		dispatchPopulateAccessibilityEvent(event);
		if (accessibilityManager.isEnabled())
			accessibilityManager.sendAccessibilityEvent(event);
	}

}
