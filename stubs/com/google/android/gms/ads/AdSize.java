package com.google.android.gms.ads;

/** Stand-in for Google Play services ads (not served here): an ad's size in dp (-1 width: full width). */
public final class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
