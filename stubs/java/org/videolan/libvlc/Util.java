// Stand-in for libVLC's org.videolan.libvlc.Util (time formatting only).
package org.videolan.libvlc;

import java.util.Locale;

public class Util {
	/** "m:ss", or "h:mm:ss" from one hour on; a negative time gets a leading "-". */
	public static String millisToString(long millis) {
		String sign = millis < 0 ? "-" : "";
		long seconds = Math.abs(millis) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
		}
		return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
	}
}
