/*
 * Runs the add-camera flow in one fragment holder, switching between a seven-page wizard and a
 * manual entry screen according to currentState. The wizard's bind page calls back to switch to
 * the manual state. launch then replaces the holder and pushes the manual screen onto the back
 * stack, so Back pops to the wizard. QR scans started from the bind page return through
 * onActivityResult, which splits the scanned text into a MAC and an activation code for
 * CameraBindUtil. A Back key press also leaves a camera hotspot and re-enables the router network
 * remembered by SettingEnvironmentFragment.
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
import android.view.KeyEvent;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.CameraBindUtil;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.syvavio.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddCameraActivity extends FragmentActivity {
    /**
     * Each state's id doubles as the fragment transaction tag.
     */
    private enum State {
        STATE_WIZARD("State.Wizard"),
        STATE_MANUAL_ADD_CAMERA("State.ManualAddCamera");

        private final String id;
        State(String id) {
            this.id = id;
        }
    }
    private State currentState;

    /**
     * The bind page holds this callback only weakly; this field keeps it reachable for the
     * activity's lifetime.
     */
    private CameraBindFragment.Callback addCameraCallback = new CameraBindFragment.Callback() {
        @Override
        public void onManualInputButtonClick() {
            currentState = State.STATE_MANUAL_ADD_CAMERA;
            launch();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);

        currentState = State.STATE_WIZARD;

        // Initialised before launch so wizard pages can append to the log from the first step.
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
        // The log gathered during the flow is sent when the activity is destroyed.
        LoggerUtil.sendReportTask();
    }

    @Override
    public void onBackPressed() {
        boolean handled = back();
        if (!handled) {
            super.onBackPressed();
        }
    }

    private void launch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(currentState.id);
        // Only the manual screen gets a back stack entry; the wizard replaces the holder without
        // one, so Back on the wizard falls through to the default handling.
        boolean stacked = true;

        switch (currentState) {
            case STATE_MANUAL_ADD_CAMERA:
                fragment = ManualAddCameraFragment.newFragment();
                UiUtils.showTopBar(this);
                setTitle(R.string.add_camera);
                break;
            case STATE_WIZARD:
                List<android.support.v4.app.Fragment> wizardFragments = new ArrayList<>();
                wizardFragments.add(SettingEnvironmentFragment.newFragment());
                wizardFragments.add(CameraListFragment.newFragment());
                wizardFragments.add(CameraPreviewFragment.newFragment());
                wizardFragments.add(LedSwitchFragment.newFragment());
                wizardFragments.add(RouterListFragment.newFragment());
                wizardFragments.add(CountDownTimerFragment.newFragment());
                wizardFragments.add(CameraBindFragment.newFragment(addCameraCallback));

                fragment = WizardViewPagerFragment.newFragment(wizardFragments);
                stacked = false;

                UiUtils.hideTopBar(this);
                break;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, fragment, currentState.id);
        if (stacked) fragmentTransaction.addToBackStack(null);
        // Allowing state loss lets the switch happen even after the activity's state was saved,
        // though the transaction is then not restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only resets the state and hides the top bar; it returns false in every case, so
     * onBackPressed still runs the default handling, which pops the manual screen off the back
     * stack.
     */
    private boolean back() {
        boolean handled = false;

        switch (currentState) {
            case STATE_MANUAL_ADD_CAMERA:
                currentState = State.STATE_WIZARD;
                UiUtils.hideTopBar(this);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CameraBindFragment.SCAN_REQUEST: {
                if (resultCode == RESULT_OK) {
                    final String scanResult = data.getStringExtra("SCAN_RESULT");

                    LoggerUtil.appendLog("[Info] Binding camera via QR CODE...\n" +
                        "[Info] Scanned QR code:\n" +
                        "=============================================\n" + scanResult + "\n" +
                        "=============================================");

                    // Expected text is MAC and activation code joined by a colon, e.g.
                    // "ab12cd:9999" gives mac "AB12CD" and code "9999"; parts after the second are
                    // ignored.
                    String[] inputs = scanResult.split(":");
                    if (inputs.length >= 2) {
                        String mac = inputs[0].toUpperCase(Locale.US);
                        String activateCode = inputs[1];
                        CameraBindUtil.apply(this, false, mac, activateCode);
                    }
                    else {
                        // When the colon split gives fewer than two parts, the other separator is
                        // tried; if that also fails, an invalid-input toast is shown and nothing
                        // is bound.
                        inputs = scanResult.split("\uff1a");
                        if (inputs.length >= 2) {
                            String mac = inputs[0].toUpperCase(Locale.US);
                            String activateCode = inputs[1];
                            CameraBindUtil.apply(this, false, mac, activateCode);
                        }
                        else Toast.makeText(this, R.string.invalid_inputs, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable camera's network when the back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            disableCameraNetwork();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void disableCameraNetwork() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // The platform reports UTF-8 SSIDs wrapped in double quotes, so the quotes are stripped
        // before the prefix and length checks.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        ssid = (ssid != null) ? ssid.replace("\"", "") : "";
        int netId = wifiManager.getConnectionInfo().getNetworkId();

        // Matches a camera hotspot: "Torvotro", "G01-" or "G02-" followed by exactly six more
        // characters, for example "G01-A1B2C3" of length 10.
        if (
                ssid != null &&
                ((ssid.length() == "Torvotro".length() + 6 &&
                ssid.substring(0, "Torvotro".length()).equals("Torvotro"))
                || (ssid.length() == "G01-".length() + 6 &&
                ssid.substring(0, "G01-".length()).equals("G01-"))
                || (ssid.length() == "G02-".length() + 6 &&
                ssid.substring(0, "G02-".length()).equals("G02-")))
                ) {

            wifiManager.disableNetwork(netId);
            // Passing false leaves other networks enabled while letting the device reconnect to
            // the router it used before the wizard.
            wifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, false);

        }
    }
}
