package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics in Play services (not served here): hands out trackers and keeps the
 * app's opt-out; nothing is collected or sent.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}

	/**
	 * The config resource is ignored, whereas the real tracker reads its settings from it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void setAppOptOut(boolean optOut) {
		this.appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
