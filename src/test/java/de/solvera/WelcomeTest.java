/*
 * Checks the welcome screen that a normal start leads to: each button starts its own screen, and
 * the seventh tap on the logo opens a version dialog. setUp starts from a fresh process and opens
 * the screen the splash starts next.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.solvera.activities.HomeActivity;
import de.solvera.activities.ImprintActivity;
import de.solvera.activities.PrivacyActivity;
import de.solvera.activities.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        welcome = TestSupport.open(TestSupport.startApp());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        assertEquals(HomeActivity.class.getName(), clickAndNext(R.id.btn_yes));
        assertEquals(PrivacyActivity.class.getName(), clickAndNext(R.id.btn_privacy));
        assertEquals(ImprintActivity.class.getName(), clickAndNext(R.id.btn_imprint));
    }

    @Test
    public void seventhLogoTapShowsVersions() {
        // Six taps must leave no dialog and the seventh must show one, which pins the trigger at
        // exactly seven taps.
        for (int i = 0; i < 6; i++) {
            welcome.findViewById(R.id.logo).performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        welcome.findViewById(R.id.logo).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Versions-Info", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The whole message is compared, including the line break and both version numbers.
        assertEquals("App-Version: 1.6\nFeed-Version: 1.0", message);
    }

    /**
     * Reads the started intent right after the click, with no looper idling, so the screen must be
     * started synchronously. getNextStartedActivity also takes the intent off the queue, so each
     * call sees only its own click.
     */
    private String clickAndNext(int id) {
        welcome.findViewById(id).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
