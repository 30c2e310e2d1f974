package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Intent next = TestSupport.startApp();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.0", Prefs.getInstance().getVersion());
        assertTrue(Prefs.getInstance().isTrackingEnabled());
        WelcomeActivity welcome = TestSupport.open(next);
        TextView subline = (TextView) welcome.findViewById(R.id.subline);
        assertTrue(subline.getText().toString().contains("Schritt für Schritt"));
    }
}
