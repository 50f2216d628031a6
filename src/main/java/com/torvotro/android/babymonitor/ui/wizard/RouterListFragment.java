/*
 * Third step of the camera setup wizard, which sends the camera the home Wi-Fi network the user
 * picks. When the parent calls onButtonClick, it reads the camera SSID saved under "LatestConfig"
 * and builds the matching CameraCommand. It then registers the broadcast receiver, starts a Wi-Fi
 * scan and asks the camera to lower its video quality and to report its MAC. Scan results arrive
 * in the receiver, where they are filtered, sorted and shown through a WifiAdapter. A tapped row
 * opens a password dialog, and the SSID, password and security type go to the camera, followed by
 * a switch-to-client-mode command. The phone then rejoins the network recorded by
 * SettingEnvironmentFragment.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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
import com.torvotro.android.babymonitor.util.HttpClientTask;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set wifi
 * This step will list all available routers as a list for users to choose correct wifi.
 */
public class RouterListFragment extends Fragment implements WizardViewPagerFragment.OnButtonClick {

  // string constant
  private static final String TAG = "bamboo";
  public static final String EXTRA_STATE = "com.torvotro.android.babymonitor.STATE";
  /**
   * Substrings looked for in ScanResult.capabilities by getWifiSecurity; WPA also matches inside
   * WPA2, which is why WPA2 is tested first there.
   */
  private static final String WPA = "WPA";
  private static final String WPA2 = "WPA2";
  private static final String CCMP = "CCMP";
  private static final String WEP = "WEP";

  //UI Related
  private WizardViewPagerFragment mParentFragment;
  private ListView list;
  private WifiAdapter mWifiAdapter;

  /**
   * Latest scan list, null until the first scan-results broadcast; the adapter is built on this
   * same list, so clearing it in scanWifi empties the rows shown.
   */
  private List<ScanResult> mScanResults;
  private WifiManager mWifiManager;
  private BroadcastReceiver mWifiReceiver;
  /**
   * True once registerWifiReceiver has run; onPause and onResume use it to pair the unregister and
   * re-register calls.
   */
  private boolean isReceiverRegistered;
  private String mSelectedSSID;
  private String mPassword;
  private int mWifiSecurity;
  /**
   * Camera address and port for the config request, set in onButtonClick to the command's default
   * address and port 80.
   */
  private String mLocalIp;
  private int mLocalPort;

  /**
   * Built from the saved camera SSID in onButtonClick and null before that; every camera request
   * and getWifiSecurity read from it.
   */
  private CameraCommand mCameraCommand;

