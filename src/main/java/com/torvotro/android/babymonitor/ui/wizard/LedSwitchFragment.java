package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.util.HttpClientTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LedSwitchFragment extends Fragment
        implements WizardViewPagerFragment.OnButtonClick {

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private Switch ledSwitch;
    /** The camera's MAC, which keys its LED option as in the camera options */
    private String mMac;

    public static LedSwitchFragment newFragment() {

        LedSwitchFragment fragment = new LedSwitchFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mSharedPreferences = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_led_switch, container, false);

        ledSwitch = (Switch) rootView.findViewById(R.id.ledSwitch);

        ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Put 1 for ON and 0 for OFF
                mEditor = mSharedPreferences.edit();
                mEditor.putInt(mMac + "led", isChecked ? 1 : 0);
                mEditor.commit();

                // SSID of the selected camera
                String cameraSSID = getActivity()
                        .getSharedPreferences("LatestConfig", Context.MODE_PRIVATE)
                        .getString("SelectedSSID", "");

                // Command set matching the camera
                CameraCommand cameraCommand = CameraCommand.createCameraCommand(cameraSSID);

                String cgiCommand = "http://"
                        + cameraCommand.CAMERA_DEFAULT_ADDRESS + ":" + 80
                        + (isChecked ?
                            cameraCommand.CGI_SET_LED_ON :
                            cameraCommand.CGI_SET_LED_OFF);

                new HttpClientTask(cameraCommand.CAMERA_DEFAULT_ADDRESS, 80, null)
                        .execute(cgiCommand);
            }
        });

        return rootView;

    }

    @Override
    public void onButtonClick() {
        final CameraCommand cameraCommand = CameraCommand.createCameraCommand(getActivity()
                .getSharedPreferences("LatestConfig", Context.MODE_PRIVATE).getString("SelectedSSID", ""));
        new HttpClientTask(cameraCommand.CAMERA_DEFAULT_ADDRESS, 80, new HttpClientTask.Callback() {
            public void onSuccess(JSONObject result) {
                try {
                    mMac = cameraCommand.getMacAddress(result).replace(":", "").toUpperCase(Locale.US);
                    ledSwitch.setChecked(mSharedPreferences.getInt(mMac + "led", 0) == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailed() {
            }
        }).execute("http://" + cameraCommand.CAMERA_DEFAULT_ADDRESS + cameraCommand.CGI_GET_MAC_ADDRESS);
    }
}
