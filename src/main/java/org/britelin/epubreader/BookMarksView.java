/*
 * Shows the bookmarks stored for one book as a list, lets the user filter them by text, and hands
 * the chosen bookmark back to the caller as an activity result. onCreate reads the book title,
 * folder name and mode flags from the starting intent and wires up the search box and key
 * handling. fill then loads rows from bookmark_table through getBookmarkInfo and builds the
 * adapter. Each list row is an Option whose index points back into bookMarkList, so searchAction,
 * onFileClick and removeSelectedBookmarks reach the right Bookmark whatever order the rows are
 * shown in. When Utils.talkbackServiceRunning is set, searching waits for the keyboard's enter
 * action and announcements go through SpeechManager; otherwise the list refilters on every
 * keystroke.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import java.util.List;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;

/**
 * This is a simple class to show bookmark files lists
 */
public class BookMarksView extends Activity implements AccessibilityEventSource {
	
	AccessibilityManager accessibilityManager = null;
	String accessibilityText = null;
	
	Context context = null;
	public final static String BOOKMARK_TITLE = "bm_title";
	String startDir = null;
	protected ListView listView;
	protected String[] menuItems = null;
	/**
	 * Filled by getBookmarkInfo in query order; every row's Option.index is a position in this
	 * list.
	 */
	protected List<Bookmark> bookMarkList = new ArrayList<Bookmark>();
	/**
	 * The unfiltered rows built by fill; searchAction always filters from here into
	 * searchSortedDirs, so shortening a query brings rows back.
	 */
	List<Option> directories = new ArrayList<Option>();
	List<Option> searchSortedDirs = new ArrayList<Option>();
	protected FileArrayAdapter adapter;
	TextView tvCurrent;
	IDTagDBStorage dbHelper;
	private EditText searchBox;
	/**
	 * Static, so the key-driven selection index is shared by every instance; each new list sets it
	 * back to its first row.
	 */
	public static int currentSelect = -1;
	public boolean deleteView = false;
	String bookTitle = null;
	/**
	 * Set by the global layout listener, so announcements fire only when the keyboard state
	 * changes, not on every layout pass.
	 */
	public boolean isKeyBoardVisible  = false;
	public SpeechManager speechManager = null;
	/**
	 * Sets up the bookmark list, the search box and the key handling.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try
		{
			super.onCreate(savedInstanceState);
			context = getApplicationContext();
			dbHelper = new IDTagDBStorage(context);

			// Must come before setContentView, because Android rejects window features requested
			// after content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.listlayout);

			if(Utils.talkbackServiceRunning)
				 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			/* get the intent */
			Intent intent = getIntent();
			// If the caller sends no title this is null, and the heading then shows the text
			// "null" in quotes.
			bookTitle = intent.getStringExtra("bookTitle");
			// Delete mode switches rows to the checkbox layout and adds the delete footer below.
			deleteView = intent.getBooleanExtra("deleteView", false);
			
			tvCurrent = (TextView) findViewById(R.id.filechooser_textview_current);
			tvCurrent.setMaxLines(2);
			tvCurrent.setText(getString(R.string.bookmarks_list_for)+ " \"" + bookTitle + "\"");
			
			searchBox = (EditText)findViewById(R.id.searchEditBox);
			searchBox.setHint(context.getString(R.string.search_bookmarks));
		
			accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
			
			if(Utils.talkbackServiceRunning)
				speechManager = new SpeechManager(context, null);
			
