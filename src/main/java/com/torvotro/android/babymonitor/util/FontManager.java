/*
 * Loads the Roboto Regular font from the app's assets once and hands the same Typeface to every
 * caller through a single process-wide instance.
 */
package com.torvotro.android.babymonitor.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    private static FontManager instance;
    private Context context;
    private Typeface robotoRegular;

    private FontManager() {
    }

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * setContext must have been called before the first call here. After that the cached font is
     * returned, so later context changes have no effect.
     */
    public Typeface getTypefaceRobotoRegular() {
        if (robotoRegular == null) {
            robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        }
        return robotoRegular;
    }
}
