/*
 * Gives each Robolectric test a fresh app state and a way to drive the main looper. newProcess
 * must run first, in @Before: it resets the app's and backend's singletons and SplashActivity's
 * flags, and installs a new main-thread bus. Once per JVM it also reroutes http URLs and starts
 * the analytics collector. startApp and open then build screens as the system would, and idleUntil
 * pumps the looper until a test's condition holds.
 */
package de.solvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.activities.SplashActivity;
import de.solvera.stubs.AnalyticsCollector;

/**
 * Test helpers: a clean process state for every test, and a main looper run until a condition holds.
 */
public final class TestSupport {

    /**
     * Key of a system property holding the collector's hit list; the property lasts for the whole
     * JVM, so later tests find the same collector and it is started only once.
     */
    private static final String ANALYTICS_HITS = "test.analytics.hits";

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields between the tests of a run; a new process starts without them.
     */
    public static void newProcess() throws Exception {
        setStatic("de.solvera.util.Prefs", "sInstance", null);
        setStatic("de.solvera.model.DataService", "instance", null);
        setStatic("de.obvovan.lib.backend.BackendProvider", "mInstance", null);
        setStatic("de.obvovan.lib.backend.db.DatabaseCore", "sInstance", null);
        // A new Bus drops the subscribers that earlier tests registered; ThreadEnforcer.MAIN makes
        // Otto reject use off the main thread.
        setStatic(BusProvider.class.getName(), "sBus", new Bus(ThreadEnforcer.MAIN));
        setStatic(SplashActivity.class.getName(), "configLoaded", false);
        setStatic(SplashActivity.class.getName(), "paused", false);
        postLikeAndroid();
        // Only the first test of the run finds no list; starting a second collector would try to
        // bind the same port again.
        if (analyticsHits() == null) {
            System.getProperties().put(ANALYTICS_HITS, AnalyticsCollector.start().getHits());
        }
    }

    /**
     * The hits the analytics collector stand-in got. It runs for the whole test run, as the real
     * server is always there: a failed hit holds the library's sending back for 30 s.
     */
    @SuppressWarnings("unchecked")
    public static List<String> analyticsHits() {
        return (List<String>) System.getProperties().get(ANALYTICS_HITS);
    }

    /**
     * Adobe's library posts its hits without setDoOutput(true): Android's HttpURLConnection allows
     * that, the JVM's that Robolectric hands out does not. Its hit connections get the flag here.
     */
    private static void postLikeAndroid() throws Exception {
        // URL.setURLStreamHandlerFactory throws an Error when it is called a second time in a JVM,
        // so a system property records that it was already done.
        if (System.getProperty("test.postLikeAndroid") != null) {
            return;
        }
        final URLStreamHandler http = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Passing the saved JDK handler explicitly opens a normal connection without
                // asking this factory again.
                URLConnection connection = new URL(null, url.toExternalForm(), http).openConnection();
                // Only hit paths under /b/ss/ get doOutput; every other http request is left as
                // the JDK opens it.
                connection.setDoOutput(url.getPath().startsWith("/b/ss/"));
                return connection;
            }
        });
        System.setProperty("test.postLikeAndroid", "true");
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper, letting background tasks finish and the clock move on, until the condition gives non-null/true.
     */
    public static <T> T idleUntil(Callable<T> condition) throws Exception {
        // The wait lasts at most 20 s of wall time. Each round idles 20 ms, checks, then sleeps 20
        // ms, so the condition is polled about every 40 ms, some 500 times at most.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // the clock moves on with the real time, for the app's and libraries' delayed messages
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            // Null and Boolean.FALSE mean not yet; any other value, such as zero, ends the wait
            // and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /**
     * Starts the launcher screen as Android does and runs it until it starts the next screen.
     */
    public static Intent startApp() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return idleUntil(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(splash.get()).getNextStartedActivity();
            }
        });
    }

    /**
     * Builds and shows the activity an intent names, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Intent intent) throws Exception {
        // The intent must name an explicit component; setup() takes the activity through create,
        // start and resume before it is returned.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
