package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for a Google Analytics tracker (an analytics service, not served here): sends nothing. */
public class Tracker {
	Tracker() {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void send(Map<String, String> hit) {
	}
}
