/*
 * Binding with action "Open" posts an ongoing notification whose tap intent carries the camera
 * uid. Unbinding and destruction both cancel it by the same id. The returned binder offers no
 * methods beyond Binder's own.
 */
package com.torvotro.android.babymonitor.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvotro.android.babymonitor.R;

/**
 * Bound by the live view while a camera's audio keeps playing outside it (action "Open", extra
 * "MainActivity.Args.Uid"). While bound it shows a notification that opens MainActivity on that
 * camera; the notification goes when the last client unbinds.
 */
public class NotiService extends Service {
    /**
     * Serves as both the notification id and the PendingIntent request code, so notify and cancel
     * address one notification.
     */
    private static final int NOTIFICATION_ID = 176;

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // Other actions bind without showing anything.
        if ("Open".equals(intent.getAction())) {
            showNotification(intent.getStringExtra(MainActivity.ARGS_EVENT_NOTIFICATION_DEVICE_UID));
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        cancelNotification();
        // Returning false asks for no onRebind call when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        super.onDestroy();
    }

    private void showNotification(String uid) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(MainActivity.ARGS_EVENT_NOTIFICATION_DEVICE_UID, uid);
        // FLAG_UPDATE_CURRENT puts the latest uid into an existing PendingIntent with the same
        // request code, instead of keeping the old extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.audio_in_background));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        // Marked ongoing, so the user cannot swipe it away; in this class only cancelNotification
        // removes it.
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
