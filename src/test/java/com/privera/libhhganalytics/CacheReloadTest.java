/*
 * Seeds the cache file with a one-event ledger and the user data file with cut-off JSON. A new
 * Helios must send the cached event on flush, empty the cache, and write user data that parses.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A start that finds events left in the cache by an earlier run; it needs a JVM of its own.
 */
public class CacheReloadTest extends HeliosTestBase {
    @Test
    public void eventsCachedByAnEarlierRunAreReloadedAndSentDespiteBadUserData() throws Exception {
        writeFile(CACHE_FILE, "{\"events\":[{\"event\":{\"version\":\"2.0.0\",\"time\":1765843200000,\"appId\":\"test-app\","
                + "\"userId\":\"u\",\"sessionId\":\"s\",\"eventId\":\"e-1\",\"name\":\"_Session\",\"instance\":\"_gameLaunch\","
                + "\"attributions\":[],\"params\":{}},\"partitionKey\":\"k\"}]}");
        // Cut off inside an array, so this user data cannot be parsed, yet the cached event must
        // still be sent.
        writeFile(USER_DATA_FILE, "{\"iPendingEventsTotal\": [");
        startServer(API_KEY, -1);

        new Helios(APP_ID, API_KEY, context).flushCache();

        assertEquals("e-1", awaitEvents(1).get(0).get("eventId").getAsString());
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
        // The key is present after the run, which shows the user data file was rewritten as valid
        // JSON.
        assertTrue(readJson(USER_DATA_FILE).has("iFailedEventRetries"));
    }
}
