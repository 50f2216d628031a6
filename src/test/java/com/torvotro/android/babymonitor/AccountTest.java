/*
 * Drives the app under Robolectric through its account flows against CloudServer, whose accounts,
 * cameras, push registrations and mails the tests both seed and inspect. Each test starts from
 * setUp's account parent1, which owns one camera named Nursery, and from a fixed ANDROID_ID, so
 * the device id the app reports can be checked. Screens are reached through AppDriver, which
 * launches the app, logs in and returns the activity the previous one started. The helpers type
 * text, space taps a second apart and poll a condition for up to ten seconds instead of asserting
 * at once, because results appear only after the app's background work finishes.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.ui.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.CloudServer;
import standin.SatSdk;

/**
 * Log in, see the account's cameras, log out; create an account, recover a password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * UID and MAC of the camera from setUp. The MAC is also the prefix of the option keys the app
     * writes to OptionConfig.
     */
    private static final String UID = "G01CC0000000001";
    private static final String MAC = "0011223344AA";

    @Before
    public void setUp() throws Exception {
        AppDriver.startStandIns();
        // This fixed ANDROID_ID, read back by androidId(), is the device id that the cloud's push,
        // block-list and unregister records are keyed by in the assertions.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        CloudServer.addAccount("parent1", "secret1", "parent1@example.com");
        // Nursery is the camera title that the login tests expect on the navigation screen.
        CloudServer.addCamera("parent1", UID, MAC, "Nursery", "G01", AppDriver.address(2), 554, 80, 8000);
    }

    private static String androidId() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the form's message line, where the login and account forms show their errors.
     */
    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.messageTextView)).getText().toString();
    }

    /** Taps a button and waits until the message line reads the given text. */
    private static void tapUntilMessage(final Activity activity, int button, final int text) throws Exception {
        tap(activity, button);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The string resource is resolved through the activity, so the comparison uses the
                // same locale as the screen.
                return message(activity).equals(activity.getString(text));
            }
        }, 10000);
    }

    /** A tap a second after the last one, as a user's (the buttons drop quicker repeats). */
    private static void tap(Activity activity, int button) {
        // Advancing the main looper by a second also runs anything that became due in that time,
        // before the click happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(button).performClick();
    }

    /**
     * Polls with the same ten-second limit that tapUntilMessage uses.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        AppDriver.waitUntil(condition, 10000);
    }

    private static SettingsActivity openAccountSettings(NavigationActivity navigation) throws Exception {
        shadowOf(navigation).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppDriver.next(navigation);
        // Item 0 of the settings list opens the account section, which holds the username, the
        // password fields and the Log out button.
        shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(0);
        // Lets the account section appear before the caller looks up its views.
        AppDriver.idle();
        return settings;
    }

    /** Settings, Account, Log out: the app's start again. */
    private static MainActivity logout(NavigationActivity navigation) throws Exception {
        SettingsActivity settings = openAccountSettings(navigation);
        // A plain click is enough here, because this is the first tap on Log out.
        settings.findViewById(R.id.logoutButton).performClick();
        return AppDriver.next(settings);
    }

    private static LiveViewPagerFragment pager(NavigationActivity navigation) {
        // The live view pager is found by the tag "liveView". The tests compare its adapter's
        // count with the number of cameras on the account.
        return (LiveViewPagerFragment) navigation.getSupportFragmentManager().findFragmentByTag("liveView");
    }

    @Test
    public void loginShowsCamerasAndStoresTheirOptions() throws Exception {
        // The cloud holds motion as 0 for this camera, and the test expects the app to copy it
        // into OptionConfig under MAC + "motion" after login.
        CloudServer.setCameraOption("parent1", MAC, "motion", 0);
        MainActivity main = AppDriver.launch();
        type(main, R.id.usernameEditText, "parent1");
        type(main, R.id.passwordEditText, "wrong1");
        // A wrong password comes first, and the invalid-credentials text must show before the real
        // login.
        tapUntilMessage(main, R.id.loginButton, R.string.invalid_username_or_password);

        NavigationActivity navigation = AppDriver.login("parent1", "secret1");
        // One camera gives two pages here, and an account without cameras gives one page, so the
        // pager holds one page more than there are cameras.
        assertEquals(2, pager(navigation).viewPager.getAdapter().getCount());
        assertEquals("Nursery", navigation.getTitle().toString());
        final SharedPreferences options = navigation.getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
        // Options are written only some time after the screen opens, so the test waits for the
        // motion key before reading both values.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return options.contains(MAC + "motion");
            }
        });
        assertEquals(0, options.getInt(MAC + "motion", -1));
        // Audio was never set on the cloud, yet 1 is expected under MAC + "audio".
        assertEquals(1, options.getInt(MAC + "audio", -1));
    }

    @Test
    public void rememberMeFillsTheUsernameOnTheNextStart() throws Exception {
        ((CheckBox) AppDriver.launch().findViewById(R.id.remember)).performClick();
        // After login and logout, the login screen that comes back must show the name again and
        // keep the box ticked.
        MainActivity next = logout(AppDriver.<NavigationActivity>login("parent1", "secret1"));
        assertEquals("parent1", ((EditText) next.findViewById(R.id.usernameEditText)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.remember)).isChecked());
    }

    @Test
    public void savedAccountLogsInFromTheCoverAndLogsOutWhenThatFails() throws Exception {
        // This first login saves the account, so the next launch shows the cover instead of the
        // login form.
        AppDriver.login("parent1", "secret1");
        final MainActivity cover = AppDriver.launch();
        // The absence of a login button means the cover layout is showing.
        assertNull(cover.findViewById(R.id.loginButton));
        // The cover logs in by itself and then starts NavigationActivity, so the test polls until
        // that start is recorded.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(cover).peekNextStartedActivity() != null;
            }
        });
        assertEquals(NavigationActivity.class, AppDriver.next(cover).getClass());

        // Re-adding parent1 with another password makes the saved password fail on the next
        // launch.
        CloudServer.addAccount("parent1", "changed1", "parent1@example.com");
        final MainActivity failing = AppDriver.launch();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(failing).peekNextStartedActivity() != null;
            }
        });
        // When the saved login fails, the cover starts a MainActivity that shows the login form.
        MainActivity login = AppDriver.next(failing);
        assertTrue(login.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void guestLoginShowsTheMasterAccountsCameras() throws Exception {
        // A guest named nanny42 under parent1 logs in as "guest@" plus the guest name and sees the
        // master account's cameras.
        CloudServer.addGuest("parent1", "nanny42", "guestpw", false);
        NavigationActivity navigation = AppDriver.login("guest@nanny42", "guestpw");
        assertEquals(2, pager(navigation).viewPager.getAdapter().getCount());
        assertEquals("Nursery", navigation.getTitle().toString());
    }

    @Test
    public void createAccountChecksInputAndReturnsToLoginWithTheNewName() throws Exception {
        MainActivity main = AppDriver.launch();
        // The form appears in the same activity, so the later lookups on main find its fields.
        main.findViewById(R.id.createAccountButton).performClick();
        AppDriver.idle();
        // Each step fixes the previous error and adds a new one, so the checks are seen in order:
        // username, password match, e-mail format, name taken, e-mail taken.
        type(main, R.id.usernameEditText, "ab");
        tapUntilMessage(main, R.id.applyButton, R.string.invalid_username);
        type(main, R.id.usernameEditText, "parent1");
        type(main, R.id.passwordEditText, "newpass1");
        type(main, R.id.confirmPasswordEditText, "newpass2");
        tapUntilMessage(main, R.id.applyButton, R.string.unmatch_password);
        type(main, R.id.confirmPasswordEditText, "newpass1");
        type(main, R.id.emailEditText, "not-an-email");
        tapUntilMessage(main, R.id.applyButton, R.string.invalid_email);
        type(main, R.id.emailEditText, "new@example.com");
        // parent1 already exists on CloudServer, so the account-in-use error is expected here.
        tapUntilMessage(main, R.id.applyButton, R.string.account_in_use);
        type(main, R.id.usernameEditText, "parent2");
        type(main, R.id.emailEditText, "parent1@example.com");
        tapUntilMessage(main, R.id.applyButton, R.string.email_in_use);
        // After the e-mail-in-use error, the e-mail field has the focus.
        assertTrue(main.findViewById(R.id.emailEditText).isFocused());

        type(main, R.id.emailEditText, "new@example.com");
        // The form is now valid, and tap keeps the one-second spacing because Apply was pressed
        // just before.
        tap(main, R.id.applyButton);
        final MainActivity host = main;
        // On success the same activity switches back to the login form, so the test polls for its
        // button.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.loginButton) != null;
            }
        });
        assertEquals("parent2", ((EditText) main.findViewById(R.id.usernameEditText)).getText().toString());
        // CloudServer now holds the new account with the password that was typed.
        assertEquals("newpass1", CloudServer.getPassword("parent2"));
        NavigationActivity navigation = AppDriver.login("parent2", "newpass1");
        // The new account has no cameras, so the pager holds a single page.
        assertEquals(1, pager(navigation).viewPager.getAdapter().getCount());
    }

    @Test
    public void forgotPasswordShowsTheServersMessageOrTheDoneScreen() throws Exception {
        final MainActivity main = AppDriver.launch();
        main.findViewById(R.id.forgetPasswordButton).performClick();
        AppDriver.idle();
        type(main, R.id.emailUsernameEditText, "nobody1");
        // A plain click is enough for the first Apply; the second one goes through tap.
        main.findViewById(R.id.applyButton).performClick();
        // An unknown name gets the server's own message text, shown as it is rather than as a
        // string resource.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(main).equals("No account with this name or e-mail.");
            }
        });
        type(main, R.id.emailUsernameEditText, "parent1");
        tap(main, R.id.applyButton);
        // A known name replaces the form with a done screen that has an OK button.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.okButton) != null;
            }
        });
        // Exactly one recovery mail is sent, to parent1's address.
        assertEquals(Arrays.asList("parent1@example.com"), CloudServer.getRecoveryMails());
        // the replaced form is gone by the time the user reads the mail and taps OK
        System.gc();
        // OK on the done screen leads back to the login form.
        main.findViewById(R.id.okButton).performClick();
        AppDriver.idle();
        assertNotNull(main.findViewById(R.id.loginButton));
    }

    @Test
    public void accountSettingsChangePasswordAndLogOut() throws Exception {
        NavigationActivity navigation = AppDriver.login("parent1", "secret1");
        // Push registration happens after login. Logout is tested only once it exists, so that
        // there is a registration to remove.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CloudServer.getPushRegistrationId(androidId()) != null;
            }
        });
        SettingsActivity settings = openAccountSettings(navigation);
        // The account section shows the signed-in name.
        assertEquals("parent1", ((TextView) settings.findViewById(R.id.usernameTextView)).getText().toString());
        type(settings, R.id.passwordEditText, "newpass1");
        type(settings, R.id.confirmPasswordEditText, "newpass1");
        settings.findViewById(R.id.applyButton).performClick();
        // The password change reaches the cloud asynchronously, so the test waits until
        // CloudServer holds it.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "newpass1".equals(CloudServer.getPassword("parent1"));
            }
        });

        // The app's unregister thread reads the account that the SDK's tear-down clears, so the
        // tear-down (the SDK stand-in's lock) is held until the cloud has had the request.
        final CountDownLatch held = new CountDownLatch(1);
        // This thread takes SatSdk's class lock and keeps it until an unregistered device id
        // appears or about ten seconds pass (500 rounds of 20 ms).
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SatSdk.class) {
                    held.countDown();
                    try {
                        for (int i = 0; i < 500 && CloudServer.getUnregisteredDids().isEmpty(); i++) {
                            Thread.sleep(20);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
        // Logout is clicked only after the lock is taken, so the tear-down has to wait behind it.
        held.await();
        settings.findViewById(R.id.logoutButton).performClick();
        MainActivity main = AppDriver.next(settings);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !CloudServer.getUnregisteredDids().isEmpty();
            }
        });
        // Exactly one device id is unregistered, the device's ANDROID_ID, and its push
        // registration is gone.
        assertEquals(Arrays.asList(androidId()), CloudServer.getUnregisteredDids());
        assertNull(CloudServer.getPushRegistrationId(androidId()));
        assertTrue(main.findViewById(R.id.loginButton).isShown());
        type(main, R.id.usernameEditText, "parent1");
        type(main, R.id.passwordEditText, "secret1");
        // The old password is now refused, and the new one logs in.
        tapUntilMessage(main, R.id.loginButton, R.string.invalid_username_or_password);
        assertEquals(NavigationActivity.class, AppDriver.login("parent1", "newpass1").getClass());
    }

    @Test
    public void eachLoginRegistersPushAndSendsTheBlockList() throws Exception {
        NavigationActivity navigation = AppDriver.login("parent1", "secret1");
        // The fixed ANDROID_ID from setUp keys the cloud's push and block-list records read below.
        assertNotNull(androidId());
        // The test waits for the block list and then reads the push registration recorded for this
        // device.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CloudServer.getBlockUids(androidId()) != null;
            }
        });
        // The registration id the app sends is expected to be exactly this text.
        assertEquals("gcm-YOUR_GCM_SENDER_ID-com.torvotro.android.babymonitor",
                CloudServer.getPushRegistrationId(androidId()));
        assertEquals("parent1", CloudServer.getPushUsername(androidId()));
        // The block list sent for parent1 is empty.
        assertEquals(Collections.<String>emptyList(), CloudServer.getBlockUids(androidId()));

        logout(navigation);
        CloudServer.addAccount("parent2", "secret2", "parent2@example.com");
        AppDriver.login("parent2", "secret2");
        // A login under another account must register push again under the new username and send
        // the block list again.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "parent2".equals(CloudServer.getPushUsername(androidId())) && CloudServer.getBlockUids(androidId()) != null;
            }
        });
    }
}
