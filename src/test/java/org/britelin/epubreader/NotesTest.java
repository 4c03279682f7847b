/*
 * Drives the reader's notes features under Robolectric: a long-press selection, its quick-action
 * popup, the comment box and the notes list activity. The web view runs no script, so each test
 * plays the page's part by calling the bridge methods on jsInterface with the answers a page would
 * send. It then checks three things: the scripts the reader evaluated, the rows in the highlight
 * table, and the chapter file on disk. Setup uses EpubReaderTest to build and open a one-chapter
 * book, and ScriptLog records every script so whole sequences can be asserted. The list's result
 * must go back to the reader with the same intent that started the list, which is why
 * openNotesList, notesList and opened are used together.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.britelin.epubreader.EpubReaderTest.OPF_NS;
import static org.britelin.epubreader.EpubReaderTest.container;
import static org.britelin.epubreader.EpubReaderTest.idle;
import static org.britelin.epubreader.EpubReaderTest.page;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 8 (notes) in EpubReader: a long-pressed word, its quick-action popup, comments and the notes
 * list. Robolectric's web view runs no script: the tests answer for the page through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotesTest.ScriptLog.class)
public class NotesTest {
	/** Keeps every script the reader runs in the page, not only the last. */
	@Implements(WebView.class)
	public static class ScriptLog extends ShadowWebView {
		/**
		 * Static, so one list is shared by every WebView and every test. setUp clears it, and
		 * tests clear it again just before an action whose exact script sequence they assert.
		 */
		static final List<String> scripts = new ArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Also runs the ShadowWebView implementation, so getLastEvaluatedJavascript, which
			// lastScript uses, still reports the newest script.
			super.evaluateJavascript(script, callback);
		}
	}

	/**
	 * Used only for its setup, teardown and book-building helpers; setUp and tearDown here
	 * delegate to it.
	 */
	private final EpubReaderTest reading = new EpubReaderTest();
	private Application app;
	private EpubReader reader;
	/**
	 * Path of the unpacked chapter file, set by openStory. Note rows store it as their file name,
	 * and read() checks the file's saved contents.
	 */
	private String chapter;

	@Before
	public void setUp() throws Exception {
		reading.setUp();
		app = RuntimeEnvironment.getApplication();
		// Cleared before openStory, so the log also holds the scripts run while the book opens.
		ScriptLog.scripts.clear();
		reader = openStory();
	}

	@After
	public void tearDown() {
		reading.tearDown();
	}

	@Test
	public void aLongPressedWordGetsTheQuickActionsThatCopyShareAndLookItUp() throws Exception {
		ViewGroup items = select(7, "lantern");
		// The reader clears any earlier highlight before marking word 7, the id given in select's
		// spanSelected answer.
		assertEquals("IDEAL_INTERFACE_ClearHighlight(true);IDEAL_INTERFACE_HighLightIDs(7);", lastScript());
		assertEquals(View.VISIBLE, MyWebView.aboveArrow.getVisibility());
		// The clicks below depend on this order: index 0 is copy, 1 comment, 2 look up and 3
		// share.
		int[] labels = { R.string.quickaction_label_copy, R.string.quickaction_label_comment, R.string.quickaction_label_lookup,
				R.string.quickaction_label_share, R.string.quickaction_label_spell, R.string.quickaction_label_speak };
		assertEquals(labels.length, items.getChildCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(app.getString(labels[i]), ((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());

		items.getChildAt(0).performClick();
		idle();
		// Copy closes the popup and hides the selection pin, in addition to filling the clipboard.
		assertFalse(popup().isShowing());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lantern", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(View.GONE, MyWebView.aboveArrow.getVisibility());

		select(7, "lantern").getChildAt(3).performClick();
		// Share goes through a chooser wrapping an ACTION_SEND intent that carries the word as its
		// text.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("lantern", share.getStringExtra(Intent.EXTRA_TEXT));

		select(7, "lantern").getChildAt(2).performClick();
		AlertDialog lookUp = ShadowAlertDialog.getLatestAlertDialog();
		ListView searches = lookUp.getListView();
		// Look up offers two searches; picking item 0 starts a view intent whose query parameter q
		// is the word.
		assertEquals(2, searches.getCount());
		assertEquals("Web search", searches.getItemAtPosition(0));
		assertEquals("Dictionary", searches.getItemAtPosition(1));
		shadowOf(lookUp).clickOnItem(0);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.google.com/search?q=lantern", web.getDataString());
	}

	@Test
	public void aCommentIsSavedThenListedOpenedEditedAndDeleted() throws Exception {
		EditText box = reader.findViewById(R.id.viewnotespopup_comment);
		select(7, "lantern").getChildAt(1).performClick();
		assertEquals(View.VISIBLE, EpubReader.commentsPopupView.getVisibility());
		box.setText("A bright light");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		assertEquals(View.GONE, EpubReader.commentsPopupView.getVisibility());
		// The ids key is a CSV with a comma on both ends, so word 7 alone is ",7,". note() returns
		// description|text|file.
		assertEquals("A bright light|lantern|" + chapter, note(",7,"));
		// Uses contains rather than lastScript because other scripts may follow the mark-and-save.
		assertTrue(ScriptLog.scripts.contains("IDEAL_INTERFACE_MarkIDs(',7,');IDEAL_INTERFACE_SavePage();"));
		// the page sends itself back with the mark, and its file keeps it
		String marked = "<!DOCTYPE html>\n<html><body><p>A <span class=\"ideal_w ideal_note\" data-w=\"7\" id=\"ideal_note_7\" data-note=\",7,\">lantern</span>.</p></body></html>";
		// Plays the page answering SavePage; the reader writes the HTML it receives into the
		// chapter file unchanged.
		reader.mWebView.jsInterface.savePage(marked);
		assertEquals(marked, read(chapter));

		// a comment left empty is kept as a plain highlight
		select(2, "small").getChildAt(1).performClick();
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		// A comment closed empty is stored with the description HighLight.
		assertEquals("HighLight|small|" + chapter, note(",2,"));

		// the notes list shows both; picking the first opens its place
		Intent listIntent = openNotesList(0);
		HighlightedTextView list = Robolectric.buildActivity(HighlightedTextView.class, listIntent).setup().get();
		ListView rows = list.findViewById(R.id.listView);
		assertEquals(2, rows.getCount());
		assertEquals("A bright light", rowLabel(rows, 0));
		// A commented note shows its comment as its label; a plain highlight shows HighLight_ plus
		// its row position, 1 here because it is the second row.
		assertEquals("HighLight_1", rowLabel(rows, 1));
		shadowOf(rows).performItemClick(0);
		// Delivers the list's result together with the intent that started it, as a
		// startActivityForResult caller would receive it.
		shadowOf(reader).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle();
		// Opening a note moves the page to the element named ideal_note_ followed by the note's
		// word id.
		assertEquals("IDEAL_INTERFACE_SetCurrentElement(\"ideal_note_7\");", lastScript());

		// a tap on the note in the page shows it, and the box's new text replaces it
		reader.mWebView.jsInterface.noteTouched(",7,", null, null, null);
		idle();
		assertEquals("A bright light", box.getText().toString());
		box.setText("A dim light");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		// The edit updates the row keyed by ",7," rather than adding a second row.
		assertEquals("A dim light|lantern|" + chapter, note(",7,"));

		// Delete in the list: gone from the notes and unmarked in the page, which saves itself
		listIntent = openNotesList(1);
		list = Robolectric.buildActivity(HighlightedTextView.class, listIntent).setup().get();
		rows = list.findViewById(R.id.listView);
		((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBox1)).performClick();
		list.findViewById(R.id.delete_button).performClick();
		// Cleared so the next assertion sees only the scripts the delete result runs.
		ScriptLog.scripts.clear();
		shadowOf(reader).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle();
		// The reader unmarks first and then saves; ClearMarkedIDs gets the ids without the
		// surrounding commas.
		assertEquals("[IDEAL_INTERFACE_ClearMarkedIDs(7);, IDEAL_INTERFACE_SavePage();]", ScriptLog.scripts.toString());
		assertEquals(null, note(",7,"));
		String unmarked = "<!DOCTYPE html>\n<html><body><p>A lantern.</p></body></html>";
		reader.mWebView.jsInterface.savePage(unmarked);
		assertEquals(unmarked, read(chapter));
		rows = Robolectric.buildActivity(HighlightedTextView.class, openNotesList(0)).setup().get().findViewById(R.id.listView);
		assertEquals(1, rows.getCount());
		// The label follows the row position, so the remaining highlight moves from HighLight_1 to
		// HighLight_0.
		assertEquals("HighLight_0", rowLabel(rows, 0));
	}

	@Test
	public void theNotesListSearchesTheNotesTextAndOpensDeletesAndKeysToTheRowsItShows() throws Exception {
		EditText box = reader.findViewById(R.id.viewnotespopup_comment);
		select(7, "lantern").getChildAt(1).performClick();
		box.setText("Lamp");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		select(2, "small").getChildAt(1).performClick();
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();

		// a text longer than a label is still found in the note's text
		HighlightedTextView list = notesList(0);
		ListView rows = list.findViewById(R.id.listView);
		EditText search = list.findViewById(R.id.searchEditBox);
		// The search matches the note's text: "lantern" finds the note labelled Lamp.
		search.setText("lantern");
		assertEquals(1, rows.getCount());
		assertEquals("Lamp", rowLabel(rows, 0));
		// the row shown is the note opened
		search.setText("small");
		// With "small" searched, position 0 is the filtered row for word 2, not the first row of
		// the full list.
		shadowOf(rows).performItemClick(0);
		assertEquals("IDEAL_INTERFACE_SetCurrentElement(\"ideal_note_2\");", opened(list));

		// a fresh list: up from the first row goes to the last
		HighlightedTextView.currentSelect = -1;
		list = notesList(0);
		rows = list.findViewById(R.id.listView);
		// With two rows and none selected, up wraps to the last row (word 2), and right opens it.
		key(rows, KeyEvent.KEYCODE_DPAD_UP);
		key(rows, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("IDEAL_INTERFACE_SetCurrentElement(\"ideal_note_2\");", opened(list));
		// the second row, then a search leaving one: right opens that one
		list = notesList(0);
		rows = list.findViewById(R.id.listView);
		// Down selects the second row. The search then leaves only note 7, and right opens that
		// shown row, not the index selected before the search.
		key(rows, KeyEvent.KEYCODE_DPAD_DOWN);
		((EditText) list.findViewById(R.id.searchEditBox)).setText("lantern");
		key(rows, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("IDEAL_INTERFACE_SetCurrentElement(\"ideal_note_7\");", opened(list));

		// Delete after a search removes the checked row's note only
		list = notesList(1);
		rows = list.findViewById(R.id.listView);
		((EditText) list.findViewById(R.id.searchEditBox)).setText("small");
		((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBox1)).performClick();
		list.findViewById(R.id.delete_button).performClick();
		ScriptLog.scripts.clear();
		// Its returned script is ignored; only the logged sequence is checked.
		opened(list);
		assertEquals("[IDEAL_INTERFACE_ClearMarkedIDs(2);, IDEAL_INTERFACE_SavePage();]", ScriptLog.scripts.toString());
		assertEquals(null, note(",2,"));
		// The unchecked note is left as it was.
		assertEquals("Lamp|lantern|" + chapter, note(",7,"));
	}

	@Test
	public void deletingATappedNoteWhoseTextWasChangedRemovesItsRowAndSavesThePageUnmarked() throws Exception {
		EditText box = reader.findViewById(R.id.viewnotespopup_comment);
		select(7, "lantern").getChildAt(1).performClick();
		box.setText("A bright light");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();

		// The tap reopens the comment box for note 7 with its saved text.
		reader.mWebView.jsInterface.noteTouched(",7,", null, null, null);
		idle();
		// The box's text is changed but not saved, so the delete must still find the note by its
		// ids.
		box.setText("A dim");
		ScriptLog.scripts.clear();
		reader.findViewById(R.id.viewnotespopup_comment_delete).performClick();
		idle();
		assertEquals(null, note(",7,"));
		// get(0) is the first script after the clear; unmark and save are sent as a single script
		// here.
		assertEquals("IDEAL_INTERFACE_ClearMarkedIDs(7);IDEAL_INTERFACE_SavePage();", ScriptLog.scripts.get(0));
		String unmarked = "<!DOCTYPE html>\n<html><body><p>A lantern.</p></body></html>";
		reader.mWebView.jsInterface.savePage(unmarked);
		assertEquals(unmarked, read(chapter));
	}

	@Test
	public void theLowerPinDraggedOrSelectModesRightKeyTakesTheSelectionOverTheNextWords() throws Exception {
		EditText box = reader.findViewById(R.id.viewnotespopup_comment);
		// a long press on "small", then the lower pin dragged onto "and", two words on
		select(1, "small");
		// The pin's margins give its place in the web view; a touch 2 px inside its top-left
		// corner grabs it.
		ViewGroup.MarginLayoutParams pin = (ViewGroup.MarginLayoutParams) MyWebView.belowArrow.getLayoutParams();
		touch(MotionEvent.ACTION_DOWN, pin.leftMargin + 2, pin.topMargin + 2);
		touch(MotionEvent.ACTION_MOVE, 200, 45);
		// While dragging, the reader asks the page to select from word 1, passing -1 for the end
		// id and a point instead of a word.
		assertEquals("IDEAL_SCRIPTS_SelectTo(1,-1,62,11);", lastScript());
		// The page answers that the selection now ends at word 3, "and", with the whole text
		// "small room and"; the four numbers are the answer's coordinates.
		reader.mWebView.jsInterface.selectionMoved("{\"id\":3,\"tx\":\"and\",\"text\":\"small room and\"}", 30, 50, 150, 180);
		touch(MotionEvent.ACTION_UP, 200, 45);
		// After the drop the pin is centred on the last reported number: leftMargin = 180 minus
		// half the pin's measured width.
		assertEquals(180 - MyWebView.belowArrow.getMeasuredWidth() / 2, pin.leftMargin);
		((ViewGroup) popup().getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
		box.setText("Three words");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		// The note covers ids 1, 2 and 3 and stores the whole selected text.
		assertEquals("Three words|small room and|" + chapter, note(",1,2,3,"));

		// select mode: the first word stays, each right key takes the end a word on and says it
		shadowOf(EpubReader.speechManager.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		reader.findViewById(R.id.nav_bar_layout_selection_mode).performClick();
		idle();
		// Entering select mode asks the page for the span at -1,-1.
		assertEquals("IDEAL_SCRIPTS_GetSpanAt(-1,-1,false);", lastScript());
		// The answer fixes word 2, "room", as the start that stays.
		reader.mWebView.jsInterface.spanSelected("{\"id\":2,\"tx\":\"room\"}", false, 30, 50, 40, 90);
		idle();
		// Each step gives the new end id, the word expected to be spoken and the whole selection
		// text.
		String[][] steps = { { "3", "and", "room and" }, { "4", "a", "room and a" } };
		for (String[] step : steps) {
			reader.mWebView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			assertEquals("IDEAL_SCRIPTS_SelectTo(2," + step[0] + ",-1,-1);", lastScript());
			reader.mWebView.jsInterface.selectionMoved("{\"id\":" + step[0] + ",\"tx\":\"" + step[1] + "\",\"text\":\"" + step[2] + "\"}", 30, 50, 40, 90);
			idle();
			// Only the newly added word is spoken, not the whole selection.
			assertEquals(step[1], shadowOf(EpubReader.speechManager.mTts).getLastSpokenText());
		}
		// Finish selecting, then the actions list's comment
		reader.findViewById(R.id.nav_bar_layout_selection_mode).performClick();
		idle();
		// Answers that activity with index 1 of accessibleQuickActionMenu, which opens the comment
		// box.
		shadowOf(reader).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selectIndex", 1).putExtra("arrayId", R.array.accessibleQuickActionMenu));
		idle();
		box.setText("Again");
		reader.findViewById(R.id.viewnotespopup_comment_close).performClick();
		idle();
		assertEquals("Again|room and a|" + chapter, note(",2,3,4,"));
	}

	/**
	 * Sends a single-pointer event with both down time and event time set to now, then runs
	 * pending main-looper work.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		reader.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	// ---- the reader, and the page's answers ----

	/** A small EPUB made here, opened as the book chooser opens it, its page script in. */
	private EpubReader openStory() throws Exception {
		// Built with EpubReaderTest's zip helper from pairs of entry name and contents.
		File book = reading.zip("lamp.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OEBPS/content.opf"),
				"OEBPS/content.opf", "<package " + OPF_NS + " version=\"2.0\" unique-identifier=\"id\">\n<metadata>\n"
						+ "<dc:title>The Lamp</dc:title>\n<dc:identifier id=\"id\">lamp-1</dc:identifier>\n</metadata>\n"
						+ "<manifest>\n<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n</spine>\n</package>",
				"OEBPS/ch1.xhtml", page("One", "<p id=\"p1\">A small room and a lantern by the door.</p>"));
		EpubReader reader = reading.open(book, "The Lamp");
		// The chapter path is the value waitForPage returns followed by the file name.
		chapter = reading.waitForPage(reader, "OEBPS/ch1.html") + "ch1.html";
		// the size a device's web view reports (onSizeChanged); Robolectric's measures nothing
		reader.mWebView.javaWidth = 320;
		reader.mWebView.javaHeight = 400;
		// Reports chapter loaded and then initialised, as the page would, idling after each so the
		// reader handles them in that order.
		reader.mWebView.jsInterface.chapterLoaded();
		idle();
		reader.mWebView.jsInterface.initialised();
		idle();
		return reader;
	}

	/** A long press on the page; the page answers with word id; returns the popup's items. */
	private ViewGroup select(int id, String word) {
		// Down, then one second on the main looper so the long press fires, then up with the same
		// down time.
		long down = SystemClock.uptimeMillis();
		reader.mWebView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		reader.mWebView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 40, 0));
		idle();
		// The failure message is the script actually run.
		assertTrue(lastScript(), lastScript().startsWith("IDEAL_SCRIPTS_GetSpanAt("));
		// The page's answer: JSON with the word id and text; the remaining arguments are fixed
		// values.
		reader.mWebView.jsInterface.spanSelected("{\"id\":" + id + ",\"tx\":\"" + word + "\"}", false, 30, 50, 40, 90);
		idle();
		assertTrue(popup().isShowing());
		return (ViewGroup) popup().getContentView().findViewById(R.id.tracks);
	}

	private PopupWindow popup() {
		// The popup window the app showed most recently.
		return shadowOf(app).getLatestPopupWindow();
	}

	/** The nav bar's notes button, then View (0) or Delete (1): the notes list's intent. */
	private Intent openNotesList(int item) {
		reader.findViewById(R.id.nav_bar_layout_notes).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		// The activity is not launched; callers build it from this intent themselves.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(HighlightedTextView.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Set by notesList so opened() can return the result with the intent that started the list.
	 */
	private Intent notesIntent;

	/** The notes list (0 view, 1 delete) as the reader starts it. */
	private HighlightedTextView notesList(int item) {
		notesIntent = openNotesList(item);
		return Robolectric.buildActivity(HighlightedTextView.class, notesIntent).setup().get();
	}

	/** The reader gets the list's result; the last script it then runs. */
	private String opened(HighlightedTextView list) {
		// The list finishes itself after an open or delete, and its result intent carries the
		// choice.
		assertTrue(list.isFinishing());
		shadowOf(reader).receiveResult(notesIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle();
		return lastScript();
	}

	/** A d-pad key pressed on the list, which has the focus. */
	static void key(ListView rows, int keyCode) {
		// Focus is requested first so the key event reaches the list's own key handling.
		rows.requestFocus();
		idle();
		rows.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	private static String rowLabel(ListView rows, int position) {
		// Builds a fresh view from the adapter, so the label reflects the adapter's current,
		// possibly filtered, data.
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(R.id.TextView01)).getText().toString();
	}

	/** description|text|file of the note with these ids, or null. */
	private String note(String ids) {
		// Opens and closes its own connection. The match on the CSV is exact, and the first row
		// found is returned.
		SQLiteDatabase db = new IDTagDBStorage(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT bookmark_description, highlighted_text, epub_file_name FROM highlight_info_table"
				+ " WHERE highlighted_text_ids_CSV = ?", new String[] { ids });
		String row = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) : null;
		c.close();
		db.close();
		return row;
	}

	private static String read(String file) throws Exception {
		// The \A delimiter makes next() return the whole file in one token.
		Scanner in = new Scanner(new File(file), "UTF-8").useDelimiter("\\A");
		String text = in.next();
		in.close();
		return text;
	}

	private String lastScript() {
		return shadowOf(reader.mWebView).getLastEvaluatedJavascript();
	}
}
