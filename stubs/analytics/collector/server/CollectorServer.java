/*
 * Stand-in for the analytics collector server (outside code, not served here): a small working
 * replacement on 127.0.0.1 (JDK HttpServer). It takes POST /v1/events and POST /v1/event, gunzips
 * a gzip body, parses its JSON, keeps each request it read (path, headers, JSON) and answers 200;
 * a body it can't read gets 400, any other path 404 and any other method 405.
 */
package analytics.collector.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollectorServer {

    /** One request the server read. Header names are lower case, with their first value. */
    public static final class Received {
        public final String path;
        public final Map<String, String> headers;
        public final JSONObject body;

        Received(String path, Map<String, String> headers, JSONObject body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    /** Binds 127.0.0.1 on [port]; 0 picks a free port. */
    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the collector as serverUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** A copy of the requests read so far, in arrival order. */
    public synchronized List<Received> getRequests() {
        return new ArrayList<>(received);
    }

    /** Waits up to [timeoutMs] until [count] requests have been read, then gives them all. */
    public synchronized List<Received> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; received.size() < count && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/v1/events") && !path.equals("/v1/event")) {
                answer(exchange, 404, "unknown path " + path);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "POST only");
                return;
            }
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(Locale.ROOT), values.isEmpty() ? "" : values.get(0)));
            JSONObject body;
            try {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) in = new GZIPInputStream(in);
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                answer(exchange, 400, "unreadable body: " + e.getMessage());
                return;
            }
            synchronized (this) {
                received.add(new Received(path, headers, body));
                notifyAll();
            }
            answer(exchange, 200, "{}");
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
