/*
 * Stand-in for the analytics collection server (not rebuilt): it accepts every hit the Adobe
 * Mobile library sends and records it. Its address is the "server" of the app's
 * src/main/assets/ADBMobileConfig.json, a port on this machine.
 */
package de.solvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalyticsCollector implements HttpHandler {

    private final List<String> hits = new CopyOnWriteArrayList<String>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Listens on the host and port that ADBMobileConfig.json names as the analytics server.
     */
    public static AnalyticsCollector start() throws IOException {
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/ADBMobileConfig.json")), "UTF-8");
        Matcher server = Pattern.compile("\"server\"\\s*:\\s*\"([^:\"]+):(\\d+)\"").matcher(config);
        if (!server.find()) {
            throw new IOException("no analytics server host:port in ADBMobileConfig.json");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(server.group(1), Integer.parseInt(server.group(2))), 0);
        AnalyticsCollector collector = new AnalyticsCollector();
        http.createContext("/", collector);
        http.start();
        return collector;
    }

    /**
     * Each hit as its decoded path and body.
     */
    public List<String> getHits() {
        return hits;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getRawPath();
        if (path.equals("/id")) {
            // the library asks for its analytics visitor id first
            byte[] id = ("{\"id\":\"" + String.format("%016X-%016X", random.nextLong(), random.nextLong()) + "\"}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, id.length);
            exchange.getResponseBody().write(id);
        } else {
            String hit = URLDecoder.decode(path + "?" + body.toString("UTF-8"), "UTF-8");
            hits.add(hit);
            System.out.println("[collector] " + hit);
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Analytics collector stand-in running; stop with Ctrl+C");
    }
}
