package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void launcherShowsSixLabelledIconsAndStartsTheScanner() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = splash.findViewById(R.id.home_screen_gridview);
		String[] expected = { "Local books", "Online stores", "Get help", "Settings", "Feedback", "Voices" };
		assertEquals(expected.length, grid.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.home_screen_icon_title);
			assertEquals(expected[i], label.getText().toString());
		}

		Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(service);
		assertEquals(FileManagerService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra("start_type", 0));
	}
}
