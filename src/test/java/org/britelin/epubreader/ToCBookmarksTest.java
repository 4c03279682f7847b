/*
 * Exercises the table of contents and bookmark screens that EpubReader starts for results, and
 * TabbedViewActivity, using an EpubReaderTest instance to build books and open them. Each reader
 * test opens a generated EPUB 3 or DAISY 2.02 book, clicks a nav-bar button, builds the requested
 * screen itself from the recorded intent, and drives it with clicks, typed searches and D-pad
 * keys. answer then hands that screen's result back to the reader, and assertPageInitialisedAt
 * checks where the reader placed the chapter. The TalkBack test reads spoken text from
 * Robolectric's text-to-speech shadow and resets the static TalkBack flag afterwards.
 */
package org.britelin.epubreader;

import static org.britelin.epubreader.EpubReaderTest.NCC_HEAD;
import static org.britelin.epubreader.EpubReaderTest.OPF_NS;
import static org.britelin.epubreader.EpubReaderTest.container;
import static org.britelin.epubreader.EpubReaderTest.idle;
import static org.britelin.epubreader.EpubReaderTest.page;
import static org.britelin.epubreader.EpubReaderTest.waitFor;
import static org.britelin.epubreader.NotesTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7 (table of contents, bookmarks) in EpubReader, and TabbedViewActivity (job 17). */
@RunWith(RobolectricTestRunner.class)
public class ToCBookmarksTest {
	/** Makes the books and opens them in EpubReader as EpubReaderTest does. */
	private final EpubReaderTest reading = new EpubReaderTest();

	@Before
	public void setUp() {
		// JUnit runs only this class's own @Before methods, so the shared EpubReaderTest
		// instance's setup is called by hand.
		reading.setUp();
	}

	@After
	public void tearDown() {
		// The matching cleanup, called by hand for the same reason.
		reading.tearDown();
	}

	@Test
	public void theTocOfAnEpub3OpensItsNestedLevelsAndLoadsThePickedEntry() throws Exception {
		// Waiting for the first spine page makes sure the book is open before the ToC button is
		// used.
		EpubReader reader = reading.open(epub3(), "Nested");
		reading.waitForPage(reader, "OPS/text/one.html");

		reader.findViewById(R.id.nav_bar_layout_toc).performClick();
		// The reader starts ToCTabbedView for a result; the same intent is later paired with that
		// result in answer.
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		ToCView tab = tocTab(request, "Contents");
		ListView toc = tab.findViewById(R.id.listView);
		assertEquals(Arrays.asList("One", "Two"), rows(toc));
		// Clicking a row with children opens its level: a Previous Level row, then the parent
		// itself as a pickable row, then its children.
		toc.performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("Previous Level", "Two", "Two and a half"), rows(toc));
		// up to the last row, left back to the shorter top level: right opens its selected row, Two
		key(toc, KeyEvent.KEYCODE_DPAD_UP);
		key(toc, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(Arrays.asList("One", "Two"), rows(toc));
		key(toc, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("Previous Level", "Two", "Two and a half"), rows(toc));
		// Clicking Previous Level also returns to the top level.
		toc.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("One", "Two"), rows(toc));
		toc.performItemClick(null, 1, 0);
		// up from the first row of the level opened goes to its last, which right picks
		key(toc, KeyEvent.KEYCODE_DPAD_UP);
		key(toc, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Picking a leaf entry finishes the ToC screen with its result.
		assertTrue(tab.isFinishing());

		answer(reader, request, tab);
		reading.waitForPage(reader, "OPS/text/two.html");
		// The picked entry's label becomes the chapter name, and its fragment s2 is where the page
		// starts.
		assertEquals("Two and a half", EpubReader.chapterName);
		assertPageInitialisedAt(reader, "s2");
	}

