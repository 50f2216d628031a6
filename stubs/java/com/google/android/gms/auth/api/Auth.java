/*
 * Stand-in for Google Play services' sign-in API (a sign-in service, not rebuilt). The sign-in
 * intent asks the host for an account; the run answers it with a result intent that carries the
 * server auth code under EXTRA_SERVER_AUTH_CODE, as the account picker would.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

	public static final Object GOOGLE_SIGN_IN_API = new Object();

	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi {
		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent(ACTION_SIGN_IN);
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			String code = data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
			return new GoogleSignInResult(code == null ? null : new GoogleSignInAccount(code));
		}

		/**
		 * Does nothing here; Play services signs the client's account out.
		 */
		public void signOut(GoogleApiClient client) {
		}
	}

	private Auth() {
	}
}
