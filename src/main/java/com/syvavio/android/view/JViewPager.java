/*
 * A ViewPager with a switch that starts on. When it is off, both touch methods return false
 * without calling the ViewPager code, so the pager neither scrolls nor takes touches from its
 * children.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off.
 */
public class JViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
