package com.google.firebase.crash;

/** Stand-in for Firebase crash reporting (not served here): reports go nowhere. */
public final class FirebaseCrash {
	private FirebaseCrash() {
	}

	public static void report(Throwable throwable) {
	}
}
