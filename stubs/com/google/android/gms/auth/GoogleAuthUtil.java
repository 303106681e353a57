package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google sign-in in Play services (not served here). A token is asked of the device's
 * AccountManager for the account of Google type; without such an account the request fails, and an
 * answer that carries an intent asks for the user's consent.
 */
public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	/**
	 * Unlike Play services, this never checks Play services itself, so
	 * GooglePlayServicesAvailabilityException is never thrown. The token comes only from
	 * AccountManager.
	 */
	public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				try {
					Bundle result = manager.getAuthToken(account, scope, null, false, null, null).getResult();
					Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
					if (consent != null) {
						throw new UserRecoverableAuthException("NeedPermission", consent);
					}
					String token = result.getString(AccountManager.KEY_AUTHTOKEN);
					if (token != null) {
						return token;
					}
				} catch (android.accounts.OperationCanceledException e) {
					throw new GoogleAuthException(e.getMessage());
				} catch (android.accounts.AuthenticatorException e) {
					throw new GoogleAuthException(e.getMessage());
				}
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
