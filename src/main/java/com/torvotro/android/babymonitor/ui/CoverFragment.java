/*
 * Shows the cover screen and, on start, logs in again with the saved username and password. The
 * view can show a baby's name and age in days, read from an OptionConfig preferences file under
 * keys that begin with the saved username. onStart runs the login on a worker thread and arms a
 * ten-second timer that calls logout if login has not finished. The worker cancels the timer when
 * login returns, and onDestroy cancels it too. The login and logout actions come from a Callback
 * the fragment holds only weakly.
 */
package com.torvotro.android.babymonitor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CoverFragment extends Fragment {
    private Timer timer;
    /**
     * Weak, so the fragment does not keep its Callback alive; once it is collected, getCallback
     * returns null and the auto-login is skipped.
     */
    private WeakReference<Callback> callbackRef;

    public interface Callback {
        boolean login(String username, String password);
        void logout();
    }

    public static CoverFragment newFragment(Callback cb) {
        CoverFragment fragment = new CoverFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Without a container no view is created and the method returns null.
        if (container == null)
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_cover, container, false);
        UserPreferences userPreferences = UserPreferences.getDefault();
        String account = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        SharedPreferences sp = null;
        if(getActivity() != null) {
            sp = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
            boolean isDisplay = sp.getBoolean(account+"BabyDisplay", false);
            // The info block is made visible only when an activity is attached and the flag is set
            // for this username; otherwise it is left as the layout defines it.
            if(isDisplay){
                //Display
                RelativeLayout babyInfoLayout = (RelativeLayout) rootView.findViewById(R.id.babyInfoLayout);
                babyInfoLayout.setVisibility(View.VISIBLE);
                //Name
                TextView babyNameText = (TextView)rootView.findViewById(R.id.babyNameText);
                babyNameText.setText(sp.getString(account+"BabyName", ""));
                //Birthday
                String birthday = sp.getString(account+"BabyBirthday", "");
                // The birthday is stored as eight digits, year, month, day; an empty or unparsable
                // value throws ParseException, date stays null and the day count is not set.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date date = null;
                try {
                    date = sdf.parse(birthday);
                } catch (ParseException e){
                    e.printStackTrace();
                }
                if (date != null) {
                    Calendar today = Calendar.getInstance();
                    Calendar thatDay = Calendar.getInstance();
                    thatDay.setTime(date);
                    // Whole days since local midnight of the birth date, truncated: a day is
                    // 86,400,000 ms, so 36 hours after that midnight gives 1.
                    long birthDays = (today.getTimeInMillis() - thatDay.getTimeInMillis())/(1000*60*60*24);
                    TextView birthDaysText = (TextView)rootView.findViewById(R.id.birthDaysText);
                    String displayStr = birthDays+" ";
                    birthDaysText.setText(displayStr);
                }

            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        UserPreferences userPreferences = UserPreferences.getDefault();
        final String username = (String)userPreferences.get(UserPreferences.Key.KeyUsername);
        final String password = (String)userPreferences.get(UserPreferences.Key.KeyPassword);
        // Auto-login runs only when both a username and a password are stored.
        if (username == null || password == null)
            return;

        // Read once into a local so the worker thread keeps a strong reference while login runs.
        final Callback callback = getCallback();
        if (callback == null)
            return;

        // Ten-second watchdog: if login has not finished by then, logout runs on the UI thread.
        // A watchdog left from an earlier start is stopped first.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is looked up again here, so a collected callback makes
                            // the timeout do nothing.
                            if (getCallback() != null)
                                getCallback().logout();
                        }
                    });
                }
            }
        }, 10000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Login blocks, so it runs off the UI thread; a failed login stops the watchdog
                // and logs out from this background thread.
                boolean result = callback.login(username, password);
                if (result != true) {
                    timer.cancel();
                    callback.logout();
                }
                else {
                    timer.cancel();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending watchdog so its logout cannot be scheduled after the fragment is
        // destroyed.
        if (timer != null)
            timer.cancel();
    }

    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<>(cb);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }
}
