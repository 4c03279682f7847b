/*
 * Shows the vocabulary settings screen and records through a static flag whether the
 * "vocab_settings" preference changed while the screen was open. The flag is reset in onCreate.
 * The change listener is registered in onResume and removed in onPause, so it only fires while the
 * screen is in the foreground, and other activities read settingsChanged afterwards.
 */
package org.britelin.epubreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class VocabSettingsPref extends PreferenceActivity  implements
    SharedPreferences.OnSharedPreferenceChangeListener {


  public SharedPreferences mPrefs;
  Preference               screenSettingsListPreference;

  /** Using a static variable so an activity can access if settings were changed. */
  public static boolean   settingsChanged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /** Load view layout settings screen from XML resource. */
    addPreferencesFromResource(R.layout.vocab_settings);

    screenSettingsListPreference = (ListPreference)getPreferenceScreen().findPreference(
    "vocab_settings");

    // Reset on each creation, so a true value only reports changes made during this visit.
    settingsChanged = false;

    mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {

    // Other keys on the same shared preferences are ignored, so they never set the flag.
    if (key.equals("vocab_settings")) {
      Integer.parseInt(sharedPreferences.getString(key, "1"));
      settingsChanged = true;

    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

  }
  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }
}
