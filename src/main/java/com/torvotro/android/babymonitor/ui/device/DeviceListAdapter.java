/*
 * Supplies one row per device profile to a list and turns each profile into a displayed name by
 * looking up its device in the shared SatManager singleton. Rows are recycled through a ViewHolder
 * kept in each row's tag, so child views are looked up once per inflated row.
 */
package com.torvotro.android.babymonitor.ui.device;

import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private ListFragment listFragment;
    /**
     * The adapter keeps the caller's list, not a copy, so getCount and getItem read whatever that
     * list holds at the time of the call.
     */
    private ArrayList<SatDeviceProfile> satDeviceProfiles;

    public DeviceListAdapter(ListFragment listFragment, ArrayList<SatDeviceProfile> satDeviceProfiles) {
        this.listFragment = listFragment;
        this.satDeviceProfiles = satDeviceProfiles;
    }

    public int getCount() {
        return satDeviceProfiles.size();
    }

    public Object getItem(int position) {
        return satDeviceProfiles.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view holder
        ViewHolder holder;
        View rowView = convertView;

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder stored as the tag; otherwise the tag already holds that
        // row's holder.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(listFragment.getActivity());
            rowView = inflater.inflate(R.layout.row_device_list, null);
            holder = new ViewHolder();
            holder.position = position;
            holder.deviceImageView = (ImageView) rowView.findViewById(R.id.deviceImageView);
            holder.deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // Get device
        SatDeviceProfile satDeviceProfile = (SatDeviceProfile) getItem(position);

        // Device name
        SatManager manager = SatManager.getInstance();
        // The name takes two lookups: the device by the profile's uid, then that device's service
        // by the profile's purpose; if either lookup returns null, the row shows the fixed text
        // "WHAT".
        SatDevice satDevice = manager.getSatDevice(satDeviceProfile.uid);
        SatService satService = null;
        if (satDevice != null) {
            satService = satDevice.getSatService(satDeviceProfile.purpose);
        }
        String deviceName = satService != null ? satService.name : "WHAT";
        holder.deviceNameTextView.setText(deviceName);
        return rowView;
    }

    private static class ViewHolder {
        public int position;
        public ImageView deviceImageView;
        public TextView deviceNameTextView;
    }
}
