/*
 * Lets the signed-in master account manage a single guest login on a remote account service: it
 * loads the existing guest, creates one, deletes it, turns it on or off, toggles its audio, and
 * shares its credentials. Each server call builds a URL whose query carries the master username
 * and password read from UserPreferences, and runs it through HttpConnectionTask. Where needed,
 * the success callbacks update the name, password and switch views, and every failure callback
 * shows a busy dialog. The guest name view doubles as shared state: empty text means no guest
 * exists, and otherwise the text after "@" is the alias sent to the delete and audio calls. Switch
 * listeners send changes to the server unless mLoading is set while loaded values are applied.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.util.HttpConnectionTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GuestAccountFragment extends Fragment {
    private TextView mGuestName;
    private TextView mGuestPassword;
    private Switch mEnableSwitch;
    private Switch mAudioSwitch;
    // set while the loaded guest is shown, so the switches' listeners send nothing back
    private boolean mLoading;
    /**
     * The hosting activity, captured in onCreate and used for dialogs, toasts and the share
     * intent's package manager lookup.
     */
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Master credentials loaded once in onCreate and sent as the name and pass query parameters of
     * every request this fragment makes.
     */
    private String mMasterUsername;
    private String mMasterPassword;
    /**
     * Each field keeps the most recent task of its kind so cancelTasks can stop it; a new request
     * of the same kind replaces the reference, so cancelTasks reaches only the latest one.
     */
    private AsyncTask<String, Void, JSONObject> mSetAudioTask;
    private AsyncTask<String, Void, JSONObject> mListAliasTask;
    private AsyncTask<String, Void, JSONObject> mDeleteAliasTask;
    private AsyncTask<String, Void, JSONObject> mGenAliasTask;
    private AsyncTask<String, Void, JSONObject> mSetAliasTask;


    public static GuestAccountFragment newFragment() {
        GuestAccountFragment fragment = new GuestAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;

        setHasOptionsMenu(true);
        mContext = getActivity();

        // get master username and password from preference
        UserPreferences userPreferences = UserPreferences.getDefault();
        mMasterUsername = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
        mMasterPassword = (String) userPreferences.get(UserPreferences.Key.KeyPassword);

        // Loading starts in onCreate; its callback writes into the views that onCreateView
        // assigns.
        listAliasAccounts(mMasterUsername, mMasterPassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guest_account, container, false);

        mEnableSwitch = (Switch) rootView.findViewById(R.id.enableSwitch);
        mGuestName = (TextView) rootView.findViewById(R.id.guestNameTextView);
        mGuestPassword = (TextView) rootView.findViewById(R.id.guestPasswordTextView);

        // Setup listener when guest switch is clicked
        mEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While listAliasAccounts applies the server's value, the change is only shown and
                // not sent back; a user toggle sends the new enable flag.
                if (!mLoading) {
                    setAliasEnable(mMasterUsername, mMasterPassword, isChecked);
                }
                // Turning the guest on with no guest name shown also requests a new guest, so
                // enabling from an empty screen produces credentials.
                if (isChecked && mGuestName.getText().toString().equals("")){
                    genAliasAccount(mMasterUsername, mMasterPassword);
                }
                // Audio can be changed only while the guest is enabled; this also runs during
                // loading, so a loaded enabled guest unlocks the audio switch.
                mAudioSwitch.setEnabled(isChecked);
            }
        });

        mAudioSwitch = (Switch) rootView.findViewById(R.id.audioSwitch);
        // Starts locked until the enable switch is checked.
        mAudioSwitch.setEnabled(false);

        // Setup listener when Audio switch is clicked
        mAudioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Splitting "guest@abc" gives ["guest", "abc"], so guestName[1] is the alias; an
                // empty name splits to [""] of length 1 and no request is sent.
                String[] guestName = mGuestName.getText().toString().split("@");
                if (guestName.length != 1 && !mLoading){
                    setAliasAudio(mMasterUsername, mMasterPassword, guestName[1], isChecked);
                }
            }
        });

        Button addGuestButton = (Button) rootView.findViewById(R.id.addGuestButton);
        addGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a new guest even if one is already shown; on success the returned
                // credentials overwrite the views.
                genAliasAccount(mMasterUsername, mMasterPassword);
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.guest_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so a tap made while no guest exists is reported as handled after the toast,
        // whatever the item.
        boolean handled = true;
        if (isGuestNameEmpty()) {
            Toast.makeText(mContext, R.string.no_guest_exist, Toast.LENGTH_SHORT).show();
        }
        else {
            switch (item.getItemId()) {
                case R.id.action_share:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.guest_invitation))
                            .putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.welcome_guest)
                                            + getString(R.string.guest_name) + ": " + mGuestName.getText().toString() + "\n"
                                            + getString(R.string.guest_password) + ": " + mGuestPassword.getText().toString() + "\n");
                    // The share starts only when some app can handle plain text; otherwise the tap
                    // does nothing.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    break;
                case R.id.action_delete:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(R.string.guest_delete);
                    alertDialog.setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isGuestNameEmpty()) {
                                        Toast.makeText(mContext, R.string.no_guest_exist, Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        // The name is read again after confirmation and the part
                                        // after "@" is sent, e.g. "guest@abc" sends alias "abc".
                                        deleteAliasAccount(mMasterUsername, mMasterPassword, mGuestName.getText().toString().split("@")[1]);
                                    }
                                }
                            }
                    );
                    alertDialog.setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }
                    );
                    alertDialog.show();
                    break;
                default:
                    // Items other than share and delete go to the default handling.
                    handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask does not deliver its result callback, so the progress dialog is
        // dismissed here directly.
        dismissProgressDialog();
        cancelTasks();
    }

    private boolean isGuestNameEmpty() {
        boolean isEmpty;
        if (mGuestName.getText().toString().equals("")) {
            isEmpty = true;
        }
        else {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * URL-encodes a query parameter value.
     */
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null into the text "null" before encoding; the catch returns
            // the value unencoded.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * To generate an account for alias
     * If able to generate account, account will be guest@{alias_name} and password will be {alias_password} response from server
     *
     * @param name   master user name
     * @param pass   master user password
     */
    private void genAliasAccount(String name, String pass) {
        // Indeterminate and not cancelable, so the user waits until the success callback or
        // showBusyDialog dismisses it.
        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.processing), true, false);
        String command = "https://api.nursery-cloud.example/AccountService/alias/gen.php?name=" + encodeParam(name) + "&pass=" + encodeParam(pass);
        mGenAliasTask = new HttpConnectionTask(new HttpConnectionTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getInt("status");
                    // Status 0 marks success; any other status leaves the current name and
                    // password as they were but still closes the progress dialog.
                    if (status == 0) {
                        try {
                            JSONObject guestItem = result.getJSONObject("data");
                            // Shown as "guest@" plus the server's name, e.g. name "abc" displays
                            // "guest@abc", the form the delete and audio calls split back apart.
                            mGuestName.setText("guest@" + guestItem.getString("name"));
                            mGuestPassword.setText(guestItem.getString("pass"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed() {
                // showBusyDialog also closes the progress dialog opened above.
                showBusyDialog();
            }
         }).execute(command);
    }

    /**
     * Delete alias account and info data
     *
     * @param name  master user name
     * @param pass  master user password
     * @param alias alias name
     */
    private void deleteAliasAccount(String name, String pass, String alias) {
        String command = "https://api.nursery-cloud.example/AccountService/alias/delete.php?name=" + encodeParam(name) + "&pass=" + encodeParam(pass) + "&alias=" + encodeParam(alias);
        mDeleteAliasTask = new HttpConnectionTask(new HttpConnectionTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getInt("status");
                    // No progress dialog is shown for deletion; the views change only when the
                    // server reports status 0.
                    if (status == 0) {
                        mGuestName.setText("");
                        mGuestPassword.setText("");
                        // If the switch was on, unchecking fires the enable listener with mLoading
                        // false, which sends a disable request and locks the audio switch.
                        mEnableSwitch.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                showBusyDialog();
            }
        }).execute(command);
    }

    /**
     * List alias account
     *
     * @param name  master user name
     * @param pass  master user password
     */
    private void listAliasAccounts(String name, String pass) {
        // Opened from onCreate, so the screen is blocked until the guest list arrives or the
        // request fails.
        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading), true, false);
        String command = "https://api.nursery-cloud.example/AccountService/alias/list.php?name=" + encodeParam(name) + "&pass=" + encodeParam(pass);
        mListAliasTask = new HttpConnectionTask(new HttpConnectionTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Only the first alias in the data array is used; an empty or missing array
                    // throws JSONException and the views stay unchanged.
                    JSONObject guestItem = result.getJSONArray("data").getJSONObject(0);
                    mGuestName.setText("guest@" + guestItem.getString("name"));
                    mGuestPassword.setText(guestItem.getString("pass"));
                    // Raised after the texts are set and just before the switches change, so their
                    // listeners skip the server calls while values are applied.
                    mLoading = true;
                    mAudioSwitch.setChecked(guestItem.getBoolean("audio"));
                    // The enable flag comes from the top-level response, not the alias item;
                    // checking it also unlocks the audio switch through the listener, and because
                    // the name is already set no new guest is generated.
                    mEnableSwitch.setChecked(result.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared outside the try, so a parse error part way through cannot leave the
                // listeners muted.
                mLoading = false;
                dismissProgressDialog();
            }

            @Override
            public void onFailed() {
                showBusyDialog();
            }
        }).execute(command);
    }

    /**
     * Set alias account enable/disable
     *
     * @param name  master user name
     * @param pass  master user password
     * @param enable disable alias account if enable = false; otherwise enable alias account
     */
    private void setAliasEnable(String name, String pass, boolean enable) {
        String command = "https://api.nursery-cloud.example/AccountService/alias/enable.php?name=" + encodeParam(name) + "&pass=" + encodeParam(pass) + "&enable=" + (enable ? "1" : "0");
        mSetAliasTask = new HttpConnectionTask(new HttpConnectionTask.Callback() {
            // A success response needs no view update because the switch already shows the chosen
            // value.
            @Override
            public void onSuccess(JSONObject result) {

            }

            @Override
            public void onFailed() {
                showBusyDialog();
            }
        }).execute(command);
    }

    /**
     * Set alias state
     *
     * @param name  master user name
     * @param pass  master user password
     * @param alias alias user name
     * @param audio enable audio out or not
     */
    private void setAliasAudio(String name, String pass, String alias, boolean audio) {
        // Audio is sent as 1 or 0, e.g. checking the switch for alias "abc" sends
        // alias=abc&audio=1.
        String command = "https://api.nursery-cloud.example/AccountService/alias/state.php?name=" + encodeParam(name) + "&pass=" + encodeParam(pass)
                + "&alias=" + encodeParam(alias) + "&audio=" + (audio ? "1" : "0");
        mSetAudioTask = new HttpConnectionTask(new HttpConnectionTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailed() {
                showBusyDialog();
            }
        }).execute(command);
    }

    private void showBusyDialog() {
        // Closes any progress dialog first so the busy alert does not sit behind a blocking
        // spinner.
        dismissProgressDialog();
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.server_busy)
                .setMessage(R.string.try_later)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void dismissProgressDialog () {
        // Nulling after dismiss makes later calls, such as onFailed followed by onDestroy, do
        // nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void cancelTasks() {
        if (mDeleteAliasTask != null) {
            // cancel(true) also allows interrupting a running background thread; clearing the
            // field keeps a second call from touching the same task.
            mDeleteAliasTask.cancel(true);
            mDeleteAliasTask = null;
        }

        if (mGenAliasTask != null) {
            mGenAliasTask.cancel(true);
            mGenAliasTask = null;
        }

        if (mListAliasTask != null) {
            mListAliasTask.cancel(true);
            mListAliasTask = null;
        }

        if (mSetAliasTask != null) {
            mSetAliasTask.cancel(true);
            mSetAliasTask = null;
        }

        if (mSetAudioTask != null) {
            mSetAudioTask.cancel(true);
            mSetAudioTask = null;
        }
    }

}
