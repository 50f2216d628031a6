/*
 * Stand-in for Google Play services' API client (a sign-in service, not rebuilt): it is connected
 * from build() until disconnect().
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class GoogleApiClient {
	/**
	 * Connected at once here; the real client connects asynchronously.
	 */
	private boolean connected = true;

	public interface OnConnectionFailedListener {
	}

	public boolean isConnected() {
		return connected;
	}

	public void stopAutoManage(FragmentActivity activity) {
	}

	public void disconnect() {
		connected = false;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api, Object options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
