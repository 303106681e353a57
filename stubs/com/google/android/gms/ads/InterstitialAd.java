package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Play services ads (not served here): an interstitial that never loads. */
public class InterstitialAd {
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// No ad is ever loaded: isLoaded() stays false.
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
