/*
 * Drives the app's entry screen. On creation it loads services, stops playback, reads launch
 * extras (logout flag, notification device uid, reminder fields) and disconnects Wi-Fi when it is
 * joined to a camera's own access point. On start it shows a cover fragment if the device is
 * online with a saved username and password, and a login fragment otherwise; fragment callbacks
 * then route back into satLogin, satLogout and launch. satLogin resolves guest aliases to a master
 * account, starts the SAT and peer-to-peer services, caches per-camera settings and baby details
 * in SharedPreferences, registers for push messages and hands off to the next activity. The field
 * state records which fragment is showing so back() can choose how to navigate.
 */
package com.torvotro.android.babymonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ServiceLoader;
import com.torvotro.android.babymonitor.storage.DeviceConfiguration;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.torvotro.android.babymonitor.util.LoginHttpConnection;
import com.syvavio.android.io.IOUtils;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.net.NotificationRegister;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one fragment at a time in R.id.fragmentHolder and owns all login, logout and
 * push-registration side effects that the fragments trigger through their callbacks.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Screens this activity can show; each id doubles as the fragment tag, so launch can find an
     * existing fragment before building a new one.
     */
    private enum State {

        STATE_COVER("State.Cover"),
        STATE_LOGIN("State.Login"),
        STATE_CREATE_ACCOUNT("State.CreateAccount"),
        STATE_FORGET_PASSWORD("State.ForgetPassword"),
        STATE_GOOGLE_LOGIN("State.GoogleLogin")
        ;

        private final String id;
        State(String id) {
            this.id = id;
        }

    }

    /**
     * Intent extra key for a device uid from an event notification; it is kept in
     * eventNotificationDeviceUid and forwarded as "Args.Uid" to NavigationActivity after a
     * successful login.
     */
    public static final String ARGS_EVENT_NOTIFICATION_DEVICE_UID = "MainActivity.Args.Uid";
    /**
     * Boolean extra; when true, onCreate runs satLogout, which clears the saved account before
     * onStart checks for one.
     */
    public static final String ARGS_LOGOUT = "MainActivity.Args.Logout";

    /**
     * Base of every AccountService request; each helper appends a PHP path and URL-encoded query
     * values.
     */
    private static final String URL_HOST = "https://api.babymonitor.example/AccountService/";

    // SSID prefixes of the camera's own access point, followed by a MAC suffix.
    private static final String AP_SSID_PREFIX_GS1 = "Torvotro";
    private static final String AP_SSID_PREFIX_G01 = "G01-";
    private static final String AP_SSID_PREFIX_G02 = "G02-";
    /**
     * Number of characters after the prefix; for example "G01-" plus 6 requires an SSID of exactly
     * 10 characters, and "Torvotro" plus 6 requires exactly 14.
     */
    private static final int AP_SSID_MAC_LEN = 6;

    /**
     * Current screen, written by launch and back and read by back to choose navigation; it stays
     * null until onStart calls launch.
     */
    private State state;
    private String eventNotificationDeviceUid = null;
    /**
     * Username from a just-created account, held until back() hands it to the login fragment and
     * then cleared.
     */
    private String newUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is set up before the layout and service loading; satLogin later tags crash
        // reports with the username being logged in.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // Init service loader.
        ServiceLoader.setContext(getApplicationContext());
        ServiceLoader.getInstance().load();

        // Live-view audio is not kept while this screen is shown, and any current MediaPlayer
        // playback is stopped on entry.
        LiveViewPagerFragment.setKeepAudio(false);

        MediaPlayer.getInstance().stop();

        // Resolve event notification if any.
        Bundle extras = getIntent().getExtras();
        // Without extras, the uid, reminder message, camera and reminder flag all stay null, which
        // later makes satLogin start NavigationActivity with no extras.
        if (extras != null) {

            // If is from logout.

            boolean isLogout = extras.getBoolean(ARGS_LOGOUT);
            if (isLogout) {
                satLogout();
            }

            // Resolve event notification.

            eventNotificationDeviceUid = extras.getString(ARGS_EVENT_NOTIFICATION_DEVICE_UID);

            // These fields come from a notification: a non-null mCamera selects the camera branch
            // in satLogin, and mIsReminderEnable matters there only by being non-null, not by its
            // text.
            mRemindMessage = extras.getString("msg");
            mCamera = extras.getString("camera");

            mIsReminderEnable = extras.getString("IsReminderEnable");

        }

        // Auto disable the camera's own access point.
        WifiManager mainWifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Android reports a UTF-8 SSID wrapped in double quotes, so the quotes are stripped before
        // the prefix and length comparisons.
        String ssid = mainWifi.getConnectionInfo().getSSID();
        if (ssid != null)
            ssid = ssid.replace("\"", "");

        // Network id of the current connection, so that only this saved network is disabled.
        int netId = mainWifi.getConnectionInfo().getNetworkId();

        // An SSID matches only when its length is exactly prefix length plus 6 and it starts with
        // one of the three prefixes; "G02-" followed by six characters matches, while the same
        // prefix followed by seven characters does not.
        if(ssid != null &&
            (   (ssid.length() == AP_SSID_PREFIX_GS1.length() + AP_SSID_MAC_LEN &&
                 ssid.substring(0, AP_SSID_PREFIX_GS1.length()).equals(AP_SSID_PREFIX_GS1))

            ||  (ssid.length() == AP_SSID_PREFIX_G01.length() + AP_SSID_MAC_LEN &&
                 ssid.substring(0, AP_SSID_PREFIX_G01.length()).equals(AP_SSID_PREFIX_G01))

            ||  (ssid.length() == AP_SSID_PREFIX_G02.length() + AP_SSID_MAC_LEN &&
                 ssid.substring(0, AP_SSID_PREFIX_G02.length()).equals(AP_SSID_PREFIX_G02))))
        {
            // Disables only the saved network with this id; other saved networks keep their state.
            mainWifi.disableNetwork(netId);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Launch fragment.

        boolean isLogin = isOnline() && hasAccount();
        // Online with both credentials saved leads to the cover screen; being offline or having no
        // saved account leads to login, so a saved account in airplane mode still shows the login
        // fragment.
        launch(isLogin ? State.STATE_COVER : State.STATE_LOGIN);

    }

    @Override
    public void onBackPressed() {

        // Default back handling runs only when back() reports that it did not handle the press.
        boolean handled = back();
        if (!handled) {
            super.onBackPressed();
        }

    }

    /**
     * The account counts as saved when both values are non-null; empty strings still count.
     */
    private boolean hasAccount() {
        UserPreferences preferences = UserPreferences.getDefault();
        String username = (String) preferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) preferences.get(UserPreferences.Key.KeyPassword);
        return username != null && password != null;
    }

    // region Guest mode

    private boolean isGuestMode;
    /**
     * Credentials actually used for SAT and AccountService calls; they equal the typed ones for
     * normal accounts and come from the alias exchange for guest accounts.
     */
    private String mMasterUsername;
    private String mMasterPassword;
    /**
     * Set only by a successful exchange; satLogin saves it under KeyGuestAudioEnable.
     */
    private boolean mAudioEnable;
    /**
     * Written by the exchange callback and read by checkGuestMode right after exchangeMasterData
     * returns.
     */
    private boolean mExchangeSuccess;
    private String mRemindMessage;
    private String mCamera;
    private String mIsReminderEnable;

    /**
     * Usernames starting with "guest@" are aliases: the text after the prefix and the password are
     * exchanged for master credentials, and a guest-mode log is written and sent marked Success or
     * Fail. Any other username is its own master account and always passes. The result tells
     * satLogin whether to continue.
     */
    private boolean checkGuestMode(String username, String password) {
        boolean allSuccess = false;
        String prefix = "guest@";

        if (username.startsWith(prefix)) {
            LoggerUtil.initGuestModeLogger(this, username);
            LoggerUtil.appendLog("[Info] Guest account: "+username);
            // split treats the prefix as a pattern; "guest@cam1" yields ["", "cam1"], so index 1
            // holds the alias name.
            String name = username.split(prefix)[1];
            exchangeMasterData(name, password);
            allSuccess = mExchangeSuccess;
            isGuestMode = true;
            LoggerUtil.setResult(allSuccess ? "Success" : "Fail");
            LoggerUtil.sendReport();
        }
        else {
            mMasterUsername = username;
            mMasterPassword = password;
            allSuccess = true;
            isGuestMode = false;
        }

        return allSuccess;
    }

    /**
     * Null passes through unchanged, so once concatenated into a URL it becomes the text "null".
     * Otherwise form encoding is applied, so "a b&c" becomes "a+b%26c"; Java always supports
     * UTF-8, so the exception branch is not expected to run.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes no callback, so this method takes no action on the response.
     */
    private void addAccount(String username, String password) {
        String url = URL_HOST + "account/add.php?name=" + encodeQueryValue(username) + "&pass=" + encodeQueryValue(password);
        new LoginHttpConnection(url, null);
    }

    /**
     * On status 0 the callback overwrites the master credentials and audio flag and sets
     * mExchangeSuccess; any other status sets it false. A JSON error or onFailed leaves
     * mExchangeSuccess as it was.
     */
    private void exchangeMasterData(String name, String pass) {
        String url = URL_HOST + "alias/exchange.php?name=" + encodeQueryValue(name) + "&pass=" + encodeQueryValue(pass);
        new LoginHttpConnection(url, new LoginHttpConnection.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    LoggerUtil.appendLog("[Exchange] message: "+json.getString("message"));
                    int status = json.getInt("status");
                    if (status == 0) { // Success
                        JSONObject data = json.getJSONObject("data");
                        mMasterUsername = data.getString("name");
                        mMasterPassword = data.getString("pass");
                        mAudioEnable = data.getBoolean("audio");
                        mExchangeSuccess = true;
                        LoggerUtil.appendLog("[Exchange] Master account: "+mMasterUsername);
                    }
                    else {
                        mExchangeSuccess = false;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Caches each camera's settings in the "OptionConfig" preferences under keys made of the MAC
     * followed by the setting name; for mac "AABBCC" with motion 1, int 1 is stored under
     * "AABBCCmotion". A missing field in any entry throws JSONException before commit, so nothing
     * from that response is saved.
     */
    private void loginAccount(String name, String pass){
        String url = URL_HOST + "account/login.php?name=" + encodeQueryValue(name) + "&pass=" + encodeQueryValue(pass);
        new LoginHttpConnection(url, new LoginHttpConnection.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int status = json.getInt("status");
                    if (status == 0) {
                        SharedPreferences options = getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = options.edit();

                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject device = data.getJSONObject(i);
                            String mac = device.getString("mac");
                            int isMotionGoingToAlert = device.getInt("motion");
                            int isSoundGoingToAlert = device.getInt("audio");
                            int isLedEnabled = device.getInt("led");
                            int defaultQuality = device.getInt("quality");
                            int isMusicEnabled = device.getInt("musicAlert");
                            String musicName = device.getString("musicName");
                            String firmware = device.getString("firmware");
                            int isNightModeEnabled = device.getInt("night");
                            editor.putInt(mac + "motion", isMotionGoingToAlert);
                            editor.putInt(mac + "audio", isSoundGoingToAlert);
                            editor.putInt(mac + "led", isLedEnabled);
                            editor.putInt(mac + "quality", defaultQuality);
                            editor.putInt(mac + "musicAlert", isMusicEnabled);
                            editor.putString(mac + "musicName", musicName);
                            editor.putString(mac + "firmware", firmware);
                            editor.putInt(mac + "night", isNightModeEnabled);
                        }
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Uses the same pattern for baby details, keyed by the entry's "camera" value plus BabyName,
     * BabyBirthday or BabyGender. It writes with apply, which saves asynchronously, unlike the
     * commit in loginAccount; a parse error in any entry skips the apply.
     */
    private void listBabyInfo(String account, String password){
        String url = URL_HOST + "baby/list.php?account=" + encodeQueryValue(account) + "&password=" + encodeQueryValue(password);
        new LoginHttpConnection(url, new LoginHttpConnection.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int status = json.getInt("status");
                    if (status == 0) {
                        try {
                            SharedPreferences options = getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = options.edit();
                            JSONArray data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject device = data.getJSONObject(i);
                                String mac = device.getString("camera");
                                String name = device.getString("name");
                                String birthday = device.getString("birthday");
                                String gender = device.getString("gender");
                                editor.putString(mac + "BabyName", name);
                                editor.putString(mac + "BabyBirthday", birthday);
                                editor.putString(mac + "BabyGender", gender);
                            }
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }
    // endregion

    // region Sat-related

    private boolean satLogin(String loginType, String username, String password) {

        // Returns true only when guest resolution passes and SAT loadDevices reports valid; by
        // then the next activity has been started and this one finished. The typed username and
        // password, not the master ones, are saved, so a later login with the saved guest name
        // goes through checkGuestMode again.
        boolean allSuccess = false;
        Crashlytics.setUserName(username);

        if (!checkGuestMode(username, password)) {
            return false;
        }

        SatManager satManager = SatManager.getInstance();

        // The SAT service is initialized with the master credentials before loadDevices, whose
        // result decides whether the login is valid.
        satManager.initSatService(mMasterUsername, mMasterPassword);

        boolean isValid = satManager.loadDevices();
        UserPreferences preferences = UserPreferences.getDefault();
        if (isValid) {

            // These two requests only refresh cached settings; their outcome does not change the
            // return value.
            loginAccount(mMasterUsername, mMasterPassword);
            listBabyInfo(mMasterUsername, mMasterPassword);

            SharedPreferences settings = getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // "LatestConfig" is also the file used by getGCMPreferences, so the login flag and the
            // registration id live together; satLogout sets the flag false and removes the id.
            editor.putBoolean("IsLogin", true);
            editor.commit();

            // A null loginType, as passed by the cover screen, leaves the stored login type
            // unchanged; values other than "sat" and "google" are ignored as well.
            if (loginType != null) {
                if (loginType.equals("sat")) {
                    preferences.put(UserPreferences.Key.KeyLoginType, "sat");
                } else if (loginType.equals("google")) {
                    preferences.put(UserPreferences.Key.KeyLoginType, "google");
                }
            }

            WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiMan.getConnectionInfo().getMacAddress();

            // getMacAddress may return null; the empty replacement makes the UDID consist of the
            // Android id alone.
            if(macAddress == null)
                macAddress = "";

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            preferences.put(UserPreferences.Key.KeyUsername, username);
            preferences.put(UserPreferences.Key.KeyPassword, password);
            preferences.put(UserPreferences.Key.KeyOemId, satManager.getOemId());

            preferences.put(UserPreferences.Key.KeyLastLoginUsername, username);
            preferences.put(UserPreferences.Key.KeyLastLoginSatServerAddress, satManager.getSatServerAddress());
            preferences.put(UserPreferences.Key.KeyLastLoginSatServerPort, satManager.getSatServerPort());

            preferences.put(UserPreferences.Key.KeyGuestMode, isGuestMode);
            preferences.put(UserPreferences.Key.KeyGuestAudioEnable, mAudioEnable);

            // The device UDID is the MAC text followed directly by the Android id.
            preferences.put(UserPreferences.Key.KeyMobileDeviceUDID, macAddress + android_id);

            // Start p2p service.

            Context c = getApplicationContext();
            // The peer-to-peer service gets a cache file path in the app's internal storage.
            String configFilePath = IOUtils.getInternalStorageFilePath(c, "p2p_config_cache.cfg");
            satManager.startP2pService(configFilePath);

            // Check device for Play Services APK.
            if (checkPlayServices()) {
                Log.e(TAG, "check play service pass");
                c = getApplicationContext();
                // An empty id means the app was never registered or the id belongs to another app
                // version; registration then runs on a background thread, which stores the id,
                // sends it to the SAT backend and updates the notification block list.
                regid = getRegistrationId(c);

                if (regid.isEmpty()) {
                    Log.e(TAG, "!regid.isEmpty()");
                    gcm = GoogleCloudMessaging.getInstance(this);
                    new GcmRegisterThread().start();
                }
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }

            String uid = getEventNotificationDeviceUid();

            Intent intent;
            // Without a camera from the extras, NavigationActivity receives "Args.Uid" and "msg"
            // only when at least one of them is set. With a camera, a non-null reminder flag leads
            // to ReminderExplanationActivity instead, and either target receives "camera".
            if( mCamera == null) {
                intent = new Intent(this, NavigationActivity.class);

                if (uid != null || mRemindMessage != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Args.Uid", uid);
                    bundle.putString("msg", mRemindMessage);
                    intent.putExtras(bundle);
                }
            }
            else {
                if(mIsReminderEnable == null)
                    intent = new Intent(this, NavigationActivity.class);
                else
                    intent = new Intent(this, ReminderExplanationActivity.class);
                intent.putExtra("camera", mCamera);
            }
            startActivity(intent);
            // Finishing removes this login activity, so pressing back in the next activity does
            // not return here.
            finish();

            allSuccess = true;
        }

        return allSuccess;
    }

    /**
     * Push unregistration starts on a background thread first; then the p2p and SAT services are
     * stopped, the saved account preferences are cleared, and the login flag and registration id
     * are reset in "LatestConfig". After that getRegistrationId returns empty, so the next login
     * registers again.
     */
    private void satLogout() {

        // Unregister from notification server.
        unregister();

        // Destroy everything.

        SatManager satManager = SatManager.getInstance();
        satManager.stopP2pService();
        satManager.destroySatService();

        // We need to clean saved account since it's automatic login.
        UserPreferences preferences = UserPreferences.getDefault();
        preferences.clear();

        SharedPreferences settings = getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("IsLogin", false);
        editor.remove(PROPERTY_REG_ID);
        editor.commit();
    }

    /**
     * The Android id is read on the calling thread; the SatWebClient call runs on its own thread
     * so the caller does not wait, and its result is only logged.
     */
    private void unregister() {

        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                SatWebClient client = SatWebClient.getInstance();
                boolean unregistered = client.unregisterEventNotification(androidId);
                Log.e(TAG, "unregister result = " + unregistered);
            }

        };

        Thread thread = new Thread(runnable);
        thread.start();

    }

    // endregion

    // region Fragment-related

    private CoverFragment.Callback coverFragmentCallback = new CoverFragment.Callback() {
        // The cover screen logs in with a null loginType, so the stored login type is left as it
        // was.
        @Override
        public boolean login(String username, String password) {
            return satLogin(null, username, password);
        }

        @Override
        public void logout() {
            satLogout();
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing activities in the task, so a fresh
            // MainActivity starts without the logout extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * The four-argument login saves the email and loginType only after satLogin succeeds, then
     * registers the account with AccountService.
     */
    private LoginFragment.Callback loginFragmentCallback = new LoginFragment.Callback() {
        @Override
        public boolean login(String loginType, String username, String password) {
            return satLogin(loginType, username, password);
        }

        @Override
        public boolean login(String loginType, String username, String password, String email) {
            boolean result = satLogin(loginType, username, password);
            if (result) {
                UserPreferences preferences = UserPreferences.getDefault();
                preferences.put(UserPreferences.Key.KeyEmail, email);
                preferences.put(UserPreferences.Key.KeyLoginType, loginType);
                addAccount(username, password);
            }
            return result;
        }

        @Override
        public void logout() {
            satLogout();
        }

        @Override
        public void onCreateAccountButtonClick() {
            launch(State.STATE_CREATE_ACCOUNT);
        }

        @Override
        public void onForgetPasswordButtonClick() {
            launch(State.STATE_FORGET_PASSWORD);
        }

        @Override
        public void onGoogleOpenIdButtonClick() {
            launch(State.STATE_GOOGLE_LOGIN);
        }
    };

    /**
     * The new account is registered with AccountService, and its username is kept so back() can
     * pre-fill it on the login screen.
     */
    private CreateAccountFragment.Callback createAccountFragmentCallback = new CreateAccountFragment.Callback() {
        @Override
        public void onCreateAccountSuccess(String username, String password) {
            addAccount(username, password);
            newUsername = username;
            back();
        }
    };

    private ForgetPasswordFragment.Callback forgetPasswordFragmentCallback = new ForgetPasswordFragment.Callback() {
        @Override
        public void onForgetPasswordSuccess() {
            back();
        }
    };

    /**
     * Saves the email after success; the login type is stored only inside satLogin, which accepts
     * "google" or "sat".
     */
    private GoogleLoginFragment.Callback googleLoginFragmentCallback = new GoogleLoginFragment.Callback() {
        @Override
        public boolean login(String loginType, String username, String password, String email) {
            boolean result = satLogin(loginType, username, password);
            if (result) {
                UserPreferences preferences = UserPreferences.getDefault();
                preferences.put(UserPreferences.Key.KeyEmail, email);
                addAccount(username, password);
            }
            return result;
        }

        @Override
        public void logout() {
            satLogout();
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * Reuses the fragment already registered under this state's tag, or creates one wired to its
     * callback, and then replaces the holder's content. Only create-account is put on the back
     * stack, so back() pops it to reveal login, while forget-password and Google login are left by
     * relaunching login. commitAllowingStateLoss avoids the IllegalStateException that a normal
     * commit throws after the state has been saved.
     */
    private void launch(State state) {

        this.state = state;

        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(state.id);

        boolean needAddToBackStack = false;

        switch (this.state) {

            case STATE_COVER:
                if (f == null) {
                    f = CoverFragment.newFragment(coverFragmentCallback);
                }
                break;

            case STATE_LOGIN:
                if (f == null) {
                    f = LoginFragment.newFragment(loginFragmentCallback);
                }
                break;

            case STATE_CREATE_ACCOUNT:
                if (f == null) {
                    f = CreateAccountFragment.newFragment(createAccountFragmentCallback);
                }
                needAddToBackStack = true;
                break;

            case STATE_FORGET_PASSWORD:
                if (f == null) {
                    f = ForgetPasswordFragment.newFragment(forgetPasswordFragmentCallback);
                }
                break;

            case STATE_GOOGLE_LOGIN:
                if (f == null) {
                    f = GoogleLoginFragment.newFragment(googleLoginFragmentCallback);
                }
                break;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragmentHolder, f, state.id);
        if (needAddToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();

    }

    // endregion

    private boolean back() {

        boolean handled = false;

        // From create-account the state returns to login, the held username is passed to the login
        // fragment found by its tag, and the back stack is popped; from forget-password or Google
        // login, login is launched again.
        switch (state) {
            case STATE_CREATE_ACCOUNT:

                state = State.STATE_LOGIN;

                FragmentManager manager = getSupportFragmentManager();
                LoginFragment f = (LoginFragment) manager.findFragmentByTag(State.STATE_LOGIN.id);
                f.setNewUsername(newUsername);
                this.newUsername = null;

                manager.popBackStack();
                handled = true;

                break;

            case STATE_FORGET_PASSWORD:
            case STATE_GOOGLE_LOGIN:

                state = State.STATE_LOGIN;
                launch(state);
                handled = true;

                break;

            // Exit.

            case STATE_COVER:
            case STATE_LOGIN:

                // On the cover or login screen, back exits the app: the media player is destroyed
                // and then the app's own process is killed, which ends it immediately.
                MediaPlayer.getInstance().destroy();

                android.os.Process.killProcess(android.os.Process.myPid());

                break;
        }

        return handled;
    }

    public boolean isOnline() {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is still connecting also counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public String getEventNotificationDeviceUid() {
        return eventNotificationDeviceUid;
    }

    /**
     * Collects the uids of devices whose configuration has notifications disabled and sends them
     * as the block list for this Android id, on a background thread; it runs after a successful
     * push registration.
     */
    private void updateNotificationList() {

        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Runnable task = new Runnable() {

            @Override
            public void run() {

                List<String> uids = new ArrayList<String>();

                SatManager satManager = SatManager.getInstance();

                Collection<String> devices = satManager.getAllUids();
                for (String uid : devices) {
                    DeviceConfiguration configuration = DeviceConfiguration.getDefault(uid);
                    boolean notificationEnabled = configuration.getNotificationEnabled();
                    if (!notificationEnabled) {
                        uids.add(uid);
                    }
                }

                SatWebClient client = SatWebClient.getInstance();
                client.updateEventNotificationBlockUids(androidId, uids);

            }

        };

        Thread thread = new Thread(task);
        thread.start();

    }

    // region google cloud messaging

    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the registration id so that an id saved under another version code is
     * discarded.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private final static String TAG = "bamboo";
    private GoogleCloudMessaging gcm;
    private String regid;

    /**
     * Request code passed with the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Registers, stores the id, sends it to the SAT backend and updates the block list, in that
     * order. On IOException none of the later steps run and nothing is stored, so the next login
     * finds an empty id and tries again.
     */
    private class GcmRegisterThread extends Thread {

        @Override
        public void run() {

            try {

                regid = gcm.register(SENDER_ID);

                storeRegistrationId(getApplicationContext(), regid);
                sendRegistrationIdToBackend();

                updateNotificationList();

            } catch (IOException ex) {
                // Registration failures are ignored.
            }

        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        // Any code other than SUCCESS returns false; an unrecoverable code also finishes the
        // activity, and a failure to show the dialog is only logged.
        boolean available = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                catch (Exception e) {
                    Log.e(TAG, "This device is not supported.");
                }

            }
            else {
                Log.e(TAG, "This device is not supported.");
                finish();
            }
            available = false;
        }

        return available;
    }

    private void sendRegistrationIdToBackend() {

        SatManager satManager = SatManager.getInstance();

        String satServerAddress = satManager.getSatServerAddress();
        if (satServerAddress == null) {
            Log.e(TAG, "Error to register notification. (SAT server address is not available.)");
            return;
        }

        String satUsername = satManager.getUsername();
        if (satUsername == null) {
            Log.e(TAG, "Error to register notification. (SAT username is not available.)");
            return;
        }

        // Address in the form host:port
        Log.d(TAG, "sendRegistrationIdToBackend");
        String satUrl = String.format(Locale.US, "%s:%d", satServerAddress, satManager.getSatServerPort());
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The id is read back through getRegistrationId, which returns the value
        // storeRegistrationId has just committed for the current version.
        NotificationRegister.sendRegistration2Server(androidId, getRegistrationId(this), satUrl, satUsername);

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously, so the id is already stored when GcmRegisterThread calls
        // sendRegistrationIdToBackend next.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {

        String registrationId;

        final SharedPreferences prefs = getGCMPreferences(context);
        registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        }
        else {
            // A registration ID stored by a different app version is discarded.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Uses the same "LatestConfig" file that holds the IsLogin flag.
        return getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer that storeRegistrationId saves and getRegistrationId
            // compares.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, the error
            // surfaces as an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // endregion

}
