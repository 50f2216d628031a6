/*
 * Lets the user bind a camera by typing its MAC address and activation code instead of using the
 * timed flow. The MAC field is pre-filled from the address saved in LatestConfig. Pressing apply
 * checks that both entries are 12 characters, upper-cases the MAC and hands both to
 * CameraBindUtil. Invalid entries are logged and reported with a toast.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.CameraBindUtil;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import java.util.Locale;

public class ManualAddCameraFragment extends Fragment {

    protected static final int MSG_BIND_CAMERA_FAIL = -1;
    protected static final int MSG_BIND_CAMERA_SUCCESS = 1;

    private String mMacAddress;
    private String mActivateCode;

    private EditText macAddressEditText;
    private EditText activateCodeEditText;

    public static ManualAddCameraFragment newFragment() {

        ManualAddCameraFragment fragment = new ManualAddCameraFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nowhere to show the layout, so no view is built and the apply
        // listener is never attached.
        if (container == null) {

            return null;

        } else {

            // Read pre-filled MAC address from the shared preferences
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);

            // Empty when no MAC was saved, which leaves the field blank for typing.
            mMacAddress = sharedPreferences.getString("MacAddress", "");

            View rootView = inflater.inflate(R.layout.fragment_manual_add_camera, container, false);

            macAddressEditText = (EditText) rootView.findViewById(R.id.macAddressEditText);
            macAddressEditText.setText(mMacAddress);

            activateCodeEditText = (EditText) rootView.findViewById(R.id.activateCodeEditText);

            Button applyButton = (Button) rootView.findViewById(R.id.applyButton);
            applyButton.setOnClickListener(applyButtonOnClickListener);

            return rootView;
        }
    }

    /**
     * Field initializers run at construction, before onCreateView attaches this listener, so the
     * button never gets a null listener.
     */
    private View.OnClickListener applyButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LoggerUtil.appendLog("[Info] Binding camera via MANUAL INPUT...");

            if (validateInputs()) {

                // Uses the values validateInputs just stored rather than the raw text; the
                // timer-driven flow passes true here instead of false.
                CameraBindUtil.apply(getActivity(), false, mMacAddress, mActivateCode);

            } else {

                // Logs the raw text as typed, since the fields were not updated.
                LoggerUtil.appendLog("[Info] Invalid format\n[Info] MAC: " + macAddressEditText.getText()
                        + "\n[Info] Activation: " + activateCodeEditText.getText());

                Toast.makeText(getActivity(), R.string.invalid_inputs, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private boolean validateInputs() {

        // Only lengths are checked, not characters, so any 12-character MAC and code pass.
        String tmpMacAddress = macAddressEditText.getText().toString();
        String tmpActivateCode = activateCodeEditText.getText().toString();

        // Both the MAC address and the activation code must have 12 characters
        if (tmpMacAddress.length() == 12 && tmpActivateCode.length() == 12) {

            // Locale.US keeps upper-casing independent of the device language, e.g. a1b2c3d4e5f6
            // becomes A1B2C3D4E5F6; the code is kept as typed.
            mMacAddress = tmpMacAddress.toUpperCase(Locale.US);
            mActivateCode = tmpActivateCode;

            return true;

        } else {

            // On failure the fields keep their previous values, and the caller skips the bind
            // call.
            return false;
        }
    }
}
