package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A cache thread that takes longer than initialize()'s first wait to start; it needs a JVM of its own.
 */
public class SlowCacheStartTest extends HeliosTestBase {
    @Test
    public void heliosStartsWhenTheCacheThreadIsSlowToStart() throws Exception {
        // A slow log handler holds the cache thread at its first log line for longer than 5 x 10 ms.
        Handler slowLog = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Event Cache Polling thread started")) {
                    try {
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(EventCache.class.getName());
        logger.addHandler(slowLog);
        startServer(API_KEY, -1);

        try {
            new Helios(APP_ID, API_KEY, context).newEvent("start", "slow").record();
        } finally {
            logger.removeHandler(slowLog);
        }

        assertEquals("slow", awaitEvents(1).get(0).get("instance").getAsString());
    }
}
