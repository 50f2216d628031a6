package com.torvotro.android.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.media.MediaPlayer;
import com.syvavio.sat.SatManager;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewFragment;
import com.torvotro.android.babymonitor.ui.music.MusicUtil;
import com.torvotro.android.babymonitor.ui.setting.SettingConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.CloudServer;

/**
 * Runs the app as the host does: the stand-ins up, MainActivity from the launcher intent, started
 * activities built as the system would, and background work waited for.
 */
public class AppDriver {

    /**
     * Every controller that show() built, for endScreens to close. The list is cleared at each
     * startStandIns.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /** The stand-ins up and empty, and the app as a new process finds it. */
    public static void startStandIns() throws Exception {
        CloudServer.start();
        CloudServer.reset();
        screens.clear();
        // Singletons are reset before UserPreferences gets the new application.
        newProcess();
        UserPreferences.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * What a new process would start with: Robolectric keeps static fields from test to test while
     * it ends each test's application (MainApplication.onTerminate destroys the media player).
     */
    private static void newProcess() throws Exception {
        // Static fields are found by name, so a renamed field fails setup with
        // NoSuchFieldException rather than leaving a stale value.
        field(ServiceLoader.class, "instance").set(null, null);
        field(SatManager.class, "satManager").set(null, null);
        field(MediaPlayer.class, "instance").set(null, null);
        field(org.videolan.libvlc.LibVLC.class, "instance").set(null, null);
        field(org.videolan.libvlc.EventHandler.class, "instance").set(null, null);
        field(MusicUtil.class, "mMusicList").set(null, null);
        field(MusicUtil.class, "mUploadCount").set(null, 0);
        field(com.torvotro.android.babymonitor.ui.music.MusicListActivity.class, "mMusicInQueue").set(null, 0);
        field(com.syvavio.sat.SatWebClient.class, "instance").set(null, null);
        field(com.syvavio.android.net.NotificationRegister.class, "instance").set(null, null);
        field(com.torvotro.android.babymonitor.util.FontManager.class, "instance").set(null, null);
        ((java.util.Map<?, ?>) field(standin.SatSdk.class, "links").get(null)).clear();
        LiveViewFragment.isMediaPlayerInit.set(false);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // setAccessible lets private fields be set. set(null, ...) works only on static fields.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A loopback address beside the SAT server's (the run's own block), e.g. for a camera. */
    public static String address(int lastOctet) {
        String host = System.getProperty("standin.sat.server", "127.0.0.1:80").split(":")[0];
        return host.substring(0, host.lastIndexOf('.') + 1) + lastOctet;
    }

    public static MainActivity launch() {
        return launch(new Intent());
    }

    public static MainActivity launch(Intent extras) {
        // Built as the launcher starts the app, with any given extras copied on.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torvotro.android.babymonitor", MainActivity.class.getName()).putExtras(extras);
        MainActivity activity = show(MainActivity.class, intent).get();
        idle();
        return activity;
    }

    /** Logs in from the login screen as a user does; returns the screen that opens after it. */
    public static <T extends Activity> T login(String username, String password) throws Exception {
        final MainActivity main = launch();
        ((EditText) main.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) main.findViewById(R.id.passwordEditText)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        // Allows up to 10 s for the login to start the next screen.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        }, 10000);
        return next(main);
    }

    /** Builds the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        // Takes rather than peeks, so each intent is built once. With none queued, this throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = show(cls, intent).get();
        idle();
        return activity;
    }

    /** Builds an activity from its intent and brings it up as the system would; endScreens ends it. */
    public static <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create and resume, then makes the activity visible.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Ends the test's screens as the system does once the user has left them (paused, stopped,
     * destroyed), and waits for the background tasks queued until then, so none of them outlives
     * the test and acts on the next one's app.
     */
    public static void endScreens() throws Exception {
        for (ActivityController<?> screen : screens) {
            // close() pauses, stops and destroys the activity as needed.
            screen.close();
        }
        screens.clear();
        final CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                queued.countDown();
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queued.getCount() == 0;
            }
        }, 60000);
    }

    public static void idle() {
        // Runs the main-thread tasks due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for background threads to finish. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check runs main-thread work that background threads posted. The
            // deadline is tested after the check, so a condition that holds late still passes.
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Real time for background threads between checks.
            Thread.sleep(20);
        }
    }

    /** The list on screen, the topmost where several are. */
    public static ListView shownList(View view) {
        // A ListView's own rows aren't searched. isShown needs every ancestor to be visible.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            // The last child is searched first, since a later child draws over earlier ones.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ListView list = shownList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Opens the options of the camera on screen: the section holding their list. */
    public static View options(NavigationActivity nav) {
        shadowOf(nav).clickMenuItem(R.id.action_options);
        idle();
        return nav.findViewById(R.id.sectionFragmentHolder);
    }

    /** The position of the row with this title in a settings or options list. */
    public static int optionRow(ListView list, int titleId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item must be a SettingConfig, or the cast throws.
            if (((SettingConfig) list.getAdapter().getItem(i)).titleId == titleId) {
                return i;
            }
        }
        // The failure message lists what the screen shows.
        throw new AssertionError("no row " + list.getResources().getString(titleId) + " in\n" + describe(list));
    }

    /** Taps the row with this title in the list the view shows. */
    public static void tapOption(View view, int titleId) {
        ListView list = shownList(view);
        int row = optionRow(list, titleId);
        // Passes a row view built by the adapter, for item listeners that read the clicked view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The texts and controls a screen shows, one per line. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            sb.append(view.getClass().getSimpleName()).append(": ").append(textView.getText());
            if (view instanceof EditText && textView.getHint() != null) {
                sb.append(" [").append(textView.getHint()).append("]");
            }
            // CompoundButton extends TextView, so it gets both its text and its on/off state.
            if (view instanceof CompoundButton) {
                sb.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
            }
            sb.append('\n');
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            sb.append(view.getClass().getSimpleName()).append(": ")
                    .append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb);
            }
        }
    }
}
