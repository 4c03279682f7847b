/*
 * Checks the local book chooser against three books on Robolectric's external storage: an EPUB 2
 * file, an EPUB 3 file and a DAISY folder. open() follows the app's real start path. It starts
 * Splash as a plugin with an info file whose first icon carries the filter extra, clicks that
 * icon, starts the tabbed chooser, and builds the current tab's grid by hand. It starts the
 * scanning service from Splash's saved intent only after the grid shows its waiting dialog. The
 * fields keep the controllers so @After can shut down the grid and the scanner. The tests cover
 * order, search, hiding, refresh, concurrent rescans, file events, the recently read tab and the
 * reader's launch intent.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.britelin.lib.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Local books: an EPUB 2, an EPUB 3 and a DAISY 2.02 book on external storage, the chooser started from
 * Splash's first icon (a plugin start for EPUB and DAISY, filter 5) before the scan has run.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {

	/**
	 * Set when JUnit creates the instance, and JUnit creates a new instance for each test, so
	 * changes to fields such as extra never carry over to another test.
	 */
	Application app = RuntimeEnvironment.getApplication();
	File storage, alpha, beta, gamma;
	ServiceController<FileManagerService> scanner;
	EpubChooserTabbedView tabs;
	ActivityController<EpubChooserGridView> gridController;
	EpubChooserGridView grid;
	/**
	 * twoFoldersInTheFilterStillKeepHiddenBooksHidden replaces this before calling open, adding
	 * folder filters.
	 */
	String extra = "{\"filter_filetypes\":5}";      // the first icon's extra

	@Before
	public void books() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		alpha = Books.epub2(new File(storage, "Books/Alpha.epub"), "Alpha Two", "Ann Writer");
		beta = Books.epub3(new File(storage, "Books/Beta.epub"), "Beta Three", "Bob Writer");
		gamma = Books.daisy202(new File(storage, "Talking/Gamma"), "Gamma Talking", "Cy Reader");
	}

	@After
	public void stopScanner() {
		if (grid != null && !grid.isDestroyed())       // its receiver would still get the next test's broadcasts
			gridController.pause().stop().destroy();
		if (scanner != null)
			scanner.destroy();
	}

	/** Splash, its first icon, the chooser on the given tab; then the scan that the chooser waits for. */
	void open(int tab) throws Exception {
		// The path of extra.json is placed inside info.json as the icon's extra, and info.json's
		// path goes to Splash as plugin_info; both are built by joining strings, so the paths must
		// not contain quotes.
		File extra = write("extra.json", this.extra);
		File info = write("info.json", "{\"filter_filetypes\":5,\"icons\":[{\"label\":\"Local books\",\"extra\":\"" + extra + "\"}]}");
		Splash splash = Robolectric.buildActivity(Splash.class,
				new Intent(Intent.ACTION_MAIN).putExtra("plugin", true).putExtra("plugin_info", info.getPath())).setup().get();
		// Splash's service intent is kept rather than run now; the scan starts only after the grid
		// has opened, so the grid's wait for the scan can be checked.
		Intent service = shadowOf(app).getNextStartedService();
		GridView home = splash.findViewById(R.id.home_screen_gridview);
		home.performItemClick(home.getAdapter().getView(0, null, home), 0, 0);
		// The tab extra is added to the intent that Splash started, choosing which tab's grid is
		// built below.
		Intent chooser = shadowOf(app).getNextStartedActivity().putExtra("tab", tab);
		tabs = Robolectric.buildActivity(EpubChooserTabbedView.class, chooser).setup().get();
		// Robolectric's TabHost keeps each tab's intent but starts no activity; the current tab's
		// EpubChooserGridView is started here as the TabHost would.
		Intent current = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		gridController = Robolectric.buildActivity(EpubChooserGridView.class, current).setup();
		grid = gridController.get();
		assertTrue(grid.dialog.isShowing());        // still waiting for the scan

		// Delivers Splash's intent with startId 1; later refreshes give the same service startIds
		// 2 and 3 by hand.
		scanner = Robolectric.buildService(FileManagerService.class, service).create().startCommand(0, 1);
		waitForList();
	}

	/** Runs the main looper until the refreshing dialog is gone (the chooser's last WHAT_FILL). */
	void waitForList() throws Exception {
		// Allows up to 200 rounds of 50 ms, about 10 s, before the assertion below fails.
		for (int i = 0; i < 200 && grid.dialog.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(grid.dialog.isShowing());
	}

	/**
	 * Reads the titles from the adapter by building each row, so the result follows the adapter's
	 * current filter and order, not the rows that are on screen.
	 */
	List<String> titles() {
		GridView view = grid.findViewById(R.id.grid_booklist_gridview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.book_grid_item_book_title))
					.getText().toString());
		return titles;
	}

	List<String> titlesAfter(long millis) throws Exception {
		// Runs millis / 50 rounds, so titlesAfter(0) reads at once and titlesAfter(100) waits two
		// rounds.
		for (int i = 0; i < millis / 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return titles();
	}

	int position(String title) {
		// Returns -1 for a missing title, and callers then pass -1 to getView.
		return titles().indexOf(title);
	}

	File write(String name, String text) throws Exception {
		File f = new File(app.getFilesDir(), name);
		// Overwrites any earlier file of the same name in the app's files folder.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void firstOpenWaitsForTheScanThenListsTheBooksByTitle() throws Exception {
		open(0);
		// Books are listed by title, not by folder: Gamma, from Talking, follows the two from
		// Books.
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Gamma Talking"), titles());
	}

	@Test
	public void searchNarrowsByTitleAuthorOrFile() throws Exception {
		open(0);
		// Search ignores case and matches parts of words: "three" matches a title and "cy read"
		// matches an author.
		grid.searchBox.setText("three");
		assertEquals(Arrays.asList("Beta Three"), titles());
		grid.searchBox.setText("cy read");
		assertEquals(Arrays.asList("Gamma Talking"), titles());
		// None of the titles, authors or the folder path contains "ncc", so this match comes from
		// a file inside the DAISY book; DAISY 2.02 books use an ncc.html index.
		grid.searchBox.setText("ncc");
		assertEquals(Arrays.asList("Gamma Talking"), titles());
		grid.searchBox.setText("ann writer");       // longer than the title "Alpha Two"
		assertEquals(Arrays.asList("Alpha Two"), titles());
		// Matches part of the file path, here .../Books/Beta.epub.
		grid.searchBox.setText("books/beta.epub");
		assertEquals(Arrays.asList("Beta Three"), titles());
		grid.searchBox.setText("");
		assertEquals(3, titles().size());
	}

	/** Long-presses the book, checks the info dialog's title and publisher, and presses its Delete. */
	void hide(String title, String publisher) {
		GridView view = grid.findViewById(R.id.grid_booklist_gridview);
		int i = position(title);
		view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(i, null, view), i, 0);
		// The Robolectric shadow returns the newest dialog even after it is closed, so tests can
		// still read its fields after hide() returns.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, ((TextView) info.findViewById(R.id.book_info_screen_title)).getText().toString());
		assertEquals("Publisher: " + publisher, ((TextView) info.findViewById(R.id.book_info_screen_publisher)).getText().toString());
		info.findViewById(R.id.book_info_screen_delete_book_button).performClick();
		assertFalse(info.isShowing());
	}

	@Test
	public void bookInfoShowsTheBookAndItsDeleteHidesItUntilShowHidden() throws Exception {
		open(0);
		hide("Alpha Two", "Ann Writer Press");
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann Writer", ((TextView) info.findViewById(R.id.book_info_screen_author)).getText().toString());
		assertEquals("Published: 2011", ((TextView) info.findViewById(R.id.book_info_screen_pub_date)).getText().toString());
		hide("Gamma Talking", "Cy Reader Press");
		info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A book read by Cy Reader.", ((TextView) info.findViewById(R.id.book_info_screen_description)).getText().toString());
		grid.fill(null);                            // as on every return to the screen
		// Hidden books stay out after a refill, leaving only Beta.
		assertEquals(Arrays.asList("Beta Three"), titles());

		grid.findViewById(R.id.grid_booklist_show_hidden_button).performClick();
		// The button's refill is posted, so the looper must run before the titles are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Gamma Talking"), titles());
	}

	@Test
	public void twoFoldersInTheFilterStillKeepHiddenBooksHidden() throws Exception {
		// Both folders hold books, so the hidden-book check has to work across more than one
		// filter folder.
		extra = "{\"filter_filetypes\":5,\"filter_folders\":[\"" + storage + "/Books\",\"" + storage + "/Talking\"]}";
		open(0);
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Gamma Talking"), titles());
		hide("Gamma Talking", "Cy Reader Press");
		grid.fill(null);
		assertEquals(Arrays.asList("Alpha Two", "Beta Three"), titles());
	}

	@Test
	public void refreshRescansTheStorage() throws Exception {
		open(0);
		// Written after the scan, so it stays unlisted until a refresh.
		Books.epub2(new File(storage, "Books/Delta.epub"), "Delta Four", "Dee Writer");
		assertEquals(3, titles().size());

		grid.findViewById(R.id.grid_booklist_refresh_button).performClick();
		Intent rescan = shadowOf(app).getNextStartedService();
		// A refresh starts the service with start_type 2, unlike the first scan's intent.
		assertEquals(2, rescan.getIntExtra("start_type", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid.dialog.isShowing());
		// Robolectric does not pass a started-service intent to an already built service, so the
		// refresh intent is handed over here with startId 2.
		scanner.get().onStartCommand(rescan, 0, 2);
		waitForList();
		// Delta sorts between Beta and Gamma by title.
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Delta Four", "Gamma Talking"), titles());
	}

	void refresh(int startId) {
		grid.findViewById(R.id.grid_booklist_refresh_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Passes the intent that the click just started to the running scanner, under the startId
		// the caller gives.
		scanner.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
	}

	@Test
	public void aSecondRefreshStopsTheFirstOnesScanAndLosesNoBook() throws Exception {
		open(0);
		// The latch makes sure the other thread holds epubListSync before the first refresh, so
		// that refresh's scan is blocked for about 1 s.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (FileManagerService.epubListSync) {     // a scan that keeps the first refresh waiting
				held.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		refresh(2);
		// The helper for the first refresh is taken from watchHelpers index 1 before the second
		// refresh replaces it.
		FileManagerService.WatchHelper first = scanner.get().watchHelpers.get(1);
		refresh(3);
		// The second refresh must have stopped the blocked first helper.
		assertFalse(first.isAlive());
		// Waits up to 100 rounds of 50 ms for lists 1 and 4 to report ready before refilling the
		// grid.
		for (int i = 0; i < 100 && !(Utils.fetchEpubListReady(1, app) && Utils.fetchEpubListReady(4, app)); i++)
			Thread.sleep(50);
		grid.fill(null);
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Gamma Talking"), titles());
	}

	static long gridWaiters() {
		// Counts every live thread in the JVM that is a grid waiter, including threads left over
		// by earlier tests.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof EpubChooserGridView.WaitForGridView).count();
	}

	@Test
	public void withTalkBackAnEmptyGridTurnsWithTheDeviceAndLeavesNoWaiterBehind() throws Exception {
		ActivityManager.RunningServiceInfo talkBack = new ActivityManager.RunningServiceInfo();
		// Adding a running TalkBack service to Robolectric's ActivityManager makes the app see
		// TalkBack as on.
		talkBack.service = new ComponentName("com.google.android.marvin.talkback",
				"com.google.android.marvin.talkback.TalkBackService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(talkBack));
		Utils.currentScreenLock = -1;               // Settings' "Rotate with the device"
		try {
			open(1);                                // nothing read yet: the recently read grid is empty
			Configuration landscape = new Configuration(grid.getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			gridController.configurationChange(landscape);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, grid.getRequestedOrientation());
			// A full leave, return and destroy; afterwards every waiter thread must end within
			// about 3 s.
			gridController.pause().stop().restart().resume().pause().stop().destroy();
			for (int i = 0; i < 30 && gridWaiters() > 0; i++)
				Thread.sleep(100);
			assertEquals(0, gridWaiters());
		} finally {
			// These are static fields, so they are reset for the tests that follow: no TalkBack,
			// and a portrait screen lock.
			Utils.talkbackServiceRunning = false;
			Utils.currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	@Test
	public void aBookCopiedInAppearsWithTheNotificationAndADeletedOneGoes() throws Exception {
		open(0);
		File delta = Books.epub3(new File(storage, "Books/Delta.epub"), "Delta Four", "Dee Writer");
		// Robolectric's FileObserver reports only CREATE, DELETE and MODIFY; CLOSE_WRITE, which the
		// system sends when the copy is complete, is sent here as the system would.
		scanner.get().observer.onEvent(FileObserver.CLOSE_WRITE, delta.getPath());
		// Two 50 ms rounds give the scanner time to add Delta.
		assertEquals(Arrays.asList("Alpha Two", "Beta Three", "Delta Four", "Gamma Talking"), titlesAfter(100));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is the only one expected, since no other test step posts one.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.books_downloaded_notification_title),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// its tap starts Splash with tab 3, which hands it on to the chooser: the recently added tab
		Robolectric.buildActivity(Splash.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		EpubChooserTabbedView added = Robolectric.buildActivity(EpubChooserTabbedView.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The recently added tab's grid is the one whose intent has sortType 2.
		assertEquals(2, shadowOf(shadowOf(added.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getIntExtra("sortType", -1));

		assertTrue(alpha.delete());                 // the DELETE event comes from Robolectric's own watcher
		List<String> titles = titlesAfter(0);
		for (int i = 0; i < 100 && titles.contains("Alpha Two"); i++)
			titles = titlesAfter(50);
		assertEquals(Arrays.asList("Beta Three", "Delta Four", "Gamma Talking"), titles);
	}

	@Test
	public void recentlyReadTabHoldsOnlyTheBooksOpenedBefore() throws Exception {
		// the reader's last-read row for Beta: its unpacked folder, named by the book's path
		String unzipDir = app.getExternalFilesDir(null) + "/" + beta.getPath().replaceAll("[^a-zA-Z0-9/]", "") + "/";
		SQLiteDatabase db = new IDTagDBStorage(app).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("epub_name", unzipDir);
		row.put("epub_file_name", unzipDir + "OEBPS/c1.xhtml");
		// The row uses file_type 1, and the recently read tab then lists Beta and nothing else.
		row.put("file_type", 1);
		db.insert("last_read_bookmark_table", null, row);
		db.close();

		open(1);
		assertEquals(Arrays.asList("Beta Three"), titles());
	}

	@Test
	public void tappingABookStartsTheReaderWithItsPath() throws Exception {
		open(0);
		GridView view = grid.findViewById(R.id.grid_booklist_gridview);
		// The DAISY folder is opened with its folder path as epubFile, the same way the EPUB files
		// are.
		int daisy = position("Gamma Talking");
		view.performItemClick(view.getAdapter().getView(daisy, null, view), daisy, 0);
		Intent reader = shadowOf(app).getNextStartedActivity();
		assertEquals(EpubReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(gamma.getPath(), reader.getStringExtra("epubFile"));
		assertEquals("Gamma Talking", reader.getStringExtra("epubTitle"));
		assertTrue(reader.getBooleanExtra("internal", false));
	}
}
