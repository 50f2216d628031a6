/*
 * Reads the Wi-Fi MAC address through WifiManager and returns it as one upper-case string with the
 * colons removed.
 */
package com.syvavio.android.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class NetworkUtils {

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        if (macAddress != null) {
            macAddress = macAddress.replace(":", "");
            // Locale.ENGLISH keeps the case conversion independent of the device locale.
            macAddress = macAddress.toUpperCase(Locale.ENGLISH);
        } else {
            // A null address yields this fixed twelve-character constant, the same length as a
            // stripped six-byte address.
            macAddress = "123456123456";  // fallback
        }
        return macAddress;
    }
}
