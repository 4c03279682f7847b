package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.britelin.lib.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** Job 5 (open and read) and job 14 (images and video): EpubReader started as the book chooser starts it. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
	private Application app;
	private File books;
	ActivityController<EpubReader> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// as Splash's Utils.initialise leaves them before the chooser opens a book
		Utils.setExternalAppDataDir(app.getExternalFilesDir(null).getAbsolutePath() + "/", app);
		Utils.setInternalAppDataDir(app.getFilesDir().getAbsolutePath() + "/", app);
		// free storage, which Utils.unzip checks before unpacking
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		books = new File(Environment.getExternalStorageDirectory(), "Books");
		books.mkdirs();
		warmUp();
	}

	private static boolean warm = false;

	/**
	 * EpubBook waits 10 s for the web view's first page. Robolectric's first inflation of the
	 * reader's views takes most of that, so it happens once here, before any book's clock starts.
	 */
	private static void warmUp() {
		if (warm)
			return;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.nav_bar_layout);
		activity.getLayoutInflater().inflate(R.layout.viewnotespopup, null);
		new WebView(activity);
		activity.finish();
		warm = true;
	}

	@After
	public void tearDown() {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	@Test
	public void opensAnEpub2AtItsFirstChapterWithTheBookNameInTheTitle() throws Exception {
		EpubReader reader = open(epub2("story.epub"), "A Small Story");
		waitForPage(reader, "OEBPS/ch1.html");
		assertEquals("Reading A Small Story", reader.getTitle().toString());
	}

	@Test
	public void opensAnEpub3WithANavDocument() throws Exception {
		File book = zip("nav.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OPS/package.opf"),
				"OPS/package.opf", "<package " + OPF_NS + " version=\"3.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>Nav Book</dc:title>\n"
						+ "<dc:identifier id=\"id\">nav-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
						+ "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n</spine>\n</package>",
				"OPS/nav.xhtml", page("Contents", "<nav epub:type=\"toc\"><h1>Contents</h1><ol><li><a href=\"text/one.xhtml\">One</a></li></ol></nav>"),
				"OPS/text/one.xhtml", page("One", "<h1 id=\"one\">One</h1>"));
		EpubReader reader = open(book, "Nav Book");
		waitForPage(reader, "OPS/text/one.html");
		assertEquals("Reading Nav Book", reader.getTitle().toString());
	}

	@Test
	public void anEpubKeepsTheLanguageOfItsMetadata() throws Exception {
		EpubReader reader = open(Books.epub2(new File(books, "words.epub"), "Words", "Ann"), "Words");
		waitForPage(reader, "OEBPS/c1.html");
		assertEquals("en", reader.mWebView.epubBook.bookMetaData.language);
	}

	@Test
	public void opensADaisy202Book() throws Exception {
		File book = zip("talking.zip", "ncc.html", NCC_HEAD + "</head>\n<body>\n<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Talking</a></h1>\n</body>\n</html>",
				"s1.smil", SMIL, "content.html", page("Talking", "<h1 id=\"c1\">Talking</h1>"));
		EpubReader reader = open(book, "Talking");
		waitForPage(reader, "content.html");
		assertEquals("Reading Talking", reader.getTitle().toString());
	}

	@Test
	public void opensADaisy3Book() throws Exception {
		File book = zip("dtb.zip", "book.opf", "<package xmlns=\"http://openebook.org/namespaces/oeb-package/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<metadata>\n<dc-metadata>\n"
						+ "<dc:Title>Daisy Three</dc:Title>\n<dc:Identifier>d3</dc:Identifier>\n</dc-metadata>\n</metadata>\n<manifest>\n"
						+ "<item id=\"ncx\" href=\"n.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
						+ "<item id=\"txt\" href=\"book.xml\" media-type=\"application/x-dtbook+xml\"/>\n"
						+ "<item id=\"mo0\" href=\"mo0.smil\" media-type=\"application/smil\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"mo0\"/>\n</spine>\n</package>",
				"n.ncx", "<ncx>\n<navMap>\n<navPoint id=\"n1\"><navLabel><text>Ch1</text></navLabel><content src=\"mo0.smil#p1\"/></navPoint>\n</navMap>\n</ncx>",
				"mo0.smil", "<smil>\n<body>\n<seq>\n<par id=\"p1\"><text src=\"book.xml#d1\"/><audio src=\"a.mp3\" clipBegin=\"0:00:00\" clipEnd=\"0:00:02\"/></par>\n</seq>\n</body>\n</smil>",
				"book.xml", "<dtbook>\n<book>\n<level1 id=\"d1\"><h1>Daisy Three</h1></level1>\n</book>\n</dtbook>");
		EpubReader reader = open(book, "Daisy Three");
		waitForPage(reader, "book.html");
		assertEquals("Reading Daisy Three", reader.getTitle().toString());
	}

	@Test
	public void aTitleOverSeveralLinesStaysAndABlankTitleGoesWithoutJoiningLines() throws Exception {
		String split = "<html>\n<head>\n<title>\nOne\n</title>\n</head>\n<body>\n<p>The first\nchapter.</p>\n</body>\n</html>\n";
		String blank = "<html>\n<head>\n<title/>\n</head>\n<body>\n<p>The second\nchapter.</p>\n</body>\n</html>\n";
		File book = zip("titles.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OEBPS/content.opf"),
				"OEBPS/content.opf", "<package " + OPF_NS + " version=\"2.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>Titles</dc:title>\n"
						+ "<dc:identifier id=\"id\">titles-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
						+ "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n<itemref idref=\"c2\"/>\n</spine>\n</package>",
				"OEBPS/ch1.xhtml", split, "OEBPS/ch2.xhtml", blank);
		EpubReader reader = open(book, "Titles");
		String dir = waitForPage(reader, "OEBPS/ch1.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);
		assertEquals(split, new String(Files.readAllBytes(new File(dir, "ch1.html").toPath()), "UTF-8"));
		assertEquals(blank.replace("<title/>", ""), new String(Files.readAllBytes(new File(dir, "ch2.html").toPath()), "UTF-8"));
	}

	@Test
	public void aDaisy202NccWithAParseErrorStillOpens() throws Exception {
		// &nbsp; without its DTD in a heading; a file cut off at a '<' inside a heading, and after one
		String[] bodies = { "<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Talking&nbsp;Book</a></h1>\n</body>\n</html>",
				"<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Talking</a><", "<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Talking</a></h1><" };
		for (int i = 0; i < bodies.length; i++) {
			File book = zip("error" + i + ".zip", "ncc.html", NCC_HEAD + "</head>\n<body>\n" + bodies[i],
					"s1.smil", SMIL, "content.html", page("Talking", "<h1 id=\"c1\">Talking</h1>"));
			waitForPage(open(book, "Talking"), "content.html");
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aDaisy3BookKeepsItsLanguageAndSkipsATextFileMissingFromItsManifest() throws Exception {
		// both SMIL files point at notes.xml, which the manifest does not list
		File book = zip("dtb2.zip", "book.opf", "<package xmlns=\"http://openebook.org/namespaces/oeb-package/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<metadata>\n<dc-metadata>\n"
						+ "<dc:Title>Daisy Three</dc:Title>\n<dc:Identifier>d3b</dc:Identifier>\n<dc:Language>en</dc:Language>\n</dc-metadata>\n</metadata>\n<manifest>\n"
						+ "<item id=\"ncx\" href=\"n.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
						+ "<item id=\"txt\" href=\"book.xml\" media-type=\"application/x-dtbook+xml\"/>\n"
						+ "<item id=\"mo0\" href=\"mo0.smil\" media-type=\"application/smil\"/>\n"
						+ "<item id=\"mo1\" href=\"mo1.smil\" media-type=\"application/smil\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"mo0\"/>\n<itemref idref=\"mo1\"/>\n</spine>\n</package>",
				"n.ncx", "<ncx>\n<navMap>\n<navPoint id=\"n1\"><navLabel><text>Ch1</text></navLabel><content src=\"mo1.smil#p1\"/></navPoint>\n</navMap>\n</ncx>",
				"mo0.smil", "<smil>\n<body>\n<seq>\n<par id=\"p0\"><text src=\"notes.xml#n1\"/></par>\n</seq>\n</body>\n</smil>",
				"mo1.smil", "<smil>\n<body>\n<seq>\n<par id=\"p0\"><text src=\"notes.xml#n1\"/></par>\n"
						+ "<par id=\"p1\"><text src=\"book.xml#d1\"/></par>\n</seq>\n</body>\n</smil>",
				"book.xml", "<dtbook>\n<book>\n<level1 id=\"d1\"><h1>Daisy Three</h1></level1>\n</book>\n</dtbook>");
		EpubReader reader = open(book, "Daisy Three");
		waitForPage(reader, "book.html");
		assertEquals("en", reader.mWebView.epubBook.bookMetaData.language);
	}

	@Test
	public void theNextPageControlAtAChaptersEndOpensTheNextChapter() throws Exception {
		EpubReader reader = open(epub2("story.epub"), "A Small Story");
		waitForPage(reader, "OEBPS/ch1.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);

		reader.findViewById(R.id.nav_bar_layout_rightArrow).performClick();
		waitForPage(reader, "OEBPS/ch2.html");
	}

	@Test
	public void closingAndReopeningLandsOnTheChapterLastRead() throws Exception {
		File book = epub2("story.epub");
		EpubReader reader = open(book, "A Small Story");
		waitForPage(reader, "OEBPS/ch1.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);
		reader.findViewById(R.id.nav_bar_layout_rightArrow).performClick();
		waitForPage(reader, "OEBPS/ch2.html");

		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		controller.pause().stop().destroy();

		waitForPage(open(book, "A Small Story"), "OEBPS/ch2.html");
	}

	@Test
	public void backLeavesWordsModeBeforeItClosesTheBook() throws Exception {
		EpubReader reader = open(epub2("story.epub"), "A Small Story");
		waitForPage(reader, "OEBPS/ch1.html");
		reader.handler.sendEmptyMessage(EpubReader.WHAT_SHOW_WORDS_MODE_NAVBAR);
		idle();

		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(EpubReader.NAVBAR_FULL, EpubReader.currentNavBar);
		assertFalse(reader.isFinishing());
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aLinkInThePageOpensItsTargetChapterAtTheTargetsId() throws Exception {
		EpubReader reader = open(epub2("story.epub"), "A Small Story");
		String dir = waitForPage(reader, "OEBPS/ch1.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);

		reader.mWebView.jsInterface.loadLink("file://" + dir + "ch2.html#part2", "Part two");
		waitForPage(reader, "OEBPS/ch2.html");
		// the page script is put in, tells Java so, and is initialised at the link's id
		ShadowWebView web = shadowOf(reader.mWebView);
		assertEquals(EpubReader.javaScript, web.getLastEvaluatedJavascript());
		reader.mWebView.jsInterface.chapterLoaded();
		idle();
		assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().startsWith("IDEAL_SCRIPTS_Init(2,'part2',false,"));
	}

	@Test
	public void aCorruptBookShowsItsErrorAndCloses() throws Exception {
		File bad = new File(books, "broken.epub");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("this is not a zip file".getBytes());
		out.close();
		EpubReader reader = open(bad, "Broken");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog.findViewById(R.id.splash_status_textView1);
		assertEquals(app.getString(R.string.msg_epub_unzip_bad_file), message.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aProtectedDaisyBookWithoutAValidKeyShowsOnlyItsFacade() throws Exception {
		// the protected NCC and its key file stay unreadable without a valid user key
		File book = zip("protected.zip", "ncc.html", NCC_HEAD + "<meta name=\"prod:pdtb-version\" content=\"1.0.0\"/>\n"
						+ "<meta name=\"prod:pdtb-bookKey\" content=\"book.bk\"/>\n<meta name=\"prod:pdtb-nccFile\" content=\"ncc.enc\"/>\n"
						+ "</head>\n<body>\n<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Protected</a></h1>\n</body>\n</html>",
				"s1.smil", SMIL, "content.html", page("Protected", "<p id=\"c1\">This book is protected: it needs its key.</p>"),
				"ncc.enc", "\u0013\u0007encrypted", "book.bk", "PDTB\u0001\u0002");
		File notAKey = new File(books, "user.uak");
		FileOutputStream out = new FileOutputStream(notAKey);
		out.write("not a user key".getBytes());
		out.close();

		EpubReader reader = open(book, "Protected", notAKey);
		waitForPage(reader, "content.html");
		assertNull(reader.mWebView.epubBook.decryptionKey);
		assertTrue(reader.mWebView.epubBook.daisyMetaObject.protectedDaisyBook);
	}

	@Test
	public void tappedImagesAndVideosOpenTheirViewers() throws Exception {
		EpubReader reader = open(epub2("story.epub"), "A Small Story");
		String dir = waitForPage(reader, "OEBPS/ch1.html");

		reader.mWebView.jsInterface.showImage("file://" + dir + "map.png", "A map");
		idle();
		Intent image = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), image.getComponent().getClassName());
		assertEquals("file://" + dir + "map.png", image.getStringExtra(ImageViewer.SRC));
		assertEquals("A map", image.getStringExtra(ImageViewer.ALT));

		reader.mWebView.jsInterface.playVideo("file://" + dir + "my%20clip.mp4", 320, 180);
		idle();
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoViewDemo.class.getName(), video.getComponent().getClassName());
		assertEquals(dir + "my clip.mp4", video.getStringExtra("videoPath"));
		assertEquals(320, video.getIntExtra("width", -1));
		assertEquals(180, video.getIntExtra("height", -1));

		reader.mWebView.jsInterface.playVideo("file://" + dir + "clip.avi", 320, 180);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.splash_status_textView1);
		assertEquals(app.getString(R.string.video_format_not_supported), message.getText().toString());
	}

	// ---- books ----

	static final String OPF_NS = "xmlns=\"http://www.idpf.org/2007/opf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"";

	static String container(String opf) {
		return "<container>\n<rootfiles>\n<rootfile full-path=\"" + opf + "\"/>\n</rootfiles>\n</container>";
	}

	static final String NCC_HEAD = "<html>\n<head>\n<title>T</title>\n<meta name=\"dc:title\" content=\"T\"/>\n"
			+ "<meta name=\"dc:identifier\" content=\"X\"/>\n<meta name=\"dc:creator\" content=\"A\"/>\n";

	private static final String SMIL = "<smil>\n<body>\n<seq dur=\"4s\">\n<par endsync=\"last\" id=\"p1\"><text src=\"content.html#c1\" id=\"t1\"/>"
			+ "<seq><audio src=\"a.mp3\" clip-begin=\"npt=0.000s\" clip-end=\"npt=2.000s\" id=\"a1\"/></seq></par>\n</seq>\n</body>\n</smil>";

	static String page(String title, String body) {
		return "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n<head>\n<title>" + title
				+ "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>";
	}

	File epub2(String name) throws Exception {
		return zip(name, "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OEBPS/content.opf"),
				"OEBPS/content.opf", "<package " + OPF_NS + " version=\"2.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>A Small Story</dc:title>\n"
						+ "<dc:identifier id=\"id\">story-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
						+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
						+ "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine toc=\"ncx\">\n<itemref idref=\"c1\"/>\n<itemref idref=\"c2\"/>\n</spine>\n</package>",
				"OEBPS/toc.ncx", "<ncx>\n<navMap>\n<navPoint id=\"n1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>\n"
						+ "<navPoint id=\"n2\"><navLabel><text>Two</text></navLabel><content src=\"ch2.xhtml\"/></navPoint>\n</navMap>\n</ncx>",
				"OEBPS/ch1.xhtml", page("One", "<h1 id=\"one\">One</h1>\n<p>The first chapter.</p>"),
				"OEBPS/ch2.xhtml", page("Two", "<h1 id=\"two\">Two</h1>\n<p id=\"part2\">The second chapter.</p>"));
	}

	/** A zip of name/content pairs. */
	File zip(String name, String... entries) throws Exception {
		File file = new File(books, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("ISO-8859-1"));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	// ---- the reader ----

	EpubReader open(File book, String title) {
		return open(book, title, null);
	}

	/** Starts EpubReader as the chooser does; the web view then finishes its blank first page. */
	private EpubReader open(File book, String title, File keyFile) {
		Intent intent = new Intent(app, EpubReader.class).putExtra("epubFile", book.getAbsolutePath())
				.putExtra("epubTitle", title).putExtra("internal", true);
		if (keyFile != null)
			intent.putExtra("decryptionKeyFile", keyFile.getAbsolutePath());
		controller = Robolectric.buildActivity(EpubReader.class, intent).setup();
		EpubReader reader = controller.get();
		ShadowWebView web = shadowOf(reader.mWebView);
		web.performSuccessfulPageLoadClientCallbacks();
		web.getWebViewClient().onPageFinished(reader.mWebView, "about:blank");
		return reader;
	}

	/** Waits until the web view has loaded the book file ending in path; returns its folder. */
	String waitForPage(EpubReader reader, String path) throws Exception {
		ShadowWebView web = shadowOf(reader.mWebView);
		waitFor(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("/" + path));
		String file = web.getLastLoadedUrl().substring("file://".length());
		assertTrue(file, new File(file).exists());
		return file.substring(0, file.lastIndexOf('/') + 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			Thread.sleep(20);
		}
		idle();
	}
}
