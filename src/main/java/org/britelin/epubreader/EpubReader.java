/*
 * Runs the reading screen for one book. onCreate reads the launch intent to find the book file,
 * builds a MyWebView for it, and sets up the bottom navigation bar and a reusable comment popup.
 * Key presses, button clicks, dialog results and Message codes (the WHAT_* constants) are then
 * turned into calls on that view and on SpeechManager, and the view's page script is driven
 * through runScript. Much of the state is static and shared, such as masterFSMState,
 * keyBoardFSMState, the nav-bar view lists and the popup widgets. Because of that, onCreate must
 * run before any static helper here is used.
 */
package org.britelin.epubreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.britelin.epubreader.quickaction.ActionItem;
import org.britelin.epubreader.quickaction.QuickAction;
import org.britelin.epubreader.widget.LastReadBookWidgetProvider;
import org.britelin.lib.LinedEditText;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpubReader extends Activity implements
		DialogInterface.OnCancelListener, View.OnFocusChangeListener {
	/**
	 * In this class SCALE_X and SCALE_Y are applied only by setButtonsScale, which stretches
	 * nav-bar buttons to three times their width and four times their height.
	 */
	public static final float SCALE_X = 3;
	public static final float SCALE_Y = 4;

	/**
	 * Book format codes. onCreate derives currentBookFormat from the file path through
	 * Utils.getBookFormatType, and startTOC compares it with the EPUB code to decide whether a
	 * missing NCX is an error.
	 */
	public static final int BOOKFORMAT_EPUB_2_3 = 1;
	public static final int BOOKFORMAT_DAISY_202 = 2;
	public static final int BOOKFORMAT_DAISY_3 = 3;

	/**
	 * Written once per onCreate. It is then passed to MyWebView and to Utils.startTTSSettings, so
	 * the settings screen can match the book type.
	 */
	public static int currentBookFormat = BOOKFORMAT_EPUB_2_3;

	public static String javaScript = null;

	public static SpeechManager speechManager = null;
	public static boolean passTTSDataCheck = false;

	public static GestureDetector mGestureDetector;
	public static TouchDetector touchDetector = null;

	/**
	 * Keyboard selection state; this class only uses 0 (not selecting) and 2 (a selection started
	 * from the nav bar). The selection-mode button toggles it in clickAction. While it is 2,
	 * WHAT_LONG_PRESSED sends -1,-1 instead of touch percentages, and WHAT_AFTER_LONG_PRESSED
	 * skips placing the marker arrows.
	 */
	public static int keyBoardFSMState = 0;

	/**
	 * States of masterFSMState. onKeyDown branches on this value, and so do the close buttons of
	 * the comment popup. resetMasterFSMState returns it to a reading state.
	 */
	public static final int MASTER_STATE_READING_SILENT = 0; // Reading and
																// silent
	public static final int MASTER_STATE_READING_SPEAKING = 1; // Reading and
																// speaking
	public static final int MASTER_STATE_SELECT_SILENT = 2; // Select and silent
	public static final int MASTER_STATE_SELECT_SPEAKING = 3; // Select and
																// speaking
	public static final int MASTER_COMMENT_POPUP = 5; // When we in comment
														// popup mode
	public static final int MASTER_LONGPRESS_PREP = 6; // Just when the long
														// press menu appears
	public static final int MASTER_ADD_BOOKMARKS_POPUP = 7; // Bookmarks dialog
															// shown

	public static int masterFSMState = MASTER_STATE_READING_SILENT;

	public static final int OVERLAY_STATE_SILENT = 0; // Reading and silent
	public static final int OVERLAY_STATE_PLAYING = 1; // Reading and speaking


	/**
	 * Loaded from the "epub3_mode" preference. When it is set, onResume brings the nav bar back if
	 * it has been hidden.
	 */
	public static boolean ePub3Book = false;
	public static boolean dyswebxiaSettings = false;
	public static boolean useMediaOverlay = true;

	/**
	 * Shared Preference name
	 */
	private static final String SHARED_PREF_NAME = "IDEAL_EPUB_READER_PREF";

	/**
	 * Keys in the private preference file named by SHARED_PREF_NAME, not in the default
	 * preferences held by mPrefs. Only NAV_BAR_ON_VAL is read or written here, by onCreate and
	 * toggleNavBar.
	 */
	public static String NAV_BAR_ON_VAL = "NAV_BAR_ON";
	public static String OVERLAY_SHOWN_VAL = "OVERLAY_SHOWN";

	/**
	 * context holds the application context and activity holds this instance; both are set first
	 * thing in onCreate. They are static so that static helpers such as showToast and the
	 * brightness methods can reach a window and resources.
	 */
	public static Context context = null;
	public static Activity activity = null;
	/**
	 * Keep track of whether or not nav bar is displayed
	 */
	public static boolean NAV_BAR_ON = false;

	/**
	 * <pre>
	 * 0 - full;
	 * 1 - show comments
	 * 2 - words mode
	 * 3 - select mode 
	 * </pre>
	 */
	public static final int NAVBAR_FULL = 0;
	/**
	 * Modes for swapNavBar. Each mode picks one of the four focus lists below and decides which
	 * mode buttons are visible.
	 */
	public static final int NAVBAR_SHOW_COMMENTS = 1;
	public static final int NAVBAR_WORDS_MODE = 2;
	public static final int NAVBAR_SELECT_MODE = 3;

	/**
	 * to keep track of current settings for the day and night mode, used at
	 * startup to set bkcolor
	 */
	public static float currentScreenBrightness = 1.0f;
	/**
	 * loadPrefs fills these display settings from the default preferences. The colour strings can
	 * carry surrounding double quotes; setTextColor and setBackgroundColor strip them before
	 * parsing, while applyPrefs splices the raw text into script so that a quoted value becomes a
	 * script string literal.
	 */
	public static boolean silent_mode = false;
	public static String text_fg_color = null;
	public static String text_bg_color = null;
	public static int backgroundColor = Color.WHITE;
	public static int textColor = Color.BLACK;
	public static int vocabAssistLevel = 1;
	public static String hlght_text_fg_color = null;
	public static String hlght_text_bg_color = null;
	public static String line_spacing = null;
	public static String word_spacing = null;
	public static String letter_spacing = null;
	/**
	 * Id of the dialog most recently prepared in onPrepareDialog. dismissDialog() closes that id
	 * and then resets this to DIALOG_NONE.
	 */
	public static int dialogCode = 0;
	public static final int DIALOG_NONE = 0;
	public static final int DIALOG_LOADING_BOOK = 1;
	public static final int DIALOG_LOADING_CHAPTER = 2;
	public static final int DIALOG_SCRIPT_IN_PROGRESS = 3;
	/**
	 * Colour names in the same quoted form the preferences use. Stripping the quotes gives a name
	 * Color.parseColor accepts: "\"gray\"" becomes "gray".
	 */
	public static final String BLACK = "\"black\"";
	public static final String WHITE = "\"white\"";
	public static final String GREY = "\"gray\"";

	public static String bookName = null;
	public static String chapterName = null;

	/**
	 * This is a global reference to our shared preferences file
	 */
	public static SharedPreferences mPrefs = null;

	/**
	 * Read from the "dayNightMode" preference. applyPrefs passes the text and background colours
	 * to the day-mode script only when this is DAYNIGHT_MODE_DAY; any other value runs the
	 * night-mode script with no arguments.
	 */
	public static int currentDayNightMode = 0;

	public static final int DAYNIGHT_MODE_DAY = 0;

	public static final int DAYNIGHT_MODE_NIGHT = 1;

	/**
	 * Starts at DAISY_NAVIGATION_BY_PAGE, since the value 2 matches that constant.
	 */
	public static int daisyNavigationMode = 2;

	public static final int DAISY_NAVIGATION_BY_HEADLEVEL = 1;

	public static final int DAISY_NAVIGATION_BY_PAGE = 2;

	public static int daisyTimeNavigationValue = 2;

	public static final int DAISY_NAVIGATION_BY_TIME_30S = 30;

	public static final int DAISY_NAVIGATION_BY_TIME_60S = 60;

	public static final int DAISY_NAVIGATION_BY_TIME_15S = 15;

	/**
	 * Gates WHAT_LONG_PRESSED. The selection-mode button sets it to true. Every path that shows a
	 * loading or wait dialog clears it, so a long press that arrives while a chapter or script is
	 * loading is ignored.
	 */
	public static boolean longPressValid = false;

	/**
	 * Filled by allocateEpubTypes. It maps the first string of each nested resource array to the
	 * second.
	 */
	static HashMap<String, String> epubTypes = null;

	/**
	 * Shared quick-action popup. onCreate builds it once with six items, and showQuickActionMenu
	 * anchors it to the selected span.
	 */
	static QuickAction mQuickAction;

	/**
	 * Action ids of the quick-action items, matched in setOnActionItemClickListener. They form a
	 * separate number space from the handler WHAT codes below.
	 */
	private static final int WHAT_ID_COPY = 2571;
	private static final int WHAT_ID_COMMENT = 2572;
	private static final int WHAT_ID_LOOKUP = 2573;
	private static final int WHAT_ID_SHARE = 2574;
	private static final int WHAT_ID_SPELL = 2575;
	private static final int WHAT_ID_PRONOUNCE = 2576;
	/**
	 * navBarViewsIndex is reset to this value so that focus cycling starts from the web view. On
	 * platforms older than Ice Cream Sandwich, the web view is entry 0 of every focus list.
	 */
	public static final int FOCUS_INDEX_WEBVIEW = 0;
	public static final int INITIAL_SELECTION = -1;

	/**
	 * Message.what codes handled by handler. MyWebView and other classes send them so that the
	 * work runs on the UI thread.
	 */
	public static final int WHAT_SUCCESS = 0;
	public static final int WHAT_EPUB_UNZIPPED = 1;
	public static final int WHAT_CURRENT_ANCHOR = 4;
	public static final int WHAT_SET_ZOOM = 5;
	public static final int WHAT_SPEAK_NEXT = 6;
	public static final int WHAT_SPEAK_PREV = 7;
	public static final int WHAT_HIGHLIGHT_TEXT = 8;

	public static final int WHAT_SET_CURRENT_ELEMENT = 12;
	public static final int WHAT_OPEN_FILE = 14;
	public static final int WHAT_SET_STYLE = 15;
	public static final int WHAT_SCROLL_TO_END = 16;
	public static final int WHAT_TURN_PAGE = 17;
	public static final int WHAT_START_INITIALISATION = 18;
	public static final int WHAT_LONG_PRESSED = 19;
	public static final int WHAT_FINISHED_SCROLLING = 20;
	public static final int WHAT_RUN_LOADER_SCRIPT = 21;
	public static final int WHAT_AFTER_LONG_PRESSED = 22;
	public static final int WHAT_SET_LAST_OPENED_VIEW = 23;
	public static final int WHAT_EXPAND_SELECTION = 24;
	public static final int WHAT_SPELLING = 25;
	public static final int WHAT_START_ACCESSIBLE_MENU = 26;
	public static final int WHAT_DISMISS_PROGRESS_DIALOG = 27;
	public static final int WHAT_ADD_BOOKMARK = 28;
	public static final int WHAT_ADD_COMMENT = 29;
	public static final int WHAT_SHOW_NOTES = 30;
	public static final int WHAT_START_SELECT_ACTION_MENU = 31;
	public static final int WHAT_KEYBOARD_SELECTION_GRANULAR_MODE = 32;
	public static final int WHAT_SHOW_FLIP_ANIMATION = 33;
	public static final int WHAT_SHOW_QUICKACTION_MENU = 34;
	public static final int WHAT_SHOW_TTS_ERROR_MESSAGE = 35;
	public static final int WHAT_WINDOW_RESIZED = 36;

	public static final int WHAT_LOAD_TARGET = 37;

	public static final int WHAT_EPUB_UNABLE_UNZIP_GENERAL_ERROR = 38;
	public static final int WHAT_EPUB_UNABLE_UNZIP_BAD_FILE = 39;
	public static final int WHAT_EPUB_UNABLE_UNZIP_INSUFFICIENT_SPACE = 40;
	public static final int WHAT_FLIP_PAGE_FORWARD = 41;
	public static final int WHAT_FLIP_PAGE_BACKWARD = 42;

	public static final int WHAT_ERROR_ROOTFILE = 43;
	public final static int WHAT_SHOW_IMAGE = 44;
	public final static int WHAT_INSERT_LASTREAD_BOOKMARK_INFO = 45;

	public final static int WHAT_EPUB_OPEN_ERROR_INFI_LOOP = 46;

	public final static int WHAT_JS_STARTED = 47;
	public final static int WHAT_JS_FINISHED = 48;

	public final static int WHAT_EXECUTE_SCRIPT = 49;

	public final static int WHAT_CLEARHIGHLIGHT = 50;
	public final static int WHAT_SHOW_LOADING_BOOK_DIALOG = 51;
	public final static int WHAT_DISMISS_PROGRESS_DIALOG_WITH_ERROR_MSG = 52;
	public final static int WHAT_SCROLL_TO_HASH = 53;
	public final static int WHAT_HIGHLIGHT_TEXT_OVERLAY = 54;
	public static final int WHAT_FINISH = 55;
	public static final int WHAT_ORIENTATION_CHANGED = 56;
	public static final int WHAT_OPEN_FILE_WITHOUT_DIALOG = 57;

	public static final int WHAT_SAVE_PAGE = 58;

	public static final int WHAT_SHOW_FULL_NAVBAR = 59;

	public static final int WHAT_SHOW_COMMENT_NAVBAR = 60;

	public static final int WHAT_SHOW_WORDS_MODE_NAVBAR = 61;
	
	public static final int WHAT_LEAVE_WORDS_MODE_NAVBAR = 62;
	
	public static final int WHAT_LEAVE_SHOW_COMMENT_NAVBAR = 63;
	
	public static final int WHAT_LEAVE_SELECT_MODE_NAVBAR = 64;
	
	public static final int WHAT_CLEARHIGHLIGHT_LAST_OVERLAY =65;
	
	public static final int WHAT_CONTINUE_WITH_OVERLAY = 66;

	public static final int WHAT_SHOW_MATHML_MESSAGE = 67;

	public static final int WHAT_SHOW_VIDEO_FORMAT_NOT_SUPPORTED_MESSAGE = 68;

	public static final int WHAT_SHOW_VOICE_TESTING_MESSAGE = 69;
	
	public static final int WHAT_MAKE_NAVBAR_VISIBLE = 70;
	
	public static final int WHAT_CLICK_VIEW = 71;
	public final static int WHAT_LOAD_DECRYPTED = 72;
	public static final int WHAT_SHOW_NOTES_WITH_SPEECH_BUTTONS = 73;
	public static final int WHAT_VOCABULARY_HIGHLIGHT_WORD = 74;
	public static final int WHAT_VOCABULARY_FETCH_LONGWORDS = 75;
	public static final int WHAT_ZOOM_MARKER_CLEAR = 76;
	public static final int WHAT_DAISY3_NOT_SUPPORTED = 77;
	public static final int WHAT_ACCESSIBLE_MODE_START_READING = 78;
	public static final int WHAT_UNZIPPED_PERCENT = 79;
	/**
	 * Pre-selected item indexes. Some of them are passed to startAccessibleDialog as its
	 * currentSelection extra; -1 means no item is preselected.
	 */
	public int currentSelectionGranularityOptions = -1;
	public int currentSelectionLookupDialog = -1;
	public int currentSelectionBookmarksDialog = -1;
	public int currentSelectionHighlighDialog = -1;
	public int currentSelectionKBUpSelectionMode = -1;
	public int currentSelectionaccessibleQuickActionMenu = -1;
	public int currentSelectionmenuItemsEpubReader = -1;

	/**
	 * Typed array obtained in allocateEpubTypes; each entry is a resource id of a two-string
	 * array.
	 */
	TypedArray ta = null;
	public ClipboardManager mClipboard;
	public MyWebView mWebView = null;

	boolean pageFinished = false;
	public boolean isKeyBoardVisible = false;
	public boolean speakOK = false;
	public boolean addingNotes = false;
	public int orientation = Configuration.ORIENTATION_PORTRAIT;

	public Button navBarButtonHelp = null;
	public Button navBarButtonBookmarks = null;
	public Button navBarButtonNotes = null;
	public Button navBarButtonSettings = null;
	public Button navBarButtonToc = null;
	public Button navBarButtonLeftArrow = null;
	public Button navBarButtonRightArrow = null;

	public Button navBarButtonSelectText = null;
	public Button navBarButtonWordsMode = null;
	public Button navBarButtonSpellingsMode = null;
	public Button navBarButtonShowComment = null;
	public Button navBarButtonClose = null;

	/**
	 * Written only inside synchronized(sync): onPrepareDialog sets it and dismissDialog clears it.
	 * onConfigurationChanged ignores rotations while it is true, and dismissDialog() does nothing
	 * while it is false.
	 */
	public boolean dialogDisplayed = false;
	public Object sync = new Object();

	/**
	 * One popup serves adding a comment, editing or deleting an existing comment, and naming a
	 * bookmark; masterFSMState tells the handlers which of these is active. onCreate adds it to
	 * masterRl and hides it with GONE.
	 */
	public static RelativeLayout commentsPopupView = null;
	public static Button buttonCloseComment = null;
	public static Button buttonDeleteComment = null;
	public static Button buttonSpeak = null;
	public static Button buttonSpell = null;
	public static Button buttonRecordComment = null;
	public static Button buttonPlayComment = null;
	public static Button buttonMathmlComment = null;
	public static LinedEditText commentContent = null;
	/**
	 * Millisecond timestamp of the latest recording. The record button uses it as the file name
	 * under the book's unzip directory, and showNotes reloads it from a stored comment's
	 * audioIndex.
	 */
	public long currentRecordedNoteIndex = 0;
	public String currentRecordedNoteParentPath = null;
	/**
	 * Created on each start of a recording. The play button only works after one exists, and it
	 * plays audioRecorder.path.
	 */
	AudioRecorder audioRecorder = null;
	MediaPlayer mPlayer = null;
	public boolean currentlyRecording = false;
	
	ImageView overlay = null;
	/**
	 * Last view that onFocusChange saw while the screen reader runs. It lets the next web-view
	 * focus event tell whether focus came back from the overlay.
	 */
	View previouslyHighlighted = null;

	/**
	 * Focus-cycle lists, one per nav-bar mode, rebuilt by showNavBarInit. navBarViews points at
	 * the active one and navBarViewsIndex is the D-pad position inside it; both are changed by
	 * swapNavBar and the focusOn* methods.
	 */
	public static Vector<View> selectModeNavBarViews = new Vector<View>();
	public static Vector<View> wordsModeNavBarViews = new Vector<View>();
	public static Vector<View> showCommentNavBarViews = new Vector<View>();
	public static Vector<View> fullNavBarViews = new Vector<View>();
	public static Vector<View> navBarViews = null;
	public static int navBarViewsIndex = -1;
	/**
	 * D-pad cycle inside the comment popup: text field, delete button, close button. The index
	 * starts at -1, so the first Down focuses the text field and the first Up focuses the close
	 * button.
	 */
	public static Vector<View> cyclicFocusableViewsCommentsPopup = new Vector<View>();
	public static int currentFocusedViewIndexCommentsPopup = -1;
	RelativeLayout masterRl = null;
	LinearLayout navBarLinearLayout = null;
	public static int currentNavBar = NAVBAR_FULL;

	public static int granularLevel = SpeechManager.GRANULARITY_SENTENCE;
	/**
	 * Each button's original content description, keyed by view id. swapNavBar and clickAction
	 * read these so the position text is added to the clean description, not stacked onto an
	 * earlier one.
	 */
	SparseArray<CharSequence> contentDescriptionsMap = new SparseArray<CharSequence>();
	Dialog currentDialog = null;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		context = getApplicationContext();

		activity = this;

		// Screen-reader mode is detected once per creation and cached in
		// Utils.talkbackServiceRunning. Most methods below branch on it; here it turns on
		// full-screen display.
		Utils.talkbackServiceRunning = Utils.isTalkBackServiceRunning(context);
		if (Utils.talkbackServiceRunning) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		 mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		speechManager = new SpeechManager(context, handler);
		silent_mode = mPrefs.getBoolean("silent_mode", false);
		ePub3Book = mPrefs.getBoolean("epub3_mode", false);
		currentDayNightMode = mPrefs.getInt("dayNightMode", 0);
		touchDetector = new TouchDetector(handler);
		mGestureDetector = new GestureDetector(context, touchDetector, handler);
		mGestureDetector.setIsLongpressEnabled(true);

		mGestureDetector.setOnDoubleTapListener(touchDetector);

		// Speech starts silent and granularity starts at sentence level on every creation, so
		// static state left by an earlier instance does not carry over.
		resetMasterFSMState();
		keyBoardFSMState = 0;
		speechManager.fsmState = SpeechManager.STATE_SILENT;

		granularLevel = SpeechManager.GRANULARITY_SENTENCE;

		allocateEpubTypes();

		/* Enable the application's volume keys to control STREAM_MUSIC */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		String epubFile = null;
		String epubTitle = null;
		Intent intent = getIntent();
		boolean drmProtected = false;
		String drmKey = null;

		String daisyBookDecryptionKeyFile = null;
		// An intent without the "internal" extra set to true counts as a launch from outside the
		// app, so Utils.initialise runs first.
		if (intent != null) {
			// started from outside the app
			if (!intent.getBooleanExtra("internal", false)) {
				Utils.initialise(context, activity);
			}

			if (intent.hasExtra("epubFile")) {
				epubFile = intent.getStringExtra("epubFile");
				if (intent.hasExtra("epubTitle")) {
					epubTitle = intent.getStringExtra("epubTitle");
					Log.d("epubTItle=" + epubTitle);
				}
			}

			if (intent.hasExtra("decryptionKeyFile")) {
				daisyBookDecryptionKeyFile = intent
						.getStringExtra("decryptionKeyFile");
			}

			Uri data = intent.getData();
			if (data != null) {
				String intentDataURI = Uri.decode(data.toString());
				if (intentDataURI.trim().length() > 0) {
					epubFile = intentDataURI.trim();
					if (epubFile.startsWith("file://")) {
						int len = "file://".length();

						drmProtected = intent.getBooleanExtra(
								"customPluginDRM", false);
						drmKey = intent
								.getStringExtra("customPluginDRMKey");
						// The DRM key given to MyWebView is the output of Utils.encrypt, not the
						// raw extra.
						if (drmKey != null) {
							drmKey = Utils.encrypt(drmKey);
						}

						if (intent.hasExtra("decryptionKeyFile")) {
							daisyBookDecryptionKeyFile = intent
									.getStringExtra("decryptionKeyFile");
						}

						epubFile = epubFile.substring(len);
						epubTitle = Utils.getBookInfo(context, epubFile, true).title;

					}
				}
			}
		}

		currentBookFormat = Utils.getBookFormatType(epubFile);

		// Without a title, the file name stands in for it: "/sdcard/books/x.epub" gives bookName
		// "x.epub". bookName feeds the window title and the loading-dialog text.
		if (epubTitle != null) {
			bookName = epubTitle;
		} else {
			bookName = new File(epubFile).getName();
		}

		Log.d("drmProtected=" + drmProtected);
		mWebView = new MyWebView(context, activity, handler, epubFile,
				drmProtected, drmKey, currentBookFormat,
				daisyBookDecryptionKeyFile);

		
		Configuration config = context.getResources().getConfiguration();
		int scrLayout = config.screenLayout;
		scrLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		if (scrLayout <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
			setContentView(R.layout.nav_bar_layout);
		else
			setContentView(R.layout.nav_bar_layout);

		masterRl = (RelativeLayout) findViewById(R.id.nav_bar_layout_webview);
		navBarLinearLayout = (LinearLayout) findViewById(R.id.nav_bar_layout_navbar);
		// In screen-reader mode the nav bar fills the width and moves to the top. Passing 0 to
		// addRule removes the centring and bottom rules. The normal web-view container is hidden
		// and an accessible container, made focusable, takes its place.
		if (Utils.talkbackServiceRunning) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)navBarLinearLayout.getLayoutParams();
			lp.width=RelativeLayout.LayoutParams.FILL_PARENT;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			masterRl.setVisibility(View.GONE);
			masterRl = (RelativeLayout) findViewById(R.id.nav_bar_layout_webview_accessible_mode);
			masterRl.setVisibility(View.VISIBLE);
			masterRl.setFocusable(true);
			masterRl.setFocusableInTouchMode(true);
			mWebView.setFocusable(true);
			mWebView.setFocusableInTouchMode(true);
			navBarLinearLayout.setGravity(Gravity.RIGHT);
		}

		setTitle(getString(R.string.activity_reading) + " " + bookName);
		mWebView.setId(1);
		masterRl.addView(mWebView);

		if (overlay != null) {
			overlay.setContentDescription(bookName);
		}
		mWebView.setContentDescription(" ");

		// The selection marker arrows are static on MyWebView, so WHAT_AFTER_LONG_PRESSED can
		// place them. They are added to masterRl after the web view so they draw above it, and
		// they start hidden. Their rects are then replaced with empty ones.
		MyWebView.aboveArrow = new ImageView(this);
		MyWebView.aboveArrow.setImageResource(R.drawable.pin_arrow_above);
		MyWebView.aboveArrow.setAdjustViewBounds(true);
		MyWebView.aboveArrowRect = new Rect(MyWebView.aboveArrow.getLeft(),
				MyWebView.aboveArrow.getTop(), MyWebView.aboveArrow.getRight(),
				MyWebView.aboveArrow.getBottom());
		MyWebView.belowArrow = new ImageView(this);
		MyWebView.belowArrow.setImageResource(R.drawable.pin_arrow_below);
		MyWebView.belowArrow.setAdjustViewBounds(true);

		MyWebView.aboveArrow.setVisibility(View.GONE);
		MyWebView.belowArrow.setVisibility(View.GONE);
		MyWebView.belowArrowRect = new Rect();
		MyWebView.aboveArrowRect = new Rect();
		MyWebView.commentsPopupRect = new Rect();

		masterRl.addView(MyWebView.aboveArrow);
		masterRl.addView(MyWebView.belowArrow);

		// The popup's record, play and MathML buttons start hidden; showNotes later adjusts the
		// other buttons for each use.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		commentsPopupView = (RelativeLayout) inflater.inflate(
				R.layout.viewnotespopup, null);
		buttonDeleteComment = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_delete);
		buttonCloseComment = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_close);
		buttonSpeak = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_speak);

		buttonSpell = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_spell);

		buttonRecordComment = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_record_note);
		buttonRecordComment.setVisibility(View.GONE);

		buttonPlayComment = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_play_note);
		buttonPlayComment.setVisibility(View.GONE);

		buttonMathmlComment = (Button) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment_mathml);
		buttonMathmlComment.setVisibility(View.GONE);

		commentContent = (LinedEditText) commentsPopupView
				.findViewById(R.id.viewnotespopup_comment);

		// Focusing the comment field stops speech, and so does touching it, so the reader does not
		// keep talking while the user types.
		commentContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					speechManager.stopSpeaking();
			}

		});

		// Touching the popup clears its CENTER_HORIZONTAL rule, since a value of 0 removes the
		// rule. showNotes adds the rule again the next time it opens outside screen-reader mode.
		commentsPopupView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentsPopupView
						.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				return false;
			}

		});

		// Each call wires one popup button; setOnClickListenerForComments ignores ids it does not
		// know.
		setOnClickListenerForComments(R.id.viewnotespopup_comment_delete);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_close);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_speak);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_spell);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_record_note);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_play_note);
		setOnClickListenerForComments(R.id.viewnotespopup_comment_mathml);

		commentContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				speechManager.stopSpeaking();
				return false;
			}
		});
		// The static list is cleared before it is filled, because it outlives the activity.
		// Without this, a recreated activity would keep the widgets of the previous one.
		cyclicFocusableViewsCommentsPopup.clear();
		cyclicFocusableViewsCommentsPopup.add(commentContent);
		cyclicFocusableViewsCommentsPopup.add(buttonDeleteComment);
		cyclicFocusableViewsCommentsPopup.add(buttonCloseComment);
		
		masterRl.addView(commentsPopupView);
		commentsPopupView.setVisibility(View.GONE);

		// The display height sizes the placeholder page below.
		Display display = getWindowManager().getDefaultDisplay();
		int windowHeight = display.getHeight();

		// Nav-bar visibility comes from the private preference file and defaults to shown.
		// showNavBarInit then binds the buttons and builds the focus lists.
		SharedPreferences sPref = context.getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);
		NAV_BAR_ON = sPref.getBoolean(NAV_BAR_ON_VAL, true);
		showNavBarInit(Utils.inferScreenSizeToSetNavBarSpacing(context));

		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);

		// blank white page shown while the webview initialises
		String text = "<html><body style=\"color:#FFFFFF;background-color:#FFFFFF;height:"
				+ (windowHeight * 2)
				+ "px;\">Welcome to IDEAL ePub Reader</body></html>";

		Log.d("text=" + text);
		// The placeholder page has white text on a white body twice the display height, so an
		// 800-pixel display gives a 1600-pixel body. readyToLoad is cleared before it is loaded.
		mWebView.readyToLoad = false;
		mWebView.loadData(text, "text/html", "UTF-8");

		// None of the six items is sticky. Their ids are matched in setOnActionItemClickListener,
		// which both the popup and processAccessibleDialog's quick-action array mirror.
		ActionItem copyItem = new ActionItem(WHAT_ID_COPY,
				R.string.quickaction_label_copy, R.drawable.quickaction_copy);
		copyItem.setSticky(false);
		ActionItem commentItem = new ActionItem(WHAT_ID_COMMENT,
				R.string.quickaction_label_comment,
				R.drawable.quickaction_comment);
		commentItem.setSticky(false);
		ActionItem lookUpItem = new ActionItem(WHAT_ID_LOOKUP,
				R.string.quickaction_label_lookup, R.drawable.quickaction_lookup);
		lookUpItem.setSticky(false);
		ActionItem shareItem = new ActionItem(WHAT_ID_SHARE,
				R.string.quickaction_label_share, R.drawable.quickaction_share);
		shareItem.setSticky(false);
		ActionItem spellWordItem = new ActionItem(WHAT_ID_SPELL,
				R.string.quickaction_label_spell, R.drawable.quickaction_spell);
		spellWordItem.setSticky(false);
		ActionItem speakWordItem = new ActionItem(WHAT_ID_PRONOUNCE,
				R.string.quickaction_label_speak, R.drawable.speak_word);
		speakWordItem.setSticky(false);

		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(copyItem);
		mQuickAction.addActionItem(commentItem);
		mQuickAction.addActionItem(lookUpItem);
		mQuickAction.addActionItem(shareItem);
		mQuickAction.addActionItem(spellWordItem);
		mQuickAction.addActionItem(speakWordItem);
		setOnActionItemClickListener(mQuickAction);
		// Must run after mWebView exists, because it writes MyWebView.oldSize, which applyPrefs
		// and the comment popup read later.
		loadPrefs();
		
		// The text-settings preview page is copied from raw resources into the internal data
		// directory only when it is not already there.
		String demoFilePath = Utils.getInternalAppDataDir(context) + "/"
		+ "text_settings_preview.html";
		if (!(new File(demoFilePath).exists())) {
			InputStream copyStream = context.getResources().openRawResource(
					R.raw.text_settings_preview);
			Utils.createParentDirs(demoFilePath);
			Utils.copy(copyStream, demoFilePath);
		}
		
		updateWidget();

	}

	/**
	 * Chooses key handling from masterFSMState. In the comment popup, Back saves a changed comment
	 * and closes the popup, and the arrows cycle popup focus. In the bookmark popup, any key
	 * closes the popup without saving. Otherwise Back leaves long-press or speaking state and is
	 * forwarded to the web view, Up and Down cycle nav-bar focus, and Left and Right return focus
	 * to the web view. Keys left unhandled go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = false;
		Log.d("EpubReader.onKeyDown: masterFSMState=" + masterFSMState);
		if (speechManager.isSilent()) {
			speechManager.stopSpeaking();
		}
		switch (masterFSMState) {

		case MASTER_COMMENT_POPUP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // 'back' key
				// An empty comment saves nothing, but the code below still closes the popup and
				// leaves select mode.
				String comment = commentContent.getText().toString();
				if (comment.length() == 0) {
					success = true;
				} else {

					// A save happens only when the text differs from savedCommentForID, the text
					// the popup opened with. In adding mode it inserts over the selection span
					// range; otherwise it updates the entry found by commentTouchedIDSiblings.
					// write_page is set before either call.
					if (mWebView.savedCommentForID == null
							|| !comment.equals(mWebView.savedCommentForID)) {
						if (addingNotes) {
							mWebView.write_page = true;

							mWebView.insertHighLightInfo(comment,
									mWebView.startSelectionSpanIndex,
									mWebView.endSelectionSpanIndex);
						} else {
							mWebView.write_page = true;
							mWebView.updateHighLightInfo(comment,
									mWebView.commentTouchedIDSiblings);
						}
						showToast(R.string.toast_editing_comment);
					}
				}
				navBarLinearLayout.setVisibility(View.VISIBLE);
				mWebView.leaveSelectMode();
				commentsPopupView.setVisibility(View.GONE);
				success = true;
				mWebView.savedCommentForID = null;
				setFocusToWebview();
				break;

			case KeyEvent.KEYCODE_DPAD_UP: // 'up' key
			case KeyEvent.KEYCODE_DPAD_LEFT: // 'left' key
				focusOnPreviousViewCommentsPopup();
				success = true;
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN: // 'down' key
			case KeyEvent.KEYCODE_DPAD_RIGHT: // 'right' key
				focusOnNextViewCommentsPopup();
				success = true;
				break;

			default:
			}

			break;

		// Any key in the bookmark popup hides it and resets the state, so the typed description is
		// dropped; only the close button saves a bookmark.
		case MASTER_ADD_BOOKMARKS_POPUP:
			commentsPopupView.setVisibility(View.GONE);
			resetMasterFSMState();
			success = true;
			break;

		default:
			switch (keyCode) {
			// Back steps out of long-press prep or out of speaking before the web view handles the
			// key.
			case KeyEvent.KEYCODE_BACK: // 'back' key
				if (masterFSMState == MASTER_LONGPRESS_PREP)
					resetMasterFSMState();
				else if (masterFSMState == MASTER_STATE_READING_SPEAKING) {
					masterFSMState = MASTER_STATE_READING_SILENT;
				}
				mWebView.onKeyDown(keyCode, event);
				success = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP: // 'up' key i.e. select previous
											// option
				focusOnPreviousView();

				success = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// On Ice Cream Sandwich and later, Down silences speech before moving focus.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mWebView.silenceTTS();
				}
				focusOnNextView();
				success = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// When focus is elsewhere, the index jumps back to the web view and the key is
				// forwarded. When the index is already 0, success stays false and the superclass
				// handles the key. Older platforms also move focus to the web view explicitly.
				if (navBarViewsIndex != 0) {
					navBarViewsIndex = 0;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mWebView.requestFocus();
					}
					mWebView.onKeyDown(keyCode, event);
					success = true;
				}
			}
		}
		if (!success) {
			success = super.onKeyDown(keyCode, event);
		}
		return success;
	}

	/**
	 * Looks up every instance of LastReadBookWidgetProvider and broadcasts ACTION_APPWIDGET_UPDATE
	 * with their ids. It runs on create and on each pause.
	 */
	private void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(getApplicationContext(), LastReadBookWidgetProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(componentName);
		Intent update_widget = new Intent();
		update_widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		update_widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(update_widget);
	}

	/**
	 * Steps the nav-bar focus back with wrap-around: with five views, index 0 goes to 4, and the
	 * starting -1 also goes to 4. navBarViews must already be set, which swapNavBar does from
	 * showNavBarInit.
	 */
	public static void focusOnPreviousView() {
		navBarViewsIndex = navBarViewsIndex - 1;
		if (navBarViewsIndex < 0) {
			navBarViewsIndex = navBarViews.size() - 1;
		}
		View v = navBarViews.get(navBarViewsIndex);
		v.requestFocus();
		Log.d("currentFocusedViewIndex=" + navBarViewsIndex);
	}

	/**
	 * Steps the nav-bar focus forward with wrap-around: with five views, index 4 goes to 0.
	 */
	public static void focusOnNextView() {
		navBarViewsIndex = navBarViewsIndex + 1;
		if (navBarViewsIndex > navBarViews.size() - 1) {
			navBarViewsIndex = 0;
		}
		View v = navBarViews.get(navBarViewsIndex);
		v.requestFocus();
		Log.d("currentFocusedViewIndex=" + navBarViewsIndex);
	}
	
	
	/**
	 * Backward popup cycle over three views: -1 or 0 goes to 2, the close button.
	 */
	public static void focusOnPreviousViewCommentsPopup() {
		currentFocusedViewIndexCommentsPopup = currentFocusedViewIndexCommentsPopup - 1;
		if (currentFocusedViewIndexCommentsPopup < 0) {
			currentFocusedViewIndexCommentsPopup = cyclicFocusableViewsCommentsPopup
				.size() - 1;
		}
		cyclicFocusableViewsCommentsPopup.get(currentFocusedViewIndexCommentsPopup)
			.requestFocus();
	}

	/**
	 * Forward popup cycle: 2 wraps to 0, the text field; the starting -1 also goes to 0.
	 */
	public static void focusOnNextViewCommentsPopup() {
		currentFocusedViewIndexCommentsPopup = currentFocusedViewIndexCommentsPopup + 1;
		if (currentFocusedViewIndexCommentsPopup > cyclicFocusableViewsCommentsPopup
				.size() - 1) {
			currentFocusedViewIndexCommentsPopup = 0;
		}
		cyclicFocusableViewsCommentsPopup.get(currentFocusedViewIndexCommentsPopup)
				.requestFocus();
	}

	/**
	 * Attaches the click listener for one popup button id; onCreate calls it once per button. An
	 * unknown id falls through the switch and attaches nothing.
	 */
	public void setOnClickListenerForComments(int imageViewID) {
		switch (imageViewID) {
		case R.id.viewnotespopup_comment_record_note:
			// The record button toggles. Stopping ignores recorder errors and restores the
			// microphone icon. Starting records to <unzipDir>/<current millis>; the icon changes
			// to the save icon only if start succeeds, so a failed start leaves the button ready
			// to try again.
			buttonRecordComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (currentlyRecording) {
						try {
							audioRecorder.stop();
						} catch (Exception e) {

						}
						currentlyRecording = false;
						buttonRecordComment
								.setBackgroundResource(android.R.drawable.ic_btn_speak_now);
					} else {
						currentRecordedNoteIndex = System.currentTimeMillis();
						currentRecordedNoteParentPath = mWebView.epubBook.unzipDir;

						audioRecorder = new AudioRecorder(
								currentRecordedNoteParentPath + File.separator
										+ currentRecordedNoteIndex);

						try {
							audioRecorder.start();
							currentlyRecording = true;
						} catch (Exception e) {
							currentlyRecording = false;
						}
						if (currentlyRecording) {
							buttonRecordComment
									.setBackgroundResource(android.R.drawable.ic_menu_save);
						}
					}
				}
			});
			break;
		case R.id.viewnotespopup_comment_play_note:
			// Needs a recording from this activity, through audioRecorder. The first tap creates
			// the player and plays audioRecorder.path. Later taps toggle pause and resume, and
			// completion restores the play icon. A failed setup releases the player and nulls it,
			// so the next tap starts over.
			buttonPlayComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (audioRecorder != null) {
						if (mPlayer == null) {
							mPlayer = new MediaPlayer();
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer arg0) {
									buttonPlayComment
											.setBackgroundResource(android.R.drawable.ic_media_play);
								}
							});
							Log.d("SaGu", "trying to play "+audioRecorder.path);
							try {
								mPlayer.setDataSource(audioRecorder.path);
								mPlayer.prepare();
								mPlayer.start();
								buttonPlayComment
										.setBackgroundResource(android.R.drawable.ic_media_pause);
							} catch (Exception e) {
								mPlayer.release();
								mPlayer = null;
							}
						} else {
							if (mPlayer.isPlaying()) {
								mPlayer.pause();
								buttonPlayComment
										.setBackgroundResource(android.R.drawable.ic_media_play);
							} else {
								mPlayer.start();
								buttonPlayComment
										.setBackgroundResource(android.R.drawable.ic_media_pause);
							}
						}
					}
				}
			});
			break;
		case R.id.viewnotespopup_comment_speak:
			buttonSpeak.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.speakSelectedText(Menu.FIRST + 2);
				}
			});
			break;

		case R.id.viewnotespopup_comment_spell:
			buttonSpell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.spellSelectedText(Menu.FIRST + 2);
				}
			});
			break;

		case R.id.viewnotespopup_comment_mathml:
			// Launches an external editor by explicit class name for a result. The returned
			// "mathmlFile" text arrives in onActivityResult under REQUEST_OPEN_MATHWRITE and is
			// stored as a comment on the current selection.
			buttonMathmlComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName("org.britelin.myscript",
							"org.britelin.myscript.Splash");
					intent.putExtra("invokedByIGR", true);
					activity.startActivityForResult(intent, Utils.REQUEST_OPEN_MATHWRITE);
				}
			});
			break;
		case R.id.viewnotespopup_comment_delete:
			// This button is also the save button in adding mode; showNotes sets its icon. It
			// hides the keyboard, and acts on the comment only while masterFSMState is
			// MASTER_COMMENT_POPUP. Whatever the state, it always closes the popup and returns
			// focus to the web view.
			buttonDeleteComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					navBarLinearLayout.setVisibility(View.VISIBLE);
					String value = commentContent.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							commentContent.getWindowToken(), 0);
					// Adding: empty text becomes "HighLight". A negative startSelectionSpanIndex
					// means there is no fresh selection, so the existing entry is updated through
					// its sibling ids; otherwise a new entry is inserted over the span range.
					// Deleting: the database row is removed and the page marks are cleared.
					if (masterFSMState == MASTER_COMMENT_POPUP) {
						if (addingNotes) {
							if (value.length() == 0) {
								value = "HighLight";
							}
							mWebView.write_page = true;
							if (mWebView.startSelectionSpanIndex < 0) {
								mWebView.updateHighLightInfo(value,
										mWebView.commentTouchedIDSiblings);
								showToast(R.string.toast_editing_comment);
								resetMasterFSMState();
							} else {

								mWebView.insertHighLightInfo(value,
										mWebView.startSelectionSpanIndex,
										mWebView.endSelectionSpanIndex);
								mWebView.leaveSelectMode();
								showToast(R.string.toast_adding_comment);
							}
						} else {
							String epubFolderName = mWebView.epubBook.unzipDir;
							if (mWebView.commentTouchedIDSiblings != null) {
								deleteHighLightedNotes(epubFolderName,
										mWebView.commentTouchedIDSiblings,
										mWebView.savedCommentForID);
								// The sibling-id string loses its first and last character, and
								// the rest becomes the argument list of the page's
								// clear-marked-ids call. A page save follows in the same script.
								String deleteIDs = mWebView.commentTouchedIDSiblings
										.substring(
												1,
												mWebView.commentTouchedIDSiblings
														.length() - 1);
								mWebView.runScript("IDEAL_INTERFACE_ClearMarkedIDs("
										+ deleteIDs + ");IDEAL_INTERFACE_SavePage();");
							}
							mWebView.leaveSelectMode();
							mWebView.write_page = true;
							showToast(R.string.toast_comment_deleted);
						}
						mWebView.savedCommentForID = null;
					}

					commentsPopupView.setVisibility(View.GONE);
					setFocusToWebview();
					if (Utils.talkbackServiceRunning) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							String announce = getString(R.string.comments_dismmissed);
							speechManager.announceMessage(announce, false,false);
						}
					}
				}
			});
			break;
		case R.id.viewnotespopup_comment_close:
			// Closing saves by state. In the bookmark popup, empty text becomes "BookMark" and a
			// bookmark is inserted. In all other states the comment is saved only if it changed
			// from savedCommentForID, then select mode ends. Both paths hide the popup and, on Ice
			// Cream Sandwich and later in screen-reader mode, announce the dismissal.
			buttonCloseComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					navBarLinearLayout.setVisibility(View.VISIBLE);
					Log.d("clicked close button");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							commentContent.getWindowToken(), 0);
					String value;
					switch (masterFSMState) {
					case MASTER_ADD_BOOKMARKS_POPUP:
						value = commentContent.getText().toString();
						if (value.length() == 0) {
							value = "BookMark";
						}
						mWebView.insertBookMarkInfo(value);
						showToast(R.string.bookmarks_success);
						resetMasterFSMState();
						break;
					default:
						value = commentContent.getText().toString();
						Log.d("mWebView.startSelectionSpanIndex="+mWebView.startSelectionSpanIndex);
						if (mWebView.savedCommentForID == null
								|| !value.equals(mWebView.savedCommentForID)) {
							mWebView.write_page = true;
							Log.d("mWebView.startSelectionSpanIndex="+mWebView.startSelectionSpanIndex);
							// No fresh selection: if commentElementId is set, the page script adds
							// the comment to that element, with both element ids passed through
							// escapeJsString. Otherwise the stored entry found by the sibling ids
							// is updated. With a selection, a new entry is inserted over the span
							// range.
							if (mWebView.startSelectionSpanIndex < 0) {
								if (mWebView.commentElementId != null) {
									// escape the comment for the script's string literal
									String jsValue = value.replace("\\", "\\\\")
											.replace("'", "\\'").replace("\n", "\\n");
									mWebView.runScript("IDEAL_INTERFACE_AddComment('"+escapeJsString(mWebView.commentElementId)+"','"+jsValue+"','"+escapeJsString(mWebView.commentTouchedElementId)+"');");
								} else {
									mWebView.updateHighLightInfo(value,
											mWebView.commentTouchedIDSiblings);
								}
								showToast(R.string.toast_editing_comment);
								resetMasterFSMState();

							} else {
								mWebView.insertHighLightInfo(value,
										mWebView.startSelectionSpanIndex,
										mWebView.endSelectionSpanIndex);								
								showToast(R.string.toast_adding_comment);
							}
						}
						mWebView.leaveSelectMode();
						mWebView.savedCommentForID = null;
						break;
					}
					commentsPopupView.setVisibility(View.GONE);
					setFocusToWebview();
					if (Utils.talkbackServiceRunning) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							String announce = getString(R.string.comments_dismmissed);
							speechManager.announceMessage(announce, false,false);
						}
					}
				}
			});
			break;
		}
	}

	/**
	 * Deletes the highlight_info_table rows whose id list, description and book folder all match.
	 * It returns false if an exception occurs, and the database is closed in all cases.
	 * String.valueOf turns a null argument into the text "null", so a null matches only rows
	 * holding that literal text.
	 */
	public boolean deleteHighLightedNotes(String epubFolderName,
			String highlighted_ids_csv, String bookmark_description) {
		SQLiteDatabase database = null;
		boolean success = true;
		try {
			database = mWebView.epubBook.dbHelper.getWritableDatabase();
			String whereClause = "highlighted_text_ids_CSV=? AND bookmark_description=? AND epub_name=?";
			String[] whereArgs = { String.valueOf(highlighted_ids_csv),
					String.valueOf(bookmark_description),
					String.valueOf(epubFolderName) };
			database.delete("highlight_info_table", whereClause, whereArgs);
		} catch (Exception e) {
			success = false;
			Log.w(e);
		} finally {
			try {
				database.close();
			} catch (Exception ex) {
			}
		}
		return success;
	}

	/**
	 * Dispatches quick-action taps. Copy and share also leave select mode. Comment opens the popup
	 * in adding mode. Lookup passes the text of the selected span range to
	 * searchIntentLauncherDialog. Spell and speak keep the selection.
	 */
	public void setOnActionItemClickListener(QuickAction mQuickAction) {
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {

						switch (actionId) {

						case WHAT_ID_COPY:
							mWebView.copyToClipboard();
							mWebView.leaveSelectMode();
							break;

						case WHAT_ID_COMMENT:
							/* bring up view notes popup */
							showNotes(true, false);
							break;

						case WHAT_ID_LOOKUP:
							String search = mWebView.getHighlightedText(
									mWebView.startSelectionSpanIndex,
									mWebView.endSelectionSpanIndex, -1);
							searchIntentLauncherDialog(search);

							break;

						case WHAT_ID_SHARE:
							mWebView.shareSelectedText(EpubReader.this);
							mWebView.leaveSelectMode();
							break;

						case WHAT_ID_SPELL:
							mWebView.spellSelectedText(1);
							break;

						case WHAT_ID_PRONOUNCE:
							mWebView.speakSelectedText(1);
							break;

						default:
							break;
						}
					}
				});

	}

	/**
	 * Sends a synthetic left-shift key-down to the web view; any failure is rethrown as an
	 * AssertionError.
	 */
	public void SelectText() {
		int keyDown = KeyEvent.ACTION_DOWN;
		try {
			KeyEvent shiftPressEvent = new KeyEvent(0, 0, keyDown,
					KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(mWebView);
		} catch (Exception e) {
			throw new AssertionError(e);
		}

	}

	/**
	 * One dialog per SpeechManager error code. Only missing language data offers a button that
	 * starts ACTION_INSTALL_TTS_DATA; the other known codes get an OK button with no action. An
	 * unknown code shows only the title.
	 */
	public void showTTSErrorDialog(int error_id) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(context.getResources().getString(
				R.string.tts_init_error));
		switch (error_id) {
		case SpeechManager.TTS_SILENT_MODE:
			alert.setMessage(context.getResources().getString(
					R.string.tts_init_silent_mode));
			alert.setNeutralButton("OK.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;
		case SpeechManager.TTS_NOT_AVAILABLE:
			alert.setMessage(context.getResources().getString(
					R.string.tts_unavailable));
			alert.setNeutralButton("OK.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;
		case SpeechManager.TTS_LANG_MISSING_DATA:
			/*
			 * missing data case
			 */
			alert.setMessage(context.getResources().getString(
					R.string.tts_init_error_msg_lang_missing));
			alert.setPositiveButton(getString(R.string.install_now),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent installIntent = new Intent();
							installIntent
									.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(installIntent);
						}
					});
			alert.setNeutralButton(getString(R.string.install_later),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;
		case SpeechManager.TTS_LANG_NOT_SUPPORTED:
			/*
			 * unsupported case
			 */
			alert.setMessage(context.getResources().getString(
					R.string.tts_init_error_msg_lang_not_supported));
			alert.setNeutralButton("OK.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;

		default:

			break;
		}
		alert.show();
	}

	/**
	 * Only WHAT_ADD_BOOKMARK acts on the typed text, with empty text becoming "BookMark";
	 * WHAT_ADD_COMMENT and cancel do nothing.
	 */
	public void addCommentDiaglog(String commentParameters, String title,
			String describe, int WHAT_MSG) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(describe);
		final int what = WHAT_MSG;
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				switch (what) {
				case WHAT_ADD_BOOKMARK:
					if (value.length() == 0) {
						value = "BookMark";
					}
					mWebView.insertBookMarkInfo(value);
					showToast(R.string.bookmarks_success);
					break;

				case WHAT_ADD_COMMENT:
					break;
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Item 0 opens the popup as a bookmark-naming form and runs page script 1. Items 1 and 2 open
	 * the bookmark list for viewing or deleting. Their result comes back under
	 * REQUEST_CODE_EPUBREADER_BOOKMARKS.
	 */
	public void addBookMarkDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		CharSequence[] items = getResources().getStringArray(
				R.array.bookmarksDialog);

		alert.setTitle(R.string.bookmarks);

		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					showNotesBookmark();
					mWebView.runScript(1, null);
					break;
				case 1:
					String bookTitle = mWebView.epubBook.bookTitle;
					boolean deleteView = false;
					String epubFolderName = mWebView.epubBook.unzipDir;
					startBookMarkView(context, EpubReader.this, epubFolderName,
							bookTitle, deleteView);
					break;

				case 2:
					bookTitle = mWebView.epubBook.bookTitle;
					deleteView = true;
					epubFolderName = mWebView.epubBook.unzipDir;
					startBookMarkView(context, EpubReader.this, epubFolderName,
							bookTitle, deleteView);
					showToast(R.string.bookmarks_delete);
					break;
				}
			}
		});
		alert.show();
	}

	/**
	 * Only entries 1 and 2 of highlightDialog are offered, so dialog positions 0 and 1 map to the
	 * view and delete lists. Entry 0 is reachable only through processAccessibleDialog.
	 */
	public void addHighlightedNotesDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		CharSequence[] itemsOrig = getResources().getStringArray(
				R.array.highlightDialog);
		CharSequence[] items = { itemsOrig[1], itemsOrig[2] };

		alert.setTitle(R.string.highlighted_texts);

		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					String bookTitle = mWebView.epubBook.bookTitle;
					boolean deleteView = false;
					String epubFolderName = mWebView.epubBook.unzipDir;
					startHighlightedNotesView(context, EpubReader.this,
							epubFolderName, bookTitle, deleteView);
					break;
				case 1:
					bookTitle = mWebView.epubBook.bookTitle;
					deleteView = true;
					epubFolderName = mWebView.epubBook.unzipDir;
					startHighlightedNotesView(context, EpubReader.this,
							epubFolderName, bookTitle, deleteView);
					showToast(R.string.highlight_delete);
					break;
				}
			}
		});
		alert.show();
	}

	/**
	 * Item 0 starts a web search and item 1 a dictionary search for the given text, each with its
	 * own request code.
	 */
	public void searchIntentLauncherDialog(final String value) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		CharSequence[] items = getResources()
				.getStringArray(R.array.lookupDialog);
		final String search = value;
		alert.setTitle(R.string.lookup_title);

		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Utils.startSearchIntent(getApplicationContext(),
							EpubReader.this, search, Utils.REQUEST_GOOGLE_SEARCH);
					break;
				case 1:
					Utils.startSearchIntent(getApplicationContext(),
							EpubReader.this, search, Utils.REQUEST_DICTIONARY_SEARCH);
					break;
				}
			}
		});
		alert.show();
	}

	/**
	 * The speech manager is initialised again on every start, before the superclass runs.
	 */
	@Override
	protected void onStart() {
		speechManager.init();
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("EpubReader.stopped");
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (overlay != null) {
			overlay.setContentDescription(bookName);
		}
		updateWidget();		// the book just read is now the last-read book
		super.onPause();
	}

	/**
	 * If settings changed while another screen was open, they are applied once and the flags are
	 * cleared. When the page is loaded and text settings changed, WHAT_JS_STARTED shows the wait
	 * dialog first, and applyPrefs gets true so that it also appends the re-layout call.
	 */
	@Override
	public void onResume() {
		Log.d("mWebView.currentlyDisplayedURL=" + mWebView.currentlyDisplayedURL);
		if(ePub3Book && !NAV_BAR_ON)	
			showNavBar();
		if (SettingsPref.settingsChanged || TextSettingsPref.settingsChanged) {
			boolean showJSStarted = false;
			if (mWebView.pageLoaded && SettingsPref.textSettingsChanged) {
				handler.sendEmptyMessage(WHAT_JS_STARTED);
				SettingsPref.textSettingsChanged = false;
				showJSStarted = true;
			}
			applyPrefs(showJSStarted);
			SettingsPref.settingsChanged = false;
			TextSettingsPref.settingsChanged = false;
		}
		
		setFocusToWebview();
		super.onResume();
	}



	/**
	 * Only in screen-reader mode does this move focus and reset the nav-bar index to the web view;
	 * otherwise it does nothing.
	 */
	public void setFocusToWebview() {
		if (Utils.talkbackServiceRunning) {
			mWebView.requestFocus();
			navBarViewsIndex = FOCUS_INDEX_WEBVIEW;
		}
	}
	

	/**
	 * Called with the result of an intent.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("resultCode=" + resultCode);

		// the TTS data check result is handled whatever its result code
		if (requestCode != Utils.REQUEST_CHECK_TTS_DATA) {
			// Every request except the TTS data check returns here when the result is not OK or
			// carries no data. For the accessible dialog and the quick-action menu, select mode is
			// also left, so a dismissed menu drops the selection.
			if (data == null || resultCode != RESULT_OK) {
				switch (requestCode) {
				case Utils.REQUEST_CODE_ACCESSIBLE_DIALOG:
				case Utils.REQUEST_CODE_QUICKACTION_MENU:
					mWebView.leaveSelectMode();
					break;
				}
				return;
			}
		}

		// Every case runs inside one try, so a missing extra or a failing call is logged and the
		// result is dropped.
		try {
			switch (requestCode) {
			// Non-empty editor output is stored as a comment over the current selection span
			// range, after which the popup closes and select mode ends.
			case Utils.REQUEST_OPEN_MATHWRITE: { // MathML editor
				String mathml = data.getStringExtra("mathmlFile");
				if (mathml != null && mathml.length() > 0) {
					mWebView.insertHighLightInfo(mathml,
							mWebView.startSelectionSpanIndex,
							mWebView.endSelectionSpanIndex);
					showToast(R.string.toast_adding_comment);
					commentsPopupView.setVisibility(View.GONE);
					mWebView.leaveSelectMode();
				}
				break;
			}
			// An anchor is added when present: file "ch3.html" with bookmark id "bm12" loads
			// "ch3.html#bm12". The SMIL id and elapsed audio time let media-overlay playback
			// resume at the bookmark.
			case Utils.REQUEST_CODE_EPUBREADER_BOOKMARKS: { // bookmarks list
				String epubFileName = data.getStringExtra("epubFileName");
				String bookmarkID = data.getStringExtra("bookmarkID");
				String bookmarkTitle = getString(R.string.bookmark) + " "
						+ data.getStringExtra("bm_title");
				String currentSMILId = data.getStringExtra("smilID");
				int audioElapsedTime = data.getIntExtra("audioPlayedTime",0);
				
				if (bookmarkID != null) {
					// open the file at the bookmarked anchor
					epubFileName = epubFileName + "#" + bookmarkID;
				}
				mWebView.loadTarget(epubFileName, bookmarkTitle, EpubBook.BASEDIR_NONE,currentSMILId,audioElapsedTime);

				break;
			}

			// A CHECK_VOICE_DATA_PASS result sets passTTSDataCheck; any other result launches the
			// TTS data installer.
			case Utils.REQUEST_CHECK_TTS_DATA:
				try {
					Log.d("REQUEST_CHECK_TTS_DATA: resultCode=" + resultCode);
					List<String> availableVoices = data
							.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
					Log.d("availableVoices=" + availableVoices);

					if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
						passTTSDataCheck = true;
						Log.d("SaGu","va "+passTTSDataCheck);
					} else {
						Intent installTTSIntent = new Intent();
						installTTSIntent
								.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installTTSIntent);
					}

				} catch (Exception ex) {
					Log.w(ex);
				}
				break;
			// Passes the chosen index and the array it came from to processAccessibleDialog, which
			// runs the matching action.
			case Utils.REQUEST_CODE_ACCESSIBLE_DIALOG: // accessible dialog
				if (data != null && resultCode == RESULT_OK) {
					int selectIndex = data.getIntExtra("selectIndex", 0);
					int arrayId = data.getIntExtra("arrayId", 0);
					processAccessibleDialog(selectIndex, arrayId);
				}else{
					mWebView.leaveSelectMode();
				}
				break;
			// In the view list, the chosen note is opened at its first highlighted id. In the
			// delete list, ids stored in mPrefs under the current HTML file name are cleared from
			// the page.
			case Utils.REQUEST_CODE_EPUBREADER_HIGHLIGHTED: { // highlighted notes list
				String epubFileName = data.getStringExtra("epubFileName");
				String first_highlighted_id = data
						.getStringExtra("first_highlighted_id");
				String bookmark_desc = getString(R.string.note) + " "
						+ data.getStringExtra("ht_title");
				boolean deleteView = data
						.getBooleanExtra("deleteView", false);

				Log.d("SaGu", "called " + deleteView);
				if (!deleteView) {
					mWebView.openHighlightedLocation(epubFileName,
							bookmark_desc, first_highlighted_id);
					Log.d("SaGu", epubFileName + " " + first_highlighted_id);
				} else {
					String deleteIDs = mPrefs
							.getString(mWebView.epubBook.getCurrentHtmlFile(),
									null);
					Log.d("SaGu", "Delete IDs " + deleteIDs);
					if (deleteIDs != null) {
						removeHighlightedComments(deleteIDs);
					}
				}
				break;
			}
			// The chosen target is loaded relative to the NCX base directory.
			case Utils.REQUEST_CODE_EPUBREADER_TOC: { // table of contents
				String target = data.getStringExtra("target");
				String name = data.getStringExtra("target_title");
				mWebView.loadTarget(target, name, EpubBook.BASEDIR_NCX, true, null, -1);
				break;
			}
			}

		} catch (Exception ex) {
			Log.w(ex);
		}

	}

	/**
	 * Announces "<item> selected" (spoken in screen-reader mode, toasted otherwise), then
	 * dispatches on the array and index. For example, index 3 of accessibleQuickActionMenu starts
	 * a web search on the selected text. It returns true for the cases that set success; pairs no
	 * case matches return false.
	 */
	public boolean processAccessibleDialog(int selectIndex, int arrayId){
		Log.d("processAccessibleDialog");
		boolean success = false;
		Resources res = EpubReader.this.getResources();
		String arrays[] = res.getStringArray(arrayId);
		String s = arrays[selectIndex];
		s += (" " + getString(R.string.selected));
		if (Utils.talkbackServiceRunning) {
			speechManager.announceMessage(s, true, false);
		} else {
			showToast(s);
		}
		String bookTitle;
		boolean deleteView;
		String epubFolderName;
		switch (arrayId) {
		case R.array.accessibleQuickActionMenu:
			switch (selectIndex) {
			case 0:
				mWebView.copyToClipboard();
				success = true;
				break;
			case 1:
				// comment
				showNotes(true, false);
				success = true;
				break;
			case 2:
				mWebView.shareSelectedText(EpubReader.this);
				success = true;
				break;
			case 3:
			case 4:
				String search = mWebView.getHighlightedText(
						mWebView.startSelectionSpanIndex,
						mWebView.endSelectionSpanIndex, -1);
				if (selectIndex == 3) {
					Utils.startSearchIntent(getApplicationContext(),
							EpubReader.this, search, Utils.REQUEST_GOOGLE_SEARCH);
					success = true;
				} else {
					Utils.startSearchIntent(getApplicationContext(),
							EpubReader.this, search, Utils.REQUEST_DICTIONARY_SEARCH);
					success = true;
				}
				break;
			}
			break;

		case R.array.bookmarksDialog:
			switch (selectIndex) {
			case 0:
				showNotesBookmark();
				mWebView.runScript(1, null);
				success = true;
				break;
			case 1:
				bookTitle = mWebView.epubBook.bookTitle;
				deleteView = false;
				epubFolderName = mWebView.epubBook.unzipDir;
				startBookMarkView(context, EpubReader.this,
						epubFolderName, bookTitle, deleteView);
				success = true;
				break;
			case 2:
				bookTitle = mWebView.epubBook.bookTitle;
				deleteView = true;
				epubFolderName = mWebView.epubBook.unzipDir;
				startBookMarkView(context, EpubReader.this,
						epubFolderName, bookTitle, deleteView);
				Toast.makeText(
						getApplicationContext(),
						"Select book marks to delete.",
						Toast.LENGTH_SHORT).show();
				success = true;
				break;
			}
			break;
		case R.array.highlightDialog:
			switch (selectIndex) {
			case 0:
				if(speechManager!=null)
					speechManager.announceMessage(context.getString(R.string.add_note_list), true, false);
				clickAction(R.id.nav_bar_layout_selection_mode);
				break;
			case 1:
				bookTitle = mWebView.epubBook.bookTitle;
				deleteView = false;
				epubFolderName = mWebView.epubBook.unzipDir;
				startHighlightedNotesView(context, EpubReader.this,
						epubFolderName, bookTitle, deleteView);
				success = true;
				break;
			case 2:
				bookTitle = mWebView.epubBook.bookTitle;
				deleteView = true;
				epubFolderName = mWebView.epubBook.unzipDir;
				startHighlightedNotesView(context, EpubReader.this,
						epubFolderName, bookTitle, deleteView);
				showToast(R.string.highlight_delete);
				success = true;
				break;
			}
			break;
		}
		return success;
	}
	
	/**
	 * Missing preferences fall back: vocabulary level to "1", colours to black text on white. A
	 * stored font size of 0 means unset and is replaced by a default for the screen size. The
	 * result has a floor of 20, so 16 becomes 20 and 24 stays 24.
	 */
	void loadPrefs() {
		vocabAssistLevel = Integer.parseInt(mPrefs.getString(
				"vocab_settings", "1"));
		
		hlght_text_fg_color = mPrefs.getString("hlght_text_fg_color",
				null);
		hlght_text_bg_color = mPrefs.getString("hlght_text_bg_color",
				null);
		
		setTextColor(mPrefs.getString("text_fg_color", null));
		setBackgroundColor(mPrefs.getString("text_bg_color", null));

		
		letter_spacing = mPrefs.getString("letter_spacing", null);
		line_spacing = mPrefs.getString("line_spacing", null);
		word_spacing = mPrefs.getString("word_spacing", null);

		int storedSize = Utils.fetchBookFontSize(context);
		Log.d("storedSize=" + storedSize);
		if (storedSize == 0) {
			storedSize = Utils.getBookFontSizeAccordingToScreenSize(context);
			Log.d("storedSize=" + storedSize);
		}

		MyWebView.oldSize = Math.max(20, storedSize);
		Log.d("loadPrefs: oldSize="+MyWebView.oldSize);

	}

	/**
	 * Stores the speaking level as a label: 0 Spelling, 1 Words, 2 Sentences, 3 Paragraphs, 4
	 * Windows. Any other level commits the editor without changes.
	 */
	public static void updateGranularityLevelInSettings(int level) {
		SharedPreferences.Editor preferenceEditor = mPrefs.edit();
		switch (level) {
		case 0:
			preferenceEditor.putString("speak_level_settings", "Spelling");
			break;

		case 1:
			preferenceEditor.putString("speak_level_settings", "Words");
			break;

		case 2:
			preferenceEditor.putString("speak_level_settings", "Sentences");
			break;

		case 3:
			preferenceEditor.putString("speak_level_settings", "Paragraphs");
			break;

		case 4:
			preferenceEditor.putString("speak_level_settings", "Windows");
			break;
		}

		preferenceEditor.commit();
	}

	/**
	 * Closes the web view and touch detector before shutting speech down; the web view reference
	 * is nulled.
	 */
	@Override
	public void onDestroy() {

		if (mWebView != null) {
			mWebView.close();
			mWebView = null;
		}
		if (touchDetector != null)
			touchDetector.close();
		Log.d("EpubReader.stopped");

		speechManager.stopSpeaking();
		speechManager.shutdown();
		super.onDestroy();
	}

	/**
	 * While a dialog is shown, rotation is ignored and the orientation is not locked. Otherwise
	 * the new orientation is recorded, WHAT_ORIENTATION_CHANGED re-runs layout behind a wait
	 * dialog, and the screen is locked to the new orientation. dismissDialog() unlocks it outside
	 * screen-reader mode.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("configuration change called: dialogDisplayed=" + dialogDisplayed);
		if (!dialogDisplayed) {
			orientation = newConfig.orientation;
			Log.d("configuration changed");
			handler.sendEmptyMessage(EpubReader.WHAT_ORIENTATION_CHANGED);
			setRequestedOrientation(Utils.lockedOrientation(orientation));
		}
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Opening the options menu stops speech.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		speechManager.stopSpeaking();
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Hides navigation toolbar/menu bar at the bottom of the screen.
	 */
	public void hideNavBar() {
		// Sets the flag to the opposite of the wanted state so that toggleNavBar flips it to
		// hidden; showNavBar does the same for shown.
		NAV_BAR_ON=true;
		toggleNavBar();
	}

	/**
	 * Shows navigation toolbar/menu bar at the bottom of the screen.
	 */
	public void showNavBar() {
		NAV_BAR_ON=false;
		toggleNavBar();
	}

	/**
	 * Toggles navigation toolbar/menu bar at the bottom of the screen.
	 */
	public void toggleNavBar() {
		// Toggle NAV_BAR_ON
		SharedPreferences sPref = context.getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Only six buttons are toggled: bookmarks, notes, settings, contents and both arrows. The
		// new state is written to the private preference file, and WHAT_ORIENTATION_CHANGED is
		// posted so the page lays out again for the changed height.
		SharedPreferences.Editor preferenceEditor = sPref.edit();

		int visibility = View.VISIBLE;
		if (NAV_BAR_ON) {
			// Hide nav bar
			visibility = View.GONE;
			NAV_BAR_ON = false;
		} else {
			// Show nav bar
			visibility = View.VISIBLE;
			NAV_BAR_ON = true;
		}

		// Set visibility
		navBarButtonBookmarks.setVisibility(visibility);
		navBarButtonNotes.setVisibility(visibility);
		navBarButtonSettings.setVisibility(visibility);
		navBarButtonToc.setVisibility(visibility);
		navBarButtonLeftArrow.setVisibility(visibility);
		navBarButtonRightArrow.setVisibility(visibility);

		// Store NAV_BAR_ON value in prefs.
		preferenceEditor.putBoolean(NAV_BAR_ON_VAL, NAV_BAR_ON);
		preferenceEditor.commit();
		
		// post the deduced info to resize webview
		handler.sendEmptyMessage(WHAT_ORIENTATION_CHANGED);
	}

	/**
	 * Finds each nav-bar button, attaches clickAction, and caches its content description. It then
	 * sizes the buttons' margins, builds the four focus lists and shows the full bar. It must run
	 * after setContentView and after mWebView exists.
	 */
	public void showNavBarInit(int spacingForScreenSize) {
		navBarButtonHelp = (Button) findViewById(R.id.nav_bar_layout_help);
		buttonOnClickListner(R.id.nav_bar_layout_help);
		contentDescriptionsMap.put(R.id.nav_bar_layout_help,
				navBarButtonHelp.getContentDescription());
		navBarButtonBookmarks = (Button) findViewById(R.id.nav_bar_layout_bookmarks);
		buttonOnClickListner(R.id.nav_bar_layout_bookmarks);
		contentDescriptionsMap.put(R.id.nav_bar_layout_bookmarks,
				navBarButtonBookmarks.getContentDescription());

		navBarButtonNotes = (Button) findViewById(R.id.nav_bar_layout_notes);
		buttonOnClickListner(R.id.nav_bar_layout_notes);
		contentDescriptionsMap.put(R.id.nav_bar_layout_notes,
				navBarButtonNotes.getContentDescription());

		navBarButtonSettings = (Button) findViewById(R.id.nav_bar_layout_settings);
		buttonOnClickListner(R.id.nav_bar_layout_settings);
		contentDescriptionsMap.put(R.id.nav_bar_layout_settings,
				navBarButtonSettings.getContentDescription());

		navBarButtonToc = (Button) findViewById(R.id.nav_bar_layout_toc);
		buttonOnClickListner(R.id.nav_bar_layout_toc);
		contentDescriptionsMap.put(R.id.nav_bar_layout_toc,
				navBarButtonToc.getContentDescription());

		navBarButtonLeftArrow = (Button) findViewById(R.id.nav_bar_layout_leftArrow);
		buttonOnClickListner(R.id.nav_bar_layout_leftArrow);
		contentDescriptionsMap.put(R.id.nav_bar_layout_leftArrow,
				navBarButtonLeftArrow.getContentDescription());

		navBarButtonRightArrow = (Button) findViewById(R.id.nav_bar_layout_rightArrow);
		buttonOnClickListner(R.id.nav_bar_layout_rightArrow);
		contentDescriptionsMap.put(R.id.nav_bar_layout_rightArrow,
				navBarButtonRightArrow.getContentDescription());

		navBarButtonSelectText = (Button) findViewById(R.id.nav_bar_layout_selection_mode);
		buttonOnClickListner(R.id.nav_bar_layout_selection_mode);
		contentDescriptionsMap.put(R.id.nav_bar_layout_selection_mode,
				navBarButtonSelectText.getContentDescription());

		navBarButtonWordsMode = (Button) findViewById(R.id.nav_bar_layout_words_mode);
		buttonOnClickListner(R.id.nav_bar_layout_words_mode);
		contentDescriptionsMap.put(R.id.nav_bar_layout_words_mode,
				navBarButtonWordsMode.getContentDescription());
		navBarButtonSpellingsMode = (Button) findViewById(R.id.nav_bar_layout_spell);
		buttonOnClickListner(R.id.nav_bar_layout_spell);
		contentDescriptionsMap.put(R.id.nav_bar_layout_spell,
				navBarButtonSpellingsMode.getContentDescription());

		navBarButtonShowComment = (Button) findViewById(R.id.nav_bar_layout_show_comment);
		buttonOnClickListner(R.id.nav_bar_layout_show_comment);
		contentDescriptionsMap.put(R.id.nav_bar_layout_show_comment,
				navBarButtonShowComment.getContentDescription());

		navBarButtonClose = (Button) findViewById(R.id.nav_bar_layout_close);
		buttonOnClickListner(R.id.nav_bar_layout_close);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// A screenDpi equal to DENSITY_DEFAULT, and a screenSize of 0, count as not yet known;
		// each is inferred once and stored through Utils.
		if (Utils.screenDpi == DisplayMetrics.DENSITY_DEFAULT) {
			Utils.screenDpi = Utils.inferScreenDpi(this);
			Utils.setScreenDpi(Utils.screenDpi, context);
		}

		if (Utils.screenSize == 0) {
			Utils.screenSize = Utils.inferScreenSize(context);
			Utils.setScreenSize(Utils.screenSize, context);
		}
		// The horizontal margin is the smaller of the screen-size spacing and an even share of the
		// width left after six icons, split over twelve sides. For a 480-pixel width at medium
		// density: 480 - 6×48 = 192, and 192/12 = 16. A spacing of 20 therefore gives 16 pixels on
		// each side.
		int iconWidth;
		switch (Utils.screenDpi) {
		case DisplayMetrics.DENSITY_LOW:
			iconWidth = 24;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			iconWidth = 48;
			break;
		default:
			iconWidth = 60;
			break;
		}
		Display display = getWindowManager().getDefaultDisplay();
		int windowWidth = display.getWidth();
		int marginLeft = 0;
		int marginRight = 0;
		int marginTop = 0;
		int marginBottom = 0;
		int availableTotalMargin = windowWidth - iconWidth * 6;
		int maxMarginPerIcon = availableTotalMargin / 12;
		// Only screen-reader mode gets vertical margins, equal to the spacing.
		if(Utils.talkbackServiceRunning){
			marginTop = spacingForScreenSize;
			marginBottom = spacingForScreenSize;
		}
		marginLeft=Math.min(maxMarginPerIcon, spacingForScreenSize);
		marginRight = marginLeft;
		Log.d("maxMarginPerIcon=" + maxMarginPerIcon + ", marginRight="
				+ marginRight + ", marginTop=" + marginTop);

		layoutParams.setMargins(marginLeft, marginTop, marginRight,
				marginBottom);

		// All these buttons share one LayoutParams instance and so the same margins.
		navBarButtonHelp.setLayoutParams(layoutParams);
		navBarButtonBookmarks.setLayoutParams(layoutParams);
		navBarButtonNotes.setLayoutParams(layoutParams);
		navBarButtonSettings.setLayoutParams(layoutParams);
		navBarButtonToc.setLayoutParams(layoutParams);
		navBarButtonLeftArrow.setLayoutParams(layoutParams);
		navBarButtonSelectText.setLayoutParams(layoutParams);
		navBarButtonWordsMode.setLayoutParams(layoutParams);
		navBarButtonSpellingsMode.setLayoutParams(layoutParams);
		navBarButtonShowComment.setLayoutParams(layoutParams);
		navBarButtonClose.setLayoutParams(layoutParams);

		// The static lists are emptied first so that a recreated activity does not append onto the
		// old views.
		fullNavBarViews.clear();
		showCommentNavBarViews.clear();
		wordsModeNavBarViews.clear();
		selectModeNavBarViews.clear();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// the webview takes part in the focus cycle on older platforms
			fullNavBarViews.add(mWebView);
			showCommentNavBarViews.add(mWebView);
			wordsModeNavBarViews.add(mWebView);
			selectModeNavBarViews.add(mWebView);
		}
		// Standard mode cycles left arrow, contents, bookmarks, notes, help, right arrow, with
		// settings, word and select hidden. Screen-reader mode cycles contents, bookmarks, notes,
		// settings, word, select, with help and both arrows hidden. Older platforms put the web
		// view first.
		if (!Utils.talkbackServiceRunning) {
			fullNavBarViews.add(navBarButtonLeftArrow);
		} else {
			navBarButtonLeftArrow.setVisibility(View.GONE);
		}
		fullNavBarViews.add(navBarButtonToc);
		fullNavBarViews.add(navBarButtonBookmarks);
		fullNavBarViews.add(navBarButtonNotes);
		if (Utils.talkbackServiceRunning) {
			fullNavBarViews.add(navBarButtonSettings);
			fullNavBarViews.add(navBarButtonWordsMode);
			fullNavBarViews.add(navBarButtonSelectText);
			navBarButtonHelp.setVisibility(View.GONE);
		} else {
			fullNavBarViews.add(navBarButtonHelp);
			navBarButtonSettings.setVisibility(View.GONE);
			navBarButtonSelectText.setVisibility(View.GONE);
			navBarButtonWordsMode.setVisibility(View.GONE);
			navBarButtonClose.setVisibility(View.GONE);
		}
		if (!Utils.talkbackServiceRunning) {
			fullNavBarViews.add(navBarButtonRightArrow);
		} else {
			navBarButtonRightArrow.setVisibility(View.GONE);
		}

		// Each mode list starts with the close button and then holds only that mode's own buttons.
		showCommentNavBarViews.add(navBarButtonClose);
		showCommentNavBarViews.add(navBarButtonShowComment);

		wordsModeNavBarViews.add(navBarButtonClose);
		wordsModeNavBarViews.add(navBarButtonSpellingsMode);
		wordsModeNavBarViews.add(navBarButtonSelectText);

		selectModeNavBarViews.add(navBarButtonClose);
		selectModeNavBarViews.add(navBarButtonSelectText);
		swapNavBar(NAVBAR_FULL);

	}

	/**
	 * Stretches most nav-bar buttons by SCALE_X and SCALE_Y; setScaleX and setScaleY need API 11,
	 * hence the TargetApi.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setButtonsScale() {
		navBarButtonBookmarks.setScaleX(SCALE_X);
		navBarButtonBookmarks.setScaleY(SCALE_Y);

		navBarButtonNotes.setScaleX(SCALE_X);

		navBarButtonSettings.setScaleX(SCALE_X);

		navBarButtonToc.setScaleX(SCALE_X);

		navBarButtonLeftArrow.setScaleX(SCALE_X);

		navBarButtonSelectText.setScaleX(SCALE_X);

		navBarButtonWordsMode.setScaleX(SCALE_X);

		navBarButtonSpellingsMode.setScaleX(SCALE_X);

		navBarButtonShowComment.setScaleX(SCALE_X);

		navBarButtonClose.setScaleX(SCALE_X);

		navBarButtonNotes.setScaleY(SCALE_Y);
		navBarButtonSettings.setScaleY(SCALE_Y);
		navBarButtonToc.setScaleY(SCALE_Y);
		navBarButtonLeftArrow.setScaleY(SCALE_Y);
		navBarButtonSelectText.setScaleY(SCALE_Y);
		navBarButtonWordsMode.setScaleY(SCALE_Y);
		navBarButtonSpellingsMode.setScaleY(SCALE_Y);
		navBarButtonShowComment.setScaleY(SCALE_Y);
		navBarButtonClose.setScaleY(SCALE_Y);
	}

	/**
	 * Switches the nav bar to a mode. It points navBarViews at that mode's list and resets the
	 * index. It shows the full-bar buttons only in NAVBAR_FULL and shows the mode-specific
	 * buttons. On Ice Cream Sandwich and later it also rebuilds each button's description from the
	 * cached text plus its list position.
	 */
	public void swapNavBar(int mode) {
		currentNavBar = mode;
		navBarViewsIndex = FOCUS_INDEX_WEBVIEW;

		int visibilityNavBarFull = View.GONE;
		int visibilityNavBarShowComment = View.GONE;
		int visibilityNavBarWordsMode = View.GONE;

		switch (mode) {
		case NAVBAR_FULL:
			visibilityNavBarFull = View.VISIBLE;
			navBarViews = fullNavBarViews;
			navBarButtonSelectText
					.setContentDescription(getString(R.string.desc_select_mode_standard));
			navBarButtonClose.setVisibility(View.GONE);
			break;
		case NAVBAR_SHOW_COMMENTS:
			visibilityNavBarShowComment = View.VISIBLE;
			navBarViews = showCommentNavBarViews;
			navBarButtonSelectText
					.setContentDescription(getString(R.string.desc_select_mode_standard));
			navBarButtonClose.setVisibility(View.VISIBLE);
			navBarButtonClose
					.setContentDescription(getString(R.string.desc_close_comments_mode));
			break;
		case NAVBAR_WORDS_MODE:
			visibilityNavBarWordsMode = View.VISIBLE;
			navBarViews = wordsModeNavBarViews;
			navBarButtonSelectText
					.setContentDescription(getString(R.string.desc_select_mode_standard));
			navBarButtonClose.setVisibility(View.VISIBLE);
			navBarButtonClose
					.setContentDescription(getString(R.string.desc_close_words_mode));
			break;
		case NAVBAR_SELECT_MODE:
			navBarViews = selectModeNavBarViews;
			navBarButtonSelectText
					.setContentDescription(getString(R.string.desc_select_mode_finish));
			navBarButtonClose.setVisibility(View.VISIBLE);
			navBarButtonClose
					.setContentDescription(getString(R.string.desc_close_select_mode));
			break;
		}

		// Every full-bar button except the web view gets the full-bar visibility, so switching to
		// any other mode hides them.
		for (View v : fullNavBarViews) {
			if (v != mWebView)
				v.setVisibility(visibilityNavBarFull);
		}
		// In screen-reader mode the select button stays visible in every mode except
		// show-comments, and outside select mode it keeps the standard description.
		if (Utils.talkbackServiceRunning) {
			if (mode == NAVBAR_SHOW_COMMENTS) {
				navBarButtonSelectText.setVisibility(View.GONE);
			} else {
				navBarButtonSelectText.setVisibility(View.VISIBLE);
			}

			if (mode != NAVBAR_SELECT_MODE) {
				navBarButtonSelectText
						.setContentDescription(getString(R.string.desc_select_mode_standard));
			}

		}
		navBarButtonShowComment.setVisibility(visibilityNavBarShowComment);
		navBarButtonSpellingsMode.setVisibility(visibilityNavBarWordsMode);

		setFocusToWebview();

		// Positions count down. For a three-button list the first gets "Button 3 of" and 3, and
		// the last gets "Button 1 of" and 3. The close button's text is appended to the
		// description the switch above just set. Other buttons use the cached original, and the
		// web view is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int sz = navBarViews.size();
			for (int i = 0; i < sz; i++) {
				View v = navBarViews.get(i);
				String contentDescription = "Button " + (sz - i) + " of"
						+ sz;
				if (v == navBarButtonClose) {
					contentDescription = v.getContentDescription() + " "
							+ contentDescription;
					v.setContentDescription(contentDescription);
				} else if (v!=mWebView) {
					v.setContentDescription(contentDescriptionsMap.get(v
							.getId()) + " " + contentDescription);
				}
			}
		}
	}

	/**
	 * In screen-reader mode it first announces "<description> selected". For the close button the
	 * description depends on the current mode; every other button uses its cached description.
	 * Then it runs the action for the view's id.
	 */
	public void clickAction(View v) {
		int id = v.getId();
		if (Utils.talkbackServiceRunning) {
			String cd = null;
			Log.d("v=" + v + ", currentNavBar=" + currentNavBar);
			if (v == navBarButtonClose) {
				switch (currentNavBar) {
				case NAVBAR_SHOW_COMMENTS:
					cd = getString(R.string.desc_close_comments_mode);
					break;
				case NAVBAR_WORDS_MODE:
					cd = getString(R.string.desc_close_words_mode);
					break;
				case NAVBAR_SELECT_MODE:
					cd = getString(R.string.desc_close_select_mode);
				}
			} else {
				cd = contentDescriptionsMap.get(id).toString();
			}
			String announceMsg = cd + " " + getString(R.string.selected);
			speechManager.announceMessage(announceMsg, true, false);
		}
		clickAction(id);
	}

	/**
	 * Runs the action for a nav-bar id; most actions first silence speech if it is speaking. Close
	 * leaves the current mode. The arrows flip one page back or forward. Bookmarks and notes open
	 * the accessible dialog in screen-reader mode and an alert otherwise. Unknown ids do nothing.
	 */
	public void clickAction(int id) {
		switch (id) {
		case R.id.nav_bar_layout_close:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			masterFSMState = MASTER_STATE_READING_SPEAKING;
			switch (currentNavBar) {
			case NAVBAR_SHOW_COMMENTS:
				leaveNavbarShowComments(true);
				break;
			case NAVBAR_WORDS_MODE:
				leaveNavbarWordsMode();
				break;
			case NAVBAR_SELECT_MODE:
				leaveNavbarSelectMode(true);
				break;
			}
			break;
		case R.id.nav_bar_layout_leftArrow:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			mWebView.flipPage(-1);
			break;
		case R.id.nav_bar_layout_toc:
			Log.d("Toc button clicked: speechManager.fsmState="+speechManager.fsmState);
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			startTOC(context, EpubReader.this);
			break;
		case R.id.nav_bar_layout_bookmarks:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			if (Utils.talkbackServiceRunning) {
				startAccessibleDialog(context, EpubReader.this,
						R.string.bookmarks, R.array.bookmarksDialog,
						currentSelectionKBUpSelectionMode);
			} else {
				addBookMarkDialog();
			}
			break;

		case R.id.nav_bar_layout_notes:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			if (Utils.talkbackServiceRunning) {
				startAccessibleDialog(context, EpubReader.this,
						R.string.highlighted_texts, R.array.highlightDialog,
						currentSelectionHighlighDialog);
			} else {
				addHighlightedNotesDialog();
			}
			break;
		case R.id.nav_bar_layout_help:
			Utils.showHelpDialog(context, activity, R.string.quickreftitle,
					R.string.help_reading_mode, null);

			break;
		case R.id.nav_bar_layout_settings:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			Utils.startTTSSettings(context, EpubReader.this, currentBookFormat);
			break;

		case R.id.nav_bar_layout_words_mode:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			masterFSMState = MASTER_STATE_READING_SPEAKING;
			mWebView.setGranularity(SpeechManager.GRANULARITY_WORD);
			swapNavBar(NAVBAR_WORDS_MODE);
			speechManager.announceMessage(getString(R.string.announcement_words_mode), true, false);
			if(Utils.talkbackServiceRunning){
				Utils.showHelpForActivity(context, speechManager,
						R.string.word_mode_msg_lt_4_0,
						R.string.word_mode_msg_4_0, R.string.word_mode_msg_4_1,
						getClass().getName() + ".wordMode", true);
			}
			break;
		case R.id.nav_bar_layout_spell:
			mWebView.spellSelectedText(2);
			break;

		case R.id.nav_bar_layout_selection_mode:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			// Selection toggles between 0 and 2. Entering posts WHAT_LONG_PRESSED after
			// keyBoardFSMState is already 2, so the handler sends -1,-1 instead of touch
			// percentages. Finishing posts the accessible action menu and leaves select mode
			// without an announcement.
			masterFSMState = MASTER_LONGPRESS_PREP;
			switch (keyBoardFSMState) {
			case 0: // Enter select mode.
				keyBoardFSMState = 2;
				navBarButtonSelectText
						.setContentDescription(getString(R.string.finish_selecting));
				longPressValid = true;
				handler.sendEmptyMessage(EpubReader.WHAT_LONG_PRESSED);
				swapNavBar(NAVBAR_SELECT_MODE);
				break;
			case 2: // Finish selecting..
				keyBoardFSMState = 0;
				handler.sendEmptyMessage(WHAT_START_SELECT_ACTION_MENU);
				leaveNavbarSelectMode(false);
				break;
			}
			break;
		case R.id.nav_bar_layout_show_comment:
			showNotes(false, false);
			break;

		case R.id.nav_bar_layout_rightArrow:
			if (!speechManager.isSilent())
				mWebView.silenceTTS();
			mWebView.flipPage(1);
			break;
		}
	}

	/**
	 * Routes the button's clicks through clickAction(View), so the screen reader announces before
	 * the action runs.
	 */
	public void buttonOnClickListner(int layoutID) {
		Button newButton = (Button) findViewById(layoutID);
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("clicked: v=" + v);
				clickAction(v);
			}
		});
	}

	/**
	 * Returns speech to sentence granularity and the full bar. The standard-mode announcement is
	 * made whether or not the screen reader runs.
	 */
	public void leaveNavbarWordsMode() {
		mWebView.setGranularity(SpeechManager.GRANULARITY_SENTENCE);
		swapNavBar(NAVBAR_FULL);
		speechManager.announceMessage(getString(R.string.announcement_standard_mode), true, false);
	}

	/**
	 * Resets keyboard selection and leaves select mode in the web view before choosing the bar.
	 */
	public void leaveNavbarSelectMode(boolean announce) {
		keyBoardFSMState = 0;
		mWebView.leaveSelectMode();
		leaveNavbarShowComments(announce);
	}

	/**
	 * Returns to the words bar when granularLevel is word level and to the full bar otherwise; it
	 * announces the mode only when asked to and only in screen-reader mode.
	 */
	public void leaveNavbarShowComments(boolean announce) {
		if (granularLevel == SpeechManager.GRANULARITY_WORD) {
			swapNavBar(NAVBAR_WORDS_MODE);
			if(announce && Utils.talkbackServiceRunning){
				speechManager.announceMessage(getString(R.string.announcement_words_mode), true, false);
			}
		} else {
			swapNavBar(NAVBAR_FULL);
			if(announce && Utils.talkbackServiceRunning){
				speechManager.announceMessage(getString(R.string.announcement_standard_mode), true, false);
			}
		}
	}

	/**
	 * In screen-reader mode no items are added, yet true is still returned. Otherwise each
	 * inflated item i is retitled from entry i of menuItemsEubReader, so the array must not have
	 * more entries than the menu has items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!Utils.talkbackServiceRunning) {
			getMenuInflater().inflate(R.layout.options_menu_epub_reader, menu);

			String[] menuItems = getResources().getStringArray(
					R.array.menuItemsEubReader);

			for (int i = 0; i < menuItems.length; i++) {
				MenuItem it = menu.getItem(i);
				it.setTitle(menuItems[i]);

			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Handle the press of an item on the optionsmenu.
	 * 
	 * @param item
	 * @return
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids go to the superclass.
		boolean success = true;
		switch (item.getItemId()) {

		case R.id.options_menu_epub_reader_toc:
			startTOC(context, EpubReader.this);
			break;
		case R.id.options_menu_epub_reader_notes:
			addHighlightedNotesDialog();
			break;

		case R.id.options_menu_epub_reader_bookmarks:
			addBookMarkDialog();
			break;

		case R.id.options_menu_epub_reader_settings:
			Utils.startTTSSettings(context, EpubReader.this, currentBookFormat);
			break;

		case R.id.options_menu_epub_reader_feedback:
			Utils.sendFeedback(context, EpubReader.this,
					context.getString(R.string.feedback_mail_subject));
			break;

		case R.id.options_menu_epub_reader_help:
			Utils.showHelpDialog(context, activity, R.string.quickreftitle,
					R.string.help_reading_mode, null);
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	/**
	 * Leaves select mode first if a selection is active. An EPUB without an NCX gets an info
	 * dialog; other formats always open the contents screen, whose result arrives under
	 * REQUEST_CODE_EPUBREADER_TOC.
	 */
	public void startTOC(Context context, Activity activity) {
		Log.d("startingTOC");
		if (masterFSMState == MASTER_STATE_SELECT_SILENT
				|| masterFSMState == MASTER_STATE_SELECT_SPEAKING) {
			mWebView.leaveSelectMode();
		}
		 if (mWebView.epubBook.ncx == null && mWebView.epubBook.currentBookFormat == BOOKFORMAT_EPUB_2_3) {
			showStatus(R.string.title_info_msg,
					R.string.msg_error_reading_toc, 0);
		} else {
			Intent i = new Intent(context, ToCTabbedView.class);
			activity.startActivityForResult(i, Utils.REQUEST_CODE_EPUBREADER_TOC);
		}
	}

	/**
	 * Raises the window brightness by 0.1, capped at 1.0: 0.95 becomes 1.0.
	 */
	public static void increaseScreenBrightness() {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		float b = lp.screenBrightness;
		lp.screenBrightness = (float) (Math.min(b + 0.1, 1.0));
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Lowers the window brightness by 0.1 with a floor of 0.1: 0.15 becomes 0.1, and a starting
	 * value of -1 also becomes 0.1.
	 */
	public static void decreaseScreenBrightness() {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		float b = lp.screenBrightness;
		lp.screenBrightness = (float) Math.max(0.1, b - 0.1);
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Opens the bookmark list for this book's folder; deleteView selects the delete variant.
	 */
	public static void startBookMarkView(Context context, Activity activity,
			String epubFolderName, String bookTitle, boolean deleteView) {
		Intent intent = new Intent(context, BookMarksView.class);
		intent.putExtra("epubFolderName", epubFolderName);
		intent.putExtra("bookTitle", bookTitle);
		intent.putExtra("deleteView", deleteView);
		activity.startActivityForResult(intent, Utils.REQUEST_CODE_EPUBREADER_BOOKMARKS);

	}

	/**
	 * The dialog receives the title as resolved text together with the array id and preselection.
	 * onActivityResult reads back "selectIndex" and "arrayId".
	 */
	public static void startAccessibleDialog(Context context,
			Activity activity, int windowTitleID, int arrayID,
			int currentSelection) {
		String windowTitle = context.getResources().getString(windowTitleID);

		Intent i = new Intent(context, AccessibleDialogView.class);
		i.putExtra("windowTitle", windowTitle);
		i.putExtra("arrayID", arrayID);
		i.putExtra("currentSelection", currentSelection);
		activity.startActivityForResult(i, Utils.REQUEST_CODE_ACCESSIBLE_DIALOG);

	}

	/**
	 * Opens the highlighted-notes list. The result under REQUEST_CODE_EPUBREADER_HIGHLIGHTED
	 * either opens a note or, from the delete view, clears the ids stored in mPrefs.
	 */
	public static void startHighlightedNotesView(Context context,
			Activity activity, String epubFolderName, String bookTitle,
			boolean deleteView) {
		Intent intent = new Intent(context, HighlightedTextView.class);
		intent.putExtra("epubFolderName", epubFolderName);
		intent.putExtra("bookTitle", bookTitle);
		intent.putExtra("deleteView", deleteView);
		activity.startActivityForResult(intent, Utils.REQUEST_CODE_EPUBREADER_HIGHLIGHTED);

	}

	/**
	 * deleteIDs is spliced directly into the script as the argument list, then the page is saved.
	 * The stored key is removed so that WHAT_START_INITIALISATION does not clear the same ids
	 * again.
	 */
	public void removeHighlightedComments(String deleteIDs) {
		SharedPreferences.Editor mPrefEdit = mPrefs.edit();
		Log.d("SaGu", "remove function " + deleteIDs);
		mWebView.write_page = true;
		mWebView.runScript("IDEAL_INTERFACE_ClearMarkedIDs(" + deleteIDs + ");");
		mWebView.runScript("IDEAL_INTERFACE_SavePage();");
		mPrefEdit.remove(mWebView.epubBook.getCurrentHtmlFile());
		mPrefEdit.commit();
	}

	/**
	 * Enters the comment-popup state. When adding, it hides delete and picks an "add" hint for the
	 * platform. When viewing, it shows delete with no hint. The three-argument form does the rest.
	 */
	public void showNotes(boolean addingNotesStateCurrent,
			boolean showSpeechButtons) {
		masterFSMState = MASTER_COMMENT_POPUP;
		if (addingNotesStateCurrent) {
			buttonDeleteComment.setVisibility(View.INVISIBLE);
			if (Utils.talkbackServiceRunning) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					commentContent.setHint(R.string.hint_add_notes_4_0);
				} else {
					commentContent.setHint(R.string.hint_add_notes_2_0);
				}
			} else {
				commentContent.setHint(R.string.hint_add_notes);
			}

		} else {
			buttonDeleteComment.setVisibility(View.VISIBLE);
			commentContent.setHint("");
		}
		showNotes(addingNotesStateCurrent, showSpeechButtons, null);
	}



	/**
	 * Opens the same popup in adding mode, but with the bookmark state set, so the close button
	 * stores a bookmark instead of a comment.
	 */
	public void showNotesBookmark() {
		masterFSMState = MASTER_ADD_BOOKMARKS_POPUP;
		buttonDeleteComment.setVisibility(View.INVISIBLE);
		if (Utils.talkbackServiceRunning) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				commentContent.setHint(R.string.hint_add_desc_bookmark_4_0);
			} else {
				commentContent.setHint(R.string.hint_add_desc_bookmark_2_2);
			}
		} else {
			commentContent.setHint(R.string.hint_add_desc_bookmark);
		}
		showNotes(true, false, getString(R.string.desc_bookmarks));
	}

	/**
	 * Prepares and shows the popup. It arranges the buttons, sizes the text like the book, then
	 * either clears the field for adding or loads the existing comment. In screen-reader mode the
	 * popup fills the screen (margins 0, 100 lines, nav bar hidden) and the field takes focus with
	 * an announcement.
	 */
	public void showNotes(boolean addingNotesStateCurrent,
			boolean showSpeechButtons, String title) {
		buttonSpell.setVisibility(View.GONE);
		addingNotes = addingNotesStateCurrent;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentsPopupView
				.getLayoutParams();
		RelativeLayout.LayoutParams buttonDeleteCommentLP = (RelativeLayout.LayoutParams) buttonDeleteComment
				.getLayoutParams();

		RelativeLayout.LayoutParams buttonSpeakLP = (RelativeLayout.LayoutParams) buttonSpeak
				.getLayoutParams();
		RelativeLayout.LayoutParams buttonSpellLP = (RelativeLayout.LayoutParams) buttonSpell
				.getLayoutParams();
		RelativeLayout.LayoutParams buttonRecordLP = (RelativeLayout.LayoutParams) buttonRecordComment
				.getLayoutParams();
		RelativeLayout.LayoutParams buttonPlayLP = (RelativeLayout.LayoutParams) buttonPlayComment
				.getLayoutParams();

		// The buttons are chained right to left with LEFT_OF. With speech buttons the order is
		// close, speak, spell, record, play; without them it is close, delete, record, play. The
		// popup is then centred horizontally again.
		if (!Utils.talkbackServiceRunning) {
			if (showSpeechButtons) {
				buttonDeleteComment.setVisibility(View.GONE);
				buttonSpeak.setVisibility(View.VISIBLE);
				buttonSpell.setVisibility(View.VISIBLE);
				buttonSpeakLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_close);
				buttonSpellLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_speak);
				buttonRecordLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_spell);
				buttonPlayLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_record_note);
			} else {
				buttonDeleteComment.setVisibility(View.VISIBLE);
				buttonSpeak.setVisibility(View.GONE);
				buttonSpell.setVisibility(View.GONE);
				buttonDeleteCommentLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_close);
				buttonRecordLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_delete);
				buttonPlayLP.addRule(RelativeLayout.LEFT_OF,
						R.id.viewnotespopup_comment_record_note);

			}
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
		} else {
			lp.setMargins(0, 0, 0, 0);

			buttonDeleteCommentLP.addRule(RelativeLayout.LEFT_OF,
					R.id.viewnotespopup_comment_close);
			buttonSpeakLP.addRule(RelativeLayout.LEFT_OF,
					R.id.viewnotespopup_comment_delete);
			buttonSpellLP.addRule(RelativeLayout.LEFT_OF,
					R.id.viewnotespopup_comment_speak);
			buttonCloseComment.setPadding(20, 20, 20, 20);
			buttonDeleteComment.setPadding(20, 20, 20, 20);
			commentContent.setLines(100);
			navBarLinearLayout.setVisibility(View.GONE);
			buttonDeleteComment.setLayoutParams(buttonDeleteCommentLP);
		}
		// Text size follows MyWebView.oldSize, the book's font size.
		commentContent.setTextSize(MyWebView.oldSize);
				
		String announce = null;
		// In adding mode the delete button takes the save icon and description but is then hidden,
		// so only close saves.
		if (addingNotes) {
			buttonDeleteComment
					.setBackgroundResource(android.R.drawable.ic_menu_save);
			buttonDeleteComment.setContentDescription(getResources().getString(
					R.string.save_comments));
			buttonDeleteComment.setVisibility(View.GONE);

			commentContent.setText("");
			if (Utils.talkbackServiceRunning) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					announce = getString(R.string.show_notes_activate_4_0_add);
				} else {
					announce = getString(R.string.show_notes_activate_2_2_add);
				}
				commentContent.requestFocus();
			}
		} else {
			buttonDeleteComment
					.setBackgroundResource(android.R.drawable.ic_menu_delete);
			// savedCommentForID is filled only when it is still null, so a value kept from earlier
			// stays. It is both the text shown and the baseline the Back and close handlers
			// compare against.
			HighlightedText ht = mWebView.getCommentForID();
			if (ht != null) {
				if (mWebView.savedCommentForID == null && ht != null) {
					mWebView.savedCommentForID = ht.bookmark_description;
				}
				currentRecordedNoteIndex = ht.audioIndex;
				currentRecordedNoteParentPath = ht.epub_folder_name;

			}

			commentContent.setText(mWebView.savedCommentForID);
			
			if (Utils.talkbackServiceRunning) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					announce = getString(R.string.show_notes_activate_4_0_listen);
				} else {
					announce = getString(R.string.show_notes_activate_2_2_listen);
				}
				commentContent.requestFocus();
			}
		}
		if (Utils.talkbackServiceRunning) {
			speechManager.announceMessage(announce, false, false);
		}

		commentsPopupView.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows a status dialog; chain chooses the buttons. 0: OK dismisses. 1: OK or cancelling
	 * finishes the activity. 9: OK kills the process. 15: Play, Confirm and Cancel for voice
	 * testing. Any other value adds no button. Screen-reader mode shows plain text; otherwise the
	 * message is rendered as HTML.
	 */
	public void showStatus(int titleID, int msgID, int chain) {
		String msg = context.getString(msgID);
		showStatus(titleID, msg, chain);
	}

	public void showStatus(int titleID, String msg, int chain) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(context.getString(titleID));

		if (Utils.talkbackServiceRunning) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(
					R.layout.status_alert_screen, null);
			TextView tv = (TextView) layout
					.findViewById(R.id.status_alert_textView1);
			tv.setText(msg);
			builder.setView(layout);
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(
					R.layout.splash_status_screen, null);
			TextView tv = (TextView) layout
					.findViewById(R.id.splash_status_textView1);
			tv.setText(Html.fromHtml(msg));
			builder.setView(layout);
		}
		if (chain == 0) {
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else if (chain == 1) {
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.finish();
						}
					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
		} else if (chain == 9) {
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
		} else if (chain == 15) {
			builder.setPositiveButton(context.getString(R.string.play_but),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// Confirm records the voice as checked and available and stores that. It then restores
			// the speech and master states saved on the web view and speaks the stored message.
			builder.setNeutralButton(context.getString(R.string.confirm_but),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							speechManager.voiceManuallyChecked = SpeechManager.VOICE_CHECKED_CLEAN;
							speechManager.ttsAvailable = SpeechManager.TTS_AVAILABLE;
							Utils.setVoiceChecked(
									speechManager.currentVoicePackageName,
									speechManager.voiceManuallyChecked, context);
							dialog.dismiss();
							
							speechManager.fsmState = mWebView.storedSpeechManagerFSMState;
							masterFSMState = mWebView.storedMasterFSMState;
							mWebView.jsInterface.speak(mWebView.storedMsg, null);
						}
					});
			// Cancel records a voice error, forces silence and resets the master state.
			builder.setNegativeButton(context.getString(R.string.cancel_but),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Utils.setVoiceChecked(
									speechManager.currentVoicePackageName,
									SpeechManager.VOICE_CHECKED_ERROR,
									context);
							speechManager.fsmState = SpeechManager.STATE_SILENT;
							resetMasterFSMState();
							dialog.dismiss();
							
						}
					});
		}
		
		
		AlertDialog alert = builder.create();
		// The show listener is attached before show() so that it fires for this dialog.
		if(chain == 15){
			setOnShowListener(alert);
		}
		
		alert.show();
	}
	public void speakStoredMessage() {
	}
	/**
	 * When the voice has not been checked yet, showing the dialog also clicks Play automatically.
	 */
	public static void setOnShowListener(AlertDialog alert) {
		alert.setOnShowListener(new DialogInterface.OnShowListener(){

		@Override
		public void onShow(DialogInterface dialog) {
			// Play speaks the sample and leaves the dialog open for Confirm or Cancel
			new AlertShowListener((AlertDialog) dialog).onShow(dialog);
			if(speechManager.voiceManuallyChecked==SpeechManager.VOICE_NOT_CHECKED) {

				Button play = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
	    	
			play.performClick();
			Log.d("SaGu", "clicked button "+play.isFocused());
			}
			}
		});
	}

	/**
	 * Parses the file into a DOM and returns its root element. The resolver answers every external
	 * entity or DTD request with empty input, so parsing goes on without reading them. Parser
	 * setup, parse and I/O errors are thrown to the caller.
	 */
	public static Element getRootElement(String xmlFile)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// get a new instance of parser
		DocumentBuilder builder = factory.newDocumentBuilder();
		// external entities and DTDs are never fetched
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// parse the XML file and get the DOM object
		Document dom = builder.parse(new File(xmlFile));
		// get the root element from the DOM
		Element root = dom.getDocumentElement();

		// return the root element
		return root;
	}

	/**
	 * Sizes the buffer from available(), fills it with one read, and decodes with the platform
	 * default charset. Any failure is wrapped in a new Exception, and the stream close is
	 * attempted in all cases.
	 */
	public static String getRawString(Resources res, int id) throws Exception {
		InputStream is = null;
		try {
			// read file (now into String)
			is = res.openRawResource(id);
			byte[] raw = new byte[is.available()];

			is.read(raw);
			return new String(raw);
		} catch (Exception e) {
			throw new Exception("Problem while trying to read raw", e);
		} finally {
			// finally close file being read
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Cancelling a loading dialog, as registered in onCreateDialog, finishes the activity when the
	 * web view has no page to go back to; errors are ignored.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		try {
			if (!mWebView.canGoBack()) {
				finish();
			}
		} catch (Exception ex) {
		}

	}

	public void showMarkers() {
		MyWebView.aboveArrow.setVisibility(View.VISIBLE);
		MyWebView.belowArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Anchors the quick-action menu to the selected span's box. It needs selectedSpan to be set
	 * and the arrows measured, which WHAT_AFTER_LONG_PRESSED does first.
	 */
	public void showQuickActionMenu() {
		mQuickAction.show(mWebView, mWebView.selectedSpan.spanBox,
				MyWebView.aboveArrow.getMeasuredWidth(),
				MyWebView.aboveArrow.getMeasuredHeight());
	}

	/**
	 * Keeps the raw string for applyPrefs and parses a quote-free copy: "\"gray\"" parses as gray.
	 * A null or unparseable value falls back to white.
	 */
	public static void setBackgroundColor(String color) {
		text_bg_color = color;
		if (color != null) {
			try {
				backgroundColor=Color.parseColor(color.replaceAll("\"", ""));
			} catch (Exception e) {
				backgroundColor=Color.WHITE;
			}
		} else {
			backgroundColor=Color.WHITE;
		}
	}

	/**
	 * Same parsing as setBackgroundColor, with black as the fallback.
	 */
	public static void setTextColor(String color) {
		text_fg_color = color;
		if (color != null) {
			try {
				textColor=Color.parseColor(color.replaceAll("\"", ""));
			} catch (Exception e) {
				textColor=Color.BLACK;
			}

		} else {
			textColor=Color.BLACK;
		}
	}

	/**
	 * Builds one script that restyles the page: highlight colours, day or night colours, spacing,
	 * body font size, the vocabulary level (only when installed), then a save of the new body
	 * style. Null settings are spliced as the text null. A line spacing of "1.5" gives
	 * SetLineSpacing(1.5). When the flag is true, the re-layout call with jsWidth is appended.
	 */
	public void applyPrefs(boolean orientationChanged) {
		String script = "";
		script += "IDEAL_INTERFACE_SetLensTextColor(" + hlght_text_fg_color + ");";
		script += "IDEAL_INTERFACE_SetLensBGColor(" + hlght_text_bg_color + ");";
		if (currentDayNightMode == DAYNIGHT_MODE_DAY) {
			script += "IDEAL_SCRIPTS_setDayMode(" + text_fg_color + "," + text_bg_color + ");";
		} else {
			script += "IDEAL_SCRIPTS_setNightMode();";
		}
		script += "IDEAL_INTERFACE_SetLineSpacing(" + line_spacing + ");";
		script += "IDEAL_INTERFACE_SetCharacterSpacing("
				+ Utils.getLetterSpacingValues(letter_spacing, MyWebView.oldSize) + ");";
		script += "IDEAL_INTERFACE_SetWordSpacing(\""
				+ Utils.getWordSpacingValues(word_spacing, MyWebView.oldSize) + "px\");";
		script += "IDEAL_INTERFACE_SetBodyTextSize(\""	+ MyWebView.oldSize + "px\");";
		
		if (Utils.vocabularyAssistInstalled) {
			script += "IDEAL_SCRIPTS_setDefLevel(" + vocabAssistLevel + ");";
		}
		script += "IDEAL_SCRIPTS_SaveNewBodyStyle();";
		if (orientationChanged) {
			script += "IDEAL_SCRIPTS_onConfigurationChanged(" + mWebView.jsWidth
					+ ");";
		}

		mWebView.runScript(script);
	}

	/**
	 * Each entry of the epub3_tag typed array names a string array whose element 0 is the key and
	 * element 1 the value. When a key repeats, the later entry wins.
	 */
	public void allocateEpubTypes() {
		Resources resources = getResources();
		ta = resources.obtainTypedArray(R.array.epub3_tag);
		int size = ta.length();

		epubTypes = new HashMap<String, String>();
		for (int i = 0; i < size; ++i) {
			int id = ta.getResourceId(i, 0);
			String[] array = resources.getStringArray(id);
			epubTypes.put(array[0], array[1]);
		}

	}

	/**
	 * Only in screen-reader mode with an overlay present. When the web view gains focus right
	 * after the overlay had it, focus moves on to the first nav-bar button, skipping the web view
	 * at index 0. Otherwise focus goes to the overlay with a blank description. The view is
	 * recorded for the next call.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (Utils.talkbackServiceRunning && overlay!=null) {
			Log.d("onFocusChange: v="+v+", hasFocus="+hasFocus);
			if (v == mWebView && hasFocus) {
				if(previouslyHighlighted == overlay){
						View firstView = navBarViews.get(0);
					if (firstView == mWebView) {
						firstView =  navBarViews.get(1);
					}
					firstView.requestFocus();
					Log.d("passing focus to "+firstView);
				}else{
					overlay.setContentDescription(" ");
					overlay.requestFocus();
					Log.d("passing focus to overlay");
				}
			} 
			previouslyHighlighted = v;
		}
	}

	
	/**
	 * Static variant that uses the application context. In screen-reader mode the text is also
	 * spoken.
	 */
	public static void showToast(int resId) {
		Toast.makeText(context, resId , Toast.LENGTH_SHORT).show();
		if (Utils.talkbackServiceRunning && speechManager != null) {
			speechManager.announceMessage(context.getString(resId), true,false);
		}
	}

	private void showToast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
		if (Utils.talkbackServiceRunning && speechManager != null) {
			speechManager.announceMessage(s, true,false);
		}
	}

	/**
	 * Screen-reader mode resets to the speaking state and otherwise to the silent reading state.
	 */
	static public void resetMasterFSMState() {
		masterFSMState = (Utils.talkbackServiceRunning)?MASTER_STATE_READING_SPEAKING : MASTER_STATE_READING_SILENT;

	}

	/**
	 * Escapes text for a single- or double-quoted script literal. Backslashes go first so that the
	 * backslashes added later are not doubled: it's becomes it\'s. U+2028 and U+2029 are escaped
	 * because older JavaScript engines treat them as line terminators inside string literals. null
	 * is returned as null.
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Runs on the UI thread. Each code maps to one action, mostly page script or a dialog. Any
	 * exception is logged and the message dropped, and unknown codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle params;
				switch (msg.what) {
				case WHAT_EPUB_UNZIPPED:
					mWebView.loadCurrentFileIntoView();

					break;
				// Runs page script 5 with the screen-reader flag, but only once the page is
				// initialised; overlay focus is requested whether or not the script ran.
				case WHAT_SPEAK_NEXT:
					if (mWebView.initialised)
						mWebView.runScript(5, String.valueOf(Utils.talkbackServiceRunning));
					if(overlay!=null)
						overlay.requestFocus();
						break;
				case WHAT_SPEAK_PREV:
					if (mWebView.initialised)
						mWebView.runScript(6, String.valueOf(Utils.talkbackServiceRunning));
						break;
				case WHAT_HIGHLIGHT_TEXT:
					if (mWebView.initialised) {
						String script = "IDEAL_INTERFACE_HighlightText();";
						mWebView.runScript(script);
					}
					break;
				// A pending current-element id is used once and then cleared; without one, the
				// page's current element is set to null.
				case WHAT_SET_CURRENT_ELEMENT:
					if (mWebView.currentElementID != null) {
						mWebView.runScript("IDEAL_INTERFACE_SetCurrentElement"
								+ "(\"" + escapeJsString(mWebView.currentElementID) + "\");");
						mWebView.currentElementID = null;
					} else {
						String script = "IDEAL_INTERFACE_SetCurrentElement(null);";
						mWebView.runScript(script);
					}
					break;

				// WHAT_OPEN_FILE also shows the loading-chapter dialog and disables long presses;
				// both codes reset the view and reload the current file.
				case WHAT_OPEN_FILE_WITHOUT_DIALOG:
				case WHAT_OPEN_FILE:
					if(msg.what==WHAT_OPEN_FILE){
						showDialog(DIALOG_LOADING_CHAPTER);
						longPressValid = false;
					}
					mWebView.reset();
					mWebView.loadCurrentFileIntoView();
					break;

				// Scrolls near the end in page-height steps. With page height 800 and a vertical
				// range of 3000, range is 2200: mult 2, rem 600, which is not under 80, so the
				// scroll goes to 1600. With range 2430, rem 30 is under 80, so the scroll goes to
				// 1630. With range 800 or less, nothing scrolls.
				case WHAT_SCROLL_TO_END:
					Log.d("WHAT_SCROLL_TO_END");
					int ht = mWebView.javaHeight;
					int range = mWebView.getVerticalRange()
							- mWebView.javaHeight;
					if (range > ht) {
						int mult = range / ht;
						int rem = range % ht;
						int scr = 0;
						if (rem < (0.1 * ht)) {
							scr = (range - ht);
						} else {
							scr = (mult) * ht;
						}
						mWebView.scrollTo(0, scr);
					}
					break;

				case WHAT_FINISHED_SCROLLING:
					mWebView.runScript(2, "true");
					break;
				case WHAT_TURN_PAGE:
					mWebView.pageShift(msg.arg1, false);
					break;
				case WHAT_START_INITIALISATION:
					String hash = "";
					if (mWebView.epubBook.currentDisplayedHash != null) {
						hash = mWebView.epubBook.currentDisplayedHash;
						mWebView.epubBook.currentDisplayedHash = null;
					}
					applyPrefs(false);
					boolean containsMath = false;			
		    		if(mWebView.currentlyDisplayedURL.startsWith("file://") && mWebView.epubBook.currentManifestItem!=null)
		    			containsMath =  mWebView.epubBook.currentManifestItem.containsMath;
					
					// Arguments of script 9 in order: granularity, hash, false, unzip directory,
					// internal data directory, math flag, poster URL; each string is escaped for
					// its single quotes.
					mWebView.runScript(9, granularLevel + ",'" + escapeJsString(hash) + "',false"
							+ ",'" + escapeJsString(mWebView.epubBook.unzipDir) + "','" + escapeJsString(Utils.getInternalAppDataDir(context)) +"',"+containsMath+",'"+escapeJsString("file://"+Utils.getExternalAppDataDir(context)+"IDEAL_EPUB3_default_poster.png")+"'");

					// now delete any comments...
					String deleteIDs = mPrefs.getString(mWebView.epubBook
							.getCurrentHtmlFile(), null);
					if (deleteIDs != null) {
						removeHighlightedComments(deleteIDs);

					}

					break;
				// Acts only when long press is enabled and speech is silent. Touch coordinates
				// become whole percentages of the view: x 240 of width 480 gives 50, y 300 of
				// height 800 gives 37. Keyboard selection sends -1,-1 instead.
				case WHAT_LONG_PRESSED:
					Log.d("Received WHAT_LONG_PRESSED: longPressValid="
							+ longPressValid + ", speechManager.fsmState="
							+ speechManager.fsmState);
					if (longPressValid && speechManager.isSilent()) {
						int percentX = MyWebView.actionDownX * 100
								/ mWebView.javaWidth;
						int percentY = MyWebView.actionDownY * 100
								/ mWebView.javaHeight;
						if (keyBoardFSMState == 0) {
							mWebView.runScript(3,
									percentX + "," + percentY + ","
											+ Utils.talkbackServiceRunning);
						}
						if (keyBoardFSMState == 2) {
							mWebView.runScript(3,
									"-1" + "," + "-1" + ","
											+ Utils.talkbackServiceRunning);
						}

					}
					break;
				// Acts only in long-press prep with a selected span. It announces the selection in
				// screen-reader mode and shows the markers otherwise. For touch selection it
				// places both arrows and opens the quick-action menu, then highlights the span and
				// enters select-silent state.
				case WHAT_AFTER_LONG_PRESSED:
					if (masterFSMState == MASTER_LONGPRESS_PREP && mWebView.selectedSpan != null) {
						
						if  (Utils.talkbackServiceRunning) {
							String announceMsg="";
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								announceMsg = context.getResources().getString(
										R.string.keyboard_mode_anchor_top_marker_android_2_2);
							}else{
								announceMsg = context.getResources().getString(
										R.string.keyboard_mode_anchor_top_marker_android_4_0);
							}
							announceMsg =  announceMsg + " "
									+ mWebView.selectedSpan.text + " "
									+ getString(R.string.selected);
							speechManager.announceMessage(announceMsg, true, false);
						}else{
							showMarkers();
						}
						if (keyBoardFSMState == 0) {
							MyWebView.aboveArrow.measure(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							MyWebView.belowArrow.measure(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);

							RelativeLayout.LayoutParams lpa = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);

							// The above-arrow is centred on the span's left edge and sits just
							// above it. A span at left 100, top 50 with a 40×30 arrow gives x 80,
							// y 20.
							int lpaX = mWebView.selectedSpan.spanBox.left
									- MyWebView.aboveArrow.getMeasuredWidth()
									/ 2;
							int lpaY = mWebView.selectedSpan.spanBox.top
									- MyWebView.aboveArrow.getMeasuredHeight();
							Log.d("lpaX=" + lpaX + ", lpaY=" + lpaY
									+ ", mWebView.javaWidth="
									+ mWebView.javaWidth);

							// Clamps: past the right edge, x becomes width minus arrow width; if x
							// minus half the arrow width is below 0, x becomes 0. A negative y
							// moves the arrow to the span's bottom and swaps in the below-pointing
							// image.
							if (MyWebView.aboveArrow.getMeasuredWidth() + lpaX > mWebView.javaWidth) {
								Log.d("lpax + arrowWidth > javawidth");
								lpaX = mWebView.javaWidth
										- MyWebView.aboveArrow.getMeasuredWidth();
							}
							if (lpaX - MyWebView.aboveArrow.getMeasuredWidth()
									/ 2 < 0) {
								Log.d("lpax  arrowWidth/2 < 0");
								lpaX = 0;
							}
							if (lpaY < 0) {
								lpaY = mWebView.selectedSpan.spanBox.bottom;
								MyWebView.aboveArrow
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.pin_arrow_below));
							} else {
								MyWebView.aboveArrow
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.pin_arrow_above));
							}
							Log.d("lpaX="
									+ lpaX
									+ ", lpaY="
									+ lpaY
									+ ", belowArrow.getMeasuredHeight()="
									+ MyWebView.belowArrow
											.getMeasuredHeight()
									+ ", mWebView.javaHeight="
									+ mWebView.javaHeight);

							lpa.setMargins(lpaX, lpaY, 0, 0);
							MyWebView.aboveArrow.setLayoutParams(lpa);

							RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);

							// The below-arrow is centred on the span's right edge at its bottom.
							// If it would run past the view's height, it moves to the
							// above-arrow's y with the above-pointing image.
							int lpbX = mWebView.selectedSpan.spanBox.right
									- MyWebView.belowArrow.getMeasuredWidth()
									/ 2;
							int lpbY = mWebView.selectedSpan.spanBox.bottom;

							Log.d("lpbX=" + lpbX + ", lpbY=" + lpbY
									+ ", mWebView.javaWidth="
									+ mWebView.javaWidth);
							Log.d("MyWebView.belowArrow.getMeasuredWidth()="
									+ MyWebView.belowArrow.getMeasuredWidth()
									+ ", lpbY=" + lpbY + ", mWebView.javaWidth="
									+ mWebView.javaWidth);
							if (MyWebView.belowArrow.getMeasuredWidth() + lpbX > mWebView.javaWidth) {
								lpbX = mWebView.javaWidth
										- MyWebView.belowArrow.getMeasuredWidth();
							}

							if (MyWebView.belowArrow.getMeasuredHeight() + lpbY > mWebView.javaHeight) {
								lpbY = lpaY;
								MyWebView.belowArrow
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.pin_arrow_above));
								Log.d("belowArrow is reversed");
							} else {
								MyWebView.belowArrow
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.pin_arrow_below));
								Log.d("belowArrow is not reversed");
							}
							Log.d("lpbX=" + lpbX + ", lpbY=" + lpbY);
							lpb.setMargins(lpbX, lpbY, 0, 0);
							MyWebView.belowArrow.setLayoutParams(lpb);
							showQuickActionMenu();
						}
						// The selected span becomes the touched span, and the page clears its
						// highlights before highlighting only that span's id.
						mWebView.currentTouchedSpan = mWebView.selectedSpan;
						mWebView.runScript("IDEAL_INTERFACE_ClearHighlight(true);"
								+ "IDEAL_INTERFACE_HighLightIDs("
								+ mWebView.selectedSpan.id + ");");
						masterFSMState = MASTER_STATE_SELECT_SILENT;
					}
					break;
				case WHAT_SET_LAST_OPENED_VIEW:
					mWebView.setLastOpenedView();
					break;
					
				// Resumes media-overlay playback at the bookmark kept on the web view: next file
				// hash, SMIL id and elapsed audio time.
				case WHAT_CONTINUE_WITH_OVERLAY:
					Log.d("SaGu","Bookmarked jump from another chapter ");
					Log.d("SaGu", mWebView.nextFileHash + " " + mWebView.bookmarkedSMILId);
					mWebView.playTargetSmilById(mWebView.nextFileHash,mWebView.bookmarkedSMILId,mWebView.bookmarkedAudioElapsedTime);
					break;
					
				case WHAT_SPELLING:
					mWebView.runScript("IDEAL_INTERFACE_SpellID(null,false);");
					break;

				case WHAT_RUN_LOADER_SCRIPT:
					mWebView.runScript(MyWebView.loaderScript);
					break;

				// Closes the progress dialog; in screen-reader mode it then offers reading-mode
				// help through Utils.showHelpForActivity.
				case WHAT_DISMISS_PROGRESS_DIALOG:
					dismissDialog();
					if (Utils.talkbackServiceRunning) {
						Utils.showHelpForActivity(context, speechManager,
								R.string.reading_book_msg_lt_4_0,
								R.string.reading_book_msg_4_0,
								R.string.reading_book_msg_4_1, getClass()
										.getName() + ".readingMode", false);
					}

					break;

				case WHAT_SHOW_NOTES:
					Log.d("Received WHAT_SHOW_NOTES");
					showNotes(false, false);
					break;
				case WHAT_START_SELECT_ACTION_MENU:
					startAccessibleDialog(context, EpubReader.this,
							R.string.activity_accessible_options_menu,
							R.array.accessibleQuickActionMenu,
							currentSelectionaccessibleQuickActionMenu);
					break;
				case WHAT_SHOW_FLIP_ANIMATION:
					mWebView.FlipAnimationStep();
					break;

				case WHAT_SHOW_QUICKACTION_MENU:
					if (!Utils.talkbackServiceRunning) {
						showMarkers();
						showQuickActionMenu();
					}

					break;

				case WHAT_SHOW_TTS_ERROR_MESSAGE:
					showTTSErrorDialog(speechManager.errorCode);
					break;

				case WHAT_WINDOW_RESIZED:
					mWebView.runScript("IDEAL_INTERFACE_SetWindowHeight("
							+ mWebView.jsHeight + ");");
					break;
				// The URL is taken from mWebView.urlToLoad and cleared, so each request is used
				// once. The title comes from the bundle and the base-directory code from arg1.
				case WHAT_LOAD_TARGET:
					params = msg.getData();

					String s = mWebView.urlToLoad;
					mWebView.urlToLoad = null;
					mWebView.loadTarget(s, params.getString("title"),
							msg.arg1, null,-1);
					break;
				// Unzip failures use chain 1, so closing the status dialog finishes the activity.
				case WHAT_EPUB_UNABLE_UNZIP_GENERAL_ERROR:
					showStatus(R.string.title_error_msg,
							R.string.msg_epub_unzip_general_error, 1);
					dismissDialog();
					break;
				case WHAT_EPUB_UNABLE_UNZIP_BAD_FILE:
					showStatus(R.string.title_error_msg,
							R.string.msg_epub_unzip_bad_file, 1);
					dismissDialog();
					break;
				case WHAT_EPUB_UNABLE_UNZIP_INSUFFICIENT_SPACE:
					dismissDialog();
					showStatus(R.string.title_error_msg,
							R.string.msg_epub_unzip_insuffient_external_memory,
							1);
					break;
				case WHAT_FLIP_PAGE_FORWARD:
					mWebView.flipPage(1);
					break;
				case WHAT_FLIP_PAGE_BACKWARD:
					mWebView.flipPage(-1);
					break;
				case WHAT_ERROR_ROOTFILE:
					showStatus(R.string.title_info_msg,
							R.string.msg_epub_unzip_bad_file, 1);
					break;
				// The message bundle is forwarded unchanged as the image viewer's extras.
				case WHAT_SHOW_IMAGE:
					params = msg.getData();

					Intent in = new Intent(context, ImageViewer.class);
					in.putExtras(params);
					startActivity(in);

					break;

				case WHAT_INSERT_LASTREAD_BOOKMARK_INFO:
					params = msg.getData();
					String id = params.getString("id");
					mWebView.insertLastReadBookMarkInfo(id);

					break;

				// WHAT_JS_STARTED and WHAT_JS_FINISHED bracket long page scripts with the wait
				// dialog; the start also disables long presses.
				case WHAT_JS_STARTED:
					Log.d("received WHAT_JS_STARTED");
					longPressValid = false;
					showDialog(DIALOG_SCRIPT_IN_PROGRESS);
					break;

				case WHAT_JS_FINISHED:
					Log.d("received WHAT_JS_FINISHED");
					dismissDialog();
					break;

				case WHAT_EXECUTE_SCRIPT:
					mWebView.executeQueuedScript();
					break;

				// Clears page highlights but, when a span is selected, highlights it again so the
				// selection stays visible.
				case WHAT_CLEARHIGHLIGHT:
					if (mWebView.selectedSpan != null) {
						mWebView.runScript("IDEAL_INTERFACE_ClearHighlight();"
								+ "IDEAL_INTERFACE_HighLightIDs("
								+ mWebView.selectedSpan.id
								+ ");");
					} else {
						mWebView.runScript("IDEAL_INTERFACE_ClearHighlight();");

					}
					break;

				case WHAT_SHOW_LOADING_BOOK_DIALOG:
					longPressValid = false;
					showDialog(DIALOG_LOADING_BOOK);
					break;

				// The open-error path uses chain 9, so OK ends the process.
				case WHAT_DISMISS_PROGRESS_DIALOG_WITH_ERROR_MSG:
					dismissDialog();
					showStatus(R.string.title_error_msg,
							R.string.msg_book_open_infi_loop, 9);
					break;
				// arg1 counts view heights: 3 with a 700-pixel-high view scrolls to 2100, and then
				// the dialog closes.
				case WHAT_SCROLL_TO_HASH:
					Log.d("WHAT_SCROLL_TO_HASH: "+msg.arg1);
					int finalScrollValue = msg.arg1 * mWebView.getHeight();
					Log.d("finalScrollValue=" + finalScrollValue);
					mWebView.scrollTo(0, finalScrollValue);
					EpubReader.this.dismissDialog();
					break;
				// The id string is escaped once and used twice, to highlight the ids and to fetch
				// their parent's text.
				case WHAT_HIGHLIGHT_TEXT_OVERLAY:
					String ids = escapeJsString((String) msg.obj);
					if (mWebView.initialised) {
						String script = "IDEAL_INTERFACE_HighlightText"
								+ "('" + ids + "');" + "IDEAL_INTERFACE_GetParentIDText" + "('"+ids+"');" ;
						mWebView.runScript(script);
					}
					break;
				case WHAT_FINISH:
					EpubReader.this.finish();
					break;
				case WHAT_ORIENTATION_CHANGED:
					Log.d("received WHAT_ORIENTATION_CHANGED");
					longPressValid = false;
					showDialog(DIALOG_SCRIPT_IN_PROGRESS);
					mWebView.runScript("IDEAL_SCRIPTS_onConfigurationChanged"
											+ "(" + mWebView.jsWidth + ");");
					break;

				case WHAT_SHOW_FULL_NAVBAR:
					swapNavBar(NAVBAR_FULL);
					break;

				case WHAT_SHOW_COMMENT_NAVBAR:
					swapNavBar(NAVBAR_SHOW_COMMENTS);
					break;

				case WHAT_SHOW_WORDS_MODE_NAVBAR:
					swapNavBar(NAVBAR_WORDS_MODE);
					break;

				case WHAT_LEAVE_WORDS_MODE_NAVBAR:
					leaveNavbarWordsMode();
					break;

				case WHAT_LEAVE_SHOW_COMMENT_NAVBAR:
					leaveNavbarShowComments(true);
					break;

				case WHAT_LEAVE_SELECT_MODE_NAVBAR:
					leaveNavbarSelectMode(true);
					break;
				// With a selection, only its highlight is restored. Otherwise the page clears
				// highlights, sets the element id from the bundle as current, and runs script 5
				// with true and the overlay flag.
				case WHAT_CLEARHIGHLIGHT_LAST_OVERLAY:
					if (mWebView.selectedSpan != null) {
						mWebView.runScript("IDEAL_INTERFACE_ClearHighlight();"
								+ "IDEAL_INTERFACE_HighLightIDs("
								+ mWebView.selectedSpan.id
								+ ");");
					} else {
						params = msg.getData();
						String eleid = params.getString("id");						
						mWebView.runScript("IDEAL_INTERFACE_ClearHighlight();");
						mWebView.runScript("IDEAL_INTERFACE_SetCurrentElement('"+ escapeJsString(eleid) +"');");
						mWebView.runScript(5, "true,"+mWebView.epubBook.usingOverlay);
					}
					break;
				// Shows the loading dialog, then clears highlights and saves the page in one
				// script.
				case WHAT_SAVE_PAGE:
					showDialog(DIALOG_LOADING_CHAPTER);
					mWebView.runScript("IDEAL_INTERFACE_ClearHighlight();IDEAL_INTERFACE_SavePage();");
					break;
				case WHAT_SHOW_MATHML_MESSAGE:
					showStatus(R.string.title_mathml_elements, R.string.msg_mathml_elements, 0);
					break;
				case WHAT_SHOW_VIDEO_FORMAT_NOT_SUPPORTED_MESSAGE:
					showStatus(R.string.title_info_msg, R.string.video_format_not_supported, 0);
					break;
				case WHAT_SHOW_VOICE_TESTING_MESSAGE:
					showStatus(R.string.confirm_voice_title, R.string.confirm_voice_msg, 15);
					break;
				// arg1 carries a view id, so posting this is the same as tapping that nav-bar
				// button without the screen-reader announcement.
				case WHAT_CLICK_VIEW:
					clickAction(msg.arg1);
					break;
				case WHAT_LOAD_DECRYPTED:
					mWebView.loadDecryptedFileIntoView();
					break;
				case WHAT_SHOW_NOTES_WITH_SPEECH_BUTTONS:
					Log.d("Received WHAT_SHOW_NOTES_WITH_SPEECH_BUTTONS");
					showNotes(false, true);
					break;
				// The definition is URL-encoded before it is placed in the single-quoted script
				// argument: "a cat" becomes "a+cat".
				case WHAT_VOCABULARY_HIGHLIGHT_WORD:
					params = msg.getData();
					int defid = params.getInt("id");
					String def = params.getString("def");
					int level = params.getInt("lvl");
					mWebView.runScript("IDEAL_SCRIPTS_setWordDefinition" + "('" + defid + "','" + 
							                   URLEncoder.encode(def) + "'," + level + ");");
					break;
				case WHAT_VOCABULARY_FETCH_LONGWORDS:
					mWebView.runScript("IDEAL_SCRIPTS_GetLongWordsList();");
					break;
				case WHAT_ZOOM_MARKER_CLEAR:
					mWebView.runScript("IDEAL_INTERFACE_ClearZoomMarker(" + msg.arg1 + ");");
					break;
				case WHAT_DAISY3_NOT_SUPPORTED:
					showStatus(R.string.title_info_msg,
							R.string.daisy3_not_supported,
							1);
					break;
				// A book without a loaded overlay starts reading the next paragraph. With an
				// overlay, the speech direction is set forward and playback jumps to the
				// bookmarked SMIL target.
				case WHAT_ACCESSIBLE_MODE_START_READING:
					if (!mWebView.epubBook.loadedOverlay) {
						mWebView.speakNextPara(true);
					}else{
						speechManager.speechDirection = 1;
						
						Log.d("SaGu","Bookmarked jump from another chapter ");
						Log.d("SaGu", mWebView.nextFileHash + " " + mWebView.bookmarkedSMILId);
						mWebView.playTargetSmilById(mWebView.nextFileHash,mWebView.bookmarkedSMILId,mWebView.bookmarkedAudioElapsedTime);
					}
					break;
				// Updates the progress dialog only after one has been prepared: arg1 45 sets the
				// bar to 45 of 100 and the text to "45% " followed by the completed string. In
				// screen-reader mode that text is spoken.
				case WHAT_UNZIPPED_PERCENT:
					if (EpubReader.this.currentDialog != null) {				
						ProgressBar pb = (ProgressBar) currentDialog
								.findViewById(R.id.preview_progress_loading);
						pb.setMax(100);
						pb.setProgress(msg.arg1);
						TextView textviewTitle = (TextView) currentDialog
								.findViewById(R.id.preview_progress_title);
						textviewTitle
								.setText(getString(R.string.opening) + " "
										+ bookName);
						TextView textviewTitle1 = (TextView) currentDialog
								.findViewById(R.id.preview_progress_msg);
						
						String titleText = msg.arg1 + "% "	+ getString(R.string.completed);
						textviewTitle1.setText(titleText);
						if (Utils.talkbackServiceRunning) {
							speechManager.announceMessage(titleText, false,false);
						}
						
					}
					break;
				}
			} catch (Exception ex) {
				Log.w(ex);
			}
		}
	};

	/**
	 * Remembers the dialog for progress updates and marks it displayed under sync. It records the
	 * id for dismissDialog() and sets the title. A pending chapterName is used in one title only
	 * and then cleared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.d("onPrepareDialog: id="+id);
		currentDialog = dialog;
		synchronized (sync) {
			dialogDisplayed = true;
		}
		dialogCode = id;
		TextView textviewTitle = (TextView) dialog
				.findViewById(R.id.preview_progress_title);
		Log.d("Starting dialog with id=" + id);
		String titleText = null;
		switch (id) {
		case DIALOG_LOADING_BOOK:
			titleText = getString(R.string.dialog_loading) + " "
					+ bookName;
			break;
		case DIALOG_LOADING_CHAPTER:
			titleText = getString(R.string.dialog_loading);
			if (chapterName != null) {
				titleText += (" " + chapterName);
				chapterName = null;
			}

			break;
		case DIALOG_SCRIPT_IN_PROGRESS:
			titleText = getString(R.string.text_pls_wait);
			break;
		}
		textviewTitle.setText(titleText);
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Every id gets the same cancellable progress layout; cancelling calls onCancel here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("onCreateDialog: " + id);
		Dialog loadingDialog = new Dialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.preview_loading);
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(this);
		Log.d("onCreateDialog: loadingDialog.isHowing="+loadingDialog.isShowing());
		return loadingDialog;
	}

	/**
	 * Does nothing unless a dialog is marked displayed. Errors from dismissDialog(int) are
	 * ignored, for example when the id was never shown. Outside screen-reader mode the orientation
	 * is unlocked, and the flag is cleared under sync so that rotations are handled again.
	 */
	public void dismissDialog() {
		Log.d("dismissDialog: dialogCode="+dialogCode);
		if (dialogDisplayed) {
			try {
				dismissDialog(dialogCode);
			} catch (Exception ex) {
			}
			dialogCode = DIALOG_NONE;
			if (!Utils.talkbackServiceRunning) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			synchronized (sync) {
				dialogDisplayed = false;
			}
		}
	}


}
