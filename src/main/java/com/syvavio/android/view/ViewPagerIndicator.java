/*
 * Draws a row of circles, one per adapter page of the attached JViewPager, with the current page's
 * circle filled and the rest outlined. setViewPager must be called first. It registers the pager
 * listener this class uses, which redraws on page selection and passes each pager event on to the
 * optional listener set here.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one mark per page of a pager, the current one filled, and hands on the pager's events.
 */
public class ViewPagerIndicator extends View {

    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JViewPager viewPager;
    private OnPageChangeListener listener;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(JViewPager pager) {
        viewPager = pager;
        // The pager keeps a single listener of this kind, so this replaces any listener set on it
        // before.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        // Redraws at once so the circles match the new pager.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The radius is a quarter of the height, centres are four radii apart, and the row is
        // centred. For example, height 40, width 200 and 3 pages give radius 10, step 40 and
        // centres at 60, 100 and 140.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(x + step * i, getHeight() / 2f, radius, paint);
        }
    }
}
