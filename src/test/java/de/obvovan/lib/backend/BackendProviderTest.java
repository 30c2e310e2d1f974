/*
 * Runs BackendProvider end to end against a local JDK HttpServer under Robolectric. It covers JSON
 * and plain-text tasks, request methods, bodies and headers, gzip and charset decoding, HTTP
 * caching with revalidation and fallbacks, and error reporting. respond and respondBytes install
 * the server handlers, which also log each request into requests. Tasks go through run, which
 * waits until the bus delivers a new dataset and then returns whatever the receiver got. Direct
 * callBackend calls return their result straight away. Each test gets its own server, and the test
 * object is registered on the bus.
 */
package de.obvovan.lib.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.dataset.DOPlainText;
import de.obvovan.lib.backend.dataset.ErrorDO;
import de.obvovan.lib.backend.dataset.JSONRequestResult;
import de.obvovan.lib.backend.dataset.StreamRequestResult;
import de.obvovan.lib.backend.db.DatabaseCore;
import de.obvovan.lib.backend.task.FeedTaskBasic;
import de.obvovan.lib.backend.task.PlainTextTask;
import de.obvovan.lib.backend.util.BusProvider;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BackendProviderTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private HttpServer server;
    private String base;
    private Context context;
    private BackendProvider backend;
    /** Each request the server got: method, path, headers and body. */
    private final List<String[]> requests = new ArrayList<String[]>();
    /**
     * Holds every BasicDO delivered on the bus, in order; run watches its size to know when a task
     * has finished.
     */
    private final List<Object> posted = new ArrayList<Object>();
    /**
     * The receivers from receiver() store their result here. run resets it to null, so a run whose
     * receiver got null, or was never called, returns null.
     */
    private BasicDO received;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        backend = BackendProvider.getInstance(context);
        // Port 0 picks a free port, which is read back into base so that each test talks to its
        // own server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registering lets onPosted collect every BasicDO posted during the test.
        BusProvider.getBus().register(this);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Subscribe
    public void onPosted(BasicDO dataset) {
        posted.add(dataset);
    }

    @Test
    public void jsonGetIsParsedWithItsMetaAndPostedOnTheBus() throws Exception {
        respond("/json", 200, "{\"name\":\"Router\"}");
        NameDO result = (NameDO) run(new NameTask(base + "/json"));

        assertEquals("Router", result.name);
        assertTrue(result.isRequestSuccess());
        assertEquals(200, result.getHttpStatus());
        assertEquals(CacheType.CONTENT_SERVED_FROM_BACKEND, result.getCacheStatus());
        assertEquals(BackendError.ErrorType.NONE, result.getErrorCode());
        assertEquals(base + "/json", result.getRequestedURL());
        assertTrue(posted.contains(result));
        // header(0, ...) reads the first recorded request. The JDK server stores header names with
        // only the first letter upper case, hence User-agent.
        assertTrue(header(0, "User-agent").startsWith("de.solvera/1.6 (Android "));

        // the server's Date sets the time offset (java.util.Date reads the real clock, not Robolectric's)
        run(new NameTask(serveOnceWithDate(new Date().getTime() + HOUR)));
        // The 5000 ms delta absorbs the time the request takes and the one-second resolution of
        // the HTTP Date header.
        assertEquals(new Date().getTime() + HOUR, backend.getServerDate().getTime(), 5000);

        // a task without a dataset: its receiver gets null, the bus an ErrorDO
        respond("/broken", 200, "not json");
        assertEquals(null, run(new NameTask(base + "/broken")));
        assertTrue(posted.get(posted.size() - 1) instanceof ErrorDO);
    }

    @Test
    public void methodsBodiesAuthHeadersGzipAndCharsetAreHandled() throws Exception {
        respond("/echo", 200, "[1,{\"a\":2}]");
        // JSON_ARRAY wraps the array under KEY_ARRAY in a JSONObject, and json() takes that object
        // from the result.
        JSONObject array = json(backend.callBackend(BackendProvider.RequestMethod.GET, BackendProvider.RequestContentType.JSON_ARRAY,
                base + "/echo", null, null, null, true));
        assertEquals(2, array.getJSONArray(BackendProvider.KEY_ARRAY).getJSONObject(1).getInt("a"));

        respond("/echo", 200, "{}");
        NameTask post = new NameTask(base + "/echo");
        post.setRequestMethod(BackendProvider.RequestMethod.POST);
        post.setContentBody("{\"q\":1}", BackendProvider.ContentType.JSON);
        post.setAuthCredentials("u", "p");
        post.addRequestHeaders(new Header[]{new BasicHeader("X-Extra", "yes")});
        run(post);
        String[] request = requests.get(requests.size() - 1);
        assertEquals("POST", request[0]);
        assertEquals("{\"q\":1}", request[3]);
        // Header names are checked in the form the JDK server stores them, so they appear as
        // Content-type and X-extra.
        assertTrue(request[2].contains("Content-type=[application/json]"));
        assertTrue(request[2].contains("Authorization=[Basic dTpw]"));
        assertTrue(request[2].contains("X-extra=[yes]"));

        // A ContentBody passed straight to callBackend sets both the body and its Content-Type,
        // here form-encoded for a PUT.
        backend.callBackend(BackendProvider.RequestMethod.PUT, BackendProvider.RequestContentType.JSON, base + "/echo",
                new BackendProvider.ContentBody("a=1", BackendProvider.ContentType.FORM_URL_ENCODED), null, null, true);
        request = requests.get(requests.size() - 1);
        assertEquals("PUT a=1", request[0] + " " + request[3]);
        assertTrue(request[2].contains("Content-type=[application/x-www-form-urlencoded]"));

        // This handler does not call record, so the gzip request leaves requests unchanged.
        server.createContext("/gzip", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write("{\"zipped\":true}".getBytes("UTF-8"));
                gzip.close();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                send(exchange, 200, zipped.toByteArray());
            }
        });
        assertTrue(json(backend.callBackend(base + "/gzip", true)).getBoolean("zipped"));

        // The body is encoded and declared as ISO-8859-1. Getting the umlaut back intact shows
        // that the declared charset is used for decoding.
        respondBytes("/latin", 200, "{\"city\":\"Köln\"}".getBytes("ISO-8859-1"), "Content-Type", "application/json; charset=ISO-8859-1");
        assertEquals("Köln", json(backend.callBackend(base + "/latin", true)).getString("city"));

        respond("/text", 200, "Zeile 1\r\nZeile 2\n");
        DOPlainText text = (DOPlainText) run(new PlainTextTask(context, base + "/text", receiver()));
        // Both CRLF and LF come out as a single newline, and the trailing line break is dropped.
        assertEquals("Zeile 1\nZeile 2", text.getText());
    }

    @Test
    public void cachedResponsesAreRevalidatedReusedAndServedOnErrors() throws Exception {
        // ETag and Last-Modified are sent back; a 304 reuses the cache
        final String lastModified = httpDate(System.currentTimeMillis() - HOUR);
        // The handler always sends both validators. It answers 304 without a body only when the
        // client sends back the ETag it received.
        server.createContext("/etag", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
                exchange.getResponseHeaders().set("ETag", "\"v1\"");
                exchange.getResponseHeaders().set("Last-Modified", lastModified);
                boolean match = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
                send(exchange, match ? 304 : 200, match ? null : "{\"v\":1}".getBytes("UTF-8"));
            }
        });
        assertEquals(1, json(backend.callBackend(base + "/etag", false)).getInt("v"));
        // The response is stored in the background, so this waits for the database entry before
        // the second call.
        awaitCached(base + "/etag");
        JSONObject revalidated = json(backend.callBackend(base + "/etag", false));
        assertEquals(1, revalidated.getInt("v"));
        // The content comes from the cache, while the meta block still reports the server's 304.
        assertEquals(304, meta(revalidated).getInt("http_status"));
        // Request 1 is the revalidation, which must carry the Last-Modified value back as
        // If-Modified-Since.
        assertEquals(lastModified, header(1, "If-modified-since"));

        // max-age: a fresh copy without the network
        respond("/fresh", 200, "{\"v\":2}", "Cache-Control", "public, max-age=300");
        backend.callBackend(base + "/fresh", false);
        awaitCached(base + "/fresh");
        JSONObject fresh = json(backend.callBackend(base + "/fresh", false));
        assertEquals(CacheType.CONTENT_SERVED_FROM_CACHE.name(), meta(fresh).getString("cache_status"));
        // There are three requests so far: two for /etag and one for /fresh. The second /fresh
        // call therefore never reached the server.
        assertEquals(3, requests.size());

        // a server error, a server that is gone, and no network: the cache
        respond("/etag", 500, null);
        // Replacing the /etag handler with a 500 keeps the cached entry, which is then served with
        // the after-error status.
        assertEquals(CacheType.CONTENT_SERVED_FROM_CACHE_AFTER_ERROR.name(), meta(json(backend.callBackend(base + "/etag", true))).getString("cache_status"));
        // With the server stopped the connection fails, and this is also reported as after-error
        // rather than offline.
        server.stop(0);
        JSONObject gone = json(backend.callBackend(base + "/etag", true));
        assertEquals(CacheType.CONTENT_SERVED_FROM_CACHE_AFTER_ERROR.name(), meta(gone).getString("cache_status"));
        assertEquals(1, gone.getInt("v"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network in the shadow ConnectivityManager, code asking that service sees
        // the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(CacheType.CONTENT_SERVED_FROM_CACHE_DUE_OFFLINE.name(), meta(json(backend.callBackend(base + "/etag", true))).getString("cache_status"));
        // A URL that was never cached has nothing to fall back on, so the meta block reports
        // failure and CONTENT_LOAD_ERROR.
        JSONObject nothing = meta(json(backend.callBackend(base + "/never", true)));
        assertFalse(nothing.getBoolean("state"));
        assertEquals(CacheType.CONTENT_LOAD_ERROR.name(), nothing.getString("cache_status"));
    }

    @Test
    public void errorStreamsBrokenArraysAndUnreadableTextAreReportedAsErrors() throws Exception {
        // a stream answered with an error status and an error body
        respond("/missing", 404, "nicht da");
        // With STREAM the result is a StreamRequestResult, and its meta info is read directly
        // instead of through json().
        JSONObject missing = ((StreamRequestResult) backend.callBackend(BackendProvider.RequestMethod.GET, BackendProvider.RequestContentType.STREAM,
                base + "/missing", null, null, null, true)).getMetaInfo();
        assertFalse(missing.getBoolean("state"));
        assertEquals(BackendError.ErrorType.INVALID_CALL.name(), missing.getString("error_type"));

        // a JSON array asked for, an object sent
        respond("/object", 200, "{\"a\":1}");
        JSONObject notArray = meta(json(backend.callBackend(BackendProvider.RequestMethod.GET, BackendProvider.RequestContentType.JSON_ARRAY,
                base + "/object", null, null, null, true)));
        assertFalse(notArray.getBoolean("state"));
        assertEquals(BackendError.ErrorType.INVALID_DATA.name(), notArray.getString("error_type"));

        // plain text as a stream whose gzip body breaks off
        respondBytes("/cut", 200, new byte[]{0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3}, "Content-Encoding", "gzip");
        PlainTextTask cut = new PlainTextTask(context, base + "/cut", receiver());
        // With STREAM the body is read as a stream, and the failed read must show up as
        // INVALID_DATA on the returned dataset.
        cut.setRequestContentType(BackendProvider.RequestContentType.STREAM);
        assertEquals(BackendError.ErrorType.INVALID_DATA, run(cut).getErrorCode());
    }

    // ----- helpers

    static class NameDO extends BasicDO {
        /**
         * Set by NameTask.parseData from the name field, or null when the field is missing.
         */
        String name;
    }

    /**
     * A minimal feed task in which only parseData can produce a dataset; streams and the empty
     * dataset both give null.
     */
    private class NameTask extends FeedTaskBasic {
        NameTask(String url) {
            super(context, url, receiver());
        }

        @Override
        protected BasicDO parseData(JSONObject data) throws JSONException {
            NameDO result = new NameDO();
            result.name = data.optString("name", null);
            // Data holding only the meta block, or no meta block at all, yields null instead of a
            // NameDO. The "{}" answers in the POST check are one such case.
            return data.has(BackendProvider.KEY_META) && data.length() > 1 ? result : null;
        }

        @Override
        protected BasicDO parseStream(InputStream is) {
            return null;
        }

        @Override
        protected BasicDO createEmptyDataset() {
            return null;
        }
    }

    /**
     * Each call builds a new receiver, and all of them write into the shared received field.
     */
    private ResultReceiver<BasicDO> receiver() {
        return new ResultReceiver<BasicDO>() {
            public void onResult(BasicDO result) {
                received = result;
            }
        };
    }

    private BasicDO run(FeedTaskBasic task) throws Exception {
        received = null;
        // The count is taken before starting, so any new post, whether a dataset or an ErrorDO,
        // marks completion.
        final int before = posted.size();
        // executeParallel returns at once, and TestSupport.idleUntil is then polled until posted
        // has grown.
        task.executeParallel();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return posted.size() > before;
            }
        });
        return received;
    }

    private void awaitCached(final String url) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Caching happens apart from the call's result, so the tests poll the database
                // until the URL has an entry.
                return DatabaseCore.getInstance(context).getCachedFeedByURL(url) != null;
            }
        });
    }

    private static JSONObject json(Object result) {
        // Only JSON results are passed here; a stream result would fail this cast.
        return (JSONObject) ((JSONRequestResult) result).getContent();
    }

    private static JSONObject meta(JSONObject json) throws JSONException {
        return json.getJSONObject(BackendProvider.KEY_META);
    }

    private String header(int request, String name) {
        String headers = requests.get(request)[2];
        // Works on the header map's text form: "User-agent=[x]" gives x, and for several values
        // the whole list text up to "]" is returned.
        int start = headers.indexOf(name + "=[") + name.length() + 2;
        return headers.substring(start, headers.indexOf("]", start));
    }

    private void respond(String path, int status, String body, String... headers) throws IOException {
        respondBytes(path, status, body == null ? null : body.getBytes("UTF-8"), headers);
    }

    private void respondBytes(String path, final int status, final byte[] body, final String... headers) {
        try {
            // Removing the old context lets a test change the answer for a path. removeContext
            // throws for a path not registered yet, and that is ignored.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not there yet
        }
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange);
                // headers must hold an even count of values, read as name and value pairs in turn.
                for (int i = 0; i < headers.length; i += 2) {
                    exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
                }
                send(exchange, status, body);
            }
        });
    }

    private void record(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        // The TreeMap sorts headers by name, giving a stable text that the assertions search. The
        // request body is read here as UTF-8.
        requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                new java.util.TreeMap<String, List<String>>(headers).toString(), IOUtils.toString(exchange.getRequestBody(), "UTF-8")});
    }

    /**
     * One answer from a server whose clock differs (the JDK's server writes its own Date).
     */
    private static String serveOnceWithDate(final long date) throws IOException {
        // A raw socket lets the Date header be chosen freely; backlog 1 and a single accept serve
        // exactly one request.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket client = socket.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    // Reads header lines up to the blank line that ends them; no request body is
                    // read.
                    while (!in.readLine().isEmpty()) {
                        // request headers
                    }
                    // Content-Length 2 matches the body "{}", and "Connection: close" ends the
                    // exchange after it.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + httpDate(date)
                            + "\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes("UTF-8"));
                    client.close();
                    socket.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
        // Returns at once, and the thread answers whenever the task connects.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the JDK server there is no body, as a 304 needs, while 0 would mean
        // a chunked body.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String httpDate(long time) {
        // Uses the RFC 1123 date format in GMT with US day and month names, as HTTP date headers
        // expect.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }
}
