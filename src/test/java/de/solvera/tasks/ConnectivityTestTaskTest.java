/*
 * Runs ConnectivityTestTask against the local feed server and collects the ConnectivityResult it
 * posts on the bus. setUp registers this test on the fresh bus from newProcess, so onResult
 * receives that result. run clears the field, starts the task and pumps the looper until a result
 * arrives. Each test first sets the active network type through Robolectric's ConnectivityManager
 * shadow.
 */
package de.solvera.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.TestSupport;
import de.solvera.data.model.ConnectivityResult;
import de.solvera.stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTestTaskTest {

    private static final String URL = "http://localhost:8089/config.json";

    private FeedServer server;
    private ConnectivityResult result;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // The server binds the config feed's host and port, and the URL constant expects these to
        // be localhost:8089.
        server = FeedServer.start(new File("stubs/feed"));
        context = RuntimeEnvironment.getApplication();
        BusProvider.getBus().register(this);
    }

    @After
    public void tearDown() {
        // Stopping after every test frees the port for the next test's server.
        server.stop();
    }

    @Subscribe
    public void onResult(ConnectivityResult result) {
        this.result = result;
    }

    @Test
    public void onWifiAnAnsweringServerIsOnline() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(run(URL).isOnline());
        assertTrue(result.isWifiOn());

        // any HTTP answer counts, no answer does not
        assertTrue(run("http://localhost:8089/missing").isOnline());
        server.stop();
        assertFalse(run(URL).isOnline());
    }

    @Test
    public void offWifiIsOfflineWithoutARequest() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(run(URL).isOnline());
        assertFalse(result.isWifiOn());
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available NetworkInfo with subtype 0; only its type differs between the
        // tests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ConnectivityResult run(String url) throws Exception {
        // Cleared first so that a result from an earlier run is not taken for this one.
        result = null;
        new ConnectivityTestTask(context, url).executeParallel();
        return TestSupport.idleUntil(new Callable<ConnectivityResult>() {
            public ConnectivityResult call() {
                return result;
            }
        });
    }
}
