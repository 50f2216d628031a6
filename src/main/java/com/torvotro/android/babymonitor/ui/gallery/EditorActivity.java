/*
 * Hosts a single EditorFragment built from the title, path and no-control flag passed as intent
 * extras. The editor menu is offered only for paths that do not contain "rtsp".
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import com.torvotro.android.babymonitor.R;

import java.io.File;

public class EditorActivity extends FragmentActivity {

    // Constants
    public static final String EDITOR_ACTIVITY_ARGS_TITLE =
            "EditorActivity.Title";
    public static final String EDITOR_ACTIVITY_ARGS_PATH =
            "EditorActivity.Path";
    public static final String EDITOR_ACTIVITY_NO_CONTROL =
            "EditorActivity.NoControl";
    private static final String FRAGMENT_TAG_PLAYER =
            "EditorActivity.Tag.Player";

    // Arguments
    private String title;
    private String path;
    private boolean noControl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Read the supplied arguments
        Bundle args = this.getIntent().getExtras();
        title = args.getString(EDITOR_ACTIVITY_ARGS_TITLE);
        path = args.getString(EDITOR_ACTIVITY_ARGS_PATH);
        noControl = args.getBoolean(EDITOR_ACTIVITY_NO_CONTROL);

        // Initialize playerFragment
        this.initPlayerFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        File file = new File(path);
        // For example, a local file path gets the editor menu, while any path containing "rtsp"
        // gets none.
        if (!path.contains("rtsp") && file != null) {
            getMenuInflater().inflate(R.menu.editor, menu);
        }
        return true;
    }

    // Init part
    private void initPlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditorFragment playerFragment = (EditorFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG_PLAYER);

        // After recreation the manager already holds the tagged fragment, so it is reused instead
        // of built again, and the replace reattaches it under the same tag.
        if (playerFragment == null) {
            playerFragment = EditorFragment.newFragment(title, path, noControl);
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.playerFragmentHolder, playerFragment,
                        EditorActivity.FRAGMENT_TAG_PLAYER).commit();
    }
}
