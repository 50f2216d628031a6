/*
 * Lets the user ask for a password reset by typing either an email address or a username. The text
 * is checked locally, then sent to the server on a worker thread. The click listener disables the
 * button, hides the keyboard and shows a progress dialog before validating. Every outcome other
 * than processing or success is posted to mainHandler, which writes the message on the UI thread,
 * re-enables the button and dismisses the dialog. mEmailUsername carries the validated text from
 * validateInputs to the worker. On a "success" status the fragment is replaced by
 * ForgetPasswordDoneFragment, whose success event is relayed to this fragment's own Callback.
 */
package com.torvotro.android.babymonitor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends Fragment  {

    /**
     * Message codes for mainHandler; every code except MSG_PROCESSING ends the request by
     * re-enabling the button and dismissing the progress dialog.
     */
    private static final int MSG_PROCESSING = 0x1001;
    private static final int MSG_ERROR = 0xF001;
    private static final int MSG_CONNECT_FAIL = 0xF002;
    private static final int MSG_INVALID_USERNAME = 0xF101;
    private static final int MSG_INVALID_EMAIL = 0xF102;
    /**
     * Never posted; validateInputs uses it only as the "no error found" marker.
     */
    private static final int MSG_SUCCESS = 0;
    
    /**
     * matches() tests the whole input, so a username is 4 to 32 letters, digits, underscores or
     * hyphens: "ab" fails on length and "john.doe" fails on the dot.
     */
    private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
    private static final Pattern PATTERN_EMAIL = 
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                                "\\@" +
                                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                                "(" +
                                "\\." +
                                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                                ")+");
    /**
     * The callback is held through a WeakReference, so the caller must keep its own strong
     * reference for success to be reported.
     */
    public static ForgetPasswordFragment newFragment(Callback cb) {
        ForgetPasswordFragment fragment = new ForgetPasswordFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    private EditText emailUsernameEditText;

    private TextView messageTextView;
    private Button applyButton;

    private String mEmailUsername;
    /**
     * getCallback returns null once the referenced callback has been garbage collected.
     */
    private WeakReference<Callback> callbackRef;

    private ProgressDialog mProgressDialog;
    
    private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            // Stays disabled until mainHandler handles a non-processing code; on success the
            // fragment is replaced instead.
            applyButton.setEnabled(false);
            
            // Hide soft keyboard.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
            // The dialog appears before validation, so a validation failure depends on mainHandler
            // to dismiss it again.
            mProgressDialog = ProgressDialog.show(getActivity(), "", 
                    getString(R.string.processing), true, true);
            
            // On failure validateInputs has already posted the matching error code, so nothing
            // more is needed here.
            boolean pass = validateInputs();
            if (pass) {
                forgetPassword();
            }
        }
    };
    
    /**
     * Bound to the thread that creates the fragment, so codes posted from the worker thread update
     * views on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PROCESSING:
                    // Only clears the message line; the request is still running, so the button
                    // and dialog stay as they are.
                    showMessage("");
                    break;
                case MSG_CONNECT_FAIL:
                    showErrorMessage(R.string.connecting_failed);
                    break;
                case MSG_ERROR:
                    // msg.obj holds the server's error_msg string, attached by obtainMessage in
                    // forgetPassword.
                    showErrorMessage((String) msg.obj);
                    break;
                case MSG_INVALID_USERNAME:
                    setErrorStyleAndFocusOnEditText(emailUsernameEditText);
                    showErrorMessage(R.string.invalid_username);
                    break;
                case MSG_INVALID_EMAIL:
                    setErrorStyleAndFocusOnEditText(emailUsernameEditText);
                    showErrorMessage(R.string.invalid_email);
                    break;
                default:
                    break;
            }

            // Every terminal outcome, including the default branch, restores the button and closes
            // the dialog.
            if (msg.what != MSG_PROCESSING) {
                applyButton.setEnabled(true);
                dismissProgressDialog();
            }
        }

    };

    /**
     * Relays the done fragment's success event to this fragment's own callback.
     */
    private ForgetPasswordDoneFragment.Callback forgetPasswordDoneFragmentCallback = 
        new ForgetPasswordDoneFragment.Callback() {
        
        @Override
        public void onForgetPasswordSuccess() {
            getCallback().onForgetPasswordSuccess();
        }
    };
    
    public ForgetPasswordFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        
        // With no container no view is inflated, and the view fields stay unset.
        if (container == null) {
            return null;
        }
        
        rootView = inflater.inflate(
                R.layout.fragment_forget_password, container, false);

        emailUsernameEditText = (EditText) rootView
                .findViewById(R.id.emailUsernameEditText);
        // Clears any shown error as soon as the user edits the input.
        emailUsernameEditText.addTextChangedListener(new EditTextWatcher(emailUsernameEditText));

        messageTextView = (TextView) rootView
                .findViewById(R.id.messageTextView);

        applyButton = (Button) rootView.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(applyButtonOnClickListener);
        
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes the dialog when the fragment leaves its activity so it does not outlive it.
        dismissProgressDialog();
    }

    
    /**
     * The email rule is chosen when the text contains '@' and the username rule otherwise, so
     * "me@x" is rejected as an email while "me_x" passes as a username. On success the text is
     * stored in mEmailUsername and true is returned. On failure the field is cleared, the matching
     * MSG_INVALID_* code is posted and false is returned.
     */
    private boolean validateInputs() {
        int what = MSG_SUCCESS;
        
        String tmpEmailUsername = emailUsernameEditText.getText().toString();
        if (tmpEmailUsername.contains("@")) {
            if (!PATTERN_EMAIL.matcher(tmpEmailUsername).matches()
                    && what == MSG_SUCCESS) {
                what = MSG_INVALID_EMAIL;
            }
        } else {
            if (!PATTERN_USERNAME.matcher(tmpEmailUsername).matches()
                    && what == MSG_SUCCESS) {
                what = MSG_INVALID_USERNAME;
            }
        }
        
        if (what == MSG_SUCCESS) {
            mEmailUsername = tmpEmailUsername;
            return true;
        }
        
        mEmailUsername = null;

        mainHandler.sendEmptyMessage(what);

        return false;
    }

    /**
     * Posts MSG_PROCESSING to clear the message line, then calls SatWebClient.forgetPassword with
     * mEmailUsername on a new thread. A "success" status opens the done view. Any other status
     * shows error_msg through MSG_ERROR when present, and is treated as a connection failure when
     * absent.
     */
    private void forgetPassword() {
        mainHandler.sendEmptyMessage(MSG_PROCESSING);

        new Thread(new Runnable() {

            @Override
            public void run() {
                SatWebClient satWebClient = SatWebClient.getInstance();
                JSONObject result = satWebClient.forgetPassword(mEmailUsername);
                try {
                    if (result.getString("status").equals("success")) {
                        dismissProgressDialog();
                        showEmailSendedView();
                    } else {
                        if (result.has("error_msg")) {
                            Message msg = mainHandler.obtainMessage(
                                    MSG_ERROR, result.getString("error_msg"));
                            mainHandler.sendMessage(msg);
                        } else {
                            // Cannot connect to the server.
                            mainHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                        }
                        
                        // Cleared so a later attempt must pass validateInputs again before a value
                        // is sent.
                        mEmailUsername = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns early once the fragment has no activity. Otherwise the content of fragmentHolder is
     * replaced with the done fragment. commitAllowingStateLoss lets the commit run even after the
     * activity saved its state, though that change may then be lost on restore.
     */
    private void showEmailSendedView() {
        if (getActivity() == null) {
            return;
        }

        Fragment fragment = ForgetPasswordDoneFragment.newFragment(
                forgetPasswordDoneFragmentCallback);
        
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentHolder, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }
    

    /**
     * Clears the message line after each edit, so a stale error vanishes once the input changes.
     */
    private class EditTextWatcher implements TextWatcher {

        public EditTextWatcher(EditText editText) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            showMessage("");
        }

    }

    /**
     * Moves focus to the field in error; no other styling is applied.
     */
    private void setErrorStyleAndFocusOnEditText(EditText editText) {
        editText.requestFocus();
    }

    
    /**
     * Both overloads colour the message line with the error colour. They return early when
     * detached, because the colour resource is read through the activity.
     */
    private void showErrorMessage(int resId) {
        if (getActivity() == null) {
            return;
        }
        
        messageTextView.setTextColor(
                getActivity().getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(resId);
    }

    private void showErrorMessage(String text) {
        if (getActivity() == null) {
            return;
        }

        messageTextView.setTextColor(
                getActivity().getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(text);
    }

    /**
     * Resets the message line to the normal label colour and empties its text.
     */
    private void showMessage(String text) {
        if (getActivity() == null) {
            return;
        }
        
        messageTextView.setTextColor(
                getActivity().getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText("");
    }

    /**
     * Wraps the callback weakly; calling again replaces the previous reference.
     */
    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<Callback>(cb);
    }

    public Callback getCallback() {
        return (callbackRef != null ? callbackRef.get() : null);
    }
    
    /**
     * Setting the field to null makes repeated calls from mainHandler and onDetach harmless
     * no-ops.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Implemented by the host to learn that the reset request succeeded.
     */
    public interface Callback {
        
        void onForgetPasswordSuccess();
    }

}
