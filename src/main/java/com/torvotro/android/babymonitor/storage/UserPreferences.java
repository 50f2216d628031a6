/*
 * Stores account settings and per-device configuration text in one private SharedPreferences file,
 * reached through a single shared instance. Every access needs the static Context from setContext;
 * until it is set, reads return null or an empty string and writes do nothing, except the get
 * overload that takes its own Context. Each Key pairs a stored entry name with a value type, which
 * decides which SharedPreferences getter or putter is used and which values put accepts.
 */
package com.torvotro.android.babymonitor.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {
    public static final String LOGIN_TYPE_SAT = "sat";
    public static final String LOGIN_TYPE_GOOGLE = "google";

    /**
     * The class given with each key must be String, Boolean or Integer; get returns null and put
     * does nothing for any other class.
     */
    public enum Key {
        KeyLoginType("UserPreferences.LoginType", String.class),
        KeyRemember("UserPreferences.Remember", Boolean.class),
        KeyUsername("UserPreferences.Username", String.class),
        KeyEmail("UserPreferences.Email", String.class),
        KeyPassword("UserPreferences.Password", String.class),
        KeyOemId("UserPreferences.OemId", String.class),
        KeyLastLoginUsername("UserPreferences.LastLoginUsername", String.class),
        KeyLastLoginSatServerAddress("UserPreferences.LastLoginSatServerAddress", String.class),
        KeyLastLoginSatServerPort("UserPreferences.LastLoginSatServerPort", Integer.class),
        KeyGuestMode("UserPreferences.GuestMode", Boolean.class),
        KeyGuestAudioEnable("UserPreferences.GuestAudioEnable", Boolean.class),
        KeyMobileDeviceUDID("UserPreferences.MobileDeviceUDID", String.class);

        private final String id;
        private final Class<?> cls;

        Key(String id, Class<?> cls) {
            this.id = id;
            this.cls = cls;
        }
    }

    private static final String USER_PREFERENCES_DEFAULT = "UserPreferences.Default";
    private static final String KEY_PREFIX_DEVICE_CONFIG = "UserPreferences.Device.";

    private static Context context;
    private static UserPreferences defaultUserPreferences;

    public static void setContext(Context _context) {
        context = _context;
    }

    /**
     * Lazily creates the one instance bound to the file named by USER_PREFERENCES_DEFAULT, under
     * the class lock so concurrent first calls create it once.
     */
    public static UserPreferences getDefault() {
        synchronized (UserPreferences.class) {
            if (defaultUserPreferences == null)
                defaultUserPreferences = new UserPreferences(USER_PREFERENCES_DEFAULT);
        }

        return defaultUserPreferences;
    }


    // Instance
    private String sharedPreferencesName;

    private UserPreferences(String sharedPreferencesName) {
        this.sharedPreferencesName = sharedPreferencesName;
    }

    /**
     * Wipes the whole file, device configurations included, but keeps the login identity when the
     * remember flag is set: username and login type are read before the clear and written back
     * afterwards together with the flag.
     */
    public void clear() {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String username = null;
            String loginType = null;
            try {
                if ((boolean)get(Key.KeyRemember)) {
                    username = (String)get(Key.KeyUsername);
                    loginType = (String)get(Key.KeyLoginType);
                }
            } catch (Exception e) {

            }

            editor.clear();
            editor.apply();

            // Nothing is restored when no username was stored, so the remember flag is lost as
            // well; a null login type is skipped by put, leaving only username and flag.
            if(username != null)
            {
                put(Key.KeyUsername, username);
                put(Key.KeyLoginType, loginType);
                put(Key.KeyRemember, true);
            }
        }
     }

    /**
     * Missing entries yield the type's default: null for text, false for flags, 0 for numbers; for
     * example KeyLastLoginSatServerPort reads 0 before it is first saved.
     */
    public Object get(Key key) {
        if (context == null)
            return null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        Object obj = null;
        if (key.cls.equals(String.class))
            obj = sharedPreferences.getString(key.id, null);
        else if (key.cls.equals(Boolean.class))
            obj = sharedPreferences.getBoolean(key.id, false);
        else if (key.cls.equals(Integer.class))
            obj = sharedPreferences.getInt(key.id, 0);

        return obj;
    }

    /**
     * Same lookup as get(Key) but through the given Context, so it works before setContext has
     * been called.
     */
    public Object get(Context con, Key key) {
        SharedPreferences sharedPreferences = con.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        Object obj = null;
        if (key.cls.equals(String.class))
            obj = sharedPreferences.getString(key.id, null);
        else if (key.cls.equals(Boolean.class))
            obj = sharedPreferences.getBoolean(key.id, false);
        else if (key.cls.equals(Integer.class))
            obj = sharedPreferences.getInt(key.id, 0);

        return obj;
    }

    public void put(Key key, Object obj) {
        // The value's class must equal the key's class exactly: put(KeyRemember, true) is accepted
        // because true boxes to Boolean, while put(KeyLastLoginSatServerPort, "80") is ignored
        // because a String is not an Integer.
        if (context == null || obj == null || !key.cls.equals(obj.getClass()))
            return;


        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (key.cls.equals(String.class))
            editor.putString(key.id, (String)obj);
        else if (key.cls.equals(Boolean.class))
            editor.putBoolean(key.id, (Boolean)obj);
        else if (key.cls.equals(Integer.class))
            editor.putInt(key.id, (Integer)obj);
        else
            return;

        editor.apply();
    }

    public String getDeviceConfig(String deviceName) {
        if (context == null)
            return "";

        // Device entries share the file with the keys above, named by prefix plus device name;
        // device "cam1" is stored under UserPreferences.Device.cam1, so clear() removes them too.
        String keyDeviceConfig = KEY_PREFIX_DEVICE_CONFIG + deviceName;
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(keyDeviceConfig, "");
    }

    public void putDeviceConfig(String deviceName, String config) {
        if (context == null)
            return;

        String keyDeviceConfig = KEY_PREFIX_DEVICE_CONFIG + deviceName;
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyDeviceConfig, config);
        editor.apply();
    }
}
