/*
 * Stand-in for Google Cloud Messaging (a push service, not rebuilt): register returns a
 * registration id made from the sender id and the app's package.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		// Never fails here; the real call throws IOException when the service is unreachable.
		return "gcm-" + senderIds[0] + "-" + context.getPackageName();
	}
}
