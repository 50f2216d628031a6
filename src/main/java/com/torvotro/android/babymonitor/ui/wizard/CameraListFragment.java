/*
 * Lists camera Wi-Fi networks and unbound camera MACs for the first wizard step, and joins the
 * camera network the user picks. onButtonClick registers the scan receiver and starts a scan.
 * doneSearch fills the list only once both flags are set: doneWifi, set by a scan broadcast, and
 * doneMac, set by the MAC-discovery listener (already true outside AddCameraActivity). Tapping a
 * ScanResult builds an open WifiConfiguration, reuses or adds its network id, enables it, and
 * waits for a network-state broadcast; once connected to a camera-prefixed SSID after a click, the
 * parent pager moves on. Tapping a String entry asks the parent to bind instead.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Display the available camera list
 */
public class CameraListFragment extends Fragment implements WizardViewPagerFragment.OnButtonClick {
    public final static String EXTRA_SSID = "com.torvotro.ipcamsetting.SSID";
    public final static String EXTRA_PASSWORD = "com.jgynoii.ipcamsetting.PASSWORD";
    public final static String EXTRA_STATE = "com.torvotro.android.babymonitor.STATE";
    private static final String TAG = "CameraListFragment";
    /**
     * Static, so it is shared by every instance; the most recent newFragment call decides the
     * filter used by doneSearch.
     */
    private static String mSelectedMacAddress;
    /**
     * Static, and also copied into WifiChangeFragment.cameraNetId, so the next wizard page sees
     * the same id.
     */
    private static int cameraNetId;
    private String mConnectedSSID;
    private List<ScanResult> mScanResults;
    private WifiAdapter mWifiAdapter;
    private ListView list;
    private WifiManager mWifiManager;
    private WifiConfiguration mWifiConfig;
    private List<WifiConfiguration> configuredNetworks;
    /**
     * Set by connectToCamera and cleared by the state receiver, so a connection broadcast advances
     * the wizard only once per user pick.
     */
    private boolean doneClick;
    private boolean connectDone;
    /**
     * doneMac and doneWifi are completion flags; doneSearch runs only when both are true,
     * whichever of the two events comes last.
     */
    private boolean doneMac;
    private boolean doneWifi;
    /**
     * Record which receivers were registered, so onPause and onResume only touch those.
     */
    private boolean isScanResultReceiverRegistered;
    private boolean isStateChangeReceiverRegistered;
    private WizardViewPagerFragment mParentFragment;
    private ProgressDialog mProgress;

    /**
     * A null MAC turns off the suffix filter, so any SSID with a camera prefix and length of at
     * least 10 is kept.
     */
    public static CameraListFragment newFragment() {
        mSelectedMacAddress = null;
        CameraListFragment f = new CameraListFragment();
        return f;
    }

    /**
     * The MAC is used in doneSearch as a filter: only SSIDs ending with macAddress.substring(6)
     * are kept, so the string must be at least 6 characters long.
     */
    public static CameraListFragment newFragment(String macAddress) {
        mSelectedMacAddress = macAddress;
        CameraListFragment f = new CameraListFragment();
        return f;
    }

    /**
     * Reads the current SSID and, if it is null, reads it once more after 3 s. Returns true for
     * the three camera prefixes, e.g. "\"G01-AB12CD\"" becomes G01-AB12CD, which returns true.
     */
    private boolean checkConnectedSSID() {
        mConnectedSSID = mWifiManager.getConnectionInfo().getSSID();
        if (mConnectedSSID == null) {
            try {
                // Blocks the calling thread for the full 3 s before the second read.
                Thread.sleep(3000L);
            } catch (InterruptedException interruptedException) {
            }
            mConnectedSSID = mWifiManager.getConnectionInfo().getSSID();
        }

        // Strips the quotes that getSSID puts around UTF-8 names before the prefix test; a null
        // SSID reads as an empty one.
        mConnectedSSID = (mConnectedSSID != null) ? mConnectedSSID.replace("\"", "") : "";
        LoggerUtil.appendLog("[Debug] connected ssid = " + mConnectedSSID);
        Log.e("bamboo", "connected ssid = " + mConnectedSSID);
        return (mConnectedSSID.startsWith("Torvotro")
                || mConnectedSSID.startsWith("G01-")
                || mConnectedSSID.startsWith("G02-"));
    }

