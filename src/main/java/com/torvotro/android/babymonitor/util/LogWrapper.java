/*
 * Builds one text log of a camera setup session per instance and uploads it encrypted. The
 * constructor collects account, device model, API level and app version, and writes a header of
 * info lines plus a numbered step legend into a StringBuilder. Callers then add lines with
 * appendLog and may relabel the report with setType. sendReport encrypts the whole buffer with
 * AESUtils and sends it, with the metadata, as URL-encoded query parameters of a GET request on a
 * background AsyncTask. The buffer is never cleared, so each send carries everything appended
 * since construction.
 */
package com.torvotro.android.babymonitor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.torvotro.android.babymonitor.storage.UserPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogWrapper {
    /**
     * Each entry ends in a newline; this is the only log store and it grows for the object's
     * lifetime.
     */
    private StringBuilder mStringBuilder;
    private String mAccount;
    private String mDeviceModel;
    private String mAppVersion;
    private String mApiLevel;
    /**
     * Sent as the type parameter; it stays "Progressing" until setType replaces it.
     */
    private String mType;

    public LogWrapper(Context context) {
        mStringBuilder = new StringBuilder();
        // Read once from the shared UserPreferences, so a later login change is not reflected in
        // this instance.
        mAccount = getUsername();
        mDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        mApiLevel = Integer.toString(Build.VERSION.SDK_INT);

        mType = "Progressing";
        try {
            // If the package lookup fails, mAppVersion stays null, and both the header line and
            // the version parameter carry the text "null".
            mAppVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        appendLog("[Info] " + sdf.format(new Date()) + TimeZone.getDefault().getID());
        appendLog("[Info] User: " + mAccount);
        appendLog("[Info] Device Model: " + mDeviceModel);
        appendLog("[Info] App Version: " + mAppVersion);
        appendLog("=============================================");
        // The step legend is written once so later lines can refer to steps by number.
        appendLog("STEP 0: GREETING PAGE");
        appendLog("STEP 1: CAMERA LIST");
        appendLog("STEP 2: CAMERA PREVIEW");
        appendLog("STEP 3: WIFI SETTING");
        appendLog("STEP 4: COUNTDOWN TIMER");
        appendLog("STEP 5: BINDING");
        appendLog("=============================================");
    }

    /**
     * Returns the stored email when the login type is "google", otherwise the stored username; if
     * reading the login type throws, it falls back to the username key.
     */
    private String getUsername() {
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

    public StringBuilder getStringBuilder() {
        return mStringBuilder;
    }

    /**
     * Encrypts the whole buffer; on any exception it returns null, which encodeParam sends as the
     * text "null".
     */
    private String getCipherText() {
        String cipherText = null;
        try {
            cipherText = AESUtils.encrypt(mStringBuilder.toString(), "AES_KEY_16_BYTES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    public void appendLog(String log) {
        // Appending "a" and then "b" leaves "a\nb\n".
        mStringBuilder.append(log + "\n");
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * String.valueOf turns a null field into "null", so encoding never fails on a missing value,
     * and UTF-8 is always supported, so the checked exception is only rewrapped.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendReport() {
        // Android forbids network access on the main thread, so the request runs in
        // doInBackground.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Fields are read when the task runs, not when sendReport is called, so a setType
                // or appendLog in between may still be included. The device value becomes, for
                // example, "Android%2028".
                String serverURL = "https://api.babymonitor.example/LogService/file.php?"
                        + "data=" + encodeParam(getCipherText())
                        + "&device=" + "Android%20" + encodeParam(mApiLevel)
                        + "&account=" + encodeParam(mAccount)
                        + "&version=" + encodeParam(mAppVersion)
                        + "&type=" + encodeParam(mType);
                Log.e("tracer", "send report = " + serverURL);
                InputStream instream;
                HttpURLConnection urlConnection;
                try{
                    URL url = new URL(serverURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // getResponseCode sends the request; the body is read only to log its first
                    // line.
                    Log.e("tracer", "Babymonitor server HTTP response:" +
                            urlConnection.getResponseCode());

                    instream = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(instream);
                    BufferedReader in = new BufferedReader(isw);
                    Log.e("tracer", "Babymonitor server result = " + in.readLine());
                    in.close();
                    isw.close();
                    instream.close();
                    urlConnection.disconnect();
                } catch(Exception e){
                    Log.e("tracer", "Error in http connection " + e.toString());
                }
                return null;
            }
        }.execute();
    }
}
