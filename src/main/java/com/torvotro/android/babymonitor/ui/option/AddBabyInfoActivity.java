/*
 * Edits the name, birthday and gender of the baby tied to the camera named in the "camera" extra.
 * Saved values in the "OptionConfig" preferences are keyed by camera or account name plus a
 * suffix. onCreate loads them into the form. Apply validates the form, saves it locally, posts it
 * to the server, reschedules notification alarms on status 0 and opens the navigation screen. The
 * birthday is kept as a yyyyMMdd string and shown as month / day / year. mYear, mMonth and mDay
 * seed the date picker, and the picker's result comes back through returnDate.
 */
package com.torvotro.android.babymonitor.ui.option;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.util.TorvotroServer;
import com.torvotro.android.babymonitor.util.HttpPostTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBabyInfoActivity extends Activity implements DatePickerFragment.OnDateSetListener {
    public static final String EXTRA_BIRTHDAY = "BIRTHDAY";
    private EditText mNameEditText;
    private TextView mBirthdayTextView;
    private ImageButton mMaleButton;
    private ImageButton mFemaleButton;
    private Switch mDisplaySwitch;
    private Switch mReminderSwitch;
    private SharedPreferences mSharedPreference;
    private SharedPreferences.Editor mEditor;
    private String mCamera;
    private String mName;
    private String mBirthday;
    private String mGender;
    private String mAccount;
    private int mYear;
    /**
     * Zero-based month, as Calendar.MONTH gives it.
     */
    private int mMonth;
    private int mDay;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_baby_info);
        UserPreferences userPreferences = UserPreferences.getDefault();
        mAccount = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        // The launching intent must carry extras, or getExtras() returns null here.
        mCamera = getIntent().getExtras().getString("camera");
        mSharedPreference = getSharedPreferences("OptionConfig", MODE_PRIVATE);
        mEditor = mSharedPreference.edit();
        // The display flag is stored per camera, but the reminder flag has one global key.
        boolean isDisplay = mSharedPreference.getBoolean(mCamera + "BabyDisplay", false);
        boolean isRemind = mSharedPreference.getBoolean("BabyReminder", false);

        // Mapping UI element
        mNameEditText = (EditText) findViewById(R.id.babynameEditText);
        mBirthdayTextView = (TextView) findViewById(R.id.birthdayTextView);
        mMaleButton = (ImageButton) findViewById(R.id.maleButton);
        mFemaleButton = (ImageButton) findViewById(R.id.femaleButton);
        Calendar c = Calendar.getInstance();
        // The picker starts at today unless getBabyInfo finds a saved birthday.
        setDateInt(c);
        mBirthdayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
        mMaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = "M";
                mMaleButton.setSelected(true);
                mFemaleButton.setSelected(false);
            }
        });
        mFemaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = "F";
                mFemaleButton.setSelected(true);
                mMaleButton.setSelected(false);
            }
        });
        mDisplaySwitch = (Switch) findViewById(R.id.displaySwitch);
        mDisplaySwitch.setChecked(isDisplay);
        TextView reminderText = (TextView) findViewById(R.id.reminderDescriptionLabel);
        mReminderSwitch = (Switch) findViewById(R.id.reminderSwitch);
        mReminderSwitch.setChecked(isRemind);
        // The reminder option is shown only when the default time zone ID contains "Taipei", for
        // example "Asia/Taipei"; otherwise its visibility is left as the layout sets it.
        if (TimeZone.getDefault().getID().contains("Taipei")) {
            reminderText.setVisibility(View.VISIBLE);
            mReminderSwitch.setVisibility(View.VISIBLE);
        }
        Button applyButton = (Button) findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkContent()) {
                    showHintDialog();
                } else {
                    // The country code of the current configuration locale is sent along with the
                    // baby info.
                    String country = getResources().getConfiguration().locale.getCountry();
                    addBabyInfo(mName, mCamera, mBirthday, mGender, country);
                    // The display flag is written under both the account key and the camera key.
                    // commit writes synchronously.
                    mEditor.putBoolean(mAccount + "BabyDisplay", mDisplaySwitch.isChecked());
                    mEditor.putBoolean(mCamera + "BabyDisplay", mDisplaySwitch.isChecked());
                    mEditor.putBoolean("BabyReminder", mReminderSwitch.isChecked());
                    mEditor.commit();
                }

            }
        });
        // Runs after the views are bound, since it fills them and replaces the default picker
        // date.
        getBabyInfo(mCamera);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Avoids leaving a progress dialog showing after the activity is gone.
        dismissProgressDialog();
    }

    /**
     * The local save uses apply, so it writes in the background. A non-cancelable progress dialog
     * then covers the server call until a callback dismisses it.
     */
    private void addBabyInfo(String name, String camera, String birthday, String gender, String country) {
        // Commit information in local preferences
        mEditor.putString(mAccount + "BabyName", name);
        mEditor.putString(mAccount + "BabyBirthday", birthday);
        mEditor.putString(camera + "BabyName", name);
        mEditor.putString(camera + "BabyBirthday", birthday);
        mEditor.putString(camera + "BabyGender", gender);
        mEditor.apply();

        // Commit information to server
        mProgressDialog = ProgressDialog.show(AddBabyInfoActivity.this, "", getString(R.string.processing), true, false);
        TorvotroServer.addBabyInfo(name, camera, birthday, gender, country, new HttpPostTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getInt("status");
                    // On status 0, existing alarms are cancelled before new ones are set from the
                    // "data" array. Any other status still navigates, but a missing "status" skips
                    // navigation and only dismisses the dialog.
                    if (status == 0) {
                        NotificationScheduler.cancelAlarm(AddBabyInfoActivity.this);
                        try {
                            JSONArray notificationList = result.getJSONArray("data");
                            NotificationScheduler.setAlarm(AddBabyInfoActivity.this, notificationList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    startNavigationActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed() {
                // The busy dialog closes the progress dialog before showing, so the form stays
                // usable for another try.
                showBusyDialog();
            }
        });
    }

    /**
     * Reads the values by camera key, where "" means never saved. Gender buttons are highlighted
     * only when a name was saved.
     */
    private void getBabyInfo(String camera) {
        //Get name
        mName = mSharedPreference.getString(camera + "BabyName", "");
        if (!mName.equals("")) {
            mNameEditText.setText(mName);
        }

        // Get Birthday
        mBirthday = mSharedPreference.getString(camera + "BabyBirthday", "");
        if (!mBirthday.equals("")) {
            // Moves the picker's start date to the saved birthday.
            Calendar c = parseBirthday(mBirthday);
            setDateInt(c);
            mBirthdayTextView.setText(formatBirthday(mBirthday));
        }

        // Get Gender
        mGender = mSharedPreference.getString(camera + "BabyGender", "");
        if(!mName.equals("")) {
            setGenderImage();
        }
    }

    /**
     * Hands the current year, zero-based month and day to the picker through the "Year", "Month"
     * and "Day" arguments.
     */
    private void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("Year", mYear);
        bundle.putInt("Month", mMonth);
        bundle.putInt("Day", mDay);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void returnDate(int year, int month, int day, String date) {
        mYear = year;
        mMonth = month;
        mDay = day;
        // The date string is parsed later with the yyyyMMdd pattern, so the picker must return
        // that form.
        mBirthday = date;
        mBirthdayTextView.setText(formatBirthday(mBirthday));
    }

    /**
     * Only selects a button and never clears the other, so it relies on the fresh screen having
     * neither selected.
     */
    private void setGenderImage() {
        if (mGender != null) {
            if (mGender.equals("M")) {
                mMaleButton.setSelected(true);
            } else if (mGender.equals("F")) {
                mFemaleButton.setSelected(true);
            }
        }
    }

    private void setDateInt(Calendar c) {
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    private Calendar parseBirthday(String birthday) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private String formatBirthday(String birthday) {
        Calendar c = parseBirthday(birthday);
        // Adds 1 because Calendar.MONTH is zero-based, so month index 3 shows as 4.
        String formattedBirthday = ((c.get(Calendar.MONTH)+1) + " / " + c.get(Calendar.DAY_OF_MONTH) + " / " + (c.get(Calendar.YEAR)));
        return formattedBirthday;
    }

    private boolean checkContent() {
        // The name is read from the field at apply time, while the birthday and gender come from
        // the picker, the buttons or storage.
        mName = mNameEditText.getText().toString();
        // Stored values default to "", so empty counts as missing
        if (mName != null && !mName.isEmpty() && mBirthday != null && !mBirthday.isEmpty()
                && mGender != null && !mGender.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    // Dialog helper
    private void showHintDialog() {
        // Closes any progress dialog so the hint is not hidden behind it.
        dismissProgressDialog();
        new AlertDialog.Builder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.info_hint)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void showBusyDialog() {
        dismissProgressDialog();
        new AlertDialog.Builder(this)
                .setTitle(R.string.server_busy)
                .setMessage(R.string.try_later)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Cleared after dismissing, so later calls do nothing.
            mProgressDialog = null;
        }
    }

    private void startNavigationActivity() {
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("camera", mCamera);
        // Passes the camera on and finishes, so back does not return to this form.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }
}
