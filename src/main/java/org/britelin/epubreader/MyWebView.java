package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * The reader's page: a WebView that owns the book (EpubBook), loads its chapters, runs the page
 * script and turns the page's calls into the reader's handler messages.
 */
public class MyWebView extends WebView {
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

	public MyWebView(Context context, Activity activity, Handler handler, String epubFile, boolean drmProtected,
			String drmKey, int bookFormat, String daisyDecryptionKeyFile) {
		super(activity);
	}

	public class JSInterface {
		public void speak(String msg, String args) {
		}
	}

	public void runScript(String js) {
	}

	public void runScript(int code, String args) {
	}

	public void executeQueuedScript() {
	}

	public void loadCurrentFileIntoView() {
	}

	public void loadDecryptedFileIntoView() {
	}

	public void reset() {
	}

	public void loadTarget(String target, String title, int baseDir, String smilId, int audioMs) {
	}

	public void loadTarget(String target, String title, int baseDir, boolean fromToc, String smilId, int audioMs) {
	}

	public void openHighlightedLocation(String htmlFile, String title, String firstSpanId) {
	}

	public void flipPage(int direction) {
	}

	public void pageShift(int pages, boolean animate) {
	}

	public int getVerticalRange() {
		return computeVerticalScrollRange();
	}

	public void FlipAnimationStep() {
	}

	public void setLastOpenedView() {
	}

	public void insertBookMarkInfo(String description) {
	}

	public void insertLastReadBookMarkInfo(String elementId) {
	}

	public void insertHighLightInfo(String comment, int startSpan, int endSpan) {
	}

	public void updateHighLightInfo(String comment, String idsCsv) {
	}

	public HighlightedText getCommentForID() {
		return null;
	}

	public String getHighlightedText(int start, int end, int x) {
		return null;
	}

	public void copyToClipboard() {
	}

	public void shareSelectedText(Activity activity) {
	}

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

	public void leaveSelectMode() {
	}

	public void close() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
