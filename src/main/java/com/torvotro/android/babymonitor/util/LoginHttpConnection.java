/*
 * Performs one blocking HTTP request as soon as it is constructed and reports the outcome to a
 * Callback on the same thread. It applies connect and read timeouts from TorvotroConstant, parses
 * the first response line as JSON, and calls onSuccess with it, or onFailed if any step fails.
 * Because the constructor runs connect, the object must be created off Android's main thread, and
 * the callback fires before the constructor returns.
 */
package com.torvotro.android.babymonitor.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class LoginHttpConnection {
    private final static String TAG = "HttpConnectionTask";

    private String mURL;
    private Callback mCallback;

    public interface Callback {
        void onSuccess(JSONObject result);
        void onFailed();
    }

    public LoginHttpConnection(String url, Callback callback) {
        mURL = url;
        mCallback = callback;

        // The request runs inside the constructor; calling connect again repeats it with the same
        // URL and callback.
        connect();
    }

    public void connect() {
        InputStream is;
        InputStreamReader isr;
        BufferedReader br;
        HttpURLConnection urlConnection = null;

        JSONObject result = null;
        try{
            // The query, which holds the account's password, is not logged.
            Log.d(TAG, "Open url: " + mURL.split("\\?")[0]);
            URL url = new URL(mURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TorvotroConstant.TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(TorvotroConstant.TIMEOUT_MILLIS);
            urlConnection.connect();
            // Error statuses make getInputStream throw, so they end in onFailed.
            Log.d(TAG, "http response:" + urlConnection.getResponseCode());

            is = urlConnection.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            // An empty body gives a null line, which, like non-JSON text, throws and is caught
            // below, leaving result null.
            result = new JSONObject(br.readLine());
            br.close();
            isr.close();
            is.close();
        } catch(SocketTimeoutException e){
            Log.e("Tracer", "SocketTimeoutException");
        } catch(Exception e){
            Log.e("Tracer", "Error open http: " + e.toString());
        } finally {
            // Also on a failed read or parse, which skips the closes above.
            if (urlConnection != null) urlConnection.disconnect();
        }

        Log.d(TAG, "Open http result: " + result);
        // A null callback is allowed; the result is then only logged.
        if (mCallback != null) {
            if (result != null) mCallback.onSuccess(result);
            else mCallback.onFailed();
        }
    }
}