  public RouterListFragment() {
    // Acts only on scan results; NETWORK_STATE_CHANGED broadcasts also reach it through the filter
    // but fail the action check.
    mWifiReceiver  = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
          mScanResults = mWifiManager.getScanResults();

          int wifiCount = mScanResults.size();

          // clean up 5GHz networks and Torvotro, G01- and G02- camera AP
          for (int i = wifiCount - 1; i >= 0; i--) {
            String ssid = mScanResults.get(i).SSID;
            // Drops 5 GHz networks and the camera access points. An SSID is removed when it is one
            // of the three prefixes followed by exactly six more characters, so a bare prefix or a
            // longer name stays in the list.
            if (is5GHz(mScanResults.get(i).frequency) ||
                    (ssid.length() == "Torvotro".length() + 6 &&
                            ssid.substring(0, "Torvotro".length()).equals("Torvotro")) ||
                    (ssid.length() == "G01-".length() + 6 &&
                            ssid.substring(0, "G01-".length()).equals("G01-")) ||
                    (ssid.length() == "G02-".length() + 6 &&
                            ssid.substring(0, "G02-".length()).equals("G02-"))) {
              mScanResults.remove(i);
            }
          }

          // Strongest first, since level is in dBm: for -40 and -70, compare returns -70 - (-40) =
          // -30, so -40 sorts ahead.
          Collections.sort(mScanResults, new Comparator<ScanResult>() {
            public int compare(ScanResult lhs, ScanResult rhs) {
              return rhs.level - lhs.level;
            }
          });

          // A new adapter is made for each batch of results; the click listener reads
          // mWifiAdapter, so it must point at the adapter now shown.
          list.setAdapter(mWifiAdapter = new WifiAdapter(getActivity(), mScanResults));
        }
      }
    };
  }

  public static RouterListFragment newFragment() {
    RouterListFragment result = new RouterListFragment();
    return result;
  }

  @Override
  public void onAttach(android.app.Activity activity) {
    super.onAttach(activity);
    // The fragment must be a child of WizardViewPagerFragment, or this cast throws; the parent is
    // used to hide and press the wizard's Next button.
    mParentFragment = (WizardViewPagerFragment) getParentFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isReceiverRegistered = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_add_camera_router_list, container, false);
    // mWifiManager is set only here, so scanning and the receiver depend on the view having been
    // created.
    mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

    list = (ListView) result.findViewById(R.id.listView);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into the scan list because this adapter is built without text
        // rows.
        getWifiConfig((ScanResult) mWifiAdapter.getItem(position));
      }
    });

    Button refreshButton = (Button) result.findViewById(R.id.refreshButton);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        scanWifi();
      }
    });

    return result;
  }

  /**
   * This method will prompt for the wifi password when user clicks one of the list
   * items.
   *
   * @param result the scanResult object from the WifiAdapter with assigned position.
   */
  private void getWifiConfig(final ScanResult result) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

    final EditText input = new EditText(getActivity());
    input.setHint(R.string.password);
    input.setHintTextColor(getActivity().getResources().getColor(R.color.macaron_divider_lightgray));

    // Values are stored only when Connect is pressed; Cancel closes the dialog with nothing saved
    // or sent. An empty field is passed on as an empty password.
    alertDialog.setTitle(result.SSID)
            .setView(input)
            .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                mSelectedSSID = result.SSID;
                mPassword = input.getText().toString();
                mWifiSecurity = getWifiSecurity(result.capabilities);
                setWifiConfig();

              }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The receiver is registered in onButtonClick, so the flag keeps onPause from unregistering a
    // receiver that was never registered; it stays set, for onResume to register it again.
    if (isReceiverRegistered) {
      getActivity().unregisterReceiver(mWifiReceiver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isReceiverRegistered) {
      // Restores the receiver that onPause removed, so results from a scan started before a pause
      // can still reach the list.
      registerWifiReceiver();
    }
  }

  public void scanWifi() {
    if (!mWifiManager.isWifiEnabled()) {
      mWifiManager.setWifiEnabled(true);
      showToastMessage(getActivity().getString(R.string.turn_on_wifi_and_scan));
    } else {
      showToastMessage(getActivity().getString(R.string.wifi_searching));
    }
    mWifiManager.startScan();
    // mScanResults and mWifiAdapter both stay null until the first result broadcast, so this one
    // check guards both.
    if ( mScanResults != null) {
      // clear all previous result and reset to list view
      mScanResults.clear();
      mWifiAdapter.notifyDataSetChanged();
    }
  }

  private int getWifiSecurity(final String capabilities) {
    Log.d("Bamboo", "capabilities: " + capabilities);
    // SECURITY_NONE is kept when no keyword matches, as with "[ESS]". For example,
    // "[WPA2-PSK-CCMP][ESS]" gives WPA2 AES and "[WPA-PSK-TKIP][ESS]" gives WPA TKIP; a WPA or
    // WPA2 network without CCMP is taken as TKIP.
    int decidedSecurity = mCameraCommand.SECURITY_NONE;
    if (capabilities.contains(WPA2)) { // Check for WPA2
      if (capabilities.contains(CCMP)) {
        Log.d(TAG, "configWifi : WPA2_AES");
        decidedSecurity = mCameraCommand.SECURITY_WPA2_PSK_AES;
      } else {
        Log.d(TAG, "configWifi : WPA2_TKIP");
        decidedSecurity = mCameraCommand.SECURITY_WPA2_PSK_TKIP;
      }
    } else if (capabilities.contains(WPA)) { // Check for WPA
      if (capabilities.contains(CCMP)) {
        Log.d(TAG, "configWifi : WPA_AES");
        decidedSecurity = mCameraCommand.SECURITY_WPA_PSK_AES;
      } else {
        Log.d(TAG, "configWifi : WPA_TKIP");
        decidedSecurity = mCameraCommand.SECURITY_WPA_PSK_TKIP;
      }
    } else if (capabilities.contains(WEP)) {
      Log.d(TAG, "configWifi : WEP");
      decidedSecurity = mCameraCommand.SECURITY_WEP;
    } else {
      Log.d(TAG, "configWifi : OPEN");
    }

    return decidedSecurity;
  }

  private void setWifiConfig() {
    Log.d("bamboo", "setWifiConfig");
    LoggerUtil.appendLog("[Info] Set camera with URL: " + mLocalIp
            + ":" + mLocalPort + "\n[Info] Set camera with SSID: " + mSelectedSSID
            + "\n[Info] Set camera with password: " + (mPassword.isEmpty() ? "" : "******")
            + "\n[Info] Set camera with security: " + mWifiSecurity);
    // Full request URL: scheme, camera address and port, then the command path that carries the
    // SSID, password and security chosen in the dialog.
    String cgiSetWifi = "http://" + mLocalIp + ":" +  mLocalPort +
            mCameraCommand.setWifiConfig(mSelectedSSID, mPassword, mWifiSecurity);
    // the command carries the password, so only the target is logged
    LoggerUtil.appendLog("[Debug] setWifiConfig: http://" + mLocalIp + ":" + mLocalPort);

    HttpClientTask task = new HttpClientTask(mLocalIp, mLocalPort,
            new HttpClientTask.Callback() {
      public void onSuccess(JSONObject response) {
        LoggerUtil.appendLog("[Info] Set camera successfully, switch to client mode ");
        Log.d(TAG, "Switch camera to client mode");
        // Waits one second on the callback's thread, then sends the client-mode command to the
        // camera's default address on port 80.
        SystemClock.sleep(1000);

        HttpClientTask task = new HttpClientTask(mCameraCommand.CAMERA_DEFAULT_ADDRESS, 80,
                new HttpClientTask.Callback() {
          public void onSuccess(JSONObject response) {
            LoggerUtil.appendLog("[Info] Camera received switching to client mode command successfully");
            setWifiConfigDone();
          }

          public void onFailed() {
            LoggerUtil.appendLog("[Info] Camera received switching to client mode command onFailed");
            setWifiConfigDone();
          }
        });
        task.execute(mCameraCommand.CGI_SET_WLAN_MODE_CLIENT);
      }

      // Every outcome of the two requests ends in setWifiConfigDone, so the phone rejoins its
      // original network whether or not the camera answered.
      public void onFailed() {
        LoggerUtil.appendLog("[Info] Set Wi-Fi configuration without camera response");
        setWifiConfigDone();
      }
    });

    task.execute(cgiSetWifi);

    // Runs right after execute rather than from a callback, so the wizard moves on without waiting
    // for the camera's reply.
    mParentFragment.performNextClick();
  }

  private void setWifiConfigDone() {
    // Leaves the camera's network and re-enables the network id saved by
    // SettingEnvironmentFragment at the wizard's start; true asks the system to disable other
    // networks while joining it.
    mWifiManager.disconnect();
    LoggerUtil.appendLog("[Info] Connecting to original router");
    mWifiManager.enableNetwork(SettingEnvironmentFragment.origRouterNetId, true);
    Log.d(TAG, "Connecting to original router: " + SettingEnvironmentFragment.origRouterNetId);
  }

  private void showToastMessage(final String message) {
    // Callbacks may run after the fragment is detached, when getActivity returns null; the toast
    // and its log entry are then skipped.
    if (getActivity() != null) {
      LoggerUtil.appendLog("[Toast] " + message);
      Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onButtonClick() {
    // The camera SSID, or the empty string if none is saved, picks the matching command set used
    // by every later request.
    SharedPreferences pref = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
    String cameraSSID = pref.getString("SelectedSSID", "");
    mCameraCommand = CameraCommand.createCameraCommand(cameraSSID);

    LoggerUtil.appendLog("[Info] Current STEP: 3");
    // Next is hidden because this step advances the wizard itself once the config is sent.
    mParentFragment.setNextButtonGone();
    // Registered before the scan starts, so the results broadcast is not missed.
    registerWifiReceiver();
    scanWifi();
    // Address and port must be set before setVideoQuality and getMacAddress, which build their
    // URLs from them.
    mLocalIp = mCameraCommand.CAMERA_DEFAULT_ADDRESS;
    mLocalPort = 80;
    setVideoQuality();
    getMacAddress();
  }

  /**
   * Register the wifi receiver for scan results and network state changes.
   */
  private void registerWifiReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    getActivity().registerReceiver(mWifiReceiver, new IntentFilter(intentFilter));
    isReceiverRegistered = true;
  }

  /**
   * Check if a network frequency is in the 5G band.
   * @param freq frequency of the network
   * @return true if the network is 5G, others are false.
   */
  private boolean is5GHz(int freq) {
    // Open bounds in MHz: 5180 is dropped from the list while 2412 is kept, and 4900 and 5900
    // themselves count as not 5 GHz.
    return freq > 4900 && freq < 5900;
  }

  /**
   * This method will set camera video quality to low.
   */
  private void setVideoQuality() {
    // The URL holds only the address and command path, and mLocalPort goes to the task separately.
    // No callback is given, so the reply is ignored.
    String cgiSetVideoQuality = "http://" + mLocalIp + mCameraCommand.CGI_SET_LOW_VIDEO_QUALITY;
    HttpClientTask task = new HttpClientTask(mLocalIp, mLocalPort, null);
    task.execute(cgiSetVideoQuality);
  }

  /**
   * This method will get camera MAC and store it in the latest config.
   */
  private void getMacAddress() {
    String cgiSysinfo = "http://" + mLocalIp + mCameraCommand.CGI_GET_MAC_ADDRESS;
    LoggerUtil.appendLog("[Debug] getMacAddress: " + cgiSysinfo);
    HttpClientTask task = new HttpClientTask(mLocalIp, mLocalPort, new HttpClientTask.Callback() {
      public void onSuccess(JSONObject response) {
        // The reply can arrive after the fragment is detached; isAdded guards the getActivity
        // calls below.
        if (isAdded()) {
          SharedPreferences pref = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          try {
            String cameraSSID = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE)
                    .getString("SelectedSSID", "");
            // The command is rebuilt from the saved SSID, and the MAC is stripped of colons and
            // uppercased, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            String macAddress = CameraCommand.createCameraCommand(cameraSSID)
                    .getMacAddress(response).replace(":", "").toUpperCase(Locale.US);
            editor.putString("MacAddress", macAddress);
            editor.commit();
            // The LED page keeps its choice under "led"; the options read it under the camera's MAC
            SharedPreferences options = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
            options.edit().putInt(macAddress + "led", options.getInt("led", 0)).commit();

            LoggerUtil.appendLog("[Debug] cameraSSID: " + cameraSSID + ", macAddress: " + macAddress);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      // A failed request leaves MacAddress in "LatestConfig" as it was.
      public void onFailed() {
      }
    });
    task.execute(cgiSysinfo);
  }
}
