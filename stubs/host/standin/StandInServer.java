// Stands in for the ES report server (/es) and the receipt-verification server (/verify), which
// can't be had here: one small HTTP server on loopback at the settings' URLs. /es keeps every
// posted event (the "data" array's objects) and answers meta.code 200; /verify stands in for a
// purchase check and always refuses (meta.code 400, ReceiptInvalid).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {

    public static final int PORT = 38517;

    /**
     * Robolectric may load this class once per sandbox; the received events (as JSON text) are
     * kept under this system property, so the server starts once per JVM and every sandbox reads
     * the same events.
     */
    private static final String EVENTS_KEY = "standin.StandInServer.events";

    private final List<String> events;

    /**
     * Starts the server once per JVM; later calls return a handle on the running one.
     */
    @SuppressWarnings("unchecked")
    public static StandInServer start() {
        synchronized (System.getProperties()) {
            List<String> events = (List<String>) System.getProperties().get(EVENTS_KEY);
            if (events == null) {
                events = new ArrayList<>();
                try {
                    listen(events);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
                }
                System.getProperties().put(EVENTS_KEY, events);
            }
            return new StandInServer(events);
        }
    }

    private StandInServer(List<String> events) {
        this.events = events;
    }

    private static void listen(final List<String> events) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/es", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONArray data = new JSONObject(read(exchange.getRequestBody())).getJSONArray("data");
                    synchronized (events) {
                        for (int i = 0; i < data.length(); i++) {
                            events.add(data.getJSONObject(i).toString());
                        }
                    }
                    answer(exchange, "{\"meta\":{\"code\":200}}");
                } catch (JSONException e) {
                    answer(exchange, "{\"meta\":{\"code\":400}}");
                }
            }
        });
        server.createContext("/verify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                read(exchange.getRequestBody());
                answer(exchange, "{\"meta\":{\"code\":400,\"error_type\":\"ReceiptInvalid\"}}");
            }
        });
        server.start();
    }

    /**
     * Every ES event received so far, in order.
     */
    public List<JSONObject> events() {
        List<JSONObject> received = new ArrayList<>();
        synchronized (events) {
            for (String event : events) {
                try {
                    received.add(new JSONObject(event));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return received;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
