/* Stand-in for Google Play services' signed-in account: it carries the server auth code. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String serverAuthCode;

	public GoogleSignInAccount(String serverAuthCode) {
		this.serverAuthCode = serverAuthCode;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
