/*
 * Application subclass whose onCreate does nothing beyond the default startup.
 */
package org.britelin.epubreader;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
