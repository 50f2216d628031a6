/*
 * Drives the add-camera wizard and the Wi-Fi setting screen end to end against CameraStandIn
 * servers and CloudServer, with the host's Wi-Fi faked through the shadow WifiManager. Each test
 * starts on HomeNet. Helpers feed scan results and connection broadcasts, tap rows and buttons,
 * and poll until the app reacts. Order matters in the helpers: scan() must come before tapRow() so
 * the list has rows to match. After the app enables a network, connect() must report the join
 * under the id it enabled (getLastEnabledNetwork().first), or the app keeps waiting. The fields
 * wifi, homeNetId and cameras are shared by every helper and are rebuilt in setUp.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torvotro.android.babymonitor.ui.MainActivity;
import com.torvotro.android.babymonitor.ui.NavigationActivity;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.ui.wizard.AddCameraActivity;
import com.torvotro.android.babymonitor.ui.wizard.WifiSettingActivity;
import com.torvotro.android.babymonitor.ui.wizard.WizardViewPagerFragment;
import com.google.android.gms.auth.api.Auth;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraStandIn;
import standin.CloudServer;

/**
 * Adding a camera (through its AP, on the LAN, by QR or by hand) and changing its Wi-Fi,
 * from login; the host's Wi-Fi is Robolectric's Wi-Fi manager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddCameraTest.ScanCopyWifiManager.class)
public class AddCameraTest {

    /** As on a device, each getScanResults() is a fresh list (the app filters it in place). */
    @Implements(WifiManager.class)
    public static class ScanCopyWifiManager extends ShadowWifiManager {
        @Implementation
        protected List<ScanResult> getScanResults() {
            // The shadow may have no results set, so null is passed through rather than copied.
            List<ScanResult> results = super.getScanResults();
            // The copy keeps the app's in-place filtering from shrinking the shadow's stored list,
            // so a later read still sees every SSID the last scan() set, including rows the app
            // dropped such as "G01-3344FF".
            return results == null ? null : new ArrayList<ScanResult>(results);
        }
    }

    /**
     * Every server started by camera() is collected here so tearDown can stop it, even when an
     * assertion ends the test early.
     */
    private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();
    /**
     * scan() and connect() write into this shadow, and the tests read back which network the app
     * last enabled.
     */
    private ShadowWifiManager wifi;
    /**
     * The id addNetwork gave HomeNet; a last-enabled id equal to this means the app has gone back
     * to the router.
     */
    private int homeNetId;

    @Before
    public void setUp() throws Exception {
        // This must run first: it resets the cloud server and the app's static singletons, so the
        // account added next is the only one.
        AppDriver.startStandIns();
        CloudServer.addAccount("alice", "secret1", "alice@example.com");
        // Each brand's access-point address points at the host number that camera(...) later
        // serves on; for example, camera(null, 2, ...) listens at address(2), the address given
        // for yotascope.
        System.setProperty("camera.ap.address.yotascope", AppDriver.address(2));
        System.setProperty("camera.ap.address.jovision", AppDriver.address(3));
        System.setProperty("camera.ap.address.aoni", AppDriver.address(4));
        // No shown test starts a camera at address(9), so LAN searches find nothing unless a test
        // overrides this property.
        System.setProperty("standin.camera.addresses", AppDriver.address(9));
        wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs carry literal quotes, as Android stores them.
        home.SSID = "\"HomeNet\"";
        // Adding the network through the real manager makes the shadow record it and hand back the
        // id that connect() and the assertions use.
        homeNetId = ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
        // The app starts on the router, as it would at home.
        connect("HomeNet", homeNetId);
    }

    @After
    public void tearDown() {
        // Only the servers are stopped; their cloud records are cleared by the next setUp.
        for (CameraStandIn camera : cameras) {
            camera.stop();
        }
    }

    /**
     * owner null leaves the camera unbound, so a wizard can bind it; the first five characters of
     * the uid, e.g. "G01CC" for "G01CC0000001", go to both the cloud record and the server.
     */
    private CameraStandIn camera(String owner, int n, String uid, String mac) throws Exception {
        CloudServer.addCamera(owner, uid, mac, "Cam " + n, uid.substring(0, 5), AppDriver.address(n), 554, 80, 50000);
        CameraStandIn camera = new CameraStandIn(uid, mac, uid.substring(0, 5), AppDriver.address(n));
        camera.start();
        cameras.add(camera);
        return camera;
    }

    /** The host joins the network: connection info and the state broadcast. */
    private void connect(String ssid, int netId) {
        // connection info alone is not enough; the app also needs the broadcast below to notice
        // the change.
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports connected SSIDs in quotes, so the quotes are added here too.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        // The id must match the one the app enabled, or code comparing ids would not recognise the
        // join.
        shadowOf(info).setNetworkId(netId);
        wifi.setConnectionInfo(info);
        // A CONNECTED Wi-Fi NetworkInfo in the extra is what the NETWORK_STATE_CHANGED_ACTION
        // receivers read.
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        // Idling runs the receivers, which are posted to the main looper.
        AppDriver.idle();
    }

    /** The host's scan finds these networks (SSIDs). */
    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            // Every row shares one BSSID, WPA2 capabilities, -50 dBm and 2437 MHz; only the SSID
            // tells rows apart.
            results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2437));
        }
        wifi.setScanResults(results);
        // Results are set before the broadcast, so any receiver that reads them on the broadcast
        // gets this list.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppDriver.idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // waitUntil idles the main looper between polls, so posted results from background threads
        // land while waiting; after 15000 ms it fails the test.
        AppDriver.waitUntil(condition, 15000);
    }

    /**
     * Unlike Thread.sleep, this keeps idling the main looper about every 20 ms, so a pause(1500)
     * also delivers work posted in the meantime.
     */
    private static void pause(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** From the live view's last page, the add-camera button. */
    private static <T extends Activity> T addCamera(NavigationActivity nav) throws Exception {
        LiveViewPagerFragment pager = pager(nav);
        // The add-camera button sits on the pager's last page, so the pager moves there first.
        pager.viewPager.setCurrentItem(pager.viewPager.getAdapter().getCount() - 1);
        AppDriver.idle();
        View button = null;
        // The button is searched among the pager's touchables by id; if several match, the last
        // one wins.
        for (View v : nav.getWindow().getDecorView().findViewById(R.id.viewPager).getTouchables()) {
            if (v.getId() == R.id.addCameraButton) {
                button = v;
            }
        }
        button.performClick();
        // The click only asks to start AddCameraActivity; AppDriver.next builds it from the
        // recorded intent.
        return AppDriver.next(nav);
    }

    private static LiveViewPagerFragment pager(NavigationActivity nav) {
        return (LiveViewPagerFragment) nav.getSupportFragmentManager().findFragmentByTag("liveView");
    }

    /**
     * The Next button moves the wizard's pager; idling lets the new page set itself up.
     */
    private static void next(Activity wizard) {
        wizard.findViewById(R.id.wizardNextButton).performClick();
        AppDriver.idle();
    }

    /** Taps the row of the wizard page's list whose item is (or whose SSID is) text, once it shows. */
    private static void tapRow(final FragmentActivity wizard, final String text) throws Exception {
        // Lists fill asynchronously from scans or LAN searches, so the row is waited for before
        // tapping.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(wizard, text) >= 0;
            }
        });
        int row = row(wizard, text);
        // The row index is used as both position and id, and no row view is passed.
        pageList(wizard).performItemClick(null, row, row);
        AppDriver.idle();
    }

    private static int row(FragmentActivity wizard, String text) {
        ListAdapter adapter = pageList(wizard).getAdapter();
        // A missing adapter counts as no match, giving -1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Scan rows match by SSID, and other rows match when the item equals the text, e.g. a
            // MAC "0011223344A1" for LAN cameras.
            if (text.equals(item instanceof ScanResult ? ((ScanResult) item).SSID : item)) {
                return i;
            }
        }
        return -1;
    }

    private static ListView pageList(FragmentActivity wizard) {
        return (ListView) page(wizard).findViewById(R.id.listView);
    }

    /** The wizard page on screen. */
    private static View page(FragmentActivity wizard) {
        WizardViewPagerFragment pages = (WizardViewPagerFragment) wizard.getSupportFragmentManager()
                .findFragmentByTag("State.Wizard");
        // The view pager's current index picks the page fragment, whose view holds the list and
        // buttons.
        int page = ((ViewPager) wizard.findViewById(R.id.wizardViewPager)).getCurrentItem();
        return pages.getPagerAdapter().getItem(page).getView();
    }

    /** The user leaves the wizard and comes back to it, then taps the page's refresh button. */
    private static void leaveReturnAndRefresh(FragmentActivity wizard) {
        // Pause and resume alone, without a stop, is the sequence after which the lists must
        // refill.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(wizard);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(wizard);
        AppDriver.idle();
        // The refresh tap comes after resume, once the page's state has been restored.
        page(wizard).findViewById(R.id.refreshButton).performClick();
        AppDriver.idle();
    }

    /** Types the password into the router dialog and connects. */
    private static void password(String password) {
        // The router password dialog is the most recent dialog, and its custom view is the
        // password field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void advance(int seconds) {
        // This moves the main looper's fake clock, running delayed posts at once without waiting
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for activity to start MainActivity. */
    private static void relaunching(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued, so relaunched() can still build the activity
                // with AppDriver.next.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
    }

    /** Waits for activity to start MainActivity, then logs in from it to the live view. */
    private static NavigationActivity relaunched(final Activity activity) throws Exception {
        relaunching(activity);
        // The relaunched MainActivity goes on by itself; it then starts the live view without any
        // input here.
        final MainActivity main = AppDriver.next(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return AppDriver.next(main);
    }

    private static void waitLanFound(final String uid) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SatDevice device = SatManager.getInstance().getSatDevice(uid);
                // The camera must be found on the LAN, not merely known, before LAN paths such as
                // the Wi-Fi change can run.
                return device != null && device.isLanAccessible;
            }
        });
    }

    /** Adding one camera through its access point: AP list, preview, LED, router, countdown and bind; back on the live view. */
    private NavigationActivity addThroughAp(NavigationActivity nav, final CameraStandIn camera, String ssid,
            String rtspPath, boolean led, String owner) throws Exception {
        AddCameraActivity wizard = addCamera(nav);
        next(wizard);
        // HomeNet is listed too, so the list shows both the router and the camera's access point.
        scan("HomeNet", ssid);
        tapRow(wizard, ssid);
        // The tap makes the app enable the camera network, and connect() then reports the join
        // under that network's id.
        connect(ssid, wifi.getLastEnabledNetwork().first);
        // The preview has started once the camera sees an RTSP request, and each brand has its own
        // path.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getLastRtspPath() != null;
            }
        });
        assertEquals(rtspPath, camera.getLastRtspPath());

        next(wizard);
        if (led) {
            // The LED switch writes to the camera, so the test waits until the camera reports the
            // LED on.
            wizard.findViewById(R.id.ledSwitch).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return camera.isLedOn();
                }
            });
        }

        next(wizard);
        scan("HomeNet", ssid);
        // The router page lists the same scan; picking HomeNet opens the password dialog.
        tapRow(wizard, "HomeNet");
        password("home-pass");
        // The app re-enables HomeNet itself after sending the credentials, and only then is the
        // join reported.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wifi.getLastEnabledNetwork().first == homeNetId;
            }
        });
        connect("HomeNet", homeNetId);
        assertEquals("HomeNet", camera.getWifiSsid());
        assertEquals("home-pass", camera.getWifiPassword());
        if (led) {
            // The option is stored per camera under the MAC with colons removed plus "led", with 1
            // meaning on.
            String mac = camera.getMac().replace(":", "");
            assertEquals(1, wizard.getSharedPreferences("OptionConfig", Context.MODE_PRIVATE).getInt(mac + "led", 0));
        }

        // The countdown runs on the fake looper clock: 20 s, then a real 1.5 s for background
        // work, then 15 s more, after which the wizard relaunches MainActivity.
        advance(20);
        pause(1500);
        advance(15);
        NavigationActivity after = relaunched(wizard);
        // The binding shows on the cloud server as the account that added the camera.
        assertEquals(owner, CloudServer.getCameraOwner(camera.getUid()));
        return after;
    }

    @Test
    public void addCameraThroughItsAccessPoint() throws Exception {
        // Three brands, unbound, at the addresses setUp gave their access points (2, 3 and 4).
        CameraStandIn yotascope = camera(null, 2, "G01CC0000001", "0011223344A1");
        CameraStandIn jovision = camera(null, 3, "J02CC0000002", "0011223344B2");
        CameraStandIn aoni = camera(null, 4, "A07CC0000003", "0011223344C3");
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        nav = addThroughAp(nav, yotascope, "Torvotro3344A1", "/live/0", true, "alice");
        // After the Wi-Fi handover, the first camera reports client mode.
        assertTrue(yotascope.isClientMode());
        nav = addThroughAp(nav, jovision, "G01-3344B2", "/live0.264", false, "alice");
        nav = addThroughAp(nav, aoni, "G02-3344C3", "/live/ch00_0", false, "alice");
        // After three adds the live view pager holds four pages.
        assertEquals(4, pager(nav).viewPager.getAdapter().getCount());
        // the bind requests carry the account's password, which stays out of the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pass=secret1"));
        }
    }

    @Test
    public void bindCameraOnTheLanByQrOrByHand() throws Exception {
        camera(null, 2, "G01CC0000001", "0011223344A1");
        camera(null, 3, "J02CC0000002", "0011223344B2");
        // The LAN search now reaches both cameras, unlike setUp's single address(9).
        System.setProperty("standin.camera.addresses", AppDriver.address(2) + "," + AppDriver.address(3));
        AddCameraActivity wizard = addCamera(AppDriver.<NavigationActivity>login("alice", "secret1"));
        pause(2000); // the user waits while the first page searches the LAN
        next(wizard);
        scan("HomeNet");
        // LAN rows are MACs, so the camera found on the LAN is tapped by its MAC.
        tapRow(wizard, "0011223344A1");
        wizard.findViewById(R.id.scanCameraButton).performClick();
        // The scanner's intent is taken from the for-result queue and the plain started queue
        // alike, so later checks for a started activity do not see it.
        Intent scanner = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).getNextStartedActivity();
        // A bare MAC without the activation code is rejected with the invalid_inputs toast.
        shadowOf(wizard).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0011223344A1"));
        AppDriver.idle();
        assertEquals(wizard.getString(R.string.invalid_inputs), ShadowToast.getTextOfLatestToast());
        // A lower-case MAC with ":" and the code is accepted and binds the camera, after which the
        // wizard relaunches the app.
        shadowOf(wizard).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "0011223344a1:" + CloudServer.getActivationCode("0011223344A1")));
        NavigationActivity nav = relaunched(wizard);
        assertEquals("alice", CloudServer.getCameraOwner("G01CC0000001"));

        wizard = addCamera(nav);
        pause(2000);
        next(wizard);
        scan("HomeNet");
        final AddCameraActivity second = wizard;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(second, "0011223344B2") >= 0;
            }
        });
        // The first camera is bound now, so the second search leaves it out.
        assertEquals(-1, row(wizard, "0011223344A1"));
        tapRow(wizard, "0011223344B2");
        wizard.findViewById(R.id.manualCameraButton).performClick();
        AppDriver.idle();
        ((EditText) wizard.findViewById(R.id.macAddressEditText)).setText("0011223344B");
        ((EditText) wizard.findViewById(R.id.activateCodeEditText)).setText("ABCDEF123456");
        // An eleven-character MAC is rejected before anything is sent.
        wizard.findViewById(R.id.applyButton).performClick();
        assertEquals(wizard.getString(R.string.invalid_inputs), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.macAddressEditText)).setText("0011223344b2");
        // The valid MAC with a made-up code reaches the cloud, whose refusal is appended to
        // binding_failed.
        wizard.findViewById(R.id.applyButton).performClick();
        final String refused = wizard.getString(R.string.binding_failed) + " Invalid activation code.";
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ((EditText) wizard.findViewById(R.id.activateCodeEditText)).setText(CloudServer.getActivationCode("0011223344B2"));
        wizard.findViewById(R.id.applyButton).performClick();
        relaunched(wizard);
        assertEquals("alice", CloudServer.getCameraOwner("J02CC0000002"));
    }

    /** Opens the camera's Wi-Fi setting from its options. */
    private static WifiSettingActivity wifiSetting(NavigationActivity nav) throws Exception {
        AppDriver.tapOption(AppDriver.options(nav), R.string.wifi_setting);
        return AppDriver.next(nav);
    }

    @Test
    public void changeWifiOnTheLanOrThroughTheAccessPoint() throws Exception {
        // Bound to alice and reachable on the LAN at address(5).
        final CameraStandIn lan = camera("alice", 5, "J02CC0000002", "0011223344B2");
        System.setProperty("standin.camera.addresses", AppDriver.address(5));
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        // The Wi-Fi setting takes the LAN path only once the camera has been found there.
        waitLanFound("J02CC0000002");
        WifiSettingActivity setting = wifiSetting(nav);
        next(setting);
        scan("Upstairs");
        tapRow(setting, "Upstairs");
        password("up-pass");
        // The dialog leaves the host on HomeNet, so that join is reported again.
        connect("HomeNet", homeNetId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Upstairs".equals(lan.getWifiSsid());
            }
        });
        assertEquals("up-pass", lan.getWifiPassword());
        // The camera leaves the LAN once the app has its reply, which relaunches the app.
        relaunching(setting);
        // The LAN camera is stopped only after the relaunch has been requested, so it answered the
        // change first.
        lan.stop();
        nav = relaunched(setting);

        // The same camera is now served at address(3), the jovision access-point address, so only
        // the access-point path reaches it.
        final CameraStandIn ap = camera("alice", 3, "J02CC0000002", "0011223344B2");
        setting = wifiSetting(nav);
        next(setting);
        // The second Next leaves the LAN path for the access-point path.
        next(setting);
        scan("HomeNet", "G01-3344B2", "G01-3344FF");
        tapRow(setting, "G01-3344B2");
        // "G01-3344FF" does not end in the camera's "3344B2", so it is not listed.
        assertEquals(-1, row(setting, "G01-3344FF"));
        int cameraNet = wifi.getLastEnabledNetwork().first;
        connect("G01-3344B2", cameraNet);
        next(setting);
        scan("HomeNet", "Upstairs");
        tapRow(setting, "Upstairs");
        password("up-pass2");
        // The host is still on the camera's access point while the camera takes the credentials.
        connect("G01-3344B2", cameraNet);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Upstairs".equals(ap.getWifiSsid());
            }
        });
        assertEquals("up-pass2", ap.getWifiPassword());
        // 31 s on the fake clock ends the wait before the relaunch.
        advance(31);
        relaunched(setting);
    }

    @Test
    public void backOnTheCameraNetworkReturnsToTheRouter() throws Exception {
        camera(null, 2, "G01CC0000001", "0011223344A1");
        AddCameraActivity wizard = addCamera(AppDriver.<NavigationActivity>login("alice", "secret1"));
        next(wizard);
        scan("HomeNet", "Torvotro3344A1");
        tapRow(wizard, "Torvotro3344A1");
        int cameraNet = wifi.getLastEnabledNetwork().first;
        connect("Torvotro3344A1", cameraNet);
        // Back while joined to the camera's network makes the app disable that network and
        // re-enable HomeNet.
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(wifi.isNetworkEnabled(cameraNet));
        assertEquals(Integer.valueOf(homeNetId), wifi.getLastEnabledNetwork().first);
        // HomeNet is re-enabled without disabling the others.
        assertFalse(wifi.getLastEnabledNetwork().second);
    }

    @Test
    public void bindCodeAskedForAGoogleAccountWithAPlusInItsAddress() throws Exception {
        // The address contains "+", and this server auth code signs the account in.
        CloudServer.addGoogleAccount("mia+cam@example.com", "4/code");
        CameraStandIn yotascope = camera(null, 2, "G01CC0000001", "0011223344A1");
        final MainActivity main = AppDriver.launch();
        main.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        // The sign-in result carries only the server auth code the app exchanges with the cloud.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Auth.EXTRA_SERVER_AUTH_CODE, "4/code"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // Binding must record the full address, plus sign included, as owner.
        addThroughAp(AppDriver.<NavigationActivity>next(main), yotascope, "Torvotro3344A1", "/live/0", false, "mia+cam@example.com");
    }

    @Test
    public void wifiListsRefillAfterTheUserLeavesTheWizard() throws Exception {
        camera(null, 2, "G01CC0000001", "0011223344A1");
        AddCameraActivity wizard = addCamera(AppDriver.<NavigationActivity>login("alice", "secret1"));
        next(wizard);
        // The first leave-and-return happens before any scan, on the access-point list.
        leaveReturnAndRefresh(wizard);
        scan("HomeNet", "Torvotro3344A1");
        tapRow(wizard, "Torvotro3344A1");
        connect("Torvotro3344A1", wifi.getLastEnabledNetwork().first);
        next(wizard);
        next(wizard);
        // The second happens on the router list, which must also refill.
        leaveReturnAndRefresh(wizard);
        scan("HomeNet", "Torvotro3344A1");
        tapRow(wizard, "HomeNet");
    }

    @Test
    public void lanCameraListedWithoutWaitingForTheSearch() throws Exception {
        camera(null, 2, "G01CC0000001", "0011223344A1");
        System.setProperty("standin.camera.addresses", AppDriver.address(2));
        AddCameraActivity wizard = addCamera(AppDriver.<NavigationActivity>login("alice", "secret1"));
        next(wizard);
        scan("HomeNet");
        // The LAN row is tapped with no pause after opening the wizard, so the list must fill
        // without waiting for the search to finish.
        tapRow(wizard, "0011223344A1");
    }

    @Test
    public void wifiSettingOfACameraWithoutARecordListsEveryCamera() throws Exception {
        AppDriver.login("alice", "secret1");
        // This uid has no cloud record, so the screen cannot narrow the access points to one
        // camera.
        WifiSettingActivity setting = Robolectric.buildActivity(WifiSettingActivity.class,
                new Intent().putExtra("uid", "J02CC0000099")).setup().get();
        AppDriver.idle();
        next(setting);
        next(setting);
        scan("HomeNet", "G01-3344B2", "Torvotro3344A1");
        tapRow(setting, "G01-3344B2");
        // Both brands' access points stay listed.
        assertTrue(row(setting, "Torvotro3344A1") >= 0);
    }

    @Test
    public void wifiChangeListRefillsAfterTheUserLeaves() throws Exception {
        camera("alice", 5, "J02CC0000002", "0011223344B2");
        System.setProperty("standin.camera.addresses", AppDriver.address(5));
        NavigationActivity nav = AppDriver.login("alice", "secret1");
        waitLanFound("J02CC0000002");
        WifiSettingActivity setting = wifiSetting(nav);
        next(setting);
        // Leaving and returning on the network list must still let a new scan fill it.
        leaveReturnAndRefresh(setting);
        scan("Upstairs");
        tapRow(setting, "Upstairs");
    }
}
