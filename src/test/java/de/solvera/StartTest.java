/*
 * Runs the launcher screen in a fresh process and checks a first start. SplashActivity finishes
 * itself and starts WelcomeActivity, Prefs then holds version 1.0 with tracking on, and the
 * welcome screen that intent opens shows the expected subline.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.solvera.activities.SplashActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void startInstallsDefaultConfigLoadsDataAndOpensWelcome() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // idleUntil pumps the main looper until the splash has started a screen, which gives the
        // work before it time to finish; getNextStartedActivity gives null until then.
        Intent next = TestSupport.idleUntil(() -> shadowOf(splash.get()).getNextStartedActivity());
        // the splash leaves the stack, so Back on Welcome leaves the app
        assertTrue(splash.get().isFinishing());

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.0", Prefs.getInstance().getVersion());
        assertTrue(Prefs.getInstance().isTrackingEnabled());
        WelcomeActivity welcome = TestSupport.open(next);
        TextView subline = (TextView) welcome.findViewById(R.id.subline);
        assertTrue(subline.getText().toString().contains("Schritt für Schritt"));
    }
}
