/*
 * Keeps one cached settings object per device uid, each holding that device's video quality and
 * notification flag as a JSON object persisted through UserPreferences under the uid. getDefault
 * creates an instance on first request, and its constructor loads the stored JSON text. The
 * setters update the JSON, write the whole text back, then update the plain field the getters
 * return. A missing or unparsable store leaves the defaults: no video quality (null) and
 * notifications on.
 */
package com.torvotro.android.babymonitor.storage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfiguration {
    public static final String DEVICE_CONFIG_VIDEO_QUALITY = "video_quality";
    public static final String DEVICE_CONFIG_NOTIFICATION_ENABLED = "notification_enabled";

    /**
     * Shared by every caller and guarded by the class lock in getDefault, so two threads asking
     * for the same uid get one instance; entries are never removed.
     */
    private static Map<String, DeviceConfiguration> defaultDeviceConfigurations = new HashMap<>();

    public static DeviceConfiguration getDefault(String uid) {
        synchronized (DeviceConfiguration.class) {
            DeviceConfiguration deviceConfig = defaultDeviceConfigurations.get(uid);
            if (deviceConfig == null) {
                deviceConfig = new DeviceConfiguration(uid);
                defaultDeviceConfigurations.put(uid, deviceConfig);
            }

            return deviceConfig;
        }
    }

    private String uid;
    private JSONObject deviceConfig;
    private String videoQuality;
    private boolean notificationEnabled;
    private UserPreferences userPreferences = UserPreferences.getDefault();

    private DeviceConfiguration(String uid) {
        this.uid = uid;
        this.deviceConfig = new JSONObject();
        this.videoQuality = null;
        this.notificationEnabled = true;
        load();
    }

    private void load() {
        String rawconfig = userPreferences.getDeviceConfig(uid);
        // getDeviceConfig returns an empty string when no entry exists or no context has been set,
        // and then the defaults stay.
        if (rawconfig.length() > 0) {
            try {
                // Assigned only if parsing succeeds; on a JSONException the empty object stays,
                // and the next setter saves only its own key over the stored text.
                deviceConfig = new JSONObject(rawconfig);

                if (deviceConfig.has(DEVICE_CONFIG_VIDEO_QUALITY))
                    videoQuality = deviceConfig.getString(DEVICE_CONFIG_VIDEO_QUALITY);

                if (deviceConfig.has(DEVICE_CONFIG_NOTIFICATION_ENABLED))
                    notificationEnabled = deviceConfig.getBoolean(DEVICE_CONFIG_NOTIFICATION_ENABLED);
            }
            catch (JSONException e) {}
        }
    }

    private void save() {
        if (deviceConfig != null)
            userPreferences.putDeviceConfig(uid, deviceConfig.toString());
    }


    public String getVideoQuality() {
        return videoQuality;
    }

    public boolean getNotificationEnabled() {
        return notificationEnabled;
    }


    public boolean setVideoQuality(String quality) {
        try {
            // With a null quality, org.json's put removes the key, so after a reload the value
            // reads as null again.
            deviceConfig.put(DEVICE_CONFIG_VIDEO_QUALITY, quality);
        }
        catch (JSONException e) {
            return false;
        }

        save();
        videoQuality = quality;
        return true;
    }

    public boolean setNotificationEnabled(boolean enabled) {
        try {
            deviceConfig.put(DEVICE_CONFIG_NOTIFICATION_ENABLED, enabled);
        }
        catch (JSONException e) {
            return false;
        }

        save();
        notificationEnabled = enabled;
        return true;
    }
}
