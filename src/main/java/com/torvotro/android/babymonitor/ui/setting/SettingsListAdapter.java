/*
 * Renders a list of SettingConfig rows, each with an icon, a title and at most one trailing
 * control. The control is a switch when the config has a checked-change listener, otherwise a
 * fixed label resource, otherwise free text, otherwise nothing. The owning ListFragment supplies
 * the Activity used for inflation and pushes new config lists through setSettingConfigs, which
 * triggers a redraw. Row views are recycled with a ViewHolder stored in the view tag, so getView
 * must reset every widget it might have changed for an earlier row.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

import java.util.Collections;
import java.util.List;

public class SettingsListAdapter extends BaseAdapter {
    private ListFragment listFragment;
    /**
     * Starts as an empty list, so getCount returns 0 until configs arrive.
     */
    private List<SettingConfig> settingConfigs = Collections.emptyList();

    public SettingsListAdapter(ListFragment listFragment) {
        this.listFragment = listFragment;
    }

    public void setSettingConfigs(List<SettingConfig> settingConfigs) {
        this.settingConfigs = settingConfigs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return settingConfigs.size();
    }

    @Override
    public Object getItem(int position) {
        return settingConfigs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A holder is built only for freshly inflated rows; a recycled convertView already
            // carries one in its tag.
            convertView = LayoutInflater.from(listFragment.getActivity()).inflate(R.layout.row_settings_list, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.itemSwitch = (Switch) convertView.findViewById(R.id.itemSwitch);
            viewHolder.selectTextView = (TextView) convertView.findViewById(R.id.selectTextView);

            convertView.setTag(viewHolder);
        }

        // Reached for both new and recycled rows, so every field set below overwrites what a
        // previous position left behind.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        SettingConfig settingConfig = (SettingConfig) getItem(position);

        viewHolder.iconImageView.setImageResource(settingConfig.iconId);
        viewHolder.titleTextView.setText(settingConfig.titleId);
        // Cleared first: only the select label and text rows below set it again.
        viewHolder.selectTextView.setText("");

        if (settingConfig.onCheckedChangeListener != null) {
            // setChecked runs with no listener attached, so the state change does not fire a
            // row's listener; a flip is kept in the config for the next redraw.
            viewHolder.itemSwitch.setOnCheckedChangeListener(null);
            viewHolder.itemSwitch.setChecked(settingConfig.isChecked);
            viewHolder.itemSwitch.setVisibility(View.VISIBLE);
            final SettingConfig config = settingConfig;
            viewHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new state is written back into the config because the next getView for
                    // this row reads isChecked from there.
                    config.isChecked = isChecked;
                    // The config's own listener receives the same arguments; it was non-null when
                    // the row was bound, as the branch condition checked.
                    config.onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            });
        }
        else if (settingConfig.selectId != -1) {
            // Every non-switch branch hides the switch because a recycled row may have shown one
            // for a switch config.
            viewHolder.itemSwitch.setVisibility(View.GONE);
            viewHolder.itemSwitch.setOnClickListener(null);
            // selectId -1 means no fixed label.
            viewHolder.selectTextView.setText(settingConfig.selectId);
        }
        else if (settingConfig.text != null) {
            viewHolder.itemSwitch.setVisibility(View.GONE);
            viewHolder.itemSwitch.setOnClickListener(null);
            viewHolder.selectTextView.setText(settingConfig.text);
        }
        else {
            viewHolder.itemSwitch.setVisibility(View.GONE);
            viewHolder.itemSwitch.setOnClickListener(null);
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageView iconImageView;
        public TextView titleTextView;
        public Switch itemSwitch;
        public TextView selectTextView;
    }
}
