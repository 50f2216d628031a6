package com.torvotro.android.babymonitor.ui;

/**
 * Implemented by screens that handle the back key themselves; true when the press was consumed.
 */
public interface OnBackPressedListener {
    /**
     * False lets the caller go on with the default back handling.
     */
    boolean onBackPressed();
}
