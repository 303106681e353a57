package com.obletia.network;

import android.util.Base64;

/**
 * Base64 of the UTF-8 text of the SDK's request and reply bodies. The int is the
 * android.util.Base64 flags (0 = DEFAULT, 5 = NO_PADDING|CRLF); both sides must use the same.
 */
public class Base64Padder {

	public static String encode(String text, int flags) throws Exception {
		return Base64.encodeToString(text.getBytes("UTF-8"), flags);
	}

	/** null gives null. */
	public static String decode(String text, int flags) throws Exception {
		if (text == null) return null;
		return new String(Base64.decode(text, flags), "UTF-8");
	}
}
