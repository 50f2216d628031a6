/*
 * Checks in the background whether the device at a given IP address reports an expected MAC
 * address, and passes that IP to a listener on the UI thread only when it does. doInBackground
 * asks the device's sys_info CGI for a one-line JSON reply, removes the colons from its macAddress
 * and compares the result with the caller's MAC. onPostExecute forwards a match to the GetIpDone
 * listener and does nothing otherwise, so a mismatch or a failure produces no callback at all.
 */
package com.torvotro.android.babymonitor.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetPreviousIpAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * Receives only a confirmed IP; it is never called with null.
	 */
	public interface GetIpDone {
		void getIpDone(String ip);
	}

	private GetIpDone done;

	public GetPreviousIpAsyncTask(GetIpDone done) {
		this.done = done;
	}

	@Override
	protected String doInBackground(String... args) {
		Log.d("Bamboo", "Getting previous IP... doInBackground");
		// execute needs two strings, the host first and then the MAC written without colons. They
		// are read before the try block, so missing arguments are not caught here.
		String ip = args[0];
		String deviceMac = args[1];

		Log.d("Bamboo", "getPreviousIp: " + ip);

		try {
			String cgi_command = "http://" + ip + "/cgi/sys_info.cgi?act=0";
			Log.d("Bamboo", "cgi command: " + cgi_command);

			URL url = new URL(cgi_command);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request. No timeouts are set on this connection, so it
			// waits as long as the platform default allows.
			Log.d("Bamboo", "HTTP response:" + urlConnection.getResponseCode());

			InputStream instream = urlConnection.getInputStream();
			InputStreamReader isw = new InputStreamReader(instream);
			BufferedReader in = new BufferedReader(isw);
			// Only the first line of the body is parsed, so the JSON must fit on one line. An
			// empty body gives null here, makes JSONObject throw, and ends in the catch below.
			JSONObject reply = new JSONObject(in.readLine());
			in.close();
			isw.close();
			instream.close();
			urlConnection.disconnect();

			// For example "AA:BB:CC:11:22:33" becomes "AABBCC112233". The comparison is
			// case-sensitive, so the caller's MAC must use the same letter case.
			String macAddress = reply.getString("macAddress").replaceAll(":", "");
			Log.d("Bamboo", "Returned MAC: " + macAddress);

			if (macAddress.equals(deviceMac)) {
				// Success
				return ip;
			}
		} catch (Exception e) {
			Log.e("Bamboo", "Error in http connection "+e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(String ip) {
		Log.d("Bamboo", "Getting previous IP... onPostExecute-IP: " + ip);

		// A failed or mismatched lookup triggers no callback, so the caller must cope on its own
		// with never hearing back.
		if (ip != null) {
			// Found
			done.getIpDone(ip);
			return;
		}
	}

}
