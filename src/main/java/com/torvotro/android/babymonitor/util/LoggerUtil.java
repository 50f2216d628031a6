/*
 * Keeps one process-wide log in static fields, so every caller shares one buffer and one set of
 * metadata. A flow starts with one of three init methods, which sets type, account and a header
 * after initLogger resets the result to "On-going". appendLog and setResult add to the log, and
 * then sendReportTask (through HttpPostTask) or sendReport (on the calling thread) posts the plain
 * text and metadata as form fields. When the server returns status 0, only the sent prefix is
 * removed from the buffer; otherwise a failure note is appended and the text stays for the next
 * send. sendStatistics separately posts a JSON object of feature statistics and clears
 * FeatureStatsUtil on success.
 */
package com.torvotro.android.babymonitor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.torvotro.android.babymonitor.storage.UserPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggerUtil {
    /**
     * Null until the first init call; until then appendLog drops lines and getPlainText sends a
     * placeholder.
     */
    private static StringBuilder mStringBuilder;
    private static String mAccount;
    private static String mDeviceModel;
    private static String mAppVersion;
    private static String mApiLevel;
    /**
     * Reset to "On-going" by every init, so a result set in an earlier flow does not carry over.
     */
    private static String mResult;
    private static String mType; // "Camera Add", "Camera Delete" or "Guest Mode"

    private static void initLogger(Context context) {
        // The buffer is created only once, so a new flow keeps any unsent text from an earlier one
        // and appends its header after it.
        if (mStringBuilder == null) {
            mStringBuilder = new StringBuilder();
        }
        mDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        mApiLevel = Integer.toString(Build.VERSION.SDK_INT);
        mResult = "On-going";
        try {
            mAppVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the account from the given name instead of the stored preferences, and writes only the
     * time header.
     */
    public static void initGuestModeLogger(Context context, String name) {
        initLogger(context);
        mAccount = name;
        mType = "Guest Mode";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        appendLog("[Info] " + sdf.format(new Date()) + TimeZone.getDefault().getID());
    }

    public static void initCameraAddLogger(Context context) {
        initLogger(context);
        mAccount = getUsername();
        mType = "Camera Add";

        // This pattern ends in a space, so the time and the zone ID come out separated, as in
        // "12:30:05 UTC".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ", Locale.US);
        appendLog("[Info] " + sdf.format(new Date()) + TimeZone.getDefault().getID());
        appendLog("[Info] User: " + mAccount);
        appendLog("[Info] Device Model: " + mDeviceModel);
        appendLog("[Info] App Version: " + mAppVersion);
        appendLog("=============================================");
        appendLog("STEP 0: GREETING PAGE");
        appendLog("STEP 1: CAMERA LIST");
        appendLog("STEP 2: CAMERA PREVIEW");
        appendLog("STEP 3: WIFI SETTING");
        appendLog("STEP 4: COUNTDOWN TIMER");
        appendLog("STEP 5: BINDING");
        appendLog("=============================================");
    }

    public static void initCameraDeleteLogger(Context context) {
        initLogger(context);
        mAccount = getUsername();
        mType = "Camera Delete";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        appendLog("[Info] " + sdf.format(new Date()) + TimeZone.getDefault().getID());
        appendLog("[Info] User: " + mAccount);
        appendLog("[Info] Device Model: " + mDeviceModel);
        appendLog("[Info] App Version: " + mAppVersion);
    }

    /**
     * Same lookup as in LogWrapper: the email for the "google" login type, otherwise the username,
     * with any failure reading the login type falling back to the username.
     */
    private static String getUsername() {
        UserPreferences userPreferences = UserPreferences.getDefault();

        String loginType = null;
        try {
            loginType = (String) userPreferences.get(UserPreferences.Key.KeyLoginType);
        } catch (Exception e) {
            // lookup failed, login type stays null
        }

        String username;
        if (loginType != null && loginType.equals("google")) {
            username = (String) userPreferences.get(UserPreferences.Key.KeyEmail);
        } else {
            username = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        }
        return username;
    }

    private static String getPlainText() {
        // Never returns null: before any init, the data field is this fixed placeholder text.
        return (mStringBuilder != null)? mStringBuilder.toString() : "mStringBuilder is null";
    }

    public static void appendLog(String log) {
        // Lines appended before any init are silently dropped.
        if (mStringBuilder != null)
            mStringBuilder.append(log + "\n");
    }

    public static void setResult(String result) {
        mResult = result;
    }

    /**
     * Removes the sent text from the front of the buffer but keeps the object and the lines
     * appended since, so later appendLog calls still record.
     */
    private static void clearLogger(String sent) {
        // The startsWith check removes only what was sent and keeps lines added while the request
        // was in flight. For example, if "A\n\n\n" was sent and the buffer now holds "A\n\n\nB\n",
        // the buffer becomes "B\n".
        if (mStringBuilder != null && mStringBuilder.toString().startsWith(sent))
            mStringBuilder.delete(0, sent.length());
    }

    @SuppressWarnings("unchecked")
    public static void sendReportTask() {
        // This yields three newlines in all, together with appendLog's own. They are part of the
        // sent text and are removed with it on success.
        appendLog("\n\n");
        // Captured as a final snapshot so the callback compares against exactly the text that was
        // sent.
        final String data = getPlainText();
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("data", data));
        pairs.add(new BasicNameValuePair("device", "Android " + mApiLevel));
        pairs.add(new BasicNameValuePair("account", mAccount));
        pairs.add(new BasicNameValuePair("version", mAppVersion));
        pairs.add(new BasicNameValuePair("type", mType));
        pairs.add(new BasicNameValuePair("result", mResult));
        // Parameters are read now; the callback later removes only the text sent, or appends
        // after the lines appended in between.
        new HttpPostTask("https://api.babymonitor.example/LogService/add.php", new HttpPostTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Status 0 means the server accepted the log. If the body lacks an integer
                    // status, the JSONException is only printed, and the buffer is left with no
                    // failure note.
                    int status = result.getInt("status");
                    if (status == 0)
                        clearLogger(data);
                    else {
                        // The unsent text stays, and this note is sent with it next time.
                        appendLog("Failed to send the log at this moment\n\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                // A transport failure also keeps the text and adds the same note.
                appendLog("Failed to send the log at this moment\n\n");
            }
        }).execute(pairs);
    }

    /**
     * Does blocking network I/O on the caller's thread, so it must not be called from Android's
     * main thread. Its handling of the reply matches sendReportTask.
     */
    public static void sendReport() {
        appendLog("\n\n");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://api.babymonitor.example/LogService/add.php");

        try {
            // Form data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            String data = getPlainText();
            nameValuePairs.add(new BasicNameValuePair("data", data));
            nameValuePairs.add(new BasicNameValuePair("device", "Android " + mApiLevel));
            nameValuePairs.add(new BasicNameValuePair("account", mAccount));
            nameValuePairs.add(new BasicNameValuePair("version", mAppVersion));
            nameValuePairs.add(new BasicNameValuePair("type", mType));
            nameValuePairs.add(new BasicNameValuePair("result", mResult));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            Log.e("tracer", "response: " + response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                try {
                    // Only the first line of the body is parsed. A parse error or a missing status
                    // is just printed, leaving the buffer as it is and adding no note.
                    JSONObject result = new JSONObject(br.readLine());
                    int status = result.getInt("status");
                    if (status == 0)
                        clearLogger(data);
                    else {
                        appendLog("Failed to send the log at this moment\n\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                br.close();
                isr.close();
                is.close();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the post on an AsyncTask, sending the object's toString form as the data field.
     */
    public static void sendStatistics(final JSONObject data) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.babymonitor.example/StatService/batch.php");

                try {
                    // Form data
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.US);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
                    nameValuePairs.add(new BasicNameValuePair("month", sdf.format(new Date())));
                    nameValuePairs.add(new BasicNameValuePair("os", "android"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream is = entity.getContent();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        try {
                            JSONObject result = new JSONObject(br.readLine());
                            Log.e("tracer", "result: " + result.toString());
                            int status = result.getInt("status");
                            // Statistics are cleared only on status 0; any other status or error
                            // leaves them for a later send.
                            if (status == 0)
                                FeatureStatsUtil.clearStats();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        br.close();
                        isr.close();
                        is.close();
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
