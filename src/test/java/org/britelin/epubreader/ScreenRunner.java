/*
 * Builds an Intent from system properties, launches the named activity through Robolectric and
 * drains the main looper. It then prints the title and an indented tree of the visible views that
 * carry text or a content description.
 */
package org.britelin.epubreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts one screen of the app in Robolectric and prints what it shows; asserts nothing.
 * mvn test -Dtest=ScreenRunner -Dactivity=Splash [-Dextras=key=value,key2=value2] [-Ddata=file:///path]
 * An extra's value true/false is a boolean, a number an int, anything else a string.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("activity", "Splash");
		// A name with no dot is taken as a simple class name in this package; a dotted name is
		// used as given.
		Class<?> cls = Class.forName(name.contains(".") ? name : "org.britelin.epubreader." + name);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Splash alone gets the launcher category, as when it is started from the home screen.
		if (name.equals("Splash"))
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		String extras = System.getProperty("extras", "");
		// An empty property splits into one empty string, which has no '=' and is skipped.
		for (String pair : extras.split(",")) {
			if (!pair.contains("="))
				continue;
			// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
			String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
			// Checked in order, so "-12" becomes an int and "1.5" a string; digits beyond int
			// range make parseInt throw.
			if (value.equals("true") || value.equals("false"))
				intent.putExtra(key, Boolean.parseBoolean(value));
			else if (value.matches("-?\\d+"))
				intent.putExtra(key, Integer.parseInt(value));
			else
				intent.putExtra(key, value);
		}
		if (System.getProperty("data") != null)
			intent.setData(Uri.parse(System.getProperty("data")));
		ActivityController<?> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
		// Lets posted work run before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = (Activity) controller.get();
		System.out.println("=== " + cls.getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	static void print(View view, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
		CharSequence desc = view.getContentDescription();
		// Views with no text and no description are not printed, but their children are still
		// walked, indented two spaces deeper.
		if (text.length() > 0 || desc != null)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text + (desc != null ? "  [" + desc + "]" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
