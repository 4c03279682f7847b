package org.britelin.epubreader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.britelin.daisy202.AudioObject;
import org.britelin.daisy202.Daisy202Utils;
import org.britelin.daisy202.SMILParObject;
import org.britelin.daisy202.SMILParser;
import org.britelin.epubreader.dictionary.WebsterParser;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reader's page: a WebView that owns the book (EpubBook), loads its chapters, runs the page
 * script and turns the page's calls into the reader's handler messages.
 */
public class MyWebView extends WebView {
	/** The name under which the page script (R.raw.ideal_scripts) reaches jsInterface. */
	public static final String JS_BRIDGE = "IDEAL_ANDROID";
	/** Steps of the page-turn animation and the delay between them, in ms. */
	private static final int FLIP_STEPS = 6;
	private static final int FLIP_STEP_DELAY = 20;

	public static ImageView aboveArrow, belowArrow;
	public static Rect aboveArrowRect, belowArrowRect, commentsPopupRect;
	public static int actionDownX, actionDownY;
	public static int oldSize = 20;
	public static String loaderScript;
	public static boolean animatePageTurn = false;

	public EpubBook epubBook;
	public boolean readyToLoad = false;
	public boolean initialised = false;
	public boolean pageLoaded = false;
	public boolean write_page = false;
	public String savedCommentForID;
	public String commentTouchedIDSiblings;
	public String commentElementId, commentTouchedElementId;
	public String currentElementID;
	public String currentlyDisplayedURL;
	public String urlToLoad;
	public String nextFileHash, bookmarkedSMILId;
	public int bookmarkedAudioElapsedTime;
	public String storedMsg;
	public int storedSpeechManagerFSMState, storedMasterFSMState;
	public int startSelectionSpanIndex = -1, endSelectionSpanIndex = -1;
	public int javaWidth, javaHeight;
	public int jsWidth, jsHeight;
	public Span selectedSpan, currentTouchedSpan;
	public JSInterface jsInterface = new JSInterface();

	private Context context;
	private Activity activity;
	private Handler handler;
	/** The page script is in the current page: scripts run at once; until then they wait in scriptQueue. */
	private boolean pageReady = false;
	private Vector<String> scriptQueue = new Vector<String>();
	/** The chapter was opened by turning back from the next one, so it opens at its last page. */
	private boolean scrollToEndOnInit = false;
	private boolean firstPageShown = false;
	private int flipTarget, flipStep;

	public MyWebView(Context context, Activity activity, Handler handler, String epubFile, boolean drmProtected,
			String drmKey, int bookFormat, String daisyDecryptionKeyFile) {
		// The WebView is built on the activity; context is kept apart for resources, services and
		// the database.
		super(activity);
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		setWebViewClient(new PageClient());
		addJavascriptInterface(jsInterface, JS_BRIDGE);
		// The page script is read once and shared by every view. If reading fails it stays null
		// and the next view tries again.
		if (EpubReader.javaScript == null) {
			try {
				EpubReader.javaScript = EpubReader.getRawString(context.getResources(), R.raw.ideal_scripts);
			} catch (Exception e) {
				Log.w(e);
			}
		}

		epubBook = new EpubBook(handler, context, bookFormat, daisyDecryptionKeyFile);
		epubBook.fname = epubFile;
		epubBook.drmProtected = drmProtected;
		epubBook.drmKey = drmKey;
		// The loading dialog is requested before the book thread starts.
		handler.sendEmptyMessage(EpubReader.WHAT_SHOW_LOADING_BOOK_DIALOG);
		epubBook.start();
	}

