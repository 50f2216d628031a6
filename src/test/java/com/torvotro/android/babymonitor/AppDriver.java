package com.torvotro.android.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torvotro.android.babymonitor.ui.MainActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import standin.CloudServer;

/**
 * Runs the app as the host does: the stand-ins up, MainActivity from the launcher intent, started
 * activities built as the system would, and background work waited for.
 */
public class AppDriver {

    public static void startStandIns() throws Exception {
        CloudServer.start();
        CloudServer.reset();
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
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torvotro.android.babymonitor", MainActivity.class.getName()).putExtras(extras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Logs in from the login screen as a user does; returns the screen that opens after it. */
    public static <T extends Activity> T login(String username, String password) throws Exception {
        final MainActivity main = launch();
        ((EditText) main.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) main.findViewById(R.id.passwordEditText)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for background threads to finish. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The texts and controls a screen shows, one per line. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            sb.append(view.getClass().getSimpleName()).append(": ").append(textView.getText());
            if (view instanceof EditText && textView.getHint() != null) {
                sb.append(" [").append(textView.getHint()).append("]");
            }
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
