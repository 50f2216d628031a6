/*
 * Drives the app's gallery, media player, clip editor and custom-song list under Robolectric, each
 * test starting from the NavigationActivity that loginWith returns. put and putClip write media
 * into a camera's gallery folder. putClip also records the clip's DataSource in clips, so the
 * MediaInfoProvider installed in setUp gives that clip a 2000 ms length and every other source
 * 1071 ms. Every MediaPlayer the app creates is appended to players, and the editor tests pick
 * players by their distance from the end of that list. tap, longPress, confirm, openPlayer and
 * backTo each end with AppDriver.idle(), so the assertion after each helper reads the state after
 * that call.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.syvavio.android.sat.SatDeviceProfile;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.gallery.EditorActivity;
import com.torvotro.android.babymonitor.ui.gallery.GalleryUtils;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.ui.music.MusicListActivity;
import com.torvotro.android.babymonitor.ui.music.MusicUtil;
import com.torvotro.android.babymonitor.ui.player.PlayerActivity;
import com.torvotro.android.babymonitor.ui.player.PlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.CameraStandIn;
import standin.CloudServer;

/**
 * The gallery, the player, the editor and the custom songs, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.ShadowFdImageDecoder.class)
public class GalleryTest {

    /**
     * The host's part: Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor create,
     * which ImageView.setImageURI(file) takes; it reads the file as a stream instead.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class ShadowFdImageDecoder extends ShadowImageDecoder {
        /**
         * Stands in for the file-descriptor form of the native create. It wraps fd in a
         * FileInputStream and passes it to the inherited stream form with a 16384-byte scratch
         * buffer. preferAnimation and src are passed through unchanged.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) {
            // length is not used: the stream is read from the descriptor's current position until
            // it ends.
            return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
        }
    }

    /**
     * Camera uid that most tests log in with. It is also the folder key that put and putClip pass
     * to GalleryUtils.getPath.
     */
    private static final String UID = "G01CC0000001";
    /**
     * The three names differ in date: PHOTO on 01-01, CLIP on 01-02 and LAPSE on 01-03. The
     * gallery test expects them listed in reverse date order.
     */
    private static final String PHOTO = "2024-01-01_10h-00m-00s.png";
    private static final String CLIP = "2024-01-02_10h-00m-00s.mp4";
    /**
     * Same pattern as CLIP plus a T before the extension. The gallery test expects this row to
     * show the time-lapse badge and not the video badge.
     */
    private static final String LAPSE = "2024-01-03_10h-00m-00sT.mp4";

    /**
     * Runs before each test. It calls AppDriver.startStandIns, registers the account that
     * loginWith logs into, and installs the two MediaPlayer hooks that fill clips lookups and
     * players.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.startStandIns();
        CloudServer.addAccount("alice", "secret1", "alice@example.com");
        // The system knows each media file's length: clips 2 s, the editor's songs 1.07 s.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The 2000 here is what the playback test later reads back as the seek bar's
                // maximum. The second constructor argument, 0, is the preparation delay.
                return new ShadowMediaPlayer.MediaInfo(clips.contains(source) ? 2000 : 1071, 0);
            }
        });
        // Keeps creation order. With this order, players.get(players.size() - 1) is the newest
        // player and size - 2 the one made just before it.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /**
     * JUnit builds a new instance for each test, so both collections start empty per test. The
     * listeners installed in setUp capture this instance's fields.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Filled only by putClip. The provider compares sources by DataSource equality, so the app
     * must open the file through an equal source for it to get 2000 ms.
     */
    private final Set<DataSource> clips = new HashSet<DataSource>();

    /**
     * Registers one camera per uid under the shared account, then logs in. Camera i gets a MAC
     * ending in i, the name "Cam i", the uid's first five characters and AppDriver.address(2 + i).
     * For example, two uids get addresses 2 and 3 and MAC suffixes 0 and 1. Each uid needs at
     * least five characters, or substring throws.
     */
    private NavigationActivity loginWith(String... uids) throws Exception {
        for (int i = 0; i < uids.length; i++) {
            CloudServer.addCamera("alice", uids[i], "00112233445" + i, "Cam " + i, uids[i].substring(0, 5),
                    AppDriver.address(2 + i), 554, 80, 50000);
        }
        return AppDriver.login("alice", "secret1");
    }

    /** Files as the live view writes them: photos, and clips and time-lapses with .jpeg thumbnails. */
    private static File put(String uid, String name) throws Exception {
        File file = new File(GalleryUtils.getPath(uid, true), name);
        // For a name ending in .mp4, the PNG-encoded bitmap goes to the .jpeg thumbnail beside the
        // clip, and the clip itself is left empty. For any other name, the PNG is written into the
        // file itself. For example, CLIP writes 2024-01-02_10h-00m-00s.jpeg.
        FileOutputStream out = new FileOutputStream(name.endsWith(".mp4") ? thumb(file) : file);
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // This call only matters for .mp4 names, where it creates the empty clip. For a photo, the
        // stream above already created the file and the call returns false.
        file.createNewFile();
        return file;
    }

    /** A clip as the camera records it: audio stream first, video second. */
    private File putClip(String uid, String name) throws Exception {
        File clip = put(uid, name);
        // Keyed by the DataSource of the file's Uri, which the media-info provider looks up to
        // report 2000 ms.
        clips.add(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)));
        // Overwrites the empty clip (-y) with a real two-second file. Input 0 is a silent 8 kHz
        // mono source and input 1 a black 320x240 picture at 15 fps. The -map order makes audio
        // stream 0 and video stream 1. The thumbnail from put is kept, and ffmpeg must be on the
        // PATH.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono",
                "-f", "lavfi", "-i", "color=c=black:s=320x240:r=15", "-t", "2", "-map", "0", "-map", "1", "-c:v", "mpeg4",
                "-c:a", "aac", clip.getPath()).inheritIO().start();
        // A nonzero exit status fails the test here instead of later, when the player or editor
        // opens the file.
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    private static File thumb(File clip) {
        // replace changes every ".mp4" in the whole path, so the path should contain it only as
        // the extension. For example, .../2024-01-02_10h-00m-00s.mp4 becomes
        // .../2024-01-02_10h-00m-00s.jpeg.
        return new File(clip.getPath().replace(".mp4", ".jpeg"));
    }

    /**
     * Finds the gallery fragment nested in the live-view pager by the tags "liveView" then
     * "gallery". It returns null when the pager has no gallery child, and throws
     * NullPointerException when no liveView fragment exists.
     */
    private static Fragment section(NavigationActivity nav) {
        LiveViewPagerFragment pager = (LiveViewPagerFragment) nav.getSupportFragmentManager().findFragmentByTag("liveView");
        return pager.getChildFragmentManager().findFragmentByTag("gallery");
    }

    /**
     * Looks up the grid directly, without the camera list that the two-camera test goes through
     * first. Every caller logs in with a single camera.
     */
    private static GridView openGallery(NavigationActivity nav) {
        shadowOf(nav).clickMenuItem(R.id.action_gallery);
        AppDriver.idle();
        return (GridView) section(nav).getView().findViewById(R.id.gridView);
    }

    /**
     * Reads names from the adapter's items rather than from laid-out child views, so every item
     * counts. Each item must be a File, or the cast throws.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void tap(GridView grid, int position) {
        // The position doubles as the row id. The clicked view is the laid-out child at that
        // index.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppDriver.idle();
    }

    private static void longPress(GridView grid, int position) {
        // Calls the listener directly instead of going through a view's long click. In the share
        // test this starts the selection that the following tap extends.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        AppDriver.idle();
    }

    /**
     * Presses the positive button of the most recent AlertDialog, such as a delete confirmation.
     * With no dialog shown, getLatestDialog is null and the call throws NullPointerException.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** The view of the player's page for the file. */
    private static View page(PlayerActivity player, File file) {
        // Matches the fragment whose PLAYER_FRAGMENT_ARGS_PATH argument equals the file's path. A
        // fragment without arguments makes getArguments() null and the loop throw.
        for (android.app.Fragment f : player.getFragmentManager().getFragments()) {
            if (file.getPath().equals(f.getArguments().getString(PlayerFragment.PLAYER_FRAGMENT_ARGS_PATH))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page");
    }

    private static PlayerActivity openPlayer(NavigationActivity nav, GridView grid, int position) throws Exception {
        tap(grid, position);
        // Pausing nav mirrors the gallery leaving the screen. backTo later resumes it, and the
        // grid's later contents are read only after that resume.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(nav);
        // the system hands the player a copy of the intent's file list
        Parcel parcel = Parcel.obtain();
        shadowOf(nav).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start. Without this, reading would
        // begin after the written data.
        parcel.setDataPosition(0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, Intent.CREATOR.createFromParcel(parcel))
                .setup().get();
        AppDriver.idle();
        return player;
    }

    private static void backTo(NavigationActivity nav) {
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(nav);
        AppDriver.idle();
    }

    /**
     * Builds a fresh row view (convertView null) and returns the visibility of the child with that
     * id, View.VISIBLE or View.GONE.
     */
    private static int badge(GridView grid, int position, int id) {
        return grid.getAdapter().getView(position, null, grid).findViewById(id).getVisibility();
    }

    @Test
    public void galleryListsCamerasThenOneCamerasMediaNewestFirstWithBadges() throws Exception {
        // Two cameras make the gallery open on a camera list first, rather than a grid.
        NavigationActivity nav = loginWith(UID, "G01CC0000002");
        put(UID, PHOTO);
        put(UID, CLIP);
        put(UID, LAPSE);
        // Written like the other clips, but the expected grid below leaves this Tp name out.
        put(UID, "2024-01-04_10h-00m-00sTp.mp4");
        put("G01CC0000002", "2024-02-01_10h-00m-00s.png");

        shadowOf(nav).clickMenuItem(R.id.action_gallery);
        AppDriver.idle();
        ListView cameras = (ListView) section(nav).getView().findViewById(android.R.id.list);
        assertEquals(2, cameras.getAdapter().getCount());
        // The test does not fix the list order, so it picks whichever row's SatDeviceProfile uid
        // equals UID.
        int position = ((SatDeviceProfile) cameras.getAdapter().getItem(0)).uid.equals(UID) ? 0 : 1;
        cameras.performItemClick(cameras.getChildAt(position), position, position);
        AppDriver.idle();
        GridView grid = (GridView) section(nav).getView().findViewById(R.id.gridView);
        // Newest first: LAPSE (01-03), CLIP (01-02), PHOTO (01-01). The second camera's photo and
        // the Tp file are absent.
        assertEquals(List.of(LAPSE, CLIP, PHOTO), names(grid));
        // Row 0 (LAPSE) shows only the time-lapse badge, row 1 (CLIP) the video badge, and row 2
        // (PHOTO) neither.
        assertEquals(View.VISIBLE, badge(grid, 0, R.id.timelapse));
        assertEquals(View.GONE, badge(grid, 0, R.id.video));
        assertEquals(View.VISIBLE, badge(grid, 1, R.id.video));
        assertEquals(View.GONE, badge(grid, 2, R.id.video));
        assertEquals(View.GONE, badge(grid, 2, R.id.timelapse));

        // The first back returns from the grid to the camera list. The second leaves the gallery
        // section entirely.
        nav.onBackPressed();
        AppDriver.idle();
        assertTrue(section(nav).getView().findViewById(android.R.id.list).isShown());
        nav.onBackPressed();
        AppDriver.idle();
        assertFalse(nav.findViewById(R.id.sectionFragmentHolder).isShown());
    }

    @Test
    public void selectedFilesAreSharedAndDeletedWithThumbnails() throws Exception {
        NavigationActivity nav = loginWith(UID);
        File photo = put(UID, PHOTO);
        File clip = put(UID, CLIP);
        File lapse = put(UID, LAPSE);
        GridView grid = openGallery(nav);

        // The grid is LAPSE, CLIP, PHOTO. Long-pressing PHOTO at position 2 starts the selection,
        // and tapping CLIP at position 1 adds it instead of opening the player.
        longPress(grid, 2);
        tap(grid, 1);
        shadowOf(nav).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        // Compared as sets because the order of EXTRA_STREAM is not part of the expectation.
        assertEquals(Set.of(Uri.fromFile(photo), Uri.fromFile(clip)),
                new HashSet<Uri>(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        shadowOf(nav).clickMenuItem(R.id.action_delete);
        confirm();
        assertEquals(List.of(LAPSE), names(grid));
        // Deleting removes both selected files and the clip's .jpeg thumbnail. LAPSE and its
        // thumbnail stay.
        assertFalse(photo.exists() || clip.exists() || thumb(clip).exists());
        assertTrue(lapse.exists() && thumb(lapse).exists());
    }

    @Test
    public void playerShowsPhotoPlaysClipAndSharesDeletesEdits() throws Exception {
        NavigationActivity nav = loginWith(UID);
        File photo = put(UID, PHOTO);
        File clip = putClip(UID, CLIP);
        GridView grid = openGallery(nav);

        // The grid is CLIP, PHOTO, so position 1 opens the photo. Its page hides the playback
        // controls.
        PlayerActivity player = openPlayer(nav, grid, 1);
        View view = page(player, photo);
        assertTrue(((ImageView) view.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(View.GONE, view.findViewById(R.id.controlLayout).getVisibility());
        shadowOf(player).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        player.finish();
        backTo(nav);

        // Position 0 is the clip, whose page shows the controls.
        player = openPlayer(nav, grid, 0);
        view = page(player, clip);
        assertTrue(((ImageView) view.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.controlLayout).getVisibility());
        view.findViewById(R.id.playButton).performClick();
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.player_overlay_seekbar);
        // Matches the 2000 ms the media-info provider reports for clips.
        assertEquals(2000, seekBar.getMax());
        // Advances the main looper by 1500 ms of fake time, then waits up to 5000 ms for progress
        // to reach 1000, half of the 2000 ms clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seekBar.getProgress() >= 1000;
            }
        }, 5000);

        shadowOf(player).clickMenuItem(R.id.action_share);
        share = shadowOf(player).getNextStartedActivity();
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Editing from the player starts EditorActivity with the clip's path under
        // "EditorActivity.Path" and finishes the player.
        shadowOf(player).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip.getPath(), edit.getStringExtra("EditorActivity.Path"));
        assertTrue(player.isFinishing());
        backTo(nav);

        // Deleting from the player finishes it and removes both the clip and its thumbnail. After
        // backTo, the grid holds only PHOTO.
        player = openPlayer(nav, grid, 0);
        shadowOf(player).clickMenuItem(R.id.action_delete);
        confirm();
        assertTrue(player.isFinishing());
        assertFalse(clip.exists() || thumb(clip).exists());
        backTo(nav);
        assertEquals(List.of(PHOTO), names(grid));
    }

    @Test
    public void editorRollsFrameAndSongAndExportAddsEditedClip() throws Exception {
        NavigationActivity nav = loginWith(UID);
        File clip = putClip(UID, CLIP);
        final GridView grid = openGallery(nav);
        // an attach-data broadcast of someone else's, without the extra the app's own carry
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_ATTACH_DATA));
        AppDriver.idle();
        PlayerActivity player = openPlayer(nav, grid, 0);
        shadowOf(player).clickMenuItem(R.id.action_edit);
        EditorActivity editor = AppDriver.next(player);
        // The test waits up to 30 s for this song file to appear before it checks the frame and
        // song.
        final File songs = new File(Environment.getExternalStorageDirectory(), "Torvotro/editor/soft_raindrops.mp3");
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return songs.exists();
            }
        }, 30000);

        ImageView frame = (ImageView) editor.findViewById(R.id.photoFrame);
        assertEquals(R.drawable.frame01_240p, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // Before the roll, the newest player is the clip's and the one before it the first song's.
        // The roll appends a new song player, which moves the clip's player to second from the
        // end; this is why video is read from size - 2 further down.
        ShadowMediaPlayer firstSong = shadowOf(players.get(players.size() - 2));
        editor.findViewById(R.id.rollButton).performClick();
        MediaPlayer song = players.get(players.size() - 1);
        assertEquals(R.drawable.frame02_240p, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // The roll leaves the first song's player in END. The new song has a different source,
        // loops and plays.
        assertEquals(ShadowMediaPlayer.State.END, firstSong.getState());
        assertTrue(shadowOf(song).getDataSource() + " after " + firstSong.getDataSource(),
                !shadowOf(song).getDataSource().equals(firstSong.getDataSource()));
        assertTrue(song.isLooping() && song.isPlaying());

        // paused (a window over it) and back: the next roll plays the clip and the next song again
        MediaPlayer video = players.get(players.size() - 2);
        // as on a device, a stopped player does not start before it is prepared again
        shadowOf(video).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(editor);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(editor);
        editor.findViewById(R.id.rollButton).performClick();
        // Both the clip's player and the newest song player must be playing after the pause and
        // resume.
        assertTrue(video.isPlaying() && players.get(players.size() - 1).isPlaying());

        // Export finishes the editor. The edited clip's name inserts an e before .mp4, giving
        // 2024-01-02_10h-00m-00se.mp4.
        editor.findViewById(R.id.exportButton).performClick();
        assertTrue(editor.isFinishing());
        final String edited = CLIP.replace(".mp4", "e.mp4");
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(grid).contains(edited);
            }
        }, 60000);
        // After waiting up to 60 s for the grid to list the edited clip, the test waits up to 30 s
        // for its thumbnail to hold data.
        final File thumbnail = thumb(new File(clip.getParent(), edited));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail.length() > 0;
            }
        }, 30000);
        assertEquals(List.of(edited, CLIP), names(grid));
    }

    @Test
    public void editorRollsFrameAndSongOfAClipThatCannotPlay() throws Exception {
        NavigationActivity nav = loginWith(UID);
        // a clip left empty by a failed recording: the system cannot open it
        File clip = put(UID, CLIP);
        // Every MediaPlayer given this clip's DataSource throws the IOException on setDataSource,
        // so the clip never plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)),
                new java.io.IOException("empty clip"));
        PlayerActivity player = openPlayer(nav, openGallery(nav), 0);
        shadowOf(player).clickMenuItem(R.id.action_edit);
        EditorActivity editor = AppDriver.next(player);
        // Even so, the roll moves to frame02, and the newest player, the song's, is playing.
        editor.findViewById(R.id.rollButton).performClick();
        ImageView frame = (ImageView) editor.findViewById(R.id.photoFrame);
        assertEquals(R.drawable.frame02_240p, shadowOf(frame.getDrawable()).getCreatedFromResId());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void staleListAfterReloadDoesNotOpenDeletedFile() throws Exception {
        NavigationActivity nav = loginWith(UID);
        put(UID, PHOTO);
        put(UID, CLIP);
        File lapse = put(UID, LAPSE);
        GridView grid = openGallery(nav);
        // The grid is LAPSE, CLIP, PHOTO, so position 1 opens the clip, which is then deleted from
        // the player.
        PlayerActivity player = openPlayer(nav, grid, 1);
        shadowOf(player).clickMenuItem(R.id.action_delete);
        confirm();
        backTo(nav);

        // After the reload the grid is LAPSE, PHOTO, so position 1 is now PHOTO. Selecting and
        // deleting it leaves only LAPSE.
        longPress(grid, 1);
        shadowOf(nav).clickMenuItem(R.id.action_delete);
        confirm();
        // The tap must send a one-entry list whose position points at LAPSE. The default of -1
        // makes get throw if the position extra is missing.
        tap(grid, 0);
        Intent open = shadowOf(nav).getNextStartedActivity();
        List<?> files = (List<?>) open.getSerializableExtra(PlayerActivity.PLAYER_ACTIVITY_ARRAY_LIST);
        assertEquals(lapse, files.get(open.getIntExtra(PlayerActivity.PLAYER_ACTIVITY_ARRAY_POSITION, -1)));
        assertEquals(1, files.size());
    }

    /**
     * Writes a one-second sine tone to Music/<name> on external storage. ffmpeg chooses the format
     * from the extension, so .mp3 and .ogg names get different encodings.
     */
    private static File song(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=1",
                file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /**
     * Clicks add, takes the chooser intent that the activity started, and answers it with
     * RESULT_OK and the file's Uri as data, as a system picker would.
     */
    private static void pick(MusicListActivity music, File file) {
        music.findViewById(R.id.addButton).performClick();
        Intent chooser = shadowOf(music).getNextStartedActivity();
        shadowOf(music).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
    }

    /**
     * Counts the camera's recorded CGI paths that begin with the prefix, so query strings do not
     * matter.
     */
    private static int requests(CameraStandIn camera, String cgi) {
        int count = 0;
        for (String path : camera.getCgiPaths()) {
            count += path.startsWith(cgi) ? 1 : 0;
        }
        return count;
    }

    /**
     * Waits up to 20 s for the on-screen song count to equal count exactly.
     */
    private static void waitForSongs(final MusicListActivity music, final int count) throws Exception {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) music.findViewById(R.id.currentNumberTextView)).getText().toString()
                        .equals(Integer.toString(count));
            }
        }, 20000);
    }

    @Test
    public void customSongsAreAddedLimitedDeletedAndUploadedToAoniCamera() throws Exception {
        // a new process: no songs listed yet
        MusicUtil.delMusicList(new ArrayList<String>(MusicUtil.getMusicList()));
        // Uid, MAC and address match what loginWith registers for index 0 (MAC suffix 0, address
        // 2), so the account's camera is this one. It is stopped in finally even when an assertion
        // fails.
        final CameraStandIn camera = new CameraStandIn("A07CC0000001", "001122334450", "A07CC", AppDriver.address(2));
        camera.start();
        try {
            NavigationActivity nav = loginWith("A07CC0000001");
            // the live view's first sync (behind the camera search) puts the built-in songs on the card
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both conditions must hold together: no sync still running, and the camera's
                    // list already holding the two built-in songs.
                    return !MusicUtil.isProcessing() && camera.getMusicList().containsAll(List.of("musical_box", "sleepy_box"));
                }
            }, 20000);
            nav.findViewById(R.id.musicButton).performClick();
            AppDriver.idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(nav);
            MusicListActivity music = AppDriver.next(nav);

            pick(music, song("Op.49 Lullaby.mp3"));
            waitForSongs(music, 1);
            // The converted song is stored under its name without the extension.
            assertTrue(new File(MusicUtil.getMusicPath(), "Op.49 Lullaby").length() > 0);
            pick(music, song("lullaby.ogg"));
            // The .ogg pick is refused with the support_format toast and adds no song.
            assertEquals(music.getString(R.string.support_format), ShadowToast.getTextOfLatestToast());
            // songs picked while the one before still converts, one of them no audio at all;
            // someone else's attach-data broadcast, without the extra, comes in between
            File second = song("song2.mp3");
            File broken = new File(second.getParent(), "broken.mp3");
            FileOutputStream out = new FileOutputStream(broken);
            out.write("not a song".getBytes());
            out.close();
            File third = song("song3.mp3");
            pick(music, second);
            pick(music, broken);
            pick(music, third);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_ATTACH_DATA));
            // The broken file adds nothing, so three picks bring the count to 3, in the order
            // picked.
            waitForSongs(music, 3);
            assertEquals(List.of("Op.49 Lullaby", "song2", "song3"), MusicUtil.getMusicList());
            // Songs 4 and 5 bring the count to 5. The next add shows music_maximum_reached and
            // starts no chooser.
            for (int i = 4; i <= 5; i++) {
                pick(music, song("song" + i + ".mp3"));
                waitForSongs(music, i);
            }
            music.findViewById(R.id.addButton).performClick();
            assertEquals(music.getString(R.string.music_maximum_reached), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(music).getNextStartedActivity());

            ListView list = (ListView) music.findViewById(R.id.listView);
            // Row 1 is song2, so the delete brings the count to 4 and removes its file.
            list.performItemClick(null, 1, 1);
            shadowOf(music).clickMenuItem(R.id.action_delete);
            waitForSongs(music, 4);
            assertFalse(MusicUtil.getMusicList().contains("song2"));
            assertFalse(new File(MusicUtil.getMusicPath(), "song2").exists());

            music.finish();
            backTo(nav);
            // Leaving the list triggers a sync that puts the four remaining songs on the camera
            // and leaves song2 off it.
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !MusicUtil.isProcessing() && camera.getMusicList().containsAll(List.of("Op.49 Lullaby", "song3", "song4", "song5"));
                }
            }, 20000);
            assertFalse(camera.getMusicList().contains("song2"));

            // the page entered again with the same songs: the card's list is read, nothing is uploaded
            final int lists = requests(camera, "/custom/audio_list.cgi");
            int uploads = requests(camera, "/custom/audio_upload.cgi");
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(nav);
            backTo(nav);
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return requests(camera, "/custom/audio_list.cgi") > lists;
                }
            }, 20000);
            Thread.sleep(1000);
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !MusicUtil.isProcessing();
                }
            }, 20000);
            assertEquals(uploads, requests(camera, "/custom/audio_upload.cgi"));
        } finally {
            camera.stop();
        }
    }
}
