/*
 * Keeps the DownloadProgressCircle methods but shows progress by starting and stopping a frame
 * animation in a separate ImageView, instead of drawing a pie. That ImageView's background must be
 * an AnimationDrawable, or the cast throws ClassCastException.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageViewProgressCircleAdapter extends DownloadProgressCircle {

    private ImageView imageView;
    private AnimationDrawable animationDrawable;
    private boolean running;

    public ImageViewProgressCircleAdapter(Context context, ImageView imageView) {
        super(context);
        this.imageView = imageView;
        this.animationDrawable = (AnimationDrawable) imageView.getBackground();
        this.running = false;
    }
    
    public ImageViewProgressCircleAdapter(Context context, AttributeSet attrs, ImageView imageView) {
        super(context, attrs);
        this.imageView = imageView;
        this.animationDrawable = (AnimationDrawable) imageView.getBackground();
        this.running = false;
    }
    
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
        // The running flag is not changed here, so swapping views while running leaves the new
        // drawable stopped until a reset and a new positive progress.
        this.animationDrawable = (AnimationDrawable) imageView.getBackground();
    }

    @Override
    public void setRadiusInDP(int radius) {
    }

    @Override
    public void resetProgress() {
        if (running) {
            this.animationDrawable.stop();
            this.imageView.setVisibility(View.INVISIBLE);
            running = false;
        }
    }

    @Override
    public void drawDownloadingCircle(int progress) {
        // Only the first positive progress starts the animation. Later values are ignored until
        // resetProgress stops it, so the amount of progress is never shown.
        if (progress > 0 && !this.running) {
            this.running = true; 
            this.imageView.setVisibility(View.VISIBLE);
            this.animationDrawable.start();
        }
    }
}
