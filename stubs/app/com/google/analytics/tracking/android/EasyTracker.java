package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics v2 EasyTracker, which no registry serves.
 * It keeps only what Splash calls and sends nothing anywhere.
 */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
	}

	/**
	 * Empty; the real one starts tracking the activity.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	/** The campaign and referrer are kept, not sent. */
	public static class Tracker {
		String campaign;
		String referrer;

		public void setCampaign(String campaign) {
			this.campaign = campaign;
		}

		public void setReferrer(String referrer) {
			this.referrer = referrer;
		}
	}
}
