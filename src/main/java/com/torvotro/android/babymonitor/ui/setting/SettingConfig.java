/*
 * Holds the data for one settings row: an icon and title resource plus, depending on the
 * constructor used, a selection id, a checked state with its change listener, or a text value.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.widget.CompoundButton;

public class SettingConfig {

    public int iconId;
    public int titleId;
    /**
     * Stays -1 unless the three-int constructor sets it.
     */
    public int selectId = -1;
    public boolean isChecked;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public String text = null;

    public SettingConfig(int iconId, int titleId, int selectId) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.selectId = selectId;
    }

    public SettingConfig(int iconId, int titleId) {
        // Delegates with an unchecked state and no listener.
        this(iconId, titleId, false, null);
    }

    public SettingConfig(int iconId, int titleId, Boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.isChecked = isChecked;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Leaves iconId at 0.
     */
    public SettingConfig(int titleId, Boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.titleId = titleId;
        this.isChecked = isChecked;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public SettingConfig(int titleId, String text) {
        this.titleId = titleId;
        this.text = text;
    }
}
