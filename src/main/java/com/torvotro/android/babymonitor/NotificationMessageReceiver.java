/*
 * Turns push broadcasts into status-bar notifications for logged-in, non-guest users. onReceive
 * copies the push extras into a NotificationInfo, and createNotification picks the text and the
 * tap target from the command code. getNotificationId maps each device MAC to a stable
 * notification id through a static map shared by every receiver instance. issueNotification posts
 * the notification under that id.
 */
package com.torvotro.android.babymonitor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class NotificationMessageReceiver extends BroadcastReceiver {
	public static final String ARGS_EVENT_NOTIFICATION_DEVICE_UID = "Args.Uid";

	/**
	 * Device MAC to notification id. It is static so ids survive across receiver instances for the
	 * life of the process, and entries are never removed.
	 */
	private static Map<String, Integer> notificationIdMap = new HashMap<String, Integer>();

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences spref = context.getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
		Boolean isLogin = spref.getBoolean("IsLogin", false);
		// Both flags come from stored state, so a push that arrives after logout or in guest mode
		// is dropped silently.
		Boolean isGuestMode = (Boolean) UserPreferences.getDefault().get(context, UserPreferences.Key.KeyGuestMode);

		if (action.equals("com.google.android.c2dm.intent.RECEIVE") && isLogin && !isGuestMode) {
			String deviceName = intent.getStringExtra("devicename");
			String deviceUid = intent.getStringExtra("deviceuid");
			String deviceMac = intent.getStringExtra("devicemac");
			String user = intent.getStringExtra("user");
			String openid = intent.getStringExtra("openid");
			String cmd = intent.getStringExtra("cmd");
			String msg  = intent.getStringExtra("msg");

			NotificationInfo info = new NotificationInfo(deviceName, deviceUid, deviceMac, user, openid, cmd, msg);
			createNotification(context, info);
		}
	}

	private static class NotificationInfo {
		public String deviceName;
		public String deviceUid;
		public String deviceMac;
		public String user;
		public String openid;
		public String cmd;
		public String msg;

		public NotificationInfo(String deviceName, String deviceUid, String deviceMac,
								String user, String openid, String cmd, String msg) {
			this.deviceName = deviceName;
			this.deviceUid = deviceUid;
			this.deviceMac = deviceMac;
			this.user = user;
			this.openid = openid;
			this.cmd = cmd;
			this.msg = msg;
		}
	}

	private void createNotification(Context context, NotificationInfo info) {
		// A push without a MAC yields -1 and produces no notification at all.
		int id = getNotificationId(info.deviceMac);
		if (id == -1) return;

		String msg = info.msg;
		Intent resultIntent = new Intent();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// For motion/sound events the pushed text is replaced by a localized string chosen by UID
		// prefix. Other prefixes keep the pushed msg. Tapping opens MainActivity with the device's
		// details as extras, over its parent stack.
		if (info.cmd.equals("DVEV") || info.cmd.equals("SOEV")) {
            if (info.deviceUid.startsWith("G01CC")) {
                msg = String.format(context.getString(R.string.eventFrom), info.deviceName);
            } else if (info.deviceUid.startsWith("J02CC") || info.deviceUid.startsWith("A07CC")) {
                msg = String.format(info.cmd.equals("DVEV") ? context.getString(R.string.motionEventFrom) :
                    context.getString(R.string.audioEventFrom), info.deviceName);
            }
			Intent intent = new Intent(context, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("deviceName", info.deviceName);
			bundle.putString("MainActivity.Args.Uid", info.deviceUid);
			bundle.putString("deviceMac", info.deviceMac);
			bundle.putString("user", info.user);
			bundle.putString("openid", info.openid);
			intent.putExtras(bundle);

			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(intent);
		} else if (info.cmd.equals("FWUP") || info.cmd.equals("FWER")) {
			stackBuilder.addNextIntent(resultIntent.setClass(context, MainActivity.class));
		} else if (info.cmd.equals("SMSG")) {
			stackBuilder.addNextIntent(resultIntent.setClass(context, MainActivity.class));
		}

		// Using the per-device id as request code gives each device its own PendingIntent.
		// FLAG_UPDATE_CURRENT makes a newer push from the same device replace the older extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(R.string.notice);
        issueNotification(context, title, msg, resultPendingIntent, id);
	}

	/**
	 * Example: MAC A gets 0, MAC B gets 1, then A again gets 0. Access is synchronized because the
	 * map is static and shared.
	 */
	private int getNotificationId(String deviceMac) {
		int id;
		if (deviceMac == null) {
			id = -1;
		} else {
			synchronized (notificationIdMap) {
				if (notificationIdMap.containsKey(deviceMac)) {
					id = notificationIdMap.get(deviceMac);
				} else {
					// Because entries are never removed, the current size is always an unused id,
					// so ids stay unique and consecutive.
					id = notificationIdMap.size();
					notificationIdMap.put(deviceMac, id);
				}
			}
		}

		return id;
	}

	private void issueNotification(Context context, 
			String title, 
			String msg, 
			PendingIntent contentIntent, 
			int id) {
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		// Pattern means a 0 ms delay, then 300 ms of vibration.
		builder.setVibrate(new long[] {0, 300});

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(defaultSoundUri);

		// Reusing the device's id replaces its earlier notification, so each device shows at most
		// one at a time.
		mNotifyMgr.notify(id, builder.build());
	}
}
