/*
 * A placeholder fragment whose only content is a centred TextView, built in code from the text
 * that newFragment puts into its arguments.
 */
package com.torvotro.android.babymonitor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section that only shows the text it is given.
 */
public class DummySectionFragment extends Fragment {
    private static final String ARGS_TEXT = "DummySectionFragment.Args.Text";

    public static Fragment newFragment(String text) {
        DummySectionFragment fragment = new DummySectionFragment();
        Bundle args = new Bundle();
        // The text is kept in the arguments bundle, which the framework restores when it recreates
        // the fragment, rather than in a field.
        args.putString(ARGS_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        // This assumes the fragment came from newFragment; without arguments, getArguments() is
        // null here.
        textView.setText(getArguments().getString(ARGS_TEXT));
        return textView;
    }
}
