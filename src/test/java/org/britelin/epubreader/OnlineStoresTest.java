/*
 * Tests the online-stores screens against StandInServer, which serves files the tests write into a
 * temporary folder under host/path names. Most tests open the stores screen as a user would, from
 * the Splash home grid, then poll with waitFor while background loads finish. Along the way they
 * check that feeds are parsed into Option rows, covers are fetched, a book is downloaded to
 * external storage and a FileManagerService rescan adds it to the epublist table. Two tests work
 * lower down: one reuses a FileArrayAdapter row while a cover is still loading, and one
 * interleaves two AsyncRequestRunner downloads. A server is started before each test and stopped
 * after it.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.britelin.lib.AsyncRequestRunner;
import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Option;
import org.britelin.stubs.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineStoresTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 80 is the default port for the plain http URLs the code requests.
		server = new StandInServer(tmp.getRoot(), 80);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void serve(String hostPath, byte[] body) throws Exception {
		// Stores the body at host/path under the temporary root, the layout in which the server's
		// URLs map to files.
		File f = new File(tmp.getRoot(), hostPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), running main-looper tasks between checks so
	 * results posted from background threads are delivered. The final assert fails if the
	 * condition is still false.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/** The online-stores icon of the home screen, the way a user opens it. */
	private OnlineStores openFromSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		GridView home = splash.findViewById(R.id.home_screen_gridview);
		// Position 1 of the home grid opens the online stores.
		home.performItemClick(null, 1, 1);
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(OnlineStores.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(OnlineStores.class, started).setup().get();
	}

	/**
	 * A navigation feed: its one entry links to another atom feed, so it is listed as a section.
	 */
	private static final String NAVIGATION = "<feed xmlns='http://www.w3.org/2005/Atom'><id>urn:feedbooks:catalog</id>"
			+ "<entry><title>Fiction</title><id>urn:fiction</id><content type='text'>Novels</content>"
			+ "<link type='application/atom+xml' href='/fiction.atom'/></entry></feed>";
	/**
	 * An acquisition feed: one book with a thumbnail link, an epub acquisition link and a buy
	 * link.
	 */
	private static final String ACQUISITION = "<feed xmlns='http://www.w3.org/2005/Atom'><id>urn:fiction</id>"
			+ "<entry><title>Tiny Book</title><id>urn:tiny</id><author><name>Ann Author</name></author>"
			+ "<content type='text'>A very short book.</content>"
			+ "<link type='image/png' rel='http://opds-spec.org/image/thumbnail' href='/covers/tiny-thumbnail.png'/>"
			+ "<link type='application/epub+zip' rel='http://opds-spec.org/acquisition' href='/books/tiny.epub'/>"
			+ "<link type='text/html' rel='http://opds-spec.org/acquisition/buy' href='/buy/tiny'/></entry></feed>";

	/**
	 * A minimal book with mimetype, a container pointing at content.opf and one chapter, written
	 * to a temp file and read back as bytes.
	 */
	private static byte[] epub() throws Exception {
		File f = File.createTempFile("tiny", ".epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			String[][] entries = {
				{ "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container' version='1.0'><rootfiles>"
						+ "<rootfile full-path='content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>" },
				{ "content.opf", "<package xmlns='http://www.idpf.org/2007/opf' version='2.0'><metadata xmlns:dc='http://purl.org/dc/elements/1.1/'>"
						+ "<dc:title>Tiny Book</dc:title><dc:creator>Ann Author</dc:creator></metadata>"
						+ "<manifest><item id='c1' href='c1.html' media-type='application/xhtml+xml'/></manifest><spine><itemref idref='c1'/></spine></package>" },
				{ "c1.html", "<html><body><p>Hello.</p></body></html>" } };
			for (String[] e : entries) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void browsesACatalogueAndDownloadsABookIntoLocalBooks() throws Exception {
		serve("www.feedbooks.com/catalog.atom", NAVIGATION.getBytes(StandardCharsets.UTF_8));
		serve("www.feedbooks.com/fiction.atom", ACQUISITION.getBytes(StandardCharsets.UTF_8));
		File cover = new File(tmp.getRoot(), "www.feedbooks.com/covers/tiny-thumbnail.png");
		cover.getParentFile().mkdirs();
		// A 7x9 PNG, so the cover shown later can be recognised by its width of 7.
		ImageIO.write(new BufferedImage(7, 9, BufferedImage.TYPE_INT_RGB), "png", cover);
		serve("www.feedbooks.com/books/tiny.epub", epub());

		OnlineStores stores = openFromSplash();
		GridView catalogues = stores.findViewById(R.id.grid_booklist_for_stores_gridview);
		assertEquals(2, catalogues.getAdapter().getCount());
		assertEquals("Feedbooks", ((Option) catalogues.getAdapter().getItem(0)).name);

		// Open the catalogue: its navigation feed lists a section, which opens a deeper feed
		catalogues.performItemClick(null, 0, 0);
		final ListView list = stores.findViewById(R.id.stores_listlayout_listView);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Fiction", ((Option) list.getAdapter().getItem(0)).name);
		list.performItemClick(null, 0, 0);
		// The count is 1 both before and after the click, so the wait also checks that the row has
		// become the book.
		waitFor(() -> list.getAdapter().getCount() == 1 && "Tiny Book".equals(((Option) list.getAdapter().getItem(0)).name));

		// The book's row gets its cover from the stand-in
		final ImageView thumb = list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnailIcon);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 7);

		list.performItemClick(null, 0, 0);
		assertEquals("Tiny Book", ((TextView) stores.findViewById(R.id.stores_book_information_title)).getText().toString());
		assertEquals("Ann Author", ((TextView) stores.findViewById(R.id.stores_book_information_author)).getText().toString());
		// The purchase button is shown because the entry has a buy link.
		assertEquals(View.VISIBLE, stores.findViewById(R.id.stores_book_information_purchase).getVisibility());

		stores.findViewById(R.id.stores_book_information_download).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		final View open = progress.findViewById(R.id.epub_download_status_open_eBook);
		// The download dialog's open button appears once the file is finished.
		waitFor(() -> open.getVisibility() == View.VISIBLE);
		// The file name is the title with its space replaced: "Tiny Book" becomes Tiny_Book.epub.
		File book = new File(Environment.getExternalStorageDirectory(), "Download/Tiny_Book.epub");
		assertTrue(book.isFile());

		// A rescan of external storage puts the book in Local books
		Intent rescan = new Intent().putExtra("start_type", 2).putExtra("filter_type", 1);
		// The extras above are the ones this test passes to ask for a rescan.
		ServiceController<FileManagerService> scanner = Robolectric.buildService(FileManagerService.class, rescan)
				.create().startCommand(0, 1);
		// waitFor keeps polling this handle until the scan has inserted the book's row.
		final SQLiteDatabase db = new IDTagDBStorage(stores).getReadableDatabase();
		waitFor(() -> {
			try (Cursor c = db.rawQuery("SELECT book_title FROM epublist WHERE path=?", new String[] { book.getPath() })) {
				return c.moveToFirst() && "Tiny Book".equals(c.getString(0));
			}
		});
		scanner.destroy();        // its folder watchers go with it
	}

	/**
	 * Returns -1 while the row shows no bitmap yet.
	 */
	private static int coverWidth(View row) {
		ImageView thumb = row.findViewById(R.id.thumbnailIcon);
		return thumb.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void aRowReusedWhileAnotherCoverDownloadsKeepsItsOwnCover() throws Exception {
		serve("www.feedbooks.com/catalog.atom", ("<feed xmlns='http://www.w3.org/2005/Atom'><id>urn:two</id>"
				+ "<entry><title>One</title><id>urn:one</id><link type='image/png' rel='http://opds-spec.org/image/thumbnail' href='/covers/one-thumbnail.png'/></entry>"
				+ "<entry><title>Two</title><id>urn:two</id><link type='image/png' rel='http://opds-spec.org/image/thumbnail' href='/covers/two-thumbnail.png'/></entry>"
				+ "</feed>").getBytes(StandardCharsets.UTF_8));
		new File(tmp.getRoot(), "www.feedbooks.com/covers").mkdirs();
		// Only the second cover exists at first, 5 px wide so it can be told apart.
		ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "www.feedbooks.com/covers/two-thumbnail.png"));
		OnlineStores stores = openFromSplash();
		((GridView) stores.findViewById(R.id.grid_booklist_for_stores_gridview)).performItemClick(null, 0, 0);
		final ListView list = stores.findViewById(R.id.stores_listlayout_listView);
		waitFor(() -> list.getAdapter().getCount() == 2);
		final FileArrayAdapter adapter = (FileArrayAdapter) list.getAdapter();
		View second = adapter.getView(1, null, list);
		waitFor(() -> coverWidth(second) == 5);

		// the first cover comes later; the user scrolls, and the first row's view is reused for the
		// second row, whose cover is kept, while the first cover downloads
		ImageIO.write(new BufferedImage(7, 9, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "www.feedbooks.com/covers/one-thumbnail.png"));
		View row = adapter.getView(0, null, list);
		// The view made for row 0 is reused for row 1 while row 0's cover is still being fetched.
		adapter.getView(1, row, list);
		assertEquals(5, coverWidth(row));
		// The cache key is the icon path with every character other than a letter, digit or dot
		// replaced by an underscore.
		waitFor(() -> adapter.mImageCache.containsKey(adapter.getItem(0).iconPath.replaceAll("[^a-zA-Z0-9.]", "_")));
		// The sleep and idle let any late update aimed at row 0 run; the reused view must still
		// show the 5 px cover.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, coverWidth(row));
	}

	@Test
	public void twoDownloadsAtOnceEachFillTheirOwnFile() throws Exception {
		// Different sizes and fill bytes, so any mixing of the two downloads would show in the
		// files.
		byte[] first = new byte[20000], second = new byte[3000];
		Arrays.fill(first, (byte) 'a');
		Arrays.fill(second, (byte) 'b');
		serve("www.feedbooks.com/books/first.epub", first);
		serve("www.feedbooks.com/books/second.epub", second);
		File firstFile = tmp.newFile("first.epub"), secondFile = tmp.newFile("second.epub");
		Bundle secondParams = new Bundle();
		secondParams.putString("file_path", secondFile.getPath());
		AsyncRequestRunner secondRunner = new AsyncRequestRunner("http://www.feedbooks.com/books/second.epub",
				new Handler(Looper.getMainLooper()), 5, secondParams, "DOWNLOADFILE");
		// the second download runs whole while the first is part way through
		Handler firstHandler = new Handler(Looper.getMainLooper()) {
			boolean once;
			@Override
			public boolean sendMessageAtTime(Message msg, long when) {
				if (msg.arg1 > 0 && !once) {
					once = true;
					secondRunner.run();
				}
				return super.sendMessageAtTime(msg, when);
			}
		};
		Bundle firstParams = new Bundle();
		firstParams.putString("file_path", firstFile.getPath());
		AsyncRequestRunner firstRunner = new AsyncRequestRunner("http://www.feedbooks.com/books/first.epub",
				firstHandler, 5, firstParams, "DOWNLOADFILE");
		// Waits up to 10 s for the first download's thread to end.
		firstRunner.start();
		firstRunner.join(10000);
		// The runner writes its result status into the params bundle under emailResponse.
		assertEquals("OK", firstParams.getString("emailResponse"));
		assertArrayEquals(first, Files.readAllBytes(firstFile.toPath()));
		assertArrayEquals(second, Files.readAllBytes(secondFile.toPath()));
	}

	@Test
	public void entriesWithATypelessLinkAreListedAndEachBookKeepsOnlyItsOwnPriceCoverAndText() throws Exception {
		// Poetry has an alternate link with no type as well as its atom link, and must still be
		// listed.
		serve("www.feedbooks.com/catalog.atom", ("<feed xmlns='http://www.w3.org/2005/Atom'><id>urn:feedbooks:catalog</id>"
				+ "<entry><title>Fiction</title><id>urn:fiction</id><content type='text'>Novels</content>"
				+ "<link type='application/atom+xml' href='/fiction.atom'/></entry>"
				+ "<entry><title>Poetry</title><id>urn:poetry</id><link rel='alternate' href='/poetry'/>"
				+ "<link type='application/atom+xml' href='/poetry.atom'/></entry></feed>").getBytes(StandardCharsets.UTF_8));
		serve("www.feedbooks.com/fiction.atom", ("<feed xmlns='http://www.w3.org/2005/Atom'><id>urn:fiction</id>"
				+ "<entry><title>Priced Book</title><id>urn:priced</id><content type='text'>A priced book.</content>"
				+ "<link rel='alternate' href='/priced'/><link type='image/png' href='/covers/priced-thumbnail.png'/>"
				+ "<price currencycode='USD'>2.99</price></entry>"
				+ "<entry><title>Plain Book</title><id>urn:plain</id></entry></feed>").getBytes(StandardCharsets.UTF_8));

		OnlineStores stores = openFromSplash();
		((GridView) stores.findViewById(R.id.grid_booklist_for_stores_gridview)).performItemClick(null, 0, 0);
		final ListView list = stores.findViewById(R.id.stores_listlayout_listView);
		waitFor(() -> list.getAdapter().getCount() == 2);
		Option poetry = (Option) list.getAdapter().getItem(1);
		assertEquals("Poetry", poetry.name);
		// The path comes from the atom link, resolved against the feed's host.
		assertEquals("http://www.feedbooks.com/poetry.atom", poetry.path);
		// data stays null because the entry has no content.
		assertNull(poetry.data);

		list.performItemClick(null, 0, 0);
		waitFor(() -> list.getAdapter().getCount() == 2 && "Priced Book".equals(((Option) list.getAdapter().getItem(0)).name));
		Option priced = (Option) list.getAdapter().getItem(0);
		// The price goes into text3 and the content text into data.
		assertEquals("2.99", priced.text3);
		assertEquals("A priced book.", priced.data);
		Option plain = (Option) list.getAdapter().getItem(1);
		assertEquals("Plain Book", plain.name);
		assertNull(plain.text3);
		assertNull(plain.iconPath);
		// A bare entry takes no price, cover or text from the entry before it.
		assertNull(plain.data);
	}

	@Test
	public void aFeedThatFailsToDownloadShowsTheErrorMessage() throws Exception {
		OnlineStores stores = openFromSplash();
		GridView catalogues = stores.findViewById(R.id.grid_booklist_for_stores_gridview);
		catalogues.performItemClick(null, 1, 1);	// the stand-in has no Smashwords feed: 404
		final TextView title = stores.findViewById(R.id.store_opds_empty_textview_current);
		// Waits until the error title replaces the current-feed title.
		waitFor(() -> stores.getString(R.string.title_error_msg).equals(title.getText().toString()));
		assertEquals(stores.getString(R.string.msg_general_error),
				((TextView) stores.findViewById(R.id.store_opds_empty)).getText().toString());
		// The parent of the error views is made visible.
		assertEquals(View.VISIBLE, ((View) title.getParent()).getVisibility());
	}
}
