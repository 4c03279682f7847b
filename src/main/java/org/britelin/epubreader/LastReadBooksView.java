/*
 * Shows a list of recently read books built from rows of last_read_bookmark_table, taken in
 * reverse cursor order and capped by the "last_read_count" preference. onCreate reads that
 * preference into MAX_COUNT_TO_SHOW and wires the click and D-pad handlers. fill() then loads
 * bookmarks through getBookmarkInfo and gives Option rows to a FileArrayAdapter. bookMarkList and
 * the adapter's items share positions, so a tap on row n opens bookMarkList entry n. A book whose
 * lookup fails or fails Utils.checkUnzippedFileArray gets an error dialog, and
 * cleanUpUnzipFolderAndDB drops its database row, its folder and its list entry together.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityEventSource;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.epubreader.widget.LastReadBookWidgetProvider;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;

public class LastReadBooksView extends Activity implements AccessibilityEventSource {

	AccessibilityManager accessibilityManager = null;
	String accessibilityText = null;
	Context context = null;
	/**
	 * Static, so it holds across instances; onCreate sets it from whether TalkBack is running, and
	 * showStatus reads it to pick the dialog layout.
	 */
	public static boolean talkbackKbd = false;
	/**
	 * Static index of the row highlighted with the D-pad; -1 means no row has been chosen yet.
	 */
	public static int currentSelect = -1;
	/**
	 * Static row cap used by fill(); -1 stands for the "Remember All" preference and removes the
	 * cap.
	 */
	public static int MAX_COUNT_TO_SHOW = 5;

	String startDir = null;
	protected ListView listView;
	protected FileArrayAdapter adapter;
	protected String[] menuItems = null;
	TextView tvCurrent;
	/**
	 * Filled by getBookmarkInfo; index i must match adapter row i because clicks and deletions
	 * look up entries by list position.
	 */
	protected List<Bookmark> bookMarkList = new ArrayList<Bookmark>();
	IDTagDBStorage dbHelper;

	public static final int CHAIN_NONE = 0;
	public static final int CHAIN_FINISH = 1;
	public static final int CHAIN_DOCUMENT = 2;
	public static final int CHAIN_MAILEPUB = 3;
	public static final int CHAIN_WAITORMAIL = 4;
	public static final int CHAIN_DOWNLOADEPUB = 5;
	public static final int CHAIN_PREVIEW = 6;
	public static final int CHAIN_RATE_US = 7;
	public static final int CHAIN_IMAGE_ALERT = 8;
	public static final int CHAIN_REPORT_ERROR = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only printed. For example, a non-numeric "last_read_count"
		// value makes parseInt throw, and then the listeners and fill() are never set up.
		try {
			super.onCreate(savedInstanceState);
			context = this.getApplicationContext();

			dbHelper = new IDTagDBStorage(context);

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.listlayout);

			Intent intent = getIntent();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The stored value is either "Remember All" or a number string; with "3" and seven
			// saved bookmarks, fill() shows three rows.
			String val = prefs.getString("last_read_count", "5");
			if (val.equalsIgnoreCase("Remember All")) {
				MAX_COUNT_TO_SHOW = -1;
			} else {
				MAX_COUNT_TO_SHOW = Integer.parseInt(val);
			}

			tvCurrent = (TextView) findViewById(R.id.filechooser_textview_current);
			tvCurrent.setMaxLines(1);
			tvCurrent.setText("Last Read Books");

			accessibilityManager = (AccessibilityManager) this
					.getSystemService(Context.ACCESSIBILITY_SERVICE);

			listView = (ListView) findViewById(R.id.listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onFileClick(position);
				}
			});

			// D-pad handling wraps around: DOWN on the last row goes to row 0, and UP on row 0
			// goes to the last row. With no row selected, DOWN picks the first row and UP picks
			// the last.
			listView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					ListView lst = (ListView) v;
					boolean result = false;
					if (lst.getSelectedView() != null) {
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							if (currentSelect != adapter.items.size() - 1) {
								currentSelect++;
								lst.setSelection(currentSelect);
							} else if (currentSelect == adapter.items.size() - 1) {
								currentSelect = 0;
								lst.setSelection(currentSelect);
							}
							result = true;
						}

						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							if (currentSelect != 0) {
								currentSelect--;
								lst.setSelection(currentSelect);
							} else if (currentSelect == 0) {
								currentSelect = adapter.items.size() - 1;
								lst.setSelection(currentSelect);
							}
							result = true;
						}

						// RIGHT opens the current row, or row 0 if none was chosen, and then
						// resets currentSelect to 0. It leaves result false, so the key event is
						// not reported as consumed.
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							if (currentSelect == -1) {
								currentSelect = 0;
							}
							lst.setSelection(currentSelect);
							onFileClick(currentSelect);
							currentSelect = 0;
						}

						// LEFT closes this screen and returns to the previous activity.
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							finish();
						}
					} else {
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							currentSelect = 0;
							lst.setSelection(currentSelect);
							result = true;
						}

						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							currentSelect = adapter.items.size() - 1;
							lst.setSelection(currentSelect);
							result = true;
						}
					}
					return result;
				}
			});

			if (Utils.isTalkBackServiceRunning(context)) {
				talkbackKbd = true;
			} else {
				talkbackKbd = false;
			}

			// The start folder comes from the "startDir" extra when present, otherwise the last
			// ePub folder, otherwise the app's external data folder.
			if (intent != null && intent.hasExtra("startDir")) {
				startDir = intent.getStringExtra("startDir");
			} else {
				startDir = Utils.getLastEpubDir(context);
				if (startDir == null) {
					startDir = Utils.getExternalAppDataDir(context);
				}
			}
			fill();

			// Zoom functionality for the list
			ZoomText zt = new ZoomText(listView, tvCurrent, adapter, context);
			listView.setOnTouchListener(zt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false and leaves the list without an adapter when there are no bookmarks. Otherwise
	 * it builds one Option per shown bookmark from its folder name and book title.
	 */
	private boolean fill() {
		boolean dataDisplayed = false;
		int startIndexForFiles = 0;
		List<Option> directories = new ArrayList<Option>();
		getBookmarkInfo();
		if (bookMarkList.size() != 0) {

			int countVal = 0;

			// With MAX_COUNT_TO_SHOW at -1, the first test is true for any non-empty list and the
			// inner branch shows every bookmark. With a cap of 5 and 3 bookmarks, the else branch
			// shows all 3.
			if (bookMarkList.size() > MAX_COUNT_TO_SHOW) {
				if (MAX_COUNT_TO_SHOW == -1) {
					countVal = bookMarkList.size();
				} else {
					countVal = MAX_COUNT_TO_SHOW;
				}
			} else {
				countVal = bookMarkList.size();
			}
			for (int i = startIndexForFiles; i < countVal; i++) {
				// Example: "/sdcard/x/book/" is trimmed to "/sdcard/x/book", which puts the last
				// slash at index 9. substring then gives "/book/", and removing the slashes leaves
				// "book".
				String s = bookMarkList.get(i).epub_folder_name;
				// Last path segment, ignoring the final character
				int slash = s.substring(0, s.length() - 1).lastIndexOf("/");
				s = s.substring(slash).replaceAll("/", "");

				Option dirOption = new Option(s, "", bookMarkList.get(i).book_title,
						1, false);
				directories.add(dirOption);
			}
			adapter = new FileArrayAdapter(this, R.layout.fileview_with_thumb, directories);
			listView.setAdapter(adapter);
			dataDisplayed = true;

		}
		return dataDisplayed;
	}

	/**
	 * position indexes bookMarkList directly, so this depends on that list and the adapter staying
	 * aligned.
	 */
	private void onFileClick(int position) {
		Bookmark bm = bookMarkList.get(position);
		// The book's own file, matched through epublist from the file last read in its folder
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// The database is closed right after the lookup, and the first array element is taken as
		// the book's path.
		String[] book = LastReadBookWidgetProvider.findBook(database, bm.epub_file_name);
		database.close();
		String epubName = book == null ? null : book[0];

		// A null lookup result or a failed check is treated as a deleted book: the user sees an
		// error and the stale entry is removed.
		if (epubName == null || !Utils.checkUnzippedFileArray(epubName)) {
			showStatus(R.string.title_error_msg, R.string.epub_deleted,
					CHAIN_NONE);
			cleanUpUnzipFolderAndDB(position);
		} else {
			showPreview(epubName);
		}
	}

	/**
	 * Rebuilds the adapter's rows without position pos and deletes that bookmark's database row
	 * and folder along the way. It also removes the same index from bookMarkList so later
	 * positions stay matched. A pos outside the range deletes nothing and leaves both lists with
	 * the same contents.
	 */
	public boolean cleanUpUnzipFolderAndDB(int pos) {
		boolean success = false;

		List<Option> directories = new ArrayList<Option>();
		for (int i = 0; i < adapter.items.size(); i++) {
			if (i == pos) {
				deleteLastReadInfo(bookMarkList.get(i).epub_folder_name);
			} else {
				directories.add(adapter.items.get(i));
			}
		}
		// Keep the bookmark list aligned with the adapter positions
		if (pos >= 0 && pos < bookMarkList.size()) {
			bookMarkList.remove(pos);
		}
		// Clearing and refilling the existing list, rather than making a new adapter, keeps the
		// ListView bound to the same adapter before notifyDataSetChanged redraws it.
		adapter.items.clear();
		adapter.items.addAll(directories);
		adapter.notifyDataSetChanged();

		return success;
	}

    /**
     * Depth-first: a folder's children are deleted before the folder itself, since a non-empty
     * directory cannot be removed. The first failed delete stops the walk with
     * FileNotFoundException.
     */
    public void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        if (!f.delete())
            throw new FileNotFoundException("Failed to delete file: " + f);
    }

	/**
	 * Removes every row whose epub_name equals the folder path, then deletes that folder tree. Any
	 * failure is logged and returns false; if only the file step fails, the row deletion has
	 * already happened.
	 */
	public boolean deleteLastReadInfo(String epubFolderName) {
		boolean success = true;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
			String s = "epub_name = ?";
			database.delete("last_read_bookmark_table", s, new String[] { epubFolderName });

			File dirInternal = new File(epubFolderName);
			delete(dirInternal);
		} catch (Exception ex) {
			success = false;
			Log.w(ex);
		} finally {
			// The empty catch also absorbs the case where getWritableDatabase threw and database
			// is still null.
			try {
				database.close();
			} catch (Exception ex) {
			}
		}

		return success;
	}

	/**
	 * Opens EpubReader with the path in the "epubFile" extra only when Utils.isMediaMountedRW
	 * reports mounted read-write media; otherwise it shows an error dialog.
	 */
	public void showPreview(String filePath) {
		if (Utils.isMediaMountedRW()) {

			Intent i = new Intent(context, EpubReader.class);

			i.putExtra("epubFile", filePath);
			startActivity(i);
		} else {
			showStatus(R.string.title_error_msg, R.string.msg_media_unmounted,
					CHAIN_NONE);
		}
	}

	/**
	 * talkbackKbd chooses between an inflated status layout and a plain message. chainAfter sets
	 * the buttons: CHAIN_NONE gives one OK button, CHAIN_PREVIEW gives a store search and a
	 * dismiss button, and any other value adds no button.
	 */
	public void showStatus(int titleID, int messageID, final int chainAfter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getString(titleID));
		String msg = this.getString(messageID);
		if (talkbackKbd) {
			// Inflate the status alert layout for TalkBack users
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater
					.inflate(R.layout.status_alert_screen, null);
			TextView toastText = (TextView) layout
					.findViewById(R.id.status_alert_textView1);
			toastText.setText(msg);
			builder.setView(layout);
		} else {
			builder.setMessage(msg);
		}
		if (chainAfter == CHAIN_NONE) {
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else if (chainAfter == CHAIN_PREVIEW) {
			builder.setPositiveButton("Find ePub Reader", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					// Opens an app store search for ePub readers through the market: URI scheme.
					intent.setData(Uri.parse("market://search?q=epub+reader"));
					startActivity(intent);
				}
			});
			builder.setNegativeButton("Preview in Browser", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds an event only while accessibility is enabled; sendAccessibilityEventUnchecked fills
	 * in its text from accessibilityText.
	 */
	public void sendAccessibilityEvent(int eventType) {
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			sendAccessibilityEventUnchecked(event);
		}
	}

	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		int length = Math.min(accessibilityText.length(), 500); // 500 char max
		// per announcement
		CharSequence cs = accessibilityText.subSequence(0, length);
		event.getText().add(cs);
		accessibilityManager.sendAccessibilityEvent(event);
	}

	/**
	 * Reads all rows and walks the cursor from last to first, so bookMarkList grows in reverse row
	 * order. It appends without clearing, and any exception is logged and returns false.
	 */
	public boolean getBookmarkInfo() {
		boolean success = true;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			String sqlQueryString = "SELECT * FROM last_read_bookmark_table;";
			database = dbHelper.getReadableDatabase();

			cursor = database.rawQuery(sqlQueryString, null);
			cursor.moveToLast();
			Bookmark bm = new Bookmark(cursor, true);
			bookMarkList.add(bm);
			if (cursor.getCount() == 0) {
				success = false;
			} else {
				while (cursor.moveToPrevious()) {
					bm = new Bookmark(cursor, true);
					bookMarkList.add(bm);
				}
			}
		} catch (Exception ex) {
			success = false;
			Log.w(ex);
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
			try {
				database.close();
			} catch (Exception ex) {
			}
		}
		return success;
	}

	/**
	 * Only redraws the existing rows; it does not reload bookmarks from the database.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
