/*
 * Runs a plain HTTP server in which /login sets a session cookie and every request records the
 * Cookie header it carried. It checks that BackendProvider sends that cookie back, lists it and
 * clears it. It also checks that PrefsCookieStore keeps cookies in the cookies preferences across
 * instances and drops expired ones. enableCookieHandling installs a process-wide CookieHandler, so
 * tearDown resets it along with stopping the server.
 */
package de.obvovan.lib.backend.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;

import de.obvovan.lib.backend.BackendProvider;
import de.solvera.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CookiesTest {

    private HttpServer server;
    private String base;
    /**
     * Cookie header of the latest request, or null when the request carried none.
     */
    private String cookieSent;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
                if (exchange.getRequestURI().getPath().equals("/login")) {
                    // Only /login sets the cookie, so its appearance on /next proves the client
                    // sent it back.
                    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                }
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Without this reset, the handler installed by one test would still be the default in the
        // next one.
        CookieHandler.setDefault(null);
    }

    @Test
    public void serverCookieIsSentBackListedAndCleared() {
        BackendProvider backend = BackendProvider.getInstance(context);
        backend.enableCookieHandling();
        backend.callBackend(base + "/login", true);
        backend.callBackend(base + "/next", true);

        // The header seen by /next holds the cookie that /login set.
        assertEquals("session=abc", cookieSent);
        assertEquals("session", backend.getCookies().get(0).getName());
        backend.clearCookies();
        assertTrue(backend.getCookies().isEmpty());
    }

    @Test
    public void prefsCookieStoreKeepsCookiesAcrossInstancesAndDropsExpiredOnes() throws Exception {
        BackendProvider backend = BackendProvider.getInstance(context);
        // Backing the manager with PrefsCookieStore writes cookies to the cookies preferences, so
        // new store instances can read them.
        backend.enableCookieHandling(new CookieManager(PrefsCookieStore.newInstance(context), CookiePolicy.ACCEPT_ALL));
        backend.callBackend(base + "/login", true);
        CookieStore store = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        HttpCookie expired = new HttpCookie("old", "1");
        // A max age of 0 is already expired when added.
        expired.setMaxAge(0);
        store.add(new URI(base), expired);
        HttpCookie second = new HttpCookie("second", "2");
        // Lives one second, which makes it valid for the check right below but expired after the
        // sleep.
        second.setMaxAge(1);
        store.add(new URI(base), second);

        // used at once, before its loading thread has run
        CookieStore next = PrefsCookieStore.newInstance(context);
        // Two cookies: session and second; the cookie named old is already left out.
        assertEquals(2, next.getCookies().size());

        // a second on, after a new start, the one-second cookie has expired too
        Thread.sleep(1100);
        CookieStore later = PrefsCookieStore.newInstance(context);
        assertEquals(1, later.getCookies().size());
        assertEquals("abc", later.getCookies().get(0).getValue());
        String stored = context.getSharedPreferences("cookies", Context.MODE_PRIVATE).getAll().keySet().toString();
        // The expired entries are gone from the stored keys, not just hidden on read.
        assertFalse(stored.contains("|old") || stored.contains("|second"));
    }
}
