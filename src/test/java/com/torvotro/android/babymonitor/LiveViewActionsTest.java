/*
 * Exercises the live-view controls beyond plain playback: time-lapse, talk, mute, lullabies,
 * pan-tilt, background audio, the tutorial and the baby banner. Each test registers cameras with
 * CloudServer, starts a CameraStandIn for each, logs in through AppDriver and waits until the
 * snapshot button is enabled before acting. Results are read back from CameraStandIn counters, the
 * shadow AudioManager and NotificationManager, the latest dialog, and files in the per-camera
 * gallery. The cameras list and the camera field carry state from the helpers to the tests and to
 * tearDown, which stops every started CameraStandIn and restores the default time zone.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvavio.android.sat.SatDeviceProfile;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewFragment;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.ui.music.MusicUtil;
import com.torvotro.android.babymonitor.ui.setting.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.CameraSearch;
import standin.CameraStandIn;
import standin.CloudServer;

/**
 * The live view's other buttons, from the app's start through the camera stand-in,
 * Robolectric's microphone and Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewActionsTest {

    /**
     * Uid for the single-camera tests; camera(uid) takes its first five characters, G01CC here, as
     * the prefix it registers with CloudServer and passes to CameraStandIn.
     */
    private static final String UID = "G01CC0000001";
    /**
     * Every CameraStandIn a test starts, so tearDown can stop them even when a test starts
     * several.
     */
    private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();
    /**
     * The polling callables read this field, so camera(uid) must have set it before any wait on
     * audio, RTSP, music or PTZ counters.
     */
    private CameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        // Servers start first; the sticky battery broadcast below is kept by the system, so a
        // receiver the app registers later still gets the level of 80 out of 100 at once.
        AppDriver.startStandIns();
        // Every test logs in as this account, except guestWithoutAudioStaysMuted, which adds a
        // guest under it.
        CloudServer.addAccount("alice", "secret1", "alice@example.com");
        // The LAN search points at address(9), where no CameraStandIn in this class runs, so only
        // the addresses registered with CloudServer lead to a running camera; the property is
        // JVM-wide and set again for each test.
        System.setProperty(CameraSearch.ADDRESSES_PROPERTY, AppDriver.address(9));
        // the system's part: the battery is well charged
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.endScreens();
        // Passing null restores the JVM's own default zone, undoing babyBanner's switch, which
        // would otherwise carry into later tests in the same JVM.
        TimeZone.setDefault(null);
        for (CameraStandIn c : cameras) {
            c.stop();
        }
    }

    /**
     * Registers the camera under alice with its relay entry at address(2) and ports 554, 80 and
     * 50000, then starts a CameraStandIn with the same uid, MAC and prefix there and records it in
     * both cameras and camera.
     */
    private CameraStandIn camera(String uid) throws Exception {
        CloudServer.addCamera("alice", uid, "AABBCC000001", "Nursery", uid.substring(0, 5), AppDriver.address(2), 554, 80, 50000);
        camera = new CameraStandIn(uid, "AABBCC000001", uid.substring(0, 5), AppDriver.address(2));
        camera.start();
        cameras.add(camera);
        return camera;
    }

    /**
     * Waits up to 15 seconds for the snapshot button to become enabled, the sign these tests take
     * for playback, and returns the same activity so calls can be chained.
     */
    private static Activity playing(final Activity activity) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.snapshotButton).isEnabled();
            }
        });
        return activity;
    }

    /**
     * The camera is registered before login, so the account already lists it when the app logs in.
     */
    private Activity open(String uid) throws Exception {
        camera(uid);
        return playing(AppDriver.login("alice", "secret1"));
    }

    /**
     * Polls through AppDriver.waitUntil with a 15-second limit; the one longer wait calls
     * waitUntil directly.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        AppDriver.waitUntil(condition, 15000);
    }

    /**
     * Folder under external storage where the tests look for one camera's snapshots, clips and
     * time-lapse frames.
     */
    private static File gallery(String uid) {
        return new File(Environment.getExternalStorageDirectory(), "Torvotro/baby/" + uid);
    }

    private static boolean muted() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * The latest AlertDialog Robolectric has seen, which may already be dismissed; the assertion
     * only proves one was shown at some point.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Clicks the button, then idles the main looper so the click's handlers and anything they post
     * run before the test checks state.
     */
    private static void tap(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        AppDriver.idle();
    }

    /**
     * Sorted so positions are stable between calls; dir must exist, since list returns null
     * otherwise.
     */
    private static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** The threads of java.util.Timer, by their default name. */
    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<Thread>();
        // getAllStackTraces covers live threads only, so timers whose threads have ended drop out
        // of the result.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void timeLapse() throws Exception {
        final Activity activity = open(UID);
        // Timer threads alive before the time-lapse starts; the last wait compares against this
        // snapshot.
        final List<Thread> timers = timers();
        activity.findViewById(R.id.timeLapseButton).performClick();
        // the phone is on mobile data: the user accepts the warning
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The frames collect in a tmp folder inside the camera's gallery while the time-lapse
        // runs.
        final File tmp = new File(gallery(UID), "tmp");
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list may be null until the app creates the folder; three frames show the capture
                // is running.
                return tmp.list() != null && tmp.list().length >= 3;
            }
        });
        // Back while recording must ask first; choosing negative keeps both the activity and the
        // recording going.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.timelapse_recording_leave), shadowOf(dialog()).getMessage().toString());
        tap(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The second tap stops the time-lapse and turns the collected frames into a clip.
        activity.findViewById(R.id.timeLapseButton).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly three gallery entries are expected: cover, clip and the tmp folder.
                // Sorted, a timestamp base ending T.jpeg comes before the same base ending T.mp4,
                // and tmp sorts after both, so the clip sits at index 1.
                return names(gallery(UID)).length == 3 && names(gallery(UID))[1].endsWith("T.mp4");
            }
        });
        String[] names = names(gallery(UID));
        assertTrue(names[0].endsWith("T.jpeg"));
        assertEquals(names[0].replace("T.jpeg", "T.mp4"), names[1]);
        // The frames are removed once encoded, though the emptied tmp folder stays as the third
        // entry.
        assertEquals(0, tmp.list().length);
        // no timer outlives the time-lapse: neither its clock nor the frame fetcher, which never plays
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once every live Timer- thread was already in the earlier snapshot,
                // meaning each timer the time-lapse created has ended; it polls because a
                // cancelled Timer's thread ends on its own schedule.
                return timers.containsAll(timers());
            }
        });
    }

    @Test
    public void timeLapseOnACameraOpenedFromANotificationWarnsOnBack() throws Exception {
        // Four cameras, uids ending 21 to 24, all under the G01CC prefix; i ties uid, MAC, name
        // and host together, e.g. i = 4 gives G01CC0000024, Cam 4 and address(5).
        for (int i = 1; i <= 4; i++) {
            String uid = "G01CC000002" + i;
            CloudServer.addCamera("alice", uid, "AABBCC00002" + i, "Cam " + i, "G01CC", AppDriver.address(1 + i), 554, 80, 50000);
            CameraStandIn c = new CameraStandIn(uid, "AABBCC00002" + i, "G01CC", AppDriver.address(1 + i));
            c.start();
            cameras.add(c);
        }
        NavigationActivity nav = (NavigationActivity) playing(AppDriver.login("alice", "secret1"));
        LiveViewPagerFragment pager = (LiveViewPagerFragment) nav.getSupportFragmentManager().findFragmentByTag("liveView");
        // The pager's own profile list gives the order the app uses, so index 3 is its last page
        // whatever order CloudServer returns.
        List<SatDeviceProfile> profiles = pager.getArguments().getParcelableArrayList(LiveViewPagerFragment.ARGS_PROFILES);
        // Pausing then stopping sends the navigation activity to the background before the
        // notification is tapped.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(nav);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(nav);
        // the user taps an alert of the last camera: its page opens first, away from page 0
        final MainActivity main = AppDriver.show(MainActivity.class, new Intent()
                .putExtra(MainActivity.ARGS_EVENT_NOTIFICATION_DEVICE_UID, profiles.get(3).uid)).get();
        // MainActivity forwards to the next screen by itself; the wait ensures that intent exists
        // before AppDriver.next reads it.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Activity activity = playing(AppDriver.next(main));
        // substring(11) is the uid's last character, which matches the number in the name, e.g.
        // G01CC0000024 gives Cam 4.
        assertEquals("Cam " + profiles.get(3).uid.substring(11), activity.getTitle().toString());
        activity.findViewById(R.id.timeLapseButton).performClick();
        // Accepts the mobile-data warning, as in timeLapse.
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.timelapse_recording_leave), shadowOf(dialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // leaving stops the time-lapse
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Every child page of the pager is checked, not just the shown one, so a time-lapse still
        // running on any page is caught.
        for (Fragment page : ((NavigationActivity) activity).getSupportFragmentManager().findFragmentByTag("liveView")
                .getChildFragmentManager().getFragments()) {
            assertFalse(page instanceof LiveViewFragment && ((LiveViewFragment) page).isTimeLapseStart());
        }
    }

    @Test
    public void leftoverTimeLapseIsOfferedOnNextStart() throws Exception {
        // The camera runs so its snapshot URL can serve the frames below, and it is also what
        // login will play.
        camera(UID);
        File tmp = new File(gallery(UID), "tmp");
        tmp.mkdirs();
        // Three snapshots go into tmp under one shared timestamp prefix with suffixes _0 to _2.
        for (int i = 0; i < 3; i++) {
            copy(new URL("http://" + AppDriver.address(2) + CameraStandIn.SNAPSHOT_PATH).openStream(),
                    new File(tmp, "2024-05-01_10h-00m-00s_" + i + ".jpeg"));
        }
        // Login alone is enough here; the resume offer is checked before any wait for playback.
        final Activity activity = AppDriver.login("alice", "secret1");
        assertEquals(activity.getString(R.string.conti_timelapse), shadowOf(dialog()).getMessage().toString());
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clip is named with the frames' shared prefix plus T.mp4; a length above zero
                // means encoding wrote data.
                return new File(gallery(UID), "2024-05-01_10h-00m-00sT.mp4").length() > 0;
            }
        });
        // A cover image with the same base name is written next to the clip.
        assertTrue(new File(gallery(UID), "2024-05-01_10h-00m-00sT.jpeg").length() > 0);
    }

    private static void copy(InputStream in, File file) throws Exception {
        // REPLACE_EXISTING overwrites a file already there instead of throwing
        // FileAlreadyExistsException.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The stream is closed here, so callers pass a freshly opened one and keep no reference to
        // it.
        in.close();
    }

    @Test
    public void talk() throws Exception {
        Activity activity = open(UID);
        View talk = activity.findViewById(R.id.audioButton);
        talk.performClick();
        // Two frames arriving at the camera show talk is sending microphone audio.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getAudioFramesReceived() >= 2;
            }
        });
        // While talking, playback is muted and the mute button is disabled.
        assertTrue(muted());
        assertFalse(activity.findViewById(R.id.muteButton).isEnabled());
        talk.performClick();
        // The second tap ends talk and unmutes the music stream.
        assertFalse(muted());
        // The first sleep lets frames already in flight arrive; a count unchanged over the next
        // second then shows nothing more is sent.
        Thread.sleep(500);
        long frames = camera.getAudioFramesReceived();
        Thread.sleep(1000);
        assertEquals(frames, camera.getAudioFramesReceived());
    }

    @Test
    public void muteAndUnmute() throws Exception {
        Activity activity = open(UID);
        View mute = activity.findViewById(R.id.muteButton);
        // Each tap toggles the STREAM_MUSIC mute that muted() reads.
        mute.performClick();
        assertTrue(muted());
        mute.performClick();
        assertFalse(muted());
    }

    @Test
    public void guestWithoutAudioStaysMuted() throws Exception {
        camera(UID);
        // The guest is added with its last flag false; logged in as guest@grandma, the stream is
        // expected muted and the mute button disabled.
        CloudServer.addGuest("alice", "grandma", "guest1", false);
        Activity activity = playing(AppDriver.login("guest@grandma", "guest1"));
        assertTrue(muted());
        assertFalse(activity.findViewById(R.id.muteButton).isEnabled());
    }

    /**
     * Opens the song dialog afresh; each call returns a new dialog, so its items are read from
     * that call's result.
     */
    private static AlertDialog lullabies(Activity activity) {
        activity.findViewById(R.id.musicButton).performClick();
        return dialog();
    }

    @Test
    public void lullaby() throws Exception {
        // Copies a raw resource into the music folder, where the app lists it by file name after
        // the built-in songs.
        File song = new File(MusicUtil.getMusicPath(), "Op.49 Lullaby");
        copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sleepy_box), song);
        Activity activity = open(UID);
        AlertDialog dialog = lullabies(activity);
        List<String> items = new ArrayList<String>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        // Built-in songs first, then the copied file, then customize and stop, so index 2 plays
        // the copied song and index 4 stops it.
        assertEquals(Arrays.asList("Lullaby 1", "Lullaby 2", "Op.49 Lullaby", activity.getString(R.string.customize_list),
                activity.getString(R.string.stop)), items);
        shadowOf(dialog).clickOnItem(2);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 16000 bytes at the camera show the song is streaming.
                return camera.getAudioBytesReceived() >= 16000;
            }
        });
        // Stop, then a byte count unchanged over 1.5 seconds shows streaming has ended.
        shadowOf(lullabies(activity)).clickOnItem(4);
        long bytes = camera.getAudioBytesReceived();
        Thread.sleep(1500);
        assertEquals(bytes, camera.getAudioBytesReceived());

        SeekBar volume = (SeekBar) activity.findViewById(R.id.volumeSeekBar);
        // Setting progress to 10 must lead to a volume command on the camera: -40 plus 10 gives
        // the -30 in the expected path.
        volume.setProgress(10);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the bar's 10 on the camera's scale of -40 to -1 (the app's late echo of the volume it read
                // first may follow it, so the command is looked for, not the camera's last value)
                return camera.getCgiPaths().contains("/cgi-bin/admin/audio_out_vol.cgi?act=1&volume=-30");
            }
        });
    }

    @Test
    public void secondSongStopsTheFirst() throws Exception {
        Activity activity = open(UID);
        // Index 0 is the first built-in song, index 1 the second.
        shadowOf(lullabies(activity)).clickOnItem(0);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getAudioBytesReceived() >= 16000;
            }
        });
        // The second song is chosen while the first is still streaming.
        shadowOf(lullabies(activity)).clickOnItem(1);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 40000 bytes in all means the second song has fully reached the camera.
                return camera.getAudioBytesReceived() >= 40000;
            }
        });
        // The sleep gives stray frames of the first song time to arrive; an exact 40000, not a
        // lower bound, proves none did.
        Thread.sleep(1000);
        // the first song's two frames, then all three of the second's, and no more of the first
        assertEquals(40000, camera.getAudioBytesReceived());
    }

    @Test
    public void lullabyConnectsOnceTheCameraIsBackAndEndsWhenItStaysAway() throws Exception {
        Activity activity = open(UID);
        AlertDialog dialog = lullabies(activity);
        // The camera is stopped before the song is chosen, so the first connect finds nothing
        // listening.
        camera.stop();
        shadowOf(dialog).clickOnItem(0);
        // the first connect is refused; the camera is back before the next try
        Thread.sleep(1000);
        camera.start();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getAudioBytesReceived() >= 16000;
            }
        });
        // Index 3 is the stop entry when only the two built-in songs are listed, going by the
        // order lullaby asserts.
        shadowOf(lullabies(activity)).clickOnItem(3);
        // The sleep and idle let the stop and its UI updates finish before the next song is
        // chosen.
        Thread.sleep(1500);
        AppDriver.idle();

        // away for good: the song ends after its tries and hides its volume bar
        camera.stop();
        shadowOf(lullabies(activity)).clickOnItem(0);
        // The volume bar appears as soon as a song is chosen, before any connect succeeds.
        final View volume = activity.findViewById(R.id.volumeFrameLayout);
        assertTrue(volume.isShown());
        // 45 seconds, not the usual 15, leaves room for every retry before the song gives up and
        // the bar goes.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return volume.getVisibility() == View.GONE;
            }
        }, 45000);
    }

    @Test
    public void lullabyFromAoniSdCard() throws Exception {
        // With the A07 uid the song is expected to play on the camera itself, which the
        // CameraStandIn reports as musical_box.
        Activity activity = open("A07CC0000001");
        shadowOf(lullabies(activity)).clickOnItem(0);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "musical_box".equals(camera.getPlayingMusic());
            }
        });
        // Index 3, stop, must clear the camera's playing song.
        shadowOf(lullabies(activity)).clickOnItem(3);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getPlayingMusic() == null;
            }
        });
        // No audio bytes reached the camera, so the song was never streamed from the phone.
        assertEquals(0, camera.getAudioBytesReceived());
    }

    @Test
    public void panTiltOnAoni() throws Exception {
        Activity activity = open("A07CC0000001");
        // The ptz button reveals the touch area that the drag below is sent to.
        activity.findViewById(R.id.ptzButton).performClick();
        View touch = activity.findViewById(R.id.touchView);
        assertTrue(touch.isShown());
        // One gesture over 40 ms, all events sharing t as down time: press at x 50, move to 150,
        // lift at 250, all at y 100, a rightward drag of 200 pixels.
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 250, 100, 0));
        // The value the test expects for this drag, named right after its direction.
        final int right = 72;
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getLastPtzCommand() == right;
            }
        });
    }

    @Test
    public void backgroundAudio() throws Exception {
        camera(UID);
        // Both the preferences file and the key are SettingsActivity.AUDIO_MODE; the value is
        // written before launch so the app finds it on start.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.AUDIO_MODE, 0).edit()
                .putBoolean(SettingsActivity.AUDIO_MODE, true).commit();
        // Logs in by hand rather than through AppDriver.login, so the NavigationActivity is held
        // by an ActivityController that can pause and stop it.
        MainActivity main = AppDriver.launch();
        ((android.widget.EditText) main.findViewById(R.id.usernameEditText)).setText("alice");
        ((android.widget.EditText) main.findViewById(R.id.passwordEditText)).setText("secret1");
        main.findViewById(R.id.loginButton).performClick();
        final MainActivity from = main;
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        ActivityController<NavigationActivity> controller = AppDriver.show(NavigationActivity.class,
                shadowOf(main).getNextStartedActivity());
        playing(controller.get());

        // Pausing and stopping the screen with the setting on must lead the app to open /audio on
        // the camera.
        controller.pause().stop();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // /audio with exactly one connection means the live session was replaced, not
                // joined by a second.
                return "/audio".equals(camera.getLastRtspPath()) && camera.getRtspConnections() == 1;
            }
        });
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification, whose content intent targets MainActivity with this camera's
        // uid as extra.
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(UID, open.getStringExtra(MainActivity.ARGS_EVENT_NOTIFICATION_DEVICE_UID));

        // the user taps the notification
        final MainActivity back = AppDriver.show(MainActivity.class, open).get();
        // MainActivity started from that intent hands off to the next screen by itself.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(back).peekNextStartedActivity() != null;
            }
        });
        playing(AppDriver.next(back));
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Back in the foreground, the stream returns to /live/2, again on a single
                // connection.
                return "/live/2".equals(camera.getLastRtspPath()) && camera.getRtspConnections() == 1;
            }
        });
    }

    @Test
    public void tutorialOnFirstLiveView() throws Exception {
        Activity activity = open(UID);
        // The first live view walks through three tutorial layouts; each next button brings in the
        // following one and done hides the last.
        assertTrue(activity.findViewById(R.id.tutorialOneLayout).isShown());
        activity.findViewById(R.id.tutorialOneNextButton).performClick();
        assertTrue(activity.findViewById(R.id.tutorialTwoLayout).isShown());
        activity.findViewById(R.id.tutorialTwoNextButton).performClick();
        assertTrue(activity.findViewById(R.id.tutorialThreeLayout).isShown());
        activity.findViewById(R.id.tutorialThreeDoneButton).performClick();
        assertFalse(activity.findViewById(R.id.tutorialThreeLayout).isShown());
    }

    @Test
    public void babyBanner() throws Exception {
        camera(UID);
        // baby info is offered in Taiwan's time zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // The banner stays hidden until baby info is saved.
        NavigationActivity nav = (NavigationActivity) playing(AppDriver.login("alice", "secret1"));
        assertEquals(View.GONE, nav.findViewById(R.id.babyInfoLayout).getVisibility());
        // Baby info is reached through the options menu.
        AppDriver.tapOption(AppDriver.options(nav), R.string.baby_info);
        final Activity info = AppDriver.next(nav);
        ((EditText) info.findViewById(R.id.babynameEditText)).setText("Mia");
        info.findViewById(R.id.birthdayTextView).performClick();
        AppDriver.idle();
        // Calendar.getInstance follows the default zone set above, so ten days back is counted in
        // that zone.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.DAY_OF_MONTH, -10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate expects, so the values
        // pass straight through.
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        tap(picker, DialogInterface.BUTTON_POSITIVE);
        info.findViewById(R.id.femaleButton).performClick();
        // Toggling displaySwitch is what makes the banner appear in the live view below.
        info.findViewById(R.id.displaySwitch).performClick();
        info.findViewById(R.id.applyButton).performClick();
        // Apply starts the next activity; the test waits for its intent, then opens it.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(info).peekNextStartedActivity() != null;
            }
        });
        Activity live = playing(AppDriver.next(info));
        assertTrue(live.findViewById(R.id.babyInfoLayout).isShown());
        assertEquals("Mia", ((TextView) live.findViewById(R.id.babyNameText)).getText().toString());
        // A birthday ten days back makes the banner read 10 followed by the diff_days string.
        assertEquals("10 " + live.getString(R.string.diff_days), ((TextView) live.findViewById(R.id.birthDaysText)).getText().toString());
    }
}
