/*
 * Holds constants shared across the app: product codes, Wi-Fi name prefixes, help and news page
 * links, string keys, store link prefixes, URL schemes and a network timeout. The values are plain
 * literals with no logic attached. The HTTP tasks in this package use TIMEOUT_MILLIS, 3000 ms, as
 * their connect limit, and HttpConnectionTask also uses it as its read limit.
 */
package com.torvotro.android.babymonitor.util;

public class TorvotroConstant {

    /* product related */

    public static final String OEM_AONI = "A07CC";
    public static final String OEM_JOVISION = "J02CC";
    public static final String OEM_YOTASCOPE = "G01CC";

    public static final String SSID_AONI = "G02-";
    public static final String SSID_JOVISION = "G01-";
    public static final String SSID_YOTASCOPE = "Torvotro";
    /**
     * A length in characters; nothing in these classes applies it.
     */
    public static final int SSID_SUFFIX_LENGTH = 6;
    public static final String DELIMITER = ":";

    /* html */

    public static final String FAQ_HTML = "https://support.example/hc/en-us";
    public static final String OFFLINE_QUESTION_HTML = "https://support.example/hc/en-us/articles/217805808-Camera-Offline-or-Video-Audio-Freezes-";
    public static final String BABY_NEWS_HTML = "http://news.example/blog/";

    public static final String TORVOTRO = "Torvotro";
    /**
     * Each key from IS_LOGIN to FEATURE_STATS is a fixed string that matches its constant's name
     * in CamelCase. Any code that compares against these values or stores data under them depends
     * on the exact text.
     */
    public static final String IS_LOGIN = "IsLogin";
    public static final String OPTION_CONFIG = "OptionConfig";
    public static final String VIDEO_QUALITY_URL = "VideoQualityUrl";
    public static final String HAS_SDCARD = "HasSDCard";
    public static final String BABY_NAME = "BabyName";
    public static final String BABY_BIRTHDAY = "BabyBirthday";
    public static final String BABY_GENDER = "BabyGender";
    public static final String BABY_EVENT = "BabyEvent";
    public static final String BABY_REMINDER = "BabyReminder";
    public static final String IS_NOTIFIED = "IsNotified";
    public static final String IS_REMINDER_ENABLE = "IsReminderEnable";
    public static final String VERSION_DIFF = "VersionDiff";
    public static final String MAC_ADDRESS = "MacAddress";
    public static final String LATEST_CONFIG = "LatestConfig";
    public static final String IS_READ = "IsRead";
    public static final String NEWS_DATE = "NewsDate";
    public static final String SELECTED_SSID = "SelectedSSID";
    public static final String BABY_DISPLAY = "BabyDisplay";
    public static final String YEAR = "Year";
    public static final String MONTH = "Month";
    public static final String DAY = "Day";
    public static final String FEATURE_STATS = "FeatureStats";

    public static final String PACKAGE_NAME = "com.torvotro.android.babymonitor";
    /**
     * Both store prefixes end with an id= parameter, so PACKAGE_NAME can be appended directly to
     * form the app's store link.
     */
    public static final String GOOGLE_PLAY_MARKET = "market://details?id=";
    public static final String GOOGLE_PLAY_WEB = "http://play.google.com/store/apps/details?id=";

    public static final String HTTP = "http://";
    public static final String RTSP = "rtsp://";

    /* timeout */

    public static final int TIMEOUT_MILLIS = 3000;
}
