/*
 * Checks TextSettingsPref's live preview: each change to a text preference becomes a javascript:
 * URL loaded into the preview WebView, and the size set with the increment buttons is stored where
 * the reader reads it. The tests open the screens with SettingsPrefTest's helpers and compare the
 * last loaded URL with script's wrapper. Static reader fields and change flags outlive activities,
 * so each test starts by resetting them.
 */
package org.britelin.epubreader;

import static org.britelin.epubreader.SettingsPrefTest.choose;
import static org.britelin.epubreader.SettingsPrefTest.click;
import static org.britelin.epubreader.SettingsPrefTest.nextStarted;
import static org.britelin.epubreader.SettingsPrefTest.start;
import static org.britelin.epubreader.SettingsPrefTest.startSplash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.britelin.lib.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSettingsPrefTest {

	@Before
	public void resetReaderState() {
		// The size test counts on starting from 20, so that two increments give 22.
		MyWebView.oldSize = 20;
		EpubReader.setTextColor(null);
		EpubReader.setBackgroundColor(null);
		EpubReader.hlght_text_fg_color = EpubReader.hlght_text_bg_color = null;
		TextSettingsPref.settingsChanged = SettingsPref.textSettingsChanged = false;
	}

	/**
	 * Robolectric records every loadUrl, so this is either the preview page's file URL or the
	 * latest script run in it.
	 */
	static String lastScript(TextSettingsPref text) {
		return shadowOf(text.myWebView).getLastLoadedUrl();
	}

	/**
	 * Must match TextSettingsPref's wrapper character for character, doubled semicolon included,
	 * since the tests compare whole strings.
	 */
	static String script(String statement) {
		return "javascript:(function() { " + statement + ";;})();";
	}

	@Test
	public void textAppearancePreviewsEachChangeAndTheReaderKeepsTheSize() throws Exception {
		startSplash();
		SettingsPref settings = start(SettingsPref.class, new Intent());
		click(settings, "text_settings");
		TextSettingsPref text = start(TextSettingsPref.class, nextStarted(settings, TextSettingsPref.class));

		// The first URL loaded is a generated HTML file in the internal app data dir, and it must
		// define every script function the later choices call.
		File page = new File(Utils.getInternalAppDataDir(text), "text_settings_preview.html");
		assertEquals(page, new File(Uri.parse(lastScript(text)).getPath()));
		String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
		for (String f : new String[] { "applyColorSettings", "IDEAL_INTERFACE_SetLineSpacing", "IDEAL_INTERFACE_SetBodyTextSize",
				"IDEAL_INTERFACE_SetWordSpacing", "IDEAL_INTERFACE_SetCharacterSpacing" })
			assertTrue(f, html.contains("function " + f + "("));

		// choose picks a list entry by index; entry 2 of the text colour gives yellow, with the
		// other three colour arguments left null.
		choose(text, "text_fg_color", 2);
		assertEquals(script("applyColorSettings(\"yellow\",null,null,null)"), lastScript(text));
		// The combined setting sets both colours and also writes the foreground into
		// text_fg_color, stored as a quoted script string.
		choose(text, "text_fg_bg_color_settings", 3);
		assertEquals(script("applyColorSettings(\"white\",\"black\",null,null)"), lastScript(text));
		assertEquals("\"white\"", PreferenceManager.getDefaultSharedPreferences(text).getString("text_fg_color", null));
		assertTrue(TextSettingsPref.settingsChanged);

		// Each spacing entry maps to its own unit: line spacing entry 2 is 150%, word spacing
		// entry 1 is 25px, letter spacing entry 3 is the number 4.0.
		choose(text, "line_spacing", 2);
		assertEquals(script("IDEAL_INTERFACE_SetLineSpacing(\"150%\")"), lastScript(text));
		choose(text, "word_spacing", 1);
		assertEquals(script("IDEAL_INTERFACE_SetWordSpacing(\"25px\")"), lastScript(text));
		choose(text, "letter_spacing", 3);
		assertEquals(script("IDEAL_INTERFACE_SetCharacterSpacing(4.0)"), lastScript(text));
		assertTrue(SettingsPref.textSettingsChanged);

		// The plus button lives in the increment row's custom layout, so it is found in a view
		// from the adapter; two clicks take the size from 20 to 22.
		ListView list = text.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof IncrementDecrementPreference) {
				View row = adapter.getView(i, null, list);
				row.findViewById(R.id.custom_font_incr_button).performClick();
				row.findViewById(R.id.custom_font_incr_button).performClick();
			}
		assertEquals(script("IDEAL_INTERFACE_SetBodyTextSize(\"22px\")"), lastScript(text));
		assertEquals(22, MyWebView.oldSize);
		// What EpubReader.loadPrefs reads at the reader's next start.
		assertEquals(22, Utils.fetchBookFontSize(text));
	}

	@Test
	public void previewOpensWithTheStoredColoursAsScriptStrings() {
		startSplash();
		TextSettingsPref text = start(TextSettingsPref.class, new Intent());
		WebView preview = text.myWebView;
		// Robolectric never finishes a page load, so the test calls the client's onPageFinished
		// itself to make the screen apply its colours.
		shadowOf(preview).getWebViewClient().onPageFinished(preview, lastScript(text));
		// With no stored colours the preview gets white, black, gray and black.
		assertEquals(script("applyColorSettings(\"white\",\"black\",\"gray\",\"black\")"), lastScript(text));

		// Entry 0 of the combined setting is black on yellow, while the last two arguments keep
		// their values.
		choose(text, "text_fg_bg_color_settings", 0);
		shadowOf(preview).getWebViewClient().onPageFinished(preview, lastScript(text));
		assertEquals(script("applyColorSettings(\"black\",\"yellow\",\"gray\",\"black\")"), lastScript(text));
	}
}
