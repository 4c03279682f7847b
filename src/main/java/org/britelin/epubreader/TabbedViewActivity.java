/*
 * Builds a three-tab screen whose tabs host the table-of-contents, bookmarks and highlighted-text
 * activities. The bookmarks and highlights tabs get the book's folder name, title and delete-mode
 * flag copied from the launching intent, and the tab named by the "focusedTab" extra is selected
 * last.
 */
package org.britelin.epubreader;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class TabbedViewActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_view);
		Resources res = getResources();
		TabHost tabHost = getTabHost();

		Intent currentIntent = getIntent();

		// Tabs are added as TOC, bookmarks, highlights, so 0 (the default) selects the TOC, 1 the
		// bookmarks and 2 the highlights.
		int focusTab = currentIntent.getIntExtra("focusedTab", 0);

		// Create an Intent to launch an Activity for the tab (to be reused)
		Intent intent = new Intent().setClass(this, ToCView.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabSpec spec = tabHost.newTabSpec("TOC").setIndicator("TOC", res.getDrawable(android.R.drawable.ic_menu_save))
				.setContent(intent);
		tabHost.addTab(spec);

		// Bookmark View
		intent = new Intent().setClass(this, BookMarksView.class);
		// Only the bookmarks and highlights tabs get these extras, and the TOC intent gets none; a
		// missing string extra is passed on as null, and deleteView falls back to false.
		intent.putExtra("epubFolderName", currentIntent.getStringExtra("epubFolderName"));
		intent.putExtra("bookTitle", currentIntent.getStringExtra("bookTitle"));
		intent.putExtra("deleteView", currentIntent.getBooleanExtra("deleteView", false));

		spec = tabHost.newTabSpec("bookmarks").setIndicator("bookmarks", res.getDrawable(android.R.drawable.ic_menu_recent_history))
				.setContent(intent);
		tabHost.addTab(spec);

		// Highlighted text view
		intent = new Intent().setClass(this, HighlightedTextView.class);
		intent.putExtra("epubFolderName", currentIntent.getStringExtra("epubFolderName"));
		intent.putExtra("bookTitle", currentIntent.getStringExtra("bookTitle"));
		intent.putExtra("deleteView", currentIntent.getBooleanExtra("deleteView", false));
		spec = tabHost.newTabSpec("highlights").setIndicator(res.getString(R.string.highlighted_texts), res.getDrawable(android.R.drawable.ic_menu_my_calendar))
				.setContent(intent);
		tabHost.addTab(spec);

		// This runs after all three addTab calls, so any index from 0 to 2 refers to an existing
		// tab.
		tabHost.setCurrentTab(focusTab);
	}

}
