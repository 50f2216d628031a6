/*
 * Keeps one use counter per feature in a private SharedPreferences file, keyed by the enum
 * constant's name. addFeatureUse also stores the application context that clearStats relies on, so
 * clearStats does nothing until a use has been counted in this process.
 */
package com.torvotro.android.babymonitor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often each feature is used, kept under TorvotroConstant.FEATURE_STATS.
 */
public class FeatureStatsUtil {

    public enum Feature {
        LOCAL, REMOTE, MUSIC, MUTE, RECORD, TIMELAPSE, PANTILT, SNAPSHOT, TALK, EDITOR_START, EDITOR_ROLL, EDITOR_FINISH
    }

    private static Context appContext;

    public static void addFeatureUse(Context context, Feature feature) {
        appContext = context.getApplicationContext();
        SharedPreferences stats = appContext.getSharedPreferences(TorvotroConstant.FEATURE_STATS, Context.MODE_PRIVATE);
        // A missing counter reads as 0, so the first use of a feature stores 1.
        stats.edit().putInt(feature.name(), stats.getInt(feature.name(), 0) + 1).apply();
    }

    public static void clearStats() {
        if (appContext != null) {
            appContext.getSharedPreferences(TorvotroConstant.FEATURE_STATS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
