/*
 * Registers the app for push messages and reports the result to a server. register sends the
 * REGISTER intent to the system registration service. sendRegistration2Server later sends the
 * device id, registration id and user name to the given host in an HTTP GET on a new background
 * thread. The lazily created singleton supplies the outer instance that the inner SendRegistration
 * thread needs, and the class holds no other state.
 */
package com.syvavio.android.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationRegister {
    private static NotificationRegister instance = null;

    public static NotificationRegister getInstance() {
        // Locking on the class object makes the null check and the creation one atomic step, so
        // concurrent first callers get the same instance.
        synchronized (NotificationRegister.class) {
            if (instance == null) {
                instance = new NotificationRegister();
            }
        }
        return instance;
    }

    public static void dispose() {
        // Drops the singleton so the next getInstance call creates a new one; threads already
        // started keep running.
        instance = null;
    }

    public static void register(Activity a_Activity, String a_sSenderID) {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app",
                PendingIntent.getBroadcast(a_Activity, 0, new Intent(), 0));
        // A null sender ID falls back to this literal default string.
        registrationIntent.putExtra("sender", a_sSenderID == null ? "YOUR_GCM_SENDER_ID" : a_sSenderID);
        a_Activity.startService(registrationIntent);
    }

    public static void sendRegistration2Server(String did, String rid, String server_ip,
            String username) {
        // Each call starts its own thread and returns at once, and the outcome of the request is
        // never reported back to the caller.
        NotificationRegister.getInstance().new SendRegistration(did, rid, server_ip, username)
                .start();
    }

    private NotificationRegister() {
    }

    private class SendRegistration extends Thread {
        private String deviceId;
        private String registrationId;
        private String address;
        private String username;

        public SendRegistration(String did, String rid, String server_ip, String username) {
            deviceId = did;
            registrationId = rid;
            address = server_ip;
            this.username = username;
        }

        @Override
        public void run() {
            send();
        }

        private void send() {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Each parameter is URL-encoded. A null value reaches the server as the text null,
            // because encode goes through String.valueOf.
            HttpGet request = new HttpGet("http://" + address + "/push_notify/reg.php?did="
                    + encode(deviceId) + "&rid=" + encode(registrationId) + "&username="
                    + encode(username) + "&device_os=android&ver=3");
            try {
                // Send a request for processing
                HttpResponse response = httpclient.execute(request);
                // The body is read fully and then discarded. Every failure listed below is
                // swallowed without logging.
                EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (IllegalArgumentException e) {
            }
        }

        private String encode(String value) {
            String text = String.valueOf(value);
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this fallback to the unencoded text is not
                // expected to run.
                return text;
            }
        }
    }
}
