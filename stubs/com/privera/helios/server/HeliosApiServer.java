/*
 * Stand-in for the Helios API server, which cannot be had here. It serves PUT
 * /streams/{appId}/events on a loopback port: a wrong x-api-key gets 403; otherwise one record per
 * event, in order, each with a ShardId taken from its partition key and a rising SequenceNumber,
 * or, past the per-request capacity, ErrorCode ProvisionedThroughputExceededException and no
 * ShardId. It keeps each accepted event's JSON per app id.
 */
package com.privera.helios.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeliosApiServer {
    private static final int SHARDS = 4;

    private final HttpServer server;
    private final String apiKey;
    private final int capacity;
    private final Map<String, List<JsonObject>> accepted = new HashMap<>();
    private long sequenceNumber = 0;

    /**
     * @param port The loopback port, 0 for a free one.
     * @param apiKey The API key it accepts.
     * @param capacity How many records one request may put, or -1 for no limit.
     */
    public HeliosApiServer(int port, String apiKey, int capacity) throws IOException {
        this.apiKey = apiKey;
        this.capacity = capacity;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/streams/", this::handle);
        server.start();
    }

    public HeliosApiServer(int port, String apiKey) throws IOException {
        this(port, apiKey, -1);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://" + server.getAddress().getHostString() + ":" + getPort();
    }

    /** The events accepted for the app, in the order they arrived. */
    public synchronized List<JsonObject> received(String appId) {
        return new ArrayList<>(accepted.getOrDefault(appId, new ArrayList<>()));
    }

    public void stop() {
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");

        if ((4 != path.length) || !"events".equals(path[3])) {
            reply(exchange, 404, message("Not found"));
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, message("Method not allowed"));
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            reply(exchange, 403, message("Forbidden"));
        } else {
            JsonObject ledger = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            reply(exchange, 200, put(URLDecoder.decode(path[2], StandardCharsets.UTF_8), ledger.getAsJsonArray("events")));
        }
    }

    private synchronized JsonObject put(String appId, JsonArray events) {
        JsonArray records = new JsonArray();
        int failed = 0;

        for (JsonElement item : events) {
            JsonObject record = new JsonObject();

            if ((capacity >= 0) && (records.size() >= capacity)) {
                failed++;
                record.addProperty("ErrorCode", "ProvisionedThroughputExceededException");
                record.addProperty("ErrorMessage", "Rate exceeded for the stream of " + appId);
            } else {
                JsonElement key = item.getAsJsonObject().get("partitionKey");
                String partitionKey = null == key ? "" : key.getAsString();
                record.addProperty("ShardId", String.format("shardId-%012d", Math.floorMod(partitionKey.hashCode(), SHARDS)));
                record.addProperty("SequenceNumber", String.valueOf(++sequenceNumber));
                accepted.computeIfAbsent(appId, k -> new ArrayList<>()).add(item.getAsJsonObject());
            }

            records.add(record);
        }

        JsonObject response = new JsonObject();
        response.addProperty("FailedRecordCount", failed);
        response.add("Records", records);
        return response;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
