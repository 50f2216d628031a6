/*
 * Builds one device profile per uid known to SatManager, then puts LiveViewPagerFragment into the
 * main holder with those profiles, a first-run tutorial flag and any uid from the launching
 * intent. The menu opens the gallery or options section over the pager with the same profile list,
 * or starts SettingsActivity. The back key is offered to the pager fragment first.
 */
package com.torvotro.android.babymonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.gallery.GallerySectionFragment;
import com.torvotro.android.babymonitor.ui.liveview.LiveViewPagerFragment;
import com.torvotro.android.babymonitor.ui.option.OptionSectionFragment;
import com.torvotro.android.babymonitor.ui.setting.SettingsActivity;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;

/**
 * The screen after login: the live view pager over the account's cameras, with the gallery, the
 * camera options and the settings reachable from its menu.
 */
public class NavigationActivity extends FragmentActivity {

    private static final String TAG_LIVE_VIEW = "liveView";
    private static final String KEY_TUTORIAL_SHOWN = "TutorialShown";

    /**
     * Filled once in onCreate, then put into the arguments of the pager and of each section opened
     * from the menu.
     */
    private ArrayList<SatDeviceProfile> profiles = new ArrayList<SatDeviceProfile>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (String uid : SatManager.getInstance().getAllUids()) {
            SatDeviceProfile profile = new SatDeviceProfile();
            profile.uid = uid;
            profile.purpose = "RV";
            profiles.add(profile);
        }

        SharedPreferences settings = getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
        // The tutorial shows only on the first start that has at least one camera. The flag is
        // saved at once, so a later start or a recreated activity skips it. A start with no
        // cameras leaves the flag unset for later.
        boolean showTutorial = !profiles.isEmpty() && !settings.getBoolean(KEY_TUTORIAL_SHOWN, false);
        if (showTutorial) {
            settings.edit().putBoolean(KEY_TUTORIAL_SHOWN, true).commit();
        }

        Bundle extras = getIntent().getExtras();
        Bundle args = new Bundle();
        args.putParcelableArrayList(LiveViewPagerFragment.ARGS_PROFILES, profiles);
        args.putBoolean(LiveViewPagerFragment.ARGS_SHOW_TUTORIAL, showTutorial);
        // With no extras, the pager gets no notification uid; extras that lack "Args.Uid" give
        // null.
        if (extras != null) {
            args.putString(LiveViewPagerFragment.ARGS_EVENT_NOTIFICATION_DEVICE_UID, extras.getString("Args.Uid"));
        }
        Fragment fragment = Fragment.instantiate(this, LiveViewPagerFragment.class.getName(), args);
        // Uses replace rather than add, so a recreated activity holds one pager under the tag that
        // showSection and onBackPressed look up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, fragment, TAG_LIVE_VIEW).commit();

        // An optional "msg" extra is shown as a reminder dialog whose OK button only closes it.
        String message = extras == null ? null : extras.getString("msg");
        if (message != null) {
            new AlertDialog.Builder(this).setTitle(R.string.reminder).setMessage(message)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_gallery:
                showSection(new GallerySectionFragment(), GallerySectionFragment.ARGS_PROFILES);
                return true;
            case R.id.action_options:
                showSection(new OptionSectionFragment(), OptionSectionFragment.ARGS_PROFILES);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a section over the pager in its section holder; the page on screen is left, and
     * LiveViewPagerFragment enters it again when back closes the section. Both sections take the
     * tag "gallery", under which LiveViewPagerFragment hands them the back key first.
     */
    private void showSection(Fragment section, String profilesKey) {
        LiveViewPagerFragment pager = (LiveViewPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIVE_VIEW);
        // While a section is on screen, further menu choices do nothing.
        if (findViewById(R.id.sectionFragmentHolder).isShown()) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList(profilesKey, profiles);
        section.setArguments(args);

        FragmentManager fm = pager.getChildFragmentManager();
        // Finds the page on screen by the tag form FragmentPagerAdapter gives its pages, built
        // from the pager's view id and the current index. If no page is found, or the page is of
        // another type, leave() is not called.
        Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager.viewPager.getCurrentItem());
        if (page instanceof LiveViewPagerFragment.ViewPagerInnerFragment) {
            ((LiveViewPagerFragment.ViewPagerInnerFragment) page).leave();
        }
        findViewById(R.id.sectionFragmentHolder).setVisibility(android.view.View.VISIBLE);
        // Added through the pager's child fragment manager with a back-stack entry, so popping
        // that stack removes the section.
        fm.beginTransaction().replace(R.id.sectionFragmentHolder, section, "gallery").addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIVE_VIEW);
        // The pager fragment decides first; the activity's default back handling runs only when
        // the pager reports the press unhandled.
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
