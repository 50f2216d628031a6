package com.syvavio.android.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click repeating within a short interval of the last one.
 */
public abstract class ElapsedTimeOnClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000;

    /**
     * 0 means no click yet, so the first click always passes.
     */
    private long lastClickTime;

    public abstract void onElapsedTimeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The interval runs from the last accepted click, so dropped clicks do not extend it.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onElapsedTimeClick(v);
    }
}
