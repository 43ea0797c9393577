/*
 * Covers the Android start path. The test application is the manifest's LibHhgAnalytics, a Helios
 * built without a context still sends and caches through it, and building the plugin activity
 * registers it with the Ballistic bridge.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.hotheadgames.ballisticsdk.PosixPlatformNative;
import com.android.hotheadgames.unity2ballisticplugin.Unity2BallisticActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AndroidStartTest extends HeliosTestBase {
    @Test
    public void heliosWithoutContextUsesTheManifestApplication() throws Exception {
        assertTrue(context instanceof LibHhgAnalytics);
        startServer(API_KEY, -1);

        // No context is passed here, yet the event must still arrive and the user data must land
        // in the application's files dir.
        new Helios(APP_ID, API_KEY).newEvent("start", "no-context").record();

        assertEquals("no-context", awaitEvents(1).get(0).get("instance").getAsString());
        // The cache keeps its files in the application's files dir.
        assertTrue(file(USER_DATA_FILE).exists());
    }

    @Test
    public void unityActivityHandsItselfToTheBallisticBridge() {
        // setup() takes the activity through its start lifecycle before the bridge is asked for
        // it.
        Unity2BallisticActivity activity = Robolectric.buildActivity(Unity2BallisticActivity.class).setup().get();

        assertSame(activity, PosixPlatformNative.getActivity());
    }
}
