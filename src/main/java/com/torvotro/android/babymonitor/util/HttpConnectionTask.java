/*
 * Fetches a URL in the background with HttpURLConnection and delivers the first line of the
 * response, parsed as a JSON object, to a Callback on the UI thread. Both connecting and reading
 * are limited to TIMEOUT_MILLIS. A timeout, a non-JSON line or any other exception leaves the
 * result null, and onPostExecute then calls onFailed instead of onSuccess, or nothing when no
 * callback was set.
 */
package com.torvotro.android.babymonitor.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class HttpConnectionTask extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = "HttpConnectionTask";

	public interface Callback {
		void onSuccess(JSONObject data);
		void onFailed();
	}

	private Callback mCallback = null;

	public HttpConnectionTask(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			// The query, which may hold the account's password, is not logged.
			Log.d(TAG, "Open url: " + args[0].split("\\?")[0]);
			URL url = new URL(args[0]);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TorvotroConstant.TIMEOUT_MILLIS);
			urlConnection.setReadTimeout(TorvotroConstant.TIMEOUT_MILLIS);
			urlConnection.connect();

			// An error status such as 404 makes getInputStream below throw. That exception is
			// caught and ends as onFailed.
			Log.d(TAG, "http response:" + urlConnection.getResponseCode());

			is = urlConnection.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			// Unlike the Apache-based tasks, only the first line is read, and a reply that is not
			// JSON counts as a failure instead of being wrapped.
			result = new JSONObject(br.readLine());

			br.close();
			isr.close();
			is.close();
			urlConnection.disconnect();

		} catch (SocketTimeoutException e) {
			Log.e("Bamboo", "SocketTimeoutException");

		} catch (Exception e) {
			Log.e("Bamboo", "Error open http: " + e.toString());

		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Log.d(TAG, "Open http result: " + result);

		if (mCallback != null) {
			if (result != null) {
				mCallback.onSuccess(result);
			} else {
				mCallback.onFailed();
			}
		}
	}
}
