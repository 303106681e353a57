package com.google.android.gms.auth;

/** Stand-in for Google sign-in in Play services (not served here): a failed token request. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
