/*
 * Shows a confirmation layout whose OK button calls the Callback's single method,
 * onForgetPasswordSuccess; the fragment does nothing else. The callback is set by newFragment and
 * read back through getCallback on each tap.
 */
package com.torvotro.android.babymonitor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvotro.android.babymonitor.R;

public class ForgetPasswordDoneFragment extends Fragment {
    /**
     * Held strongly: the form that passes it is replaced without a back stack, so nothing else
     * keeps it.
     */
    private Callback callback;

    public interface Callback {
        void onForgetPasswordSuccess();
    }

    /**
     * Builds the fragment with its Callback set; an instance made with the plain constructor has
     * none, and its OK button does nothing.
     */
    public static ForgetPasswordDoneFragment newFragment(Callback cb) {
        ForgetPasswordDoneFragment fragment = new ForgetPasswordDoneFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Returns no view when there is no container.
        if (container == null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_forget_password_done, container, false);
        Button okButton = (Button)rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fragment the system rebuilt has no callback.
                if (getCallback() != null)
                    getCallback().onForgetPasswordSuccess();
            }
        });

        return rootView;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * Returns null until setCallback has been called.
     */
    public Callback getCallback() {
        return callback;
    }
}
