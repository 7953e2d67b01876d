package de.caldetix.lokin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app calls (config, timetable, realtime, news feed, shopping, DB SSO,
 * AppConnect/P4S, the chat backend), which are placeholders or can't be reached here. It listens on
 * 127.0.0.1 and serves each host under {@code /<host>/...}, where the backend setting
 * ({@code -Dlokin.backend=<url()>}) sends the app. It works from the data files in {@code stubs/data}.
 *
 * Start it with {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=de.caldetix.lokin.stubs.StubServer [-Dlokin.stubs.port=8765]}.
 */
public final class StubServer {

    /** Serves one host: {@code path} is what follows {@code /<host>}, query included. */
    public interface Handler {
        void handle(HttpExchange exchange, String path) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Handler> hosts = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        ContentHosts.register(this);
        MyPassHosts.register(this);
        ChatBackend.register(this);
    }

    /** Starts the server on the port, or on a free one when it is 0. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public void host(String name, Handler handler) {
        hosts.put(name, handler);
    }

    /** The base URL to give the backend setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            int slash = uri.indexOf('/', 1);
            String host = slash < 0 ? uri.substring(1) : uri.substring(1, slash);
            String path = (slash < 0 ? "/" : uri.substring(slash)) + (query == null ? "" : "?" + query);
            Handler handler = hosts.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", "unknown host " + host);
            } else {
                handler.handle(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The folder of the data files: {@code stubs/data}, or the system property lokin.stubs.data. */
    public static File dataDir() {
        return new File(System.getProperty("lokin.stubs.data", "stubs/data"));
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The decoded parameters of a query or a form body ({@code a=1&b=2}), in their order; a repeated key keeps its last value. */
    public static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.getInteger("lokin.stubs.port", 8765));
        System.out.println("Stub server at " + stub.url() + " (run the app with -D"
                + "lokin.backend=" + stub.url() + ")");
    }
}