    @Override
    public void onAttach(android.app.Activity c) {
        super.onAttach(c);
        // The parent must be a WizardViewPagerFragment, or this cast throws; the pager, next and
        // bind actions all go through it.
        mParentFragment = (WizardViewPagerFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneClick = false;
        connectDone = false;
        doneWifi = false;
        isScanResultReceiverRegistered = false;
        isStateChangeReceiverRegistered = false;

        // Only AddCameraActivity waits for MAC discovery; other hosts start with doneMac true, so
        // the first scan result alone triggers doneSearch.
        if (getActivity() instanceof AddCameraActivity) {
            doneMac = false;
            SettingEnvironmentFragment.addListener(listener);
        } else {
            doneMac = true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps the connecting dialog from staying on screen after the fragment leaves its
        // activity.
        dismissProgressDialog();
    }

    /**
     * Completes the MAC half of the doneMac/doneWifi pair; if the scan already arrived, the list
     * is built right here.
     */
    private SettingEnvironmentFragment.onFinishListener listener = new SettingEnvironmentFragment.onFinishListener() {
        @Override
        public void onFinish() {
            doneMac = true;
            if (doneMac && doneWifi) {
                doneSearch();
            }
        }
    };

    /**
     * Builds the list from two sources: the MACs found by pager page 0, minus those already held
     * by SatManager, and the scan results, filtered in place. Page 0 must be a
     * SettingEnvironmentFragment, and onCreateView must have run so that list and mWifiManager
     * exist.
     */
    private void doneSearch() {
        mScanResults = mWifiManager.getScanResults();
        String[] macAddress = (((SettingEnvironmentFragment) mParentFragment.getPagerAdapter().getItem(0))).getMacAddress();
        if (macAddress != null) {
            // MACs already present in SatManager are removed, so bound cameras are not offered.
            List<String> macAddressList = new ArrayList<>(Arrays.asList(macAddress));
            SatManager satManager = SatManager.getInstance();
            for (String uid : satManager.getAllUids()) {
                SatDevice device = satManager.getSatDevice(uid);
                Log.d("bamboo", "device MAC: " + device.macAddress);
                for (String mac : macAddress) {
                    Log.d("bamboo", "find MAC: " + mac);
                    if (mac.equals(device.macAddress)) {
                        Log.d("bamboo", "find MAC binded: " + mac);
                        // remove deletes one matching entry; with macAddress {A, B, C} and B
                        // bound, the array becomes {A, C}.
                        macAddressList.remove(mac);
                    }
                }
            }
            macAddress = macAddressList.toArray(new String[macAddressList.size()]);
        }

        // filter, only show available camera SSID
        for (int i = mScanResults.size() - 1; i >= 0; i--) {
            // Example: with MAC 001122AB12CD, "G01-AB12CD" is kept (10 characters, right prefix,
            // ends with AB12CD), while "G01-XY" is dropped for being shorter than 10.
            String scanSSID = mScanResults.get(i).SSID;

            // Keeps an SSID only if it has at least 10 characters ("G01-" plus 6), starts with a
            // camera prefix and, when a MAC is set, ends with that MAC from index 6 on.
            // Iterating backwards keeps the indices valid while removing.
            if ((scanSSID.length() < "G01-".length() + 6)
                    || (!scanSSID.startsWith("Torvotro") && !scanSSID.startsWith("G01-") && !scanSSID.startsWith("G02-"))
                    || (mSelectedMacAddress != null && !scanSSID.endsWith(mSelectedMacAddress.substring(6)))) {
                mScanResults.remove(i);
            }
        }

        // The adapter receives both the filtered scans and the remaining MACs; item clicks tell
        // the two apart by type.
        list.setAdapter(mWifiAdapter =
                new WifiAdapter(getActivity(), mScanResults, macAddress));

        // cache the already configured networks
        configuredNetworks = mWifiManager.getConfiguredNetworks();

        // The "no camera found" toast only appears when the scan list and the unbound MACs are
        // both empty.
        int foundCameras = macAddress == null ? mScanResults.size() : (mScanResults.size() + macAddress.length);

        if (!connectDone && foundCameras == 0
                && getActivity() != null)
            showToastMessage(getString(R.string.no_camera_found));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_camera_camera_list,
                container, false);

        // get resources
        mWifiManager = (WifiManager) getActivity()
                .getSystemService(Context.WIFI_SERVICE);
        list = (ListView) rootView.findViewById(R.id.listView);

        // registration
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> paren, View view, int position, long id) {

                // Adapter items are either String MACs or ScanResult networks.
                Object selected = mWifiAdapter.getItem(position);
                if (selected instanceof String) {
                    LoggerUtil.appendLog("[Info] " + selected.toString() + " is selected");
                    mParentFragment.performBindClick();
                } else if (selected instanceof ScanResult) {
                    ScanResult scanResult = (ScanResult) selected;
                    connectToCamera(scanResult);
                }
            }
        });

        Button refreshButton = (Button) rootView.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results reach the list only if onButtonClick has already registered the scan
                // receiver.
                scanWifi();
            }
        });

        return rootView;
    }

    /**
     * Order matters: the config is built before its id is looked up, and doneClick is set last.
     * Only a connection broadcast after the click advances the wizard.
     */
    private void connectToCamera(ScanResult result) {
        // The Wifi SSID user selected
        String selectedSSID = result.SSID;
        LoggerUtil.appendLog("[Info] " + selectedSSID + " is selected");
        mWifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes; the same quoted form is compared with the
        // stored configs in getNetworkId.
        mWifiConfig.SSID = "\"" + selectedSSID + "\"";
        // The network is always set up as open (no key management).
        configWifi(result.capabilities);

        cameraNetId = getNetworkId();
        WifiChangeFragment.cameraNetId = cameraNetId;

        // remember the selected ssid
        SharedPreferences prefs = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SelectedSSID", selectedSSID);
        editor.commit();

        tryToConnect(cameraNetId);
        doneClick = true;

    }


    @Override
    public void onPause() {
        super.onPause();
        // The registration flags prevent unregisterReceiver being called on a receiver that is not
        // registered, which would throw; they stay set, for onResume to register them again.
        if (isScanResultReceiverRegistered) {
            // Receivers are registered on the activity, so they are removed from the activity too.
            getActivity().unregisterReceiver(mScanResultReceiver);
        }
        if (isStateChangeReceiverRegistered) {
            getActivity().unregisterReceiver(mStateChangeReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isScanResultReceiverRegistered) {
            // Registers again only the receivers that were active before the pause.
            registerScanResultReceiver();
        }
        if (isStateChangeReceiverRegistered) {
            registerStateChangeReceiver();
        }
    }

    /**
     * Turns Wi-Fi on if it is off and starts a new scan. Old entries are cleared right away, so
     * the list stays empty until the next scan broadcast rebuilds it. mWifiAdapter is set together
     * with mScanResults in doneSearch, so it is non-null here.
     */
    public void scanWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            showToastMessage(getActivity().getString(R.string.turn_on_wifi_and_scan));
        } else {
            showToastMessage(getActivity().getString(R.string.camera_searching));
        }
        mWifiManager.startScan();
        if (mScanResults != null) {
            mScanResults.clear();
            mWifiAdapter.notifyDataSetChanged();
        }
    }

    // get the network id of the selected SSID
    private int getNetworkId() {
        // -1 means "not found"; addNetwork also returns -1 on failure, and then enableNetwork
        // fails and the fail toast shows.
        int networkId = -1;
        // check is selected SSID is configured
        if (configuredNetworks != null) {
            for (WifiConfiguration w : configuredNetworks) {
                if (mWifiConfig.SSID.equals(w.SSID)) {
                    LoggerUtil.appendLog("[Debug] Selected SSID is already configured");
                    Log.d(TAG, "Selected SSID is already configured");
                    networkId = w.networkId;
                    break;
                }
            }
        }

        // add new Wifi configuration is SSID doesn't exist
        if (networkId == -1) {
            LoggerUtil.appendLog("[Debug] Add a new Wifi configuration");
            Log.d(TAG, "Add a new Wifi configuration");
            networkId = mWifiManager.addNetwork(mWifiConfig);
        }

        return networkId;
    }

    // start connecting to the Camera
    private void tryToConnect(int wifiId) {
        // Disconnects first, then enableNetwork with true disables the other networks, so the
        // device switches to the camera.
        mWifiManager.disconnect();
        if (mWifiManager.enableNetwork(wifiId, true)) {
            // The state receiver is registered only after a successful enable, so it never reacts
            // before a connection attempt.
            registerStateChangeReceiver();
            // Dismisses any earlier dialog first, so at most one connecting dialog exists; the new
            // one can be cancelled.
            dismissProgressDialog();
            if (getActivity() != null)
                mProgress = ProgressDialog.show(
                        getActivity(), "",
                        getActivity().getString(R.string.connecting), true, true);

        } else {
            LoggerUtil.appendLog("[Debug] tryToConnect fail");
            showToastMessage(getActivity().getString(R.string.fail_to_connect));
        }
    }

    // clear the preset network configuration
    private void configWifi(String capabilities) {
        // Clears every allowed set, then allows only KeyMgmt.NONE, which makes an open network.
        mWifiConfig.allowedAuthAlgorithms.clear();
        mWifiConfig.allowedGroupCiphers.clear();
        mWifiConfig.allowedKeyManagement.clear();
        mWifiConfig.allowedPairwiseCiphers.clear();
        mWifiConfig.allowedProtocols.clear();
        mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    // 广播：wifi 扫描结果监听
    private BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Each later scan broadcast also reruns doneSearch, which rebuilds the list.
            doneWifi = true;
            if (doneMac && doneWifi) {
                doneSearch();
            }

        }
    };

    private BroadcastReceiver mStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            LoggerUtil.appendLog("[Debug] mStateChangeReceiver state = "
                    + (netInfo != null ? netInfo.getState() : null));
            if (netInfo != null && netInfo.isConnected()) {
                // Requires both a camera SSID and a pending click, so joining another network, or
                // a repeated broadcast, does not advance the wizard.
                if (checkConnectedSSID() && doneClick) {
                    doneClick = false;
                    connectDone = false;
                    LoggerUtil.appendLog("[Debug] dismissProgressDialog");
                    dismissProgressDialog();
                    mParentFragment.performNextClick();
                }
            }
        }
    };

    /**
     * Shows nothing when detached, so callbacks that arrive late can call this.
     */
    private void showToastMessage(String message) {
        if (getActivity() != null) {
            LoggerUtil.appendLog("[Toast] " + message);
            Toast.makeText(getActivity(),
                    message, Toast.LENGTH_LONG).show();
        }
    }

    //progress
    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Starts step 1: hides Next, then registers the scan receiver before starting the scan, so the
     * results broadcast is not missed.
     */
    public void onButtonClick() {
        LoggerUtil.appendLog("[Info] Current STEP: 1");
        mParentFragment.setNextButtonGone();
        registerScanResultReceiver();
        scanWifi();
    }

    private void registerScanResultReceiver() {
        Context context = getActivity();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // A detached fragment registers nothing, and its flag stays false.
            context.registerReceiver(mScanResultReceiver, new IntentFilter(intentFilter));
            isScanResultReceiverRegistered = true;
        }
    }

    private void registerStateChangeReceiver() {
        Context context = getActivity();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(mStateChangeReceiver, new IntentFilter(intentFilter));
            isStateChangeReceiverRegistered = true;
        }

    }
}
