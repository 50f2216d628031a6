/*
 * Shows the settings screens inside one fragment container, picking the fragment from the current
 * State. A list of SettingConfig rows, built once in onCreate, feeds the main list fragment.
 * Tapping a row either opens another activity (an email chooser or the FAQ) or pushes the current
 * State onto stateStack, switches to the row's State and launches its fragment. Back presses pop
 * stateStack and the fragment back stack together so both stay in step, and the title follows
 * currentConfig. The audio-out row stores its value in shared preferences and reports it to the
 * server.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.DummySectionFragment;
import com.torvotro.android.babymonitor.util.TorvotroServer;
import com.syvavio.android.ui.MacaronToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SettingsActivity extends FragmentActivity {

    /**
     * The id doubles as the fragment tag in launch and, for contact and FAQ, as the argument
     * passed to DummySectionFragment.
     */
    private enum State {
        STATE_MAIN_LIST("State.MainList"),
        STATE_ACCOUNT("State.Account"),
        STATE_ENABLE_AUDIO_MODE("State.enable_audio_out"),
        STATE_GOOGLE_DRIVE_STORAGE_GOOGLE_AUTH("State.GoogleDriveStorage.GoogleAuth"),
        STATE_VERSION("State.Version"),
        STATE_CONTACT_US("State.ContactUs"),
        STATE_GUEST_ACCOUNT("State.GuestAccount"),
        STATE_FAQ("State.Faq");

        private final String id;

        State(String id) {
            this.id = id;
        }
    }

    /**
     * Used as both the shared preferences file name and the key inside it for the audio-out flag.
     */
    public static final String AUDIO_MODE = "Audio mode";
    private Handler mainHandler;
    private MacaronToast macaronToast;
    /**
     * Pushed on each screen-opening row tap and popped on each handled back press.
     */
    private Stack<State> stateStack;
    private State state;
    private List<SettingConfig> settingConfigs;
    /**
     * The row whose screen is open, or null on the main list; its titleId sets the window title.
     */
    private SettingConfig currentConfig;
    private boolean isGuestMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mainHandler = new Handler();
        macaronToast = new MacaronToast(this);

        state = State.STATE_MAIN_LIST;
        stateStack = new Stack<State>();

        // get Guest Mode flag from preference
        UserPreferences userPreferences = UserPreferences.getDefault();
        isGuestMode = (Boolean) userPreferences.get(UserPreferences.Key.KeyGuestMode);

        currentConfig = null;

        initSettingConfigs();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start but adds a fragment only when none with the current state's tag
        // exists, so returning to the activity keeps the shown screen.
        launch();
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        boolean handled = back();
        // With nothing pushed, the default back handling runs.
        if (!handled) {
            super.onBackPressed();
        }
    }

    private void initSettingConfigs() {
        settingConfigs = new ArrayList<SettingConfig>();

        // Rows appear in the order added here, and a tapped position indexes back into this list.
        SettingConfig accountConfig = new SettingStateConfig(R.drawable.ic_account, R.string.account, State.STATE_ACCOUNT);
        settingConfigs.add(accountConfig);

        SettingConfig audioConfig = new SettingConfig(R.drawable.ic_notification, R.string.enable_audio_out,
                getSharedPreferences(AUDIO_MODE, Context.MODE_PRIVATE).getBoolean(AUDIO_MODE, false),
                new CompoundButton.OnCheckedChangeListener (){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // commit writes synchronously, then the same value is sent to the server
                        // for this device's UDID.
                        getSharedPreferences(AUDIO_MODE, Context.MODE_PRIVATE).edit()
                                .putBoolean(AUDIO_MODE, isChecked)
                                .commit();
                        String udid = (String)UserPreferences.getDefault().get(UserPreferences.Key.KeyMobileDeviceUDID);
                        TorvotroServer.modifyDevice(udid,isChecked);
                    }
                });
        settingConfigs.add(audioConfig);

        SettingConfig versionConfig = new SettingStateConfig(R.drawable.ic_versioninfo, R.string.version_info, State.STATE_VERSION);
        settingConfigs.add(versionConfig);

        SettingConfig contactConfig = new SettingStateConfig(R.drawable.ic_contactus, R.string.contact_us, State.STATE_CONTACT_US);
        settingConfigs.add(contactConfig);

        // Guest sessions get no guest account row, which moves the FAQ row up one position.
        if (!isGuestMode) {
            SettingConfig guestConfig = new SettingStateConfig(R.drawable.ic_guest, R.string.guest_account, State.STATE_GUEST_ACCOUNT);
            settingConfigs.add(guestConfig);
        }

        SettingConfig faqConfig = new SettingStateConfig(R.drawable.ic_help, R.string.setting_faq, State.STATE_FAQ);
        settingConfigs.add(faqConfig);
    }

    private void launch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(state.id);
        if (fragment == null) {
            // Every screen except the main list goes on the fragment back stack, so popping
            // returns to the list.
            boolean addToBackStack = true;
            switch(state) {
                case STATE_MAIN_LIST:
                    fragment = SettingsListFragment.newFragment(settingConfigs, settingsListCallback);
                    addToBackStack = false;
                    break;
                case STATE_ACCOUNT:
                    fragment = AccountFragment.newFragment();;
                    break;
                case STATE_VERSION:
                    // Stays empty if the package lookup fails.
                    String version = "";
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    fragment = DummySectionFragment.newFragment(version);
                    break;
                case STATE_CONTACT_US:
                    fragment = DummySectionFragment.newFragment(state.id);
                    break;
                case STATE_GOOGLE_DRIVE_STORAGE_GOOGLE_AUTH:
                    fragment = GoogleAuthFragment.newFragment(googleAuthCallback);
                    break;
                case STATE_GUEST_ACCOUNT:
                    fragment = GuestAccountFragment.newFragment();
                    break;
                case STATE_FAQ:
                    fragment = DummySectionFragment.newFragment(state.id);
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentHolder, fragment, state.id);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            // Allows committing even after the activity's state was saved, though such a change
            // can be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    private boolean back() {
        boolean handled = false;
        if (stateStack.size() != 0) {
            handled = true;
            state = stateStack.pop();
            // Only a return to the main list clears currentConfig, resetting the title to the
            // settings label.
            if (state == State.STATE_MAIN_LIST) {
                currentConfig = null;
            }
            // Pops the fragment back stack in the same step so the shown fragment matches the
            // restored state.
            getSupportFragmentManager().popBackStack();
            updateTitle();
        }
        return handled;
    }

    private void updateTitle() {
        final int titleId = (currentConfig == null) ? R.string.action_settings : currentConfig.titleId;
        // Posting defers setTitle to the main thread's queue, using the title id captured now.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTitle(titleId);;
            }
        });
    }

    private SettingsListFragment.Callback settingsListCallback = new SettingsListFragment.Callback() {
        @Override
        public void onSettingsListItemClick(int position) {
            SettingStateConfig config = (SettingStateConfig) settingConfigs.get(position);
            // Contact and FAQ start other activities and leave state and the stack untouched.
            if (config.state == State.STATE_CONTACT_US) {
                Intent contactUsIntent = new Intent(Intent.ACTION_SEND);
                contactUsIntent.setType("text/html");
                contactUsIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@nursery-cloud.example"});
                contactUsIntent.putExtra(Intent.EXTRA_SUBJECT, "Nursery Cam");
                startActivity(Intent.createChooser(contactUsIntent, "Send Email"));
            } else if (config.state == State.STATE_FAQ) {
                Intent faqIntent = new Intent(SettingsActivity.this, ZendeskActivity.class);
                startActivity(faqIntent);
            } else {
                // The current state is saved before switching so back can restore it.
                stateStack.push(state);
                state = config.state;
                currentConfig = config;
                launch();
                updateTitle();
            }
        }
    };

    private GoogleAuthFragment.Callback googleAuthCallback = new GoogleAuthFragment.Callback() {
        @Override
        public void onGoogleAuthFinish(boolean isBindSuccess) {
            // Returns to the previous screen before showing the result toast.
            back();

            if (isBindSuccess){
                macaronToast.showToast(false, getString(R.string.binding_successfully));
            }else{
                macaronToast.showToast(true, getString(R.string.binding_failed));
            }
        }
    };

    /**
     * Pairs a row with the State its tap switches to; it has no checked state or listener.
     */
    private static class SettingStateConfig extends SettingConfig {
        public State state;

        public SettingStateConfig(int iconId, int titleId, State state) {
            super(iconId, titleId);
            this.state = state;
        }
    }
    /**
     * Reads the flag the audio row writes, false when never saved.
     */
    public static boolean enableAudioMode(Context context) {
        return context.getSharedPreferences(AUDIO_MODE, Context.MODE_PRIVATE).getBoolean(AUDIO_MODE, false);
    }

}
