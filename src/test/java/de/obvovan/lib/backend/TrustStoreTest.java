/*
 * Starts a local HTTPS server whose key comes from the server.p12 test resource, then checks that
 * BackendProvider.callBackend fails against it until a CertificateStore pointing at trust.p12 is
 * set. The keystore reaches the backend through a ContextWrapper whose Resources answer
 * openRawResource for KEYSTORE_RESOURCE with that file. The store's resource id and this override
 * must therefore agree. setUp builds a fresh server on a free port for each test, and tearDown
 * stops it.
 */
package de.obvovan.lib.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import de.obvovan.lib.backend.dataset.JSONRequestResult;
import de.obvovan.lib.backend.task.security.CertificateStore;
import de.solvera.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TrustStoreTest {

    /**
     * Used only as a key: the overridden openRawResource and setKeystoreResourceId must be given
     * the same value.
     */
    private static final int KEYSTORE_RESOURCE = 0x7f0e0001;

    private HttpsServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JSSE defaults; the server only needs its
        // own key to present.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // 11 is the exact byte length of the JSON body written next; a different length
                // would break the response.
                exchange.sendResponseHeaders(200, 11);
                exchange.getResponseBody().write("{\"ok\":true}".getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/secure";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void selfSignedServerIsTrustedOnlyWithTheCallersKeystore() throws Exception {
        // the caller's context, whose raw resource holds its keystore
        final Context app = RuntimeEnvironment.getApplication();
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Any other id falls through to the normal resources, so only the keystore lookup
                // is redirected.
                return id == KEYSTORE_RESOURCE ? TrustStoreTest.class.getResourceAsStream("/trust.p12") : super.openRawResource(id);
            }
        };
        BackendProvider backend = BackendProvider.getInstance(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });

        // Without a store, the handshake with the self-signed server fails, and the result's meta
        // reports state false.
        assertFalse(meta(backend.callBackend(url, true)).getBoolean("state"));

        CertificateStore store = new CertificateStore();
        store.setKeystoreResourceId(KEYSTORE_RESOURCE);
        store.setKeystoreFormat("PKCS12");
        store.setPassword("changeit");
        backend.setCertificateStore(store);

        // With the store, the result comes back wrapped in a JSONRequestResult, which is unwrapped
        // here directly.
        JSONObject result = (JSONObject) ((JSONRequestResult) backend.callBackend(url, true)).getContent();
        assertTrue(meta(result).getBoolean("state"));
        assertEquals(true, result.getBoolean("ok"));
    }

    private static JSONObject meta(Object result) throws Exception {
        // Accepts either shape that callBackend returned in this test: a bare JSONObject or a
        // JSONRequestResult whose content is one.
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : (JSONObject) ((JSONRequestResult) result).getContent();
        return json.getJSONObject(BackendProvider.KEY_META);
    }
}
