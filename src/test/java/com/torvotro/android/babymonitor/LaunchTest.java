/*
 * Launches MainActivity through AppDriver, prints its title and the described view tree of the
 * fragment holder, and checks that every login control is present and on screen.
 */
package com.torvotro.android.babymonitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torvotro.android.babymonitor.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: MainActivity from the launcher intent shows the login screen, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with AppDriver's servers running, so the launch below finds them
        // already up.
        AppDriver.startStandIns();
    }

    @Test
    public void launcherShowsLoginScreen() {
        MainActivity activity = AppDriver.launch();
        View root = activity.findViewById(R.id.fragmentHolder);
        String screen = AppDriver.describe(root);
        System.out.println("=== " + activity.getTitle() + " ===\n" + screen);

        // Each id must resolve inside the fragment holder, and isShown also needs every ancestor
        // visible, so a hidden layout around the form makes the check fail.
        for (int id : new int[] {R.id.usernameEditText, R.id.passwordEditText, R.id.remember, R.id.loginButton,
                R.id.createAccountButton, R.id.forgetPasswordButton, R.id.googleLoginButton, R.id.sign_in_button}) {
            View view = root.findViewById(id);
            assertNotNull(view);
            assertTrue(view.isShown());
        }
    }
}
