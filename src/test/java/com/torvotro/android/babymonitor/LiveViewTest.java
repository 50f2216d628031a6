/*
 * Drives login into the live view and checks playback against CameraStandIn servers: relay and LAN
 * paths, offline and lost cameras, snapshots, recordings and paging between cameras. Helpers
 * register a camera with CloudServer and start a CameraStandIn, kept in cameras so tearDown stops
 * them after AppDriver ends the screens. Tests wait on view state or on gallery files through
 * AppDriver.waitUntil, and read CameraStandIn counters for RTSP paths, connections and requests.
 * setUp sets the LAN search property each time, so the override in lanDiscovery does not reach the
 * next test.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvavio.android.media.MediaPlayer;
import com.torvotro.android.babymonitor.ui.liveview.OfflineQuestionActivity;
import com.torvotro.android.babymonitor.ui.wizard.AddCameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraSearch;
import standin.CameraStandIn;
import standin.CloudServer;

/**
 * Watching a camera live, from the app's start through the camera and renderer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    /**
     * Every CameraStandIn started in the test, stopped in tearDown.
     */
    private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();

    @Before
    public void setUp() throws Exception {
        AppDriver.startStandIns();
        CloudServer.addAccount("alice", "secret1", "alice@example.com");
        // The LAN search points at address(9), where no CameraStandIn here runs, so only relay
        // addresses lead to a camera unless a test sets it again.
        System.setProperty(CameraSearch.ADDRESSES_PROPERTY, AppDriver.address(9));
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.endScreens();
        for (CameraStandIn camera : cameras) {
            camera.stop();
        }
    }

    /** A camera of the account whose relay entry points at address(host); its stand-in runs there. */
    private CameraStandIn camera(String uid, String mac, String name, int host) throws Exception {
        // Host 2, for example, gives the relay entry address(2); the prefix is the uid's first
        // five characters and the ports are 554, 80 and 50000.
        CloudServer.addCamera("alice", uid, mac, name, uid.substring(0, 5), AppDriver.address(host), 554, 80, 50000);
        return standIn(uid, mac, host);
    }

    /**
     * Starts a CameraStandIn without any CloudServer entry; lanDiscovery uses this for cameras
     * reached only over the LAN.
     */
    private CameraStandIn standIn(String uid, String mac, int host) throws Exception {
        CameraStandIn camera = new CameraStandIn(uid, mac, uid.substring(0, 5), AppDriver.address(host));
        camera.start();
        cameras.add(camera);
        return camera;
    }

    /**
     * For VISIBLE the view must also be enabled and shown with all its ancestors; for any other
     * value, such as GONE, only its own visibility is compared.
     */
    private static void waitFor(final Activity activity, final int id, final int visibility) throws Exception {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return visibility == View.VISIBLE ? view.isEnabled() && view.isShown() : view.getVisibility() == visibility;
            }
        }, 15000);
    }

    /**
     * Polls find for up to 15 seconds.
     */
    private static void waitForFile(final File dir, final String suffix) throws Exception {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(dir, suffix) != null;
            }
        }, 15000);
    }

    /**
     * Returns the first file with the suffix and non-zero length, so an empty file is skipped; a
     * missing folder gives null, and with several matches listFiles' order decides which.
     */
    private static File find(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(suffix) && file.length() > 0) {
                    return file;
                }
            }
        }
        return null;
    }

    private static File gallery(String uid) {
        return new File(Environment.getExternalStorageDirectory(), "Torvotro/baby/" + uid);
    }

    /** A user's swipe to the given page: a drag, then the pager settles there. */
    private static void swipe(final ViewPager pager, int page) throws Exception {
        // The drag is 0.6 of the width per page moved, negative to go forward: from page 0 to 1 on
        // a 1000-pixel pager, (0 - 1) * 1000 * 0.6 = -600, past half the width, so it settles on
        // the next page.
        pager.beginFakeDrag();
        pager.fakeDragBy((pager.getCurrentItem() - page) * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // 100 steps of 50 ms advance the main looper five seconds, with computeScroll each step so
        // the settling scroll keeps moving.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        assertEquals(page, pager.getCurrentItem());
    }

    /**
     * Waits at most five seconds for the camera to report no open RTSP connections.
     */
    private static void closed(final CameraStandIn camera) throws Exception {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getRtspConnections() == 0;
            }
        }, 5000);
    }

    /**
     * An enabled, shown snapshot button is the sign of playback used throughout.
     */
    private static void waitPlaying(Activity activity) throws Exception {
        waitFor(activity, R.id.snapshotButton, View.VISIBLE);
    }

    @Test
    public void liveVideoOverRelay() throws Exception {
        CameraStandIn camera = camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        assertEquals("Nursery", activity.getTitle().toString());
        // One connection on /live/2 means the app opened a single session on that path.
        assertEquals("/live/2", camera.getLastRtspPath());
        assertEquals(1, camera.getRtspConnections());
        // Snapshot requests show a preview image was fetched as well.
        assertTrue(camera.getSnapshotRequests() > 0);
        for (int id : new int[] {R.id.musicButton, R.id.recordButton, R.id.timeLapseButton, R.id.muteButton, R.id.audioButton}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // INVISIBLE, not GONE, is the state the loading layout is left in.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());

        // a 1080p stream: the renderer decodes 1088 rows and shows 1080; the surface keeps the frame's shape
        MediaPlayer.getInstance().setSurfaceSize(1920, 1088, 1920, 1080, 1, 1);
        AppDriver.idle();
        ViewGroup.LayoutParams surface = activity.findViewById(R.id.player_surface).getLayoutParams();
        assertEquals(surface.width * 1088 / 1920, surface.height);
    }

    @Test
    public void offlineCamera() throws Exception {
        camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        // The cloud marks the camera offline while its CameraStandIn still runs, so the offline
        // layout rests on the cloud's status alone.
        CloudServer.setCameraOnline("G01CC0000001", false);
        Activity activity = AppDriver.login("alice", "secret1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceOfflineLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.snapshotButton).isEnabled());
        activity.findViewById(R.id.helpButton).performClick();
        // Help opens OfflineQuestionActivity.
        assertEquals(OfflineQuestionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back online, the app opened again logs in from its cover and plays the camera
        CloudServer.setCameraOnline("G01CC0000001", true);
        // Launched again, the cover must start the next screen by itself within 10 seconds.
        final Activity cover = AppDriver.launch();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(cover).peekNextStartedActivity() != null;
            }
        }, 10000);
        waitPlaying(AppDriver.next(cover));
    }

    @Test
    public void stoppedCameraEndsInReconnectWhichPlaysAgainOnceItIsBack() throws Exception {
        CameraStandIn camera = camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        // Stopping the camera mid-stream must bring up the no-video layout.
        camera.stop();
        waitFor(activity, R.id.noVideoLayout, View.VISIBLE);
        assertFalse(activity.findViewById(R.id.snapshotButton).isEnabled());
        camera.start();
        activity.findViewById(R.id.reconnectButton).performClick();
        waitPlaying(activity);
        // One connection after reconnecting shows the button opened a single new session.
        assertEquals(1, camera.getRtspConnections());
    }

    private void lanDiscovery(String uid, String path) throws Exception {
        // the relay does not reach the camera; the LAN holds one camera of another MAC and the account's
        CloudServer.addCamera("alice", uid, "AABBCC000001", "Nursery", uid.substring(0, 5), AppDriver.address(2), 554, 80, 50000);
        // replace('1', '7') gives the other camera's uid, e.g. G01CC0000001 becomes G07CC0000007,
        // with a different MAC, at address(3).
        CameraStandIn other = standIn(uid.replace('1', '7'), "AABBCC000007", 3);
        CameraStandIn mine = standIn(uid, "AABBCC000001", 4);
        // The search covers both LAN cameras; setUp restores the default for the next test.
        System.setProperty(CameraSearch.ADDRESSES_PROPERTY, AppDriver.address(3) + "," + AppDriver.address(4));
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        assertEquals(path, mine.getLastRtspPath());
        // The other camera was queried over CGI but never streamed, so the app rejected it and
        // played the account's own camera.
        assertNull(other.getLastRtspPath());
        assertTrue(other.getCgiPaths().size() > 0);
    }

    @Test
    public void lanDiscoveryYotascope() throws Exception {
        // The same flow runs for three uid prefixes, each with its own expected stream path.
        lanDiscovery("G01CC0000001", "/live/2");
    }

    @Test
    public void lanDiscoveryJovision() throws Exception {
        lanDiscovery("J02CC0000001", "/live1.264");
    }

    @Test
    public void lanDiscoveryAoni() throws Exception {
        lanDiscovery("A07CC0000001", "/live/ch01_0");
    }

    @Test
    public void snapshot() throws Exception {
        camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        activity.findViewById(R.id.snapshotButton).performClick();
        // A non-empty .png in the gallery shows the snapshot was saved.
        waitForFile(gallery("G01CC0000001"), ".png");
    }

    @Test
    public void record() throws Exception {
        camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        ImageButton record = (ImageButton) activity.findViewById(R.id.recordButton);
        record.performClick();
        // An AnimationDrawable on the button marks recording in progress.
        assertTrue(record.getDrawable() instanceof AnimationDrawable);
        // Records for about 1.5 seconds before stopping.
        Thread.sleep(1500);
        record.performClick();
        assertFalse(record.getDrawable() instanceof AnimationDrawable);
        // The clip must exist once stopping returns; its cover .jpeg shares the base name.
        File mp4 = find(gallery("G01CC0000001"), ".mp4");
        String base = mp4.getName().replace(".mp4", "");
        assertTrue(new File(mp4.getParentFile(), base + ".jpeg").length() > 0);
    }

    @Test
    public void switchingPages() throws Exception {
        CameraStandIn nursery = camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        CameraStandIn bedroom = camera("A07CC0000002", "AABBCC000002", "Bedroom", 3);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        // The test does not fix page order, so the first title decides which camera is first and
        // which second.
        boolean nurseryFirst = activity.getTitle().toString().equals("Nursery");
        CameraStandIn first = nurseryFirst ? nursery : bedroom;
        CameraStandIn second = nurseryFirst ? bedroom : nursery;
        assertEquals(1, first.getRtspConnections());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        swipe(pager, 1);
        waitPlaying(activity);
        assertEquals(nurseryFirst ? "Bedroom" : "Nursery", activity.getTitle().toString());
        assertEquals(1, second.getRtspConnections());
        // Leaving a page must close its stream within five seconds.
        closed(first);
        // Page 2 lies past both cameras: the title falls back to title_live_view and the page
        // offers addCameraButton.
        swipe(pager, 2);
        closed(second);
        assertEquals(activity.getString(R.string.title_live_view), activity.getTitle().toString());
        activity.findViewById(R.id.addCameraButton).performClick();
        assertEquals(AddCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipeWhileRecordingFinishesThatPagesRecording() throws Exception {
        camera("J02CC0000001", "AABBCC000001", "Nursery", 2);
        camera("J02CC0000002", "AABBCC000002", "Bedroom", 3);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        // Which uid's page records depends on which title shows first.
        String first = activity.getTitle().toString().equals("Nursery") ? "J02CC0000001" : "J02CC0000002";
        activity.findViewById(R.id.recordButton).performClick();
        Thread.sleep(1500);
        swipe((ViewPager) activity.findViewById(R.id.viewPager), 1);
        // the Jovision stream records an .avi, turned into the .mp4 when that page stops recording
        final File dir = gallery(first);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Done when an .mp4 with its .jpeg cover exists and ffprobe exits 0 on it, meaning
                // it parses as media; a clip still being written fails the probe and is polled
                // again.
                File clip = find(dir, ".mp4");
                return clip != null && new File(dir, clip.getName().replace(".mp4", ".jpeg")).exists()
                        && new ProcessBuilder("ffprobe", "-v", "error", clip.getPath()).start().waitFor() == 0;
            }
        }, 15000);
    }

    @Test
    public void swipeWhileRecordingToLastPageStopsTheIcon() throws Exception {
        camera("G01CC0000001", "AABBCC000001", "Nursery", 2);
        Activity activity = AppDriver.login("alice", "secret1");
        waitPlaying(activity);
        ImageButton record = (ImageButton) activity.findViewById(R.id.recordButton);
        record.performClick();
        // Swiping past the only camera stops recording at once: the icon is no longer animated and
        // the .mp4 exists without any wait.
        swipe((ViewPager) activity.findViewById(R.id.viewPager), 1);
        assertFalse(record.getDrawable() instanceof AnimationDrawable);
        assertTrue(find(gallery("G01CC0000001"), ".mp4") != null);
    }
}
