/*
 * Runs the app against a FeedServer serving a feed folder, either the stubs/feed tree or a
 * temporary copy that tests rewrite with writeConfig. A start downloads config.json and its
 * content into filesDir and records last_config_update in the de.solvera_preferences. Later starts
 * read the local copies. Tests steer the hourly check by moving last_config_update back, and they
 * mimic restarts with TestSupport.newProcess. tearDown stops any server a test left running; tests
 * that stop it themselves set server to null so it is not stopped twice.
 */
package de.solvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import de.obvovan.lib.kompost.prefs.BasePrefs;
import de.solvera.activities.FlowActivity;
import de.solvera.activities.HomeActivity;
import de.solvera.activities.SplashActivity;
import de.solvera.activities.WelcomeActivity;
import de.solvera.model.DataService;
import de.solvera.stubs.FeedServer;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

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
        // The download has just stamped last_config_update, within the last minute.
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_config_update", 0) < 60000);
        assertFalse(prefs.isUpdatePending());
        File files = app.getFilesDir();
        assertTrue(FileUtils.readFileToString(new File(files, "devices.json"), "UTF-8").contains("Modem Max"));
        assertTrue(FileUtils.readFileToString(new File(files, "screens.json"), "UTF-8").contains("modem_lights"));
        assertTrue(new File(files, "flows/modem.flow").exists());
        assertTrue(FileUtils.readFileToString(new File(files, "html/imprint.html"), "UTF-8").contains("Inhalte 1.1"));

        // the new device's image is fetched from the remote images folder and kept
        ListView list = (ListView) home.findViewById(R.id.device_families_lv);
        // Three device families; position 2 is the one added by the new feed.
        assertEquals(3, list.getAdapter().getCount());
        list.setSelection(2);
        // Idling the main looper lets the selection trigger the image fetch polled below.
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
        // Nulling the field keeps tearDown from stopping the server a second time.
        server = null;
        TestSupport.newProcess();
        home = HomeTest.openHome();
        assertFalse(Prefs.getInstance().isUpdatePending());
        assertTrue(FileUtils.readFileToString(new File(files, "html/imprint.html"), "UTF-8").contains("Inhalte 1.1"));
        // Device 4 is read from the local copy, since no server is running now.
        assertEquals("Modem Max", DataService.getInstance(app).getDevice(4).getName());
        list = (ListView) home.findViewById(R.id.device_families_lv);
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the adapter position is offset by
        // getFirstVisiblePosition.
        FlowActivity flow = TestSupport.open(HomeTest.tapAndWaitForFlow(home, list.getChildAt(2 - list.getFirstVisiblePosition())));
        TextView headline = (TextView) flow.findViewById(R.id.headline);
        assertEquals("Lampen prüfen", headline.getText().toString());
    }

    @Test
    public void feedIsCheckedHourlyKeptWithoutServerAndFailedUpdateStaysPending() throws Exception {
        // a feed whose content is missing: its update can't load
        File root = tempFolder.newFolder();
        // The root holds only config.json and none of the content it refers to, so the update
        // cannot load and stays pending.
        writeConfig(root, "1.2");
        server = FeedServer.start(root);
        TestSupport.startApp();
        assertEquals("1.2", Prefs.getInstance().getVersion());
        assertTrue(Prefs.getInstance().isUpdatePending());

        // within the hour the next start does not download
        writeConfig(root, "1.3");
        TestSupport.newProcess();
        TestSupport.startApp();
        assertEquals("1.2", Prefs.getInstance().getVersion());

        // Two hours back is outside the hourly window, so this start downloads 1.3, whose content
        // is still missing.
        prefs().edit().putLong("last_config_update", System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS).commit();
        TestSupport.newProcess();
        TestSupport.startApp();
        assertEquals("1.3", Prefs.getInstance().getVersion());
        assertTrue(Prefs.getInstance().isUpdatePending());

        // without the server a later start keeps the config it had
        server.stop();
        server = null;
        // 0 forces a check on the next start; with no server it fails and leaves the config as it
        // was.
        prefs().edit().putLong("last_config_update", 0).commit();
        TestSupport.newProcess();
        // Even without the server, the start still leads to WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), TestSupport.startApp().getComponent().getClassName());
        assertEquals("1.3", Prefs.getInstance().getVersion());
    }

    @Test
    public void screenResumedTwoDaysAfterTheLastCheckChecksTheFeedAgain() throws Exception {
        File root = tempFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/feed"), root);
        server = FeedServer.start(root);
        // The welcome screen is built from the intent that startApp returns.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, TestSupport.startApp()).setup();
        assertEquals("1.1", Prefs.getInstance().getVersion());
        writeConfig(root, "1.2");
        // Two hours back is enough to make a start download, but as the next step shows, a resume
        // on the same day does not.
        prefs().edit().putLong("last_config_update", System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS).commit();

        // checked today: a resume does not check
        welcome.pause().resume();
        // The sleep gives any background check time to finish, so the unchanged version means no
        // check ran.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1", Prefs.getInstance().getVersion());

        // A ddMMyyyy string for three days ago, stored on the next line so that the following
        // resume sees an old check date.
        String threeDaysAgo = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS));
        prefs().edit().putString("", threeDaysAgo).commit();
        welcome.pause().resume();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1.2".equals(Prefs.getInstance().getVersion());
            }
        });
    }

    @Test
    public void forcedInstallWithoutFeedOrDefaultClosesTheApp() throws Exception {
        // a build whose bundled default config is missing, started without the server
        Field defaultFile = BasePrefs.class.getDeclaredField("mDefaultFile");
        defaultFile.setAccessible(true);
        defaultFile.set(Prefs.createInstance(app), "missing.json");

        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return splash.get().isFinishing();
            }
        });
        assertTrue(Prefs.getInstance().getShouldCloseApp());
        // The splash screen finishes without starting any other activity.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // A later WelcomeActivity also finishes at once, because the close flag is still set.
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class).setup().get().isFinishing());
    }

    private static void writeConfig(File root, String version) throws Exception {
        // Writes only config.json, replacing the file if it exists; privacyContent carries the
        // version, so each version's text can be told apart.
        FileUtils.writeStringToFile(new File(root, "config.json"), "{\"version\": \"" + version
                + "\", \"base_url\": \"http://localhost:8089/content\", \"trackingEnabled\": true, \"privacyContent\": \"<p>" + version + "</p>\"}", "UTF-8");
    }

    private SharedPreferences prefs() {
        // The same preferences file that holds last_config_update and the stored version code.
        return app.getSharedPreferences("de.solvera_preferences", Context.MODE_PRIVATE);
    }
}
