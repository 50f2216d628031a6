// Stand-in for libVLC's org.videolan.libvlc.LibVlcUtil (asset reading only).
package org.videolan.libvlc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class LibVlcUtil {
	/**
	 * The text of an asset of the context given to LibVLC.setContext, or defaultS when there is no
	 * context or no such asset.
	 */
	public static String readAsset(String assetName, String defaultS) {
		Context context = LibVLC.getAppContext();
		if (context == null) {
			return defaultS;
		}
		try {
			InputStream in = context.getAssets().open(assetName);
			try {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return defaultS;
		}
	}
}
