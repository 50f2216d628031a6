/*
 * Provides the per-camera options screen. A camera is picked directly when exactly one profile is
 * passed in, and otherwise through a device list. It then shows a settings list whose rows change
 * the camera over HTTP on its local address and store each choice in SharedPreferences under keys
 * prefixed with the camera's MAC address. The child fragment manager holds one screen per State,
 * and back() pops between them. Setting changes set mIsModified, and updateOptions, run from
 * onPause and when backing out of the settings screen, pushes the stored values to the Torvotro
 * server once. Notification blocking for motion and audio detection is synced separately through
 * SatWebClient on a background thread.
 */
package com.torvotro.android.babymonitor.ui.option;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.storage.DeviceConfiguration;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.OnBackPressedListener;
import com.torvotro.android.babymonitor.ui.device.DeviceListFragment;
import com.torvotro.android.babymonitor.ui.dialog.SingleChoiseDialogFragment;
import com.torvotro.android.babymonitor.ui.music.MusicUtil;
import com.torvotro.android.babymonitor.ui.setting.SettingConfig;
import com.torvotro.android.babymonitor.ui.setting.SettingsListFragment;
import com.torvotro.android.babymonitor.ui.wizard.WifiSettingActivity;
import com.torvotro.android.babymonitor.util.TorvotroServer;
import com.torvotro.android.babymonitor.util.HttpClientTask;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the options screens as child fragments and implements OnBackPressedListener, so back() can
 * report whether a press was consumed by moving between those screens.
 */
public class OptionSectionFragment extends Fragment implements OnBackPressedListener {
    /**
     * Bundle key for the ArrayList of SatDeviceProfile read in onCreate; a missing list becomes
     * empty, which sends init to the device list screen.
     */
    public static final String
            ARGS_PROFILES = "OptionSectionFragment.Args.Profiles";
    /**
     * Stored under the "quality" preference and listed in videoQualityLevels; the order LOW,
     * MEDIUM, HIGH matches the order in which prepareVideoQualityItems checks the camera's
     * streams.
     */
    private static final int
            VIDEO_QUALITY_LOW = 0,
            VIDEO_QUALITY_MEDIUM = 1,
            VIDEO_QUALITY_HIGH = 2;
    /**
     * Tags for the single-choice dialogs shown in the child fragment manager.
     */
    private static final String
            TAG_VIDEO_QUALITY = "OptionSectionFragment.Tag.VideoQuality",
            TAG_AUDIO_DETECT = "OptionSectionFragment.Tag.AudioDetect",
            TAG_NIGHT_VISION = "OptionSectionFragment.Tag.NightVision";
    /**
     * Lowest firmware version, compared as an integer, at which the night vision and lullaby rows
     * appear for a camera with infrared control; for example a stored firmware of "20160407" shows
     * them and "20160301" does not.
     */
    private static final int AONI_FIRMWARE_VERSION = 20160407;

    /**
     * The selected camera as held by SatManager, set in init or deviceListCallback and read by the
     * online checks, deleteDevice and the server push.
     */
    SatDevice mSatDevice;
    SatManager mSatManager;
    /**
     * Per-camera command set built from the device uid; it supplies the CGI paths and constants
     * that are appended to the local address.
     */
    CameraCommand mCameraCommand;

    /**
     * Current screen; back() treats null as STATE_SETTINGS.
     */
    private State state;

    private ArrayList<SatDeviceProfile> satDeviceProfiles;
    /**
     * Profile chosen automatically or from the list; its uid is used for delete, rename, Wi-Fi
     * setup and notification config.
     */
    private SatDeviceProfile selectedProfile;

    /*device info*/
    private String mDeviceLocalIp;
    /**
     * Port paired with mDeviceLocalIp: 80 when the camera is on the LAN, otherwise the port of its
     * "WBSS" service.
     */
    private int mDeviceLocalPort;
    /**
     * Prefix for every preference key of this camera, so several cameras keep separate values in
     * the one "OptionConfig" file.
     */
    private String mDeviceMac;

    /*video quality*/
    private List<String> videoQualityPurposes = new ArrayList<>();
    /**
     * Kept parallel to videoQualityPurposes and videoQualityItems: entry i is the VIDEO_QUALITY_*
     * level of dialog row i.
     */
    private List<Integer> videoQualityLevels = new ArrayList<>();
    /**
     * Labels shown in the video quality dialog; empty until prepareVideoQualityItems runs.
     */
    private CharSequence[] videoQualityItems = new CharSequence[0];

    /*motion and audio detect*/
    private CharSequence[] mMotionDetectItems = new CharSequence[0];
    private CharSequence[] mAudioDetectItems = new CharSequence[0];
    /**
     * Rows are auto, manual night and manual day; the chosen index is stored as-is under "night".
     */
    private CharSequence[] mNightVisionItems = new CharSequence[0];


    /*setting list*/
    private List<SettingConfig> mSettingConfigs;
    /**
     * The settings list fragment whose adapter is refreshed after each dialog choice, so rows show
     * the new selectId.
     */
    private SettingsListFragment mSettingListFragment;

    /*notification*/
    private boolean isMotionDetectOn, isAudioDetectOn, notificationEnabled;
    /**
     * Per-uid configuration for the selected camera, loaded in loadDeviceConfig and written by
     * saveNotificationEnabled.
     */
    private DeviceConfiguration deviceConfiguration;

    /*shared preference*/
    private SharedPreferences mSharedPreferences;
    /**
     * Shared editor; each change is committed at once, so later reads in this class see it.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Kept as fields so dialog handlers can update their selectId text in place.
     */
    private SettingConfig mVideoQualitySettingConfig, mMotionDetectSettingConfig,
            mAudioDetectSettingConfig;

    /*auto lullaby*/
    private List<SettingConfig> mAutoPlayConfigs;
    /**
     * The lullaby on/off row; its isChecked flag gates the music picker in mAutoPlayCallback.
     */
    private SettingConfig mAutoPlaySwitch;
    private SettingsListFragment mAutoPlayFragment;

