/*
 * Tests how delivery outcomes steer the cache. Covered are refusals of single events, repeated
 * refusals that end in a drop, and failures without an accepted request. Events wait in the cache
 * until flushCache, and each test restarts the server with the key and capacity it needs.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

public class DeliveryTest extends HeliosTestBase {
    private Helios helios;

    @Before
    public void setUp() throws Exception {
        // Threshold 3 keeps events in the cache until a flush.
        helios = startHelios(new int[] { 3 });
    }

    @Test
    public void eventsWithAShardIdLeaveTheCacheAndRefusedOnesAreRetried() throws Exception {
        // With capacity 1, only the first of the two events flushed together is accepted. So a
        // leaves the cache and b waits for the next flush.
        startServer(API_KEY, 1);
        helios.uiView("a").record();
        helios.uiView("b").record();
        helios.flushCache();

        assertEquals(Arrays.asList("a"), instances(awaitEvents(1)));
        await("b alone in the cache", () -> Collections.singletonList("b").equals(cachedInstances()));
        helios.flushCache();
        assertEquals(Arrays.asList("a", "b"), instances(awaitEvents(2)));
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
    }

    @Test
    public void eventsAreDroppedAfterTheSixthConnectedFailure() throws Exception {
        startServer(API_KEY, 0);
        helios.uiView("refused").record();

        // The retry counter starts at -1 and each refused flush raises it by one, giving 0 to 4
        // here while the event stays cached. The sixth refusal drops the event.
        for (int retries = 0; retries < 5; retries++) {
            helios.flushCache();
            awaitUserData("iFailedEventRetries", retries);
            assertEquals(Arrays.asList("refused"), cachedInstances());
        }
        helios.flushCache();

        awaitUserData("iRecordsDropped", 1);
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
    }

    @Test
    public void eventsStayCachedWhileTheApiRefusesTheKeyOrCannotBeReached() throws Exception {
        // The server expects a different key, so each request fails as an HTTP warning rather than
        // as a refused event.
        startServer("another-key", -1);
        helios.uiView("offline").record();
        helios.flushCache();
        awaitUserData("iWarningHttpFailed", 1);

        stopServer();
        // Binding port 0 and closing the socket gives a port with nothing listening, so the next
        // flush cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("apigateway.endpoint", "http://127.0.0.1:" + socket.getLocalPort());
        }
        helios.flushCache();
        awaitUserData("iWarningHttpFailed", 2);

        assertEquals(Arrays.asList("offline"), cachedInstances());
        // Failures without a connection never count towards the discard.
        assertEquals(-1, readJson(USER_DATA_FILE).get("iFailedEventRetries").getAsInt());
        startServer(API_KEY, -1);
        helios.flushCache();
        assertEquals(Arrays.asList("offline"), instances(awaitEvents(1)));
    }
}
