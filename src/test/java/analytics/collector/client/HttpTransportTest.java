/*
 * Starts a real HttpServer on loopback and posts to it through HttpTransport. The handler records
 * each path and drains the body. For "/v1/events" it answers 503 "busy" with a space-padded
 * numeric Retry-After; for every other path it answers 200 "ok" with an HTTP-date Retry-After.
 * After the server stops, the same post is expected to return an error result instead of throwing.
 */
package analytics.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {

    @Test
    public void statusRetryAfterAndErrorBodyComeBack() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is then read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // The request body is read in full before replying.
            exchange.getRequestBody().readAllBytes();
            boolean busy = exchange.getRequestURI().getPath().equals("/v1/events");
            exchange.getResponseHeaders().add("Retry-After", busy ? " 30 " : "Wed, 21 Oct 2026 07:28:00 GMT");
            byte[] text = (busy ? "busy" : "ok").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(busy ? 503 : 200, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        try {
            HttpTransport transport = new HttpTransport(url, 5_000);
            // " 30 " is trimmed to 30L, and the error body "busy" is kept for the non-success
            // status.
            assertEquals(new HttpResult(503, 30L, "busy"), transport.post("/v1/events", body, Map.of("X-Api-Key", "k")));
            // Only a numeric Retry-After counts, and a success keeps no body.
            assertEquals(new HttpResult(200, null, null), transport.post("/v1/event", body, Map.of()));
            // The base URL ends in "/" and the paths start with "/", yet the server sees
            // single-slash paths, so the two are joined without doubling the slash.
            assertEquals(List.of("/v1/events", "/v1/event"), paths);
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the connection fails: the result has no status and carries the
        // error.
        HttpResult refused = new HttpTransport(url, 5_000).post("/v1/events", body, Map.of());
        assertNull(refused.getStatus());
        assertNotNull(refused.getError());
    }
}
