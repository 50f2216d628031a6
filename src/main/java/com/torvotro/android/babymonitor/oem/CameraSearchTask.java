/*
 * Runs a camera search as an AsyncTask that takes no parameters and yields an array of address
 * strings. The static factory picks the subclass by model prefix, and each subclass reports its
 * results through Callback.getIpDone.
 */
package com.torvotro.android.babymonitor.oem;

import android.os.AsyncTask;

public abstract class CameraSearchTask extends AsyncTask<Void, Void, String[]> {
    /**
     * Create the asynchronous task that searches the LAN for cameras of the given model.
     */
    public static CameraSearchTask createCameraSearchTask(String model, CameraSearchTask.Callback done, int duration) {
        CameraSearchTask cameraSearchTask = null;
        // Prefixes are tested in order, and unknown models fall back to the Yotascope task, the
        // same mapping CameraCommand.createCameraCommand uses. A null model throws here.
        if(model.startsWith("G01CC") || model.startsWith("Torvotro")) { // Torvotro.
            cameraSearchTask = new YotascopeCameraSearchTask(done, duration);
        } else if(model.startsWith("J02CC") || model.startsWith("G01-")) { // Jovision.
            cameraSearchTask = new JovisionCameraSearchTask(done, duration);
        } else if(model.startsWith("A07CC") || model.startsWith("G02-")) { // Aoni.
            cameraSearchTask = new AoniCameraSearchTask(done, duration);
        } else {
            cameraSearchTask = new YotascopeCameraSearchTask(done, duration);
        }
        return cameraSearchTask;
    }

    /**
     * Declare callbacks.
     */
    public interface Callback {
        /**
         * Receives the found addresses and the model string the subclass reports.
         */
        void getIpDone(String[] IP, String model);
    }
}
