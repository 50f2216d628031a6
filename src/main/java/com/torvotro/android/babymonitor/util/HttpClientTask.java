/*
 * Performs one HTTP GET in the background with the Apache HttpClient and reports the body as JSON
 * through a Callback on the UI thread. Credentials are registered for the host and port given at
 * construction, so the client can answer an authentication challenge from them. doInBackground
 * reads the whole body and parses it as a JSON object, or wraps the raw text under a "result" key
 * when it is not JSON; any exception leaves the result null. onPostExecute then calls onSuccess
 * for a non-null result and onFailed otherwise, and calls neither when no callback was given.
 */
package com.torvotro.android.babymonitor.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientTask extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = "HttpClientTask";

	/**
	 * mLocalIp and mLocalPort only scope the credentials. The request target comes from the URL
	 * passed to execute, so they must match that URL's host and port for the credentials to be
	 * used.
	 */
	private String mLocalIp;
	private int mLocalPort;
	public interface Callback {
		void onSuccess(JSONObject data);
		void onFailed();
	}

	private Callback mCallback = null;

	public HttpClientTask(String local_ip, int local_port, Callback callback) {
		mLocalIp = local_ip;
		mLocalPort = local_port;
		mCallback = callback;
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			Log.d(TAG, "Open url: " + args[0]);
			HttpParams httpParams = new BasicHttpParams();
			// Only the connection phase is bounded by TIMEOUT_MILLIS (3000 ms); the socket read
			// timeout keeps the client default.
			HttpConnectionParams.setConnectionTimeout(httpParams, TorvotroConstant.TIMEOUT_MILLIS);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(mLocalIp, mLocalPort),
					new UsernamePasswordCredentials("admin", "12345"));

			HttpGet httpget = new HttpGet(args[0]);
			HttpResponse response = httpclient.execute(httpget);
			Log.e(TAG, "response: " + response.getStatusLine().toString());

			HttpEntity httpEntity = response.getEntity();

			// Without an entity the result stays null, which onPostExecute reports as onFailed.
			if (httpEntity != null) {

				is = httpEntity.getContent();
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);

				StringBuilder sbJson = new StringBuilder();
				String line;
				// readLine drops line breaks, so a multi-line body is joined without separators
				// before parsing.
				while ((line = br.readLine()) != null) {
					sbJson.append(line);
				}
				try {
					result = new JSONObject(sbJson.toString());
				} catch (JSONException e) {
					// A non-JSON body such as "OK" becomes {"result":"OK"}, so a reply never fails
					// just for not being JSON. An empty body also lands here, as {"result":""}.
					result = new JSONObject().put("result", sbJson.toString());
				}
				br.close();
				isr.close();
				is.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error open http: " + e.toString());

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
