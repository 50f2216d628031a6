/*
 * Lets the user turn the camera's LED on or off during the wizard. The choice saved in the
 * OptionConfig preferences sets the switch when the view is built. Each toggle saves the new value
 * and sends the matching on/off CGI request to the camera type picked by the SSID saved in
 * LatestConfig, at its default address on port 80. The wizard button does nothing on this step.
 */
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

public class LedSwitchFragment extends Fragment
        implements WizardViewPagerFragment.OnButtonClick {

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public static LedSwitchFragment newFragment() {

        LedSwitchFragment fragment = new LedSwitchFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getActivity is available because onCreate runs after attachment; onCreateView and the
        // listener both read this object.
        mSharedPreferences = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_led_switch, container, false);

        Switch ledSwitch = (Switch) rootView.findViewById(R.id.ledSwitch);

        // Set before the listener is attached, so restoring the saved state neither saves again
        // nor sends a command to the camera.
        ledSwitch.setChecked(mSharedPreferences.getInt("led", 0) == 1);

        ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Put 1 for ON and 0 for OFF
                mEditor = mSharedPreferences.edit();
                mEditor.putInt("led", isChecked ? 1 : 0);
                // commit writes synchronously, so the new value is stored before the request is
                // sent.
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

                // Nothing in this listener reads the reply, so the switch keeps its new state
                // whatever the camera answers.
                new HttpClientTask(cameraCommand.CAMERA_DEFAULT_ADDRESS, 80, null)
                        .execute(cgiCommand);
            }
        });

        return rootView;

    }

    @Override
    public void onButtonClick() {}
}
