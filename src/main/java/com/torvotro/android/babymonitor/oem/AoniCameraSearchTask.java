/*
 * Finds cameras on the LAN over UDP through UdpHelper. The constructor registers a reply callback
 * and starts the listener on its own thread, so replies can arrive before the task runs.
 * doInBackground starts a search, sleeps for the given duration, stops, and returns a copy of the
 * address table. onPostExecute then counts the non-empty entries and hands them to the Callback.
 * The table and its index are static and guarded by the class lock, so every instance shares them.
 */
package com.torvotro.android.babymonitor.oem;

import android.util.Log;

import com.aoni.UdpHelper;

public class AoniCameraSearchTask extends CameraSearchTask {

    /**
     * The next slot to write; it wraps at 8, so a ninth new address overwrites the oldest one.
     */
    private static int index = 0;
    /**
     * An empty string marks a free slot, and addresses stay here from one task to the next.
     */
    private static String[] mLocalIp = {"", "", "", "", "", "", "", ""};
    private CameraSearchTask.Callback mCallback;
    private UdpHelper udpHelper;
    private int mDuration;

    public AoniCameraSearchTask(CameraSearchTask.Callback done, final int duration) {
        super();
        mDuration = duration;
        mCallback = done;
        udpHelper = new UdpHelper();
        udpHelper.setCallback(new UdpHelper.Icallback() {
            @Override
            public void onReceive(String ip, String id) {
                // Every slot is checked, so a known address is not added again. The table is
                // shared with other tasks' listeners and with the copy taken in doInBackground.
                synchronized (AoniCameraSearchTask.class) {
                    boolean known = false;
                    for (int i = 0; i < mLocalIp.length; i++)
                        if (ip.equals(mLocalIp[i]))
                            known = true;

                    if (!known) {
                        mLocalIp[index++] = ip;
                        index %= mLocalIp.length;
                    }
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener starts in the constructor, so it runs even if the task is never
                // executed.
                udpHelper.StartListen();
            }
        }).start();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        Log.d("Bamboo", "Aoni camera searching... doInBackground");
        udpHelper.startSearch();
        try {
            // Thread.sleep counts milliseconds; an interrupt is only printed, and the search still
            // stops.
            Thread.sleep(mDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        udpHelper.stopSearch();
        synchronized (AoniCameraSearchTask.class) {
            // Cloning under the lock gives the UI thread a snapshot that later replies cannot
            // change.
            return mLocalIp.clone();
        }
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground() */
    @Override
    protected void onPostExecute(String[] localIp) {
        // Null and empty slots are left out of the count that sizes the result array.
        if (localIp != null) {
            int size = 0;
            for (int i = 0; i < localIp.length; i++)
                if (localIp[i] != null && !localIp[i].equals(""))
                    size++;

            String[] ret = new String[size];

            // Copy the found IP addresses.
            for (int i = 0; i < ret.length; i++) {
                if (!localIp[i].equals("")) {
                    Log.d("Bamboo",  "Aoni camera searching... onPostExecute-IP: " + localIp[i]);
                    ret[i] = localIp[i];
                }
            }
            // "A07CC" is a prefix that both factories map to the Aoni classes.
            mCallback.getIpDone(ret, "A07CC");
        }
    }

}
