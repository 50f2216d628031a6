/*
 * Static helpers that show or hide the activity's action bar together with the window fullscreen
 * flags. They also set the title and report orientation from the display size.
 */
package com.syvavio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UiUtils {

    public static void hideTopBar(Activity activity) {
        activity.getActionBar().hide();
        setTitleBarVisiblity(activity, false);
    }

    public static void showTopBar(Activity activity) {
        // Turns the up arrow off each time the bar is shown.
        activity.getActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getActionBar().show();
        setTitleBarVisiblity(activity, true);
    }

    public static void hideTopBarIcon(Activity activity) {
        activity.getActionBar().setIcon(android.R.color.transparent);
    }

    public static void setTopBarTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    public static void setTitleBarVisiblity(Activity activity, boolean visible) {
        if (visible) {
            // Each branch adds one of the two fullscreen flags and clears the other, so this call
            // never leaves both set.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public static int getOrientation(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        boolean isLand = dm.widthPixels > dm.heightPixels;
        // Returns 1 only when the width exceeds the height; for example, 1920 by 1080 pixels gives
        // 1, while portrait and square displays give 0.
        return  isLand ? 1 : 0;
    }
}