	@Test
	public void theTocOfAnEpub3SkipsAListBeforeItsNavAndKeepsItsEntriesThroughAnErrorAfterIt() throws Exception {
		// The nav document has a plain list before the nav element and a &nbsp; entity after it;
		// the ToC must list only the nav's own entry and keep it despite what follows.
		File book = reading.zip("listed.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OPS/package.opf"),
				"OPS/package.opf", "<package " + OPF_NS + " version=\"3.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>Listed</dc:title>\n"
						+ "<dc:identifier id=\"id\">listed-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
						+ "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n</spine>\n</package>",
				"OPS/nav.xhtml", page("Contents", "<ul><li>How to read this book</li></ul>"
						+ "<nav epub:type=\"toc\"><h1>Contents</h1><ol><li><a href=\"text/one.xhtml\">One</a></li></ol></nav>"
						+ "<p>Made&nbsp;by hand</p>"),
				"OPS/text/one.xhtml", page("One", "<h1 id=\"one\">One</h1>"));
		EpubReader reader = reading.open(book, "Listed");
		reading.waitForPage(reader, "OPS/text/one.html");

		reader.findViewById(R.id.nav_bar_layout_toc).performClick();
		ToCView tab = tocTab(shadowOf(reader).getNextStartedActivityForResult().intent, "Contents");
		assertEquals(Arrays.asList("One"), rows((ListView) tab.findViewById(R.id.listView)));
	}

	@Test
	public void theTocOfADaisy202BookListsItsHeadingsAndLoadsTheTextOfThePickedOne() throws Exception {
		EpubReader reader = reading.open(daisy202(), "Talking");
		reading.waitForPage(reader, "content.html");

		reader.findViewById(R.id.nav_bar_layout_toc).performClick();
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		// For a DAISY book the tab is named with the string resource for the ToC screen rather
		// than a nav heading.
		ToCView tab = tocTab(request, RuntimeEnvironment.getApplication().getString(R.string.activity_toc));
		ListView toc = tab.findViewById(R.id.listView);
		// The NCC's h1 is the single top row; opening it shows the h1 again with its h2 below.
		assertEquals(Arrays.asList("Talking"), rows(toc));
		toc.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Previous Level", "Talking", "Listening"), rows(toc));
		// Row 2 is Listening, whose SMIL points at more.html#c2.
		toc.performItemClick(null, 2, 0);

		answer(reader, request, tab);
		reading.waitForPage(reader, "more.html");
		assertPageInitialisedAt(reader, "c2");
	}

	@Test
	public void bookmarksOfAnEpub3AreListedSearchedAndOpenTheirPlace() throws Exception {
		EpubReader reader = reading.open(epub3(), "Nested");
		reading.waitForPage(reader, "OPS/text/one.html");
		// Adding a bookmark needs the book object ready, not only the first page shown.
		waitFor(() -> reader.mWebView.epubBook.isReady);
		addBookmark(reader, "one", "One", "Opening");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bookmarks_success), ShadowToast.getTextOfLatestToast());
		// The right arrow moves to the next spine item.
		reader.findViewById(R.id.nav_bar_layout_rightArrow).performClick();
		reading.waitForPage(reader, "OPS/text/two.html");
		addBookmark(reader, "s2", "Half way.", "Second part");
		reader.findViewById(R.id.nav_bar_layout_leftArrow).performClick();
		reading.waitForPage(reader, "OPS/text/one.html");

		BookMarksView view = bookmarks(reader, 1);
		ListView list = view.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Opening", "Second part"), rows(list));
		((EditText) view.findViewById(R.id.searchEditBox)).setText("half");
		assertEquals(Arrays.asList("Second part"), rows(list));
		list.performItemClick(null, 0, 0);

		answer(reader, view.getIntent(), view);
		reading.waitForPage(reader, "OPS/text/two.html");
		// A bookmark jump names the chapter after the bookmark's description, prefixed with
		// Bookmark.
		assertEquals("Bookmark Second part", EpubReader.chapterName);
		assertPageInitialisedAt(reader, "s2");

		// Delete after a search removes the checked row's bookmark only
		view = bookmarks(reader, 2);
		list = view.findViewById(R.id.listView);
		((EditText) view.findViewById(R.id.searchEditBox)).setText("half");
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox1)).performClick();
		view.findViewById(R.id.delete_button).performClick();
		assertEquals(Arrays.asList(), rows(list));
		// A freshly opened view shows that the other bookmark survived.
		assertEquals(Arrays.asList("Opening"), rows((ListView) bookmarks(reader, 1).findViewById(R.id.listView)));
	}

	@Test
	public void bookmarksOfADaisy202BookOpenTheirPlaceAndDeleteRemovesTheCheckedOnes() throws Exception {
		EpubReader reader = reading.open(daisy202(), "Talking");
		reading.waitForPage(reader, "content.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);
		// With no bookmarks the view shows the empty message in place of a list.
		TextView empty = bookmarks(reader, 1).findViewById(R.id.store_opds_empty);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bookmarks_msg), empty.getText().toString());

		addBookmark(reader, "c1", "Talking", "Start");
		reader.findViewById(R.id.nav_bar_layout_rightArrow).performClick();
		reading.waitForPage(reader, "more.html");
		// An empty description gets a generated name, BookMark_1 here.
		addBookmark(reader, "c2", "Listening", "");

		BookMarksView view = bookmarks(reader, 1);
		ListView list = view.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Start", "BookMark_1"), rows(list));
		// down to the second row, then a text longer than the name, found in the first bookmark's
		// text: right opens the one row found
		key(list, KeyEvent.KEYCODE_DPAD_DOWN);
		((EditText) view.findViewById(R.id.searchEditBox)).setText("talking");
		assertEquals(Arrays.asList("Start"), rows(list));
		key(list, KeyEvent.KEYCODE_DPAD_RIGHT);
		answer(reader, view.getIntent(), view);
		reading.waitForPage(reader, "content.html");
		assertPageInitialisedAt(reader, "c1");

		view = bookmarks(reader, 2);
		list = view.findViewById(R.id.listView);
		key(list, KeyEvent.KEYCODE_DPAD_DOWN); // the selection left on the second row
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox1)).performClick();
		view.findViewById(R.id.delete_button).performClick();
		// In this delete view the remaining row keeps the name it was given when the list was
		// built.
		assertEquals(Arrays.asList("BookMark_1"), rows(list));
		// the one left is now the first bookmark; down on the one row stays on it, and right opens it
		view = bookmarks(reader, 1);
		list = view.findViewById(R.id.listView);
		// The generated name follows the row's index when the list is built, so it turns from
		// BookMark_1 into BookMark_0 once the first row is gone.
		assertEquals(Arrays.asList("BookMark_0"), rows(list));
		key(list, KeyEvent.KEYCODE_DPAD_DOWN);
		key(list, KeyEvent.KEYCODE_DPAD_RIGHT);
		answer(reader, view.getIntent(), view);
		reading.waitForPage(reader, "more.html");
		assertPageInitialisedAt(reader, "c2");
	}

	@Test
	public void withTalkBackTheBookmarksAndNotesSearchesAndTheStoresHelpAreSpoken() {
		// Makes the screens speak as if TalkBack ran; the finally block restores it so other tests
		// run without it.
		Utils.talkbackServiceRunning = true;
		try {
			// a bookmark and a note of the book, so that each list shows its search box
			SQLiteDatabase db = new IDTagDBStorage(RuntimeEnvironment.getApplication()).getWritableDatabase();
			ContentValues row = new ContentValues();
			row.put(IDTagDBStorage.EPUB_FOLDER_NAME, "/books/x/");
			row.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, "Half");
			db.insert(IDTagDBStorage.BOOKMARK_TABLE, null, row);
			row.put(IDTagDBStorage.HIGHLIGHTED_IDS_CSV, ",w1,");
			db.insert(IDTagDBStorage.HIGHLIGHT_INFO_TABLE, null, row);
			db.close();
			Intent intent = new Intent().putExtra("epubFolderName", "/books/x/").putExtra("bookTitle", "My Book");
			for (Class<? extends Activity> list : Arrays.asList(BookMarksView.class, HighlightedTextView.class)) {
				Activity view = Robolectric.buildActivity(list, intent).setup().get();
				EditText search = view.findViewById(R.id.searchEditBox);
				search.setText("half");
				// Pressing done in the search box makes the screen speak its search announcement
				// followed by the typed text.
				search.onEditorAction(EditorInfo.IME_ACTION_DONE);
				assertEquals(view.getString(R.string.enter_search_announcement) + " half", lastSpoken());
			}
			// Opening the online stores screen with TalkBack speaks its help message as plain
			// text.
			OnlineStores stores = Robolectric.buildActivity(OnlineStores.class).setup().get();
			assertEquals(Html.fromHtml(stores.getString(R.string.online_stores_msg_4_1)).toString(), lastSpoken());
		} finally {
			Utils.talkbackServiceRunning = false;
		}
	}

	/** The text-to-speech engine started last: once ready, the last text it spoke. */
	private static String lastSpoken() {
		// The test reports a successful init itself and then idles, so speech the screen held back
		// until init is sent before the last text is read.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return tts.getLastSpokenText();
	}

	@Test
	public void tabbedViewActivityShowsItsThreeTabsAndPassesItsExtras() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabbedViewActivity.class)
				.putExtra("epubFolderName", "/books/x/").putExtra("bookTitle", "My Book").putExtra("focusedTab", 1);
		// focusedTab selects the tab shown first; the checks below read each tab's intent by its
		// tag.
		TabHost host = Robolectric.buildActivity(TabbedViewActivity.class, intent).setup().get().getTabHost();
		ShadowTabHost tabs = shadowOf(host);
		assertEquals(ToCView.class.getName(), tabIntent(tabs, "TOC").getComponent().getClassName());
		Intent bookmarks = tabIntent(tabs, "bookmarks");
		assertEquals(BookMarksView.class.getName(), bookmarks.getComponent().getClassName());
		assertEquals("/books/x/", bookmarks.getStringExtra("epubFolderName"));
		assertEquals("My Book", bookmarks.getStringExtra("bookTitle"));
		Intent notes = tabIntent(tabs, "highlights");
		assertEquals(HighlightedTextView.class.getName(), notes.getComponent().getClassName());
		assertEquals("My Book", notes.getStringExtra("bookTitle"));
		assertEquals(1, host.getCurrentTab());
	}

	private static Intent tabIntent(ShadowTabHost tabs, String tag) {
		// Shadow.extract gives the shadow of the real TabSpec, which keeps the intent the tab was
		// created with.
		return ((ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(tag))).getContentAsIntent();
	}

	// ---- the reader ----

	/** The bookmarks dialog's item 0, the page reporting its place, then a name typed in the comment box and the box closed. */
	private static void addBookmark(EpubReader reader, String id, String text, String description) {
		// Item 0 makes the page report its place by script; the test then answers that request
		// itself.
		bookmarksDialog(reader, 0);
		assertEquals("IDEAL_SCRIPTS_BookmarkPlace();", shadowOf(reader.mWebView).getLastEvaluatedJavascript());
		EditText name = reader.findViewById(R.id.viewnotespopup_comment);
		assertEquals(reader.getString(R.string.hint_add_desc_bookmark), name.getHint().toString());
		// Calls the JavaScript interface directly with the element id and its text, as the page's
		// script would, and idles so the reader handles it.
		reader.mWebView.jsInterface.bookmarkPlace(id, text);
		idle();
		name.setText(description);
		// Closing the comment box saves the bookmark under the typed description.
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
	}

	private static void bookmarksDialog(EpubReader reader, int item) {
		reader.findViewById(R.id.nav_bar_layout_bookmarks).performClick();
		idle();
		// Chooses an item in the latest alert dialog, the one the bookmarks button just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** BookMarksView as the dialog's item (1 view, 2 delete) starts it. */
	private static BookMarksView bookmarks(EpubReader reader, int item) {
		bookmarksDialog(reader, item);
		// Robolectric does not start activities, so the test builds BookMarksView from the intent
		// the reader asked to start for a result.
		return Robolectric.buildActivity(BookMarksView.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The reader gets the result that the screen it started with request finished with. */
	private static void answer(EpubReader reader, Intent request, Activity finished) {
		// Delivers the finished screen's result code and data to the reader as the return from the
		// activity it started with that request.
		shadowOf(reader).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * ToCTabbedView started with the reader's request, and the ToCView of its tab named title. Robolectric's
	 * TabHost only keeps each tab's intent, so the test starts the tab's activity as the TabHost would.
	 */
	private static ToCView tocTab(Intent request, String title) {
		ToCTabbedView tabs = Robolectric.buildActivity(ToCTabbedView.class, request).setup().get();
		ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag(title));
		// Checks the tab's indicator label, so a wrong tab title fails here rather than later.
		assertEquals(title, ((TextView) spec.getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
		return Robolectric.buildActivity(ToCView.class, spec.getContentAsIntent()).setup().get();
	}

	/** The chapter's page script was initialised at id (runScript(9, ...), or the place set in the open page). */
	private static void assertPageInitialisedAt(EpubReader reader, String id) {
		// Signals that the chapter finished loading, which makes the reader run its init script
		// for the position it was given.
		reader.mWebView.jsInterface.chapterLoaded();
		idle();
		String script = shadowOf(reader.mWebView).getLastEvaluatedJavascript();
		// Only the start of the script is checked: 2 and the quoted element id.
		assertTrue(script, script.startsWith("IDEAL_SCRIPTS_Init(2,'" + id + "',"));
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// Footer rows are left out; each data row is an Option and only its name is listed.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++)
			names.add(((Option) adapter.getItem(i)).name);
		return names;
	}

	// ---- books ----

	private File epub3() throws Exception {
		// Two chapters; the nav lists One and Two, with Two and a half nested under Two and
		// pointing at fragment s2 in two.xhtml.
		return reading.zip("nested.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OPS/package.opf"),
				"OPS/package.opf", "<package " + OPF_NS + " version=\"3.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>Nested</dc:title>\n"
						+ "<dc:identifier id=\"id\">nested-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
						+ "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
						+ "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n<itemref idref=\"c2\"/>\n</spine>\n</package>",
				"OPS/nav.xhtml", page("Contents", "<nav epub:type=\"toc\"><h1>Contents</h1><ol><li><a href=\"text/one.xhtml\">One</a></li>"
						+ "<li><a href=\"text/two.xhtml\">Two</a><ol><li><a href=\"text/two.xhtml#s2\">Two and a half</a></li></ol></li></ol></nav>"),
				"OPS/text/one.xhtml", page("One", "<h1 id=\"one\">One</h1>"),
				"OPS/text/two.xhtml", page("Two", "<h1 id=\"two\">Two</h1>\n<p id=\"s2\">Half way.</p>"));
	}

	/** Two headings (h1 and its h2), each with its SMIL file and its own text file. */
	private File daisy202() throws Exception {
		// The NCC holds an h1 and an h2, each linking to its own SMIL file, whose text element
		// points at a fragment of a separate content page.
		return reading.zip("talking.zip", "ncc.html", NCC_HEAD + "</head>\n<body>\n<h1 class=\"title\" id=\"h1\"><a href=\"s1.smil#t1\">Talking</a></h1>\n"
						+ "<h2 id=\"h2\"><a href=\"s2.smil#t2\">Listening</a></h2>\n</body>\n</html>",
				"s1.smil", smil("t1", "content.html#c1"), "s2.smil", smil("t2", "more.html#c2"),
				"content.html", page("Talking", "<h1 id=\"c1\">Talking</h1>"),
				"more.html", page("Listening", "<h2 id=\"c2\">Listening</h2>"));
	}

	private static String smil(String textId, String textSrc) {
		// One par per file pairs the text reference with a two-second audio clip, so each heading
		// has one text and one audio part.
		return "<smil>\n<body>\n<seq dur=\"2s\">\n<par endsync=\"last\" id=\"p" + textId + "\"><text src=\"" + textSrc + "\" id=\"" + textId + "\"/>"
				+ "<seq><audio src=\"a.mp3\" clip-begin=\"npt=0.000s\" clip-end=\"npt=2.000s\" id=\"a" + textId + "\"/></seq></par>\n</seq>\n</body>\n</smil>";
	}
}
