/*
 * Launches LaunchActivity with no saved session, reads the intent it started, and builds
 * LoginActivity from that same intent. It then checks that the log-in fields and button exist, and
 * prints which application class started and which screen it landed on.
 */
package com.callavo.smartlife;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: LaunchActivity under Robolectric, with NhrApp as the application, the broker and the
 * cloud-server stand-in; prints where it lands.
 */
public class StartTest extends AppTest {
    @Test
    public void launchWithoutSessionLandsOnLogin() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The intent LaunchActivity started during setup; if none was started, the getComponent
        // call below throws.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Building LoginActivity from that intent keeps the extras LaunchActivity put on it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.account_et));
        assertNotNull(login.findViewById(R.id.password_et));
        assertNotNull(login.findViewById(R.id.login_btn));
        System.out.println("Started " + launch.getApplication().getClass().getSimpleName()
                + ", landed on " + login.getClass().getSimpleName());
    }
}
