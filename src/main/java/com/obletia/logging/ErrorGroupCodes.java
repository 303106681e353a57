package com.obletia.logging;

/**
 * Group codes are passed as the code location when storage access fails.
 */
public class ErrorGroupCodes {
	/**
	 * Passed by Preferences.getStringOr when a read throws.
	 */
	public static String errorGroupCode401 = "401"; // Local Storage read error
	/**
	 * Passed by Preferences.putString when a write or commit throws.
	 */
	public static String errorGroupCode402 = "402"; // Local Storage write error
}
