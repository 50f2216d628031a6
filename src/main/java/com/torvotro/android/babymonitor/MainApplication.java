/*
 * Application subclass that keeps a global report-mode flag and destroys the shared MediaPlayer
 * singleton when the process terminates.
 */
package com.torvotro.android.babymonitor;

import android.app.Application;

import com.syvavio.android.media.MediaPlayer;

public class MainApplication extends Application {

    public static boolean isReportMode = false;

    @Override
    public void onTerminate() {
        MediaPlayer.getInstance().destroy();
        super.onTerminate();
    }
}
