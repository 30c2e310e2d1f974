/*
 * Stand-in for the app's content server, which can't be had here: a plain HTTP file server over a
 * content folder (stubs/feed), serving the config feed and, under its base_url, the content the app
 * loads during an update. It answers GET and HEAD with Date and Last-Modified, and a conditional
 * request with 304. Its address is the one the app's config_feed names in
 * src/main/resources/cellular.properties, on this machine.
 */
package de.solvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public final class FeedServer implements HttpHandler {

    private final File root;
    private final HttpServer server;

    private FeedServer(File root, HttpServer server) {
        this.root = root;
        this.server = server;
    }

    /**
     * Serves the given folder at the config feed's host and port.
     */
    public static FeedServer start(File root) throws IOException {
        Properties settings = new Properties();
        InputStream in = new FileInputStream("src/main/resources/cellular.properties");
        settings.load(in);
        in.close();
        URL feed = new URL(settings.getProperty("config_feed"));
        HttpServer http = HttpServer.create(new InetSocketAddress(feed.getHost(), feed.getPort()), 0);
        FeedServer server = new FeedServer(root, http);
        http.createContext("/", server);
        http.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // repeated separators are folded, as a web server does
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        System.out.println("[feed] " + exchange.getRequestMethod() + " " + path);
        File file = new File(root, path);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && parseHttpDate(since) >= modified) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(path));
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    exchange.getResponseBody().write(body);
                }
            }
        }
        exchange.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json; charset=utf-8";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        return "text/plain; charset=utf-8";
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long time) {
        return httpDateFormat().format(new Date(time));
    }

    private static long parseHttpDate(String date) {
        try {
            return httpDateFormat().parse(date).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/feed"));
        System.out.println("Feed server stand-in running; stop with Ctrl+C");
    }
}
