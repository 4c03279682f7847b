/*
 * Checks two Splash behaviours under Robolectric: the launcher grid's six icon labels in order
 * along with the scanner service it starts, and how the home screen's requested orientation
 * follows a rotation once TalkBack appears to run and the settings choose rotating with the
 * device. The second test reaches SettingsPref through the Settings icon using SettingsPrefTest's
 * helpers. It restores the static Utils fields it changes in a finally block, so later tests in
 * the same process start in portrait without TalkBack.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Collections;

import org.britelin.lib.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void launcherShowsSixLabelledIconsAndStartsTheScanner() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = splash.findViewById(R.id.home_screen_gridview);
		// Order matters: other tests tap icons by position, with help at 2, settings at 3 and
		// feedback at 4.
		String[] expected = { "Local books", "Online stores", "Get help", "Settings", "Feedback", "Voices" };
		assertEquals(expected.length, grid.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.home_screen_icon_title);
			assertEquals(expected[i], label.getText().toString());
		}

		Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(service);
		assertEquals(FileManagerService.class.getName(), service.getComponent().getClassName());
		// getIntExtra returns 0 when the extra is absent, so a start without start_type fails here
		// rather than passing.
		assertEquals(1, service.getIntExtra("start_type", 0));
	}

	@Test
	public void withTalkBackAndRotateWithTheDeviceTheHomeScreenTurnsToLandscape() {
		Application app = RuntimeEnvironment.getApplication();
		// Reports the TalkBack service as running through the shadow activity manager, the source
		// Splash consults for running services.
		ActivityManager.RunningServiceInfo talkBack = new ActivityManager.RunningServiceInfo();
		talkBack.service = new ComponentName("com.google.android.marvin.talkback",
				"com.google.android.marvin.talkback.TalkBackService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(talkBack));
		try {
			ActivityController<Splash> home = Robolectric.buildActivity(Splash.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			GridView grid = home.get().findViewById(R.id.home_screen_gridview);
			// Position 3 is Settings; the click records an intent for SettingsPref that
			// nextStarted finds and starts.
			grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
			SettingsPref settings = SettingsPrefTest.start(SettingsPref.class, SettingsPrefTest.nextStarted(home.get(), SettingsPref.class));
			SettingsPrefTest.choose(settings, "screen_orientation", 2);      // "Rotate with the device"

			// A copy of the current configuration with only the orientation changed, so
			// configurationChange delivers a plain rotation to landscape.
			Configuration landscape = new Configuration(home.get().getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			home.configurationChange(landscape);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.get().getRequestedOrientation());
		} finally {
			// Static state Splash changed during the test; without this reset, later tests would
			// still see TalkBack and a landscape lock.
			Utils.talkbackServiceRunning = false;
			Utils.currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}
}
