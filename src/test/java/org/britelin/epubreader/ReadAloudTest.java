package org.britelin.epubreader;

import static org.britelin.epubreader.EpubReaderTest.idle;
import static org.britelin.epubreader.EpubReaderTest.page;
import static org.britelin.epubreader.EpubReaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Job 9 (read aloud, media overlays), job 16 (TalkBack mode) and AccessibleMenu (job 17), in EpubReader
 * started as the chooser starts it. The test plays the page script's part: it answers the scripts the
 * reader runs with the queue the script builds from the chapter (see the Chromium try in the report).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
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
		Utils.talkbackServiceRunning = false;
	}

	@Test
	@Config(shadows = TenPageWebView.class)
	public void readingSpeaksThePageInOrderTurnsPagesGoesOnToTheNextChapterAndBack() throws Exception {
		EpubReader reader = openStory();
		initTts();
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
		assertEquals("The first chapter.", last(spoken()));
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
		assertEquals("Two", last(spoken()));

		// left goes back to the item before, says it and stops there
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("IDEAL_SCRIPTS_SpeakNext(0,false);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"The second chapter.\",\"top\":40}]", null);
		key(reader, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("IDEAL_SCRIPTS_SpeakPrevious(0,false);", script(reader));
		reader.mWebView.jsInterface.speak("[{\"text\":\"Two\",\"top\":8}]", null);
		idle();
		assertEquals(Arrays.asList("One", "One", "The first chapter.", "Two", "The second chapter.", "Two"), spoken());
		assertEquals("IDEAL_SCRIPTS_SpeakPrevious(0,false);", script(reader));
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	// ---- the reader and its page ----

	private EpubReader openStory() throws Exception {
		EpubReader reader = books.open(books.epub2("story.epub"), "A Small Story");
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
		reader.mWebView.layout(0, 0, 320, 400);
		reader.mWebView.jsInterface.chapterLoaded();
		reader.mWebView.jsInterface.setWindowSize(320, 50);
		reader.mWebView.jsInterface.initialised();
		idle();
	}

	private static String script(EpubReader reader) {
		return shadowOf(reader.mWebView).getLastEvaluatedJavascript();
	}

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
			return 10 * real.getHeight();
		}
	}

	// ---- speech ----

	private static ShadowTextToSpeech tts() {
		return shadowOf(EpubReader.speechManager.mTts);
	}

	/** The engine answers the reader's SpeechManager (started in onStart). */
	private static void initTts() {
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
	}

	private static List<String> spoken() {
		return tts().getSpokenTextList();
	}

	private static void confirmVoice() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}
}
