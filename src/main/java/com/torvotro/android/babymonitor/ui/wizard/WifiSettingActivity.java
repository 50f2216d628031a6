/*
 * Hosts the add-camera wizard as one WizardViewPagerFragment in the fragmentHolder view. Its pages
 * depend on whether the device record for the intent's uid is reachable on the LAN. A reachable
 * camera gets only the environment page and the Wi-Fi page aimed at its local address on port 80;
 * otherwise the six-page flow runs. The camera-add logger is set up in onCreate, and its report is
 * sent in onDestroy.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingActivity extends FragmentActivity {
    private State currentState;
    /**
     * Device uid from the launching intent's "uid" extra; it selects both the device record and
     * the page set.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);
        currentState = State.STATE_WIZARD;
        if (getIntent() != null)
            uid = getIntent().getStringExtra("uid");

        LoggerUtil.initCameraAddLogger(this);
        launch();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoggerUtil.sendReportTask();
    }

    private void launch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A wizard already held under the state's tag is reused instead of building a new page
        // list.
        Fragment fragment = fragmentManager.findFragmentByTag(currentState.id);
        if (fragment == null) {
            List<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(SettingEnvironmentFragment.newFragment(uid));

            SatDevice sd = SatManager.getInstance().getSatDevice(uid);
            // A camera reachable on the LAN is configured directly at its local address
            if (sd != null && sd.isLanAccessible) {
                // The Wi-Fi page picks its commands by "SelectedSSID"; the camera's uid names its maker too
                getSharedPreferences("LatestConfig", Context.MODE_PRIVATE).edit().putString("SelectedSSID", uid).commit();
                // The port is fixed at 80 for the camera's LAN address.
                fragments.add(WifiChangeFragment.newFragment(sd.localIp, 80));
            } else {
                fragments.add(CameraResetFragment.newFragment());
                // Without a record of the camera, every camera network is listed
                fragments.add(sd != null ? CameraListFragment.newFragment(sd.macAddress) : CameraListFragment.newFragment());
                fragments.add(CameraPreviewFragment.newFragment());
                fragments.add(WifiChangeFragment.newFragment());
                fragments.add(CountDownTimerFragment.newFragment());
            }
            fragment = WizardViewPagerFragment.newFragment(fragments);
        }
        boolean stacked = false;
        UiUtils.hideTopBar(this);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, fragment, currentState.id);
        if (stacked) {
            fragmentTransaction.addToBackStack(null);
        }
        // Commits even after the activity state has been saved, without throwing
        // IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Forwards results to the wizard fragment held under the same tag.
        Fragment fragment = fragmentManager.findFragmentByTag(currentState.id);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the current connection is a camera's own access point, leaves it and enables the original
     * router without disabling other networks.
     */
    public void disableCameraNetwork() {
        WifiManager wifiManager;
        String currentWifi = "";
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        currentWifi = wifiManager.getConnectionInfo().getSSID();
        if (currentWifi != null) {
            // getSSID returns the name in double quotes when it decodes as UTF-8; stripping them
            // lets the length checks below match, so a quoted 12-character value becomes 10.
            currentWifi = currentWifi.replace("\"", "");
        }
        int netId = wifiManager.getConnectionInfo().getNetworkId();

        if (currentWifi != null) {
            // Connected to a camera's own access point: leave it and return to the original router
            if ((currentWifi.length() == "Torvotro".length() + 6 && currentWifi.substring(0, "Torvotro".length()).equals("Torvotro")) ||
                    (currentWifi.length() == "G01-".length() + 6 && currentWifi.substring(0, "G01-".length()).equals("G01-")) ||
                    (currentWifi.length() == "G02-".length() + 6 && currentWifi.substring(0, "G02-".length()).equals("G02-"))
                    ) {

                // The camera network is disabled before the router is enabled, so the system does
                // not pick it again.
                wifiManager.disableNetwork(netId);
                wifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, false);
            }
        }
    }

    /**
     * id is the fragment tag that launch and onActivityResult use.
     */
    private enum State {
        STATE_WIZARD("State.Wizard");

        private final String id;

        State(String s) {
            id = s;
        }
    }
}
