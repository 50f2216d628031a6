package com.torvotro.android.babymonitor.ui.liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TutorialLayout extends LinearLayout {

    // this layout consumes the event so buttons under tutorial layout won't respond
    public TutorialLayout(Context context) {
        super(context);
    }

    public TutorialLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Returning true consumes every touch, so views beneath the tutorial overlay never receive it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
