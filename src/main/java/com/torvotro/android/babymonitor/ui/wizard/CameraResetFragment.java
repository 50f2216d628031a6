package com.torvotro.android.babymonitor.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.LoggerUtil;

/**
 * Wizard step before the camera list when the camera is not on the LAN: the user resets the
 * camera so that it opens its own Wi-Fi access point, then taps Next.
 */
public class CameraResetFragment extends Fragment implements WizardViewPagerFragment.OnButtonClick {

    public static Fragment newFragment() {
        CameraResetFragment fragment = new CameraResetFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_camera_reset, container, false);
        return rootView;
    }

    /**
     * Runs each time the wizard enters this page. It only logs, and Next stays shown, so the user
     * moves on once the camera is reset.
     */
    @Override
    public void onButtonClick() {
        LoggerUtil.appendLog("[Info] Asking the user to reset the camera to AP mode");
    }
}
