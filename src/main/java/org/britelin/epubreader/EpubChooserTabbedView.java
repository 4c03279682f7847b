/*
 * Builds a tabbed screen whose tabs each host an EpubChooserGridView started with a sortType equal
 * to the tab's index, and passes along the launching intent's "extra" and "decryptionKeyFile"
 * extras. The options menu either rescans the book types of the current tab's grid or makes every
 * hidden book visible again. Both static helpers end by sending a local broadcast, "REFRESH_LIST"
 * or "SHOW_BOOKS", which the grids' receiver turns into a refreshing dialog or a refilled grid.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

/** Local books: tabs of EpubChooserGridView by name, recently read and recently added. */
public class EpubChooserTabbedView extends TabActivity {

	Context context = null;
	LocalBroadcastManager lbm = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Android only accepts a window feature request before content is set, so this has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabbed_view_home);
		lbm = LocalBroadcastManager.getInstance(context);

		Intent intent = getIntent();
		TabHost tabHost = getTabHost();
		String[] titles = getResources().getStringArray(R.array.titles_epubchooser_tabbed_view);
		// Titles and descriptions are read together by index, so descs needs at least as many
		// entries as titles or descs[i] throws.
		String[] descs = getResources().getStringArray(R.array.desc_epubchooser_tabbed_view);

		// The tab index is the grid's sortType: 0 by name, 1 recently read, 2 recently added.
		for (int i = 0; i < titles.length; i++) {
			Intent tab = new Intent().setClass(this, EpubChooserGridView.class);
			tab.putExtra("sortType", i);
			// An extra is forwarded only when the launching intent has it, so a grid without it
			// sees no such extra at all.
			if (intent.hasExtra("extra")) {
				tab.putExtra("extra", intent.getStringExtra("extra"));
			}
			if (intent.hasExtra("decryptionKeyFile")) {
				tab.putExtra("decryptionKeyFile", intent.getStringExtra("decryptionKeyFile"));
			}
			View indicator = createTabView(context, titles[i]);
			indicator.setContentDescription(descs[i]);
			tabHost.addTab(tabHost.newTabSpec(titles[i]).setIndicator(indicator).setContent(tab));
		}

		// The "books downloaded" notification asks for tab 3; a tab past the last one shows the last,
		// the recently added books.
		tabHost.setCurrentTab(Math.min(intent.getIntExtra("tab", 0), titles.length - 1));
	}

	public View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toc_tab_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		// Under TalkBack the tab label's text size follows the screen size instead of the layout's
		// default.
		if (Utils.talkbackServiceRunning)
			tv.setTextSize(Utils.getAppFontSizeAccordingToScreenSize(context));
		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.layout.options_menu_epub_chooser_tabbed_view, menu);
		String[] menuItems = getResources().getStringArray(R.array.menuItemsEpubChooserTabbedView);
		// Menu item titles are replaced in order from the string array, which must not have more
		// entries than the inflated menu has items.
		for (int i = 0; i < menuItems.length; i++) {
			menu.getItem(i).setTitle(menuItems[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_epub_chooser_tabbed_view_refresh:
				// The hosted activity of the selected tab is its grid, so the rescan covers the
				// filter types that grid shows.
				EpubChooserGridView grid = (EpubChooserGridView) getCurrentActivity();
				refreshBooksList(context, lbm, grid.filterType);
				return true;
			case R.id.menu_epub_chooser_tabbed_view_show_hidden:
				showHiddenBooks(context, this, lbm);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rescans the books of filterType. The lists are marked not ready first, so the grid that gets
	 * REFRESH_LIST waits for the service instead of finding the old "ready".
	 */
	public static void refreshBooksList(Context context, LocalBroadcastManager lbm, int filterType) {
		// Only bits 1, 2, 4, 8 and 16 are checked: for example, filterType 5 (binary 101) marks
		// lists 1 and 4 not ready, and any higher bit is ignored.
		for (int bit = 1; bit <= 16; bit <<= 1) {
			if ((filterType & bit) > 0) {
				Utils.setEpubListReady(bit, false, context);
			}
		}
		Intent service = new Intent(context, FileManagerService.class);
		service.putExtra("start_type", Utils.FMS_REFRESH);
		service.putExtra("filter_type", filterType);
		context.startService(service);
		Log.d("refreshBooksList: filterType=" + filterType);
		// This broadcast goes out only after the service has been started, so the grid shows its
		// dialog and waits for lists that are already marked not ready.
		lbm.sendBroadcast(new Intent("REFRESH_LIST"));
	}

	/** Brings back every book hidden with the book-info dialog's Delete. */
	public static void showHiddenBooks(Context context, Activity activity, LocalBroadcastManager lbm) {
		IDTagDBStorage dbHelper = new IDTagDBStorage(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("display_in_list", 1);
			// With a null where clause the update reaches every row of epublist.
			db.update("epublist", values, null, null);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			// The database and helper are closed in finally, so they are released even when the
			// update throws.
			db.close();
			dbHelper.close();
		}
		// The toast and the broadcast still follow when the update failed and was only logged.
		Toast.makeText(activity, R.string.toast_hidden_books_shown, Toast.LENGTH_SHORT).show();
		lbm.sendBroadcast(new Intent("SHOW_BOOKS"));
	}
}
