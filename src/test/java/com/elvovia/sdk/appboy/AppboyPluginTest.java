package com.elvovia.sdk.appboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;
import android.view.View;

import com.braze.Braze;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.models.inappmessage.InAppMessageSlideup;
import com.braze.models.inappmessage.MessageButton;
import com.braze.support.BrazeLogger;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.vallaro.app.Host;
import com.vallaro.app.MainActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppboyPluginTest {
    // Braze's endpoint in assets/capacitor.config.json
    private HttpServer braze;
    /**
     * Posted bodies in arrival order. The handler thread writes them and the test thread reads
     * them, both under this list's lock.
     */
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * Kept so that tests can pause and stop the activity and drive Braze's session and in-app
     * manager.
     */
    private ActivityController<MainActivity> app;
    private BridgeActivity activity;

    @Before
    public void start() throws Exception {
        // The port must match the endpoint in the config, which loadConfiguresBrazeFromTheConfig
        // checks. A backlog of 0 leaves it to the system default.
        braze = HttpServer.create(new InetSocketAddress("127.0.0.1", 8085), 0);
        braze.createContext("/api/v3/data", exchange -> {
            try {
                // A body that is not valid UTF-8 JSON throws here, and the catch answers 500
                // without recording it.
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                synchronized (sent) {
                    sent.add(body);
                }
                // A length of 2 matches the two bytes of the {} reply written next.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
            } catch (Exception e) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(500, -1);
            }
            // Closed on both paths, so Braze never waits on an open exchange.
            exchange.close();
        });
        // Started before the activity, so Braze's first post at startup has somewhere to go.
        braze.start();
        app = Host.start(MainActivity.class);
        activity = app.get();
        await(() -> !sent.isEmpty()); // the session's start, so that later sends come after it
    }

    @After
    public void stop() {
        // Wipes Braze's local data, so a user, device id or queued data does not carry into the
        // next test.
        Braze.wipeData(activity);
        // Zero means stop at once without waiting for exchanges in progress.
        braze.stop(0);
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, "Appboy", method, options);
        // The answer text is the assertion message, so a failed call shows the plugin's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer;
    }

    /** The user attributes that Braze sent, merged. */
    private JSONObject attributes() throws Exception {
        // A key sent in more than one body ends with its last value. A nested object such as
        // custom is replaced whole, not merged.
        JSONObject merged = new JSONObject();
        synchronized (sent) {
            for (JSONObject body : sent) {
                JSONArray attributes = body.optJSONArray("attributes");
                // The null test in the loop condition skips bodies that carry no attributes.
                for (int i = 0; attributes != null && i < attributes.length(); i++) {
                    JSONObject one = attributes.getJSONObject(i);
                    for (String key : iterable(one.keys())) {
                        merged.put(key, one.get(key));
                    }
                }
            }
        }
        return merged;
    }

    /** The data of each event of that name that Braze sent. */
    private List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (sent) {
            for (JSONObject body : sent) {
                JSONArray events = body.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    // getString fails the test if an event has no name. Matching events are kept
                    // in the order they were sent.
                    if (name.equals(events.getJSONObject(i).getString("name"))) {
                        found.add(events.getJSONObject(i).getJSONObject("data"));
                    }
                }
            }
        }
        return found;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        // Hands out the same iterator each time, so the result can be looped over only once.
        return () -> iterator;
    }

    /**
     * Like a boolean supplier but allowed to throw, so checks can call the JSON getters directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** Flushes through the plugin and waits until Braze's endpoint got what the check looks for. */
    private void flushUntil(Check check) throws Exception {
        call("requestImmediateDataFlush", "{}");
        await(check);
    }

    private void await(Check check) throws Exception {
        // Up to 1000 tries 10 ms apart, about ten seconds before giving up.
        for (int i = 0; i < 1000 && !check.holds(); i++) {
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails with every body received in the
        // message.
        assertTrue("not seen in Braze: " + sent, check.holds());
    }

    @Test
    public void loadConfiguresBrazeFromTheConfig() throws Exception {
        BrazeConfigurationProvider config = new BrazeConfigurationProvider(activity);
        // The config's endpoint is this test's server.
        assertEquals("http://127.0.0.1:8085", config.getCustomEndpoint());
        assertEquals(30, config.getSessionTimeoutSeconds());
        assertEquals(16711680, config.getDefaultNotificationAccentColor());
        assertEquals("000000000000", config.getFirebaseCloudMessagingSenderIdKey());
        // The small notification icon name resolves to a real resource.
        assertNotEquals(0, config.getSmallNotificationIconResourceId());
        // The plugin installed the Glide loader as Braze's image loader.
        assertTrue(Braze.getInstance(activity).getImageLoader() instanceof GlideBrazeImageLoader);
        flushUntil(() -> !sent.isEmpty());
        // The first body carries the API key given in the config.
        assertEquals("YOUR-BRAZE-API-KEY", sent.get(0).getString("api_key"));
    }

    @Test
    public void sessionAndInAppManagerFollowTheActivity() throws Exception {
        // While the activity is resumed, the in-app manager is registered to it.
        assertSame(activity, BrazeInAppMessageManager.getInstance().getActivity());
        // Waits for the event named ss in a flushed body.
        flushUntil(() -> !events("ss").isEmpty());
        // Pausing unregisters the activity from the in-app manager.
        app.pause();
        assertNull(BrazeInAppMessageManager.getInstance().getActivity());
        // Braze sends the session's end only once its timeout (30 s) has passed; its log tells at once.
        BrazeLogger.setLogLevel(Log.VERBOSE);
        app.stop();
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Closed session with activity: MainActivity")));
    }

    @Test
    public void inAppMessageEventsReachTheListeners() throws Exception {
        // Same order as fire below; index 4 is the button click, the only event with a button.
        String[] names = { "afterInAppMessageViewClosed", "afterInAppMessageViewOpened", "beforeInAppMessageViewClosed",
            "beforeInAppMessageViewOpened", "onInAppMessageButtonClicked", "onInAppMessageClicked", "onInAppMessageDismissed" };
        for (String name : names) {
            // Registers a listener per event. The name is also passed as the key that Host.answer
            // reads below.
            Host.post(activity, name, "Appboy", "addListener", "{\"eventName\": \"" + name + "\"}");
        }
        call("getDeviceId", "{}"); // answered after the listeners are added
        InAppMessageSlideup message = new InAppMessageSlideup();
        message.setMessage("Half price today");
        MessageButton button = new MessageButton();
        button.setText("Order");
        View view = new View(activity);
        // The manager listener the plugin set. Calling it directly stands in for Braze showing a
        // message.
        IInAppMessageManagerListener listener = BrazeInAppMessageManager.getInstance().getInAppMessageManagerListener();
        // Each entry calls the listener method named at the same index in names.
        Runnable[] fire = { () -> listener.afterInAppMessageViewClosed(message), () -> listener.afterInAppMessageViewOpened(view, message),
            () -> listener.beforeInAppMessageViewClosed(view, message), () -> listener.beforeInAppMessageViewOpened(view, message),
            () -> listener.onInAppMessageButtonClicked(message, button), () -> listener.onInAppMessageClicked(message),
            () -> listener.onInAppMessageDismissed(message) };
        for (int i = 0; i < names.length; i++) {
            fire[i].run();
            JSONObject data = Host.answer(activity, names[i]).getJSONObject("data");
            assertEquals("Half price today", data.getJSONObject("inAppMessage").getString("message"));
            // Only the button click (i == 4) should carry a button. Every other event should have
            // no button key, so both sides compare as null.
            assertEquals(i == 4 ? "Order" : null, data.has("button") ? data.getJSONObject("button").getString("text") : null);
        }
    }
    @Test
    public void pushTokensAndMessagesReachBraze() throws Exception {
        Braze braze = Braze.getInstance(activity);
        // The static token hook, as a Firebase token refresh would call it, reaches Braze without
        // a plugin call.
        AppboyPlugin.onNewToken("token-1");
        await(() -> "token-1".equals(braze.getRegisteredPushToken()));
        // An empty token is ignored, so token-1 stays registered.
        call("setRegisteredPushToken", "{\"token\": \"\"}");
        assertEquals("token-1", braze.getRegisteredPushToken());
        call("setRegisteredPushToken", "{\"token\": \"token-2\"}");
        await(() -> "token-2".equals(braze.getRegisteredPushToken()));

        // A message with the _ab data key is handled by Braze and returns true.
        assertTrue(AppboyPlugin.sendAppboyRemoteMessage(new RemoteMessage.Builder("app@fcm")
            .addData("_ab", "true").addData("t", "Pizza").addData("a", "Half price today").build()));
        // Without that key the message is not Braze's and the method returns false.
        assertFalse(AppboyPlugin.sendAppboyRemoteMessage(new RemoteMessage.Builder("app@fcm").addData("a", "Other").build()));
        // Only checks that the call succeeds.
        call("registerForRemoteNotifications", "{}");
    }

    @Test
    public void notificationPermissionAnswersReceive() throws Exception {
        // Before the notification permission is granted, receive reads as prompt.
        assertEquals("prompt", call("checkPermissions", "{}").getJSONObject("data").getString("receive"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, requesting it answers granted.
        assertEquals("granted", call("requestPermissions", "{}").getJSONObject("data").getString("receive"));
    }

    @Test
    public void userAndDevice() throws Exception {
        call("changeUser", "{\"userId\": \"u-1\"}");
        // An empty userId is ignored and the user stays u-1.
        call("changeUser", "{\"userId\": \"\"}");
        assertEquals("u-1", Braze.getInstance(activity).getCurrentUser().getUserId());
        String deviceId = call("getDeviceId", "{}").getJSONObject("data").getString("deviceId");
        assertEquals(Braze.getInstance(activity).getDeviceId(), deviceId);

        call("addAlias", "{\"aliasName\": \"a-1\", \"aliasLabel\": \"loyalty\"}");
        // uae is the event the alias call produces; its data holds the label under l.
        flushUntil(() -> !events("uae").isEmpty());
        assertEquals("loyalty", events("uae").get(0).getString("l"));

        call("disableSdk", "{}");
        // disableSdk and enableSdk switch Braze's static disabled flag both ways.
        assertTrue(Braze.isDisabled());
        call("enableSdk", "{}");
        assertFalse(Braze.isDisabled());
        call("wipeData", "{}");
        // After wipeData Braze answers with a different device id.
        assertNotEquals(deviceId, call("getDeviceId", "{}").getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void customEventsAndPurchases() throws Exception {
        call("logCustomEvent", "{\"eventName\": \"order\", \"properties\": {\"size\": 2}}");
        call("logPurchase", "{\"productId\": \"pizza\", \"price\": \"19.99\", \"quantity\": 2, \"currency\": \"USD\", "
            + "\"properties\": {\"crust\": \"thin\"}}");
        // A price that is not a number is logged as a purchase of 0, and with no currency it falls
        // back to HKD, as the asserts below show.
        call("logPurchase", "{\"productId\": \"free\", \"price\": \"abc\", \"quantity\": 1}");
        // The two purchases may arrive in either order, so the next lines pick each by pid.
        flushUntil(() -> events("p").size() == 2 && !events("ce").isEmpty());
        JSONObject event = events("ce").get(0);
        assertEquals("order", event.getString("n"));
        assertEquals(2, event.getJSONObject("p").getInt("size"));
        JSONObject purchase = events("p").get(0).getString("pid").equals("pizza") ? events("p").get(0) : events("p").get(1);
        // The price text 19.99 is sent as the number 19.99.
        assertEquals(19.99, purchase.getDouble("p"), 0);
        assertEquals(2, purchase.getInt("q"));
        assertEquals("USD", purchase.getString("c"));
        assertEquals("thin", purchase.getJSONObject("pr").getString("crust"));
        JSONObject unpriced = purchase == events("p").get(0) ? events("p").get(1) : events("p").get(0);
        assertEquals(0, unpriced.getDouble("p"), 0);
        assertEquals("HKD", unpriced.getString("c"));
    }

    @Test
    public void memberProfile() throws Exception {
        // Every member field at once. The date of birth is an object of year, month and day.
        call("setAppboyMember", "{\"firstName\": \"Ann\", \"lastName\": \"Lee\", \"email\": \"ann@example.com\", "
            + "\"gender\": \"F\", \"dateOfBirth\": {\"year\": 1990, \"month\": 5, \"day\": 17}, \"country\": \"HK\", "
            + "\"homeCity\": \"Kowloon\", \"phoneNumber\": \"+85212345678\"}");
        // Waits on phone so the flush has carried the whole member.
        flushUntil(() -> attributes().has("phone"));
        JSONObject sent = attributes();
        assertEquals("Ann", sent.getString("first_name"));
        assertEquals("Lee", sent.getString("last_name"));
        assertEquals("ann@example.com", sent.getString("email"));
        // The gender letter F is sent lower case.
        assertEquals("f", sent.getString("gender"));
        // Year, month and day are sent as one padded date text.
        assertEquals("1990-05-17", sent.getString("dob"));
        assertEquals("HK", sent.getString("country"));
        assertEquals("Kowloon", sent.getString("home_city"));
    }

    @Test
    public void singleSetters() throws Exception {
        call("setFirstName", "{\"firstName\": \"Bo\"}");
        call("setLastName", "{\"lastName\": \"Chan\"}");
        call("setEmail", "{\"email\": \"bo@example.com\"}");
        // o is accepted as a gender and sent as is.
        call("setGender", "{\"gender\": \"o\"}");
        call("setDateOfBirth", "{\"year\": 2000, \"month\": 12, \"day\": 31}");
        call("setCountry", "{\"country\": \"MO\"}");
        call("setHomeCity", "{\"homeCity\": \"Taipa\"}");
        call("setPhoneNumber", "{\"phoneNumber\": \"+85361234567\"}");
        call("setLanguage", "{\"language\": \"zh\"}");
        flushUntil(() -> attributes().has("language") && attributes().has("phone"));
        JSONObject sent = attributes();
        // Joined into one string so that a single assertion checks all eight fields.
        assertEquals("Bo Chan bo@example.com o 2000-12-31 MO Taipa +85361234567", String.join(" ", sent.getString("first_name"),
            sent.getString("last_name"), sent.getString("email"), sent.getString("gender"), sent.getString("dob"),
            sent.getString("country"), sent.getString("home_city"), sent.getString("phone")));
    }

    @Test
    public void unknownGenderAndDatesOutOfBounds() throws Exception {
        // A gender letter the plugin does not know is sent as u.
        call("setGender", "{\"gender\": \"x\"}");
        // Month 13 and day 32 are out of range, so neither call sends a date of birth.
        call("setDateOfBirth", "{\"year\": 2000, \"month\": 13, \"day\": 1}");
        call("setDateOfBirth", "{\"year\": 2000, \"month\": 1, \"day\": 32}");
        // An empty first name is not sent and month 0 gives no date. The country is sent, which
        // gives the flush below something to wait on.
        call("setAppboyMember", "{\"firstName\": \"\", \"dateOfBirth\": {\"year\": 2000, \"month\": 0, \"day\": 1}, "
            + "\"country\": \"HK\"}");
        flushUntil(() -> attributes().has("country"));
        assertEquals("u", attributes().getString("gender"));
        assertFalse(attributes().has("dob"));
        // The empty first name was skipped, not sent as an empty value.
        assertFalse(attributes().has("first_name"));
    }

    @Test
    public void subscriptions() throws Exception {
        call("setPushNotificationSubscriptionType", "{\"subscriptionState\": \"unsubscribed\"}");
        call("setEmailNotificationSubscriptionType", "{\"subscriptionState\": \"optedIn\"}");
        // The capitalised state does not replace the earlier one: email_subscribe is still
        // opted_in below.
        call("setEmailNotificationSubscriptionType", "{\"subscriptionState\": \"Subscribed\"}");
        call("addToSubscriptionGroup", "{\"groupId\": \"g-1\"}");
        call("removeFromSubscriptionGroup", "{\"groupId\": \"g-2\"}");
        // sgu is the event each group change produces, one per group call.
        flushUntil(() -> attributes().has("email_subscribe") && events("sgu").size() == 2);
        assertEquals("unsubscribed", attributes().getString("push_subscribe"));
        // optedIn is sent as opted_in.
        assertEquals("opted_in", attributes().getString("email_subscribe"));
        for (JSONObject group : events("sgu")) {
            // g-1 was added and g-2 removed, so each maps to its own status.
            assertEquals(group.getString("group_id").equals("g-1") ? "subscribed" : "unsubscribed", group.getString("status"));
        }
    }

    @Test
    public void attributionAndCustomAttributes() throws Exception {
        // Attribution fields are renamed when sent: network to source, adGroup to adgroup and
        // creative to ad.
        call("setUserAttributionData", "{\"network\": \"ads\", \"campaign\": \"summer\", \"adGroup\": \"g\", \"creative\": \"c\"}");
        call("setBoolCustomUserAttribute", "{\"key\": \"vip\", \"value\": true}");
        call("setStringCustomUserAttribute", "{\"key\": \"store\", \"value\": \"Mong Kok\"}");
        call("setDoubleCustomUserAttribute", "{\"key\": \"spent\", \"value\": 12.5}");
        // A seconds value with a fraction. The expected text below shows the fraction is dropped.
        call("setDateCustomUserAttribute", "{\"key\": \"joined\", \"value\": 1700000000.9}");
        call("setIntCustomUserAttribute", "{\"key\": \"visits\", \"value\": 7}");
        // Unsetting sends the key with a null value.
        call("unsetCustomUserAttribute", "{\"key\": \"old\"}");
        // The array calls send set, add and rem events instead of plain attributes.
        call("setCustomUserAttributeArray", "{\"key\": \"toppings\", \"value\": [\"ham\", \"corn\"]}");
        call("addToCustomAttributeArray", "{\"key\": \"toppings\", \"value\": \"egg\"}");
        call("removeFromCustomAttributeArray", "{\"key\": \"toppings\", \"value\": \"ham\"}");
        // With no value given, the increment is 1.
        call("incrementCustomUserAttribute", "{\"key\": \"orders\"}");
        // Waits on the last attribute and both kinds of events, since they can arrive in separate
        // bodies.
        flushUntil(() -> attributes().has("custom") && attributes().getJSONObject("custom").has("visits")
            && attributes().has("ab_install_attribution") && !events("inc").isEmpty() && !events("rem").isEmpty());
        JSONObject attribution = attributes().getJSONObject("ab_install_attribution");
        assertEquals("ads summer g c", String.join(" ", attribution.getString("source"), attribution.getString("campaign"),
            attribution.getString("adgroup"), attribution.getString("ad")));
        JSONObject custom = attributes().getJSONObject("custom");
        assertTrue(custom.getBoolean("vip"));
        assertEquals("Mong Kok", custom.getString("store"));
        assertEquals(12.5, custom.getDouble("spent"), 0);
        assertEquals("2023-11-14 22:13:20", custom.getString("joined"));
        assertEquals(7, custom.getInt("visits"));
        // The unset key arrives as JSON null.
        assertTrue(custom.isNull("old"));
        assertEquals("[\"ham\",\"corn\"]", events("set").get(0).getJSONArray("value").toString());
        assertEquals("egg", events("add").get(0).getString("value"));
        assertEquals("ham", events("rem").get(0).getString("value"));
        assertEquals(1, events("inc").get(0).getInt("value"));
    }
}
