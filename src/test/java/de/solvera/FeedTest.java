package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import de.solvera.activities.FlowActivity;
import de.solvera.activities.HomeActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.model.DataService;
import de.solvera.stubs.FeedServer;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    private FeedServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startDownloadsFeedAndUpdateIsWrittenThenReadOnNextStart() throws Exception {
        server = FeedServer.start(new File("stubs/feed"));
        HomeActivity home = HomeTest.openHome();

        Prefs prefs = Prefs.getInstance();
        assertEquals("1.1", prefs.getVersion());
        assertTrue(prefs.getPrivacyContent().startsWith("<p>Stand 1.1"));
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_config_update", 0) < 60000);
        assertFalse(prefs.isUpdatePending());
        File files = app.getFilesDir();
        assertTrue(FileUtils.readFileToString(new File(files, "devices.json"), "UTF-8").contains("Modem Max"));
        assertTrue(FileUtils.readFileToString(new File(files, "screens.json"), "UTF-8").contains("modem_lights"));
        assertTrue(new File(files, "flows/modem.flow").exists());
        assertTrue(FileUtils.readFileToString(new File(files, "html/imprint.html"), "UTF-8").contains("Inhalte 1.1"));

        // the new device's image is fetched from the remote images folder and kept
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        assertEquals(3, list.getAdapter().getCount());
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        final File image = new File(files, "devices/modem_max.png");
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image.length() > 0;
            }
        });
        Launch.screenshot(home.getWindow().getDecorView(), "home_updated");

        // next start, without the server: the local copies, no update pending; the new flow runs
        server.stop();
        server = null;
        TestSupport.newProcess();
        home = HomeTest.openHome();
        assertFalse(Prefs.getInstance().isUpdatePending());
        assertEquals("Modem Max", DataService.getInstance(app).getDevice(4).getName());
        list = (ListView) home.findViewById(R.id.device_families_lv);
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        FlowActivity flow = TestSupport.open(HomeTest.tapAndWaitForFlow(home, list.getChildAt(2 - list.getFirstVisiblePosition())));
        TextView headline = (TextView) flow.findViewById(R.id.headline);
        assertEquals("Lampen prüfen", headline.getText().toString());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("de.solvera_preferences", Context.MODE_PRIVATE);
    }
}
