/*
 * Runs the wizard's timed step that waits for the phone to reach the camera's Wi-Fi. A press of
 * the wizard button hides the navigation buttons and starts a 30-second countdown shown in the
 * text view. Once under 15 seconds remain, the fragment starts a camera LAN search. On a later
 * tick under 12 seconds, it requests an activation code for the stored MAC address, and the reply
 * lands asynchronously in a field. When the countdown ends, the camera is bound with that code if
 * one arrived and the wizard advances; outside the add-camera activity the app is relaunched
 * instead.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraSearchTask;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.util.CameraBindUtil;
import com.torvotro.android.babymonitor.util.HttpConnectionTask;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CountDownTimerFragment extends Fragment
        implements CameraSearchTask.Callback,
        WizardViewPagerFragment.OnButtonClick {

    /**
     * The timer fills both fields: the MAC comes from the stored config once under 12 seconds
     * remain, and the code is set only when the server replies with status 0.
     */
    private String mMacAddress = null;
    private String mActivateCode = null;

    /**
     * One-shot guards so later ticks do not start another search or code request; nothing here
     * resets them, so a second timer on the same instance skips both.
     */
    private boolean mIsCameraSearching = false;
    private boolean mIsBinding = false;

    private CountDownTimer mCountDownTimer;

    private WizardViewPagerFragment mParentFragment;
    private TextView mTimerTextView;

    public static CountDownTimerFragment newFragment() {

        CountDownTimerFragment fragment = new CountDownTimerFragment();
        return fragment;
    }

    @Override
    public void onAttach(android.app.Activity context) {

        super.onAttach(context);

        // Assumes this fragment is a child of a WizardViewPagerFragment, since the cast fails
        // otherwise; onButtonClick and onFinish both rely on this reference.
        mParentFragment = (WizardViewPagerFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_camera_timer, container, false);

        mTimerTextView = (TextView) rootView.findViewById(R.id.timerTextView);
        // Placeholder until the first tick replaces it.
        mTimerTextView.setText("30");

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops further onTick and onFinish callbacks, which would otherwise bind, advance or
        // relaunch after the fragment is gone.
        cancelTimer();
    }

    /**
     * Start a timer to check if the phone connects to the right Wi-Fi AP.
     */

    public void startTimer(long timeoutInMs) {

        Log.d("bamboo","Start a " + timeoutInMs/1000 + "-second timer to check Wifi connection");

        // Ticks every 1000 ms and shows whole seconds left minus one, e.g. with 14,500 ms left the
        // text is 14 - 1 = 13.
        mCountDownTimer = new CountDownTimer(timeoutInMs, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Update the UI text
                if (mTimerTextView != null)
                    mTimerTextView.setText(Integer.toString((int)(millisUntilFinished/1000) - 1));

                // If there are 15 seconds left, start the camera search (if not yet)
                if ((millisUntilFinished < 15000) && (mIsCameraSearching == false)) {

                    // If the activity is gone the flag stays false, and because this branch is
                    // tested first, the code request below cannot start until a search has begun.
                    if (getActivity() != null) {

                        // Search for the camera every second
                        SharedPreferences sharedPreferences =
                                getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);

                        String cameraSSID = sharedPreferences.getString("SelectedSSID", "");

                        CameraSearchTask cameraSearch
                                = CameraSearchTask.createCameraSearchTask(
                                        cameraSSID,
                                        CountDownTimerFragment.this,
                                        1000);
                        cameraSearch.execute();

                        // Update flag only once
                        mIsCameraSearching = true;
                    }

                // Once there are 12 seconds left, try to get an activation code for this camera
                // (if not yet)
                } else if ((millisUntilFinished < 12000) && (mIsBinding == false)) {

                    // Reached only on ticks after the search has started, since the branch above
                    // wins while its flag is false.
                    if (getActivity() != null) {

                        UserPreferences userPreferences = UserPreferences.getDefault();

                        String username = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
                        String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

                        SharedPreferences sharedPreferences = getActivity()
                                .getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
                        // Kept in a field so onFinish binds the same MAC the code was requested
                        // for.
                        mMacAddress = sharedPreferences.getString("MacAddress", "");

                        // Credentials and MAC are URL-encoded so characters such as & or = cannot
                        // split the query string.
                        String command = "https://api.babymonitor.example/AccountService/camera/code.php?name="
                                + Uri.encode(username) + "&pass=" + Uri.encode(password) + "&mac=" + Uri.encode(mMacAddress);

                        // Create an async HTTP request task with callback functions depending on
                        // the result
                        new HttpConnectionTask(new HttpConnectionTask.Callback() {
                            @Override
                            public void onSuccess(JSONObject result) {

                                try {
                                    int status = result.getInt("status");
                                    // Any other status leaves mActivateCode null, so onFinish
                                    // skips binding but still advances.
                                    if (status == 0) {

                                        mActivateCode = result.getString("data");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A failed request leaves the code null; the step still advances when
                            // the timer ends.
                            @Override
                            public void onFailed() {}
                        }).execute(command);

                        // Update flag only once
                        mIsBinding = true;
                    }
                }
            }

            // When the timer is finished
            @Override
            public void onFinish() {

                // Clears the field so a later cancelTimer, e.g. from onDestroy, finds nothing to
                // cancel.
                cancelTimer();

                // While adding a camera, bind it if an activation code was received and go to
                // the next step
                if (getActivity() instanceof AddCameraActivity) {

                    if (mActivateCode != null) {

                        // Bind the newly added camera with its activation code
                        CameraBindUtil.apply(getActivity(),
                                true,
                                mMacAddress,
                                mActivateCode);
                    }

                    // Runs whether or not binding was attempted.
                    mParentFragment.performNextClick();

                // Otherwise relaunch the app
                } else {

                    relaunchApp();
                }
            }

        }.start();
    }

    @Override
    public void getIpDone(String[] localIps, String oemId) {

        // Only logs each detected address; the countdown carries on regardless of the search
        // result.
        for (String localIp : localIps) {
            LoggerUtil.appendLog("[Info] " + oemId + " camera LAN IP detected: " + localIp);
        }
    }

    @Override
    public void onButtonClick() {

        LoggerUtil.appendLog("[Info] Current STEP: 4" +
                "\n[Info] Starting a 30-second countdown timer");

        mParentFragment.setNextButtonGone();
        mParentFragment.setBackButtonGone();

        // With 30,000 ms, the search and code request fire once under 15 and 12 seconds remain.
        startTimer(30000);
    }

    private void relaunchApp() {

        // Starts MainActivity as the root of a new task, clearing the existing back stack; does
        // nothing if the fragment is detached.
        if (getActivity() != null) {

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Relaunch the app after the timer finished
            startActivity(intent);
        }
    }

    private void cancelTimer() {

        // The null check makes repeated calls, first from onFinish and then from onDestroy,
        // harmless.
        if (mCountDownTimer != null) {

            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
