/*
 * Tests HomeActivity's device list, reached the way a user reaches it: Welcome's yes button, then
 * waiting until the bundled device images have been unzipped. openHome, tapAndWaitForFlow and
 * pagerPage are static so FlowTest can use them to reach a flow. Work that finishes only after
 * some idling is waited for with TestSupport.idleUntil rather than a fixed delay. One test writes
 * its own devices.json into the files dir before Home opens, and the list then shows only that
 * device.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import de.solvera.activities.FlowActivity;
import de.solvera.activities.HomeActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.model.Device;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Start to Welcome, then its Start button: the device selection as a user reaches it.
     */
    static HomeActivity openHome() throws Exception {
        WelcomeActivity welcome = TestSupport.open(TestSupport.startApp());
        welcome.findViewById(R.id.btn_yes).performClick();
        final HomeActivity home = TestSupport.open(shadowOf(welcome).getNextStartedActivity());
        // HomeActivity.onStart unzips the bundled device images
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // tv_receiver.png is taken as the sign that unzipping has finished; the other
                // images are assumed to be written no later.
                return new File(Prefs.getDeviceImagesFolder(home), "tv_receiver.png").exists();
            }
        });
        return home;
    }

    /**
     * Returns the intent HomeActivity started after the tap without running it, so the caller
     * decides how the flow activity gets built.
     */
    static Intent tapAndWaitForFlow(final HomeActivity home, View device) throws Exception {
        device.performClick();
        return TestSupport.idleUntil(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(home).getNextStartedActivity();
            }
        });
    }

    @Test
    public void familiesShowAsRowsPagerArrowsMoveAndATapStartsTheFlow() throws Exception {
        home = openHome();
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        // Two families make two rows: Router, as a pager with two devices, and Fernseher, as a
        // single device.
        assertEquals(2, list.getAdapter().getCount());

        View pagerRow = list.getChildAt(0);
        ViewPager pager = (ViewPager) pagerRow.findViewById(R.id.device_pager);
        assertEquals("Router", text(pagerRow, R.id.device_family));
        assertEquals("Router Basis", text(pagerRow, R.id.device_title));
        assertEquals(2, pager.getAdapter().getCount());
        // On the first page the previous arrow shows its inactive drawable.
        assertArrow(R.drawable.btn_arrow_left_inactive, pagerRow, R.id.btn_prev);

        pagerRow.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Router Plus", text(pagerRow, R.id.device_title));
        assertArrow(R.drawable.btn_arrow_right_inactive, pagerRow, R.id.btn_next);
        assertArrow(R.drawable.device_prev_selector, pagerRow, R.id.btn_prev);
        // Next on the last page keeps the current item at 1 instead of going past the end.
        pagerRow.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());

        View singleRow = list.getChildAt(1);
        assertEquals("Fernseher", text(singleRow, R.id.device_family));
        assertEquals("TV Receiver", text(singleRow, R.id.device_title));
        assertNotNull(((ImageView) singleRow.findViewById(R.id.device_image)).getDrawable());
        Launch.screenshot(home.getWindow().getDecorView(), "home");

        // a tap on the pager's page for Router Plus unzips its images and starts its flow
        Intent flow = tapAndWaitForFlow(home, pagerPage(pager, "Router Plus"));
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(2, flow.getIntExtra(FlowActivity.DEVICE_EXTRA, -1));
        assertTrue(new File(home.getFilesDir(), "router_plus/cable_2.png").exists());
        assertTrue(new File(home.getFilesDir(), "common/wait.png").exists());
    }

    @Test
    public void scrollHintFadesOnFirstScroll() throws Exception {
        home = openHome();
        View hint = home.findViewById(R.id.scroll_hint_overlay);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        // Scrolls by 200 px, then waits until the hint has gone, so a hint that fades only after
        // an animation still passes.
        list.smoothScrollBy(200, 0);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hint.getVisibility() == View.GONE;
            }
        });
    }

    /**
     * The list comes from the written devices.json, so it shows a single row for device 7.
     */
    @Test
    public void deviceWithoutImageZipShowsUnzipError() throws Exception {
        // a device the bundled images have no zip for
        File devices = new File(RuntimeEnvironment.getApplication().getFilesDir(), "devices.json");
        FileWriter writer = new FileWriter(devices);
        writer.write("[{\"id\": 7, \"family\": \"Radio\", \"name\": \"Radio Eins\", \"image\": \"radio.png\", \"flow\": \"tv.flow\"}]");
        writer.close();
        home = openHome();
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        assertEquals("Radio Eins", text(list.getChildAt(0), R.id.device_title));

        list.getChildAt(0).performClick();
        String toast = TestSupport.idleUntil(new Callable<String>() {
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        });
        // The toast text is passed as the assertion message, so a failure shows what it said. No
        // flow may be started when unzipping fails.
        assertTrue(toast, toast.contains("radio.zip"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Searches by each page's Device tag rather than by index, because the pager's children are
     * the pages it has created, not adapter positions. It throws if no created page has that name.
     */
    static View pagerPage(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((Device) pager.getChildAt(i).getTag()).getName().equals(name)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id the arrow's drawable was created from, which is how the active and
     * inactive states are told apart.
     */
    private static void assertArrow(int drawable, View row, int id) {
        assertEquals(drawable, shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
}
