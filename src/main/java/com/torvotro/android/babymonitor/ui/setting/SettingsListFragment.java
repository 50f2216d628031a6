/*
 * Hosts a settings list. newFragment stores the configs and a weakly held callback. onCreate
 * builds the SettingsListAdapter from whatever configs are stored, and later setSettingConfigs
 * calls forward straight to that adapter. Taps are reported to the callback by position only, and
 * the list is enabled only between onResume and onPause.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvotro.android.babymonitor.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class SettingsListFragment extends ListFragment {
    /**
     * Held weakly so the fragment does not keep the callback's owner alive; once that owner is
     * collected, clicks are dropped without notice.
     */
    private WeakReference<Callback> callbackRef;
    private List<SettingConfig> settingConfigs = Collections.emptyList();
    public SettingsListAdapter settingsListAdapter;

    public static SettingsListFragment newFragment(List<SettingConfig> settingConfigs, Callback callback) {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setSettingConfigs(settingConfigs);
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        settingsListAdapter = new SettingsListAdapter(this);
        settingsListAdapter.setSettingConfigs(settingConfigs);
        setListAdapter(settingsListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        // A null container yields no view; attachToRoot is false because the fragment manager adds
        // the returned view itself.
        return container == null ? null : layoutInflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabled while paused so taps do not reach onListItemClick when the fragment is not in
        // the foreground.
        getListView().setEnabled(false);
    }

    public void setSettingConfigs(List<SettingConfig> settingConfigs) {
        this.settingConfigs = settingConfigs;
        // Before onCreate there is no adapter yet; onCreate picks up the stored list when it
        // builds one.
        if (settingsListAdapter != null) {
            settingsListAdapter.setSettingConfigs(this.settingConfigs);
        }
    }

    public void setCallback(Callback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Callback callback = getCallback();
        if (callback != null) callback.onSettingsListItemClick(position);
    }

    public interface Callback {
        void onSettingsListItemClick(int position);
    }
}
