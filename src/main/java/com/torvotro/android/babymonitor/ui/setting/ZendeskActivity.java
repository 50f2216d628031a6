/*
 * Shows a fixed FAQ text in the shared text layout, under the FAQ setting's title, with an OK
 * button that closes the screen.
 */
package com.torvotro.android.babymonitor.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

/**
 * The FAQ screen.
 */
public class ZendeskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.setting_faq);
        ((TextView) findViewById(R.id.messageTextView)).setText(R.string.faq_text);
        // OK only finishes this activity, which returns to whatever screen started it.
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
