/* Stand-in for the Fabric SDK that starts crash-report kits (a reporting service, not rebuilt). */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
