/*
 * Shows text appearance preferences next to a WebView that previews their effect live. onCreate
 * loads either the font-size-only or the full preference set and opens a preview HTML file from
 * the app's internal data folder. When that page finishes loading, applyDefaultPrefs pushes the
 * stored values into it as JavaScript calls. While the activity is resumed, each preference change
 * updates static reader state on EpubReader and MyWebView, re-runs the matching script through
 * runScript and raises the settingsChanged flag.
 */
package org.britelin.epubreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class TextSettingsPref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onCreate, and runScript sends every preview script to this view, so scripts can
	 * only run after onCreate.
	 */
	public WebView myWebView = null;
	public static final String TEXT_FG_COLOR = "text_fg_color";
	public static final String TEXT_BG_COLOR = "text_bg_color";
	public static final String HIGHLIGHT_TEXT_FG_COLOR = "hlght_text_fg_color";
	public static final String HIGHLIGHT_TEXT_BG_COLOR = "hlght_text_bg_color";
	public static final String TEXT_COLOR_COMBO = "text_fg_bg_color_settings";
	public static final String LINE_SPACING = "line_spacing";
	public static final String WORD_SPACING = "word_spacing";
	public static final String LETTER_SPACING = "letter_spacing";
	public SharedPreferences mPrefs;
	/**
	 * Static, so other classes can read it after this screen closes; each onCreate resets it to
	 * false, and any handled key change sets it to true.
	 */
	public static boolean settingsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// There's a specialized layout for modifying only font sizes, font
		// color etc
		Intent intent = getIntent();
		boolean fsOnly = false;
		// With no fs_only extra, or with it set to false, the full preference set is loaded.
		if (intent.hasExtra("fs_only")) {
			fsOnly = intent.getBooleanExtra("fs_only", false);

		}

		if (fsOnly) {
			addPreferencesFromResource(R.layout.text_appearance_settings_fontsize);
		} else {
			addPreferencesFromResource(R.layout.text_appearance_settings);
		}

		setContentView(R.layout.text_settings_preview);

		if (Utils.talkbackServiceRunning)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Create the webview.
		myWebView = (WebView) findViewById(R.id.text_settings_preview_webview);

		// Basic setup.
		myWebView.setWebViewClient(mWebViewClient);

		// Cleared on every creation so the flag reports only changes made during this visit.
		settingsChanged = false;

		// Set preference to default values.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		String demoFilePath = "file://" + Utils.getInternalAppDataDir(getApplicationContext()) + "/" + "text_settings_preview.html";

		// Enable JS
		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.loadUrl(demoFilePath);
	}

	/**
	 * Stored values are applied only once the page has finished loading, so the page's script
	 * functions are defined by the time they are called.
	 */
	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {

			applyDefaultPrefs();

		}

	};

	/**
	 * Stored strings are pasted into the script text as they are, so colour and line-spacing
	 * values carry their own quotes (the default "white" is stored as "\"white\""). Word and
	 * letter spacing default to null and are turned into values by the Utils helpers using the
	 * current font size.
	 */
	public void applyDefaultPrefs() {
		String textFg = mPrefs.getString(TEXT_FG_COLOR, "\"white\"");
		String textBg = mPrefs.getString(TEXT_BG_COLOR, "\"black\"");
		String hltFg = mPrefs.getString(HIGHLIGHT_TEXT_FG_COLOR, "\"black\"");
		String hltBg = mPrefs.getString(HIGHLIGHT_TEXT_BG_COLOR, "\"gray\"");
		String wordSpace = mPrefs.getString(WORD_SPACING, null);
		String letterSpace = mPrefs.getString(LETTER_SPACING, null);
		String lineSpace = mPrefs.getString(LINE_SPACING, "\"100%\"");
		// The font size comes from MyWebView's static field, not from these preferences.
		int fontSize = MyWebView.oldSize;

		runScript("IDEAL_INTERFACE_SetLineSpacing(" + lineSpace + ");");
		runScript("IDEAL_INTERFACE_SetBodyTextSize(\"" + fontSize + "px\");");
		runScript("IDEAL_INTERFACE_SetWordSpacing(\"" + Utils.getWordSpacingValues(wordSpace, fontSize) + "px\");");
		runScript("IDEAL_INTERFACE_SetCharacterSpacing(" + Utils.getLetterSpacingValues(letterSpace, fontSize) + ");");
		// The arguments go in the order text foreground, text background, highlight background,
		// highlight foreground, so the highlight pair is reversed compared with the variables
		// above.
		runScript("applyColorSettings(" + textFg + "," + textBg + "," + hltBg + "," + hltFg + ");");
	}

	/**
	 * Each branch stores the new value in the shared reader state and re-runs only the matching
	 * preview script, and every colour branch resends all four colours. Only the spacing and
	 * font-size branches also set SettingsPref.textSettingsChanged, and keys not listed here are
	 * ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals(TEXT_FG_COLOR)) {
			EpubReader.setTextColor(sharedPreferences.getString(key, null));
			runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
					+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			settingsChanged = true;

		} else if (key.equals(TEXT_BG_COLOR)) {
			EpubReader.setBackgroundColor(sharedPreferences.getString(key, null));
			runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
					+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			settingsChanged = true;

		} else if (key.equals(HIGHLIGHT_TEXT_FG_COLOR)) {
			EpubReader.hlght_text_fg_color = sharedPreferences.getString(key, null);
			runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
					+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			settingsChanged = true;

		} else if (key.equals(HIGHLIGHT_TEXT_BG_COLOR)) {
			EpubReader.hlght_text_bg_color = sharedPreferences.getString(key, null);
			runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
					+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			settingsChanged = true;

		} else if (key.equals(TEXT_COLOR_COMBO)) {
			settingsChanged = true;
			// The chosen value is compared, ignoring case, with entries 0 to 5 of
			// colorCombinations, and each entry sets a fixed text and background pair. If no entry
			// matches, the current colours stay as they are but are still committed below.
			String colorValue = sharedPreferences.getString(key, "black-creme");
			String[] colorComboArray = getResources().getStringArray(R.array.colorCombinations);
			if (colorValue.equalsIgnoreCase(colorComboArray[0])) {
				EpubReader.setTextColor("\"black\"");
				EpubReader.setBackgroundColor("\"yellow\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}
			if (colorValue.equalsIgnoreCase(colorComboArray[1])) {
				EpubReader.setTextColor("\"blue\"");
				EpubReader.setBackgroundColor("\"white\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}
			if (colorValue.equalsIgnoreCase(colorComboArray[2])) {
				EpubReader.setTextColor("\"black\"");
				EpubReader.setBackgroundColor("\"white\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}
			if (colorValue.equalsIgnoreCase(colorComboArray[3])) {
				EpubReader.setTextColor("\"white\"");
				EpubReader.setBackgroundColor("\"black\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}
			if (colorValue.equalsIgnoreCase(colorComboArray[4])) {
				EpubReader.setTextColor("\"blue\"");
				EpubReader.setBackgroundColor("\"yellow\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}
			if (colorValue.equalsIgnoreCase(colorComboArray[5])) {
				EpubReader.setTextColor("\"#282800\"");
				EpubReader.setBackgroundColor("\"#A0A000\"");
				runScript("applyColorSettings(" + EpubReader.text_fg_color + "," + EpubReader.text_bg_color + ","
						+ EpubReader.hlght_text_bg_color + "," + EpubReader.hlght_text_fg_color + ");");
			}

			// This commit goes to the preferences this listener is registered on, so a changed
			// value can fire the text and background branches again with the same colours. Those
			// branches never write TEXT_COLOR_COMBO, so the calls do not loop.
			commitBgFgColorFromCombo(EpubReader.text_fg_color, EpubReader.text_bg_color, sharedPreferences);

		}

		else if (key.equals(LINE_SPACING)) {
			EpubReader.line_spacing = sharedPreferences.getString(key, null);
			runScript("IDEAL_INTERFACE_SetLineSpacing(" + EpubReader.line_spacing + ");");
			settingsChanged = true;
			SettingsPref.textSettingsChanged = true;
		} else if (key.equals(WORD_SPACING)) {
			EpubReader.word_spacing = sharedPreferences.getString(key, null);
			runScript("IDEAL_INTERFACE_SetWordSpacing(\"" + Utils.getWordSpacingValues(EpubReader.word_spacing, MyWebView.oldSize) + "px\");");
			settingsChanged = true;
			SettingsPref.textSettingsChanged = true;
		} else if (key.equals(LETTER_SPACING)) {
			EpubReader.letter_spacing = sharedPreferences.getString(key, null);
			runScript("IDEAL_INTERFACE_SetCharacterSpacing(" + Utils.getLetterSpacingValues(EpubReader.letter_spacing, MyWebView.oldSize) + ");");
			settingsChanged = true;
			SettingsPref.textSettingsChanged = true;
		} else if (key.equals("FONT_ZOOM_SIZE")) {
			// The zoom size is read as an int and falls back to the current size if it is missing.
			// It is then saved through Utils.storeBookFontSize before the preview is resized.
			MyWebView.oldSize = sharedPreferences.getInt(key, MyWebView.oldSize);
			Utils.storeBookFontSize(MyWebView.oldSize, getApplicationContext());
			runScript("IDEAL_INTERFACE_SetBodyTextSize(\"" + MyWebView.oldSize + "px\");");
			settingsChanged = true;
			SettingsPref.textSettingsChanged = true;
		}

	}

	/**
	 * Copies a colour pair into the individual text foreground and background keys, so the
	 * separate colour settings follow the chosen combination; commit writes them before it
	 * returns.
	 */
	public void commitBgFgColorFromCombo(String fg, String bg, SharedPreferences pref) {

		SharedPreferences.Editor settings = pref.edit();

		settings.putString(TEXT_FG_COLOR, fg);
		settings.putString(TEXT_BG_COLOR, bg);
		settings.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the onSharedPreferenceListener
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	public void runScript(String statement) {
		// Wraps the statement in an immediately called function inside a javascript: URL, so
		// loading it runs the code in the current page. For example,
		// "IDEAL_INTERFACE_SetLineSpacing(\"100%\");" becomes "javascript:(function() {
		// IDEAL_INTERFACE_SetLineSpacing("100%");;})();".
		String scr = String.format("javascript:(function() { %s;})();", statement);

		Log.d("Running script: " + statement);

		myWebView.loadUrl(scr);
	}
}
