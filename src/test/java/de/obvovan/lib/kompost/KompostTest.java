/*
 * Covers helpers from the kompost and backend libraries. These include device detection by
 * manufacturer string or by an installed package, and LL logging gated by ShadowLog levels on
 * LL.sTag. Also covered are the config feed download through Prefs from a FeedServer, conversion
 * of JSON array text into lists and maps, and BackendUtil's app version and stream-to-text
 * readers. Each test starts from TestSupport.newProcess.
 */
package de.obvovan.lib.kompost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.obvovan.lib.backend.util.BackendUtil;
import de.obvovan.lib.kompost.amazon.Amazon;
import de.obvovan.lib.kompost.log.LL;
import de.obvovan.lib.kompost.prefs.BasePrefs;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.TestSupport;
import de.solvera.stubs.FeedServer;
import de.solvera.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class KompostTest {

    private Context context;
    /**
     * Result of downloadConfigFeed; null until the receiver fires, which is what idleUntil polls
     * for.
     */
    private Boolean received;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void amazonDeviceByManufacturerOrPackageAndKindleBarSize() {
        assertFalse(Amazon.isAmazonDevice(context));
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(Amazon.isAmazonDevice(context));
        // Resetting the manufacturer ensures that the next true comes from the installed package
        // alone.
        ShadowBuild.setManufacturer("robolectric");
        PackageInfo dcp = new PackageInfo();
        dcp.packageName = "com.amazon.dcp";
        shadowOf(context.getPackageManager()).installPackage(dcp);
        assertTrue(Amazon.isAmazonDevice(context));

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1920;
        metrics.densityDpi = 240;
        // Value pinned for a width of 1920 px at 240 dpi.
        assertEquals(114, Amazon.getNavigationBarSize(metrics));
    }

    @Test
    public void levelsLogOnlyWhenEnabledForTheTagErrorsAlways() {
        // With LL.sTag at WARN, debug and info are dropped; the expected output also shows the
        // Other-tagged error getting through.
        ShadowLog.setLoggable(LL.sTag, Log.WARN);
        LL.debug("hidden debug");
        LL.info("hidden info");
        LL.warn("shown warning");
        LL.error("Other", "shown error");
        ShadowLog.setLoggable(LL.sTag, Log.ERROR);
        LL.warn("hidden warning");
        LL.error("error always");
        ShadowLog.setLoggable(LL.sTag, Log.VERBOSE);
        // The verbose line tagged Other only appears once LL.sTag itself allows VERBOSE, so LL
        // goes by its own tag's level even when a message names another tag.
        LL.verbose("Other", "shown verbose");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two tags are kept, so log lines from other code cannot disturb the
            // expected text.
            if (item.tag.equals(LL.sTag) || item.tag.equals("Other")) logged.append(item.tag).append(':').append(item.msg).append('|');
        }
        // The expected text lists, in order, exactly the messages that the level settings above
        // let through.
        assertEquals("CELL:shown warning|Other:shown error|CELL:error always|Other:shown verbose|", logged.toString());
    }

    @Test
    public void downloadConfigFeedAlwaysDownloadsAndRecordsTheVersionCode() throws Exception {
        FeedServer server = FeedServer.start(new File("stubs/feed"));
        try {
            Prefs prefs = Prefs.createInstance(context);
            prefs.downloadConfigFeed(context, new ResultReceiver<Boolean>() {
                public void onResult(Boolean result) {
                    received = result;
                }
            });
            assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // assertTrue fails if the download reports false.
                    return received;
                }
            }));
            assertEquals("1.1", prefs.getVersion());
            // The -1 default tells apart a missing version code from a stored one.
            assertEquals(5, context.getSharedPreferences("de.solvera_preferences", 0).getInt("kompost_version_code", -1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void jsonArrayTextBecomesListsAndMapsOrNull() {
        List list = BasePrefs.jsonArrayStringToArrayList("[1, {\"a\": [2, {\"b\": null}]}, \"x\"]");
        assertEquals(1, list.get(0));
        List inner = (List) ((Map) list.get(1)).get("a");
        assertEquals(2, inner.get(0));
        // A JSON null comes back as JSONObject.NULL, not as a Java null.
        assertEquals(JSONObject.NULL, ((Map) inner.get(1)).get("b"));
        assertEquals("x", list.get(2));
        // Text that is not an array yields null instead of throwing.
        assertNull(BasePrefs.jsonArrayStringToArrayList("{not an array"));
    }

    @Test
    public void appVersionAndStreamText() throws Exception {
        assertEquals("1.6", BackendUtil.getAppVersionString(context));
        assertEquals("0.0", BackendUtil.getAppVersionString(null));
        // Line ends become \n, and the blank last line is not kept.
        assertEquals("a\nb\n", BackendUtil.convertStreamToString(new ByteArrayInputStream("a\r\nb\n\n".getBytes("UTF-8"))));
        assertEquals("Köln", BackendUtil.convertStreamToString(new ByteArrayInputStream("Köln".getBytes("ISO-8859-1")), "ISO-8859-1"));
        // An unknown charset name still decodes the UTF-8 bytes correctly rather than failing.
        assertEquals("Köln", BackendUtil.convertStreamToString(new ByteArrayInputStream("Köln".getBytes("UTF-8")), "no-such-charset"));
    }
}
