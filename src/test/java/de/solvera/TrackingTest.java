/*
 * Checks end to end that a tracked screen reaches the analytics collector with its context data,
 * and that an opted-out user sends nothing. setUp empties the collector's shared hit list, which
 * lasts the whole run, so each test sees only its own hits.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import de.solvera.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private List<String> hits;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        hits = TestSupport.analyticsHits();
        hits.clear();
    }

    @Test
    public void trackedScreenReachesCollectorWithItsContextData() throws Exception {
        HomeActivity home = HomeTest.openHome();
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        TestSupport.open(HomeTest.tapAndWaitForFlow(home, list.getChildAt(1)));

        // the flow's start screen, tracked by FlowActivity
        String hit = TestSupport.idleUntil(new Callable<String>() {
            public String call() {
                for (String hit : hits) {
                    if (hit.contains("pageName=Start&")) return hit;
                }
                return null;
            }
        });
        // The collector keeps hits URL-decoded, so context values are matched as plain text,
        // spaces and slashes included.
        assertTrue(hit, hit.contains("screen.&name=Start&.screen"));
        assertTrue(hit, hit.contains("&device=TV Receiver&"));
        assertTrue(hit, hit.contains("/files/flows/tv.flow&.flow"));
        assertTrue(hit, hit.contains("&network=GSM&"));
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
    }

    @Test
    public void nothingIsSentWhileTheUserOptedOut() throws Exception {
        // Written to the app's default shared preferences before any screen opens, so the app
        // starts with tracking off.
        RuntimeEnvironment.getApplication().getSharedPreferences("de.solvera_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("trackingActive", false).commit();

        HomeTest.openHome();
        // A fixed wait is used because no hit is the expected outcome, which leaves idleUntil
        // nothing to wait for.
        Thread.sleep(2000);

        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        assertTrue(hits.toString(), hits.isEmpty());
    }
}
