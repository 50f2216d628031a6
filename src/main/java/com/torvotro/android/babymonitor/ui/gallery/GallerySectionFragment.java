/*
 * Hosts either a device list or one device's gallery in a child fragment holder, switching between
 * them through the child FragmentManager. With exactly one profile it goes straight to the
 * gallery; otherwise it shows DeviceListFragment, whose click callback records selectedProfile and
 * launches GalleryFragment with that profile's uid. Back presses are offered to the gallery first,
 * so it can leave select mode, and only then pop back to the device list. A loading dialog shown
 * on view creation is dismissed after 300 ms or on detach.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.OnBackPressedListener;
import com.torvotro.android.babymonitor.ui.device.DeviceListFragment;
import com.syvavio.android.sat.SatDeviceProfile;

import java.util.ArrayList;

public class GallerySectionFragment extends Fragment implements OnBackPressedListener {

    /**
     * Key under which callers put the ArrayList of SatDeviceProfile in the arguments.
     */
    public static final String ARGS_PROFILES = "OptionSectionFragment.Args.Profiles";

    private ArrayList<SatDeviceProfile> satDeviceProfiles;

    /**
     * Which child is current; back reads it to decide what a back press means.
     */
    private State state;
    private SatDeviceProfile selectedProfile;

    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            satDeviceProfiles = args.getParcelableArrayList(ARGS_PROFILES);
        }
        // Missing arguments or key leave an empty list, so init shows the device list, since the
        // size is not 1.
        if (satDeviceProfiles == null) {
            satDeviceProfiles = new ArrayList<SatDeviceProfile>();
        }
    }

    private void init() {
        mProgress = ProgressDialog.show(getActivity(), "",
                getActivity().getString(R.string.loading), true);
        mProgress.show();

        // Dismiss the loading dialog after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog may already have been dismissed and nulled by onDetach before this
                // runs.
                if (mProgress != null && mProgress.isShowing())
                    mProgress.dismiss();
            }
        }, 300);

        // A single profile skips the device list entirely; selectedProfile must be set before
        // STATE_DATA_LIST is launched, since that case reads its uid.
        if (satDeviceProfiles.size() == 1) {
            selectedProfile = satDeviceProfiles.get(0);
            launch(State.STATE_DATA_LIST);
        } else {
            launch(State.STATE_DEVICE_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // With no container no view is made and init never runs, so no child fragment is launched.
        if (container != null) {
            v = inflater.inflate(R.layout.fragment_section, container, false);
            init();
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissProgressDialog();
    }

    private void launch(State state) {
        this.state = state;
        final FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(state.id);
        switch (state) {
            case STATE_DEVICE_LIST:
                fragment = DeviceListFragment.newFragment(satDeviceProfiles,
                        new DeviceListFragment.Callback() {
                            @Override
                            public void onDeviceListItemClick(int position, Object data) {
                                selectedProfile = (SatDeviceProfile) data;
                                launch(State.STATE_DATA_LIST);
                            }
                        });
                ((DeviceListFragment) fragment).setEmptyText("No data");
                break;
            case STATE_DATA_LIST:
                fragment = new GalleryFragment();
                Bundle args = new Bundle();
                args.putString("uid", selectedProfile.uid);
                fragment.setArguments(args);
                break;
        }
        final FragmentTransaction ft = fm.beginTransaction();
        // Every launch is tagged with state.id and pushed on the back stack, which back later
        // pops; commitAllowingStateLoss lets the switch run even after the state has been saved.
        ft.replace(R.id.sectionFragmentHolder, fragment, state.id).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Only the gallery state handles back; from the device list it returns false. With two
     * profiles and no selection, back pops to the device list and returns true; with one profile
     * it returns false.
     */
    private boolean back() {
        boolean wasBack = false;
        switch (state) {
            case STATE_DATA_LIST:
                final Fragment fragment = this.getChildFragmentManager().findFragmentByTag(state.id);
                // Only a visible gallery gets the press first, so it can end select mode without
                // the screen changing.
                if (fragment != null && fragment instanceof OnBackPressedListener && fragment.isVisible()) {
                    wasBack = ((OnBackPressedListener) fragment).onBackPressed();
                }
                if (!wasBack) {
                    final int size = satDeviceProfiles.size();
                    if (size != 1) {
                        this.state = State.STATE_DEVICE_LIST;
                        this.getChildFragmentManager().popBackStack();
                        wasBack = true;
                    }
                }
                break;
        }
        return wasBack;
    }

    @Override
    public boolean onBackPressed() {
        return back();
    }

    /**
     * Nulling the field lets the delayed runnable see that nothing is left to dismiss.
     */
    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Each id doubles as the fragment tag used in launch and back.
     */
    private enum State {
        STATE_DEVICE_LIST("State.DeviceList"),
        STATE_DATA_LIST("State.DataList");

        private final String id;

        State(String id) {
            this.id = id;
        }
    }
}
