/*
 * Runs the login screen, which can sign a user in two ways. One is a username and password checked
 * against local patterns and handed to the host's Callback.login with type "sat" on a worker
 * thread. The other is Google Sign-In, whose server auth code is exchanged for an access token,
 * then for account details that go to Callback.login with type "google". Failures come back to the
 * main thread through mainHandler, which shows an error and re-enables the login button. The
 * remember checkbox and the saved username, password and login type in UserPreferences decide what
 * onStart pre-fills.
 */
package com.torvotro.android.babymonitor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.util.FontManager;
import com.torvotro.android.babymonitor.util.HttpPostTask;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host reaches this fragment only through the Callback interface, held weakly, so every action
 * first checks that getCallback still returns an object.
 */
public class LoginFragment extends Fragment {
    /**
     * What codes mainHandler switches on; only MESSAGE_LOGIN_FAIL is sent anywhere in this class.
     */
    private static final int MESSAGE_LOGIN_FAIL = -1;
    private static final int MESSAGE_LOGIN_SUCCESS = 1;
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * pick out the Google Sign-In result.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * The whole string must match, 4 to 32 characters: "ab@c" passes as a username, while "abc" is
     * too short; the password set is the same but without '@', so "p@ss" fails as a password.
     */
    private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_@-]{4,32}");
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

    private EditText usernameEditText;
    private EditText passwordEditText;
    private TextView messageTextView;
    private Button loginButton;
    private ImageButton googleLoginButton;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set only when both fields pass validation, read by the login thread, and cleared by
     * mainHandler after a failure.
     */
    private String username;
    private String password;
    /**
     * A username to show once on the next onStart, taking priority over the remembered
     * credentials.
     */
    private String newUsername;
    /**
     * Weak, so this fragment does not keep the host alive; once the referent is collected,
     * getCallback returns null and the buttons do nothing.
     */
    private WeakReference<Callback> callbackRef;

    /**
     * Use this factory rather than the bare constructor so the callback reference is set before
     * any click arrives.
     */
    public static LoginFragment newFragment(Callback cb) {
        LoginFragment fragment = new LoginFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        if (container == null){
            // Nothing to attach to, so no view is created.
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        CheckBox remember = (CheckBox) rootView.findViewById(R.id.remember);

        usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
        usernameEditText.addTextChangedListener(new EditTextWatcher());
        usernameEditText.requestFocus();

        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(new EditTextWatcher());

        messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        googleLoginButton = (ImageButton) rootView.findViewById(R.id.googleLoginButton);
        loginButton.setOnClickListener(loginButtonOnClickListener);
        googleLoginButton.setOnClickListener(googleLoginButtonOnClickListener);

        Button createAccountButton = (Button) rootView.findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(createAccountButtonOnClickListener);

        Button forgetPasswordButton = (Button) rootView.findViewById(R.id.forgetPasswordButton);
        forgetPasswordButton.setOnClickListener(forgetPasswordButtonOnClickListener);
        
        // Each toggle writes the choice to UserPreferences at once, so the stored flag never waits
        // for a login to finish.
        remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPreferences userPreferences = UserPreferences.getDefault();
                userPreferences.put(UserPreferences.Key.KeyRemember, isChecked);
            }
        });

        // A missing KeyRemember entry counts as false; setChecked runs after the listener is
        // attached, so switching the box to checked here writes the same value straight back.
        UserPreferences userPreferences = UserPreferences.getDefault();
        Object object = userPreferences.get(UserPreferences.Key.KeyRemember);
        boolean isRemember = (object == null) ? false : (Boolean) object;
        remember.setChecked(isRemember);

        String serverClientId = getString(R.string.server_client_id);
        // Asks for an ID token and a server auth code for the same server client id plus the
        // email; getAccessToken needs the auth code for its exchange.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId, false)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to the activity's lifecycle; onStop undoes
        // this when the client is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // This button runs the in-fragment Google flow through signIn, unlike googleLoginButton,
        // which only tells the host.
        SignInButton signInButton = (SignInButton) rootView.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pending newUsername is shown once and then cleared, so later restarts fall back to the
        // remembered credentials.
        if (newUsername != null) {
            showUsernameAndPassword(newUsername, null);
            newUsername = null;
        } else {
            UserPreferences userPreferences = UserPreferences.getDefault();
            boolean rememberPassword = (Boolean) userPreferences.get(
                    UserPreferences.Key.KeyRemember);
            String username = (String) userPreferences.get(UserPreferences.Key.KeyUsername);
            String password = (String) userPreferences.get(UserPreferences.Key.KeyPassword);
            // Remembered credentials are filled in only for a non-Google login; any failure
            // reading KeyLoginType leaves it null, and null counts as non-Google.
            if (rememberPassword){
                String loginType = null;
                try {
                    loginType = (String)userPreferences.get(UserPreferences.Key.KeyLoginType);
                } catch (Exception e) {
                }
                if (loginType == null || (!loginType.equals("google"))) {
                    showUsernameAndPassword(username, password);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a connected client is released; one that never connected is left alone.
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    private class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to either field clears the status line, so an old error vanishes as soon as
            // the user types.
            messageTextView.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The flow is: network check, lock the button, hide the keyboard, validate, then log in off
     * the main thread.
     */
    private ElapsedTimeOnClickListener loginButtonOnClickListener =
            new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            boolean networkStatus = ((MainActivity) getActivity()).isOnline();
            if (!networkStatus) {
                messageTextView.setTextColor(getResources()
                        .getColor(R.color.macaron_text_label_error));
                FontManager fontManager = FontManager.getInstance();
                messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
                messageTextView.setText(R.string.check_network);
            } else {
                // The button stays disabled until mainHandler handles a message; a successful
                // login sends none, so it stays disabled then.
                loginButton.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
                // Validation also copies the field text into username and password, which the
                // worker thread reads.
                if (validateUsernameAndPassword() == true) {
                    messageTextView.setTextColor(getResources()
                            .getColor(R.color.macaron_text_label));
                    FontManager fontManager = FontManager.getInstance();
                    messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
                    messageTextView.setText(R.string.sign_in);
                    final Callback cb = getCallback();
                    if (cb != null) {
                        // Callback.login runs on a new thread, and only a false result is reported
                        // back, through mainHandler rather than by touching views from this
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = cb.login("sat", username, password);
                                if (!success) {
                                    mainHandler.sendEmptyMessage(MESSAGE_LOGIN_FAIL);
                                }
                            }
                        }).start();
                    }
                } else {
                    // Invalid input goes through the same handler path as a rejected login, so it
                    // gets the same message and button re-enable.
                    mainHandler.sendEmptyMessage(MESSAGE_LOGIN_FAIL);
                }
            }
        }
    };

    private ElapsedTimeOnClickListener createAccountButtonOnClickListener =
            new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            final Callback cb = getCallback();
            if (cb != null) {
                cb.onCreateAccountButtonClick();
            }
        }
    };

    private ElapsedTimeOnClickListener forgetPasswordButtonOnClickListener =
            new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            final Callback cb = getCallback();
            if (cb != null) {
                cb.onForgetPasswordButtonClick();
            }
        }
    };

    /**
     * Disables itself before delegating, and nothing in this class enables it again.
     */
    private View.OnClickListener googleLoginButtonOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleLoginButton.setEnabled(false);
                    final Callback cb = getCallback();
                    if (cb != null) {
                        cb.onGoogleOpenIdButtonClick();
                    }
                }
            };

    /**
     * Both patterns are always checked; the fields change only when both match, so a half-valid
     * pair never replaces the previous values.
     */
    private boolean validateUsernameAndPassword() {
        String tmpUsername = usernameEditText.getText().toString();
        String tmpPassword = passwordEditText.getText().toString();
        boolean pass = true;

        if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
            pass = false;
        }

        if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
            pass = false;
        }

        if (pass) {
            username = tmpUsername;
            password = tmpPassword;
        }

        return pass;
    }

    private void showUsernameAndPassword(String username, String password) {
        // Only the username is filled in; the password field stays blank.
        usernameEditText.setText(username);
    }

    /**
     * Takes effect on the next onStart, not right away.
     */
    public void setNewUsername(String username) {
        newUsername = username;
    }

    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<Callback>(cb);
    }

    /**
     * Returns null both before setCallback is called and after the weakly held callback has been
     * collected.
     */
    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    /**
     * Implemented by the host; the four-argument login carries the email for the "google" type,
     * and logout is how this fragment backs out of a failed Google login.
     */
    public interface Callback {
        boolean login(String loginType, String username, String password);
        boolean login(String loginType, String username, String password, String email);
        void logout();
        void onCreateAccountButtonClick();
        void onForgetPasswordButtonClick();
        void onGoogleOpenIdButtonClick();
    }

    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A message that arrives after the fragment is detached is dropped, since getResources
            // and the views are unusable then.
            if (LoginFragment.this.isAdded()) {
                switch (msg.what) {
                    case MESSAGE_LOGIN_SUCCESS:
                        break;
                    case MESSAGE_LOGIN_FAIL:
                        messageTextView.setTextColor(getResources()
                                .getColor(R.color.macaron_text_label_error));
                        FontManager fontManager = FontManager.getInstance();
                        messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
                        messageTextView.setText(R.string.invalid_username_or_password);

                        // Clears the stored credentials so a later attempt must pass validation
                        // again.
                        username = null;
                        password = null;
                        break;
                }
                // Re-enables the button after every handled message while the fragment is added,
                // whatever its code.
                loginButton.setEnabled(true);
            }
        }
    };

    /**
     * The sign-in activity's result comes back to onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result is only logged, and the user stays on this screen.
        if (requestCode == RC_SIGN_IN) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else {
                Log.e("bamboo", "Google Sign In resultCode = " + resultCode);
            }
        }
    }

    /**
     * An unsuccessful result ends the flow silently; a successful one passes the account's server
     * auth code on for exchange.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String authCode = acct.getServerAuthCode();
            getAccessToken(authCode);
        }
    }

    /**
     * Builds a standard OAuth 2.0 authorization_code grant with the client credentials from string
     * resources, posted to the Google token endpoint.
     */
    private void getAccessToken(String authCode){
        String service = "https://www.googleapis.com/oauth2/v4/token";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
        nameValuePairs.add(new BasicNameValuePair("client_id",
                getString(R.string.server_client_id)));
        nameValuePairs.add(new BasicNameValuePair("client_secret",
                getString(R.string.client_secret)));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", ""));
        nameValuePairs.add(new BasicNameValuePair("code", authCode));

        // A successful reply must carry access_token, which is then sent to the account service; a
        // failed request or a reply without that key stops the flow with no message.
        HttpPostTask post = new HttpPostTask(service, new HttpPostTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try{
                    String accessToken = result.getString("access_token");
                    getSatAccountInfo(accessToken);
                }
                catch (JSONException e) {}
            }
            @Override
            public void onFailed(){

            }
        });
        post.execute(nameValuePairs);
    }

    /**
     * Posts the Google access token to the account service, which answers either with a status of
     * "fail" and an error_msg or with the email, username and pwd used for the app login.
     */
    private void getSatAccountInfo(String accessToken){
        String service = "https://auth.vendor.example/google_oauth.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("oem_id", "G06"));
        nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));

        HttpPostTask postTask = new HttpPostTask(service, new HttpPostTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A "fail" status signs the Google account out so the next attempt shows the
                    // account picker again, then shows the server's error_msg text while the
                    // screen is still there.
                    if (result.getString("status").equals("fail")) {
                        if (mGoogleApiClient.isConnected()) {
                            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    result.getString("error_msg"), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // If any of these three keys is missing, getString throws and the catch
                        // below calls logout.
                        final String email = result.getString("email");
                        final String username = result.getString("username");
                        final String pwd = result.getString("pwd");
                        final Callback callback = getCallback();
                        if (callback != null){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs off the calling thread, like the password login; a
                                    // false result leads to logout instead of an on-screen error.
                                    boolean logined = callback.login("google", username, pwd, email);
                                    if (!logined) {
                                        // The callback is fetched again because the weak reference
                                        // may have been cleared while login ran.
                                        Callback currentCallback = getCallback();
                                        if (currentCallback != null) {
                                            currentCallback.logout();
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }
                catch (JSONException e) {
                    // A malformed reply backs out through logout, if a callback is still around.
                    final Callback callback = getCallback();
                    if (callback != null){
                        callback.logout();
                    }
                }
            }
            @Override
            public void onFailed() {

            }
        });
        postTask.execute(nameValuePairs);
    }
}
