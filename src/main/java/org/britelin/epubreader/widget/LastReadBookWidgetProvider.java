package org.britelin.epubreader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import org.britelin.epubreader.EpubChooserGridView;
import org.britelin.epubreader.EpubReader;
import org.britelin.epubreader.IDTagDBStorage;
import org.britelin.epubreader.R;
import org.britelin.lib.Log;

/**
 * Home-screen widget: shows the title and cover of the last-read book and opens it in EpubReader on a tap.
 * The last-read book is the newest row of last_read_bookmark_table, matched back to its file in epublist
 * the way the recently-read tab matches it (both paths reduced to letters, digits and slashes).
 */
public class LastReadBookWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		String[] book = getLastReadBook(context);
		// With no last-read book, or on any error, the widgets are left as they were.
		if (book == null) {
			return;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.last_read_book_widget);
		views.setTextViewText(R.id.last_read_book_widget_book_title, book[1]);
		// A missing or undecodable cover falls back to the default cover.
		Bitmap cover = book[2] != null ? BitmapFactory.decodeFile(book[2]) : null;
		if (cover != null) {
			views.setImageViewBitmap(R.id.last_read_book_widget_book_icon, cover);
		} else {
			views.setImageViewResource(R.id.last_read_book_widget_book_icon, R.drawable.cover);
		}
		Intent intent = new Intent(context, EpubReader.class);
		intent.putExtra("epubFile", book[0]);
		intent.putExtra("epubTitle", book[1]);
		// Request code 0 gives one PendingIntent for all updates; FLAG_UPDATE_CURRENT puts the
		// latest book's extras in it. Recent Android versions require a mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.last_read_book_widget_book_title, pendingIntent);
		views.setOnClickPendingIntent(R.id.last_read_book_widget_book_icon, pendingIntent);
		// Every widget instance gets the same views.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/** Path, title and cover of the newest last-read book that is still in epublist, or null. */
	private String[] getLastReadBook(Context context) {
		SQLiteDatabase db = null;
		Cursor lastRead = null;
		try {
			db = new IDTagDBStorage(context).getReadableDatabase();
			// The newest row is the one with the highest col_id.
			lastRead = db.rawQuery("SELECT epub_file_name FROM last_read_bookmark_table ORDER BY col_id DESC LIMIT 1", null);
			return lastRead.moveToFirst() ? findBook(db, lastRead.getString(0)) : null;
		} catch (Exception e) {
			Log.w(e);
			return null;
		} finally {
			if (lastRead != null) {
				lastRead.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Path, title and cover of the epublist book that a last-read file (a file in its unpacked folder)
	 * belongs to, or null.
	 */
	public static String[] findBook(SQLiteDatabase db, String lastReadFile) {
		// Keeps only ASCII letters, digits and slashes, e.g. "/x/My Book.epub/c1.html" becomes
		// "/x/MyBookepub/c1html".
		String lastPath = lastReadFile.replaceAll("[^a-zA-Z0-9/]", "");
		Cursor books = db.rawQuery("SELECT path, book_title, book_cover FROM epublist", null);
		try {
			while (books.moveToNext()) {
				// Rows come in no set order, so where several paths match, the first one read
				// wins.
				if (lastPath.contains(EpubChooserGridView.matchingPath(books.getString(0)))) {
					return new String[] { books.getString(0), books.getString(1), books.getString(2) };
				}
			}
			return null;
		} finally {
			books.close();
		}
	}
}
