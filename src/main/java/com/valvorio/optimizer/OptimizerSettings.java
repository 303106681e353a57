package com.valvorio.optimizer;

import android.graphics.Typeface;
import android.net.Uri;

import java.util.HashMap;

/**
 * App-wide state shared between the screens: one-shot flags that a screen sets for another to
 * act on, the default exception list, the content URIs of the privacy cleaner and the font cache.
 */
public class OptimizerSettings {

	// One-shot flags, set by one screen and consumed (reset) by another.
	public static boolean connectDriveOnOpen = false;
	public static boolean cleanCache = false;
	public static boolean cleanMemory = false;
	public static boolean boostAtOnce = false;
	public static boolean reloadOnReturn = false;
	public static boolean offerAppManager = false;
	public static boolean itemOpened = false;
	public static boolean killBackground = false;
	public static boolean refreshItems = false;
	public static boolean finishOnDriveConnect = false;
	public static boolean tipsChanged = false;

	public static int sensorReadingCount = 0;
	public static int interstitialsShown = 0;

	/** Last ambient-temperature sensor reading, 0 when none. */
	public static float ambientTemperature = 0f;

	/** The folder picked in FolderFileList's pick mode, handed back to the settings screens. */
	public static String pickedFolder = null;

	/** The default exception list (package or process name to any value), used while none is saved. */
	public static HashMap<String, String> skippedPackages = new HashMap<String, String>();

	public static Uri browserBookmarksUri = Uri.parse("content://browser/bookmarks");
	public static Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
	public static Uri smsUri = Uri.parse("content://sms");
	public static Uri mmsUri = Uri.parse("content://mms");

	public static Typeface regularTypeface = null;
}
