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
		super(activity);
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		setWebViewClient(new PageClient());
		addJavascriptInterface(jsInterface, JS_BRIDGE);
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
			pageReady = true;
			loaderScript = EpubReader.javaScript;
			handler.sendEmptyMessage(EpubReader.WHAT_RUN_LOADER_SCRIPT);
			handler.sendEmptyMessage(EpubReader.WHAT_EXECUTE_SCRIPT);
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
				scrollToEndOnInit = false;
				handler.sendEmptyMessage(EpubReader.WHAT_SCROLL_TO_END);
			}
			if (Utils.vocabularyAssistInstalled)
				handler.sendEmptyMessage(EpubReader.WHAT_VOCABULARY_FETCH_LONGWORDS);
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
			float scale = jsWidth > 0 ? (float) javaWidth / jsWidth : 1;
			try {
				selectedSpan = new Span(new JSONObject(json), highlighted, Math.round(top * scale),
						Math.round(bottom * scale), Math.round(left * scale), Math.round(right * scale));
			} catch (Exception e) {
				// nothing to select: the long press is over
				EpubReader.resetMasterFSMState();
				return;
			}
			startSelectionSpanIndex = endSelectionSpanIndex = selectedSpan.id;
			handler.sendEmptyMessage(EpubReader.WHAT_AFTER_LONG_PRESSED);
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

		@JavascriptInterface
		public void speak(String msg, String args) {
		}
	}

	// ---- scripts ----

	/** Runs a script in the page, or keeps it until the page script is in the page. */
	public void runScript(String js) {
		if (js == null)
			return;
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
		case 9: // a new chapter: granularity, place (hash), book dirs, MathML, video poster
			function = "IDEAL_SCRIPTS_Init";
			break;
		}
		if (function == null) {
			Log.d("runScript: no page script " + code);
			return;
		}
		runScript(function + "(" + (args == null ? "" : args) + ");");
	}

	public void executeQueuedScript() {
		while (pageReady && !scriptQueue.isEmpty())
			evaluate(scriptQueue.remove(0));
	}

	/** Web views before KitKat run scripts only as javascript: URLs. */
	private void evaluate(String js) {
		if (Build.VERSION.SDK_INT >= 19)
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
		pageReady = false;
		if (epubBook.lastOpenedView)
			handler.sendEmptyMessage(EpubReader.WHAT_SET_LAST_OPENED_VIEW);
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
		loadDataWithBaseURL(currentlyDisplayedURL, data, "text/html", "UTF-8", null);
	}

	/** Forgets the page before another file is loaded into the view. */
	public void reset() {
		pageReady = false;
		initialised = false;
		pageLoaded = false;
		scriptQueue.clear();
		scrollTo(0, 0);
	}

	/**
	 * Opens target at its #id. baseDir says what a relative target is relative to (EpubBook.BASEDIR_*);
	 * a DAISY target in a SMIL file opens the text its par shows.
	 */
	public void loadTarget(String target, String title, int baseDir, String smilId, int audioMs) {
		if (target == null)
			return;
		if (target.startsWith("http://") || target.startsWith("https://")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
			return;
		}
		if (target.startsWith("file://"))
			target = target.substring("file://".length());
		String hash = null;
		int index = target.indexOf('#');
		if (index > -1) {
			hash = Uri.decode(target.substring(index + 1));
			target = target.substring(0, index);
		}
		target = Uri.decode(target);
		if (baseDir == EpubBook.BASEDIR_OPF)
			target = epubBook.opfBaseDir + target;
		else if (baseDir == EpubBook.BASEDIR_NCX)
			target = epubBook.ncxBaseDir + target;
		target = new File(target).toURI().normalize().getPath();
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
			if (epubBook.decryptionKey != null)
				smilToParse = Utils.writeTempDecryptedFile(smilFile,
						Daisy202Utils.getDecryptedFileContents(epubBook.decryptionKey, smilFile), context);
			SMILParser parser = new SMILParser(smilToParse, new File(smilFile).getParent(), 0);
			parser.parseSMIL();
			for (SMILParObject par : parser.smilParList) {
				if (par.textSrc != null && (id == null || id.equals(par.parId) || id.equals(par.textID)))
					return new File(smilFile).getParent() + File.separator
							+ EpubBook.replaceSuffixWithHTML(Uri.decode(par.textSrc), true);
			}
		} catch (Exception e) {
			Log.w(e);
		} finally {
			if (smilToParse != null && !smilToParse.equals(smilFile))
				new File(smilToParse).delete();
		}
		return null;
	}

	/** Next or previous file of the reading order; turning back opens it at its end. */
	private void openNeighbourFile(int direction) {
		if (!epubBook.isReady)
			return;
		String file = direction > 0 ? epubBook.getNextHtmlFile() : epubBook.getPrevHtmlFile();
		if (file == null) {
			if (direction > 0)
				EpubReader.showToast(R.string.toast_last_page);
			return;
		}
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
		int lastPage = Math.max(0, (getVerticalRange() - 1) / height * height);
		flipTarget = Math.max(0, Math.min(getScrollY() + pages * height, lastPage));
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
			database.delete(IDTagDBStorage.LAST_READ_BOOKMARK_TABLE, "epub_name = ?", new String[] { epubBook.unzipDir });
			ContentValues values = new ContentValues();
			values.put(IDTagDBStorage.EPUB_FOLDER_NAME, epubBook.unzipDir);
			values.put(IDTagDBStorage.SCROLL_Y, getScrollY());
			values.put(IDTagDBStorage.FONT_SIZE, oldSize);
			values.put(IDTagDBStorage.EPUB_FILE_NAME, epubBook.getCurrentHtmlFile());
			values.put(IDTagDBStorage.BOOK_TITLE, epubBook.bookTitle);
			values.put(IDTagDBStorage.LAST_HASH, elementId);
			values.put(IDTagDBStorage.FILE_TYPE, epubBook.currentBookFormat == EpubReader.BOOKFORMAT_EPUB_2_3
					? Utils.FILTER_TYPE_EPUB : Utils.FILTER_TYPE_DAISY);
			values.put(IDTagDBStorage.SMIL_ID, epubBook.currentSmilId);
			values.put(IDTagDBStorage.AUDIO_PLAYED_TIME, epubBook.currentSmilAudioPlayPosition);
			database.insert(IDTagDBStorage.LAST_READ_BOOKMARK_TABLE, null, values);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				database.close();
			} catch (Exception e) {
			}
		}
	}

	// ---- images and video ----

	/** TalkBack users get MyMediaPlayer (full screen, fixed controls), others VideoViewDemo. */
	private void startVideo(String src, int width, int height) {
		String path = src.startsWith("file://") ? Uri.decode(src.substring("file://".length())) : src;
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
						parser.start();
						parser.join();
						if (!page.equals(currentlyDisplayedURL))
							break;
						String definition = parser.toString();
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
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Every touch goes through EpubReader's gesture detector; a sideways fling turns the page. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			actionDownX = (int) event.getX();
			actionDownY = (int) event.getY();
		}
		EpubReader.mGestureDetector.onTouchEvent(event);
		boolean handled = super.onTouchEvent(event);
		TouchDetector touch = EpubReader.touchDetector;
		if (event.getAction() == MotionEvent.ACTION_UP && touch.touchAction == TouchDetector.TOUCH_FLING
				&& touch.flingRatio >= 1) {
			flipPage(touch.flingXVelocity < 0 ? 1 : -1);
			handled = true;
		}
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
		SQLiteDatabase database = null;
		try {
			database = epubBook.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(IDTagDBStorage.EPUB_FOLDER_NAME, epubBook.unzipDir);
			values.put(IDTagDBStorage.SCROLL_Y, getScrollY());
			values.put(IDTagDBStorage.FONT_SIZE, oldSize);
			values.put(IDTagDBStorage.EPUB_FILE_NAME, epubBook.getCurrentHtmlFile());
			values.put(IDTagDBStorage.BOOK_TITLE, epubBook.bookTitle);
			values.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, description);
			values.put(IDTagDBStorage.BOOKMARK_TEXT, bookmarkElementText);
			values.put(IDTagDBStorage.LAST_HASH, bookmarkElementId);
			values.put(IDTagDBStorage.SMIL_ID, epubBook.currentSmilId);
			values.put(IDTagDBStorage.AUDIO_PLAYED_TIME, epubBook.currentSmilAudioPlayPosition);
			database.insert(IDTagDBStorage.BOOKMARK_TABLE, null, values);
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
		if (comment.length() == 0)
			comment = "HighLight";
		StringBuilder ids = new StringBuilder(",");
		for (int i = startSpan; i <= endSpan; i++)
			ids.append(i).append(',');
		SQLiteDatabase database = null;
		try {
			database = epubBook.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(IDTagDBStorage.EPUB_FOLDER_NAME, epubBook.unzipDir);
			values.put(IDTagDBStorage.EPUB_FILE_NAME, epubBook.getCurrentHtmlFile());
			values.put(IDTagDBStorage.BOOK_TITLE, epubBook.bookTitle);
			values.put(IDTagDBStorage.HIGHLIGHTED_IDS_CSV, ids.toString());
			values.put(IDTagDBStorage.BOOKMARK_DESCRIPTION, comment);
			values.put(IDTagDBStorage.HIGHLIGHTED_TEXT, getHighlightedText(startSpan, endSpan, -1));
			database.insert(IDTagDBStorage.HIGHLIGHT_INFO_TABLE, null, values);
		} catch (Exception e) {
			Log.w(e);
		} finally {
			try {
				database.close();
			} catch (Exception e) {
			}
		}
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

	/** The selected text: the selection is the one word the page reported (start = end = its id). */
	public String getHighlightedText(int start, int end, int x) {
		return selectedSpan != null && selectedSpan.id == start && selectedSpan.id == end ? selectedSpan.text : null;
	}

	public void copyToClipboard() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(getHighlightedText(startSelectionSpanIndex, endSelectionSpanIndex, -1));
	}

	public void shareSelectedText(Activity activity) {
		Utils.startShareIntent(context, activity, epubBook.bookTitle,
				getHighlightedText(startSelectionSpanIndex, endSelectionSpanIndex, -1));
	}

	/** Ends the selection (and the touched note): pins hidden, lens off, the reader back to reading. */
	public void leaveSelectMode() {
		aboveArrow.setVisibility(GONE);
		belowArrow.setVisibility(GONE);
		selectedSpan = null;
		currentTouchedSpan = null;
		startSelectionSpanIndex = endSelectionSpanIndex = -1;
		commentTouchedIDSiblings = null;
		commentElementId = null;
		commentTouchedElementId = null;
		runScript("IDEAL_INTERFACE_ClearHighlight();");
		EpubReader.resetMasterFSMState();
	}

	// ---- read aloud ----

	public void speakSelectedText(int mode) {
	}

	public void spellSelectedText(int mode) {
	}

	public void setGranularity(int level) {
	}

	public void silenceTTS() {
	}

	public void speakNextPara(boolean start) {
	}

	public void playTargetSmilById(String hash, String smilId, int elapsedMs) {
	}
}
