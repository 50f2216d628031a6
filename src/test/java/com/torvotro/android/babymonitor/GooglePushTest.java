/*
 * Checks Google sign-in, the Google OpenID web login and push notifications against CloudServer,
 * with one account and two cameras registered before each test. signInWithGoogle answers the
 * sign-in intent with a server auth code; only the code registered in setUp leads to a login.
 * browse plays the web view's part itself, fetching each page over HTTP with its cookies and
 * passing the HTML to the page's script interface. Push tests send the broadcast the app's
 * receiver listens for and read the posted notifications from the NotificationManager shadow.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.auth.api.Auth;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.CloudServer;

/**
 * Google sign-in, Google OpenID login, push notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePushTest {

    /**
     * Uid and MAC go in pairs: push always sends UID_1 with MAC_1 and UID_2 with MAC_2, matching
     * setUp's cameras.
     */
    private static final String UID_1 = "G01CC0000000001";
    private static final String UID_2 = "J02CC0000000002";
    private static final String MAC_1 = "0011223344AA";
    private static final String MAC_2 = "0011223344BB";

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppDriver.startStandIns();
        app = RuntimeEnvironment.getApplication();
        // Fixes ANDROID_ID, so the app reads the same device id in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60719");
        CloudServer.addAccount("parent1", "secret1", "parent1@example.com");
        CloudServer.addCamera("parent1", UID_1, MAC_1, "Nursery", "G01", AppDriver.address(2), 554, 80, 8000);
        CloudServer.addCamera("parent1", UID_2, MAC_2, "Playroom", "J02", AppDriver.address(3), 554, 80, 8000);
        // Links this code to the account's email. Any other code, such as "4/badcode", is not
        // registered.
        CloudServer.addGoogleAccount("parent1@example.com", "4/goodcode");
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // The tests' fixed 10-second limit for a condition to become true.
        AppDriver.waitUntil(condition, 10000);
    }

    private static void untilStarted(final Activity activity) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so a later AppDriver.next or
                // getNextStartedActivity can still read it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
    }

    /** The account picker's answer to the sign-in intent, as the system returns it. */
    private static void signInWithGoogle(MainActivity main, String authCode) {
        main.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // A started-for-result intent also sits in the plain started queue. Consuming it here
        // keeps later checks of that queue limited to what comes after.
        assertEquals(signIn, shadowOf(main).getNextStartedActivity());
        assertEquals(Auth.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(Auth.EXTRA_SERVER_AUTH_CODE, authCode));
    }

    @Test
    public void googleSignInLogsInToTheVendorsAccount() throws Exception {
        MainActivity main = AppDriver.launch();
        signInWithGoogle(main, "4/goodcode");
        untilStarted(main);
        NavigationActivity navigation = AppDriver.next(main);
        assertEquals("parent1", UserPreferences.getDefault().get(UserPreferences.Key.KeyUsername));
        assertEquals("google", UserPreferences.getDefault().get(UserPreferences.Key.KeyLoginType));
        // The pager is expected to hold 3 pages for this account with two cameras.
        assertEquals(3, pager(navigation).viewPager.getAdapter().getCount());
    }

    @Test
    public void googleSignInWithARefusedCodeDoesNotLogIn() throws Exception {
        MainActivity main = AppDriver.launch();
        signInWithGoogle(main, "4/badcode");
        // Waits 1.5 s of real time for the refused code's round trip, then expects no new activity
        // and no stored username.
        Thread.sleep(1500);
        AppDriver.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(UserPreferences.getDefault().get(UserPreferences.Key.KeyUsername));

        // Google's token comes back (its reply waits for the screen's thread), the vendor no
        // longer knows it and refuses it, and the user has meanwhile gone on to "forgot password"
        signInWithGoogle(main, "4/goodcode");
        Thread.sleep(2000);
        // Clears CloudServer's accounts while the good code's reply is still pending, so the
        // vendor login refuses it.
        CloudServer.reset();
        main.findViewById(R.id.forgetPasswordButton).performClick();
        AppDriver.idle();
        Thread.sleep(1500);
        AppDriver.idle();
        // The forgot-password screen stays shown and nobody is logged in.
        assertTrue(main.findViewById(R.id.emailUsernameEditText).isShown());
        assertNull(UserPreferences.getDefault().get(UserPreferences.Key.KeyUsername));
    }

    /** What the web view does with a page: fetch it with its cookies, then tell the page's client and script. */
    private static void browse(WebView webView, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        InputStream in = connection.getInputStream();
        // A delimiter of \A makes the whole body one token. An empty body would make next() throw
        // NoSuchElementException.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            CookieManager.getInstance().setCookie(url, setCookie);
        }
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Reflection with setAccessible lets the test call check whatever its declared access,
        // passing the fetched HTML as the page's script would.
        Object script = shadowOf(webView).getJavascriptInterface("GoogleAuth_JSI");
        Method check = script.getClass().getDeclaredMethod("check", String.class);
        check.setAccessible(true);
        check.invoke(script, html);
    }

    @Test
    public void googleOpenIdLogsInWithTheAccountOfTheSession() throws Exception {
        final MainActivity main = AppDriver.launch();
        main.findViewById(R.id.googleLoginButton).performClick();
        AppDriver.idle();
        final WebView webView = (WebView) main.findViewById(R.id.webView);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        String page = shadowOf(webView).getLastLoadedUrl();
        // The login page is at address 1 on port 80 with oem_id=G06.
        assertEquals("http://" + AppDriver.address(1) + ":80/google_openid.php?oem_id=G06", page);
        browse(webView, page);
        // The page without a code starts nothing. The same page with &code=4/goodcode logs in and
        // opens NavigationActivity.
        assertNull(shadowOf(main).peekNextStartedActivity());
        browse(webView, page + "&code=4/goodcode");
        untilStarted(main);
        assertEquals(NavigationActivity.class, AppDriver.next(main).getClass());
        assertEquals("parent1", UserPreferences.getDefault().get(UserPreferences.Key.KeyUsername));
    }

    private static LiveViewPagerFragment pager(NavigationActivity navigation) {
        return (LiveViewPagerFragment) navigation.getSupportFragmentManager().findFragmentByTag("liveView");
    }

    /** GCM's broadcast of a push, delivered through the manifest's receiver entry. */
    private void push(String cmd, String uid, String mac, String name) {
        // Category and package are both the app's, so only its own receiver gets the broadcast.
        // msg is "Firmware 2.0" for every push, and the firmware test reads it back as the first
        // notification's text.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cmd", cmd).putExtra("deviceuid", uid).putExtra("devicemac", mac)
                .putExtra("devicename", name).putExtra("user", "parent1").putExtra("msg", "Firmware 2.0");
        app.sendBroadcast(intent);
        AppDriver.idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void cameraAlertIsNotifiedAndOpensThatCamerasPage() throws Exception {
        AppDriver.login("parent1", "secret1");
        push("SOEV", UID_2, MAC_2, "Playroom");
        push("DVEV", UID_1, MAC_1, "Nursery");
        // Two pushes for different cameras give two notifications, each naming its camera in its
        // text.
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        List<String> texts = new ArrayList<String>();
        for (Notification notification : posted) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.toString(), texts.contains("Event from Nursery"));
        assertTrue(texts.toString(), texts.contains("Sound detected by Playroom"));

        // the older alert still opens its own camera after the newer one is posted
        Notification playroom = posted.get(texts.indexOf("Sound detected by Playroom"));
        playroom.contentIntent.send();
        AppDriver.idle();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        final MainActivity main = (MainActivity) org.robolectric.Robolectric.buildActivity(MainActivity.class, tapped)
                .setup().get();
        untilStarted(main);
        NavigationActivity navigation = AppDriver.next(main);
        // The tap on Playroom's alert lands on pager page 1 with the title "Playroom".
        assertEquals(1, pager(navigation).viewPager.getCurrentItem());
        assertEquals("Playroom", navigation.getTitle().toString());
    }

    @Test
    public void noAlertWhileLoggedOutOrAsGuest() throws Exception {
        AppDriver.launch();
        push("DVEV", UID_1, MAC_1, "Nursery");
        CloudServer.addGuest("parent1", "nanny42", "guestpw", false);
        AppDriver.login("guest@nanny42", "guestpw");
        push("DVEV", UID_1, MAC_1, "Nursery");
        // Neither the push before login nor the one while logged in as guest posts anything.
        assertEquals(0, notifications().size());
    }

    @Test
    public void firmwareAndMessagePushesAreNotified() throws Exception {
        AppDriver.login("parent1", "secret1");
        push("FWUP", UID_1, MAC_1, "Nursery");
        push("SMSG", UID_2, MAC_2, "Playroom");
        // Both the FWUP and the SMSG pushes post a notification, and the first one's text is the
        // push's msg.
        assertEquals(2, notifications().size());
        assertEquals("Firmware 2.0", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
