/*
 * Posts a list of name/value pairs as a URL-encoded form to a fixed service URL in the background
 * and reports the reply through a Callback on the UI thread. The body is read completely and
 * parsed as a JSON object. Text that is not JSON is wrapped as {"result": text}, while an
 * exception or a reply without an entity leaves the result null. onPostExecute maps a non-null
 * result to onSuccess and null to onFailed, and does nothing when the callback is null, which lets
 * callers send a request without waiting for its outcome.
 */
package com.torvotro.android.babymonitor.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostTask extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
	private static final String TAG = "HttpPostTask";

	public interface Callback {
		void onSuccess(JSONObject data);
		void onFailed();
	}

	/**
	 * The full endpoint URL, such as one of the TorvotroServer constants.
	 */
	private String mService = null;
	private Callback mCallback = null;

	public HttpPostTask(String service, Callback callback) {
		mService = service;
		mCallback = callback;
	}

	@Override
	protected JSONObject doInBackground(List<NameValuePair>... args) {
		JSONObject result = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		// The client and request are built outside the try block, so a malformed mService throws
		// from here instead of being reported through onFailed.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(mService);
		try {
			// Only args[0] is sent; any further lists passed to execute are ignored.
			// UrlEncodedFormEntity percent-encodes each name and value using its default
			// ISO-8859-1 charset.
			httppost.setEntity(new UrlEncodedFormEntity(args[0]));

			HttpResponse response = httpclient.execute(httppost);
			Log.e("bamboo", "response: "+response.getStatusLine().toString());

			HttpEntity httpEntity = response.getEntity();

			if (httpEntity != null) {
				is = httpEntity.getContent();

				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);

				StringBuilder sbJson = new StringBuilder();
				String line;
				// Lines are appended without their breaks, so a multi-line reply is joined into
				// one string before parsing.
				while ((line = br.readLine()) != null) {
					sbJson.append(line);
				}

				try {
					result = new JSONObject(sbJson.toString());
				} catch (JSONException e) {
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
