/*
 * Base for the library tests under Robolectric. Each test gets the application context and starts
 * a HeliosApiServer with a chosen key and capacity. The library is pointed at that server through
 * the apigateway.endpoint property. Results show up later, so the helpers poll for up to 10 s.
 * They read the cache and user data files from the app's files dir and treat missing or
 * half-written files as empty.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privera.helios.server.HeliosApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the library as the app does, against the Helios API server stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HeliosTestBase {
    static final String APP_ID = "test-app";
    static final String API_KEY = "test-key";
    /**
     * File names of the library's cache and user data inside the app's files dir.
     */
    static final String CACHE_FILE = "HeliosEventCache.json";
    static final String USER_DATA_FILE = "HeliosCacheUserData.json";

    Context context;
    HeliosApiServer server;

    @Before
    public void setUpContext() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // startServer also calls this method to swap servers mid-test, and the null check covers
        // tests that never started one.
        if (null != server) {
            server.stop();
        }
    }

    void startServer(String apiKey, int capacity) throws IOException {
        stopServer();
        // The tests use capacity -1 where every event must be accepted, 0 to refuse every event,
        // and 1 to accept one event per request.
        server = new HeliosApiServer(0, apiKey, capacity);
        System.setProperty("apigateway.endpoint", server.getEndpoint());
    }

    /** Starts the server stand-in and Helios with the given system configuration and an empty cache. */
    Helios startHelios(int[] limits) throws IOException {
        // The server starts first, so the endpoint property is set before Helios is built.
        startServer(API_KEY, -1);
        Helios helios = new Helios(APP_ID, API_KEY, context);
        Helios.configureSystem(limits);
        // Clearing after configuration means each test starts without events left in the cache.
        Helios.__Debug_clearEventCache();
        return helios;
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;

        // The condition is tested before the deadline, so a condition already true returns at
        // once. An interrupt becomes an AssertionError, which fails the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for n events at the server and returns the items (event and partition key) it received. */
    List<JsonObject> awaitItems(int n) {
        await(n + " events at the server", () -> server.received(APP_ID).size() >= n);
        // Returns every item received so far, which may be more than n.
        return server.received(APP_ID);
    }

    List<JsonObject> awaitEvents(int n) {
        List<JsonObject> events = new ArrayList<>();

        for (JsonObject item : awaitItems(n)) {
            events.add(item.getAsJsonObject("event"));
        }

        return events;
    }

    File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The file's JSON, or null when it is missing or not JSON (yet). */
    JsonObject readJson(String name) {
        try {
            JsonElement json = JsonParser.parseString(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    void writeFile(String name, String text) throws IOException {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The instances of the events in the cache file, in order. */
    List<String> cachedInstances() {
        List<String> instances = new ArrayList<>();
        JsonObject ledger = readJson(CACHE_FILE);

        // A missing or unreadable cache file gives an empty list.
        if (null != ledger) {
            for (JsonElement item : ledger.getAsJsonArray("events")) {
                instances.add(item.getAsJsonObject().getAsJsonObject("event").get("instance").getAsString());
            }
        }

        return instances;
    }

    void awaitUserData(String counter, int value) {
        await(counter + " == " + value, () -> {
            JsonObject userData = readJson(USER_DATA_FILE);
            // Stays false while the file is missing or cannot be parsed, so the wait keeps
            // polling.
            return (null != userData) && (value == userData.get(counter).getAsInt());
        });
    }

    static List<String> instances(List<JsonObject> events) {
        List<String> instances = new ArrayList<>();

        for (JsonObject event : events) {
            instances.add(event.get("instance").getAsString());
        }

        return instances;
    }
}
