/*
 * Reuses the generic text layout with the offline title and help message; its OK button only
 * closes the screen, returning to the screen that started it.
 */
package com.torvotro.android.babymonitor.ui.liveview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

/**
 * Help for a camera that is offline.
 */
public class OfflineQuestionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.selected_device_offline);
        ((TextView) findViewById(R.id.messageTextView)).setText(R.string.offline_help);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so a caller that started this screen for a result sees it as
                // cancelled.
                finish();
            }
        });
    }
}
