/*
 * Drives the app's camera options, settings, guest account, baby info and reminder screens under
 * Robolectric, logging in through AppDriver and checking results on both sides. The CameraStandIn
 * objects record the CGI and RTSP requests the app sends, and CloudServer holds the camera
 * options, guests and block list the app writes. setUp starts the AppDriver helpers, registers one
 * account and sets the device's ANDROID_ID. Each test registers its own cameras through camera(),
 * which starts them and keeps them in a list that tearDown stops. Work finishing off the main
 * thread is awaited by polling a condition with waitFor, and dialog and list helpers call
 * AppDriver.idle after each click.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.option.AddBabyInfoActivity;
import com.torvotro.android.babymonitor.ui.option.NotificationScheduler;
import com.torvotro.android.babymonitor.ui.setting.SettingsActivity;
import com.torvotro.android.babymonitor.ui.setting.ZendeskActivity;
import com.torvotro.android.babymonitor.ui.wizard.WifiSettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.CameraStandIn;
import standin.CloudServer;

/**
 * The camera options, the settings, guest accounts, baby info and reminders, run from login.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Written as the secure ANDROID_ID in setUp, so the block list the app writes can be read back
     * from CloudServer under this same key.
     */
    private static final String ANDROID_ID = "a1b2c3d4e5f60708";
    /**
     * Every camera started by camera() during a test, so tearDown can stop each one.
     */
    private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();
    /**
     * The default zone when the instance is made. One test switches the default zone, and tearDown
     * puts this one back so later tests compute their dates in it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        AppDriver.startStandIns();
        CloudServer.addAccount("alice", "secret1", "alice@example.com");
        // Set before any test logs in, so every block-list check below can look it up with
        // getBlockUids(ANDROID_ID).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void tearDown() {
        // Restores the zone that babyInfoSavedRemindersScheduledAndNotified changes; without this,
        // reminder dates in later tests would be computed in that zone.
        TimeZone.setDefault(zone);
        for (CameraStandIn camera : cameras) {
            camera.stop();
        }
    }

    /**
     * Registers the camera on the account in CloudServer and starts a matching CameraStandIn at
     * AppDriver.address(n); each test gives each of its cameras its own n. Both calls also get the
     * first five characters of the uid, e.g. "G01CC0000001" gives "G01CC". Tests read options back
     * under the mac's digits with the colons dropped, e.g. "00:11:22:33:44:01" as "001122334401".
     */
    private CameraStandIn camera(int n, String uid, String mac, String name) throws Exception {
        CloudServer.addCamera("alice", uid, mac, name, uid.substring(0, 5), AppDriver.address(n), 554, 80, 50000);
        CameraStandIn camera = new CameraStandIn(uid, mac, uid.substring(0, 5), AppDriver.address(n));
        camera.start();
        cameras.add(camera);
        return camera;
    }

    /** Picks an item of the single-choice dialog on screen. */
    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Casts the latest dialog, so the single-choice list must be the most recently shown
        // dialog. The same number is passed as both position and id.
        dialog.getListView().performItemClick(null, item, item);
        AppDriver.idle();
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Every wait in this file goes through here, with the same limit of 10000 passed to
        // AppDriver.waitUntil.
        AppDriver.waitUntil(condition, 10000);
    }

    /** Scrolls to the row with this title and flips its switch. */
    private static void flip(View section, int titleId) {
        // Clicks the Switch itself rather than the row, so the switch's own listener runs; idling
        // lets its result reach the screen.
        rowSwitch(section, titleId).performClick();
        AppDriver.idle();
    }

    /** The switch of the row with this title, scrolled on screen. */
    private static Switch rowSwitch(View section, int titleId) {
        ListView list = AppDriver.shownList(section);
        int row = AppDriver.optionRow(list, titleId);
        // setSelection scrolls the row into view so the ListView has a child for it. Children are
        // indexed from the first visible row, so row 12 with row 9 first visible is child 3.
        list.setSelection(row);
        AppDriver.idle();
        return (Switch) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.itemSwitch);
    }

    @Test
    public void cameraOptionsRunThroughCameraAndCloud() throws Exception {
        final CameraStandIn camera = camera(2, "G01CC0000001", "00:11:22:33:44:01", "Nursery");
        final NavigationActivity nav = AppDriver.login("alice", "secret1");
        View section = AppDriver.options(nav);

        // Item 1 of the quality list shows as Medium on the row and is stored as quality 1 below.
        AppDriver.tapOption(section, R.string.video_quality);
        choose(1);
        String screen = AppDriver.describe(section);
        assertTrue(screen, screen.contains("Video quality\nTextView: Medium\n"));
        // Motion detection is set twice. Item 0 sends the motion.cgi request asserted below, then
        // item 2 leaves the camera with detection off, which isMotionDetectEnabled reports.
        AppDriver.tapOption(section, R.string.motion_detect);
        choose(0);
        AppDriver.tapOption(section, R.string.motion_detect);
        choose(2);
        // Flipping the LED switch ends with the camera reporting its LED on and led stored as 1.
        flip(section, R.string.led_switch);
        AppDriver.tapOption(section, R.string.firmware_version);
        // Three results arrive at different times: the firmware version as a toast, the LED state
        // on the camera, and a block list under ANDROID_ID naming only this camera.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1.0.12".equals(ShadowToast.getTextOfLatestToast()) && camera.isLedOn()
                        && Arrays.asList("G01CC0000001").equals(CloudServer.getBlockUids(ANDROID_ID));
            }
        });
        assertTrue(camera.getCgiPaths().contains("/cgi-bin/admin/motion.cgi?act=1&m0-detection=1&m0-sensitivity=4&m0-threshold=4&noticeInterval=300"));
        assertFalse(camera.isMotionDetectEnabled());

        AppDriver.tapOption(section, R.string.change_namge);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Toy Room & Den");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Toy Room & Den".equals(CloudServer.getCameraName("G01CC0000001"))
                        && nav.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // Leaving the options page pushes the options to CloudServer and restarts the live view.
        // The stored options are null until that push, so the wait checks for them together with
        // the RTSP path.
        nav.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudServer.getCameraOptions("alice", "001122334401") != null && "/live/1".equals(camera.getLastRtspPath());
            }
        });
        Map<String, Object> stored = CloudServer.getCameraOptions("alice", "001122334401");
        // Quality 1 matches item 1 chosen above, led 1 the flipped switch, and motion 0 the last
        // motion choice, item 2.
        assertEquals(1, stored.get("quality"));
        assertEquals(1, stored.get("led"));
        assertEquals(0, stored.get("motion"));
        assertEquals("1.0.12", stored.get("firmware"));
        assertEquals("Toy Room & Den", nav.getTitle().toString());
    }

    /** Taps the camera at this position in the section's camera list. */
    private static void pick(View section, int position) {
        ListView list = AppDriver.shownList(section);
        // Builds the row view from the adapter for the click, because the wanted row need not be a
        // visible child of the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    @Test
    public void aoniNightVisionAndLullabyOfflineCameraRefusesAlerts() throws Exception {
        final CameraStandIn aoni = camera(2, "A07CC0000002", "00:11:22:33:44:02", "Crib");
        // The second camera is marked offline in CloudServer before login, so the app finds it
        // offline from the start.
        camera(3, "G01CC0000003", "00:11:22:33:44:03", "Hall");
        CloudServer.setCameraOnline("G01CC0000003", false);
        final NavigationActivity nav = AppDriver.login("alice", "secret1");
        // the live view of the first page finds the SD card (the lullaby needs one)
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return aoni.getCgiPaths().contains("/custom/audio_list.cgi");
            }
        });
        View section = AppDriver.options(nav);
        // Position 1 is Hall, the offline camera. Both alert rows answer with the offline toast,
        // and reset clears the first toast so the second assertion cannot pass on it.
        pick(section, 1);
        AppDriver.tapOption(section, R.string.motion_detect);
        assertEquals(nav.getString(R.string.selected_device_offline), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AppDriver.tapOption(section, R.string.audio_detect);
        assertEquals(nav.getString(R.string.selected_device_offline), ShadowToast.getTextOfLatestToast());
        back(nav);
        // night vision and the lullaby show once the firmware read from the camera is cached
        pick(section, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return aoni.getCgiPaths().contains("/custom/getDeviceInformation.cgi");
            }
        });
        back(nav);
        pick(section, 0);
        AppDriver.tapOption(section, R.string.night_vision);
        choose(1);
        // The autoplay row is tapped before its switch is flipped.
        AppDriver.tapOption(section, R.string.autoplay_lullaby);
        flip(section, R.string.autoplay_lullaby);
        AppDriver.tapOption(section, R.string.lullaby_setting);
        choose(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Sleepy_Box".equals(aoni.getAlarmMusic()) && "manual,0".equals(aoni.getNightVision());
            }
        });
        // Two backs return from Crib's options to the camera list, which lists Crib above Hall.
        back(nav);
        back(nav);
        String screen = AppDriver.describe(section);
        assertTrue(screen, screen.contains("Crib\nTextView: Hall\n"));
        // A third back leaves the options section; the push that follows carries the lullaby name.
        back(nav);
        // the firmware read may have been pushed on the first back already: wait for the last push
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, Object> stored = CloudServer.getCameraOptions("alice", "001122334402");
                return stored != null && "Sleepy_Box".equals(stored.get("musicName"));
            }
        });
        Map<String, Object> stored = CloudServer.getCameraOptions("alice", "001122334402");
        // night 1 matches item 1 of the night vision list, which the camera recorded as manual,0.
        assertEquals(1, stored.get("night"));
        assertEquals(1, stored.get("musicAlert"));
        assertEquals("Sleepy_Box", stored.get("musicName"));
    }

    @Test
    public void deleteCameraLeavesAccountAndPager() throws Exception {
        camera(2, "G01CC0000004", "00:11:22:33:44:04", "Nursery");
        final NavigationActivity nav = AppDriver.login("alice", "secret1");
        View section = AppDriver.options(nav);
        // Deleting asks for confirmation. Once confirmed, the app removes the camera's owner on
        // CloudServer and starts the next screen, which is awaited before checking the owner.
        AppDriver.tapOption(section, R.string.delete_device);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nav).peekNextStartedActivity() != null;
            }
        });
        assertEquals(null, CloudServer.getCameraOwner("G01CC0000004"));
        // The screen started after deletion starts another one in turn, so both launches are
        // followed before the camera page can be read; the account now has no camera.
        final Activity main = AppDriver.next(nav);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        NavigationActivity next = AppDriver.next(main);
        String screen = AppDriver.describe(next.getWindow().getDecorView());
        assertTrue(screen, screen.contains("No camera yet."));
        assertFalse(screen, screen.contains("Nursery"));
    }

    @Test
    public void wifiSettingOpensWifiChangeScreen() throws Exception {
        camera(2, "G01CC0000005", "00:11:22:33:44:05", "Nursery");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        // The Wi-Fi row starts WifiSettingActivity with the selected camera's uid in the "uid"
        // extra, and that screen begins by searching the network.
        AppDriver.tapOption(AppDriver.options(nav), R.string.wifi_setting);
        Activity wifi = AppDriver.next(nav);
        assertEquals(WifiSettingActivity.class, wifi.getClass());
        assertEquals("G01CC0000005", wifi.getIntent().getStringExtra("uid"));
        String screen = AppDriver.describe(wifi.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Looking for cameras on your network"));
    }

    @Test
    public void babyInfoSavedRemindersScheduledAndNotified() throws Exception {
        camera(2, "G01CC0000006", "00:11:22:33:44:06", "Nursery");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        // The zone is switched after login and before the baby info page opens; tearDown restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        AppDriver.tapOption(AppDriver.options(nav), R.string.baby_info);
        AddBabyInfoActivity info = AppDriver.next(nav);

        // Applying with the fields still empty shows the info_hint message in a dialog.
        info.findViewById(R.id.applyButton).performClick();
        AppDriver.idle();
        assertEquals(info.getString(R.string.info_hint), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        ((EditText) info.findViewById(R.id.babynameEditText)).setText("Mia");
        info.findViewById(R.id.birthdayTextView).performClick();
        AppDriver.idle();
        // The birthday is three months before today, set through the DatePickerDialog; the
        // notification text below counts those three months.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.MONTH, -3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Female is stored as gender F. The display and reminder switches are each clicked once
        // before applying, and an alarm is scheduled after this apply.
        info.findViewById(R.id.femaleButton).performClick();
        info.findViewById(R.id.displaySwitch).performClick();
        info.findViewById(R.id.reminderSwitch).performClick();
        info.findViewById(R.id.applyButton).performClick();
        final AddBabyInfoActivity page = info;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).peekNextStartedActivity() != null;
            }
        });
        Map<String, Object> baby = CloudServer.getBabyInfo("alice", "001122334406");
        assertEquals("Mia", baby.get("name"));
        // The birthday is stored as four-digit year, two-digit month and two-digit day with no
        // separators, the same eight-digit form the last test schedules.
        assertEquals(String.format(Locale.US, "%1$tY%1$tm%1$td", born), baby.get("birthday"));
        assertEquals("F", baby.get("gender"));
        assertEquals(NavigationActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // the reminder of this week fires: its notification opens the app, which shows it
        AlarmManager alarms = (AlarmManager) info.getSystemService(Context.ALARM_SERVICE);
        // Sending the pending intent of the next scheduled alarm fires the reminder at once
        // instead of waiting for its time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppDriver.idle();
        NotificationManager notifications = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Mia is 3 months old this week.", shadowOf(notification).getContentText());
        // The notification's content intent opens MainActivity, which shows the baby's name and
        // then starts the next page, where the reminder text appears in a dialog.
        final MainActivity main = AppDriver.launch(shadowOf(notification.contentIntent).getSavedIntent());
        String cover = AppDriver.describe(main.getWindow().getDecorView());
        assertTrue(cover, cover.contains("TextView: Mia\n"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        AppDriver.next(main);
        assertEquals("Mia is 3 months old this week.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private static SettingsActivity settings(NavigationActivity nav) throws Exception {
        // Opens settings from the menu and returns the SettingsActivity it starts.
        shadowOf(nav).clickMenuItem(R.id.action_settings);
        return AppDriver.next(nav);
    }

    private static void back(Activity activity) {
        // A back press followed by idling, so the previous screen is showing before the next step.
        activity.onBackPressed();
        AppDriver.idle();
    }

    @Test
    public void settingsRows() throws Exception {
        camera(2, "G01CC0000007", "00:11:22:33:44:07", "Nursery");
        final SettingsActivity settings = settings(AppDriver.login("alice", "secret1"));
        View root = settings.findViewById(R.id.fragmentHolder);

        // The account row opens a page showing the logged-in user name; back returns to the
        // settings list.
        AppDriver.tapOption(root, R.string.account);
        assertEquals("alice", ((TextView) settings.findViewById(R.id.usernameTextView)).getText().toString());
        back(settings);

        // Audio out is stored per phone under the UDID kept in UserPreferences, with audioonly set
        // to 1 once enabled; enableAudioMode(settings) then reports true.
        flip(root, R.string.enable_audio_out);
        final String udid = (String) UserPreferences.getDefault().get(UserPreferences.Key.KeyMobileDeviceUDID);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, Object> device = CloudServer.getDeviceOptions("alice", udid);
                return device != null && Integer.valueOf(1).equals(device.get("audioonly"));
            }
        });
        assertTrue(SettingsActivity.enableAudioMode(settings));

        // The version row shows the package's versionName.
        AppDriver.tapOption(root, R.string.version_info);
        String screen = AppDriver.describe(root);
        assertTrue(screen, screen.contains(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName));
        back(settings);
        screen = AppDriver.describe(root);
        // After returning to the list, the audio out row still shows its switch on.
        assertTrue(screen, screen.contains("Enable audio out\nTextView: \nSwitch:  (on)"));

        // Contact us starts a chooser that wraps an ACTION_SEND intent; the wrapped intent's first
        // recipient is checked here.
        AppDriver.tapOption(root, R.string.contact_us);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@nursery-cloud.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        AppDriver.tapOption(root, R.string.setting_faq);
        // The FAQ row starts the activity whose class is checked here.
        assertEquals(ZendeskActivity.class, AppDriver.next(settings).getClass());
    }

    @Test
    public void guestAccountAddedSharedDeletedAndLogsIn() throws Exception {
        camera(2, "G01CC0000008", "00:11:22:33:44:08", "Nursery");
        final SettingsActivity settings = settings(AppDriver.login("alice", "secret1"));
        AppDriver.tapOption(settings.findViewById(R.id.fragmentHolder), R.string.guest_account);
        // Opening the guest page shows a dialog while the guest is fetched. The wait ends when
        // that dialog is no longer showing, and the name field is empty because no guest exists
        // yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        final TextView name = (TextView) settings.findViewById(R.id.guestNameTextView);
        final TextView pass = (TextView) settings.findViewById(R.id.guestPasswordTextView);
        assertEquals("", name.getText().toString());
        shadowOf(settings).clickMenuItem(R.id.action_share);
        // Sharing with no guest only shows the no_guest_exist toast.
        assertEquals(settings.getString(R.string.no_guest_exist), ShadowToast.getTextOfLatestToast());

        // Adding creates a guest on CloudServer, shown on screen as guest@ followed by its stored
        // name.
        settings.findViewById(R.id.addGuestButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().startsWith("guest@");
            }
        });
        // The enable and audio switches are each turned on, and both must reach CloudServer as
        // true.
        settings.findViewById(R.id.enableSwitch).performClick();
        settings.findViewById(R.id.audioSwitch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<String, Object> guest = CloudServer.getGuest("alice");
                return Boolean.TRUE.equals(guest.get("enable")) && Boolean.TRUE.equals(guest.get("audio"));
            }
        });
        assertEquals("guest@" + CloudServer.getGuest("alice").get("name"), name.getText().toString());
        assertEquals(CloudServer.getGuest("alice").get("pass"), pass.getText().toString());

        // Registers an activity for text/plain ACTION_SEND in the package manager before sharing.
        // The intent started by share then carries the guest name and password in its text.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        shadowOf(settings).clickMenuItem(R.id.action_share);
        String text = shadowOf(settings).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(name.getText()) && text.contains(pass.getText()));

        // After confirmation, deleting removes the guest from CloudServer and clears the name
        // field.
        shadowOf(settings).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudServer.getGuest("alice") == null && name.getText().length() == 0;
            }
        });

        // a new guest logs in after the master logs out: the master's cameras, without talk or music
        settings.findViewById(R.id.addGuestButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().startsWith("guest@");
            }
        });
        settings.findViewById(R.id.enableSwitch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE.equals(CloudServer.getGuest("alice").get("enable"));
            }
        });
        // The new guest's credentials are read from the screen before the master logs out, then
        // used for the guest login.
        String guestName = name.getText().toString();
        String guestPass = pass.getText().toString();
        back(settings);
        AppDriver.tapOption(settings.findViewById(R.id.fragmentHolder), R.string.account);
        settings.findViewById(R.id.logoutButton).performClick();
        AppDriver.next(settings);
        NavigationActivity guest = AppDriver.login(guestName, guestPass);
        // The guest lands on the master's camera Nursery; the music and talk buttons only show the
        // guest_feature toast.
        assertEquals("Nursery", guest.getTitle().toString());
        guest.findViewById(R.id.musicButton).performClick();
        assertEquals(guest.getString(R.string.guest_feature), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        guest.findViewById(R.id.audioButton).performClick();
        assertEquals(guest.getString(R.string.guest_feature), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertTurnedOffKeepsPushesWhileTheOtherAlertIsOn() throws Exception {
        final CameraStandIn camera = camera(2, "G01CC0000009", "00:11:22:33:44:09", "Nursery");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        View section = AppDriver.options(nav);
        // Audio alert item 0 is set first and the page left, so the options reopen before motion
        // alerts are turned off with item 2.
        AppDriver.tapOption(section, R.string.audio_detect);
        choose(0);
        back(nav);

        section = AppDriver.options(nav);
        AppDriver.tapOption(section, R.string.motion_detect);
        choose(2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.getCgiPaths().contains("/cgi-bin/admin/motion.cgi?act=1&m0-detection=0");
            }
        });
        // A negative result cannot be waited for, so a short pause gives any block-list update
        // time to happen. With the audio alert still on, the camera must not appear in the block
        // list.
        Thread.sleep(500);
        assertFalse(String.valueOf(CloudServer.getBlockUids(ANDROID_ID)).contains("G01CC0000009"));
        AppDriver.tapOption(section, R.string.audio_detect);
        // Item 3 turns the audio alert off too; with both alerts off, the block list becomes
        // exactly this camera.
        choose(3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.asList("G01CC0000009").equals(CloudServer.getBlockUids(ANDROID_ID));
            }
        });
    }

    @Test
    public void ledSwitchStaysAfterListRefresh() throws Exception {
        final CameraStandIn camera = camera(2, "G01CC0000010", "00:11:22:33:44:10", "Nursery");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        View section = AppDriver.options(nav);
        // The LED switch is flipped, then a quality change sends av.cgi and the option list is
        // shown again.
        flip(section, R.string.led_switch);
        AppDriver.tapOption(section, R.string.video_quality);
        choose(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.getCgiPaths().contains("/cgi-bin/admin/led_test.cgi?LedOn=0")
                        && camera.getCgiPaths().toString().contains("/cgi-bin/admin/av.cgi?act=1");
            }
        });
        // The pause and idle give the list time to settle before checking that no LedOn=1 request
        // went out, the camera still reports its LED on, and the row's switch is still checked.
        Thread.sleep(500);
        AppDriver.idle();
        assertTrue(camera.isLedOn());
        assertFalse(camera.getCgiPaths().contains("/cgi-bin/admin/led_test.cgi?LedOn=1"));
        assertTrue(rowSwitch(section, R.string.led_switch).isChecked());
    }

    @Test
    public void videoQualityOfACameraWithoutTheLowStream() throws Exception {
        final CameraStandIn camera = camera(2, "G01CC0000011", "00:11:22:33:44:11", "Nursery");
        // RVLO is removed from the camera's services on CloudServer before login. Item 0 of the
        // quality list then shows as Medium and is stored as quality 1, and no av.cgi set request
        // reaches the camera.
        CloudServer.removeCameraService("G01CC0000011", "RVLO");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        View section = AppDriver.options(nav);
        AppDriver.tapOption(section, R.string.video_quality);
        choose(0);
        String screen = AppDriver.describe(section);
        assertTrue(screen, screen.contains("Video quality\nTextView: Medium\n"));
        nav.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CloudServer.getCameraOptions("alice", "001122334411") != null;
            }
        });
        assertEquals(1, CloudServer.getCameraOptions("alice", "001122334411").get("quality"));
        assertFalse(camera.getCgiPaths().toString().contains("/cgi-bin/admin/av.cgi?act=1"));
    }

    @Test
    public void reminderWithADateInAnotherFormatIsSkipped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // BabyReminder is set true in the OptionConfig preferences first, so setAlarm runs with
        // reminders turned on.
        context.getSharedPreferences("OptionConfig", Context.MODE_PRIVATE).edit().putBoolean("BabyReminder", true).commit();
        // The first reminder writes its dates with dashes and the other two as eight digits. Only
        // the two eight-digit ones get an alarm, including the one whose end is only a day after
        // its start.
        JSONArray reminders = new JSONArray()
                .put(new JSONObject().put("start", "2099-03-01").put("end", "2099-03-08").put("msg", "Mia is 1 month old this week."))
                .put(new JSONObject().put("start", "20990401").put("end", "20990408").put("msg", "Mia is 2 months old this week."))
                .put(new JSONObject().put("start", "20990401").put("end", "20990402").put("msg", "Book the 2-month check-up."));
        NotificationScheduler.setAlarm(context, reminders);
        List<String> scheduled = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each scheduled alarm's pending intent carries the reminder text under "msg"; sorting
            // makes the check independent of scheduling order.
            scheduled.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));
        }
        Collections.sort(scheduled);
        assertEquals(Arrays.asList("Book the 2-month check-up.", "Mia is 2 months old this week."), scheduled);
    }
}
