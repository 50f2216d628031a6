/*
 * Shows the reminder text with an OK button. The button starts NavigationActivity with this
 * intent's "camera" extra copied across unchanged, then closes this screen.
 */
package com.torvotro.android.babymonitor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

/**
 * Explains the baby reminders, then goes on to the live view with the camera it was given.
 */
public class ReminderExplanationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(R.string.reminder);
        ((TextView) findViewById(R.id.messageTextView)).setText(R.string.reminder_explanation);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReminderExplanationActivity.this, NavigationActivity.class);
                // A missing "camera" extra is passed on as null.
                intent.putExtra("camera", getIntent().getStringExtra("camera"));
                startActivity(intent);
                // Finished so that back from the navigation screen does not return to this
                // explanation.
                finish();
            }
        });
    }
}
