/*
 * Draws download progress as a filled pie wedge inside a circle outline. setRadiusInDP must be
 * called first, because it converts the size to pixels and creates the paint and oval. Until it
 * runs, drawDownloadingCircle ignores updates. The progress value is an angle in degrees, drawn
 * clockwise from the top.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DownloadProgressCircle extends View {

    private Paint paint;
    private RectF oval;
    private Context context;
    private int downloadingCircleRadius;
    private boolean isInitial = false;
    private int progress = 0;
    private String downloadingCircleColor = "#75c7e6";

    public DownloadProgressCircle(Context context) {
        super(context);
        this.context = context;
    }

    public DownloadProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Init downloading circle
     */
    private void init(int radiusInDP) {
        // Clearing the will-not-draw flag makes sure onDraw is called.
        setWillNotDraw(false);
        // The converted value is used as both the oval's width and the view's measured size, so it
        // is the circle's full diameter. For example, 40 dp at density 2 gives an 80 px circle.
        this.downloadingCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                radiusInDP, context.getResources().getDisplayMetrics());
        oval = new RectF(0, 0, downloadingCircleRadius, downloadingCircleRadius);
        paint = new Paint();
        paint.setColor(Color.parseColor(downloadingCircleColor));
    }

    public void setRadiusInDP(int radius) {
        init(radius);
        this.isInitial = true;
    }

    public void resetProgress() {
        // Does not invalidate, so the cleared wedge only disappears on the next redraw.
        this.progress = 0;
    }

    /**
     * Draw download progress
     */
    public void drawDownloadingCircle(int progress) {
        if (this.isInitial) {
            this.progress = progress;
            invalidate();
        }
    }

    /**
     * Set the circle width and height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are ignored. Width and height both become the converted size,
        // which is 0 before setRadiusInDP has run.
        setMeasuredDimension(downloadingCircleRadius, downloadingCircleRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        // Angle 270 is the top of the oval, so a progress of 90 fills the quarter from twelve to
        // three o'clock, and 360 fills the whole circle.
        canvas.drawArc(oval, 270, 360, true, paint);
        paint.setStyle(Style.FILL);
        canvas.drawArc(oval, 270, this.progress, true, paint);
    }
}
