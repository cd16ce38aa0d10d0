/*
 * Stand-in for the management platform's meta metrics service, on loopback:
 * {base}/slot_id hands out new slot ids as {"slot_id":"..."}; {base}/record keeps each slot's
 * expected counter, answers {"counter": n} with the counter the client must send next (-1 for an
 * unknown slot) and appends every record, one JSON per line, to the records file.
 * Start: main <port> <records file> (base /rest/meta/obs).
 */
package com.huawei.mrs.meta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class MetaMetricsServer {
    public static final String BASE = "/rest/meta/obs";

    private final HttpServer server;
    private final File records;
    private final Map<String, Long> expectedCounters = new ConcurrentHashMap<>();

    public MetaMetricsServer(int port, File records) throws IOException {
        this.records = records;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "/slot_id", exchange -> {
            String slotId = UUID.randomUUID().toString();
            expectedCounters.put(slotId, 0L);
            answer(exchange, new JSONObject().put("slot_id", slotId));
        });
        server.createContext(BASE + "/record", this::record);
    }

    private void record(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        JSONObject record = new JSONObject(body);
        String slotId = record.optString("slot_id", null);
        long next = -1L;
        if (slotId != null && expectedCounters.containsKey(slotId)) {
            next = record.getLong("counter") + 1;
            expectedCounters.put(slotId, next);
        }
        synchronized (this) {
            Files.write(records.toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, new JSONObject().put("counter", next));
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MetaMetricsServer server = new MetaMetricsServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Meta metrics stand-in on http://127.0.0.1:" + server.getPort() + BASE);
    }
}
