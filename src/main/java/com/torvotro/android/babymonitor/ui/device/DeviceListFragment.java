/*
 * Shows device profiles in a list and reports the tapped row's profile to a callback supplied by
 * the caller. newFragment puts the profiles in the fragment arguments, onCreate reads them back
 * and gives that same list to a DeviceListAdapter, and onListItemClick indexes the list by row
 * position. The callback lives only in a field, so after the system recreates the fragment it is
 * null and taps are ignored until setCallback is called again.
 */
package com.torvotro.android.babymonitor.ui.device;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.sat.SatDeviceProfile;

import java.util.ArrayList;

public class DeviceListFragment extends ListFragment {
    // Constants
    private static final String DEVICE_LIST_FRAGMENT_ARGS_PROFILES =
            "DeviceListFragment.Profiles";

    // Callback
    public interface Callback {
        public void onDeviceListItemClick(int position, Object object);
    }

    // Properties
    private Callback callback;
    /**
     * Starts empty so the adapter still has a list when no arguments were set.
     */
    private ArrayList<SatDeviceProfile> satDeviceProfiles = new ArrayList<SatDeviceProfile>();
    /**
     * Kept until onCreateView writes it into the layout's android.R.id.empty view, so a later call
     * only takes effect the next time the view is created.
     */
    private CharSequence emptyText = null;

    // Methods
    public static DeviceListFragment newFragment(
            ArrayList<SatDeviceProfile> satDeviceProfiles, Callback callback) {
        DeviceListFragment fragment = new DeviceListFragment();

        // Set callback
        fragment.setCallback(callback);

        // Set arguments
        Bundle args = new Bundle();
        args.putParcelableArrayList(
                DEVICE_LIST_FRAGMENT_ARGS_PROFILES, satDeviceProfiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parse arguments
        Bundle args = getArguments();
        if (args != null) {
            satDeviceProfiles = args.getParcelableArrayList(
                    DEVICE_LIST_FRAGMENT_ARGS_PROFILES);
        }

        // Set list adapter
        ListAdapter adapter = new DeviceListAdapter(
                this, satDeviceProfiles);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach a view to, so no layout is inflated.
        if (container == null) {
            return null;
        }

        // Initialize fragment
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        // Initialize empty text
        if (this.emptyText != null) {
            Log.e("tlarsen", "set text");
            TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
            emptyView.setText(this.emptyText);
        }
        return view;
    }

    @Override
    public void setEmptyText(CharSequence text) {
        this.emptyText = text;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Get selected device profile
        SatDeviceProfile satDeviceProfile = satDeviceProfiles.get(position);

        // Call callback
        if (callback != null) {
            callback.onDeviceListItemClick(position, satDeviceProfile);
        }
    }
}
