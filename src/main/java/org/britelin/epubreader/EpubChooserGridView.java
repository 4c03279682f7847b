/*
 * Shows the books recorded in a local SQLite list as a grid, filters them by typed text and opens
 * a tapped book in EpubReader. onCreate reads the launching intent's sort type and its folder and
 * file-type filters. It then either fills the grid at once or, when the stored list is not ready,
 * shows a refreshing dialog while an EpubChooserHelper thread polls readiness and posts messages
 * to handler, which refills the grid on the UI thread. fill is the path from the database to the
 * grid, and searchAction narrows its result without changing it. When Utils.talkbackServiceRunning
 * is set, a WaitForGridView thread, started in onStart and after rotation, waits for layout and
 * then has setGridViewContentDescription build a spoken summary of the visible rows and columns.
 */
package org.britelin.epubreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.britelin.lib.GridViewArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the full book list (files) and the filtered list (searchSortedfiles); adapter refers to
 * whichever list was installed last by fill or searchAction, and handler, the helper threads and
 * the lifecycle callbacks all share these fields.
 */
public class EpubChooserGridView extends Activity implements DialogInterface.OnCancelListener,
        View.OnFocusChangeListener {

    public static final String NEWLINE = "\n";
    Button buttonRefresh, buttonShowHidden;
    GridView gridView;
    public GridViewArrayAdapter adapter = null;
    IDTagDBStorage dbHelper;
    public boolean epubListDBReady = false;
    TextView emptyMsgTextView;
    /**
     * Follow-up codes for showStatus; only CHAIN_NONE, CHAIN_SWITCH_TAB and
     * CHAIN_LAUNCH_ONLINE_STORES give the dialog a button there, and any other value leaves it
     * with none.
     */
    public static final int CHAIN_NONE = 0;
    public static final int CHAIN_FINISH = 1;
    public static final int CHAIN_DOCUMENT = 2;
    public static final int CHAIN_MAILEPUB = 3;
    public static final int CHAIN_WAITORMAIL = 4;
    public static final int CHAIN_DOWNLOADEPUB = 5;
    public static final int CHAIN_PREVIEW = 6;
    public static final int CHAIN_RATE_US = 7;
    public static final int CHAIN_IMAGE_ALERT = 8;
    public static final int CHAIN_REPORT_ERROR = 9;
    public static final int CHAIN_LAUNCH_ONLINE_STORES = 10;
    public static final int CHAIN_SWITCH_TAB = 11;
    public static final int DIALOG_REFRESHING = 1;
    /**
     * Compared with Option.id: a FILE entry opens a book in onFileClick and can show its info
     * dialog on long press, while any other id is handled as a folder entry.
     */
    public static final int FILE = 1;
    public static final int AUTHOR = 0;
    /**
     * Values of the intent's sortType extra, read by fill; a missing extra means NAME_SORT.
     */
    public static final int LAST_READ_SORT = 1;
    public static final int NAME_SORT = 0;
    public static final int DOWNLOAD_SORT = 2;
    /**
     * Message codes for handler: WHAT_FILL once the stored list is ready, WHAT_GRID_READY from the
     * grid waiter, WHAT_UPDATE_GRID as periodic progress while waiting.
     */
    public static final int WHAT_FILL = 1;
    public static final int WHAT_GRID_READY = 2;
    public static final int WHAT_UPDATE_GRID = 3;
    /**
     * Static, so shared by every instance of this activity; onFileClick sets it to the restored or
     * first position when moving between folders.
     */
    public static int currentSelect = -1;
    public static int callCount = 0;
    /**
     * Last spoken grid summary; restored as the grid description when the search text is cleared.
     */
    public String lastGridViewDescription = "";
    Context context = null;
    RelativeLayout masterRL = null;
    String startDir = null;
    /**
     * files is the full result of the last fill; searchSortedfiles is rebuilt from it on each
     * search.
     */
    List<Option> files = new ArrayList<Option>();
    List<Option> searchSortedfiles = new ArrayList<Option>();
    /**
     * Search text length from the last edit or editor action; searchAction uses zero to restore
     * lastGridViewDescription instead of a found count.
     */
    int textlength = 0;
    Activity activity = null;
    public EditText searchBox;
    public IntentFilter filter = null;
    public EpubChooserBroadcastReceiver receiver = null;
    public String daisyBookDecryptionKeyFile = null;
    LocalBroadcastManager lbm = null;
    public TextView authorTag;
    public SpeechManager speechManager = null;

    /**
     * Tracked by the global layout listener so the keyboard is announced only when it changes
     * state, not on every layout pass.
     */
    public boolean isKeyBoardVisible = false;
    DialogAnnouncer da = null;
    /**
     * Bit mask of file types; overwritten by the extra's filter_filetypes and read by
     * isEpubListReady, fill and the adapter.
     */
    public int filterType = Utils.FILTER_TYPE_EPUB;
    public JSONObject extraJSO = null;
    public boolean recentlyOpenedEmpty = false;

    public ZoomText zt = null;      // allows zoom with two finger spread
    volatile WaitForGridView gridWaiter = null;     // the one grid waiter still wanted

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();
        activity = this;
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d("epg.onCreate()");

        // Only these two local broadcasts reach receiver, and only while it is registered between
        // onResume and onPause.
        filter = new IntentFilter();
        filter.addAction("SHOW_BOOKS");
        filter.addAction("REFRESH_LIST");
        lbm = LocalBroadcastManager.getInstance(context);
        receiver = new EpubChooserBroadcastReceiver(this);
        setContentView(R.layout.grid_booklist);
        masterRL = (RelativeLayout) findViewById(R.id.grid_booklist_rl);

        searchBox = (EditText) findViewById(R.id.grid_booklist_searchEditBox);
        dbHelper = new IDTagDBStorage(context);
        gridView = (GridView) findViewById(R.id.grid_booklist_gridview);
        authorTag = (TextView) findViewById(R.id.grid_booklist_authorTag);
        authorTag.setVisibility(View.GONE);

        emptyMsgTextView = (TextView) findViewById(R.id.grid_booklist_empty_message);
        emptyMsgTextView.setVisibility(View.GONE);
        buttonShowHidden = (Button) findViewById(R.id.grid_booklist_show_hidden_button);
        buttonRefresh = (Button) findViewById(R.id.grid_booklist_refresh_button);
        searchBox.setContentDescription(getString(R.string.desc_search_books));
        gridView.setOnFocusChangeListener(this);
        searchBox.setOnFocusChangeListener(this);
        buttonRefresh.setOnFocusChangeListener(this);
        buttonShowHidden.setOnFocusChangeListener(this);
        int screenSize = Utils.getScreenSize(context);
        if (screenSize > 2) {        // large or extra large screen
            buttonShowHidden.setText(R.string.button_show_hidden);
            buttonRefresh.setText(R.string.button_refresh_books);
        }

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EpubChooserTabbedView.refreshBooksList(context, lbm, filterType);
            }
        });

        buttonShowHidden.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EpubChooserTabbedView.showHiddenBooks(context, activity, lbm);
            }
        });

        gridView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Any key on the grid cuts off speech first; returning false below lets the grid
                // still move its selection.
                if (speechManager != null) {
                    speechManager.stopSpeaking();
                }

                return false;           // allow key to be processed by code logic

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option option = adapter.getItem(position);
                onFileClick(position, option);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View view, int position,
                                           long id) {
                Option option = adapter.getItem(position);
                // Book info is shown only when zt reports no zoom, and only for book entries;
                // returning true consumes the long press so no click follows it.
                if (!zt.zoomed && option.id == FILE) {
                    adapter.showBookInfoDialog(option);
                }
                return true;
            }
        });
        // With speech on, the speech manager used by later announcements is created here, and
        // platforms below Ice Cream Sandwich get a single column.
        if (Utils.talkbackServiceRunning) {
            speechManager = new SpeechManager(context, null);
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                gridView.setNumColumns(1);
            }
        }
        // With speech on, searching runs only when the editor action is sent, not on each
        // keystroke; the query is announced and the keyboard hidden afterwards.
        if (Utils.talkbackServiceRunning) {
            searchBox.setImeActionLabel(context.getString(R.string.keyboard_enter), KeyEvent.KEYCODE_ENTER);
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
                    String searchAnnounceString = context.getString(R.string.enter_search_announcement) + " " + searchBox.getText().toString();
                    if (speechManager != null) {
                        speechManager.announceMessage(searchAnnounceString, true, false);
                    }

                    // textlength must be set before searchAction, which reads it to pick the grid
                    // description.
                    textlength = searchBox.getText().length();
                    searchAction();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    return true;
                }
            });
        }

        // Without speech, search runs on every text change and a clear icon at the right edge of
        // the box empties it.
        if (!Utils.talkbackServiceRunning) {
            // calString is empty, so the box starts with no right-hand drawable; onTextChanged
            // adds the icon once text exists.
            String calString = "";
            Drawable clearIcon = getResources().getDrawable(R.drawable.clear_search);

            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            searchBox.setCompoundDrawables(null, null, calString.equals("") ? null : clearIcon, null);
            searchBox.setTextSize(Utils.getAppTextFontSize(context));
            searchBox.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, final MotionEvent event) {
                    // No icon means nothing to clear; every path returns false so the EditText
                    // still handles the touch itself.
                    if (searchBox.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // A tap counts as hitting the icon when it falls in the icon-wide strip just
                    // inside the right padding. Example: width 600, right padding 10 and icon
                    // width 48 give a threshold of 542, so a tap at x=560 clears the text.
                    if (event.getX() > searchBox.getWidth() - searchBox.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        // Setting empty text fires onTextChanged, which reruns searchAction with
                        // length zero and so shows every book again.
                        searchBox.setText("");
                        searchBox.setCompoundDrawables(null, null, null, null);
                        gridView.setContentDescription(lastGridViewDescription);
                    }

                    return false;
                }

            });
            searchBox.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String cal = searchBox.getText().toString();
                    searchBox.setCompoundDrawables(null, null, cal.equals("") ? null : clearIcon, null);
                    textlength = searchBox.getText().length();
                    searchAction();
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }


        Intent intent = getIntent();
        // startDir comes from the intent if given, else the last book folder, else the external
        // storage root.
        if (intent != null && intent.hasExtra("startDir")) {
            startDir = intent.getStringExtra("startDir");
        } else {
            startDir = Utils.getLastEpubDir(context);
            if (startDir == null) {
                startDir = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
            }
        }
        intent.getStringExtra("title");
        // Called while authorTag is GONE, so the show-hidden button links straight down to the
        // grid.
        setFocusSequences();
        if (intent.hasExtra("extra")) {
            // The extra names a file parsed by Utils.getExtra; a bad file or key is logged and
            // leaves filterType at its default.
            try {
                String extraFile = intent.getStringExtra("extra");
                extraJSO = Utils.getExtra(extraFile);
                if (extraJSO.has("filter_filetypes")) {
                    filterType = extraJSO.getInt("filter_filetypes");
                    Log.d("filterType=" + filterType);
                }
            } catch (Exception e) {
                Log.w(e);
            }
        }
        if (intent.hasExtra("decryptionKeyFile")) {
            daisyBookDecryptionKeyFile = intent.getStringExtra("decryptionKeyFile");
        }

        // fill uses extraJSO, so fill can be called only after reading extraJSO
        epubListDBReady = isEpubListReady(filterType);
        if (epubListDBReady) {
            fill(null);
            // An empty result offers the switch to the first tab when only the recently-opened
            // view is empty, and otherwise offers the online stores.
            if (adapter.getCount() == 0) {
                if (recentlyOpenedEmpty) {
                    showStatus(R.string.recently_opened_empty_title, R.string.recently_opened_empty_msg,
                            CHAIN_SWITCH_TAB, null);
                } else {
                    showStatus(R.string.empty_books_list_title, R.string.empty_books_list_msg,
                            CHAIN_LAUNCH_ONLINE_STORES, null);
                }
            }
            if (Utils.talkbackServiceRunning) {
                Utils.showHelpForActivity(this, speechManager, R.string.local_ebooks_msg_lt_4_0, R.string.local_ebooks_msg_4_0,
                        R.string.local_ebooks_msg_4_1, getClass().getName(), true);
            }
        } else {        // List in DB not yet ready - wait
            showDialog(DIALOG_REFRESHING);      // the handler needs the dialog (and da) while it waits
            waitForEpubListReady();
        }

        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();                 //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // The soft keyboard shrinks the visible frame, so the difference from the root
                // height reveals it. Example: root 1920, frame top 0 and bottom 1100 give 820,
                // well over the threshold.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    if (!isKeyBoardVisible) {
                        if (Utils.talkbackServiceRunning && speechManager != null) {
                            speechManager.announceMessage(context.getString(R.string.keyboard_shown), true, false);
                        }
                    }
                    isKeyBoardVisible = true;
                } else {
                    if (isKeyBoardVisible) {
                        if (Utils.talkbackServiceRunning && speechManager != null) {
                            speechManager.announceMessage(context.getString(R.string.keyboard_dismissed), true, false);
                        }
                    }
                    isKeyBoardVisible = false;
                }
            }
        });
    }

    /**
     * Filters files into a new list and a new adapter, so the full list in files is never changed
     * by searching. Every book is matched, since the author or path can hold a text longer than
     * the title.
     */
    public void searchAction() {
        // Cleared first so repeated searches never pile up matches from earlier queries.
        searchSortedfiles.clear();
        for (int i = 0; i < files.size(); i++) {
            if (getMatchingIndex(files.get(i), searchBox.getText().toString())) {
                searchSortedfiles.add(files.get(i));
            }
        }

        // A new adapter replaces the one from fill, so later clicks and long presses look up items
        // in the filtered list.
        adapter = new GridViewArrayAdapter(this, searchSortedfiles);
        gridView.setAdapter(adapter);
        adapter.setFilterType(filterType);
        adapter.notifyDataSetChanged();

        if (textlength == 0) {
            gridView.setContentDescription(lastGridViewDescription);
        } else {
            gridView.setContentDescription(adapter.getCount() + " " + context.getString(R.string.found_books));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("epg.onKeyDown: keyCode=" + keyCode);
        if (speechManager != null) {
            speechManager.stopSpeaking();
        }
        boolean success = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // unfocussed starts true: the first up or down press pulls focus into the grid,
                // selects the first book and consumes the key; left or right re-arms this for the
                // next up or down.
                if (unfocussed) {
                    gridView.requestFocus();
                    if (!adapter.isEmpty()) {
                        gridView.setSelection(0);
                    }
                    unfocussed = false;
                    success = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                unfocussed = true;
                break;
            default:
                break;
        }
        // Keys not handled above, such as Back, get the default handling.
        if (!success) {
            success = super.onKeyDown(keyCode, event);
        }
        return success;
    }

    /**
     * Order of views stepped through by focusOnNextView and focusOnPreviousView; both need at
     * least one view in it.
     */
    public Vector<View> cyclicFocusableViews = new Vector<View>();
    public int currentFocusedViewIndex = -1;

    /**
     * Steps back with wrap-around: with 4 views, index 0 becomes 3.
     */
    public void focusOnPreviousView() {
        currentFocusedViewIndex--;
        if (currentFocusedViewIndex < 0) {
            currentFocusedViewIndex = cyclicFocusableViews.size() - 1;
        }
        View prevView = cyclicFocusableViews.get(currentFocusedViewIndex);
        prevView.requestFocus();
    }

    /**
     * Steps forward with wrap-around: with 4 views, index 3 becomes 0, and from the starting -1
     * the first call lands on 0.
     */
    public void focusOnNextView() {
        currentFocusedViewIndex++;
        if (currentFocusedViewIndex > cyclicFocusableViews.size() - 1) {
            currentFocusedViewIndex = 0;
        }
        View nextView = cyclicFocusableViews.get(currentFocusedViewIndex);
        nextView.requestFocus();
    }

    /**
     * Links D-pad focus between the show-hidden button, authorTag and the grid by id, skipping
     * authorTag when it is not visible; call it again whenever authorTag's visibility changes so
     * focus neither lands on nor skips it wrongly.
     */
    public void setFocusSequences() {
        if (authorTag.getVisibility() == View.VISIBLE) {
            buttonShowHidden.setNextFocusDownId(R.id.grid_booklist_authorTag);
            authorTag.setNextFocusDownId(R.id.grid_booklist_gridview);
            gridView.setNextFocusUpId(R.id.grid_booklist_authorTag);
            authorTag.setNextFocusUpId(R.id.grid_booklist_show_hidden_button);
        } else {
            buttonShowHidden.setNextFocusDownId(R.id.grid_booklist_gridview);
            gridView.setNextFocusUpId(R.id.grid_booklist_show_hidden_button);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("epg.Window: hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        // Paired with unregisterReceiver in onPause so broadcasts arrive only while in the
        // foreground.
        lbm.registerReceiver(receiver, filter);
        gridView.requestFocus();
        // adapter is null until the first fill, so while the list is still being prepared no query
        // runs here; otherwise the grid is refilled from the database.
        if (adapter != null) {
            fill(null);
            adapter.notifyDataSetChanged();
        }

        if (speechManager != null) {
            // init here and shutdown in onPause keep speech active only while the activity is in
            // the foreground.
            speechManager.init();
        } // end if speechManager != null

        Log.d("epg.onResume(): gridView=" + gridView);
        super.onResume();
    }

    @Override
    protected void onPause() {
        lbm.unregisterReceiver(receiver);
        if (speechManager != null) {
            speechManager.shutdown();
        }
        super.onPause();
    }

    /**
     * Checks each type whose bit is set and returns false at the first list not yet ready; a mask
     * with none of these bits returns true. Example: a mask with the EPUB and PDF bits, with only
     * EPUB ready, fails at the PDF check.
     */
    public boolean isEpubListReady(int filterTypes) {
        if ((filterTypes & Utils.FILTER_TYPE_EPUB) > 0) {
            if (!Utils.fetchEpubListReady(Utils.FILTER_TYPE_EPUB, context)) {
                return false;       // still not ready
            }
        }
        if ((filterTypes & Utils.FILTER_TYPE_PDF) > 0) {
            if (!Utils.fetchEpubListReady(Utils.FILTER_TYPE_PDF, context)) {
                return false;       // still not ready
            }
        }
        if ((filterTypes & Utils.FILTER_TYPE_DAISY) > 0) {
            if (!Utils.fetchEpubListReady(Utils.FILTER_TYPE_DAISY, context)) {
                return false;       // still not ready
            }
        }
        if ((filterTypes & Utils.FILTER_TYPE_DOCX) > 0) {
            if (!Utils.fetchEpubListReady(Utils.FILTER_TYPE_DOCX, context)) {
                return false;       // still not ready
            }
        }
        if ((filterTypes & Utils.FILTER_TYPE_LALLY_DAISY) > 0) {
            if (!Utils.fetchEpubListReady(Utils.FILTER_TYPE_LALLY_DAISY, context)) {
                return false;       // still not ready
            }
        }
        return true;
    }

    /**
     * Built on the main thread along with the activity, so fill and the dialog updates posted from
     * the helper threads run on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_FILL:
                    fill(null);
                    adapter.notifyDataSetChanged();
                    // Exceptions from the announcement or from dismissing the dialog are ignored
                    // so the empty-list check and stopping da below still run.
                    try {
                        String message = Integer.toString(files.size()) + " " + context.getString(R.string.found_books_found_on_device) ;

                        if (Utils.talkbackServiceRunning) {
                            Log.d("WHAT_FILL");
                            speechManager.announceMessage(message, true, false);
                        }
                        dismissDialog(DIALOG_REFRESHING);
                    } catch (Exception e) {
                    }
                    if (adapter.getCount() == 0) {
                        if (recentlyOpenedEmpty) {
                            showStatus(R.string.recently_opened_empty_title, R.string.recently_opened_empty_msg,
                                    CHAIN_SWITCH_TAB, null);
                        } else {
                            showStatus(R.string.empty_books_list_title, R.string.empty_books_list_msg,
                                    CHAIN_LAUNCH_ONLINE_STORES, null);
                        }
                    }

                    // Ends the announcer started in onPrepareDialog once the list is final.
                    if (da != null) {
                        da.terminated = true;
                    }

                    break;
                case WHAT_GRID_READY:
                    setGridViewContentDescription();
                    break;
                case WHAT_UPDATE_GRID:
                    // da is silenced before the progress count below is spoken.
                    if (da != null) {
                        da.silenced = true;
                    }
                    fill(null);
                    adapter.notifyDataSetChanged();
                    // The count is shown and spoken only while the refreshing dialog is up.
                    if (dialog.isShowing()) {
                        textViewRefreshMsg.setText(Integer.toString(files.size()) + " " + context.getString(R.string.found_books_found_on_device));

                        if (Utils.talkbackServiceRunning) {
                            String message = Integer.toString(files.size()) + " " + context.getString(R.string.found_books_found);
                            Log.d("WHAT_UPDATE_GRID");
                            speechManager.announceMessage(message, true, false);
                        }

                    }
                    break;
            }
        }
    };

    /**
     * Resets the flag before starting the helper, whose loop runs until the flag becomes true
     * again.
     */
    public void waitForEpubListReady() {
        epubListDBReady = false;
        new EpubChooserHelper().start();
    }

    /**
     * Waits, checking once per second, until the grid has laid out at least one visible item. Only
     * then can the visible and total counts in the spoken summary be computed. A waiter ends without
     * a summary once a newer one replaces it in gridWaiter or onStop clears gridWaiter, so an empty
     * grid leaves no waiter behind.
     */
    public class WaitForGridView extends Thread {
        @Override
        public void run() {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (Utils.talkbackServiceRunning && sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int time = 0;
                while (gridWaiter == this && gridView.getLastVisiblePosition() == -1) {
                    time++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
                // Checked again after the loop, since the loop also ends when this waiter is
                // replaced or cleared, and then no summary should be sent.
                if (gridWaiter == this) {
                    handler.sendEmptyMessage(WHAT_GRID_READY);
                }
            }
        }
    }

    /**
     * Polls once per second until every selected list is ready, then sends WHAT_FILL once.
     */
    public class EpubChooserHelper extends Thread {
        int announceCount = 0;

        @Override
        public void run() {
            while (!epubListDBReady) {
                try {
                    if (Utils.talkbackServiceRunning) {
                        announceCount++;
                        // With speech on, progress goes out on every fifth pass (5, 10, 15 and so
                        // on) so the count is not spoken each second; without speech each pass
                        // refreshes the grid.
                        if (announceCount % 5 == 0) {
                            handler.sendEmptyMessage(WHAT_UPDATE_GRID);
                        }
                    } else {
                        handler.sendEmptyMessage(WHAT_UPDATE_GRID);
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // Readiness is re-read after the sleep, so the loop condition always tests the
                // latest check.
                epubListDBReady = isEpubListReady(filterType);
            }
            handler.sendEmptyMessage(WHAT_FILL);
        }
    }

    /**
     * Case-insensitive substring test of the trimmed search text against name, data and text3 (the
     * path); a null field simply does not match. Example: "  poe " becomes "poe" and matches data
     * "Edgar Allan Poe". An empty or all-space search matches any book with a non-null field,
     * since indexOf of "" is 0.
     */
    public boolean getMatchingIndex(Option file, String searchText) {
        boolean isDisplayEnable = false;
        searchText = searchText.trim();
        boolean titleMatch = false;
        boolean authorMatch = false;
        boolean fileNameMatch = false;
        if (file.name != null) {
            if (file.name.toLowerCase().indexOf(searchText.toLowerCase()) != -1) {
                titleMatch = true;
            } else {
                titleMatch = false;
            }
        }
        if (file.data != null) {
            if (file.data.toLowerCase().indexOf(searchText.toLowerCase()) != -1) {
                authorMatch = true;
            } else {
                authorMatch = false;
            }
        }

        if (file.text3 != null) {
            if (file.text3.toLowerCase().indexOf(searchText.toLowerCase()) != -1) {
                fileNameMatch = true;
            } else {
                fileNameMatch = false;
            }
        }
        if (titleMatch || authorMatch || fileNameMatch) {
            isDisplayEnable = true;
        } else {
            isDisplayEnable = false;
        }
        return isDisplayEnable;
    }

    @Override
    protected void onStart() {
        // Each start sets a new waiter; a waiter from an earlier start ends once it sees
        // gridWaiter no longer refers to it.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (Utils.talkbackServiceRunning && sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            gridWaiter = new WaitForGridView();
            gridWaiter.start();
        }

        super.onStart();

    }

    @Override
    protected void onStop() {
        gridWaiter = null;      // ends the grid waiter; onStart starts a new one
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper that fill opens its readable databases from.
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        Log.d("epcGridView:dispatchPopulateAccessibilityEvent: event=" + event);
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // A new announcer is made each time the refreshing dialog is shown with speech on; handler
        // later silences and ends it.
        if (Utils.talkbackServiceRunning) {
            da = new DialogAnnouncer(context, speechManager, "", getString(R.string.dialog_finished_refreshing_ebooks),
                    R.string.local_ebooks_msg_lt_4_0, R.string.local_ebooks_msg_4_0,
                    R.string.local_ebooks_msg_4_1, getClass().getName());
            da.start();
        }

        super.onPrepareDialog(id, dialog);
    }

    public boolean unfocussed = true;
    Dialog dialog = null;
    TextView textViewRefreshMsg = null;

    @Override
    protected Dialog onCreateDialog(int id) {

        // One dialog layout serves any id; keeping it in dialog and its message view in
        // textViewRefreshMsg lets handler update the progress text.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preview_loading);

        final TextView textviewTitle = (TextView) dialog.findViewById(R.id.preview_progress_title);
        textViewRefreshMsg = (TextView) dialog.findViewById(R.id.preview_progress_msg);
        textViewRefreshMsg.setText(R.string.search_books_on_device);
        textviewTitle.setText(getString(R.string.dialog_refreshing_ebooks));

        // Cancelling runs onCancel below, which finishes this activity.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        return dialog;
    }

    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Builds the summary from the laid-out window: visible = last - first + 1, rows rounded up.
     * Example: positions 0 to 9 visible with 4 columns give 10 visible and ceil(10/4) = 3 rows.
     */
    public void setGridViewContentDescription() {
        int totalItem = gridView.getCount();
        int firstVisibleItem = gridView.getFirstVisiblePosition();
        int lastVisibleItem = gridView.getLastVisiblePosition();

        int visibleTotal = lastVisibleItem - firstVisibleItem + 1;

        int columns = getGridNumColumns();
        double ratioFloat = Math.ceil(visibleTotal / (double) columns);

        int rows = (int) ratioFloat;

        // The adapter is told the current column count and redraws with it.
        adapter.setNumberOfColumns(columns);                // give adapter the current number of columns
        adapter.notifyDataSetChanged();

        // When fewer items are visible than there are columns, the visible count is spoken as the
        // column count. Example: 3 books in a 4-column grid give 1 row of 3 columns.
        if (columns > visibleTotal) {
            lastGridViewDescription = getContentDescription(visibleTotal, totalItem, rows, visibleTotal);
        } else {
            lastGridViewDescription = getContentDescription(visibleTotal, totalItem, rows, columns);
        }
        gridView.setContentDescription(lastGridViewDescription);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation with speech on and the screen unlocked, the orientation is fixed to the
        // new one and a fresh waiter recomputes the summary for the new layout; assigning
        // gridWaiter ends any earlier waiter.
        if (Utils.talkbackServiceRunning && Utils.currentScreenLock == Splash.SCREEN_UNLOCKED) {
            // unlock for talkback
            setRequestedOrientation(Utils.lockedOrientation(newConfig.orientation));
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                gridWaiter = new WaitForGridView();
                gridWaiter.start();
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getGridNumColumns() {
        return gridView.getNumColumns();
    }

    /**
     * Rebuilds files from the database on every call, then installs a fresh adapter and ZoomText
     * touch listener on the grid, replacing any search filter in effect.
     */
    public boolean fill(Option option) {
        files.clear();
        SQLiteDatabase db = null;
        Intent intent = getIntent();
        int sortType = intent.getIntExtra("sortType", NAME_SORT);
        Cursor cursor = null;
        // Only rows flagged display_in_list=1 are shown; each further filter is appended with "
        // and (".
        String rawQuery = "SELECT * FROM epublist where display_in_list=1";
        List<Integer> fileTypes = new ArrayList<Integer>();
        int length = 0;
        if (intent.hasExtra("extra")) {
            try {
                if (extraJSO.has("filter_folders")) {
                    // Example: folders "a" and "b/" give " and (path like '%a/%' or path like
                    // '%b/%')".
                    JSONArray limitFolders = extraJSO.getJSONArray("filter_folders");
                    int len = limitFolders.length();
                    for (int index = 0; index < len; index++) {
                        // The " and (" joiner is added only before the first folder. Folders after
                        // that are joined with " or ", so one "path like" test is added for each
                        // folder, and the last one closes the parenthesis.
                        if (index == 0) {
                            rawQuery += " and (";
                        }
                        String fileName = limitFolders.getString(index);
                        Log.d("BookList", fileName);
                        if (!fileName.endsWith(File.separator)) {
                            fileName += File.separator;
                        }
                        // escape quotes so the folder name stays inside the SQL string literal
                        fileName = fileName.replace("'", "''");
                        rawQuery += "path like '%" + fileName + "%'";
                        if (index < len - 1) {
                            rawQuery += " or ";
                        } else {
                            rawQuery += ")";        // keeps the other clauses for every folder
                        }
                    }
                }

                // see if list of filetypes to filter on are specified
                if (extraJSO.has("filter_filetypes")) {
                    // The type list is built from filterType, which onCreate already read from
                    // this same key.
                    int filterTypes = filterType;
                    if ((filterTypes & Utils.FILTER_TYPE_EPUB) > 0) {
                        fileTypes.add(Utils.FILTER_TYPE_EPUB);
                    }
                    if ((filterTypes & Utils.FILTER_TYPE_PDF) > 0) {
                        fileTypes.add(Utils.FILTER_TYPE_PDF);
                    }
                    if ((filterTypes & Utils.FILTER_TYPE_DAISY) > 0) {
                        fileTypes.add(Utils.FILTER_TYPE_DAISY);
                    }
                    if ((filterTypes & Utils.FILTER_TYPE_DOCX) > 0) {
                        fileTypes.add(Utils.FILTER_TYPE_DOCX);
                    }
                    if ((filterTypes & Utils.FILTER_TYPE_LALLY_DAISY) > 0) {
                        fileTypes.add(Utils.FILTER_TYPE_LALLY_DAISY);
                    }
                }
            } catch (Exception e) {
                Log.w(e);
            }
        }
        length = fileTypes.size();
        if (length == 0) {            // no filter type specified
            fileTypes.add(Utils.FILTER_TYPE_EPUB);         // default to just display epubs
            length++;
        }
        // Example: the EPUB and PDF types give " and (file_type=" the first value " or file_type="
        // the second value ")".
        for (int index = 0; index < length; index++) {
            if (index == 0) {
                rawQuery += " and (";
            }
            rawQuery += "file_type=" + fileTypes.get(index);
            if (index < length - 1) {
                rawQuery += " or ";
            } else {
                rawQuery += ")";        // keeps display_in_list=1 for every type
            }
        }
        Log.d("epg.fill: rawQuery=" + rawQuery);
        db = dbHelper.getReadableDatabase();

        // ORDER BY is appended after every WHERE clause; NAME_SORT adds none and sorts in memory
        // below.
        if (sortType == DOWNLOAD_SORT) {
            rawQuery = rawQuery + " ORDER BY download_timestamp DESC ";
        }

        if (sortType == LAST_READ_SORT) {
            rawQuery = rawQuery + " ORDER BY last_read_timestamp DESC ";
        }
        Log.d("BookList", "My Query " + rawQuery);
        cursor = db.rawQuery(rawQuery, null);

        int count = cursor.getCount();
        Log.d("BookList", "count=" + count);
        if (count != 0) {
            switch (sortType) {
                case NAME_SORT:
                    files = getOptionList(cursor);
                    break;
                case LAST_READ_SORT:
                    // The bookmark query filters on the same type list: the first type after
                    // WHERE, each later one after or.
                    String lastReadRawQuery = "SELECT * FROM last_read_bookmark_table";
                    for (int index = 0; index < length; index++) {
                        if (index == 0) {
                            lastReadRawQuery += " WHERE file_type=" + fileTypes.get(index);
                        }
                        if (index > 0) {
                            lastReadRawQuery += " or file_type=" + fileTypes.get(index);
                        }
                    }
                    Cursor lastReadCursor = db.rawQuery(lastReadRawQuery, null);
                    // Books exist but none has a bookmark: the grid is hidden behind the
                    // recently-opened message and files stays empty from the clear at the top, so
                    // the new adapter has no items.
                    if (lastReadCursor.getCount() == 0 && count != 0) {
                        recentlyOpenedEmpty = true;
                        emptyMsgTextView.setVisibility(View.VISIBLE);
                        emptyMsgTextView.setText(R.string.recently_opened_empty_msg);
                        gridView.setVisibility(View.GONE);
                    } else {
                        emptyMsgTextView.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        files = getOpenedBooksList(cursor, lastReadCursor);
                    }

                    break;
                case DOWNLOAD_SORT:
                    files = getOptionList(cursor);
                    break;
            }
        }

        cursor.close();
        db.close();

        // Sorts by Option's natural ordering; the other sort types keep the query order.
        if (sortType == NAME_SORT) {
            Collections.sort(files);
        }
        adapter = new GridViewArrayAdapter(this, files);
        gridView.setAdapter(adapter);
        adapter.setFilterType(filterType);
        zt = new ZoomText(adapter, context);          // set up object to allow zoom on grid book item cells
        zt.view = gridView;
        gridView.setOnTouchListener(zt);


        return true;
    }

    /**
     * A book's path as a last-read file path is matched against it: reduced like those to letters,
     * digits and slashes. For a book stored as a .opf or .html file, only its folder is kept
     * (everything up to and including the last slash), so a bookmark for any file under that folder
     * counts as a match. Example: "books/Title1/package.opf" becomes "books/Title1/".
     */
    public static String matchingPath(String path) {
        String filePath = path.replaceAll("[^a-zA-Z0-9/]", "");
        if (filePath.matches("(?i:.*.opf)")) {
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        }

        if (filePath.matches("(?i:.*.html)")) {
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        }
        return filePath;
    }

    /**
     * Keeps the books whose matched path occurs inside some bookmark path. Example: book path
     * "/books/Title1/package.opf" becomes "/books/Title1/", which is contained in a bookmark for
     * "/books/Title1/OEBPS/ch1.html" stripped to "/books/Title1/OEBPS/ch1html".
     */
    public List<Option> getOpenedBooksList(Cursor cursor, Cursor lastReadCursor) {
        List<Option> lastReadBooks = new ArrayList<Option>();
        List<String> lastReadFilePaths = new ArrayList<String>();
        int cursorLength = cursor.getCount();
        int lastReadCursorLength = lastReadCursor.getCount();
        String filePath = "";
        // Both cursors are read with moveToNext from before their first row, so they must be
        // unread when passed in.
        for (int index = 0; index < lastReadCursorLength; index++) {
            lastReadCursor.moveToNext();
            filePath = lastReadCursor.getString(lastReadCursor.getColumnIndex("epub_file_name"));
            // Stripped the same way as matchingPath so punctuation and spaces cannot stop a match.
            filePath = filePath.replaceAll("[^a-zA-Z0-9/]", "");
            lastReadFilePaths.add(filePath);

        }

        for (int index = 0; index < cursorLength; index++) {
            cursor.moveToNext();
            filePath = matchingPath(cursor.getString(cursor.getColumnIndex("path")));
            for (String lastPath : lastReadFilePaths) {
                // partial match: the stored path may only be a folder prefix
                if (lastPath.contains(filePath)) {
                    String fileName = cursor.getString(cursor.getColumnIndex("path"));
                    String title = cursor.getString(cursor.getColumnIndex("book_title"));
                    String coverImage = cursor.getString(cursor.getColumnIndex("book_cover"));
                    String author = cursor.getString(cursor.getColumnIndex("book_author"));
                    // Each kept book is built exactly as in getOptionList.
                    Option fileOption = new Option(null, fileName, null, null, FILE, false, coverImage);
                    fileOption.text3 = fileName;

                    if (title != null) {
                        title = title.trim();
                        fileOption.name = title;
                    }

                    if (author != null) {
                        if (Utils.talkbackServiceRunning) {
                            fileOption.data = getString(R.string.bookauthor) + " " + author;
                        } else {
                            fileOption.data = author.trim();
                        }
                    } else {
                        author = context.getString(R.string.unknown_author);
                        if (Utils.talkbackServiceRunning) {
                            fileOption.data = getString(R.string.bookauthor) + " " + author;
                        } else {
                            fileOption.data = author.trim();
                        }
                    }
                    lastReadBooks.add(fileOption);
                }
            }
        }
        return lastReadBooks;
    }

    /**
     * Makes one FILE Option per row in cursor order, with text3 holding the full path for
     * searching. A null title leaves name as the constructor set it; a null author becomes the
     * unknown-author string. With speech on, data gets the spoken author label in front and is not
     * trimmed.
     */
    public List<Option> getOptionList(Cursor cursor) {
        String fileName = "";
        List<Option> files = new ArrayList<Option>();
        int length = cursor.getCount();
        for (int index = 0; index < length; index++) {
            cursor.moveToNext();

            fileName = cursor.getString(cursor.getColumnIndex("path"));
            String title = cursor.getString(cursor.getColumnIndex("book_title"));
            String coverImage = cursor.getString(cursor.getColumnIndex("book_cover"));
            String author = cursor.getString(cursor.getColumnIndex("book_author"));
            Option fileOption = new Option(null, fileName, null, null, FILE, false, coverImage);
            fileOption.text3 = fileName;

            if (title != null) {
                title = title.trim();
                fileOption.name = title;
            }

            if (author != null) {
                if (Utils.talkbackServiceRunning) {
                    fileOption.data = getString(R.string.bookauthor) + " " + author;
                } else {
                    fileOption.data = author.trim();
                }
            } else {
                author = context.getString(R.string.unknown_author);
                if (Utils.talkbackServiceRunning) {
                    fileOption.data = getString(R.string.bookauthor) + " " + author;
                } else {
                    fileOption.data = author.trim();
                }
            }
            files.add(fileOption);
        }

        return files;
    }

    /**
     * Joins the localized pieces with the numbers in the order visible, total, rows, columns; the
     * scroll hint is added only when some books are off screen.
     */
    public String getContentDescription(int visibleCount, int totalCount, int rows, int columns) {
        String msg = context.getString(R.string.splash_grid_announcement_1) + " " + visibleCount + " "
                + context.getString(R.string.epubchooser_grid_announcement_2) + " " + totalCount
                + " " + context.getString(R.string.epubchooser_grid_announcement_3) + " "
                + rows + " " + context.getString(R.string.splash_grid_announcement_3) + " "
                + columns + " " + context.getString(R.string.splash_grid_announcement_4);

        if (visibleCount < totalCount) {
            msg = msg + " " + context.getString(R.string.epubchooser_scroll_description);
        }
        return msg;
    }

    public void onFileClick(int position, Option option) {
        // Storage must be mounted read-write before anything opens; an empty path does nothing.
        if (!Utils.isMediaMountedRW()) {
            showStatus(R.string.title_error_msg, R.string.msg_media_unmounted, CHAIN_NONE, null);
            return;
        }
        String filePath = option.path;
        if (filePath.length() == 0) {
            return;
        }

        int epubFile = option.id;
        if (epubFile == FILE) {
            if (!Utils.isMediaMountedRW()) {
                showStatus(R.string.title_error_msg, R.string.msg_media_unmounted, CHAIN_NONE, null);
                return;
            }

            if (speechManager != null) {
                String announceMsg;

                announceMsg = option.name + " " + getString(R.string.selected);
                Log.d("announceMsg=" + announceMsg);
                speechManager.announceMessage(announceMsg, true, false);
            }
            // EpubReader receives the path and title, plus this activity's decryption key file
            // when one was given.
            Intent i = new Intent(context, EpubReader.class);
            i.putExtra("internal", true);
            i.putExtra("epubFile", filePath);
            i.putExtra("epubTitle", option.name);
            if (daisyBookDecryptionKeyFile != null) {
                i.putExtra("decryptionKeyFile", daisyBookDecryptionKeyFile);
            }
            startActivity(i);
        } else {
            // Other entries navigate: ".." pops the grid position saved when the folder was
            // entered and reselects it, any other entry pushes the clicked position and starts at
            // the top.
            fill(option);
            if (option.name.equals("..")) {
                if (speechManager != null) {
                    String announceMsg;
                    announceMsg = option.data + " " + getString(R.string.selected);
                    speechManager.announceMessage(announceMsg, false, false); /// no interrupt - go to end
                }
                currentSelect = positionStack.pop();
                gridView.setSelection(currentSelect);
            } else {
                if (speechManager != null) {
                    String announceMsg;
                    announceMsg = option.name + " " + getString(R.string.selected);
                    speechManager.announceMessage(announceMsg, false, false);  // no interrupt - go to end
                }

                positionStack.push(position);
                currentSelect = 0;
            }
        }
    }

    /**
     * Moves currentSelect by one for D-pad down or up; other keys leave it as is.
     */
    public int setCurrentPosition(int keyCode) {
        int currentPosition = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            currentSelect++;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            currentSelect--;
        }
        return currentPosition;
    }

    /**
     * Grid positions of entered folders, pushed on entry and popped by ".." so the grid returns to
     * the same place.
     */
    public Stack<Integer> positionStack = new Stack<Integer>();

    public void showStatus(int titleID, int msgID, int chain, String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(titleID));
        String msg = null;
        // A non-null msgText replaces the resource message.
        if (msgText == null) {
            msg = getString(msgID);
        } else {
            msg = msgText;
        }

        // With speech on, the text goes into a custom layout view instead of the plain dialog
        // message.
        if (Utils.talkbackServiceRunning) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.status_alert_screen, null);

            TextView tv = (TextView) layout.findViewById(R.id.status_alert_textView1);
            tv.setText(msg);
            builder.setView(layout);
        } else {
            builder.setMessage(msg);
        }

        if (chain == CHAIN_NONE) {
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        if (chain == CHAIN_SWITCH_TAB) {
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Switching to the first tab relies on this activity running inside a
                    // TabActivity.
                    TabActivity tabs = (TabActivity) getParent();
                    tabs.getTabHost().setCurrentTab(0);
                }
            });
        }

        if (chain == CHAIN_LAUNCH_ONLINE_STORES) {
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    launchOnlineStore();
                }
            });

        }


        AlertDialog alert = builder.create();
        alert.show();

    }

    public void launchOnlineStore() {
        try {
            JSONObject action = null;
            // The extra's action object can name a package and class to open instead of
            // OnlineStores.
            if (extraJSO != null && extraJSO.has("action")) {
                action = extraJSO.getJSONObject("action");
            }
            Intent onlineStores = null;

            if (action == null) {
                onlineStores = new Intent(EpubChooserGridView.this, OnlineStores.class);
            } else {
                String className = action.getString("class");
                String packageName = action.getString("package");
                // A missing class or package key already makes getString throw, which the catch
                // below logs, and nothing is started.
                if (className == null || packageName == null) {
                    onlineStores = new Intent(EpubChooserGridView.this, OnlineStores.class);
                } else {
                    onlineStores = new Intent(Intent.ACTION_VIEW);
                    onlineStores.setClassName(action.getString("package"),
                            action.getString("class"));
                }
            }
            // CLEAR_TOP brings an existing instance of the target back to the top instead of
            // stacking another.
            onlineStores.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(onlineStores);

        } catch (Exception e) {
            Log.w("BookList", e);
        }
    }

    /**
     * Registered on the grid, search box and both buttons in onCreate; it only logs focus changes.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("epg.onFocusChanged: View v=" + v + ", hasFocus=" + hasFocus);
    }
}
