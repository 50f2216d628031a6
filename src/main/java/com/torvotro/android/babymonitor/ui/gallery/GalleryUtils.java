/*
 * Builds storage paths for a device's media folder and timestamped file names. Paths sit under
 * external storage in /Torvotro/baby/<uid>/ and are created on demand when needExist is true.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryUtils {
    public static String getPath(String uid, boolean needExist) {
        String path = Environment.getExternalStorageDirectory().toString()
                + "/Torvotro/baby/" + uid + "/";
        if (needExist) {
            File media = new File(path);
            if (!media.exists()) {
                media.mkdirs();
            }
        }
        return path;
    }

    public static String getTempPath(String uid) {
        // Appends tmp to the uid, giving a tmp folder nested in the device folder, and always
        // creates it.
        return getPath(uid + "/tmp/", true);
    }

    public static String getNewPath(String uid) {
        return getPath(uid, true);
    }

    public static String getFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd_HH'h'-mm'm'-ss's'", Locale.US);
        return sdf.format(new Date());
    }
}
