package com.google.android.gms.ads;

/** Stand-in for Google Play services ads (not served here): the ad events a caller may override. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
