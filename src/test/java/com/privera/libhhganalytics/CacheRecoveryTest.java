/*
 * Plants a non-JSON cache file before Helios starts. Expects the constructor to delete it and a
 * later event to be sent alone.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

/**
 * A start that finds a damaged cache file; it needs a JVM of its own.
 */
public class CacheRecoveryTest extends HeliosTestBase {
    @Test
    public void badCacheFileIsDiscardedAndNewEventsAreSent() throws Exception {
        writeFile(CACHE_FILE, "not a ledger");
        startServer(API_KEY, -1);

        Helios helios = new Helios(APP_ID, API_KEY, context);
        // Checked right after construction, so the damaged file must be gone before the
        // constructor returns.
        assertFalse(file(CACHE_FILE).exists());
        helios.uiView("after").record();

        assertEquals(Arrays.asList("after"), instances(awaitEvents(1)));
    }
}