	/**
	 * The first page to finish is the blank placeholder EpubReader loads: EpubBook waits for it
	 * before it sends the first chapter. Every later page is a chapter: the page script goes in
	 * (WHAT_RUN_LOADER_SCRIPT), then the scripts that waited for it.
	 */
	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (!readyToLoad) {
				readyToLoad = true;
				epubBook.webViewReady = true;
				return;
			}
			// Set before the messages go out, so scripts run from here on go straight into the
			// page.
			pageReady = true;
			loaderScript = EpubReader.javaScript;
			// The handler delivers these in the order sent: first the page script, then the
			// scripts queued for it.
			handler.sendEmptyMessage(EpubReader.WHAT_RUN_LOADER_SCRIPT);
			handler.sendEmptyMessage(EpubReader.WHAT_EXECUTE_SCRIPT);
			// The first chapter shown closes the progress dialog; every later one reports
			// WHAT_JS_FINISHED instead.
			handler.sendEmptyMessage(firstPageShown ? EpubReader.WHAT_JS_FINISHED
					: EpubReader.WHAT_DISMISS_PROGRESS_DIALOG);
			firstPageShown = true;
		}
	}

	/**
	 * The page script's calls into Java. They arrive on the bridge's own thread, so each one only
	 * hands a message to the reader's handler.
	 */
	public class JSInterface {
		// ---- opening and reading ----

		/** The page script is in the page: the reader initialises it (style, place). */
		@JavascriptInterface
		public void chapterLoaded() {
			handler.sendEmptyMessage(EpubReader.WHAT_START_INITIALISATION);
		}

		/** The page script's init is done; a chapter reached by turning back shows its last page. */
		@JavascriptInterface
		public void initialised() {
			initialised = true;
			pageLoaded = true;
			EpubReader.longPressValid = true;
			if (scrollToEndOnInit) {
				// Cleared at once, so only the init that follows a backward turn scrolls to the
				// end.
				scrollToEndOnInit = false;
				handler.sendEmptyMessage(EpubReader.WHAT_SCROLL_TO_END);
			}
			if (Utils.vocabularyAssistInstalled)
				handler.sendEmptyMessage(EpubReader.WHAT_VOCABULARY_FETCH_LONGWORDS);
			// reading aloud went past the last chapter's end: it goes on here
			if (continueReading) {
				continueReading = false;
				handler.sendEmptyMessage(EpubReader.WHAT_ACCESSIBLE_MODE_START_READING);
			}
		}

		/** A script that EpubReader waits for (reflow after rotation or new text settings) is done. */
		@JavascriptInterface
		public void jsFinished() {
			EpubReader.longPressValid = true;
			handler.sendEmptyMessage(EpubReader.WHAT_JS_FINISHED);
		}

		/** The page's size in its own (CSS) pixels. */
		@JavascriptInterface
		public void setWindowSize(int width, int height) {
			jsWidth = width;
			jsHeight = height;
			handler.sendEmptyMessage(EpubReader.WHAT_WINDOW_RESIZED);
		}

		/** The element now at the top of the page: the place the book reopens at. */
		@JavascriptInterface
		public void currentElement(String id) {
			Message msg = handler.obtainMessage(EpubReader.WHAT_INSERT_LASTREAD_BOOKMARK_INFO);
			Bundle params = new Bundle();
			params.putString("id", id);
			msg.setData(params);
			handler.sendMessage(msg);
		}

		/** A tapped link, as the page resolved it (file://…#id). */
		@JavascriptInterface
		public void loadLink(String href, String title) {
			urlToLoad = href;
			Message msg = handler.obtainMessage(EpubReader.WHAT_LOAD_TARGET, EpubBook.BASEDIR_NONE, 0);
			Bundle params = new Bundle();
			params.putString("title", title);
			msg.setData(params);
			handler.sendMessage(msg);
		}

		/** A tapped image: ImageViewer shows it on its own. */
		@JavascriptInterface
		public void showImage(String src, String alt) {
			Message msg = handler.obtainMessage(EpubReader.WHAT_SHOW_IMAGE);
			Bundle params = new Bundle();
			params.putString(ImageViewer.SRC, src);
			params.putString(ImageViewer.ALT, alt);
			msg.setData(params);
			handler.sendMessage(msg);
		}

		/** A tapped video, with its size on the page. */
		@JavascriptInterface
		public void playVideo(final String src, final int width, final int height) {
			handler.post(new Runnable() {
				public void run() {
					startVideo(src, width, height);
				}
			});
		}

		// ---- bookmarks ----

		/** The place a new bookmark keeps (runScript(1, null)): the current element and its text. */
		@JavascriptInterface
		public void bookmarkPlace(final String id, final String text) {
			handler.post(new Runnable() {
				public void run() {
					bookmarkElementId = id;
					bookmarkElementText = text;
				}
			});
		}

		// ---- vocabulary assist ----

		/** The page's long words (IDEAL_SCRIPTS_GetLongWordsList), a JSON array of {id, word}. */
		@JavascriptInterface
		public void longWords(String json) {
			lookUpWords(json);
		}

		// ---- selection and notes ----

		/**
		 * The word runScript(3, …) found (json {id, tx}, its box in page pixels), or json null for
		 * none: it becomes the selection, start and end of it.
		 */
		@JavascriptInterface
		public void spanSelected(String json, boolean highlighted, int top, int bottom, int left, int right) {
			try {
				// A null or malformed json throws here and ends the long press.
				selectedSpan = span(json, highlighted, top, bottom, left, right);
			} catch (Exception e) {
				// nothing to select: the long press is over
				EpubReader.resetMasterFSMState();
				return;
			}
			// A new selection is one word: both ends, the anchor and the free end all sit on it.
			startSelectionSpanIndex = endSelectionSpanIndex = selectionAnchor = selectionFree = selectedSpan.id;
			selectedText = selectedSpan.text;
			handler.sendEmptyMessage(EpubReader.WHAT_AFTER_LONG_PRESSED);
		}

		/**
		 * The selection's free end moved (IDEAL_SCRIPTS_SelectTo): json {id, tx, text} is the word
		 * it is now on, with its box in page pixels, and the text of the whole selection.
		 */
		@JavascriptInterface
		public void selectionMoved(String json, int top, int bottom, int left, int right) {
			try {
				final Span end = span(json, false, top, bottom, left, right);
				final String text = new JSONObject(json).getString("text");
				// The selection state is changed on the handler's thread, not the bridge's.
				handler.post(new Runnable() {
					public void run() {
						moveSelection(end, text);
					}
				});
			} catch (Exception e) {
				Log.w(e);
			}
		}

		/** A word the page reported, its box scaled from page pixels to the view's. */
		private Span span(String json, boolean highlighted, int top, int bottom, int left, int right) throws Exception {
			// Example: javaWidth 1080 and jsWidth 360 give scale 3, so top 100 becomes 300. Until
			// the page reports its width (0), the scale is 1.
			float scale = jsWidth > 0 ? (float) javaWidth / jsWidth : 1;
			return new Span(new JSONObject(json), highlighted, Math.round(top * scale),
					Math.round(bottom * scale), Math.round(left * scale), Math.round(right * scale));
		}

		/**
		 * A tapped note: ids is its key (",a,b,c,"); a note kept on an element of the page has
		 * no key but that element's id, the tapped element's and its text.
		 */
		@JavascriptInterface
		public void noteTouched(String ids, String elementId, String touchedElementId, String comment) {
			commentTouchedIDSiblings = ids;
			commentElementId = elementId;
			commentTouchedElementId = touchedElementId;
			savedCommentForID = comment;
			// Clearing the indices makes getHighlightedText return null while a note, not a
			// selection, is touched.
			startSelectionSpanIndex = endSelectionSpanIndex = -1;
			handler.sendEmptyMessage(Utils.talkbackServiceRunning ? EpubReader.WHAT_SHOW_COMMENT_NAVBAR
					: EpubReader.WHAT_SHOW_NOTES);
		}

		/**
		 * The page as its file keeps it (IDEAL_INTERFACE_SavePage): written over the chapter's file
		 * when its notes changed (write_page). A decrypted page is never written out.
		 */
		@JavascriptInterface
		public void savePage(String html) {
			// write_page covers one save only; it is cleared before the write, so a failed write
			// is not retried.
			if (!write_page || epubBook.decryptionKey != null)
				return;
			write_page = false;
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(epubBook.getCurrentHtmlFile()), "UTF-8");
				out.write(html);
				out.close();
			} catch (Exception e) {
				Log.w(e);
			}
		}

		// ---- read aloud ----

		/**
		 * A speech queue from the page script (JSON [{text, top, epubType}], top on the page shown),
		 * spoken from its first item, msgToInsert after it. A voice not yet tried gets the
		 * voice-test dialog first; its confirm button speaks the stored queue.
		 */
		@JavascriptInterface
		public void speak(String msg, String msgToInsert) {
			SpeechManager speech = EpubReader.speechManager;
			// The queue is reset before parsing: a bad json leaves it empty and nothing is said.
			speech.reset();
			try {
				speech.speechQueue = new JSONArray(msg);
			} catch (Exception e) {
				Log.w(e);
				return;
			}
			// The voice test is offered only once TTS is inited; the stored msg and states let its
			// confirm button resume.
			if (speech.inited && speech.voiceManuallyChecked == SpeechManager.VOICE_NOT_CHECKED) {
				storedMsg = msg;
				storedSpeechManagerFSMState = speech.fsmState;
				storedMasterFSMState = EpubReader.masterFSMState;
				handler.sendEmptyMessage(EpubReader.WHAT_SHOW_VOICE_TESTING_MESSAGE);
				return;
			}
			speech.speakNextInQueue(jsHeight, msgToInsert);
		}

		/** Reading aloud went past the chapter's last text: the next chapter goes on. */
		@JavascriptInterface
		public void chapterEnd() {
			handler.post(new Runnable() {
				public void run() {
					readOn();
				}
			});
		}

		/** The letters are spelled: the whole text once more ends the spelling. */
		@JavascriptInterface
		public void spellingDone(String text) {
			EpubReader.speechManager.speakNoDisplay(text);
		}
	}

	// ---- scripts ----

	/** Runs a script in the page, or keeps it until the page script is in the page. */
	public void runScript(String js) {
		if (js == null)
			return;
		// Queued scripts keep their order and run in executeQueuedScript.
		if (pageReady)
			evaluate(js);
		else
			scriptQueue.add(js);
	}

	/** The page script's numbered entry points, called with args as their argument list. */
	public void runScript(int code, String args) {
		String function = null;
		switch (code) {
		case 1: // a bookmark is being added: the page reports its place (JSInterface.bookmarkPlace)
			function = "IDEAL_SCRIPTS_BookmarkPlace";
			break;
		case 2: // a page turn is over: the page reports its current element
			function = "IDEAL_SCRIPTS_AfterScroll";
			break;
		case 3: // select: the word at x%,y% of the window ("-1,-1": the current element's first), talkback
			function = "IDEAL_SCRIPTS_GetSpanAt";
			break;
		case 5: // read aloud: the next part, after the item spoken last (JSInterface.speak)
			function = "IDEAL_SCRIPTS_SpeakNext";
			// The index spoken last goes first. Example: nowSpeaking 4 and args "true" run
			// IDEAL_SCRIPTS_SpeakNext(4,true);.
			args = EpubReader.speechManager.nowSpeaking + "," + args;
			break;
		case 6: // read aloud: the item before the one spoken last
			function = "IDEAL_SCRIPTS_SpeakPrevious";
			args = EpubReader.speechManager.nowSpeaking + "," + args;
			break;
		case 9: // a new chapter: granularity, place (hash), book dirs, MathML, video poster
			function = "IDEAL_SCRIPTS_Init";
			break;
		}
		// Codes not listed above, such as 4, are logged and dropped.
		if (function == null) {
			Log.d("runScript: no page script " + code);
			return;
		}
		// A null args runs the function with no arguments, for example
		// IDEAL_SCRIPTS_BookmarkPlace();.
		runScript(function + "(" + (args == null ? "" : args) + ");");
	}

	public void executeQueuedScript() {
		// Drains in order; anything left waits for the next page to be ready.
		while (pageReady && !scriptQueue.isEmpty())
			evaluate(scriptQueue.remove(0));
	}

	/** Web views before KitKat run scripts only as javascript: URLs. */
	private void evaluate(String js) {
		// evaluateJavascript exists from API 19 (KitKat) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			evaluateJavascript(js, null);
		else
			loadUrl("javascript:" + js);
	}

	// ---- chapters ----

	public void loadCurrentFileIntoView() {
		String file = epubBook.getCurrentHtmlFile();
		if (file == null)
			return;
		currentlyDisplayedURL = "file://" + file;
		// Cleared before the new page loads, so scripts sent meanwhile wait for it instead of
		// going to the old page.
		pageReady = false;
		if (epubBook.lastOpenedView)
			handler.sendEmptyMessage(EpubReader.WHAT_SET_LAST_OPENED_VIEW);
		// The last-read row is rewritten each time a file is loaded, with the place it opens at.
		insertLastReadBookMarkInfo(epubBook.currentDisplayedHash);
		// the text of a protected DAISY book that its key opened is encrypted as well
		if (epubBook.daisyMetaObject != null && epubBook.daisyMetaObject.protectedDaisyBook
				&& epubBook.decryptionKey != null)
			handler.sendEmptyMessage(EpubReader.WHAT_LOAD_DECRYPTED);
		else
			loadUrl(currentlyDisplayedURL);
	}

	public void loadDecryptedFileIntoView() {
		String data = Daisy202Utils.getDecryptedFileContents(epubBook.decryptionKey, epubBook.getCurrentHtmlFile());
		// The file's own URL is the base, so the page's relative links and images resolve from its
		// folder.
		loadDataWithBaseURL(currentlyDisplayedURL, data, "text/html", "UTF-8", null);
	}

	/** Forgets the page before another file is loaded into the view. */
	public void reset() {
		pageReady = false;
		initialised = false;
		pageLoaded = false;
		scriptQueue.clear();
		scrollTo(0, 0);
		stopOverlay();
	}

	/**
	 * Opens target at its #id. baseDir says what a relative target is relative to (EpubBook.BASEDIR_*);
	 * a DAISY target in a SMIL file opens the text its par shows.
	 */
	public void loadTarget(String target, String title, int baseDir, String smilId, int audioMs) {
		if (target == null)
			return;
		// Web links open in another app; the book view stays on its page.
		if (target.startsWith("http://") || target.startsWith("https://")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
			return;
		}
		if (target.startsWith("file://"))
			target = target.substring("file://".length());
		String hash = null;
		int index = target.indexOf('#');
		if (index > -1) {
			// The hash is split off before decoding, so an encoded '#' in the file name stays part
			// of the name.
			hash = Uri.decode(target.substring(index + 1));
			target = target.substring(0, index);
		}
		target = Uri.decode(target);
		// Example: opfBaseDir "/b/OEBPS/" and "../Text/c1.html" become "/b/Text/c1.html" after the
		// normalising below.
		if (baseDir == EpubBook.BASEDIR_OPF)
			target = epubBook.opfBaseDir + target;
		else if (baseDir == EpubBook.BASEDIR_NCX)
			target = epubBook.ncxBaseDir + target;
		// This makes the path comparable with getCurrentHtmlFile below.
		target = new File(target).toURI().normalize().getPath();
		// The .smil check ignores case.
		if (target.toLowerCase().endsWith(".smil")) {
			String textTarget = getSmilTextTarget(target, hash);
			if (textTarget == null)
				return;
			index = textTarget.indexOf('#');
			hash = index > -1 ? textTarget.substring(index + 1) : null;
			target = index > -1 ? textTarget.substring(0, index) : textTarget;
		}
		nextFileHash = hash;
		bookmarkedSMILId = smilId;
		bookmarkedAudioElapsedTime = audioMs;
		EpubReader.chapterName = title;
		// The same file is not reloaded; the page only moves to the element.
		if (target.equals(epubBook.getCurrentHtmlFile())) {
			currentElementID = hash;
			handler.sendEmptyMessage(EpubReader.WHAT_SET_CURRENT_ELEMENT);
		} else {
			epubBook.openFile(target, hash);
		}
	}

	public void loadTarget(String target, String title, int baseDir, boolean fromToc, String smilId, int audioMs) {
		loadTarget(target, title, baseDir, smilId, audioMs);
	}

	/** The text file (with #id, its .html name) shown by the par of smilFile whose par or text id is id. */
	private String getSmilTextTarget(String smilFile, String id) {
		String smilToParse = smilFile;
		try {
			// An encrypted SMIL is parsed from a decrypted temporary copy, which the finally block
			// deletes.
			if (epubBook.decryptionKey != null)
				smilToParse = Utils.writeTempDecryptedFile(smilFile,
						Daisy202Utils.getDecryptedFileContents(epubBook.decryptionKey, smilFile), context);
			SMILParser parser = new SMILParser(smilToParse, new File(smilFile).getParent(), 0);
			parser.parseSMIL();
			for (SMILParObject par : parser.smilParList) {
				// With no id, the first par that has text is taken.
				if (par.textSrc != null && (id == null || id.equals(par.parId) || id.equals(par.textID)))
					return new File(smilFile).getParent() + File.separator
							+ EpubBook.replaceSuffixWithHTML(Uri.decode(par.textSrc), true);
			}
		} catch (Exception e) {
			Log.w(e);
		} finally {
			// Only the temporary copy is deleted, never the book's SMIL file.
			if (smilToParse != null && !smilToParse.equals(smilFile))
				new File(smilToParse).delete();
		}
		return null;
	}

	/** Next or previous file of the reading order; turning back opens it at its end. */
	private void openNeighbourFile(int direction) {
		// Before the book is ready, turning past a chapter does nothing.
		if (!epubBook.isReady)
			return;
		String file = direction > 0 ? epubBook.getNextHtmlFile() : epubBook.getPrevHtmlFile();
		if (file == null) {
			// Only the forward end gets a toast; turning back at the book's start is silent.
			if (direction > 0)
				EpubReader.showToast(R.string.toast_last_page);
			return;
		}
		// Set before openFile, so initialised() for that chapter sees it.
		scrollToEndOnInit = direction < 0;
		epubBook.openFile(file, null);
	}

	/** Opens htmlFile at the note whose first word is firstSpanId (the page keeps it as "ideal_note_<id>"). */
	public void openHighlightedLocation(String htmlFile, String title, String firstSpanId) {
		loadTarget(htmlFile + "#ideal_note_" + firstSpanId, title, EpubBook.BASEDIR_NONE, null, -1);
	}

	// ---- pages ----

	/** One page on (1) or back (-1); past either end of the chapter, the next or previous chapter. */
	public void flipPage(int direction) {
		int y = getScrollY();
		// Example: height 800 and range 3000. At y 1600 (2400 < 3000) the page moves; at y 2400
		// (3200 ≥ 3000) the next file opens.
		if (direction > 0 ? y + getHeight() < getVerticalRange() : y > 0)
			pageShift(direction, animatePageTurn);
		else
			openNeighbourFile(direction);
	}

	/** Moves the page by whole pages (the view's height), within the chapter. */
	public void pageShift(int pages, boolean animate) {
		int height = getHeight();
		if (height <= 0)
			return;
		// The last page's top is a whole number of pages. Range 3000 with height 800 gives 2999 /
		// 800 = 3, so 2400. A range of exactly 2400 gives 1600.
		int lastPage = Math.max(0, (getVerticalRange() - 1) / height * height);
		flipTarget = Math.max(0, Math.min(getScrollY() + pages * height, lastPage));
		// Integer steps: 0 to 800 moves 133 px a step. A move under FLIP_STEPS px gives step 0 and
		// jumps without animating.
		flipStep = (flipTarget - getScrollY()) / FLIP_STEPS;
		if (animate && flipStep != 0) {
			handler.sendEmptyMessage(EpubReader.WHAT_SHOW_FLIP_ANIMATION);
		} else {
			scrollTo(0, flipTarget);
			handler.sendEmptyMessage(EpubReader.WHAT_FINISHED_SCROLLING);
		}
	}

	public int getVerticalRange() {
		return computeVerticalScrollRange();
	}

	public void FlipAnimationStep() {
		int y = getScrollY() + flipStep;
		// The last step lands exactly on flipTarget, even when the distance isn't a multiple of
		// flipStep.
		if (flipStep > 0 ? y < flipTarget : y > flipTarget) {
			scrollTo(0, y);
			handler.sendEmptyMessageDelayed(EpubReader.WHAT_SHOW_FLIP_ANIMATION, FLIP_STEP_DELAY);
		} else {
			scrollTo(0, flipTarget);
			handler.sendEmptyMessage(EpubReader.WHAT_FINISHED_SCROLLING);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		javaWidth = w;
		javaHeight = h;
	}

	// ---- the reading place ----

	/** The book reopened at its last-read place: a media overlay resumes from there too. */
	public void setLastOpenedView() {
		// Cleared so the saved place is taken over only once.
		epubBook.lastOpenedView = false;
		nextFileHash = epubBook.currentDisplayedHash;
		bookmarkedSMILId = epubBook.currentSmilId;
		bookmarkedAudioElapsedTime = epubBook.currentSmilAudioPlayPosition;
	}

	/** The book's one last_read_bookmark_table row, written anew so the latest is the last row. */
	public void insertLastReadBookMarkInfo(String elementId) {
		SQLiteDatabase database = null;
		try {
			database = epubBook.dbHelper.getWritableDatabase();
			// Delete then insert, so a book has one last-read row.
			database.delete(IDTagDBStorage.LAST_READ_BOOKMARK_TABLE, "epub_name = ?", new String[] { epubBook.unzipDir });
			ContentValues values = currentPlace();
			values.put(IDTagDBStorage.LAST_HASH, elementId);
			// Every format but EPUB 2/3 is stored as DAISY.
			values.put(IDTagDBStorage.FILE_TYPE, epubBook.currentBookFormat == EpubReader.BOOKFORMAT_EPUB_2_3
					? Utils.FILTER_TYPE_EPUB : Utils.FILTER_TYPE_DAISY);
			database.insert(IDTagDBStorage.LAST_READ_BOOKMARK_TABLE, null, values);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				// The empty catch also covers a database that never opened (null).
				database.close();
			} catch (Exception e) {
			}
		}
	}

	/** The columns that the last-read row and a bookmark share: this book, file, place and audio. */
	private ContentValues currentPlace() {
		ContentValues values = new ContentValues();
		values.put(IDTagDBStorage.EPUB_FOLDER_NAME, epubBook.unzipDir);
		values.put(IDTagDBStorage.SCROLL_Y, getScrollY());
		values.put(IDTagDBStorage.FONT_SIZE, oldSize);
		values.put(IDTagDBStorage.EPUB_FILE_NAME, epubBook.getCurrentHtmlFile());
		values.put(IDTagDBStorage.BOOK_TITLE, epubBook.bookTitle);
		values.put(IDTagDBStorage.SMIL_ID, epubBook.currentSmilId);
		values.put(IDTagDBStorage.AUDIO_PLAYED_TIME, epubBook.currentSmilAudioPlayPosition);
		return values;
	}

	// ---- images and video ----

	/** TalkBack users get MyMediaPlayer (full screen, fixed controls), others VideoViewDemo. */
	private void startVideo(String src, int width, int height) {
		String path = src.startsWith("file://") ? Uri.decode(src.substring("file://".length())) : src;
		// The whole path must end in one of these, ignoring case: "a.MP4" plays, "a.mp4?x" does
		// not.
		if (!path.toLowerCase().matches(".*\\.(mp4|m4v|3gp|webm)")) {
			handler.sendEmptyMessage(EpubReader.WHAT_SHOW_VIDEO_FORMAT_NOT_SUPPORTED_MESSAGE);
			return;
		}
		Intent intent = new Intent(context, Utils.talkbackServiceRunning ? MyMediaPlayer.class : VideoViewDemo.class);
		intent.putExtra("videoPath", path);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		activity.startActivity(intent);
	}

	// ---- vocabulary assist ----

	/**
	 * Looks the page's long words up one after the other (WebsterParser, which keeps them in
	 * dict_tbl); each definition found goes to the page, at the reader's level, while the page is shown.
	 */
	private void lookUpWords(final String json) {
		// The page is noted here, so the lookups stop once another file is shown.
		final String page = currentlyDisplayedURL;
		new Thread() {
			public void run() {
				IDTagDBStorage dictionary = new IDTagDBStorage(context);
				try {
					SQLiteDatabase database = dictionary.getWritableDatabase();
					JSONArray words = new JSONArray(json);
					for (int i = 0; i < words.length(); i++) {
						JSONObject word = words.getJSONObject(i);
						WebsterParser parser = new WebsterParser(word.getString("word"), word.getInt("id"),
								WebsterParser.DICT_LEARNER, database, handler);
						// run() is called directly: the lookups run one after another on this
						// thread.
						parser.run();
						// Checked after each lookup, before anything is sent to the new page.
						if (!page.equals(currentlyDisplayedURL))
							break;
						String definition = parser.toString();
						// Words with no definition are skipped, not sent.
						if (definition.length() == 0)
							continue;
						Message msg = handler.obtainMessage(EpubReader.WHAT_VOCABULARY_HIGHLIGHT_WORD);
						Bundle params = new Bundle();
						params.putInt("id", parser.qwordID);
						params.putString("def", definition);
						params.putInt("lvl", EpubReader.vocabAssistLevel);
						msg.setData(params);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.w(e);
				} finally {
					dictionary.close();
				}
			}
		}.start();
	}

	// ---- keys and touch ----

	/**
	 * BACK leaves the current mode, else closes the book; left and right turn pages; up and down go
	 * to EpubReader, which moves the focus along the nav bar.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the comment and bookmark popups take their keys in EpubReader
		if (EpubReader.masterFSMState == EpubReader.MASTER_COMMENT_POPUP
				|| EpubReader.masterFSMState == EpubReader.MASTER_ADD_BOOKMARKS_POPUP)
			return false;
		// Speech keys come first: while stepping, left and right step the speech instead of
		// selecting or turning the page.
		if (speakKey(keyCode))
			return true;
		// select mode: the selection's free end moves a word at a time, its first word stays
		if (EpubReader.keyBoardFSMState == 2 && selectedSpan != null
				&& (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
			// With no moving pin, moveSelection says the word instead of moving a pin.
			movingPin = null;
			// Example: anchor 12, free end 15 and RIGHT run IDEAL_SCRIPTS_SelectTo(12,16,-1,-1);.
			runScript("IDEAL_SCRIPTS_SelectTo(" + selectionAnchor + ","
					+ (selectionFree + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)) + ",-1,-1);");
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (EpubReader.currentNavBar == EpubReader.NAVBAR_SELECT_MODE
					|| EpubReader.masterFSMState == EpubReader.MASTER_STATE_SELECT_SILENT
					|| EpubReader.masterFSMState == EpubReader.MASTER_STATE_SELECT_SPEAKING)
				handler.sendEmptyMessage(EpubReader.WHAT_LEAVE_SELECT_MODE_NAVBAR);
			else if (EpubReader.currentNavBar == EpubReader.NAVBAR_WORDS_MODE)
				handler.sendEmptyMessage(EpubReader.WHAT_LEAVE_WORDS_MODE_NAVBAR);
			else if (EpubReader.currentNavBar == EpubReader.NAVBAR_SHOW_COMMENTS)
				handler.sendEmptyMessage(EpubReader.WHAT_LEAVE_SHOW_COMMENT_NAVBAR);
			else
				handler.sendEmptyMessage(EpubReader.WHAT_FINISH);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			flipPage(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			flipPage(1);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Returning false lets EpubReader take up and down.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Every touch goes through EpubReader's gesture detector; a sideways fling turns the page. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The down position is kept in statics for code outside this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			actionDownX = (int) event.getX();
			actionDownY = (int) event.getY();
		}
		// A pin drag takes the whole event; the gesture detector never sees it.
		if (dragPin(event))
			return true;
		EpubReader.mGestureDetector.onTouchEvent(event);
		boolean handled = super.onTouchEvent(event);
		TouchDetector touch = EpubReader.touchDetector;
		// A fling with flingRatio 1 or more turns the page, leftward (negative velocity) to the
		// next. Below 1 it is left to speakGesture.
		if (event.getAction() == MotionEvent.ACTION_UP && touch.touchAction == TouchDetector.TOUCH_FLING
				&& touch.flingRatio >= 1) {
			flipPage(touch.flingXVelocity < 0 ? 1 : -1);
			handled = true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && speakGesture(touch))
			handled = true;
		return handled;
	}

	public void close() {
		epubBook.close();
	}

	// ---- bookmarks ----

	/** The place the page reported for the bookmark being added. */
	private String bookmarkElementId, bookmarkElementText;

	/** A bookmark_table row for the place now shown, named description. */
	public void insertBookMarkInfo(String description) {
		ContentValues values = currentPlace();
		values.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, description);
		values.put(IDTagDBStorage.BOOKMARK_TEXT, bookmarkElementText);
		values.put(IDTagDBStorage.LAST_HASH, bookmarkElementId);
		insertRow(IDTagDBStorage.BOOKMARK_TABLE, values);
	}

	/** Adds a row to a table of the book's database. */
	private void insertRow(String table, ContentValues values) {
		SQLiteDatabase database = null;
		try {
			database = epubBook.dbHelper.getWritableDatabase();
			database.insert(table, null, values);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				database.close();
			} catch (Exception e) {
			}
		}
	}

	// ---- notes and selection ----

	/**
	 * A new note on the words startSpan..endSpan of this chapter: its highlight_info_table row
	 * (ids ",a,b,c,"), then its mark in the page, which the page then saves into the chapter's file.
	 * A note without text is a plain highlight, "HighLight", as the note box's save button keeps it.
	 */
	public void insertHighLightInfo(String comment, int startSpan, int endSpan) {
		// The note box's empty text is stored as "HighLight".
		if (comment.length() == 0)
			comment = "HighLight";
		StringBuilder ids = new StringBuilder(",");
		// Example: spans 4 to 6 give ",4,5,6,". This is the key that updateHighLightInfo and
		// getCommentForID match exactly.
		for (int i = startSpan; i <= endSpan; i++)
			ids.append(i).append(',');
		ContentValues values = new ContentValues();
		values.put(IDTagDBStorage.EPUB_FOLDER_NAME, epubBook.unzipDir);
		values.put(IDTagDBStorage.EPUB_FILE_NAME, epubBook.getCurrentHtmlFile());
		values.put(IDTagDBStorage.BOOK_TITLE, epubBook.bookTitle);
		values.put(IDTagDBStorage.HIGHLIGHTED_IDS_CSV, ids.toString());
		values.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, comment);
		// Null unless the range is the current selection.
		values.put(IDTagDBStorage.HIGHLIGHTED_TEXT, getHighlightedText(startSpan, endSpan, -1));
		insertRow(IDTagDBStorage.HIGHLIGHT_INFO_TABLE, values);
		// IDEAL_INTERFACE_SavePage calls back savePage, which writes the file only while
		// write_page is set.
		runScript("IDEAL_INTERFACE_MarkIDs('" + ids + "');IDEAL_INTERFACE_SavePage();");
	}

	/** A note's new text; idsCsv (",a,b,c,") is its key in this chapter. */
	public void updateHighLightInfo(String comment, String idsCsv) {
		SQLiteDatabase database = null;
		try {
			database = epubBook.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, comment);
			database.update(IDTagDBStorage.HIGHLIGHT_INFO_TABLE, values,
					"highlighted_text_ids_CSV = ? AND epub_name = ? AND epub_file_name = ?",
					new String[] { idsCsv, epubBook.unzipDir, epubBook.getCurrentHtmlFile() });
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				database.close();
			} catch (Exception e) {
			}
		}
	}

	/** The note last touched in this chapter's page (commentTouchedIDSiblings), or null. */
	public HighlightedText getCommentForID() {
		if (commentTouchedIDSiblings == null)
			return null;
		HighlightedText note = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = epubBook.dbHelper.getReadableDatabase();
			cursor = database.rawQuery("SELECT * FROM highlight_info_table WHERE highlighted_text_ids_CSV = ?"
					+ " AND epub_name = ? AND epub_file_name = ?",
					new String[] { commentTouchedIDSiblings, epubBook.unzipDir, epubBook.getCurrentHtmlFile() });
			if (cursor.moveToFirst())
				note = new HighlightedText(cursor);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
			try {
				database.close();
			} catch (Exception e) {
			}
		}
		return note;
	}

	/** The selected text: the words start..end of the selection, as the page reported them. */
	public String getHighlightedText(int start, int end, int x) {
		// x takes no part in the result.
		return start == startSelectionSpanIndex && end == endSelectionSpanIndex ? selectedText : null;
	}

	/** The selection's text; the word that stays where it is while the other end (free) moves. */
	private String selectedText;
	private int selectionAnchor, selectionFree;
	/** The pin that follows the free end (null: select mode's keys move it), and whether a touch drags it. */
	private ImageView movingPin;
	private boolean draggingPin = false;

	/**
	 * A touch that starts on a pin drags it: its end of the selection goes to the word under the
	 * finger while the other end stays; let go, the quick actions come back.
	 */
	private boolean dragPin(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A drag can start only on a visible pin, with a word selected and the reader in
			// silent select state.
			draggingPin = selectedSpan != null && EpubReader.masterFSMState == EpubReader.MASTER_STATE_SELECT_SILENT
					&& (hits(belowArrow, belowArrowRect, x, y) || hits(aboveArrow, aboveArrowRect, x, y));
			if (draggingPin) {
				// hits() tests belowArrow first, so belowArrowRect is current here.
				movingPin = belowArrowRect.contains(x, y) ? belowArrow : aboveArrow;
				// Dragging the lower pin moves the end, so the start stays as anchor, and the
				// other way round.
				selectionAnchor = movingPin == belowArrow ? startSelectionSpanIndex : endSelectionSpanIndex;
			}
		} else if (draggingPin && event.getAction() == MotionEvent.ACTION_MOVE) {
			// The finger's place is sent as a percentage of the view: x 540 of 1080 becomes 50.
			runScript("IDEAL_SCRIPTS_SelectTo(" + selectionAnchor + ",-1," + x * 100 / javaWidth + "," + y * 100 / javaHeight + ");");
		} else if (draggingPin && event.getAction() == MotionEvent.ACTION_UP) {
			draggingPin = false;
			handler.sendEmptyMessage(EpubReader.WHAT_SHOW_QUICKACTION_MENU);
			return true;
		}
		// True while dragging, so moves are consumed here.
		return draggingPin;
	}

	/** Whether x,y falls on the pin shown; box gets the pin's place in the reader's layout (its margins) and size. */
	private static boolean hits(ImageView pin, Rect box, int x, int y) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pin.getLayoutParams();
		// The box comes from the pin's margins in the reader's layout, the same margins
		// moveSelection sets.
		box.set(lp.leftMargin, lp.topMargin, lp.leftMargin + pin.getMeasuredWidth(), lp.topMargin + pin.getMeasuredHeight());
		return pin.getVisibility() == VISIBLE && box.contains(x, y);
	}

	/** The selection now runs from its anchor to the word end: the dragged pin goes to that word, or select mode says it. */
	private void moveSelection(Span end, String text) {
		if (selectedSpan == null)
			return;
		selectionFree = end.id;
		// The ends are ordered whichever way the free end went: anchor 10 and word 7 give 7 to 10.
		startSelectionSpanIndex = Math.min(selectionAnchor, end.id);
		endSelectionSpanIndex = Math.max(selectionAnchor, end.id);
		selectedText = text;
		if (movingPin == null) {
			EpubReader.speechManager.announceMessage(end.text, true, false);
			return;
		}
		boolean below = movingPin == belowArrow;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) movingPin.getLayoutParams();
		// The lower pin is centred under the word's right edge; the upper pin is centred above its
		// left edge.
		lp.setMargins((below ? end.spanBox.right : end.spanBox.left) - movingPin.getMeasuredWidth() / 2,
				below ? end.spanBox.bottom : end.spanBox.top - movingPin.getMeasuredHeight(), 0, 0);
		movingPin.setLayoutParams(lp);
	}

	public void copyToClipboard() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(getHighlightedText(startSelectionSpanIndex, endSelectionSpanIndex, -1));
	}

	public void shareSelectedText(Activity activity) {
		Utils.startShareIntent(context, activity, epubBook.bookTitle,
				getHighlightedText(startSelectionSpanIndex, endSelectionSpanIndex, -1));
	}

	/**
	 * Ends the selection (and the touched note): pins hidden, lens off, the reader back to reading.
	 * Its words stay for what select mode's Finish selecting offers next (the actions list).
	 */
	public void leaveSelectMode() {
		aboveArrow.setVisibility(GONE);
		belowArrow.setVisibility(GONE);
		selectedSpan = null;
		currentTouchedSpan = null;
		commentTouchedIDSiblings = null;
		commentElementId = null;
		commentTouchedElementId = null;
		runScript("IDEAL_INTERFACE_ClearHighlight();");
		EpubReader.resetMasterFSMState();
	}

	// ---- read aloud ----

	/** The next chapter is opening because reading aloud went on past the last one's end. */
	private boolean continueReading = false;

	/** Speaks the selected text (mode 2: words mode's word spoken last). */
	public void speakSelectedText(int mode) {
		String text = selectedText(mode);
		if (text != null && startSpeech(SpeechManager.STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD,
				EpubReader.MASTER_STATE_SELECT_SPEAKING))
			EpubReader.speechManager.speakNoDisplay(text);
	}

	/** Spells the selected text (mode 2: words mode's word spoken last) letter by letter, then says it. */
	public void spellSelectedText(int mode) {
		String text = selectedText(mode);
		if (text != null && startSpeech(SpeechManager.STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING,
				EpubReader.MASTER_STATE_SELECT_SPEAKING))
			runScript("IDEAL_INTERFACE_SpellID(" + JSONObject.quote(text) + ",true,"
					+ EpubReader.speechManager.nowSpeaking + ");");
	}

	private String selectedText(int mode) {
		if (mode != 2)
			return getHighlightedText(startSelectionSpanIndex, endSelectionSpanIndex, -1);
		try {
			SpeechManager speech = EpubReader.speechManager;
			// An index outside the queue, or no queue, throws and gives null: nothing is said.
			return speech.speechQueue.getJSONObject(speech.nowSpeaking).getString("text");
		} catch (Exception e) {
			return null;
		}
	}

	/** 1: reading and stepping go word by word (words mode); 2: by sentences. */
	public void setGranularity(int level) {
		EpubReader.granularLevel = level;
		runScript("IDEAL_INTERFACE_SetGranularity(" + level + ");");
	}

	public void silenceTTS() {
		EpubReader.speechManager.stopSpeaking();
		EpubReader.speechManager.fsmState = SpeechManager.STATE_SILENT;
		EpubReader.resetMasterFSMState();
		stopOverlay();
	}

	/**
	 * Reads aloud from the current element (start), or goes on after the item spoken last; in words
	 * mode that is one word.
	 */
	public void speakNextPara(boolean start) {
		// Starting always reads from the current element, even in words mode; only stepping is one
		// word.
		boolean oneWord = !start && EpubReader.granularLevel == SpeechManager.GRANULARITY_WORD;
		if (!startSpeech(oneWord ? SpeechManager.STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD
				: SpeechManager.STATE_READY_TO_SPEAK, EpubReader.MASTER_STATE_READING_SPEAKING))
			return;
		// Reset after startSpeech, so the page starts from the current element, not after the item
		// spoken last.
		if (start)
			EpubReader.speechManager.reset();
		runScript(5, String.valueOf(Utils.talkbackServiceRunning));
	}

	/** Says the item before the one spoken last (a word in words mode) and stops there. */
	private void speakPreviousItem() {
		if (startSpeech(EpubReader.granularLevel == SpeechManager.GRANULARITY_WORD
				? SpeechManager.STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS_WORD : SpeechManager.STATE_FIND_PREVIOUS,
				EpubReader.MASTER_STATE_READING_SPEAKING))
			runScript(6, String.valueOf(Utils.talkbackServiceRunning));
	}

	/**
	 * Stops what is being said or played and sets both state machines, if TTS can speak; else the
	 * reader tells why (silent mode, no engine, no voice data).
	 */
	private boolean startSpeech(int speechState, int masterState) {
		SpeechManager speech = EpubReader.speechManager;
		// Before TTS is inited this check is skipped and speech is tried anyway.
		if (speech.inited && speech.ttsAvailable != SpeechManager.TTS_AVAILABLE) {
			handler.sendEmptyMessage(EpubReader.WHAT_SHOW_TTS_ERROR_MESSAGE);
			return false;
		}
		speech.stopSpeaking();
		stopOverlay();
		speech.fsmState = speechState;
		EpubReader.masterFSMState = masterState;
		return true;
	}

	private boolean reading() {
		return overlayPar >= 0 || !EpubReader.speechManager.isSilent();
	}

	/** Starts reading aloud (the book's own audio if it has it) or stops it, unless a word is selected or a popup is up. */
	private boolean toggleReading() {
		// This relies on the order of EpubReader's master states: those above
		// MASTER_STATE_READING_SPEAKING leave reading alone.
		if (EpubReader.masterFSMState > EpubReader.MASTER_STATE_READING_SPEAKING)
			return false;
		if (reading())
			silenceTTS();
		else
			handler.sendEmptyMessage(EpubReader.WHAT_ACCESSIBLE_MODE_START_READING);
		return true;
	}

	/** In words mode and while reading aloud, left and right step through the text; the centre key starts or stops reading. */
	private boolean speakKey(int keyCode) {
		boolean stepping = EpubReader.currentNavBar == EpubReader.NAVBAR_WORDS_MODE
				|| EpubReader.masterFSMState == EpubReader.MASTER_STATE_READING_SPEAKING;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return toggleReading();
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (stepping)
				speakNextPara(false);
			// Otherwise the key falls through to onKeyDown's page turns.
			return stepping;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (stepping)
				speakPreviousItem();
			return stepping;
		}
		return false;
	}

	/** A double tap starts or stops reading aloud; while reading, a fling up or down steps to the next or previous item. */
	private boolean speakGesture(TouchDetector touch) {
		if (touch.touchAction == TouchDetector.TOUCH_DOUBLETAP)
			return toggleReading();
		// Only flings with flingRatio below 1 step the speech; the others turn pages in
		// onTouchEvent.
		if (touch.touchAction != TouchDetector.TOUCH_FLING || touch.flingRatio >= 1 || !reading())
			return false;
		if (touch.flingYVelocity < 0)
			speakNextPara(false);
		else
			speakPreviousItem();
		return true;
	}

	/** Reading aloud went past the chapter's end: the next chapter opens and goes on from its start. */
	private void readOn() {
		// Set only if a next file exists; otherwise openNeighbourFile shows the last-page toast
		// and reading ends.
		continueReading = epubBook.getNextHtmlFile() != null;
		// Cleared so the next chapter opens at its start, not at a kept bookmark or audio place.
		nextFileHash = bookmarkedSMILId = null;
		bookmarkedAudioElapsedTime = -1;
		openNeighbourFile(1);
	}

	// ---- media overlays ----

	/** Keeps a player that is already at the next clip playing rather than seeking it there. */
	private static final int OVERLAY_SLACK = 500;
	/** The index in epubBook.smilParList of the par playing (-1: none) and the audio file in the player. */
	private int overlayPar = -1;
	private String overlayAudio;
	private Runnable overlayNextPar = new Runnable() {
		public void run() {
			playPar(overlayPar + 1, 0);
		}
	};

	/**
	 * Plays the book's own audio from the par smilId, else the one that shows the element hash,
	 * else the first, elapsedMs into it; each par's text is marked and shown in turn.
	 */
	public void playTargetSmilById(String hash, String smilId, int elapsedMs) {
		Vector<SMILParObject> pars = epubBook.smilParList;
		if (pars == null)
			return;
		int index = 0;
		// smilId wins over hash. Neither given, or no match, runs the index past the end, and
		// playback starts at the first par.
		while (index < pars.size() && !(smilId != null ? smilId.equals(pars.get(index).parId)
				: hash != null && hash.equals(pars.get(index).getTextSrcId())))
			index++;
		stopOverlay();
		// A negative elapsed time, like openHighlightedLocation's -1, starts at 0.
		playPar(index < pars.size() ? index : 0, Math.max(elapsedMs, 0));
	}

	/** Plays par index (the next with audio) from offset ms; past the last one the next chapter goes on. */
	private void playPar(int index, int offset) {
		Vector<SMILParObject> pars = epubBook.smilParList;
		// Kept at -1 while setting up, so a failed start leaves nothing marked as playing.
		overlayPar = -1;
		// Pars without audio are skipped; running out of pars goes on to the next chapter.
		while (index < pars.size() && pars.get(index).audioFiles.isEmpty())
			index++;
		if (index >= pars.size()) {
			readOn();
			return;
		}
		SMILParObject par = pars.get(index);
		par.initialise();
		AudioObject clip = par.nowPlayingSeq.nowPlayingAudio;
		int from = clip.clipBeginWrtAudioFile + offset;
		// A new audio file is prepared afresh. In the same file, the player seeks only if it
		// stopped or is more than OVERLAY_SLACK off: at 12300 ms, a target of 12600 keeps playing.
		if (!clip.audioSrc.equals(overlayAudio)) {
			if (epubBook.mPlayer != null)
				epubBook.mPlayer.release();
			overlayAudio = epubBook.prepareMediaPlayer(clip.audioSrc) ? clip.audioSrc : null;
			// If preparing fails, the overlay stays stopped with overlayPar -1 and nothing
			// scheduled.
			if (overlayAudio == null)
				return;
			epubBook.startMediaPlayer(from);
		} else if (!epubBook.mPlayer.isPlaying()
				|| Math.abs(epubBook.mPlayer.getCurrentPosition() - from) > OVERLAY_SLACK) {
			epubBook.mPlayer.seekTo(from);
			epubBook.mPlayer.start();
		}
		overlayPar = index;
		epubBook.currentSmilId = bookmarkedSMILId = par.parId;
		bookmarkedAudioElapsedTime = 0;
		handler.obtainMessage(EpubReader.WHAT_HIGHLIGHT_TEXT_OVERLAY, par.getTextSrcId()).sendToTarget();
		// The next par follows after this clip's remaining time: a 4000 ms clip entered 1500 ms in
		// schedules it after 2500 ms.
		handler.postDelayed(overlayNextPar, par.getClipDurationForUniqueAudioFile() - offset);
	}

	private void stopOverlay() {
		// The pending next par is removed first, so it cannot restart playback after the pause.
		handler.removeCallbacks(overlayNextPar);
		// The player is touched only while a par is playing.
		if (overlayPar >= 0 && epubBook.mPlayer.isPlaying())
			epubBook.mPlayer.pause();
		overlayPar = -1;
	}
}
