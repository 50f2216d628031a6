package com.torvotro.android.babymonitor.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

/**
 * Binds a camera to the signed-in account with its MAC address and activation code.
 */
public class CameraBindUtil {

    /**
     * Binds off the UI thread. On success the devices are reloaded and the app returns to
     * MainActivity in a new task, which lists the new camera.
     *
     * @param auto true for the countdown step's own attempt: the wizard has already moved on to
     *             the bind page, so a failure is only logged and leaves the result open for the
     *             user's QR or manual bind.
     */
    public static void apply(final Activity activity, final boolean auto, final String mac,
                             final String activateCode) {
        if (auto) {
            LoggerUtil.appendLog("[Info] Binding camera via AUTO BINDING...");
        }
        LoggerUtil.appendLog("[Info] MAC: " + mac + "\n[Info] Activation: " + activateCode);

        // The web call blocks, so it runs on its own thread; the toast and the navigation go back
        // to the UI thread.
        new Thread() {
            @Override
            public void run() {
                // null means success, anything else is the error text
                final String error = SatWebClient.getInstance().bindCamera(mac, activateCode);

                if (error == null) {
                    LoggerUtil.appendLog("[Info] Binding succeeded");
                    LoggerUtil.setResult("Success");
                    // Runs on this worker thread and starts before the UI switches to
                    // MainActivity.
                    SatManager.getInstance().loadDevices();
                } else {
                    LoggerUtil.appendLog("[Info] Binding failed: " + error);
                    // A failed auto attempt leaves the result unset, so the user's later QR or
                    // manual bind records it.
                    if (!auto) {
                        LoggerUtil.setResult("Fail");
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // Runs for auto and manual binds alike. Of the failures, only the auto
                            // one is silent.
                            TorvotroServer.addCamera(mac);
                            Toast.makeText(activity, R.string.binding_successfully,
                                    Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(activity, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops the wizard and every other
                            // activity in the task, so Back does not lead back to it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        } else if (!auto) {
                            Toast.makeText(activity,
                                    activity.getString(R.string.binding_failed) + " " + error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }
}
