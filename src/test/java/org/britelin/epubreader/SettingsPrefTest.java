/*
 * Tests the SettingsPref screen reached from Splash, from a bare activity through
 * Utils.startTTSSettings, and from an open EpubReader. It checks which preferences are listed and
 * that each choice reaches EpubReader's static fields, the default SharedPreferences or the
 * reader's page script. Those settings live in static fields that outlast a single test, so
 * resetReaderState restores them before each test. The helpers find the started intent, build the
 * activity by hand, and tap list rows or dialog entries by preference key, idling the main looper
 * after every step so posted work runs.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.britelin.lib.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrefTest {

	@Before
	public void resetReaderState() {
		// These are the starting values the tests assume; clicks toggle from them, so a changed
		// default would flip the results below.
		EpubReader.currentDayNightMode = 0;
		EpubReader.setTextColor(null);
		EpubReader.setBackgroundColor(null);
		EpubReader.silent_mode = false;
		// Starts true, so one click on use_media_overlay leaves it false.
		EpubReader.useMediaOverlay = true;
		EpubReader.dyswebxiaSettings = false;
		EpubReader.line_spacing = EpubReader.letter_spacing = EpubReader.word_spacing = null;
		EpubReader.daisyNavigationMode = 2;
		// Starts false, so one click on animation_mode turns it on.
		MyWebView.animatePageTurn = false;
		SettingsPref.settingsChanged = SettingsPref.textSettingsChanged = false;
	}

	static Splash startSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	static Intent nextStarted(Activity from, Class<?> cls) {
		Intent intent;
		// Drains the started-activity queue and skips intents with no component or for another
		// class; skipped intents are gone for later calls.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		// Reached when the queue is empty without a match.
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start and resume; the idle lets work those posted finish.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Titles of the preferences the screen lists. */
	static List<String> titles(PreferenceActivity screen) {
		List<String> titles = new ArrayList<String>();
		// Each item of the screen's adapter is a Preference; a null title is added as the string
		// "null".
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
		return titles;
	}

	/** Taps the list row of the preference with this key. */
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// The row view comes from the adapter so the click carries the position and id a
				// real tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key that is hidden on this screen fails here as well as one that does not exist.
		throw new AssertionError(key + " is not shown");
	}

	/** Taps the list preference, then the entry at this position in its dialog. */
	static void choose(PreferenceActivity screen, String key, int entry) {
		click(screen, key);
		// Assumes the list preference's dialog is the newest one; the entry is picked by position,
		// not by value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void chooseNightMode(SettingsPref settings, boolean night) {
		click(settings, "day_night_mode_settings");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button picks night, the positive button day.
		dialog.getButton(night ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsFromSplashChangeWhatTheReaderReads() {
		Splash splash = startSplash();
		GridView grid = splash.findViewById(R.id.home_screen_gridview);
		// Grid position 3 on the home screen opens settings, as nextStarted confirms.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		SettingsPref settings = start(SettingsPref.class, nextStarted(splash, SettingsPref.class));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		List<String> titles = titles(settings);
		for (String t : new String[] { "Text-to-speech settings", "Day or night mode", "Text appearance", "Page-turn animation",
				"Use the book's recorded audio", "EPUB 3 mode", "Silent mode", "Dyslexia-friendly text", "Vocabulary level" })
			assertTrue(t, titles.contains(t));
		// Without the DAISY call from the reader's menu, the navigation step is not listed.
		assertFalse(titles.contains("Skip forward and back by"));

		click(settings, "tts_settings");
		// The TTS entry hands off to the system text-to-speech settings screen.
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

		chooseNightMode(settings, true);
		assertEquals(1, EpubReader.currentDayNightMode);
		// The colour is kept with its quote characters included.
		assertEquals("\"black\"", EpubReader.text_bg_color);
		assertEquals(1, prefs.getInt("dayNightMode", 0));
		assertTrue(SettingsPref.settingsChanged);

		click(settings, "animation_mode");
		assertTrue(MyWebView.animatePageTurn);
		click(settings, "use_media_overlay");
		assertFalse(EpubReader.useMediaOverlay);
		click(settings, "silent_mode");
		assertTrue(EpubReader.silent_mode);
		// Entry 1 in the dialog gives level 2.
		choose(settings, "vocab_settings", 1);
		assertEquals(2, EpubReader.vocabAssistLevel);

		// One click sets several text settings at once: background colour, line spacing and letter
		// spacing.
		click(settings, "dys_default_settings");
		assertTrue(EpubReader.dyswebxiaSettings);
		assertEquals("\"#FAFAC8\"", prefs.getString("text_bg_color", null));
		assertEquals("\"125%\"", prefs.getString("line_spacing", null));
		assertEquals("\"125%\"", EpubReader.letter_spacing);
		assertTrue(SettingsPref.textSettingsChanged);
	}

	@Test
	public void fromTheReaderMenuADaisyBookGetsItsNavigationSettings() {
		Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
		// With 2 as passed here, the screen lists the DAISY navigation step and hides silent mode
		// and EPUB 3 mode.
		Utils.startTTSSettings(reader, reader, 2);
		SettingsPref settings = start(SettingsPref.class, nextStarted(reader, SettingsPref.class));

		List<String> titles = titles(settings);
		assertTrue(titles.contains("Skip forward and back by"));
		assertFalse(titles.contains("Silent mode"));
		assertFalse(titles.contains("EPUB 3 mode"));

		choose(settings, "daisyNavSettings", 1);
		// Entry 1 gives a step of 30.
		assertEquals(30, EpubReader.daisyNavigationMode);
	}

	@Test
	public void nightModeChosenFromTheReadersMenuReachesItsPageOnReturn() throws Exception {
		// The reading helper is used by hand; tearDown sits in finally so the reader is released
		// even when an assertion fails.
		EpubReaderTest reading = new EpubReaderTest();
		reading.setUp();
		try {
			EpubReader reader = reading.open(reading.epub2("story.epub"), "A Small Story");
			reading.waitForPage(reader, "OEBPS/ch1.html");
			shadowOf(reader).clickMenuItem(R.id.options_menu_epub_reader_settings);
			SettingsPref settings = start(SettingsPref.class, nextStarted(reader, SettingsPref.class));
			chooseNightMode(settings, true);
			settings.finish();

			// The reader applies the changed setting when it comes back to the foreground, sending
			// the night-mode call to its page.
			reading.controller.pause().resume();
			String script = shadowOf(reader.mWebView).getLastEvaluatedJavascript();
			assertTrue(script, script.contains("IDEAL_SCRIPTS_setNightMode();"));
		} finally {
			reading.tearDown();
		}
	}

	@Test
	public void anEmptyTimeNavigationStepKeepsTheStepBefore() {
		// Splash is started first, as in the app, before the settings screen is built from a bare
		// intent.
		startSplash();
		SettingsPref settings = start(SettingsPref.class, new Intent());
		settings.showChangeTimeNavigationValueDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty entry writes nothing, so the earlier step stays in force.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("daisyTimeNavigationValue"));
	}

	@Test
	public void dayOrNightChoiceIsShownAgainWhenTheScreenReopens() {
		startSplash();
		SettingsPref settings = start(SettingsPref.class, new Intent());
		chooseNightMode(settings, true);
		// A fresh screen shows the saved choice in its summary.
		settings = start(SettingsPref.class, new Intent());
		assertEquals("Night mode: white text on black.", settings.findPreference("day_night_mode_settings").getSummary());

		chooseNightMode(settings, false);
		// Day mode clears the colour from both the static field and the preferences.
		assertEquals(null, EpubReader.text_bg_color);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("text_bg_color"));
		settings = start(SettingsPref.class, new Intent());
		assertEquals("Day mode: the book's own colours.", settings.findPreference("day_night_mode_settings").getSummary());
	}
}
