/*
 * Builds the app's cloud API endpoint URLs from a base address and service paths, and offers
 * static helpers that post requests authenticated with the account to them. Each helper reads the
 * stored username and password from UserPreferences, places them first in a name/value list
 * followed by its own fields, and starts an HttpPostTask on that list. The camera and device
 * helpers pass no callback, so their replies are only logged, while the baby helpers forward the
 * caller's callback. The helpers return at once; because AsyncTask.execute is used, they must be
 * called on the main thread, and callbacks arrive there too.
 */
package com.torvotro.android.babymonitor.util;

import android.net.Uri;

import com.torvotro.android.babymonitor.storage.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TorvotroServer {

    /* params */

    public static final String ACCOUNT = "account";
    /**
     * These are form field names. The camera and device helpers send the credentials as NAME/PASS,
     * while the baby helpers send them as ACCOUNT/PASSWORD, so each endpoint is given its own
     * pair.
     */
    public static final String AUDIO = "audio";
    public static final String BIRTHDAY = "birthday";
    public static final String CAMERA = "camera";
    public static final String CODE = "code";
    public static final String COUNTRY = "country";
    public static final String DATA = "data";
    public static final String DEVICE = "device";
    public static final String GENDER = "gender";
    public static final String MESSAGE = "message";
    public static final String MOTION = "motion";
    public static final String MAC = "mac";
    public static final String MSG = "msg";
    public static final String MUSIC_ALERT = "musicAlert";
    public static final String MUSIC_NAME = "musicName";
    public static final String PASSWORD = "password";
    public static final String NAME = "name";
    public static final String PASS = "pass";
    public static final String LED = "led";
    public static final String LEVEL = "level";
    public static final String NIGHT = "night";
    public static final String QUALITY = "quality";
    public static final String FIRMWARE = "firmware";
    public static final String AUDIO_ONLY = "audioonly";
    public static final String START = "start";
    public static final String END = "end";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;

    /**
     * Every endpoint is built by plain concatenation of the base, a service path and a script
     * path. For example, ACCOUNT_ADD is the base + "/AccountService" + "/account/add.php?".
     */
    private static final String TORVOTRO_API = "https://api.example";
    private static final String ACCOUNT_SERVICE = "/AccountService";
    private static final String INFO_SERVICE = "/InfoService";
    private static final String LOG_SERVICE = "/LogService";
    private static final String STAT_SERVICE = "/StatService";

    /**
     * A trailing "?" lets query parameters be appended directly. The helpers below post their
     * fields in the body instead, so such a URL goes out with an empty query. CAMERA_MODIFY,
     * LOG_SEND and STAT_SEND have no trailing "?".
     */
    public static final String ACCOUNT_ADD =  TORVOTRO_API + ACCOUNT_SERVICE + "/account/add.php?";
    public static final String ACCOUNT_LOGIN =  TORVOTRO_API + ACCOUNT_SERVICE + "/account/login.php?";
    public static final String ACCOUNT_CHANGE_PASSWORD =  TORVOTRO_API + ACCOUNT_SERVICE + "/account/pass.php?";

    public static final String CAMERA_ADD = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/add.php?";
    public static final String CAMERA_MODIFY = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/modify.php";
    public static final String CAMERA_DELETE = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/delete.php?";
    public static final String CAMERA_OPTION = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/option.php?";
    public static final String CAMERA_CODE = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/code.php?";
    public static final String CAMERA_LIST = TORVOTRO_API + ACCOUNT_SERVICE + "/camera/list.php?";

    public static final String DEVICE_ADD = TORVOTRO_API + ACCOUNT_SERVICE + "/device/add.php?";

    public static final String DEVICE_OPTION = TORVOTRO_API + ACCOUNT_SERVICE + "/device/option.php?";
    public static final String DEVICE_MODIFY = TORVOTRO_API + ACCOUNT_SERVICE + "/device/modify.php?";

    public static final String ALIAS_LIST = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/list.php?";
    public static final String ALIAS_GEN = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/gen.php?";
    public static final String ALIAS_EXCHANGE = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/exchange.php?";
    public static final String ALIAS_DELETE = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/delete.php?";
    public static final String ALIAS_STATE = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/state.php?";
    public static final String ALIAS_LEVEL = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/level.php?";
    public static final String ALIAS_ENABLE = TORVOTRO_API + ACCOUNT_SERVICE + "/alias/enable.php?";

    public static final String BABY_ADD = TORVOTRO_API + ACCOUNT_SERVICE + "/baby/add.php?";
    public static final String BABY_INFO = TORVOTRO_API + ACCOUNT_SERVICE + "/baby/info.php?";
    public static final String BABY_LIST = TORVOTRO_API + ACCOUNT_SERVICE + "/baby/list.php?";

    /**
     * VERSION already carries os=android as its query, so any further parameter must be appended
     * with "&".
     */
    public static final String VERSION = TORVOTRO_API + INFO_SERVICE + "/version.php?os=android";

    public static final String LOG_SEND = TORVOTRO_API + LOG_SERVICE + "/add.php";

    public static final String STAT_SEND = TORVOTRO_API + STAT_SERVICE + "/batch.php";

    /**
     * Posts name, pass and mac to CAMERA_ADD. No callback is given, so the outcome reaches only
     * the log.
     */
    public static void addCamera(String macAddress) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        // The stored values are cast to String, so a non-string value under either key throws
        // ClassCastException here, before any request starts. The credentials are read on each
        // call rather than kept in this class.
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        // The order of the list fixes the order of fields in the encoded body, for example
        // name=...&pass=...&mac=....
        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));
        httpPostPairs.add(new BasicNameValuePair(MAC, macAddress));

        // With a null callback, HttpPostTask calls neither onSuccess nor onFailed.
        HttpPostTask httpPostTask = new HttpPostTask(CAMERA_ADD, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Sends the same three fields as addCamera to CAMERA_DELETE, again without a callback.
     */
    public static void deleteCamera(String macAddress) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));
        httpPostPairs.add(new BasicNameValuePair(MAC, macAddress));

        HttpPostTask httpPostTask = new HttpPostTask(CAMERA_DELETE, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Sends every camera setting in one request, with each int written as decimal text; for
     * example motion 1 is sent as "1" and quality 2 as "2". musicName and firmware are sent as
     * given.
     */
    public static void modifyCamera(String macAddress, int motion, int audio, int musicAlert, String musicName, int led, int quality, int night, String firmware) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));
        httpPostPairs.add(new BasicNameValuePair(MAC, macAddress));
        httpPostPairs.add(new BasicNameValuePair(MOTION, String.valueOf(motion)));
        httpPostPairs.add(new BasicNameValuePair(AUDIO, String.valueOf(audio)));
        httpPostPairs.add(new BasicNameValuePair(MUSIC_ALERT, String.valueOf(musicAlert)));
        httpPostPairs.add(new BasicNameValuePair(MUSIC_NAME, musicName));
        httpPostPairs.add(new BasicNameValuePair(LED, String.valueOf(led)));
        httpPostPairs.add(new BasicNameValuePair(QUALITY, String.valueOf(quality)));
        httpPostPairs.add(new BasicNameValuePair(NIGHT, String.valueOf(night)));
        httpPostPairs.add(new BasicNameValuePair(FIRMWARE, firmware));

        HttpPostTask httpPostTask = new HttpPostTask(CAMERA_MODIFY, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Takes no camera argument, so the request identifies only the account.
     */
    public static void getCameraOption() {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));

        HttpPostTask httpPostTask = new HttpPostTask(CAMERA_OPTION, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * audioOnly is sent in the audioonly field as "1" for true and "0" for false. For example,
     * addDevice(id, true) posts name, pass, device=id and audioonly=1 to DEVICE_ADD.
     */
    public static void addDevice(String deviceId, boolean audioOnly) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));
        httpPostPairs.add(new BasicNameValuePair(DEVICE, deviceId));
        httpPostPairs.add(new BasicNameValuePair(AUDIO_ONLY, audioOnly ? "1" : "0"));

        HttpPostTask httpPostTask = new HttpPostTask(DEVICE_ADD, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Uses the same four fields and the same boolean encoding as addDevice, sent to DEVICE_MODIFY.
     */
    public static void modifyDevice(String device, boolean audioOnly) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String name = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(NAME, name));
        httpPostPairs.add(new BasicNameValuePair(PASS, password));
        httpPostPairs.add(new BasicNameValuePair(DEVICE, device));
        httpPostPairs.add(new BasicNameValuePair(AUDIO_ONLY, audioOnly ? "1" : "0"));

        HttpPostTask httpPostTask = new HttpPostTask(DEVICE_MODIFY, null);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Unlike the camera helpers, this sends the credentials under ACCOUNT and PASSWORD and passes
     * on the caller's callback, so success or failure reaches the caller on the UI thread.
     */
    public static void addBabyInfo(String name, String camera, String birthday, String gender, String country, HttpPostTask.Callback callback) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String account = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(ACCOUNT, account));
        httpPostPairs.add(new BasicNameValuePair(PASSWORD, password));
        // The name is percent-encoded by Uri.encode and then form-encoded again. For example,
        // "baby one" becomes "baby%20one", is sent as baby%2520one, and decodes on the server to
        // "baby%20one". The other fields are sent as given.
        httpPostPairs.add(new BasicNameValuePair(NAME, Uri.encode(name)));
        httpPostPairs.add(new BasicNameValuePair(CAMERA, camera));
        httpPostPairs.add(new BasicNameValuePair(BIRTHDAY, birthday));
        httpPostPairs.add(new BasicNameValuePair(GENDER, gender));
        httpPostPairs.add(new BasicNameValuePair(COUNTRY, country));

        HttpPostTask httpPostTask = new HttpPostTask(BABY_ADD, callback);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Queries by camera with the ACCOUNT/PASSWORD pair. A reply that is not JSON reaches onSuccess
     * wrapped as {"result": text}, and a network error reaches onFailed.
     */
    public static void getBabyInfo(String camera, HttpPostTask.Callback callback) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String account = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(ACCOUNT, account));
        httpPostPairs.add(new BasicNameValuePair(PASSWORD, password));
        httpPostPairs.add(new BasicNameValuePair(CAMERA, camera));

        HttpPostTask httpPostTask = new HttpPostTask(BABY_INFO, callback);
        httpPostTask.execute(httpPostPairs);
    }

    /**
     * Sends only the credentials, so the request is scoped to the whole account. A null callback
     * here drops the reply just as the camera helpers do.
     */
    public static void listBabyInfo(HttpPostTask.Callback callback) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String account = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        List<NameValuePair> httpPostPairs = new ArrayList<>();
        httpPostPairs.add(new BasicNameValuePair(ACCOUNT, account));
        httpPostPairs.add(new BasicNameValuePair(PASSWORD, password));

        HttpPostTask httpPostTask = new HttpPostTask(BABY_LIST, callback);
        httpPostTask.execute(httpPostPairs);
    }
}
