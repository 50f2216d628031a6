/*
 * Schedules dated reminder messages from a JSON list and turns each fired alarm into a
 * notification. setAlarm reads the "BabyReminder" flag, parses each item's yyyyMMdd start and end,
 * and sets a one-shot RTC_WAKEUP broadcast back to this receiver for each item whose end is still
 * ahead. It also stores every parsed item as "start:msg" in the "BabyEvent" set. cancelAlarm
 * rebuilds matching pending intents from that stored set, so it can only cancel what an earlier
 * setAlarm recorded. onReceive posts the message under a partial wake lock and links it to
 * MainActivity.
 */
package com.torvotro.android.babymonitor.ui.option;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationScheduler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Extra set by setAlarm on the scheduled intent.
		String msg = intent.getStringExtra("msg");

		// Acquire the lock
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the notification is built and posted,
		// and it is released right after.
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		// Launch notification
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("msg", msg);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so tapping
		// opens MainActivity with this reminder's msg and not an older one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(
						R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.reminder))
				.setContentText(msg)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentIntent(contentIntent).setAutoCancel(true);
		// The fixed id 999 means each new reminder replaces the one already shown instead of
		// stacking.
		nm.notify(999, notificationBuilder.build());

		// Release the lock
		wl.release();

	}

	/**
	 * Does nothing when "BabyReminder" is false or missing, which also leaves the stored
	 * "BabyEvent" set unchanged. An item missing start, end or msg throws JSONException and is
	 * skipped.
	 */
	public static void setAlarm(Context context, JSONArray notificationList) {

		// Config setting
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
		boolean isRemind = sharedPreferences.getBoolean("BabyReminder", false);

		// Set the alarm here.
		if (isRemind) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Holds one "start:msg" key per item whose dates parse, including expired ones, so
			// cancelAlarm can rebuild each pending intent.
			Set<String> msgSet = new HashSet<String>();

			// Date format of the start and end fields
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year, so those items are skipped.
			sdf.setLenient(false);

			for (int i = 0; i < notificationList.length(); i++) {
				try {

					JSONObject notificationItem = notificationList
							.getJSONObject(i);
					String start = notificationItem.getString("start");
					String end = notificationItem.getString("end");
					String msg = notificationItem.getString("msg");

					// Check if the date is outside the range
					Date today = new Date();
					Date startDate = null;
					Date endDate = null;
					try {
						startDate = sdf.parse(start);
						endDate = sdf.parse(end);
					} catch (ParseException e) {
						e.printStackTrace();
						// Items with unparseable dates are skipped and are not added to msgSet.
						continue;
					}

					msgSet.add(start + ":" + msg);

					// The parsed end date is midnight at the start of that day. For example, at
					// 10:00 on 20140315 an item ending "20140315" is no longer scheduled.
					if (today.before(endDate)) {
						Intent intent = new Intent(context,
								NotificationScheduler.class);
						intent.putExtra("msg", msg);
						// The action tells apart items that share a start date (and so a request
						// code), which would otherwise share one pending intent.
						intent.setAction(start + ":" + msg);

						// The request code is the start date read as a number, e.g. "20140315"
						// gives 20140315.
						PendingIntent pi = PendingIntent.getBroadcast(context,
								Integer.parseInt(start), intent,
								PendingIntent.FLAG_ONE_SHOT);

						// A future start fires at midnight of the start day. An item that is
						// already in range fires at once.
						if (today.before(startDate)) {
							am.set(AlarmManager.RTC_WAKEUP,
									startDate.getTime(), pi);
						} else {
							am.set(AlarmManager.RTC_WAKEUP,
									System.currentTimeMillis(), pi);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Update alarm message
			editor.putStringSet("BabyEvent", msgSet);
			// commit writes synchronously and replaces the whole stored set with this run's keys.
			editor.commit();
		}
	}

	/**
	 * Cancels one alarm per stored "start:msg" key by rebuilding an equal intent and request code.
	 * The stored set itself is left in place.
	 */
	public static void cancelAlarm(Context context) {

		// Config setting
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);

		// Null when setAlarm has never stored a set, and then there is nothing to cancel.
		Set<String> msgSet = sharedPreferences.getStringSet("BabyEvent", null);

		if (msgSet != null) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Iterator<String> iterator = msgSet.iterator();

			while (iterator.hasNext()) {
				String msg = iterator.next();
				Intent intent = new Intent(context, NotificationScheduler.class);
				// Splitting at ":" gives the start date at index 0 and the message at index 1.
				intent.putExtra("msg", msg.split(":")[1]);
				intent.setAction(msg);

				PendingIntent pi = PendingIntent.getBroadcast(context,
						Integer.parseInt(msg.split(":")[0]), intent,
						PendingIntent.FLAG_ONE_SHOT);
				// AlarmManager matches on the intent (its action included) and request code, so
				// these must equal what setAlarm used.
				am.cancel(pi);
			}
		}
	}
}
