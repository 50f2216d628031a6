package com.torvotro.android.babymonitor.ui.setting;

import android.support.v4.app.Fragment;

/**
 * The Google Drive authorisation section; it reports whether the binding succeeded.
 */
public class GoogleAuthFragment extends Fragment {

    public interface Callback {
        void onGoogleAuthFinish(boolean isBindSuccess);
    }

    private Callback callback;

    /**
     * The callback is set on the new instance here rather than kept in the fragment's arguments,
     * so newFragment is the way to get one.
     */
    public static Fragment newFragment(Callback callback) {
        GoogleAuthFragment fragment = new GoogleAuthFragment();
        fragment.callback = callback;
        return fragment;
    }
}
