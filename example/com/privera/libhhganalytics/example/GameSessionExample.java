/*
 * Plays one scripted game session against a local HeliosApiServer and prints every event the
 * server received. The server starts first, and its endpoint goes into the property the library
 * reads. Robolectric then builds the plugin activity to get an application context, and a Helios
 * built on it records the session. flushCache pushes out cached events before gameClose and
 * shutdown, and only then is the server read and stopped.
 */
package com.privera.libhhganalytics.example;

import android.content.Context;

import com.android.hotheadgames.unity2ballisticplugin.Unity2BallisticActivity;
import com.google.gson.JsonObject;
import com.privera.helios.server.HeliosApiServer;
import com.privera.libhhganalytics.Helios;
import com.privera.libhhganalytics.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One game session as a game plays it, under Robolectric: Android launches the plugin activity,
 * the game reports its session through Helios, and the Helios API server stand-in prints what it
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSessionExample {
    /**
     * Kept in a static field because java.util.logging holds loggers weakly, and a collected
     * logger would lose the level set below.
     */
    private static final Logger LIBRARY_LOGGER = Logger.getLogger("com.privera.libhhganalytics");
    private static final String APP_ID = "example-game";
    private static final String API_KEY = "example-key";

    @Test
    public void playOneSession() throws Exception {
        LIBRARY_LOGGER.setLevel(Level.WARNING);
        HeliosApiServer server = new HeliosApiServer(0, API_KEY);
        // The library reads its API address from this property.
        System.setProperty("apigateway.endpoint", server.getEndpoint());

        // Android launches the game's activity, which hands itself to the Ballistic bridge.
        Context context = Robolectric.buildActivity(Unity2BallisticActivity.class).setup().get().getApplicationContext();

        // The game's part.
        Helios helios = new Helios(APP_ID, API_KEY, context);
        // Only events recorded after this call carry the device block.
        helios.configureDevice("device-1", "Pixel 8", "15", "vendor-1", "ad-1", false);
        helios.newUser("player-42").addId(User.ID_SYSTEM_GOOGLE, "g-42").record();
        helios.gameLaunch();
        helios.tutorialComplete().record();
        helios.missionStart("forest").record();
        helios.userLevelUp(2, 1).record();
        helios.newEvent("boss_fight", "_dragon").addParameter("damage", 1200).addParameter("weapon", "bow")
              .addTransaction("spend", "arrows", -30, 70).addPurchase("gem_pack", 4.99, "USD").record();
        helios.missionEnd("forest").record();
        helios.flushCache();
        helios.gameClose(true);
        helios.shutdown();

        System.out.println("The Helios API received for " + APP_ID + ":");
        // Each item pairs an event with its partition key; only the event's fields are printed.
        for (JsonObject item : server.received(APP_ID)) {
            JsonObject event = item.getAsJsonObject("event");
            System.out.println("  " + event.get("name").getAsString() + " / " + event.get("instance").getAsString()
                    + "  user " + event.get("userId").getAsString() + "  params " + event.get("params"));
        }
        server.stop();
    }
}
