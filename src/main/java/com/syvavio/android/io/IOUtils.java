/*
 * Copies a bundled asset into the app's private files directory and builds absolute paths there.
 * Both methods resolve the name against getFilesDir(), so the path from getInternalStorageFilePath
 * matches a copy written under the same name.
 */
package com.syvavio.android.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Copies an asset to internal storage; returns the copy's absolute path, or null when the
     * asset is missing.
     */
    public static String writeAssetsToInternalStorage(Context context, String asset, String name) {
        // An existing file of this name is overwritten from its start.
        File file = new File(context.getFilesDir(), name);
        try {
            InputStream in = context.getAssets().open(asset);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the asset, which ends the loop; a failure to open,
            // read or write goes to the catch and gives null, as a missing asset does.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    public static String getInternalStorageFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
