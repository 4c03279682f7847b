/*
 * Runs the reader end to end under Robolectric to check what it records as last read. Setup points
 * the app's data folders at Robolectric's file folders and reports mounted storage with free
 * space. It writes two books, runs one scan until list 1 is ready, and opens the first book and
 * then the second, leaving the second as the newest read. Each test then checks one view of that
 * state, the home-screen widget or LastReadBooksView, and checks that a tap starts EpubReader with
 * the first book's path. waitFor is the only way the code waits: it polls a condition while
 * draining the main looper.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.britelin.epubreader.widget.LastReadBookWidgetProvider;
import org.britelin.lib.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.Callable;

/** Job 13 (the last-read book widget) and LastReadBooksView: two books read, then shown and opened again. */
@RunWith(RobolectricTestRunner.class)
public class LastReadBooksTest {
	private Application app;
	private File first, second;

	@Before
	public void readTwoBooks() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Utils.setExternalAppDataDir(app.getExternalFilesDir(null).getAbsolutePath() + "/", app);
		Utils.setInternalAppDataDir(app.getFilesDir().getAbsolutePath() + "/", app);
		// Gives the external files folder 100000 total, free and available blocks, so any StatFs
		// check on it sees room to write.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// EpubBook waits 10 s for the first page; Robolectric's first inflation of the reader takes most of it
		Activity warm = Robolectric.buildActivity(Activity.class).setup().get();
		warm.setContentView(R.layout.nav_bar_layout);
		new WebView(warm);

		File books = new File(Environment.getExternalStorageDirectory(), "Books");
		first = Books.epub2(new File(books, "first.epub"), "First Book", "Ann Author");
		second = Books.epub3(new File(books, "second.epub"), "Second Book", "Bob Author");
		// The scanner gets one start with startId 1 and is destroyed once Utils reports list 1
		// ready, so it does not keep running during the reads.
		ServiceController<FileManagerService> scanner = Robolectric.buildService(FileManagerService.class,
				new Intent().putExtra("start_type", 1).putExtra("filter_type", 1)).create().startCommand(0, 1);
		waitFor(() -> Utils.fetchEpubListReady(1, app));
		scanner.destroy();
		// The order matters: the second book is read last, so the list test expects it in row 0.
		read(first);
		read(second);
	}

	private void read(File book) throws Exception {
		ActivityController<EpubReader> controller = Robolectric.buildActivity(EpubReader.class,
				new Intent(app, EpubReader.class).putExtra("epubFile", book.getPath()).putExtra("internal", true)).setup();
		EpubReader reader = controller.get();
		ShadowWebView web = shadowOf(reader.mWebView);
		// Robolectric's WebView never finishes a page by itself, so the client is told that
		// about:blank finished; the wait then holds until the reader has loaded a page ending in
		// c1.html.
		web.getWebViewClient().onPageFinished(reader.mWebView, "about:blank");
		waitFor(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("c1.html"));
		// Leaving the book by tearing the activity down is the step the widget test depends on;
		// the idle then runs whatever was posted during teardown.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theWidgetShowsTheLastBookReadAndOpensIt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget is created after setup's reads, so its title comes from the read(first) call
		// below, which makes the first book the last one read.
		int id = widgets.createWidget(LastReadBookWidgetProvider.class, R.layout.last_read_book_widget);
		read(first);        // the reader updates the widget as it leaves the book
		View widget = widgets.getViewFor(id);
		TextView title = widget.findViewById(R.id.last_read_book_widget_book_title);
		assertEquals("First Book", title.getText().toString());

		title.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(EpubReader.class.getName(), open.getComponent().getClassName());
		assertEquals(first.getPath(), open.getStringExtra("epubFile"));
	}

	@Test
	public void lastReadBooksViewListsBothNewestFirstAndOpensThePickedOne() throws Exception {
		LastReadBooksView view = Robolectric.buildActivity(LastReadBooksView.class).setup().get();
		ListView list = view.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Second Book", text(list, 0));
		assertEquals("First Book", text(list, 1));

		// Row 1 is First Book, because rows run newest first.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(EpubReader.class.getName(), open.getComponent().getClassName());
		assertEquals(first.getPath(), open.getStringExtra("epubFile"));
	}

	private static String text(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.TextView02)).getText().toString();
	}

	/**
	 * Checks the condition about every 20 ms for up to 15 s, idling the main looper each round so
	 * that work posted from background threads can run. It fails with "timed out" once the
	 * deadline passes. The last idle runs anything posted by the step that made the condition
	 * true.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
