/*
 * Runs the create-account form: on an Apply tap the four fields are checked against fixed
 * patterns, and if all pass, an account is requested from SatWebClient on a worker thread. Every
 * outcome is posted as a message code to mainHandler, which shows the status or error text, moves
 * focus to the field at fault and enables the Apply button again. Editing a field clears the
 * message label through EditTextWatcher. On success the Callback receives the username and
 * password, called from the worker thread, before the success code reaches the handler.
 */
package com.torvotro.android.babymonitor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class CreateAccountFragment extends Fragment {
    /**
     * Progress code; it is the one code after which mainHandler keeps the Apply button disabled,
     * because a final code follows.
     */
    private static final int MSG_CREATING_ACCOUNT = 4096 + 1;
    private static final int MSG_SUCCESS = 0;

    /**
     * The failure codes are offsets from one base, distinct from the progress and success codes;
     * mainHandler compares codes only for equality.
     */
    private static final int MSG_CREATE_ACCOUNT_FAIL             = 61440 + 1;
    private static final int MSG_CREATE_ACCOUNT_FAIL_IN_USE      = 61440 + 2;
    private static final int MSG_CREATE_EMAIL_FAIL_IN_USE        = 61440 + 3;
    private static final int MSG_INVALID_USERNAME                = 61440 + 257;
    private static final int MSG_INVALID_PASSWORD                = 61440 + 258;
    private static final int MSG_UNMATCH_PASSWORD                = 61440 + 259;
    private static final int MSG_INVALID_EMAIL                   = 61440 + 260;

    /**
     * matches() needs the whole text to fit: 4 to 32 letters, digits, underscores or hyphens, so
     * baby_01 passes while ab (too short) and a b c d (spaces) fail. The password uses the same
     * rule.
     */
    private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
    private static final Pattern PATTERN_EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * Held weakly, so the fragment does not keep the caller alive; getCallback returns null once
     * it is gone.
     */
    private WeakReference<Callback> callbackRef;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText emailEditText;
    private TextView messageTextView;
    private Button applyButton;

    /**
     * Copies of the validated inputs, set by validateInputs before createAccount starts the worker
     * that reads them; cleared to null when validation fails.
     */
    private String username;
    private String password;
    private String email;

    public interface Callback {
        void onCreateAccountSuccess(String username, String password);
    }

    /**
     * Any edit resets the style of this field and its partner, and blanks the message label.
     */
    private class EditTextWatcher implements TextWatcher {
        private EditText editText;
        private EditText otherEditText;

        public EditTextWatcher(EditText editText) {
            this.editText = editText;
            this.otherEditText = null;
        }

        /**
         * Used for the password pair, so editing either field also resets the other one that a
         * mismatch marked.
         */
        public EditTextWatcher(EditText editText, EditText otherEditText) {
            this.editText = editText;
            this.otherEditText = otherEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setNormalStyleToEditText(editText);

            if (otherEditText != null)
                setNormalStyleToEditText(otherEditText);

            showMessage("");
        }
    };

    public static CreateAccountFragment newFragment(Callback callback) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Returns no view when there is no container.
        if (container == null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_create_account, container, false);
        usernameEditText = (EditText)rootView.findViewById(R.id.usernameEditText);
        usernameEditText.addTextChangedListener(new EditTextWatcher(usernameEditText));
        passwordEditText = (EditText)rootView.findViewById(R.id.passwordEditText);
        confirmPasswordEditText = (EditText)rootView.findViewById(R.id.confirmPasswordEditText);
        passwordEditText.addTextChangedListener(new EditTextWatcher(passwordEditText, confirmPasswordEditText));
        confirmPasswordEditText.addTextChangedListener(new EditTextWatcher(confirmPasswordEditText, passwordEditText));
        emailEditText = (EditText)rootView.findViewById(R.id.emailEditText);
        emailEditText.addTextChangedListener(new EditTextWatcher(emailEditText));
        messageTextView = (TextView)rootView.findViewById(R.id.messageTextView);
        applyButton = (Button)rootView.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(applyButtonOnClickListener);

        // The hint dialog is shown each time this method builds the view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.create_account_hint);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return rootView;
    }

    private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View view) {
            // Disabled first so repeated taps cannot start a second request; mainHandler enables
            // it again for every code except MSG_CREATING_ACCOUNT, including validation failures.
            applyButton.setEnabled(false);

            if (validateInputs()) {
                createAccount();
            }
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment; the codes the worker posts are handled there, and the view updates run on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATING_ACCOUNT:
                    showMessage(R.string.registering);
                    break;
                case MSG_CREATE_ACCOUNT_FAIL:
                    showErrorMessage(R.string.error);
                    break;
                case MSG_CREATE_ACCOUNT_FAIL_IN_USE:
                    setErrorStyleAndFocusOnEditText(usernameEditText);
                    showErrorMessage(R.string.account_in_use);
                    break;
                case MSG_CREATE_EMAIL_FAIL_IN_USE:
                    setErrorStyleAndFocusOnEditText(emailEditText);
                    showErrorMessage(R.string.email_in_use);
                    break;
                case MSG_INVALID_USERNAME:
                    setErrorStyleAndFocusOnEditText(usernameEditText);
                    showErrorMessage(R.string.invalid_username);
                    break;
                case MSG_INVALID_PASSWORD:
                    setErrorStyleAndFocusOnEditText(passwordEditText);
                    showErrorMessage(R.string.invalid_password);
                    break;
                case MSG_UNMATCH_PASSWORD:
                    setErrorStyleAndFocusOnEditText(passwordEditText);
                    setErrorStyleAndFocusOnEditText(confirmPasswordEditText);
                    showErrorMessage(R.string.unmatch_password);
                    break;
                case MSG_INVALID_EMAIL:
                    setErrorStyleAndFocusOnEditText(emailEditText);
                    showErrorMessage(R.string.invalid_email);
                    break;
                case MSG_SUCCESS:
                    // Do nothing
                    break;
                default:
                    break;
            }

            // MSG_CREATING_ACCOUNT is followed by a final code from the worker, so the button
            // stays disabled until that code arrives.
            if (msg.what != MSG_CREATING_ACCOUNT)
                applyButton.setEnabled(true);
        }
    };

    private boolean validateInputs() {
        // The checks run in a fixed order and only the first failure is kept: with username ab and
        // mismatched passwords, only MSG_INVALID_USERNAME is sent.
        int errorMessage = MSG_SUCCESS;     // no error

        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        String email = emailEditText.getText().toString();

        // Validate username
        if (!PATTERN_USERNAME.matcher(username).matches()) {
            if (errorMessage == MSG_SUCCESS)
                errorMessage = MSG_INVALID_USERNAME;
        }

        // Validate password
        if (!PATTERN_PASSWORD.matcher(password).matches()) {
            if (errorMessage == MSG_SUCCESS)
                errorMessage = MSG_INVALID_PASSWORD;
        }

        // Validate matching password
        if (!password.equals(confirmPassword)) {
            if (errorMessage == MSG_SUCCESS)
                errorMessage = MSG_UNMATCH_PASSWORD;
        }

        // Validate email
        if (!PATTERN_EMAIL.matcher(email).matches()) {
            if (errorMessage == MSG_SUCCESS)
                errorMessage = MSG_INVALID_EMAIL;
        }

        if (errorMessage == MSG_SUCCESS) {
            this.username = username;
            this.password = password;
            this.email = email;
            return true;
        }

        this.username = null;
        this.password = null;
        this.email = null;
        // The error code goes through the handler like the worker's codes, so it also re-enables
        // the Apply button.
        mainHandler.sendEmptyMessage(errorMessage);
        return false;
    }

    /**
     * Shows the registering text first; the worker then posts exactly one final code.
     */
    private void createAccount() {
        mainHandler.sendEmptyMessage(MSG_CREATING_ACCOUNT);

        new Thread(new Runnable() {
            @Override
            public void run() {
                int msg = MSG_SUCCESS;
                SatWebClient satWebClient = SatWebClient.getInstance();
                // A null result means the account was created; any other value is an error text
                // matched below.
                String errorMessage = satWebClient.createAccount(username, password, email);

                if (errorMessage == null) {
                    Callback callback = getCallback();
                    if (callback != null)
                        callback.onCreateAccountSuccess(username, password);
                }
                else {
                    // Only these two exact texts map to a field-specific error; any other text,
                    // including different wording or case, falls back to the generic error.
                    if (errorMessage.equals("Name already in use.")) {
                        msg = MSG_CREATE_ACCOUNT_FAIL_IN_USE;
                    }else if (errorMessage.equals("E-mail is already in use.")) {
                        msg = MSG_CREATE_EMAIL_FAIL_IN_USE;
                    }
                    else {
                        msg = MSG_CREATE_ACCOUNT_FAIL;
                    }

                }

                // MSG_SUCCESS has no visible effect in the handler apart from enabling the button
                // again.
                mainHandler.sendEmptyMessage(msg);
            }
        }).start();
    }

    private void setNormalStyleToEditText(EditText editText) {
    }

    /**
     * Only moves focus; when two fields are marked, as for a password mismatch, the later call
     * leaves focus on the confirm field.
     */
    private void setErrorStyleAndFocusOnEditText(EditText editText) {
        editText.requestFocus();
    }

    /**
     * Skipped when the fragment is detached, since the colour comes from the activity's resources.
     */
    private void showErrorMessage(int messageId) {
        if (getActivity() != null) {
            messageTextView.setTextColor(getActivity().getResources().getColor(R.color.macaron_text_label_error));
            messageTextView.setText(messageId);
        }
    }

    private void showMessage(int messageId) {
        messageTextView.setTextColor(getActivity().getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText(messageId);
    }

    private void showMessage(String message) {
        messageTextView.setTextColor(getActivity().getResources().getColor(R.color.macaron_text_label));
        // The given text is not shown; the label is cleared instead
        messageTextView.setText("");
    }

    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<>(cb);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }
}
