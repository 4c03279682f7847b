/*
 * Lists the highlights and notes saved for one book and lets the user filter them by typing. It
 * returns the chosen entry's file name and first highlighted id to the calling activity as a
 * result. onCreate reads the intent extras and wires the search, key and touch handlers. fill then
 * loads rows through getBookmarkInfo into highlightedTextList and builds one Option per row, whose
 * index points back into that list. searchAction replaces the adapter with sorted matches, so row
 * positions and list positions differ and each lookup goes through Option.index. In delete mode
 * the rows have checkboxes, and a footer button deletes the checked entries from the database and
 * records their ids in shared preferences, keyed by file name.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityEventSource;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;

public class HighlightedTextView extends Activity implements AccessibilityEventSource
{
	AccessibilityManager accessibilityManager = null;
	String accessibilityText = null;
	Context context = null;
	String startDir = null;
	protected ListView listView;
	protected FileArrayAdapter adapter;
	protected String[] menuItems = null;
	protected List<HighlightedText> highlightedTextList = new ArrayList<HighlightedText>();
	IDTagDBStorage dbHelper;
	/**
	 * Taken from the intent. It selects the checkbox row layout, adds the delete footer, and is
	 * echoed back in every result intent.
	 */
	boolean deleteView = false;
	private EditText searchBox;
	/**
	 * Every Option fill built, in highlightedTextList order. searchAction always filters from this
	 * full set, so widening a search brings rows back.
	 */
	List<Option> directories = new ArrayList<Option>();
	/**
	 * The filtered and sorted subset that searchAction last showed.
	 */
	List<Option> searchSortedDirs = new ArrayList<Option>();
	TextView tvCurrent;
	String bookTitle = null;
	public SpeechManager speechManager = null;
	
	public static final String HT_TITLE = "ht_title";
	
	/**
	 * Static, so it is shared by every instance of this screen; each new list sets it back to its
	 * first row.
	 */
	public static int currentSelect = -1;
	/**
	 * Last keyboard state seen by the layout listener, so that a show or hide is announced once
	 * per change rather than on every layout pass.
	 */
	public boolean isKeyBoardVisible=false; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			context = getApplicationContext();
			dbHelper = new IDTagDBStorage(context);
			
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.listlayout);
			if(Utils.talkbackServiceRunning)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			Intent i = getIntent();
			bookTitle = i.getStringExtra("bookTitle");
			deleteView = i.getBooleanExtra("deleteView", false);
			
			
			searchBox = (EditText) findViewById(R.id.searchEditBox);
			searchBox.setHint(context.getString(R.string.search_notes));
			
			tvCurrent = (TextView)findViewById(R.id.filechooser_textview_current);
			tvCurrent.setMaxLines(2);
			
			tvCurrent.setText(getString(R.string.highlight_notes_list) + " \"" +bookTitle +"\"");
			accessibilityManager = (AccessibilityManager)this.getSystemService(Context.ACCESSIBILITY_SERVICE);
			
			// Created only under TalkBack, so every use below checks for null.
			if(Utils.talkbackServiceRunning)
				speechManager = new SpeechManager(context,null);
			
			listView = (ListView) findViewById(R.id.listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					HighlightedTextView.this.onFileClick(position);
				}
			});

			// Without TalkBack the list filters live on each keystroke, and a clear icon appears
			// once there is text. With TalkBack, search runs only on the keyboard's action key and
			// is spoken.
			if (!Utils.talkbackServiceRunning)
			{
				final Drawable x = getResources().getDrawable(R.drawable.clear_search);
				x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
				// Starts without the clear icon; onTextChanged adds it once the box holds text.
				searchBox.setCompoundDrawables(null, null, null, null);
				searchBox.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Index 2 is the right-hand drawable.
						if (searchBox.getCompoundDrawables()[2] == null)
						{
							return false;
						}
						if (event.getAction() != MotionEvent.ACTION_UP)
						{
							return false;
						}
						// A touch is treated as hitting the icon only when it lands in its width
						// at the right edge. For example, with width 400, right padding 10 and
						// icon width 40, any x above 350 clears the box. Returning false lets the
						// EditText still handle the touch.
						if (event.getX() > searchBox.getWidth()	- searchBox.getPaddingRight() - x.getIntrinsicWidth())
						{
							searchBox.setText("");
							searchBox.setCompoundDrawables(null, null, null, null);
						}
						return false;
					}
				});
				searchBox.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable s)
					{
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after)
					{
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{
						// Clearing the text also fires this, so the list goes back to every entry.
						searchBox.setCompoundDrawables(null, null, (searchBox.getText().toString().equals("")) ? null : x, null);
						searchAction();
					}

				});
			}
			else
			{
				// The listener below runs the search for any editor action, announces it, and
				// hides the keyboard. Returning true consumes the action.
				searchBox.setImeActionLabel(context.getString(R.string.keyboard_enter), KeyEvent.KEYCODE_ENTER);
				searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
			    	@Override
					public boolean onEditorAction(TextView v, int actionID, KeyEvent event) 
					{
						Log.d("SaGu", "PerformSearch");
						String searchAnnounceString = context.getString(R.string.enter_search_announcement)+" "+searchBox.getText().toString();
						if(speechManager != null)
							speechManager.announceMessage(searchAnnounceString,true,false);
						
						searchAction();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						return true;
					}
				});
			}

			listView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{

					ListView _lv = (ListView) v;
					boolean result = false;
					if (_lv.getSelectedView() != null)
					{

						// Down wraps from the last item to the first and up wraps from the first to
						// the last.
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)// for
																						// down
						{
							// With 5 rows, down from row 4 goes to row 0. Setting result true
							// consumes the key so the ListView does not move the selection a
							// second time.
							if (currentSelect != adapter.items.size() - 1)
							{
								currentSelect++;
								_lv.setSelection(currentSelect);
							}
							else if (currentSelect == adapter.items.size() - 1)
							{
								currentSelect = 0;
								_lv.setSelection(currentSelect);
							}
							result = true;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP)// for
																						// up
						{
							if (currentSelect != 0)
							{
								currentSelect--;
								_lv.setSelection(currentSelect);
							}
							else if (currentSelect == 0)
							{
								currentSelect = adapter.items.size() - 1;
								_lv.setSelection(currentSelect);
							}
							result = true;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)// for
																						// Right
						{
							// Right opens the current row, treating -1 as the first. onFileClick
							// finishes the activity, after which currentSelect is reset to 0.
							if (currentSelect == -1)
							{
								currentSelect = 0;
							}
							_lv.setSelection(currentSelect);

							HighlightedTextView.this.onFileClick(currentSelect);
							currentSelect = 0;

						}
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)// for
																						// left
						{
							// Left closes the screen without setting a result.
							HighlightedTextView.this.finish();
						}

					}
					else
					{
						// With no row selected yet, down picks the first row and up picks the
						// last.
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)// for
																						// down
						{
							currentSelect = 0;
							_lv.setSelection(currentSelect);
							result = true;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP)// for
																						// Up
						{

							currentSelect = adapter.items.size() - 1;
							_lv.setSelection(currentSelect);
							result = true;
						}

					}

					return result;
				}
			});

			// Falls back from the intent extra to the last epub directory, then to the app data
			// directory.
			if (i != null && i.hasExtra("startDir"))
			{
				startDir = i.getStringExtra("startDir");
			}
			else
			{
				startDir = Utils.getLastEpubDir(context);
				if (startDir == null)
				{
					startDir = Utils.getExternalAppDataDir(context);
				}
			}

			// Key used both to query highlight_info_table and to delete from it.
			String epubFolderName = i.getStringExtra("epubFolderName");

			if (deleteView)
			{
				// The footer is added before fill attaches the adapter.
				View deleteButtonView = View.inflate(this, R.layout.delete_button, null);
				listView.addFooterView(deleteButtonView);
				
				Button deleteHightlightButton = (Button) deleteButtonView.findViewById(R.id.delete_button);
				deleteHightlightButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deletes the checked rows, then returns deleteView in the result and
						// closes.
						removeSelectedBookmarks();
						Intent returnIntent = new Intent();
						returnIntent.putExtra("deleteView", deleteView);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
			}

			fill(epubFolderName, deleteView);

			// Must follow fill, since adapter is only assigned there.
			ZoomText zt = new ZoomText(listView, tvCurrent, adapter, context);
			listView.setOnTouchListener(zt);

		}catch(Exception e){
			// Any setup failure is only printed and the activity stays open.
			e.printStackTrace();
		}
		
		// Detects the soft keyboard by comparing the root view's height with the visible frame.
		// For example, 1920 minus a visible 1200 leaves 720, which is above 100, so the keyboard
		// is taken as shown. This runs on every layout pass.
		final View activityRootView = findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            activityRootView.getWindowVisibleDisplayFrame(r);
	            int screenHeight = activityRootView.getRootView().getHeight();
	            int heightDiff = screenHeight - (r.bottom-r.top);
	            Log.d("SaGu", "vals "+heightDiff);
	            if (heightDiff > 100) 
	            { // if more than 100 pixels, its probably a keyboard...
	            	if(!isKeyBoardVisible && Utils.talkbackServiceRunning)
	            	{
	            		if(speechManager != null)
	            			speechManager.announceMessage(context.getString(R.string.keyboard_shown), true, false);
	            	}
	            	isKeyBoardVisible = true;
	            }
	            else
	            {
	            	if(isKeyBoardVisible && Utils.talkbackServiceRunning)
	            	{
	            		if(speechManager != null)
	            			speechManager.announceMessage(context.getString(R.string.keyboard_dismissed), true, false);
	            	}
	            		
	            	isKeyBoardVisible = false;
	            }
	         }
	    });
	}

	public void searchAction()
	{
		// Empty or blank text matches every entry, since indexOf of an empty string is 0.
		searchSortedDirs.clear();
		for (int i = 0; i < directories.size(); i++)
		{
			if (getMatchingIndex(directories.get(i), searchBox.getText().toString()))
			{
				searchSortedDirs.add(directories.get(i));
			}
		}
		// Matches are sorted by Option's natural order, so their positions differ from
		// highlightedTextList; each keeps its entry's place there in index.
		Collections.sort(searchSortedDirs);
		if (deleteView)
		{
			adapter = new FileArrayAdapter(HighlightedTextView.this, R.layout.fileview_checkbox, searchSortedDirs);
		}
		else
		{
			adapter = new FileArrayAdapter(HighlightedTextView.this, R.layout.fileview, searchSortedDirs);
		}
		listView.setAdapter(adapter);
		// Every new list starts with its first row selected.
		currentSelect = 0;

	}

	/**
	 * Case-insensitive substring test of the trimmed query against the label (name) or the
	 * highlighted text (data). A null field never matches. For example, "pie" matches a row
	 * labelled "HighLight_2" whose text is "Apple Pie".
	 */
	public boolean getMatchingIndex(Option file, String searchText)
	{
		boolean nameFound = false, textFound = false;

		String s = searchText.trim();

		if (file.name != null)
		{
			if (file.name.toLowerCase().indexOf(s.toLowerCase()) != -1)
				nameFound = true;
			else
				nameFound = false;
		}
			
		if (file.data != null)
		{
			if (file.data.toLowerCase().indexOf(s.toLowerCase()) != -1)
				textFound = true;
			else
				textFound = false;
		}
		if (nameFound || textFound)
			return true;
		else
			return false;

	}

	/**
	 * Walks the rows the adapter currently shows, so under a search only visible checked rows are
	 * deleted. Each checked entry is removed from the database, and its ids are joined per file
	 * name. For example, two checked entries in one file with "a,b" and "c" give "a,b,c". Each
	 * such string overwrites any earlier preference value under that file name.
	 */
	public boolean removeSelectedBookmarks(){
		boolean success = false;
		HashMap<String, String> hm = new HashMap<String, String>();
		SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharePrefsEditor = sharePrefs.edit();
		// initialize values
		List<Option> directories = new ArrayList<Option>();
		for (int i = 0; i < adapter.items.size(); i++)
		{
			boolean selected = adapter.items.get(i).selected;
			if (!selected)
			{
				directories.add(adapter.items.get(i));
			}
			if (selected)
			{
				// the row's index is its entry's place in highlightedTextList, whatever the search shows
				HighlightedText ht = highlightedTextList.get(adapter.items.get(i).index);
				//delete from db 
				deleteBookmarkInfo(ht.epub_folder_name, ht.highlighted_ids_csv, ht.bookmark_description);
				
				
				Log.d("SaGu",ht.highlighted_ids_csv);
				
				if (hm.get(ht.epub_file_name) == null)
					hm.put(ht.epub_file_name, ht.highlighted_ids_csv);
				else
				{
					String newIDlist = hm.get(ht.epub_file_name) + "," + ht.highlighted_ids_csv;
					hm.put(ht.epub_file_name, newIDlist);
				}
			}
		}
		
		for (Map.Entry<String, String> entry : hm.entrySet())
			sharePrefsEditor.putString(entry.getKey(), entry.getValue());
		// commit writes the preferences synchronously before the activity finishes.
		sharePrefsEditor.commit();
		// The adapter keeps only the unselected items, each still holding its place in
		// highlightedTextList.
		adapter.items.clear();
		adapter.items.addAll(directories);
		adapter.notifyDataSetChanged();
		return success;
	}

	private boolean fill(String epubFolderName, boolean deleteView)
	{
		// Appends to highlightedTextList, which starts empty for each new screen.
		getBookmarkInfo(epubFolderName);
		
		if(highlightedTextList.size()!=0)
		{
			for(int i=0;i<highlightedTextList.size();i++){
				String s = highlightedTextList.get(i).bookmark_description;
				// Rows described as "HighLight" in any case get their list position appended, so
				// that plain highlights get distinct labels. For example, the entry at position 2
				// becomes "HighLight_2".
				if(s.equalsIgnoreCase("HighLight")){
					s+="_"+i;
				}
				
				Option dirOption = new Option(s,"",highlightedTextList.get(i).highlightedtext);
				// Links the row back to its entry once searches reorder the rows.
				dirOption.index = i;
				directories.add(dirOption);
			}
			
			if (deleteView)
				adapter = new FileArrayAdapter(HighlightedTextView.this, R.layout.fileview_checkbox, directories);
			else
				adapter = new FileArrayAdapter(HighlightedTextView.this, R.layout.fileview, directories);
			
			this.listView.setAdapter(adapter);
			currentSelect = 0;
			return true;
		}
		else {
			// With no entries, the whole layout is replaced by an empty-message screen, and the
			// list set up earlier is no longer shown.
			setContentView(R.layout.store_opds_empty);
			
			TextView tvCurrent = (TextView) findViewById(R.id.store_opds_empty_textview_current);
			tvCurrent.setText(getString(R.string.highlight_notes_list) + " \"" +bookTitle +"\"");

			TextView tv = (TextView) findViewById(R.id.store_opds_empty);
			tv.setText(R.string.no_highlight_notes_msg);
			
			return false;
		}
	}
	
	/**
	 * index is the row in the list shown; its Option holds the entry's place in highlightedTextList.
	 */
	private void onFileClick(int index)
	{
		// Maps the shown row to its Option, and through its index to the entry in
		// highlightedTextList.
		HighlightedText bm = highlightedTextList.get(adapter.getItem(index).index);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("epubFileName",bm.epub_file_name);
		
		//extract from string!!
		returnIntent.putExtra("first_highlighted_id",bm.highlighted_ids_csv.split(",")[0]);
		returnIntent.putExtra("deleteView", deleteView);
		returnIntent.putExtra(HT_TITLE, bm.bookmark_description);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void sendAccessibilityEvent(int eventType)
	{
		// Events are built and sent only while accessibility is enabled.
		if(accessibilityManager.isEnabled())
		{
			AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			sendAccessibilityEventUnchecked(event);
		}
	}

	@Override
	public void sendAccessibilityEventUnchecked(AccessibilityEvent event)
	{
		// Caps the spoken text at 500 characters.
		int length = Math.min(accessibilityText.length(), 500);
		CharSequence csText = accessibilityText.subSequence(0, length);
		event.getText().add(csText);
		accessibilityManager.sendAccessibilityEvent(event);
	}

	public boolean deleteBookmarkInfo(String epubFolderName,String highlighted_text_ids_CSV,String bookmarkDescription){

		boolean success = false;
		SQLiteDatabase db = null;
		try
		{
			db = dbHelper.getWritableDatabase();
			String whereClause = "highlighted_text_ids_CSV=? AND bookmark_description= ? AND epub_name = ?";
			// Re-wraps the ids in commas to match the stored form that HighlightedText strips,
			// e.g. "a,b" becomes ",a,b,".
			String[] whereArgs = new String[] { "," + highlighted_text_ids_CSV + ",", String.valueOf(bookmarkDescription), String.valueOf(epubFolderName) };
			db.delete("highlight_info_table", whereClause, whereArgs);
			success = true;
		}
		catch(Exception e){
			Log.w(e);
		}
		finally{
			// Closed in finally; the catch also covers db being null when opening failed.
			try { db.close(); } catch (Exception ignored) { }
		}

		return success;
	}
	
	/**
	 * Adds every row for the folder to highlightedTextList and returns true only if at least one
	 * row was found. An exception is logged and ends the loop, keeping the rows read before it.
	 */
	public boolean getBookmarkInfo(String epubFolderName)
	{
		boolean success = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			String queryString = "SELECT * FROM highlight_info_table WHERE epub_name = ?;";
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(queryString, new String[] { String.valueOf(epubFolderName) });
			if(cursor.getCount()!=0)
			{
				while(cursor.moveToNext())
				{
					HighlightedText bm = new HighlightedText(cursor);
					highlightedTextList.add(bm);
				}
				success = true;
			}
		}
		catch(Exception e){
			Log.w(e);
		}
		finally{
			// Each close has its own catch, so a null cursor still lets the database close.
			try { cursor.close(); } catch (Exception ignored) { }
			try { db.close(); } catch (Exception ignored) { }
		}
		return success;
	}
	
	@Override
	protected void onResume(){
		// Speech starts on resume and shuts down on pause, so it is active only while the screen
		// is visible.
		if(null!= speechManager){
			speechManager.init();
		}
		super.onResume();
	}

	@Override
	protected void onPause(){
		if(null!= speechManager)
			speechManager.shutdown();
		super.onPause();
	}
}
