/*
 * Last wizard page, offering manual camera entry or a QR scan. Manual entry is reported to the
 * weakly held callback, which AddCameraActivity uses to switch screens. The scan launches the
 * ZXing CaptureActivity from the host activity, so the result arrives in
 * AddCameraActivity.onActivityResult under SCAN_REQUEST. When the wizard pager signals this page
 * through onButtonClick, it logs the step and hides the pager's back button.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.client.android.CaptureActivity;
import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.LoggerUtil;

import java.lang.ref.WeakReference;

public class CameraBindFragment extends Fragment implements
        WizardViewPagerFragment.OnButtonClick {
    /**
     * Must equal the request code that AddCameraActivity.onActivityResult checks.
     */
    public static final int SCAN_REQUEST = 1000;

    public interface Callback {
        void onManualInputButtonClick();
    }
    private WeakReference<Callback> callbackRef;
    private WizardViewPagerFragment mParentFragment;

    public static CameraBindFragment newFragment(Callback callback) {
        CameraBindFragment fragment = new CameraBindFragment();
        fragment.setCallback(callback);
        return fragment;
    }
    @Override
    public void onAttach(android.app.Activity context) {
        super.onAttach(context);
        // The cast means this page must be nested in a WizardViewPagerFragment; with no parent the
        // field stays null, which onButtonClick checks.
        mParentFragment = (WizardViewPagerFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_add_camera_bind, container, false);

        Button manualInputButton = (Button) rootView.findViewById(R.id.manualCameraButton);
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback callback = getCallback();
                if (callback != null) callback.onManualInputButtonClick();
            }
        });

        Button qrButton = (Button) rootView.findViewById(R.id.scanCameraButton);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        return rootView;
    }

    public void startScan(){
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Started on the activity rather than the fragment, so the request code reaches the
        // activity's onActivityResult unchanged as 1000.
        getActivity().startActivityForResult(intent, SCAN_REQUEST);
    }

    public void setCallback(Callback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    @Override
    public void onButtonClick() {
        LoggerUtil.appendLog("[Info] Current STEP: 5");
        if (mParentFragment != null) {
            mParentFragment.setBackButtonGone();
        }
    }
}
