/*
 * Drives EpubReader in Robolectric while the test takes the part of the page script. It feeds the
 * reader's JavaScript interface the speech queues and chapter events the script would send. It
 * then checks the last script the reader evaluated and the text the shadow TextToSpeech recorded.
 * Each reading test opens a book through the shared EpubReaderTest helper, answers the speech
 * engine's init, lays out the web view and reports the page size and init before any gesture.
 * Media-overlay tests give every audio source a fixed duration and move between clips by advancing
 * the main looper's clock. tearDown runs the helper's teardown and clears the static TalkBack
 * flag.
 */
package org.britelin.epubreader;

import static org.britelin.epubreader.EpubReaderTest.idle;
import static org.britelin.epubreader.EpubReaderTest.page;
import static org.britelin.epubreader.EpubReaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.britelin.lib.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 9 (read aloud, media overlays), job 16 (TalkBack mode) and AccessibleMenu (job 17), in EpubReader
 * started as the chooser starts it. The test plays the page script's part: it answers the scripts the
 * reader runs with the queue the script builds from the chapter (see the Chromium try in the report).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
	/**
	 * A plain instance rather than a JUnit rule, so its setUp and tearDown are called by hand from
	 * this class's own hooks; every book is built and opened through it.
	 */
	private final EpubReaderTest books = new EpubReaderTest();
	private Application app;

	@Before
	public void setUp() {
		books.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		books.tearDown();
		// The flag is static in Utils and can be left true by a test that started the reader with
		// TalkBack running; clearing it keeps the next test from starting in TalkBack mode.
		Utils.talkbackServiceRunning = false;
	}

	/**
	 * The shadow gives the page ten screens of content, so a page turn has room to change scrollY.
	 */
	@Test
	@Config(shadows = TenPageWebView.class)
	public void readingSpeaksThePageInOrderTurnsPagesGoesOnToTheNextChapterAndBack() throws Exception {
		EpubReader reader = openStory();
		// A double tap starts reading; the first request to the script passes -1, and once an item
		// has been said the requests pass 0.
		doubleTap(reader.mWebView);
		assertEquals("IDEAL_SCRIPTS_SpeakNext(-1,false);", script(reader));

		// a voice not yet checked: the voice test says the first item, Confirm reads on
		reader.mWebView.jsInterface.speak("[{\"text\":\"One\",\"top\":8}]", null);
		idle();
		confirmVoice();
		assertEquals(Arrays.asList("One", "One"), spoken());
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,false);", script(reader));

		// the next part lies on the next page (the page is 50 px high): the page turns
		reader.mWebView.jsInterface.speak("[{\"text\":\"The first chapter.\",\"top\":66}]", null);
		idle();
		assertEquals(Arrays.asList("The first chapter."), tail(1));
		// The item's top of 66 lies past the first 50 px page, so the reader scrolls by one view
		// height: 400 px, from the layout in playPage.
		assertEquals(reader.mWebView.getHeight(), reader.mWebView.getScrollY());
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,false);", script(reader));

		// past the chapter's end the next chapter opens and reading goes on there
		reader.mWebView.jsInterface.chapterEnd();
		idle();
		books.waitForPage(reader, "OEBPS/ch2.html");
		playPage(reader);
		assertEquals("IDEAL_SCRIPTS_SpeakNext(-1,false);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"Two\",\"top\":8}]", null);
		idle();
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,false);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"The second chapter.\",\"top\":66}]", null);
		idle();

		// left goes back to the item before, says it and stops there
		key(reader, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("IDEAL_SCRIPTS_SpeakPrevious(0,false);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"Two\",\"top\":8}]", null);
		idle();
		// The list keeps every utterance across both chapters; the closing "Two" is the previous
		// item said after the left key.
		assertEquals(Arrays.asList("One", "One", "The first chapter.", "Two", "The second chapter.", "Two"), spoken());
		// The last script is still the SpeakPrevious call, so no new SpeakNext was sent after the
		// item was said.
		assertEquals("IDEAL_SCRIPTS_SpeakPrevious(0,false);", script(reader));
	}

	@Test
	public void wordsModeSpeaksAWordAtATimeAndSpellsTheWordSpokenLast() throws Exception {
		// TalkBack has to be reported before the reader opens, because the reader looks for it
		// when it starts.
		talkBack();
		EpubReader reader = openStory();
		reader.findViewById(R.id.nav_bar_layout_words_mode).performClick();
		idle();
		// its help said, reading goes on word by word from the current element
		assertTrue(spoken().contains(Html.fromHtml(app.getString(R.string.word_mode_msg_4_1)).toString()));
		// In words mode the second argument of the request is true.
		assertEquals("IDEAL_SCRIPTS_SpeakNext(-1,true);", script(reader));

		// right: one word, then silence
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
		reader.mWebView.jsInterface.speak("[{\"text\":\"One\",\"top\":8}]", null);
		idle();
		confirmVoice();
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,true);", script(reader));
		// The queue holds two words, but the tail check below shows only the first, "The", was
		// said.
		reader.mWebView.jsInterface.speak("[{\"text\":\"The\",\"top\":66},{\"text\":\"first\",\"top\":66}]", null);
		idle();
		assertEquals(Arrays.asList("One", "One", "The"), tail(3));
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,true);", script(reader));

		// spell: the word's letters, then the word
		reader.findViewById(R.id.nav_bar_layout_spell).performClick();
		idle();
		// The spell button asks the script to spell the word said last, here "The".
		assertEquals("IDEAL_INTERFACE_SpellID(\"The\",true,0);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"T\",\"top\":0},{\"text\":\"h\",\"top\":0},{\"text\":\"e\",\"top\":0}]", null);
		idle();
		// Once the letters are spoken, the reader sends the spell call with null and false.
		assertEquals("IDEAL_INTERFACE_SpellID(null,false);", script(reader));
		// The script reports the spelled word, and the reader then says the whole word and clears
		// the highlight.
		reader.mWebView.jsInterface.spellingDone("The");
		idle();
		assertEquals(Arrays.asList("T", "h", "e", "The"), tail(4));
		assertEquals("IDEAL_INTERFACE_ClearHighlight();", script(reader));
	}

	@Test
	public void silentModeSpeaksNothingAndSaysWhy() throws Exception {
		// Written before the book opens, so the reader finds silent mode on from the start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("silent_mode", true).commit();
		EpubReader reader = openStory();
		doubleTap(reader.mWebView);
		assertTrue(spoken().isEmpty());
		// No read-aloud request goes to the script, and the dialog below gives the reason instead.
		assertFalse(script(reader).startsWith("IDEAL_SCRIPTS_SpeakNext"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tts_init_silent_mode), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void silentModeWithTalkBackAlsoSaysWhy() throws Exception {
		talkBack();
		// Runs the silent-mode test body after marking TalkBack as running; setUp has already run
		// afresh for this test, so the preference write happens again here.
		silentModeSpeaksNothingAndSaysWhy();
	}

	@Test
	public void aBookWithMediaOverlaysPlaysItsAudioAndFollowsTheText() throws Exception {
		// Each media source reports 10000 ms with no preparation delay, long enough for clips that
		// run from 1 s to 5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// An EPUB 3 book whose single chapter points to a SMIL overlay of two pars over one audio
		// file: 1–3 s for s1, then 3–5 s for s2.
		File book = books.zip("talking.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", EpubReaderTest.container("OEBPS/content.opf"),
				"OEBPS/content.opf", "<package " + EpubReaderTest.OPF_NS + " version=\"3.0\" unique-identifier=\"id\">\n<metadata>\n"
						+ "<dc:title>Talking</dc:title>\n<dc:identifier id=\"id\">talking-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>\n"
						+ "<item id=\"mo1\" href=\"ch1.smil\" media-type=\"application/smil+xml\"/>\n"
						+ "<item id=\"a1\" href=\"a.mp3\" media-type=\"audio/mpeg\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n</spine>\n</package>",
				"OEBPS/ch1.xhtml", page("One", "<p id=\"s1\">First sentence.</p>\n<p id=\"s2\">Second sentence.</p>"),
				"OEBPS/ch1.smil", "<smil>\n<body>\n<seq>\n"
						+ "<par id=\"p1\"><text src=\"ch1.xhtml#s1\"/><audio src=\"a.mp3\" clipBegin=\"0:00:01.000\" clipEnd=\"0:00:03.000\"/></par>\n"
						+ "<par id=\"p2\"><text src=\"ch1.xhtml#s2\"/><audio src=\"a.mp3\" clipBegin=\"0:00:03.000\" clipEnd=\"0:00:05.000\"/></par>\n"
						+ "</seq>\n</body>\n</smil>",
				"OEBPS/a.mp3", "ID3 not really audio");
		// The page the reader shows for ch1.xhtml is named ch1.html.
		playsTwoClips(books.open(book, "Talking"), "OEBPS/ch1.html", "s1", "s2");
	}

	@Test
	public void aDaisy3BookPlaysItsRecordedAudio() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// A DAISY 3 package whose spine lists the SMIL file itself; the text lives in a dtbook
		// file, shown by the reader as book.html.
		File book = books.zip("dtb.zip", "book.opf", "<package xmlns=\"http://openebook.org/namespaces/oeb-package/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
						+ "<metadata>\n<dc-metadata>\n<dc:Title>Daisy Three</dc:Title>\n<dc:Identifier>d3</dc:Identifier>\n</dc-metadata>\n</metadata>\n<manifest>\n"
						+ "<item id=\"ncx\" href=\"n.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
						+ "<item id=\"txt\" href=\"book.xml\" media-type=\"application/x-dtbook+xml\"/>\n"
						+ "<item id=\"mo0\" href=\"mo0.smil\" media-type=\"application/smil\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"mo0\"/>\n</spine>\n</package>",
				"n.ncx", "<ncx>\n<navMap>\n<navPoint id=\"n1\"><navLabel><text>Ch1</text></navLabel><content src=\"mo0.smil#p1\"/></navPoint>\n</navMap>\n</ncx>",
				"mo0.smil", "<smil>\n<body>\n<seq>\n"
						+ "<par id=\"p1\"><text src=\"book.xml#d1\"/><audio src=\"a.mp3\" clipBegin=\"0:00:01.000\" clipEnd=\"0:00:03.000\"/></par>\n"
						+ "<par id=\"p2\"><text src=\"book.xml#d2\"/><audio src=\"a.mp3\" clipBegin=\"0:00:03.000\" clipEnd=\"0:00:05.000\"/></par>\n"
						+ "</seq>\n</body>\n</smil>",
				"book.xml", "<dtbook>\n<book>\n<level1><h1 id=\"d1\">Daisy Three</h1><p id=\"d2\">Spoken.</p></level1>\n</book>\n</dtbook>",
				"a.mp3", "ID3 not really audio");
		playsTwoClips(books.open(book, "Daisy Three"), "book.html", "d1", "d2");
	}

	/** Reading starts on the page's first clip with its text marked; when it is over the second follows. */
	private void playsTwoClips(EpubReader reader, String page, String first, String second) throws Exception {
		books.waitForPage(reader, page);
		// Playing needs the book's isReady flag, which is set apart from the page showing, so the
		// test waits for both.
		waitFor(() -> reader.mWebView.epubBook.isReady);
		playPage(reader);

		doubleTap(reader.mWebView);
		MediaPlayer player = reader.mWebView.epubBook.mPlayer;
		// The audio path is resolved against the book's opfBaseDir.
		assertEquals(DataSource.toDataSource(reader.mWebView.epubBook.opfBaseDir + "/a.mp3"), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// 1000 ms is the first clip's clipBegin of 0:00:01.000.
		assertEquals(1000, player.getCurrentPosition());
		assertEquals(marks(first), script(reader));

		// the first clip is over: the player plays on into the next par's clip, whose text is marked
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// The same player goes on; no new MediaPlayer is created for the second par.
		assertSame(player, reader.mWebView.epubBook.mPlayer);
		// 3000 ms is both the first clip's end and the second clip's clipBegin, so playback runs
		// straight on.
		assertEquals(3000, player.getCurrentPosition());
		assertEquals(marks(second), script(reader));
	}

	private static String marks(String id) {
		// Two calls in one script string: highlight the element with that id, then ask for its
		// parent's text.
		return "IDEAL_INTERFACE_HighlightText('" + id + "');IDEAL_INTERFACE_GetParentIDText('" + id + "');";
	}

	@Test
	public void withTalkBackTheReaderSpeaksItsHelpAndTheBookmarkChoiceIsAnAccessibleList() throws Exception {
		talkBack();
		EpubReader reader = books.open(books.epub2("story.epub"), "A Small Story");
		// The engine is answered before the page shows, so the reader can say its TalkBack help as
		// soon as the page appears.
		initTts();
		books.waitForPage(reader, "OEBPS/ch1.html");
		assertTrue(spoken().contains(Html.fromHtml(app.getString(R.string.reading_book_msg_4_1)).toString()));
		// reading aloud starts once the help is said
		assertEquals("IDEAL_SCRIPTS_SpeakNext(-1,true);", script(reader));

		reader.findViewById(R.id.nav_bar_layout_bookmarks).performClick();
		// In TalkBack mode the bookmarks button starts AccessibleDialogView instead of showing a
		// plain dialog.
		Intent choice = shadowOf(app).getNextStartedActivity();
		assertEquals(AccessibleDialogView.class.getName(), choice.getComponent().getClassName());
		// Robolectric does not launch started activities, so the dialog is built from the recorded
		// intent.
		AccessibleDialogView dialog = Robolectric.buildActivity(AccessibleDialogView.class, choice).setup().get();
		// The dialog has its own speech manager, which must get SUCCESS before it says its help.
		shadowOf(dialog.speechManager.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Html.fromHtml(app.getString(R.string.accessible_dialog_view_msg_4_1)).toString(),
				shadowOf(dialog.speechManager.mTts).getLastSpokenText());
		ListView list = dialog.findViewById(R.id.accessible_dialog_listView);
		assertEquals(3, list.getAdapter().getCount());

		// bookmarksDialog item 1: view the bookmarks
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Hands the dialog's result back to the reader as if the dialog had finished.
		shadowOf(reader).receiveResult(choice, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		idle();
		assertEquals(BookMarksView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accessibleMenuReturnsTheChosenEntry() {
		// Started with no extras, the menu lists R.array.menuItemsEubReader; row 2 is returned
		// under "menuItemValue" and the activity finishes.
		AccessibleMenu menu = Robolectric.buildActivity(AccessibleMenu.class).setup().get();
		ListView list = menu.findViewById(R.id.listView);
		list.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertEquals(app.getResources().getStringArray(R.array.menuItemsEubReader)[2],
				shadowOf(menu).getResultIntent().getStringExtra("menuItemValue"));
		assertTrue(menu.isFinishing());
	}

	// ---- the reader and its page ----

	/** The book opened and its engine ready before the first page shows (its help, in TalkBack mode). */
	private EpubReader openStory() throws Exception {
		// Order matters: engine init, page shown, book ready, and only then the page script's
		// events.
		EpubReader reader = books.open(books.epub2("story.epub"), "A Small Story");
		initTts();
		books.waitForPage(reader, "OEBPS/ch1.html");
		waitFor(() -> reader.mWebView.epubBook.isReady);
		playPage(reader);
		return reader;
	}

	/**
	 * What the page script does once it is in the chapter: its size (50 px high), then its init. The
	 * web view gets the size a page gives it on a device.
	 */
	private static void playPage(EpubReader reader) {
		// A 320×400 layout gives the view a height of 400, which the page-turn check compares
		// scrollY against.
		reader.mWebView.layout(0, 0, 320, 400);
		reader.mWebView.jsInterface.chapterLoaded();
		// The page height of 50 px decides which items count as lying on the next page.
		reader.mWebView.jsInterface.setWindowSize(320, 50);
		reader.mWebView.jsInterface.initialised();
		idle();
	}

	private static String script(EpubReader reader) {
		// Only the most recently evaluated script is visible, so each check sees just the reader's
		// last call.
		return shadowOf(reader.mWebView).getLastEvaluatedJavascript();
	}

	/**
	 * Two taps at (50,50), each 50 ms long and 100 ms apart, well inside the platform's double-tap
	 * timeout.
	 */
	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 50, 50, 0));
		idle();
	}

	/** A key pressed on the page, which has the focus (Robolectric's web view cannot take it). */
	private static void key(EpubReader reader, int keyCode) {
		reader.mWebView.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Robolectric's web view has no content: here the page's content is ten pages long. */
	@Implements(WebView.class)
	public static class TenPageWebView extends ShadowWebView {
		@RealObject
		WebView real;

		@Implementation
		protected int computeVerticalScrollRange() {
			// With the 400 px height from playPage, the range is 4000 px.
			return 10 * real.getHeight();
		}
	}

	// ---- speech ----

	private static ShadowTextToSpeech tts() {
		// The speech manager is static on EpubReader, so this shadow is the engine of whichever
		// reader is open.
		return shadowOf(EpubReader.speechManager.mTts);
	}

	/** The engine answers the reader's SpeechManager (started in onStart). */
	private static void initTts() {
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
	}

	/** TalkBack is running when the reader starts. */
	private void talkBack() {
		// ActivityManager reports this service component as running, which is how the reader finds
		// TalkBack on.
		ActivityManager.RunningServiceInfo talkBack = new ActivityManager.RunningServiceInfo();
		talkBack.service = new ComponentName("com.google.android.marvin.talkback",
				"com.google.android.marvin.talkback.TalkBackService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(talkBack));
	}

	private static List<String> tail(int n) {
		List<String> spoken = spoken();
		// Returns the last n utterances; with fewer than n spoken, subList throws
		// IndexOutOfBoundsException.
		return spoken.subList(spoken.size() - n, spoken.size());
	}

	private static List<String> spoken() {
		return tts().getSpokenTextList();
	}

	private static void confirmVoice() {
		// Assumes the newest dialog is the voice check; its neutral button is the Confirm that
		// reads on.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}
}