			listView = (ListView)findViewById(R.id.listView);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onFileClick(position);
			    }
			});
			
			// Without the screen-reader flag, the box gets a clear icon and filters live; with it,
			// filtering runs only on the keyboard's enter action.
			if(!Utils.talkbackServiceRunning)
			{
				final Drawable x = getResources().getDrawable(R.drawable.clear_search);
				x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
				String value= "";
				// value is empty, so the clear icon starts hidden; onTextChanged shows it once
				// text is typed.
				searchBox.setCompoundDrawables(null, null, value.equals("") ? null : x, null);
				searchBox.setOnTouchListener(new View.OnTouchListener() {
			        @Override
			        public boolean onTouch(View v, MotionEvent event) {
			            // No icon showing means nothing to clear, so the touch passes on
			            // unchanged.
			            if (searchBox.getCompoundDrawables()[2] == null) {
			                return false;
			            }
			            if (event.getAction() != MotionEvent.ACTION_UP) {
			                return false;
			            }
			            // Only a release inside the icon's strip at the right edge clears the box;
			            // e.g. width 600, right padding 20 and icon width 48 need x above 532.
			            // Returning false lets the EditText still handle the touch.
			            if (event.getX() > searchBox.getWidth() - searchBox.getPaddingRight() - x.getIntrinsicWidth()) {
			            	searchBox.setText("");
			            	searchBox.setCompoundDrawables(null, null, null, null);	
			            }
			            return false;
			        }
			    });
			
				searchBox.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}
		
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {	
					}
		
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						
						// The icon is shown only while text is present. Clearing through the icon
						// also lands here and restores every row.
						searchBox.setCompoundDrawables(null, null, searchBox.getText().toString().equals("") ? null : x, null);
					    searchAction();
					}
				});
			}
			else
			{
				searchBox.setImeActionLabel(context.getString(R.string.keyboard_enter), KeyEvent.KEYCODE_ENTER);
				searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        Log.d("SaGu", "PerformSearch");
				        String searchAnnounceString = context.getString(R.string.enter_search_announcement) + " " + searchBox.getText().toString();
						if(speechManager != null)
						{
							speechManager.announceMessage(searchAnnounceString, true, false);
						}
						
				        // The search runs after the announcement is queued, then the keyboard is
				        // hidden; returning true marks the enter action as consumed.
				        searchAction();
				        
				        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				        
				        return true;
				    }
				});
			}
			
			listView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					ListView listView = (ListView) v;
					boolean success = false;
					
					// getSelectedView is null when no row holds key selection, e.g. just after the
					// list appears; the else branch then only places the selection at one end.
					if(listView.getSelectedView() != null)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) 
						{
							// Down wraps: with 5 rows, from index 4 it goes to 0, otherwise to the
							// next row.
							if(currentSelect != (adapter.items.size()-1))
							{
								currentSelect++;
								listView.setSelection(currentSelect);
							}
							
							else if(currentSelect == (adapter.items.size()-1))
							{
								currentSelect = 0;
								listView.setSelection(currentSelect);
							}
							success = true;
					    }
					
						if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP)) 
						{
							// Up wraps the other way: from 0 it goes to the last row, e.g. 4 with
							// 5 rows.
							if(currentSelect!=0)
							{
								currentSelect--;
								listView.setSelection(currentSelect);
							}
							else if(currentSelect==0)
							{ 
								currentSelect = adapter.items.size() - 1;
								listView.setSelection(currentSelect);
							}
							success = true;
						}
					
						if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) 
						{
							if(currentSelect == -1)	// nothing selected yet: first element 
								currentSelect = 0;
							// Right opens the row just like a tap, then resets the shared index to
							// 0 for the next list.
							listView.setSelection(currentSelect);
							onFileClick(currentSelect);
							currentSelect = 0;
						}
						
						if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) 
						{
							// Left closes without calling setResult, so the caller receives
							// RESULT_CANCELED.
							finish();
						}
					}
					else
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) 
						{
							currentSelect = 0;
							listView.setSelection(currentSelect);
							success = true;
						}
					
						if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP)) 
						{
								currentSelect = adapter.items.size() - 1;
								listView.setSelection(currentSelect);
								success = true;
						}
					}
					// Only up and down report the key as consumed; right, left and all other keys
					// still reach the list's default handling.
					return success;
					}
				});
			
			/* if no directory supplied by the activity, use the last epub dir or the app data dir */
			if (intent!=null && intent.hasExtra("startDir"))
				startDir = intent.getStringExtra("startDir");
			else
			{
				// Without a startDir extra, the last epub folder is used, and failing that the
				// external app data folder.
				startDir = Utils.getLastEpubDir(context);
				if (startDir == null)
					startDir = Utils.getExternalAppDataDir(context);
			}
			String epubFolderName = intent.getStringExtra("epubFolderName");

			/*
			 * in delete mode a footer with a delete button is added to delete bookmarks
			 */
			if(deleteView)
			{
				View footer= View.inflate(this, R.layout.delete_button, null);
				listView.addFooterView(footer);
				Button forward = (Button) footer.findViewById(R.id.delete_button);
				forward.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeSelectedBookmarks();
					}
				});
			}

			// ZoomText receives the adapter that fill creates, so it has to be built after fill.
			fill(epubFolderName, deleteView);
			ZoomText zt = new ZoomText(listView, tvCurrent,adapter, context);
			listView.setOnTouchListener(zt);
       } catch (Exception e) {
        // A failure during setup is only printed; the activity stays open with whatever was built
        // before it.
        e.printStackTrace();
        }

		// ContentView is the root view of the layout of this activity/fragment 
		 final View activityRootView = findViewById(android.R.id.content);
		 // Detects the on-screen keyboard from how much of the window the visible frame leaves
		 // uncovered.
		 activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		     new ViewTreeObserver.OnGlobalLayoutListener() {
		         @Override
		         public void onGlobalLayout() {
		        	 Rect r = new Rect();
		             
		             //r will be populated with the coordinates of your view that area still visible.
		             activityRootView.getWindowVisibleDisplayFrame(r);

		             // E.g. a root view 1920 high with a visible frame 1100 high gives 820, above
		             // 100, so the keyboard counts as shown.
		             int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		             if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		            	 if(!isKeyBoardVisible)
		            	 {
		            		 if(Utils.talkbackServiceRunning)
		            			 if(speechManager != null)
		            				 speechManager.announceMessage(context.getString(R.string.keyboard_shown), true, false);
		            	 }
			              isKeyBoardVisible = true;
		             }
		             else 
		             {
		            	 if(isKeyBoardVisible)
		            	 {
		            		 if(Utils.talkbackServiceRunning)
		            			 if(speechManager != null)
		            				 speechManager.announceMessage(context.getString(R.string.keyboard_dismissed), true, false);
		            	 }
		            	 isKeyBoardVisible = false;
		             }
		         }
		    });      
	} /* end of onCreate() */
	
	/*
	 * search algorithm to search for the Searched String in Given List 
	 */

	public void searchAction()
	{	
		// An empty query matches every row whose name or data is non-null, since indexOf of an
		// empty string is 0.
		searchSortedDirs.clear();
		for(int i=0; i<directories.size(); i++)
		{
			if(getMatchingIndex(directories.get(i), searchBox.getText().toString()))
				searchSortedDirs.add(directories.get(i));	
		}
		// Sorted by Option's own comparison, so positions differ from bookMarkList order;
		// Option.index keeps the link.
		Collections.sort(searchSortedDirs);
		// A new adapter is set on each search, and the key index restarts at the first row.
		if(deleteView)
	    	adapter = new FileArrayAdapter(this, R.layout.fileview_checkbox , searchSortedDirs);
		else
	    	adapter = new FileArrayAdapter(this, R.layout.fileview , searchSortedDirs);
		listView.setAdapter(adapter);
		currentSelect = 0;
	}
	
	public boolean getMatchingIndex(Option file, String searchText) 
	{
	    // Case-insensitive substring test of the trimmed query against name and data; a null field
	    // counts as no match. E.g. " chap " trims to "chap" and matches the name "Chapter 3".
	    String s = searchText.trim(); 
	    boolean nameFound = false;
	    boolean textFound = false;
	    boolean searchIndexFound = false;
	    
	    if(file.name != null)
	    {
	        if (file.name.toLowerCase().indexOf(s.toLowerCase()) != -1)
	        	nameFound = true;
	        else 
	        	nameFound = false;
	    }
	    if(file.data != null)
	    {
	    	if (file.data.toLowerCase().indexOf(s.toLowerCase()) != -1)
	    		textFound = true;
	    	else 
	    		textFound = false;
	    }
	    
	    if(nameFound || textFound)
	    	searchIndexFound = true;
	    else
	    	searchIndexFound = false;
	    
	    return searchIndexFound;
	}
	
	
	public boolean removeSelectedBookmarks() 
	{
		boolean success = false;
		// This local list, separate from the field of the same name, collects the rows to keep.
		List<Option> directories = new ArrayList<Option>();
		for(int i=0; i<adapter.items.size(); i++)
		{
			boolean selected = adapter.items.get(i).selected;
			
			if(!selected)
				directories.add(adapter.items.get(i));
			
			if(selected)
			{
				// the row's index is its bookmark's place in bookMarkList, whatever the search shows
				Bookmark bm = bookMarkList.get(adapter.items.get(i).index);
				// The row is removed only where id, description and folder name all match.
				deleteBookmarkInfo(bm.epub_folder_name, bm.bookmark_id, bm.bookmark_description);
			}
		}
		// Only the adapter's rows change here; bookMarkList and the directories field still hold
		// the deleted entries.
		adapter.items.clear();
		adapter.items.addAll(directories);
	    adapter.notifyDataSetChanged();
		// The delete button's handler ignores this value.
		return success;
	}

	private boolean fill(String epubFolderName, boolean deleteView) 
	{
		// To fill up all the bookmarks, check DB
		getBookmarkInfo(epubFolderName);
		if(bookMarkList.size() != 0)
		{
		    for(int i=0; i<bookMarkList.size(); i++)
		    {
		    	String s = bookMarkList.get(i).bookmark_description;
		    	// Default-named bookmarks get their position appended so equal names stay apart;
		    	// e.g. the third one becomes "BookMark_2".
		    	if (s.equalsIgnoreCase("BookMark"))
		    		s = s + "_" + i;
		    	
				Option dirOption = new Option(s,"", bookMarkList.get(i).bookmark_text);
				// Links the row back to its Bookmark for clicks and deletes after sorting or
				// filtering.
				dirOption.index = i;
				directories.add(dirOption);
		    }
        
	        if(deleteView)
		    	adapter = new FileArrayAdapter(this, R.layout.fileview_checkbox , directories);
			else
		    	adapter = new FileArrayAdapter(this, R.layout.fileview , directories);
		    listView.setAdapter(adapter);
		    currentSelect = 0;
		    return true;
		}
		else
		{
			// With no bookmarks the whole layout is replaced by an empty-state screen, so the list
			// and search box set up in onCreate are no longer shown.
			setContentView(R.layout.store_opds_empty);
			TextView title = (TextView) findViewById(R.id.store_opds_empty_textview_current);
			/* if there are no bookmarks, then display the relative information */
			title.setText(getString(R.string.bookmarks_list_for)+ " \"" + bookTitle + "\"");
			TextView noBookText = (TextView) findViewById(R.id.store_opds_empty);
			noBookText.setText(R.string.no_bookmarks_msg);	
		}
		return false;
	}
	
	/*
	 *  it will call when we select anyone of the bookmark from the list, 
	 *  it returns the selected bookmark to the calling activity.
	 */
	private void onFileClick(int position) {

		// Maps the visible position to its Bookmark through Option.index, which works for filtered
		// and sorted lists.
		Bookmark bm = bookMarkList.get(adapter.getItem(position).index);
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("epubFileName", bm.epub_file_name);
		returnIntent.putExtra("scrollY", bm.scrollY);
		returnIntent.putExtra("fontSize", bm.font_size);
		returnIntent.putExtra("bookmarkID", bm.bookmark_id);
		returnIntent.putExtra(BOOKMARK_TITLE, bm.bookmark_description);
		returnIntent.putExtra("smilID", bm.smil_id);
		returnIntent.putExtra("audioPlayedTime", bm.audio_played_time);
	    // The caller reads the bookmark's position from these extras once this activity finishes.
	    setResult(RESULT_OK,returnIntent);
	    finish();
	}

	@Override
	public void sendAccessibilityEvent(int eventType) {
		// Events are built only while accessibility is enabled.
		if(accessibilityManager.isEnabled())
		{
			AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			sendAccessibilityEventUnchecked(event);
		}
	}


	@Override
	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		// Caps the spoken text at 500 characters; e.g. 800 characters of text send only the first
		// 500.
		int length = Math.min(accessibilityText.length(), 500);
		
		CharSequence text =  accessibilityText.subSequence(0, length);
		event.getText().add(text);
		
		accessibilityManager.sendAccessibilityEvent(event);
	}

	public boolean deleteBookmarkInfo(String folder_name, String bookmark_id, String bookmarkDesc ) 
	{
		boolean success = false;
	    
	    SQLiteDatabase db = null;
	      try {
	    	  db = dbHelper.getWritableDatabase();
	    	  String strWhere="";
	    	  // All three columns must match, so bookmarks in other books or with other
	    	  // descriptions are kept.
	    	  strWhere = "last_hash=? AND bookmark_description= ? AND epub_name = ?";
	    	  db.delete("bookmark_table", strWhere, new String[] { String.valueOf(bookmark_id),
	    			  String.valueOf(bookmarkDesc), String.valueOf(folder_name) });
	    	  // Set once the delete statement runs without an exception, even if no row matched.
	    	  success = true;
	      } catch (Exception e) {
	          Log.w(e);
	      }
	      // Closing sits in its own try, so a null db after a failed open or an error on close is
	      // ignored.
	      try { db.close(); } catch (Exception ignore) { }
		return success;
		
	}

	public boolean getBookmarkInfo(String epubfolderName) 
	{
		boolean success = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			
			String sql="SELECT * FROM bookmark_table WHERE epub_name = ?;";
			db=dbHelper.getReadableDatabase();
			c = db.rawQuery(sql, new String[] { String.valueOf(epubfolderName) });
			// success is true only when at least one row came back; the list is appended to and
			// never cleared here.
			if (c.getCount() != 0) 
			{
				while(c.moveToNext())
				{
					// Passing false makes Bookmark read the description and text columns as well.
					Bookmark bm = new Bookmark(c, false);
					bookMarkList.add(bm);
				}
				success = true;
			}
		} 
		catch (Exception e) 
		{
				Log.w(e);
		}
				// Cursor and database are closed in separate tries, so failing to close one still
				// closes the other.
				try {  
					c.close();
					} 
				catch (Exception ignore) 
					{
					}
		
				try { 
					db.close(); 
					}
				catch (Exception ignore) 
					{
					}
		return success;
	}

	@Override
	protected void onResume(){
		if(null!= speechManager){
			// init here and shutdown in onPause keep the speech manager alive only while the
			// activity is in front.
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
