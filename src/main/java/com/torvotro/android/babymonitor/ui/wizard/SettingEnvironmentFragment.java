package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.oem.CameraSearchTask;
import com.torvotro.android.babymonitor.util.HttpClientTask;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEnvironmentFragment extends Fragment implements WizardViewPagerFragment.OnButtonClick {
  /**
   * List of all origin IP and Mac address
   */
  private String[] mMacAddress = new String[16];
  private int mMacIndex;
  /** Searches and MAC requests still running; the last one to end sets done. */
  private int mPending;
  private String[] mLocalIp;

  /**
   * Static so that RouterListFragment can reconnect to this network after the camera is
   * configured.
   */
  public static int origRouterNetId;             // The original router's network id

  /** model id list */
  private String[] mOemId = {"G01CC","J02CC","A07CC"};

  public String uid;

  public static SettingEnvironmentFragment newFragment() {
    SettingEnvironmentFragment result = new SettingEnvironmentFragment();
    return result;
  }

  public static SettingEnvironmentFragment newFragment(String deviceId) {

    SettingEnvironmentFragment result = new SettingEnvironmentFragment();
    result.uid = deviceId;
    return result;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LoggerUtil.appendLog("[Info] Current STEP: 0");
    done = false;

    // get current router network ID, will connect back later
    WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    LoggerUtil.appendLog("[Info] Original router SSID: "
            + wifiManager.getConnectionInfo().getSSID());
    // Read before any camera search starts, while the phone is still on the user's router.
    origRouterNetId = wifiManager.getConnectionInfo().getNetworkId();

    if (getActivity() instanceof AddCameraActivity ) {
      mMacIndex = 0;
      mPending = mOemId.length;
      // Get all camera IP through camera task
      for (int i = 0; i < mOemId.length; i++) {
        // One search runs per model id, all in parallel on the thread pool; each waits with a 1000
        // argument.
        CameraSearchTask cameraSearch =
                CameraSearchTask.createCameraSearchTask(mOemId[i],
                        new CameraSearchTask.Callback() {
                          @Override
                          public void getIpDone(String[] ip, String oemId) {
                            getCameraMAC(ip, oemId);
                          }
                        }, 1000);
        cameraSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
  }

  /**
   * Get the MAC address of each camera found in the search.
   * Each different OEM camera will be detected and then get MAC address
   *
   * @param localIp local IP address according to OEM
   * @param oemId current OEM ID
   */
  private void getCameraMAC(String[] localIp, final String oemId) {

    if (localIp != null) {
      // every search's addresses are kept, after those of the searches that reported before it
      String[] found = mLocalIp == null ? new String[0] : mLocalIp;
      mLocalIp = Arrays.copyOf(found, found.length + localIp.length);
      System.arraycopy(localIp, 0, mLocalIp, found.length, localIp.length);
      mPending += localIp.length;
      for (int i = 0; i < localIp.length; i++) {

        String ip = localIp[i];
        // The command is chosen by the oemId that found this IP, but the reply is parsed below by
        // trying every OEM's key.
        String cgiSysinfo = "http://" + ip + CameraCommand.createCameraCommand(oemId).CGI_GET_MAC_ADDRESS;

        HttpClientTask task = new HttpClientTask(localIp[i], 80, new HttpClientTask.Callback() {
          public void onSuccess(JSONObject response) {
            // Try the MAC address key of each OEM camera in turn
            String macAddr = null;
            try {
              // Each OEM's key is tried in order; a JSONException moves on to the next one, and if
              // all three fail nothing is stored.
              macAddr = CameraCommand.createCameraCommand(mOemId[0]).getMacAddress(response);
              mMacAddress[mMacIndex++] = macAddr.toUpperCase(Locale.US).replaceAll(":", "");
            } catch (JSONException e1) {
              try {
                macAddr = CameraCommand.createCameraCommand(mOemId[1]).getMacAddress(response);
                mMacAddress[mMacIndex++] = macAddr.toUpperCase(Locale.US).replaceAll(":", "");
              } catch (JSONException e2) {
                try {
                  macAddr = CameraCommand.createCameraCommand(mOemId[2]).getMacAddress(response);
                  mMacAddress[mMacIndex++] = macAddr.toUpperCase(Locale.US).replaceAll(":", "");
                } catch (JSONException e3) {
                  e3.printStackTrace();
                }
              }
            }
            if (macAddr != null) {
              Log.d("bamboo", "Returned MAC: " + macAddr);
              LoggerUtil.appendLog("[Info] Environment camera search: " + macAddr);
            }
            ended();
          }

          public void onFailed() {
            ended();
          }
        });

        task.execute(cgiSysinfo);
      }
    }

    ended();
  }

  /**
   * Ends one search or MAC request; done is set, and the listener fired, once every search has
   * reported and every MAC request has answered or failed.
   */
  private void ended() {
    if (--mPending > 0) {
      return;
    }
    done = true;
    if (listener != null) {
      listener.onFinish();
      listener = null;
    }
  }

  private static boolean done = false;
  public static onFinishListener listener;

  public interface onFinishListener {
    void onFinish();
  }

  /**
   * A listener added after done was set is called at once, so a late caller does not miss the
   * event.
   */
  public static void addListener(onFinishListener l) {
    listener = l;

    if (done) {
      l.onFinish();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_add_camera_environment, container, false);
    return result;
  }

  @Override
  public void onButtonClick() {

  }

  public String[] getLocalIp() {
    return mLocalIp;
  }

  public String[] getMacAddress() {
    String ret[];
    if (mMacAddress == null) {
      ret = null;
    } else {
      int size = 0;;
      // Counts the non-null slots, then copies the first size entries; this is correct because
      // slots are filled from index 0 upward without gaps.
      for (int i = 0; i < mMacAddress.length; i++) {
        if (mMacAddress[i] != null) {
          size++;
        }
      }

      ret = new String[size];
      for (int i = 0; i < ret.length; i++) {
        ret[i] = mMacAddress[i];
      }
    }

    return ret;
  }
}
