/*
 * Lets the user pan and zoom one child view. Pinching scales between 1 and 4, dragging pans, and a
 * double tap toggles between 1 and 2. Both gesture detectors update the shared scale and
 * translation fields. adjustPosition then clamps the translation and applies it to the child. The
 * scale itself is only stored and passed to the listener.
 */
package com.syvavio.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {

    private View zoomChild;
    private OnZoomListener listener;
    public static final int DOUBLE_TAP_MAX_SCALE = 2;
    public static final float MAX_SCALE = 4.0f;
    public static final float MIN_SCALE = 1.0f;
    private float scale = 1.0f;
    private float translationX = 0.0f;
    private float translationY = 0.0f;
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float initScale = scale;
                    // Shifts the translation by the scale change times the focus point; for
                    // example, going from scale 1 to 1.5 at focusX 200 moves translationX by -100.
                    scale = between(scale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
                    translationX -= (scale - initScale) * detector.getFocusX();
                    translationY -= (scale - initScale) * detector.getFocusY();
                    adjustPosition();
                    if (listener != null) {
                        listener.onScale(scale);
                        listener.onTrans(translationX, translationY);
                    }
                    return true;
                }

            });

    /**
     * Static, so all ZoomView instances share the same 300 ms debounce window.
     */
    private static long firstDoubleTapTime = 0;

    private static final int DETECTION_DURATION = 300;

    private GestureDetector mDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    translationX -= distanceX;
                    translationY -= distanceY;
                    adjustPosition();
                    if (listener != null) {
                        listener.onTrans(translationX, translationY);
                    }
                    // Returning false does not stop panning, because onTouchEvent returns true
                    // regardless.
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    float initScale = scale;
                    // onDoubleTapEvent fires for each event of the second tap, such as down and
                    // up. Ignoring calls within 300 ms of the last handled one makes one double
                    // tap toggle only once.
                    if (System.currentTimeMillis() - firstDoubleTapTime < DETECTION_DURATION) {
                        return false;
                    }
                    firstDoubleTapTime = System.currentTimeMillis();
                    // Any zoom above 1 resets to 1, and scale 1 jumps to 2, shifted by the tap
                    // point; for example, a tap at x 300 moves translationX by -300.
                    scale = scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_MAX_SCALE;
                    float diffScale = scale - initScale;
                    translationX -= e.getX() * diffScale;
                    translationY -= e.getY() * diffScale;
                    adjustPosition();
                    if (listener != null) {
                        listener.onScale(scale);
                        listener.onTrans(translationX, translationY);
                    }
                    return true;
                }
            });

    public ZoomView(Context context) {
        super(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads pass through this one, so the single-child rule also holds
        // when the child comes from layout inflation.
        if (getChildCount() > 0) {
            throw new IllegalStateException("ZoomView can host only one direct child");
        }
        zoomChild = child;
        super.addView(child, index, params);
    }

    public void addOnZoomListener(OnZoomListener listener) {
        // Replaces any earlier listener, because only one is kept.
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mDetector.onTouchEvent(event);
        // Always returns true so the view keeps receiving the rest of each gesture.
        return true;
    }

    private void adjustPosition() {
        // Bounds depend on scale; for example, width 1000 at scale 2 allows translationX from
        // -1000 to 0, and at scale 1 both bounds are 0.
        translationX = between(translationX, -getWidth() * (scale - 1), 0);
        translationY = between(translationY, -getHeight() * (scale - 1), 0);
        zoomChild.setTranslationX(translationX);
        zoomChild.setTranslationY(translationY);
    }

    private float between(float now, float lower, float upper) {
        // Assumes lower is at most upper. This holds here because scale never drops below 1.
        return Math.max(lower, Math.min(upper, now));
    }

    public interface OnZoomListener {
        public void onScale(float newScale);

        public void onTrans(float tx, float ty);
    }
}
