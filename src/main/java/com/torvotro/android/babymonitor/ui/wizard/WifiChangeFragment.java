/*
 * Lists nearby 2.4 GHz Wi-Fi networks, lets the user pick one and enter its password, then joins
 * the network with id cameraNetId and, once connected, sends the chosen SSID, password and
 * security type to the camera over HTTP. Control starts in onButtonClick, which the parent wizard
 * calls: it picks the command set, registers the broadcast receiver and starts a scan. Scan
 * broadcasts fill the list, and a connected-network broadcast after the user confirms a choice
 * triggers setWifiConfig. currentStep and doneClick gate that broadcast handling, and a 20-second
 * timer reports failure if no connection comes. The camera address and port are static and shared
 * by all instances; newFragment sets them, or onButtonClick fills in defaults.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.util.HttpClientTask;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class WifiChangeFragment extends Fragment implements WizardViewPagerFragment.OnButtonClick {

    public final static String EXTRA_STATE = "com.torvotro.android.babymonitor.STATE";
    /**
     * Network id passed to enableNetwork when the user confirms a network; it is static, so every
     * instance shares it.
     */
    public static int cameraNetId;
    /**
     * Steps of the connection flow: at step1 the next connection sends the configuration, and at
     * step2 it finishes the wizard page.
     */
    private final static int step1 = 1;
    private final static int step2 = 2;
    private final static String TAG = "bamboo";
    private final static String WPA = "WPA";
    private final static String WPA2 = "WPA2";
    private final static String WEP = "WEP";
    private final static String CCMP = "CCMP";
    /**
     * Static, so the values newFragment stores survive until the instance is created; a null
     * address means onButtonClick uses the camera's default address on port 80.
     */
    private static String mLocalIp;
    private static int mLocalPort;
    /**
     * Stays true after onPause unregisters, so onResume knows to register again.
     */
    private boolean isReceiverRegistered;
    private ListView list;
    private WifiAdapter mWifiAdapter;
    private WifiManager mWifiManager;
    private ProgressDialog mProgress;
    private List<ScanResult> mScanResults;
    private CountDownTimer mCountDownTimer;
    private WizardViewPagerFragment mParentFragment;
    private CameraCommand mCameraCommand;
    private int currentStep;
    /**
     * Set only after the user confirms a network; until then connection broadcasts are ignored.
     */
    private boolean doneClick;
    private String mSelectedSSID;
    private String mPassword;
    private int mWifiSecurity;
    /**
     * Handles scan results and network-state changes; only registerWifiReceiver registers it, so
     * nothing arrives before onButtonClick.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                mScanResults = mWifiManager.getScanResults();
                // Walks backwards so that removing an entry does not shift the indexes still to be
                // visited.
                int i, size = mScanResults.size();
                // Drop 5 GHz networks and the cameras' own access points
                for (i = size - 1; i >= 0; i--) {
                    String ssid = mScanResults.get(i).SSID;
                    // Matches SSIDs made of one of three fixed prefixes plus exactly six more
                    // characters; with a four-character prefix, only a ten-character SSID is
                    // dropped.
                    if (is5GHz(mScanResults.get(i).frequency) ||
                            (ssid.length() == "Torvotro".length() + 6 && ssid.substring(0, "Torvotro".length()).equals("Torvotro")) ||
                            (ssid.length() == "G01-".length() + 6 && ssid.substring(0, "G01-".length()).equals("G01-")) ||
                            (ssid.length() == "G02-".length() + 6 && ssid.substring(0, "G02-".length()).equals("G02-"))) {
                        mScanResults.remove(i);
                    }
                }
                // Sorts strongest first: for levels -40 and -70 the comparator gives -70 - (-40) =
                // -30, so the -40 network comes first.
                Collections.sort(mScanResults, new Comparator<ScanResult>() {
                    public int compare(ScanResult lhs, ScanResult rhs) {
                        return rhs.level - lhs.level;
                    }
                });
                // A new adapter is built for each result list; the item click handler and scanWifi
                // both use this field.
                list.setAdapter(mWifiAdapter = new WifiAdapter(getActivity(), mScanResults));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.e(TAG, "NETWORK_STATE_CHANGED_ACTION with " + networkInfo.getDetailedState());
                // Acts only when the network is connected and the user has confirmed a choice, so
                // connections made before that do nothing.
                if (networkInfo == null || !networkInfo.isConnected() || !doneClick)
                    return;
                switch (currentStep) {
                    // First connection after confirmation: stop the failure timer and send the
                    // configuration to the camera.
                    case step1:
                        cancelCountDownTimer();
                        setWifiConfig();
                        break;
                    case step2:
                        cancelCountDownTimer();
                        setWifiConfigDone();
                        // No need to relaunch the app when the camera is configured through its own AP
                        if (!mLocalIp.equals(mCameraCommand.CAMERA_DEFAULT_ADDRESS))
                            relaunchApp();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Clears the shared address so that onButtonClick fills in the camera's default address on
     * port 80.
     */
    public static WifiChangeFragment newFragment() {
        mLocalIp = null;
        WifiChangeFragment fragment = new WifiChangeFragment();
        return fragment;
    }

    /**
     * For a camera already reachable on the LAN; the address and port go into static fields shared
     * by all instances.
     */
    public static WifiChangeFragment newFragment(String localIp, int localPort) {
        mLocalIp = localIp;
        mLocalPort = localPort;
        WifiChangeFragment fragment = new WifiChangeFragment();
        return fragment;
    }

    @Override
    public void onAttach(android.app.Activity context) {
        super.onAttach(context);
        // The parent must be a WizardViewPagerFragment or the cast throws ClassCastException; it
        // is later asked to hide its next button and to move on.
        mParentFragment = (WizardViewPagerFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts at step1, with no confirmed choice and no registered receiver.
        currentStep = step1;
        doneClick = false;
        isReceiverRegistered = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_camera_router_list, container, false);
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        list = (ListView) rootView.findViewById(R.id.listView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the ScanResult entries of the adapter built in the receiver.
                getWifiConfig((ScanResult) mWifiAdapter.getItem(position));
            }
        });
        Button refreshButton = (Button) rootView.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanWifi();
            }
        });
        return rootView;
    }

    /**
     * Shows a password dialog titled with the network's SSID; only the connect button records the
     * choice, and cancel leaves all state unchanged.
     */
    private void getWifiConfig(final ScanResult result) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.password);
        input.setHintTextColor(getActivity().getResources().getColor(R.color.macaron_divider_lightgray));
        alertDialog
                .setTitle(result.SSID)
                .setView(input)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedSSID = result.SSID;
                        mPassword = input.getText().toString();
                        // Security comes from the scan result's capabilities string, not from user
                        // input.
                        mWifiSecurity = getWifiSecurity(result.capabilities);
                        // doneClick is set after the join request is made; the connection
                        // broadcast that reads it arrives later through the receiver.
                        tryToConnect(cameraNetId);
                        doneClick = true;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag stays set, for onResume to register the receiver again.
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(mWifiReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isReceiverRegistered) {
            registerWifiReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCountDownTimer();
    }

    /**
     * Turns Wi-Fi on if needed, starts a scan and empties the shown list, which stays blank until
     * the next scan-results broadcast rebuilds it.
     */
    public void scanWifi() {

        if (mWifiManager.isWifiEnabled() == false) {
            mWifiManager.setWifiEnabled(true);

            // Show toasted message.
            showToastMessage(getActivity().getString(R.string.turn_on_wifi_and_scan));
        } else {
            showToastMessage(getActivity().getString(R.string.wifi_searching));
        }

        mWifiManager.startScan();

        // mScanResults stays null until the first scan broadcast, which sets mWifiAdapter at the
        // same time, so both exist here.
        if (mScanResults != null) {
            mScanResults.clear();
            mWifiAdapter.notifyDataSetChanged();
        }
    }

    private void startTimer(long timeoutInMs) {
        Log.d(TAG, "Start a " + timeoutInMs / 1000 + "-second timer to check Wifi connection");
        // The interval equals the whole timeout, so onFinish fires once after timeoutInMs;
        // cancelCountDownTimer stops it if a connection arrives first.
        mCountDownTimer = new CountDownTimer(timeoutInMs, timeoutInMs) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.v(TAG, "onFinish: can not connect to the router");
                dismissProgressDialog();
                // The timer can outlive the fragment's attachment, so the alert is shown only
                // while an activity is present.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.cannot_connect_to_camera)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }.start();
    }

    /**
     * Drops the current connection and asks to join networkId, with every other configured network
     * disabled.
     */
    private void tryToConnect(int networkId) {
        Log.d(TAG, "tryToConnect = " + networkId);
        mWifiManager.disconnect();
        if (mWifiManager.enableNetwork(networkId, true)) {
            // If the request is accepted, a 20000 ms (20-second) timer starts. Any earlier
            // progress dialog is closed before the new cancellable one opens, so mProgress holds
            // only one.
            startTimer(20000);
            dismissProgressDialog();
            mProgress = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.connecting), true, true);
        } else {
            showToastMessage(getActivity().getString(R.string.fail_to_connect));
        }
    }

    /**
     * Maps a capabilities string to a security constant of the camera command set; onButtonClick
     * must already have set mCameraCommand.
     */
    private int getWifiSecurity(String capabilities) {
        Log.d("Bamboo", "capabilities: " + capabilities);
        int wifiSecurity = mCameraCommand.SECURITY_NONE;
        // WPA2 is tested before WPA because any string containing WPA2 also contains WPA. For
        // example, "[WPA2-PSK-CCMP][ESS]" gives WPA2 AES, "[WPA-PSK-TKIP][ESS]" gives WPA TKIP and
        // "[ESS]" keeps SECURITY_NONE.
        if (capabilities.contains(WPA2)) {
            if (capabilities.contains(CCMP)) {
                Log.d(TAG, "configWifi : WPA2_AES");
                wifiSecurity = mCameraCommand.SECURITY_WPA2_PSK_AES;
            } else {
                Log.d(TAG, "configWifi : WPA2_TKIP");
                wifiSecurity = mCameraCommand.SECURITY_WPA2_PSK_TKIP;
            }
        } else if (capabilities.contains(WPA)) {
            if (capabilities.contains(CCMP)) {
                Log.d(TAG, "configWifi : WPA_AES");
                wifiSecurity = mCameraCommand.SECURITY_WPA_PSK_AES;
            } else {
                Log.d(TAG, "configWifi : WPA_TKIP");
                wifiSecurity = mCameraCommand.SECURITY_WPA_PSK_TKIP;
            }
        } else if (capabilities.contains(WEP)) {
            Log.d(TAG, "configWifi : WEP");
            wifiSecurity = mCameraCommand.SECURITY_WEP;
        } else {
            Log.d(TAG, "configWifi : OPEN");
        }
        return wifiSecurity;
    }

    private void setWifiConfig() {
        Log.d(TAG, "setWifiConfig");
        // The password itself is not logged, only whether it is empty.
        LoggerUtil.appendLog("[Info] Set camera with URL: " + mLocalIp + ":" + mLocalPort
                + "\n[Info] Set camera with SSID: " + mSelectedSSID
                + "\n[Info] Set camera with password: " + (mPassword == null || mPassword.isEmpty() ? "<empty>" : "<hidden>")
                + "\n[Info] Set camera with security: " + mWifiSecurity);
        String cgiCommand = "http://" + mLocalIp + ":" + mLocalPort + mCameraCommand.setWifiConfig(mSelectedSSID, mPassword, mWifiSecurity);
        new HttpClientTask(mLocalIp, mLocalPort, new HttpClientTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Reached through the camera's own access point: after a one-second pause, tell
                // the camera to switch to client mode, then rejoin the original router whatever
                // the reply.
                if (mLocalIp.equals(mCameraCommand.CAMERA_DEFAULT_ADDRESS)) {
                    LoggerUtil.appendLog("[Info] Set camera successfully, switch to client mode ");
                    Log.d(TAG, "Switch camera to client mode");
                    SystemClock.sleep(1000);
                    new HttpClientTask(mCameraCommand.CAMERA_DEFAULT_ADDRESS, 80, new HttpClientTask.Callback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            LoggerUtil.appendLog("[Info] Camera received switching to client mode command successfully");
                            // prevent auto connect to camera AP
                            mWifiManager.disconnect();
                            cancelCountDownTimer();
                            LoggerUtil.appendLog("[Info] Connecting to original router");
                            // Rejoins the router that SettingEnvironmentFragment recorded, with
                            // other networks disabled.
                            mWifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, true);
                            Log.d(TAG, "Connecting to original router: " + SettingEnvironmentFragment.origRouterNetId);
                        }

                        @Override
                        public void onFailed() {
                            LoggerUtil.appendLog("[Info] Camera received switching to client mode command onFailed");
                            // prevent auto connect to camera AP
                            mWifiManager.disconnect();
                            cancelCountDownTimer();
                            LoggerUtil.appendLog("[Info] Connecting to original router");
                            mWifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, true);
                            Log.d(TAG, "Connecting to original router: " + SettingEnvironmentFragment.origRouterNetId);
                        }
                    }).execute(mCameraCommand.CGI_SET_WLAN_MODE_CLIENT);
                } else {
                    relaunchApp();
                }
            }

            @Override
            public void onFailed() {
                // With no reply the same recovery runs: drop the connection, stop the timer and
                // rejoin the original router.
                LoggerUtil.appendLog("[Info] Set Wi-Fi configuration without camera response");
                // prevent auto connect to camera AP
                mWifiManager.disconnect();
                cancelCountDownTimer();
                LoggerUtil.appendLog("[Info] Connecting to original router");
                mWifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, true);
                Log.d(TAG, "Connecting to original router: " + SettingEnvironmentFragment.origRouterNetId);
            }
        }).execute(cgiCommand);
        // setWifiConfigDone runs right after execute is called, so currentStep ends back at step1
        // and the wizard advances.
        currentStep = step2;
        setWifiConfigDone();
    }

    /**
     * Closes the progress dialog and clears the step and the confirmation, so later connection
     * broadcasts are ignored until the user confirms again; then it moves the parent wizard to its
     * next page.
     */
    private void setWifiConfigDone() {
        Log.d(TAG, "setWifiConfigDone");
        dismissProgressDialog();
        currentStep = step1;
        doneClick = false;
        mParentFragment.performNextClick();
    }

    /**
     * Starts MainActivity as a fresh task, clearing the existing task including this wizard; does
     * nothing once the fragment is detached.
     */
    private void relaunchApp() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Logs each toast it shows; once the fragment is detached, nothing is shown or logged.
     */
    private void showToastMessage(String message) {
        if (getActivity() != null) {
            LoggerUtil.appendLog("[Toast] " + message);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void dismissProgressDialog() {
        // The field is nulled, so a repeated call does nothing.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void cancelCountDownTimer() {
        // The field is nulled, so a repeated call, such as the one from onDestroy, does nothing.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Entry point called by the parent wizard. It must run before any scan result arrives or any
     * security mapping happens, since it sets mCameraCommand and registers the receiver.
     */
    @Override
    public void onButtonClick() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
        // Falls back to an empty string when no SSID was stored; this value picks the command set.
        String cameraSSID = sharedPreferences.getString("SelectedSSID", "");
        mCameraCommand = CameraCommand.createCameraCommand(cameraSSID);
        LoggerUtil.appendLog("[Info] Current STEP: 3");
        // The next button is hidden, so this page advances only through setWifiConfigDone.
        mParentFragment.setNextButtonGone();
        registerWifiReceiver();
        scanWifi();
        if (mLocalIp == null) {
            // Through the camera's own AP, talk to it at its default address
            mLocalIp = mCameraCommand.CAMERA_DEFAULT_ADDRESS;
            mLocalPort = 80;
        }
    }

    /**
     * Listens for scan results and network-state changes, and sets the flag that makes onResume
     * register again.
     */
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mWifiReceiver, new IntentFilter(intentFilter));
        isReceiverRegistered = true;
    }

    /**
     * Counts 4901 to 5899 MHz as 5 GHz: 5180 is dropped and 2437 is kept.
     */
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
