/*
 * Builds the account screen from a layout and shows the stored username. A new password is checked
 * against the pattern and its confirmation before changePassword sends it on a worker thread.
 * Logout restarts MainActivity in a new task with the logout flag set.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.util.regex.Pattern;

/**
 * Shows the account, changes its password and logs out.
 */
public class AccountFragment extends Fragment {

    /**
     * Accepts 4 to 32 letters, digits, underscores or hyphens: "ab_1" passes, "abc" is too short,
     * and "pass word" fails on the space.
     */
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

    public static Fragment newFragment() {
        return new AccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        TextView usernameTextView = (TextView) rootView.findViewById(R.id.usernameTextView);
        usernameTextView.setText((String) UserPreferences.getDefault().get(UserPreferences.Key.KeyUsername));

        final EditText passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        final EditText confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
        Button applyButton = (Button) rootView.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = passwordEditText.getText().toString();
                // The format check comes first, so a malformed password reports invalid_password
                // even when the confirmation also differs.
                if (!PATTERN_PASSWORD.matcher(password).matches()) {
                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirmPasswordEditText.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.unmatch_password, Toast.LENGTH_SHORT).show();
                } else {
                    changePassword(password);
                }
            }
        });

        Button logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra(MainActivity.ARGS_LOGOUT, true);
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes every
                // activity in the task, this screen included, before MainActivity starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        return rootView;
    }

    private void changePassword(final String password) {
        // Created on the calling main thread, so the runnables it posts run there and may touch
        // the UI.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; its result decides whether the new password is kept.
                final boolean success = SatWebClient.getInstance().changePassword(password);
                if (success) {
                    SatManager satManager = SatManager.getInstance();
                    // Only on success is the service reinitialised with the current username and
                    // the new password, and the password saved, so a failure leaves both
                    // unchanged.
                    satManager.initSatService(satManager.getUsername(), password);
                    UserPreferences.getDefault().put(UserPreferences.Key.KeyPassword, password);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran; then
                        // getActivity() is null and no toast is shown.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), success ? R.string.password_changed
                                    : R.string.password_change_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