    /*pending server update*/
    private boolean mIsModified;

    public OptionSectionFragment() {
        // Required empty public constructor
    }

    /**
     * Screens this fragment can show; each id doubles as the child fragment tag used in launch.
     */
    public enum State {
        STATE_DEVICE_LIST("State.DeviceList"),
        STATE_SETTINGS("State.Settings"),
        STATE_AUTOPLAY_LULLABY("State.AutoplayLullaby");
        private final String id;

        private State(String id) {
            this.id = id;
        }
    }

    /**
     * Reads the profiles, opens the private "OptionConfig" preferences, clears the pending-upload
     * flag and runs init to pick the first screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The cameras this screen can configure.
            satDeviceProfiles = args.getParcelableArrayList(ARGS_PROFILES);
        }
        if (satDeviceProfiles == null) {
            satDeviceProfiles = new ArrayList<>();
        }
        mSatManager = SatManager.getInstance();
        mSharedPreferences = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        // Starts clean, so nothing is uploaded until a setting actually changes.
        mIsModified = false;
        init();
    }

    /**
     * With exactly one profile the camera is chosen directly: the local endpoint is resolved,
     * dialog labels are built, the firmware is fetched, cached state is loaded and the settings
     * screen is launched. With zero or several profiles the device list is shown. If SatManager
     * has no device for the single uid, nothing is launched.
     */
    private void init() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                getActivity(), "", getActivity().getString(R.string.loading), true);
        progressDialog.show();

        // Dismiss the loading dialog shortly after showing it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have detached during the 300 ms delay; the check avoids
                // touching a dialog whose activity is gone.
                if (getActivity() != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, 300);

        // This branch repeats deviceListCallback's setup steps, so a change to one should be
        // mirrored in the other.
        if (satDeviceProfiles.size() == 1) {
            selectedProfile = satDeviceProfiles.get(0);
            mSatDevice = mSatManager.getSatDevice(selectedProfile.uid);
            if (mSatDevice != null) {
                mCameraCommand = CameraCommand.createCameraCommand(mSatDevice.uid);
                mDeviceMac = mSatDevice.macAddress;
                // LAN-accessible cameras are reached on their own IP at port 80; otherwise the
                // address and port come from the "WBSS" service entry.
                if (mSatDevice.isLanAccessible) {
                    mDeviceLocalIp = mSatDevice.localIp;
                    mDeviceLocalPort = 80;
                } else {
                    // Precondition: a camera that is not on the LAN must have a "WBSS" service,
                    // because the lookup result is dereferenced without a null check.
                    mDeviceLocalIp = mSatDevice.getSatService("WBSS").localIp;
                    mDeviceLocalPort = mSatDevice.getSatService("WBSS").localPort;
                }
                prepareVideoQualityItems();
                prepareMotionDetectItems();
                prepareAudioDetectItems();
                prepareNightVisionItems();
                // Passing false fetches quietly; the version is only cached in preferences.
                getFirmwareVersion(false);
                loadDeviceConfig();
                // mDeviceMac and mCameraCommand must be set before launch, because building the
                // rows reads preferences keyed by the MAC and checks hasLED and
                // hasInfraredControl.
                launch(State.STATE_SETTINGS);
            }
        } else {
            launch(State.STATE_DEVICE_LIST);
        }
    }

    /**
     * Inflates the section holder only when there is a parent container, then runs init again,
     * which shows the loading dialog once more and launches the first screen again; with no
     * container it returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container == null) {
            // No container: nothing to inflate.
        } else {
            view = inflater.inflate(R.layout.fragment_section, container, false);
            init();
        }
        return view;
    }

    /**
     * Pushes pending changes whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateOptions();
    }

    /**
     * Builds a fresh child fragment for the given state, then replaces whatever is in
     * sectionFragmentHolder. The fragment is tagged with state.id and the transaction is added to
     * the back stack, so back() can return with popBackStack.
     */
    private void launch(State state) {
        this.state = state;
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(state.id);
        switch (state) {
            case STATE_DEVICE_LIST:
                fragment = DeviceListFragment.newFragment(satDeviceProfiles, deviceListCallback);
                break;
            case STATE_SETTINGS:

                // Row texts come from preferences; unset values show as low quality and detection
                // off.
                mVideoQualitySettingConfig = new SettingConfig(
                        R.drawable.ic_videoquality, R.string.video_quality,
                        getVideoQualityString(mSharedPreferences.getInt(mDeviceMac+"quality", VIDEO_QUALITY_LOW)));
                mMotionDetectSettingConfig = new SettingConfig(
                        R.drawable.ic_motiondetection, R.string.motion_detect,
                        getMotionDetectString(mSharedPreferences.getInt(mDeviceMac+"motion", 0)));
                mAudioDetectSettingConfig = new SettingConfig(
                        R.drawable.ic_audiodetection, R.string.audio_detect,
                        getAudioDetectString(mSharedPreferences.getInt(mDeviceMac+"audio", 0)));
                SettingConfig deleteDeviceConfig = new SettingConfig(
                        R.drawable.ic_deletedevice, R.string.delete_device);
                SettingConfig changeWifiSettingConfig = new SettingConfig(
                        R.drawable.ic_wifi, R.string.wifi_setting);
                SettingConfig changeDeviceNameConfig = new SettingConfig(
                        R.drawable.ic_cameraname, R.string.change_namge);
                SettingConfig getFirmwareVersionConfig = new SettingConfig(
                        R.drawable.ic_versioninfo, R.string.firmware_version);
                SettingConfig addBabyInfoConfig = new SettingConfig(
                        R.drawable.ic_heart, R.string.baby_info);

                // LED switch: starts checked when "led" is 1, and each toggle stores 1 or 0 and
                // sends the matching on or off CGI to the camera.
                SettingConfig ledOnOff = new SettingConfig(
                        R.drawable.ic_led, R.string.led_switch,
                        mSharedPreferences.getInt(mDeviceMac+"led", 0) == 1, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mEditor.putInt(mDeviceMac+"led", isChecked?1:0);
                        mEditor.commit();
                        String cmd = "http://"
                                + mDeviceLocalIp + ":" + mDeviceLocalPort
                                + (isChecked?mCameraCommand.CGI_SET_LED_ON:mCameraCommand.CGI_SET_LED_OFF);
                        // A null callback means a failed request is not reported, while the
                        // preference already holds the new value.
                        new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, null).execute(cmd);
                        mIsModified = true;
                    }
                });
                SettingConfig nightVision = new SettingConfig(
                        R.drawable.ic_nightvision, R.string.night_vision);
                SettingConfig autoPlay = new SettingConfig(
                        R.drawable.ic_autoplay, R.string.autoplay_lullaby);

                // The rows added conditionally below shift positions, which is why
                // mSettingsListCallback dispatches on titleId rather than on position.
                mSettingConfigs = new ArrayList<>();
                mSettingConfigs.add(mVideoQualitySettingConfig);
                mSettingConfigs.add(mMotionDetectSettingConfig);
                mSettingConfigs.add(mAudioDetectSettingConfig);
                mSettingConfigs.add(deleteDeviceConfig);
                mSettingConfigs.add(changeWifiSettingConfig);
                mSettingConfigs.add(changeDeviceNameConfig);
                mSettingConfigs.add(getFirmwareVersionConfig);
                // The baby info row appears only when the device's default time zone ID contains
                // "Taipei".
                if(TimeZone.getDefault().getID().contains("Taipei")) {
                    mSettingConfigs.add(addBabyInfoConfig);
                }
                if (mCameraCommand.hasLED) {
                    mSettingConfigs.add(ledOnOff);
                }
                if (mCameraCommand.hasInfraredControl) {
                    // Firmware cached by getFirmwareVersion; an empty or non-numeric string parses
                    // to 0 and keeps both rows hidden.
                    String firmwareVersion = mSharedPreferences.getString(mDeviceMac+"firmware", "");

                    // Stays 0 when parsing fails, since the catch leaves it untouched.
                    int aoni = 0;
                    try{
                        aoni = Integer.valueOf(firmwareVersion);
                    } catch (NumberFormatException e) {

                    }
                    if (aoni >= AONI_FIRMWARE_VERSION) {
                        mSettingConfigs.add(nightVision);
                        mSettingConfigs.add(autoPlay);
                    }
                }
                // The new fragment is also kept in mSettingListFragment for adapter refreshes.
                fragment = SettingsListFragment.newFragment(mSettingConfigs, mSettingsListCallback);
                mSettingListFragment = (SettingsListFragment) fragment;
                break;
            case STATE_AUTOPLAY_LULLABY:

                // The lullaby switch mirrors "musicAlert" and updates its own isChecked, so
                // mAutoPlayCallback sees the current state. Toggling sends enableAlarmMusic again
                // with the stored music name, which is empty if none was ever picked.
                mAutoPlaySwitch = new SettingConfig(R.string.autoplay_lullaby, mSharedPreferences.getInt(mDeviceMac+"musicAlert", 0) == 1,
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                mAutoPlaySwitch.isChecked = isChecked;
                                mEditor.putInt(mDeviceMac+"musicAlert", isChecked?1:0);
                                mEditor.commit();
                                String cmd = "http://"
                                        + mDeviceLocalIp + ":" + mDeviceLocalPort
                                        + mCameraCommand.enableAlarmMusic(isChecked, mSharedPreferences.getString(mDeviceMac+"musicName", ""));
                                new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, null).execute(cmd);
                                mIsModified = true;
                            }
                        });

                // Shows the stored music name; this row must stay at index 1 because
                // setDefaultMusic updates mAutoPlayConfigs.get(1).
                SettingConfig defaultMusic = new SettingConfig(R.string.lullaby_setting, mSharedPreferences.getString(mDeviceMac+"musicName", ""));

                mAutoPlayConfigs = new ArrayList<>();
                mAutoPlayConfigs.add(mAutoPlaySwitch);
                mAutoPlayConfigs.add(defaultMusic);

                fragment = SettingsListFragment.newFragment(mAutoPlayConfigs, mAutoPlayCallback);
                mAutoPlayFragment = (SettingsListFragment) fragment;

                break;
        }

        // commitAllowingStateLoss lets the transaction go through even after the activity state is
        // saved, at the cost of losing it if that state is later restored.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.sectionFragmentHolder, fragment, state.id)
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    /**
     * Returns true only when it moved between child screens. On the settings screen it first
     * uploads pending changes; with one profile there is no list to return to, so false is
     * returned and the press goes on to the host. The device list case is not handled and also
     * returns false.
     */
    private boolean back() {
        boolean handled = false;
        state = state == null ? State.STATE_SETTINGS : state;
        switch (state) {
            case STATE_SETTINGS:
                updateOptions();
                if (satDeviceProfiles.size() == 1) {
                } else {
                    this.state = State.STATE_DEVICE_LIST;
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
                break;
            case STATE_AUTOPLAY_LULLABY:
                // Leaving the lullaby screen pops back to the settings fragment.
                this.state = State.STATE_SETTINGS;
                getChildFragmentManager().popBackStack();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Runs when a camera is chosen from the list; it follows the same setup as init's
     * single-profile branch and opens that camera's settings. A device missing from SatManager
     * leaves the list on screen.
     */
    private DeviceListFragment.Callback deviceListCallback = new DeviceListFragment.Callback() {
        @Override
        public void onDeviceListItemClick(int position, Object data) {
            selectedProfile = (SatDeviceProfile) data;
            mSatDevice = mSatManager.getSatDevice(selectedProfile.uid);
            if (mSatDevice != null) {
                mCameraCommand = CameraCommand.createCameraCommand(mSatDevice.uid);

                mDeviceMac = mSatDevice.macAddress;
                if (mSatDevice.isLanAccessible) {
                    mDeviceLocalIp = mSatDevice.localIp;
                    mDeviceLocalPort = 80;
                } else {
                    mDeviceLocalIp = mSatDevice.getSatService("WBSS").localIp;
                    mDeviceLocalPort = mSatDevice.getSatService("WBSS").localPort;
                }

                prepareVideoQualityItems();
                prepareMotionDetectItems();
                prepareAudioDetectItems();
                prepareNightVisionItems();
                getFirmwareVersion(false);
                loadDeviceConfig();
                launch(State.STATE_SETTINGS);
            }
        }
    };

    /**
     * Routes a tap by the row's title resource, because rows are conditional and positions vary
     * from camera to camera.
     */
    private SettingsListFragment.Callback mSettingsListCallback = new SettingsListFragment.Callback() {
        @Override
        public void onSettingsListItemClick(int position) {
            SettingConfig settingConfig = mSettingConfigs.get(position);
            switch (settingConfig.titleId) {
                case R.string.video_quality:
                    setVideoQuality();
                    break;
                case R.string.motion_detect:
                    setMotionDetection();
                    break;
                case R.string.audio_detect:
                    setAudioDetection();
                    break;
                case R.string.delete_device:
                    deleteDevice();
                    break;
                case R.string.wifi_setting:
                    changeWifiSetting();
                    break;
                case R.string.change_namge:
                    changeCameraName();
                    break;
                case R.string.firmware_version:
                    getFirmwareVersion(true);
                    break;
                case R.string.baby_info:
                    setBabyInfo();
                    break;
                case R.string.night_vision:
                    setNightVision();
                    break;
                case R.string.autoplay_lullaby:
                    setAutoplayLullaby();
                    break;
            }
        }
    };

    /**
     * Only the music row reacts, and only while the lullaby switch is on.
     */
    private SettingsListFragment.Callback mAutoPlayCallback = new SettingsListFragment.Callback() {
        @Override
        public void onSettingsListItemClick(int position) {
            SettingConfig settingConfig = mAutoPlayConfigs.get(position);
            switch(settingConfig.titleId) {
                case R.string.lullaby_setting:
                    if(mAutoPlaySwitch.isChecked) {
                        setDefaultMusic();
                    }
                    break;
            }
        }
    };

    /**
     * Notifications are wanted when motion or audio detection is on, and the server is contacted
     * only when that differs from the saved state. Example: motion off, audio low and saved
     * disabled leads to a request to enable. For booleans the non-short-circuit | gives the same
     * result as ||.
     */
    private void updateNotificationStatus() {
        boolean shouldEnableNotification = isMotionDetectOn | isAudioDetectOn;
        if (shouldEnableNotification != notificationEnabled) {
            updateNotificationBlockList(shouldEnableNotification);
        }
    }

    /**
     * Builds the video quality choices only from the streams the camera actually advertises.
     * Labels, purposes and levels are added together, so the same index refers to the same quality
     * in all three lists.
     */
    private void prepareVideoQualityItems() {
        videoQualityPurposes.clear();
        videoQualityLevels.clear();
        List<CharSequence> videoQualityList = new ArrayList<>();
        if (mSatDevice != null) {
            // Each stream service present adds one row. For example, a camera with only RVLO and
            // RVHI gives rows low and high with levels [0, 2], so row 1 maps to
            // VIDEO_QUALITY_HIGH.
            SatService rvlo = mSatDevice.getSatService("RVLO");
            if (rvlo != null) {
                videoQualityList.add(getString(R.string.low));
                videoQualityPurposes.add(mCameraCommand.VIDEO_QUALITY_LOW);
                videoQualityLevels.add(VIDEO_QUALITY_LOW);
            }
            SatService rvme = mSatDevice.getSatService("RVME");
            if (rvme != null) {
                videoQualityList.add(getString(R.string.medium));
                videoQualityPurposes.add(mCameraCommand.VIDEO_QUALITY_MEDIUM);
                videoQualityLevels.add(VIDEO_QUALITY_MEDIUM);
            }
            SatService rvhi = mSatDevice.getSatService("RVHI");
            if (rvhi != null) {
                videoQualityList.add(getString(R.string.high));
                videoQualityPurposes.add(mCameraCommand.VIDEO_QUALITY_HIGH);
                videoQualityLevels.add(VIDEO_QUALITY_HIGH);
            }
            videoQualityItems = videoQualityList.toArray(new CharSequence[0]);
        } else {
            videoQualityItems = new CharSequence[0];
        }
    }

    /**
     * Rows are high, low and off, while the stored "motion" value runs the other way (2, 1, 0), so
     * callers convert with length-1-value.
     */
    private void prepareMotionDetectItems() {
        List<CharSequence> motionDetectList = new ArrayList<>();
        motionDetectList.add(getString(R.string.audio_high));
        motionDetectList.add(getString(R.string.audio_low));
        motionDetectList.add(getString(R.string.off));
        mMotionDetectItems = motionDetectList.toArray(new CharSequence[0]);
    }

    /**
     * Rows are high, medium, low and off, matched to stored "audio" values 3, 2, 1 and 0.
     */
    private void prepareAudioDetectItems() {
        List<CharSequence> audioDetectList = new ArrayList<>();
        audioDetectList.add(getString(R.string.audio_high));
        audioDetectList.add(getString(R.string.audio_medium));
        audioDetectList.add(getString(R.string.audio_low));
        audioDetectList.add(getString(R.string.off));
        mAudioDetectItems = audioDetectList.toArray(new CharSequence[0]);
    }

    /**
     * Row order must match setNightVision's switch, which maps each index to a setNightVision
     * argument pair.
     */
    private void prepareNightVisionItems() {
        List<CharSequence> nightVisionList = new ArrayList<>();
        nightVisionList.add(getString(R.string.auto));
        nightVisionList.add(getString(R.string.manual_night));
        nightVisionList.add(getString(R.string.manual_day));
        mNightVisionItems = nightVisionList.toArray(new CharSequence[0]);
    }

    /**
     * Preselects the row whose level matches the stored quality; indexOf gives -1 when this camera
     * does not offer that level.
     */
    private void setVideoQuality() {
        SingleChoiseDialogFragment dialog = SingleChoiseDialogFragment.newFragment(
                videoQualityItems,
                videoQualityLevels.indexOf(mSharedPreferences.getInt(mDeviceMac+"quality", VIDEO_QUALITY_LOW)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The warning for HIGH is shown, and the choice is still saved.
                        if(videoQualityLevels.get(which)==VIDEO_QUALITY_HIGH) {
                            showDialog(R.string.hint, R.string.high_wifi_warn);
                        }
                        saveVideoQuality(which);
                        // Refreshes the row text after saveVideoQuality updated selectId.
                        mSettingListFragment.settingsListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                        mIsModified = true;
                    }
                });
        dialog.show(getChildFragmentManager(), TAG_VIDEO_QUALITY);
    }

    /**
     * Opens the motion dialog only if the camera is online through the service or reachable on the
     * LAN; otherwise a toast says it is offline.
     */
    private void setMotionDetection() {
        boolean isDeviceOnline = false;
        if (mSatDevice.status == SatDevice.SatDeviceStatus.SAT_DEVICE_STATUS_ONLINE) {
            isDeviceOnline = true;
        } else if (mSatDevice.isLanAccessible) {
            isDeviceOnline = true;
        }

        if (isDeviceOnline) {
            // Converts the stored value to a row: stored 2 (high) gives row 3-1-2 = 0, and stored
            // 0 (off) gives row 2.
            SingleChoiseDialogFragment dialog = SingleChoiseDialogFragment.newFragment(
                    mMotionDetectItems,
                    mMotionDetectItems.length-1-mSharedPreferences.getInt(mDeviceMac+"motion", 0),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setMotionDetect(which);
                            mSettingListFragment.settingsListAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            // Runs after setMotionDetect has updated isMotionDetectOn, so the
                            // notification check sees the new choice.
                            updateNotificationStatus();
                            mIsModified = true;
                        }
                    });
            dialog.show(getChildFragmentManager(), TAG_AUDIO_DETECT);
        } else {
            showToastMessage(R.string.selected_device_offline);
        }

    }

    /**
     * Same flow as setMotionDetection but for audio, with four rows.
     */
    private void setAudioDetection() {

        boolean isDeviceOnline = false;
        if (mSatDevice.status == SatDevice.SatDeviceStatus.SAT_DEVICE_STATUS_ONLINE) {
            isDeviceOnline = true;
        } else if (mSatDevice.isLanAccessible) {
            isDeviceOnline = true;
        }

        if (isDeviceOnline) {
            // Stored 3 (high) gives row 4-1-3 = 0, and stored 0 gives row 3 (off).
            SingleChoiseDialogFragment dialog = SingleChoiseDialogFragment.newFragment(
                    mAudioDetectItems,
                    mAudioDetectItems.length-1-mSharedPreferences.getInt(mDeviceMac+"audio", 0),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAudioDetect(which);
                            mSettingListFragment.settingsListAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            updateNotificationStatus();
                            mIsModified = true;
                        }
                    });
            dialog.show(getChildFragmentManager(), TAG_AUDIO_DETECT);
        } else {
            showToastMessage(R.string.selected_device_offline);
        }


    }

    /**
     * Asks for confirmation, then runs the unbind off the UI thread, logs and reports the attempt
     * through LoggerUtil, and shows the result back on the UI thread.
     */
    private void deleteDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delete_device);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread() {
                            @Override
                            public void run() {
                                // Checked again after the network call, since the fragment may
                                // have detached in the meantime and getActivity would then return
                                // null.
                                if (getActivity() != null) {
                                    LoggerUtil.initCameraDeleteLogger(getActivity());
                                    LoggerUtil.appendLog("[Info] Unbind device: "
                                            + selectedProfile.uid);

                                    final boolean success = SatWebClient.getInstance()
                                            .deleteDevice(selectedProfile.uid);
                                    LoggerUtil.setResult(success?"Success":"Fail");
                                    LoggerUtil.sendReportTask();
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (success) {
                                                    // After a successful unbind, the camera is also
                                                    // removed from the Torvotro server. The app then
                                                    // restarts MainActivity in a cleared task so no
                                                    // screen keeps showing the deleted device.
                                                    TorvotroServer.deleteCamera(mSatDevice.macAddress);
                                                    showToastMessage(R.string.change_success);
                                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                } else {
                                                    showToastMessage(R.string.error);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }.start();

                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the Wi-Fi setup screen for this camera, identified by the "uid" extra.
     */
    private void changeWifiSetting() {
        Intent intentWifiSetting = new Intent(getActivity(), WifiSettingActivity.class);
        intentWifiSetting.putExtra("uid", selectedProfile.uid);
        getActivity().startActivity(intentWifiSetting);
    }

    /**
     * Sends the typed name to SatWebClient on a background thread. On success it also renames the
     * cached SatService that matches the profile's purpose, so the in-memory copy agrees with the
     * server.
     */
    private void changeCameraName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_namge);

        final EditText view = new EditText(getActivity());
        view.setHint(getString(R.string.input_new_name));
        builder.setView(view);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        new Thread() {
                            @Override
                            public void run() {
                                // isAdded is checked before the activity is captured; the UI
                                // callback then runs through that captured reference, while
                                // showToastMessage checks isAdded again.
                                if (isAdded()) {
                                    final Activity activity = getActivity();
                                    // The typed text is read here on the worker thread and read
                                    // again on the UI thread for the cache update.
                                    final boolean success = SatWebClient.getInstance()
                                            .changeDeviceName(selectedProfile.uid,
                                                    view.getText().toString());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                showToastMessage(R.string.change_success);
                                                SatManager satManager = SatManager.getInstance();
                                                SatDevice satDevice = satManager.
                                                        getSatDevice(selectedProfile.uid);
                                                SatService satService = satDevice
                                                        .getSatService(selectedProfile.purpose);
                                                // A profile whose purpose has no service leaves the
                                                // cache unchanged.
                                                if(satService != null){
                                                    satService.name = view.getText().toString();
                                                }
                                            } else {
                                                showToastMessage(R.string.changename_error);
                                            }
                                        }
                                    });
                                }
                            }
                        }.start();

                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Asks the camera for its firmware over HTTP. On success the value under FIRMWARE_VERSION is
     * shown as a toast when showToast is set, and it is cached under "firmware" only if it
     * differs, which marks a change to upload. A JSON error or a failed request leaves the cached
     * value as it was.
     */
    private void getFirmwareVersion(final boolean showToast) {
        final String cmd = "http://" + mDeviceLocalIp + ":" + mDeviceLocalPort + mCameraCommand.CGI_GET_FIRMWARE_VERSION;

        new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, new HttpClientTask.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    String version = result.getString(mCameraCommand.FIRMWARE_VERSION);
                    if (showToast) {
                        showToastMessage(version);
                    }
                    // Comparing with the cached value avoids a server upload when the firmware is
                    // unchanged.
                    if(!version.equals(mSharedPreferences.getString(mDeviceMac+"firmware", ""))) {
                        mEditor.putString(mDeviceMac+"firmware", version);
                        mEditor.commit();
                        mIsModified = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
            }
        }).execute(cmd);
    }

    /**
     * Opens baby info editing for this camera, passing its MAC as the "camera" extra.
     */
    private void setBabyInfo() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), AddBabyInfoActivity.class);
            intent.putExtra("camera", mDeviceMac);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Shared result handler for the motion, audio and night vision commands: getDetectSetResult
     * chooses between the success and error toasts, and a failed request shows the error toast.
     */
    private HttpClientTask.Callback mSetConfigCallback = new HttpClientTask.Callback() {
        @Override
        public void onSuccess(JSONObject result) {
            if(mCameraCommand.getDetectSetResult(result)) {
                showToastMessage(R.string.change_success);
            } else {
                showToastMessage(R.string.error);
            }
        }

        @Override
        public void onFailed() {
            showToastMessage(R.string.error);
        }
    };

    /**
     * Preselects the stored row, then maps the chosen row to a setNightVision pair: auto (1, 0),
     * manual night (0, 0), manual day (0, 1). The row index itself is stored, not the pair.
     */
    private void setNightVision() {
        SingleChoiseDialogFragment dialog = SingleChoiseDialogFragment.newFragment(
                mNightVisionItems,
                mSharedPreferences.getInt(mDeviceMac+"night", 0),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String cmd = "http://" + mDeviceLocalIp + ":" + mDeviceLocalPort;
                        switch(which) {
                            case 0:
                                cmd += mCameraCommand.setNightVision(1, 0);
                                break;
                            case 1:
                                cmd += mCameraCommand.setNightVision(0, 0);
                                break;
                            case 2:
                                cmd += mCameraCommand.setNightVision(0, 1);
                                break;
                        }
                        // Runs on AsyncTask's shared thread pool rather than the default serial
                        // queue, so it does not wait behind other queued requests.
                        new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, mSetConfigCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
                        dialog.dismiss();
                        // The preference is written without waiting for the reply, so the stored
                        // choice stands even if the camera reports an error.
                        mEditor.putInt(mDeviceMac+"night", which);
                        mEditor.commit();
                        mIsModified = true;
                    }
                });
        dialog.show(getChildFragmentManager(), TAG_NIGHT_VISION);
    }

    /**
     * Opens the lullaby screen only when "HasSDCard" is stored as true for this camera; a value
     * never stored counts as false, and a hint asks for an SD card.
     */
    private void setAutoplayLullaby() {
        if(mSharedPreferences.getBoolean(mDeviceMac+"HasSDCard", false)) {
            launch(State.STATE_AUTOPLAY_LULLABY);
        } else {
            showDialog(R.string.hint, R.string.insert_sdcard);
        }
    }

    /**
     * Offers the two built-in names followed by MusicUtil's list. The chosen name updates the
     * music row, is stored under "musicName", and is sent with enableAlarmMusic(true, name), so
     * picking music also turns alarm music on at the camera.
     */
    private void setDefaultMusic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<String> defaultMusic = Arrays.asList("Musical_Box", "Sleepy_Box");
        List<String> displayMusic = new ArrayList<>();
        displayMusic.addAll(defaultMusic);
        displayMusic.addAll(MusicUtil.getMusicList());
        final String[] musicItems = displayMusic.toArray(new String[0]);
        builder.setItems(musicItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = musicItems[which];
                // Index 1 is the defaultMusic row built in launch.
                mAutoPlayConfigs.get(1).text = name;
                mAutoPlayFragment.settingsListAdapter.notifyDataSetChanged();
                mEditor.putString(mDeviceMac+"musicName", name);
                mEditor.commit();
                String cmd = "http://"
                        + mDeviceLocalIp + ":" + mDeviceLocalPort
                        + mCameraCommand.enableAlarmMusic(true, name);
                new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, null).execute(cmd);
                mIsModified = true;
            }
        }).show();
    }

    /**
     * Reads the saved notification flag for the selected uid and derives detection on or off from
     * the stored levels, where any non-zero level counts as on. selectedProfile and mDeviceMac
     * must already be set.
     */
    private void loadDeviceConfig() {
        notificationEnabled = true;
        deviceConfiguration = DeviceConfiguration.getDefault(selectedProfile.uid);
        notificationEnabled = deviceConfiguration.getNotificationEnabled();
        isMotionDetectOn = mSharedPreferences.getInt(mDeviceMac+"motion", 0) != 0;
        isAudioDetectOn = mSharedPreferences.getInt(mDeviceMac+"audio", 0) != 0;
    }

    /**
     * "which" indexes videoQualityPurposes, which lists only the qualities the camera offers in
     * LOW, MEDIUM, HIGH order; videoQualityLevels turns it into the VIDEO_QUALITY_* constant that
     * is stored and sent. HIGH sends no command to the camera and only the preferences are updated.
     */
    private void saveVideoQuality(int which) {
        String videoQualityPurpose = videoQualityPurposes.get(which);
        int quality = videoQualityLevels.get(which);
        mEditor.putString(mDeviceMac+"VideoQualityUrl", videoQualityPurpose);
        mEditor.putInt(mDeviceMac+"quality", quality);
        mEditor.commit();
        // selectId is set to the label's resource id, which the row shows after the adapter
        // refresh.
        mVideoQualitySettingConfig.selectId = getVideoQualityString(quality);
        String cmd = "http://" + mDeviceLocalIp + ":" + mDeviceLocalPort;
        switch(quality) {
            case VIDEO_QUALITY_LOW:
                cmd += mCameraCommand.CGI_SET_LOW_VIDEO_QUALITY;
                new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, null).execute(cmd);
                break;
            case VIDEO_QUALITY_MEDIUM:
                cmd += mCameraCommand.CGI_SET_MEDIUM_VIDEO_QUALITY;
                new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, null).execute(cmd);
                break;
            case VIDEO_QUALITY_HIGH:
                break;
        }
    }

    /**
     * Turns a dialog row into detection parameters and a stored level: row 0 gives level 2 with
     * HIGH sensitivity and threshold, row 1 gives level 1 with LOW, and row 2 or any other row
     * gives level 0 with detection disabled and LOW values. The interval is 300 for every row.
     */
    private void setMotionDetect(int which) {

        boolean enableMotionDetect;
        int motionSensitivity;
        int motionSensitivityThreshold;
        int motionDetectInterval = 300;
        int motionEnable;
        switch (which) {
            case 0: //high
                motionEnable = 2;
                enableMotionDetect = true;
                motionSensitivity = mCameraCommand.MOTION_DETECT_SENSITIVITY_HIGH;
                motionSensitivityThreshold = mCameraCommand.MOTION_DETECT_THRESHOLD_HIGH;
                break;
            case 1: //low
                motionEnable = 1;
                enableMotionDetect = true;
                motionSensitivity = mCameraCommand.MOTION_DETECT_SENSITIVITY_LOW;
                motionSensitivityThreshold = mCameraCommand.MOTION_DETECT_THRESHOLD_LOW;
                break;
            case 2: //off
                motionEnable = 0;
                enableMotionDetect = false;
                motionSensitivity = mCameraCommand.MOTION_DETECT_SENSITIVITY_LOW;
                motionSensitivityThreshold = mCameraCommand.MOTION_DETECT_THRESHOLD_LOW;
                break;
            default:
                motionEnable = 0;
                enableMotionDetect = false;
                motionSensitivity = mCameraCommand.MOTION_DETECT_SENSITIVITY_LOW;
                motionSensitivityThreshold = mCameraCommand.MOTION_DETECT_THRESHOLD_LOW;
        }
        // Converts the row back to stored order for the label: row 0 gives 3-1-0 = 2, which
        // getMotionDetectString shows as high.
        mMotionDetectSettingConfig.selectId = getMotionDetectString(
                mMotionDetectItems.length-1-which);
        String cmd = "http://"
                + mDeviceLocalIp + ":" + mDeviceLocalPort
                + mCameraCommand.setMotionDetect(enableMotionDetect, motionSensitivity, motionDetectInterval, motionSensitivityThreshold);
        // Row 2 is the off row of the motion dialog.
        if(2 == which) {
            isMotionDetectOn = false;
        } else {
            isMotionDetectOn = true;
        }
        // The preference is written right after the request starts, without waiting for the
        // camera's reply.
        new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, mSetConfigCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
        mEditor.putInt(mDeviceMac+"motion", motionEnable);
        mEditor.commit();
    }

    /**
     * Rows 0 to 3 give stored levels 3, 2, 1 and 0, each with the THRESHOLD, INTERVAL and
     * PERCENTAGE constants of the same level; the off row and unknown rows disable detection with
     * LOW values. The THRESHOLD constant goes into the sensitivity argument and PERCENTAGE into
     * the threshold argument.
     */
    private void setAudioDetect(int which) {

        boolean enableAudioDetect;
        int audioSensitivity;
        int audioSensitivityThreshold;
        int audioDetectInterval;
        int audioEnable;
        switch (which) {
            case 0: //high
                audioEnable = 3;
                enableAudioDetect = true;
                audioSensitivity = mCameraCommand.AUDIO_DETECT_THRESHOLD_HIGH;
                audioDetectInterval = mCameraCommand.AUDIO_DETECT_INTERVAL_HIGH;
                audioSensitivityThreshold = mCameraCommand.AUDIO_DETECT_PERCENTAGE_HIGH;
                break;
            case 1: //medium
                audioEnable = 2;
                enableAudioDetect = true;
                audioSensitivity = mCameraCommand.AUDIO_DETECT_THRESHOLD_MEDIUM;
                audioDetectInterval = mCameraCommand.AUDIO_DETECT_INTERVAL_MEDIUM;
                audioSensitivityThreshold = mCameraCommand.AUDIO_DETECT_PERCENTAGE_MEDIUM;
                break;
            case 2: //low
                audioEnable = 1;
                enableAudioDetect = true;
                audioSensitivity = mCameraCommand.AUDIO_DETECT_THRESHOLD_LOW;
                audioDetectInterval = mCameraCommand.AUDIO_DETECT_INTERVAL_LOW;
                audioSensitivityThreshold = mCameraCommand.AUDIO_DETECT_PERCENTAGE_LOW;
                break;
            case 3: //off
                audioEnable = 0;
                enableAudioDetect = false;
                audioSensitivity = mCameraCommand.AUDIO_DETECT_THRESHOLD_LOW;
                audioDetectInterval = mCameraCommand.AUDIO_DETECT_INTERVAL_LOW;
                audioSensitivityThreshold = mCameraCommand.AUDIO_DETECT_PERCENTAGE_LOW;
                break;
            default:
                audioEnable = 0;
                enableAudioDetect = false;
                audioSensitivity = mCameraCommand.AUDIO_DETECT_THRESHOLD_LOW;
                audioDetectInterval = mCameraCommand.AUDIO_DETECT_INTERVAL_LOW;
                audioSensitivityThreshold = mCameraCommand.AUDIO_DETECT_PERCENTAGE_LOW;
        }
        // Row 1 (medium) becomes 4-1-1 = 2, which getAudioDetectString shows as medium.
        mAudioDetectSettingConfig.selectId = getAudioDetectString(
                mAudioDetectItems.length-1-which);
        String cmd = "http://"
                + mDeviceLocalIp + ":" + mDeviceLocalPort
                + mCameraCommand.setAudioDetect(enableAudioDetect, audioSensitivity, audioDetectInterval, audioSensitivityThreshold);
        if(3 == which) {
            isAudioDetectOn = false;
        } else {
            isAudioDetectOn = true;
        }
        new HttpClientTask(mDeviceLocalIp, mDeviceLocalPort, mSetConfigCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
        mEditor.putInt(mDeviceMac+"audio", audioEnable);
        mEditor.commit();
    }

    /**
     * Maps a stored quality level to its label; unknown levels show low.
     */
    private int getVideoQualityString(int which) {
        int id = R.string.low;
        switch (which) {
            case VIDEO_QUALITY_LOW:
                id = R.string.low;
                break;
            case VIDEO_QUALITY_MEDIUM:
                id = R.string.medium;
                break;
            case VIDEO_QUALITY_HIGH:
                id = R.string.high;
                break;
        }

        return id;
    }

    /**
     * Takes the stored motion level (0 off, 1 low, 2 high), not a dialog row; other values show
     * R.string.none.
     */
    private int getMotionDetectString(int which) {
        int id = R.string.none;
        switch (which) {
            case 0:
                id = R.string.off;
                break;
            case 1:
                id = R.string.audio_low;
                break;
            case 2:
                id = R.string.audio_high;
                break;
        }

        return id;
    }

    /**
     * Maps a stored audio level from 0 to 3 (off, low, medium, high) to its label; other values
     * show R.string.none.
     */
    private int getAudioDetectString(int which) {
        int id = R.string.none;
        switch (which) {
            case 0:
                id = R.string.off;
                break;
            case 1:
                id = R.string.audio_low;
                break;
            case 2:
                id = R.string.audio_medium;
                break;
            case 3:
                id = R.string.audio_high;
                break;
        }
        return id;
    }

    /**
     * Rebuilds the full list of uids whose notifications are blocked and sends it with the
     * device's ANDROID_ID, so the request carries every blocked uid, not just this one. The
     * selected camera is included only when disabling, and each other profile is included when its
     * own saved config says disabled. Example: selected A, B disabled, C enabled and enable false
     * gives [A, B].
     */
    private void updateNotificationBlockList(final boolean enable) {
        final String androidID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> notificationBlockUids = new ArrayList<>();
                for (SatDeviceProfile profile : satDeviceProfiles) {
                    if (profile.uid.equals(selectedProfile.uid)) {
                        if (!enable) {
                            notificationBlockUids.add(profile.uid);
                        }
                    } else {
                        /*  If the notification status of config is false,
                            add it to notificationBlockUids. */
                        DeviceConfiguration config = DeviceConfiguration.getDefault(profile.uid);
                        if (!config.getNotificationEnabled()) {
                            notificationBlockUids.add(profile.uid);
                        }
                    }
                }

                SatWebClient satWebClient = SatWebClient.getInstance();
                boolean success = satWebClient.updateEventNotificationBlockUids(
                        androidID, notificationBlockUids);
                // Local state is saved only after the server accepts, so a failure leaves
                // notificationEnabled unchanged and the next detection change tries again.
                if (success) {
                    saveNotificationEnabled(enable);
                }
            }
        }).start();
    }

    /**
     * Runs on updateNotificationBlockList's background thread and updates the in-memory flags only
     * when DeviceConfiguration reports that the write succeeded.
     */
    private void saveNotificationEnabled(boolean enable) {
        boolean isSuccess = deviceConfiguration.setNotificationEnabled(enable);
        if (isSuccess) {
            Log.e("Willow", "saveNotificationEnabled - enable = " + enable);
            mMotionDetectSettingConfig.isChecked = enable;
            notificationEnabled = enable;
        }
    }

    /**
     * Guards on isAdded because it is called from network callbacks that may arrive after the
     * fragment detaches.
     */
    private void showToastMessage(int resId) {
        if (isAdded()) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToastMessage(String text) {
        if (isAdded()) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an alert with only an OK button, built from two string resources.
     */
    private void showDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(title));
        builder.setMessage(getString(message));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Delegates to back(); false lets the host continue with its own back handling.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = back();
        return handled;
    }

    /**
     * Pushes every per-camera preference to the Torvotro server in one call, and only when something
     * changed since the last push. It runs from both onPause and back(), so the mIsModified reset
     * stops a second, duplicate upload. The fallbacks here differ from those used elsewhere: "led"
     * falls back to 1 here but to 0 when the switch is built.
     */
    private void updateOptions() {
        if(mIsModified) {
            int motion = mSharedPreferences.getInt(mDeviceMac + "motion", 0);
            int audio = mSharedPreferences.getInt(mDeviceMac + "audio", 0);
            int musicAlert = mSharedPreferences.getInt(mDeviceMac + "musicAlert", 0);
            String musicName = mSharedPreferences.getString(mDeviceMac + "musicName", "");
            int led = mSharedPreferences.getInt(mDeviceMac + "led", 1);
            int quality = mSharedPreferences.getInt(mDeviceMac + "quality", VIDEO_QUALITY_LOW);
            int night = mSharedPreferences.getInt(mDeviceMac + "night", 0);
            String firmware = mSharedPreferences.getString(mDeviceMac + "firmware", "");
            // Uses mSatDevice directly, so a camera must have been selected before any change is
            // marked.
            TorvotroServer.modifyCamera(mSatDevice.macAddress, motion, audio, musicAlert, musicName,
                    led, quality, night, firmware);
            mIsModified = false;
        }
    }

}
