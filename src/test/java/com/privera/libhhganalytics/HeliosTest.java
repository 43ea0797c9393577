/*
 * Runs event building and sending end to end with the default limits. Each test records through
 * Helios, then reads what the server received, the cache file or the user data counters. The
 * static helpers pull the params block and the custom number and string values out of a received
 * event. Some tests first lower the flush threshold or cache size to keep events cached. They then
 * check order, naming rules, parameter keys, flushCache and the debug clear.
 */
package com.privera.libhhganalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class HeliosTest extends HeliosTestBase {
    private Helios helios;

    @Before
    public void setUp() throws Exception {
        // The defaults: flush threshold 30, cache size 80, disk access on.
        helios = startHelios(new int[] { 30, -1, 80, -1, -1, 1 });
    }

    private static JsonObject params(JsonObject event) {
        return event.getAsJsonObject("params");
    }

    /**
     * getAsInt on a missing key throws, so absent keys are checked with assertNull on the map
     * instead.
     */
    private static int number(JsonObject event, String name) {
        return params(event).getAsJsonObject("customNumberParams").get(name).getAsInt();
    }

    private static String string(JsonObject event, String name) {
        return params(event).getAsJsonObject("customStringParams").get(name).getAsString();
    }

    @Test
    public void recordedEventReachesTheApiAndLeavesTheCache() throws Exception {
        // The user's start event goes out first, so the level event is the second item received.
        helios.newUser("player-1").record();
        helios.newEvent("level", "one").addParameter("stars", 3).record();

        List<JsonObject> items = awaitItems(2);
        JsonObject event = items.get(1).getAsJsonObject("event");
        assertEquals(APP_ID, event.get("appId").getAsString());
        assertEquals("level", event.get("name").getAsString());
        assertEquals("one", event.get("instance").getAsString());
        assertEquals("player-1", event.get("userId").getAsString());
        assertEquals(36, event.get("sessionId").getAsString().length());
        // The user event and the level event share one session id.
        assertEquals(items.get(0).getAsJsonObject("event").get("sessionId"), event.get("sessionId"));
        assertEquals(3, number(event, "stars"));
        // The expected key is the MD5 of the user id in ASCII. %032x on a positive BigInteger
        // keeps leading zeros, giving 32 lowercase hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("player-1".getBytes(StandardCharsets.US_ASCII));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), items.get(1).get("partitionKey").getAsString());
        // Sent events leave the cache, and the cache file goes once it is empty.
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
    }

    @Test
    public void configuredDeviceIsCarriedByLaterEvents() {
        // Recorded before configureDevice, so this event has no device block.
        helios.missionStart("m").record();
        helios.configureDevice("dev-1", "Pixel", "15", null, "ad-9", false);
        helios.missionEnd("m").record();

        List<JsonObject> events = awaitEvents(2);
        assertNull(params(events.get(0)).get("device"));
        JsonObject device = params(events.get(1)).getAsJsonObject("device");
        assertEquals("dev-1", device.get("id").getAsString());
        assertEquals("Pixel", device.get("model").getAsString());
        assertEquals("15", device.get("version").getAsString());
        // The null vendor id passed above arrives as an empty string.
        assertEquals("", device.get("vendorId").getAsString());
        assertEquals("ad-9", device.get("adId").getAsString());
    }

    @Test
    public void userChangesSendUserSessionEvents() {
        // With no earlier user, this sends only a _start for alice.
        helios.newUser("alice").record();
        // The same id again sends neither an end nor a start.
        helios.newUser("alice").record();
        // A different id ends alice's user session and starts bob's. The ids added before record
        // follow in an _update, and the unknown id system adds no field.
        helios.newUser("bob").addId(User.ID_SYSTEM_KOCHAVA, "k-1").addId(User.ID_SYSTEM_EMAIL, "bob@example.com")
              .addId("unknown", "x").record();

        assertEquals("bob", helios.getCurrentUser().getUserId());
        List<JsonObject> events = awaitEvents(4);
        assertEquals(Arrays.asList("_start", "_end", "_start", "_update"), instances(events));
        assertEquals("_UserSession", events.get(0).get("name").getAsString());
        assertEquals(Arrays.asList("alice", "alice", "bob", "bob"), Arrays.asList(events.get(0).get("userId").getAsString(),
                events.get(1).get("userId").getAsString(), events.get(2).get("userId").getAsString(),
                events.get(3).get("userId").getAsString()));
        JsonObject user = params(events.get(3)).getAsJsonObject("user");
        assertEquals("k-1", user.get("kochavaId").getAsString());
        assertEquals("bob@example.com", user.get("email").getAsString());
        assertNull(user.get("googleId"));
    }

    @Test
    public void gameLaunchFlushesFirstAndGameCloseSendsItsEvent() {
        // Threshold 3 keeps events in the cache until a flush.
        Helios.configureSystem(new int[] { 3 });
        helios.uiView("before-launch").record();
        awaitUserData("iPendingEventsTotal", 1);

        // gameLaunch sends the cached event ahead of its own _gameLaunch.
        helios.gameLaunch();
        assertEquals(Arrays.asList("before-launch"), instances(awaitEvents(1)));
        helios.gameClose(true);

        List<JsonObject> events = awaitEvents(3);
        assertEquals(Arrays.asList("before-launch", "_gameLaunch", "_gameClose"), instances(events));
        assertEquals("_Session", events.get(2).get("name").getAsString());
        // Launch and close share one session id.
        assertEquals(events.get(1).get("sessionId"), events.get(2).get("sessionId"));
    }

    @Test
    public void builtInEventsCarryTheirNamesAndParameters() {
        // An instance starting with an underscore gets _custom in front, so _boss becomes
        // _custom_boss, while a lone _ stays as it is.
        helios.missionStart("_boss").record();
        helios.missionEnd("_").record();
        helios.ftueStep("step-1").record();
        helios.tutorialComplete().record();
        helios.purchaseIap("gems", 199).record();
        helios.tapjoyReward("coins", 5).record();
        helios.supersonicReward("_coins", 6).record();
        helios.userLevelUp(4, 3).record();
        helios.userLevelUp(5).record();
        helios.campaignProgression("_north", 2).record();
        helios.uiView("shop").record();
        helios.uiClick("_buy", null).record();
        helios.advertisementReward("gold", "_video").record();
        helios.purchase(null).record();
        helios.progression("_reward", "chest", 1, 10, 2).record();
        helios.collectEarnings("daily").record();

        List<JsonObject> events = awaitEvents(16);
        // Expected name and instance for each recorded event, in order. Events with no instance,
        // or a null one, send an empty string. Both level-up calls use _Progression with instance
        // _user.
        String[][] expected = { { "_MissionStart", "_custom_boss" }, { "_MissionEnd", "_" }, { "_FtueStep", "step-1" },
                { "_TutorialComplete", "" }, { "_PurchaseIap", "gems" }, { "_TapjoyReward", "coins" },
                { "_SupersonicReward", "_custom_coins" }, { "_Progression", "_user" }, { "_Progression", "_user" },
                { "_Progression", "_campaign" }, { "_UiView", "shop" }, { "_UiClick", "_custom_buy" },
                { "_Advertisement", "gold" }, { "_Purchase", "" }, { "_Progression", "_custom_reward" },
                { "_CollectEarnings", "daily" } };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], events.get(i).get("name").getAsString());
            assertEquals(expected[i][1], events.get(i).get("instance").getAsString());
        }
        assertEquals(199, number(events.get(4), "_revenue_amount"));
        assertEquals(5, number(events.get(5), "_revenue_amount"));
        assertEquals(6, number(events.get(6), "_revenue_amount"));
        assertEquals(4, number(events.get(7), "_new_level"));
        assertEquals(3, number(events.get(7), "_previous_level"));
        // userLevelUp with one argument leaves out _previous_level.
        assertNull(params(events.get(8)).getAsJsonObject("customNumberParams").get("_previous_level"));
        // The campaign name goes into a string parameter as given; the instance is _campaign.
        assertEquals("_north", string(events.get(9), "_progression_name"));
        assertEquals(2, number(events.get(9), "_new_level"));
        assertEquals("", string(events.get(11), "_button_name"));
        assertEquals("_video", string(events.get(12), "_ad_name"));
        // progression takes current, max and delta in that order: (1, 10, 2) gives _curr 1, _max
        // 10 and _delta 2.
        assertEquals("chest", string(events.get(14), "_target"));
        assertEquals(1, number(events.get(14), "_curr"));
        assertEquals(2, number(events.get(14), "_delta"));
        assertEquals(10, number(events.get(14), "_max"));
    }

    @Test
    public void customEventCarriesParametersTransactionsAndPurchases() {
        // A custom name with a leading underscore also gets _custom. Each score, premium or
        // regular change becomes a pair of change and balance number parameters.
        helios.newEvent("_boss", "_").addParameter("kills", 3).addParameter("zone", "north")
              .addTransaction("spend", "gold", -5, 10).addPurchase("gems", 0.99, "USD")
              .addPurchase("broken", Double.NaN, "USD").addPurchase("endless", Double.POSITIVE_INFINITY, "USD")
              .addScoreChange(10, 110).addPremiumCurrencyChange(-2, 8).addRegularCurrencyChange(50, 500).record();

        JsonObject event = awaitEvents(1).get(0);
        assertEquals("_custom_boss", event.get("name").getAsString());
        assertEquals("_", event.get("instance").getAsString());
        assertEquals(3, number(event, "kills"));
        assertEquals("north", string(event, "zone"));
        assertEquals(10, number(event, "score_change"));
        assertEquals(110, number(event, "score_balance"));
        assertEquals(-2, number(event, "premium_change"));
        assertEquals(8, number(event, "premium_balance"));
        assertEquals(50, number(event, "regular_change"));
        assertEquals(500, number(event, "regular_balance"));
        // Transactions keep their field order and signed delta in the JSON.
        assertEquals("[{\"type\":\"spend\",\"name\":\"gold\",\"delta\":-5,\"balance\":10}]",
                params(event).get("transactions").toString());
        // The revenue is sent as given; NaN and infinity drop their purchases.
        assertEquals("[{\"bundle\":\"gems\",\"revenue\":0.99,\"currency\":\"USD\"}]",
                params(event).get("purchases").toString());
    }

    @Test
    public void configuredThresholdAndCacheSizeHoldEventsUntilFlushCache() {
        // Flush threshold 3 and cache size 2.
        helios.configureObjects(new int[] { 3, -1, 2 });
        helios.uiView("a").record();
        helios.uiView("b").record();
        helios.uiView("c").record();
        awaitUserData("iRecordsDropped", 1);

        assertEquals(Arrays.asList("b", "c"), cachedInstances());
        // The threshold keeps all events cached, so nothing has reached the server yet.
        assertEquals(0, server.received(APP_ID).size());
        helios.flushCache();
        assertEquals(Arrays.asList("b", "c"), instances(awaitEvents(2)));
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
    }

    @Test
    public void withoutDiskAccessEventsAreSentAtOnceAndNoUserDataIsWritten() {
        // Index 5 at 0 turns disk access off, and the event then goes out at once despite
        // threshold 3.
        Helios.configureSystem(new int[] { 3, -1, -1, -1, -1, 0 });
        // The user data file is removed first, so its absence afterwards shows nothing was
        // written.
        file(USER_DATA_FILE).delete();

        helios.uiView("a").record();

        assertEquals(Arrays.asList("a"), instances(awaitEvents(1)));
        await("the cache file to be emptied", () -> !file(CACHE_FILE).exists());
        assertFalse(file(USER_DATA_FILE).exists());
    }

    @Test
    public void debugClearEmptiesTheCache() {
        Helios.configureSystem(new int[] { 3 });
        helios.uiView("cleared").record();
        awaitUserData("iPendingEventsTotal", 1);

        // Clears the cache and sets the pending count to 0. The cleared event is never sent; only
        // the one recorded after it arrives.
        Helios.__Debug_clearEventCache();
        assertFalse(file(CACHE_FILE).exists());
        assertEquals(0, readJson(USER_DATA_FILE).get("iPendingEventsTotal").getAsInt());
        helios.uiView("kept").record();
        helios.flushCache();

        assertEquals(Arrays.asList("kept"), instances(awaitEvents(1)));
    }
}
