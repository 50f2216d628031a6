/* Stand-in for the Crashlytics crash-report kit (a reporting service, not rebuilt): records nothing. */
package com.crashlytics.android;

public class Crashlytics {
	public static void setUserName(String name) {
	}
}
