/*
 * Shows a custom toast built from an inflated layout, with the message in Roboto Regular and an
 * optional notice icon. setGravity only stores a value, which the next showToast applies.
 */
package com.syvavio.android.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavio.R;

/**
 * Each instance has its own Toast, showing its own layout.
 */
public class MacaronToast {

    private ImageView iconImageView;

    private TextView messageTextView;

    private Toast toast;
    
    private Typeface robotoRegular;

    private int gravity;

    public MacaronToast(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_macaron_toast, null);
        toast = new Toast(activity);
        this.messageTextView = (TextView) layout.findViewById(R.id.message);
        this.iconImageView = (ImageView) layout.findViewById(R.id.toast_icon);
        // The typeface is loaded from the app assets once per instance, here in the constructor.
        this.robotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        this.messageTextView.setTypeface(robotoRegular);
        toast.setView(layout);
    }

    public void showToast(boolean showNoticeIcon, String message) {
        // Hiding with GONE rather than INVISIBLE removes the icon from the layout, so the message
        // can take its space.
        if (showNoticeIcon) {
            iconImageView.setVisibility(View.VISIBLE);
        } else {
            iconImageView.setVisibility(View.GONE);
        }

        toast.setDuration(Toast.LENGTH_LONG);
        // The gravity stays 0 until setGravity is called, and the x and y offsets are always zero.
        toast.setGravity(this.gravity, 0, 0);
        messageTextView.setText(message);
        toast.show();
    }
    
    public void setGravity(int gravity){
        this.gravity = gravity;
    }
}
