/*
 * Robolectric tests of the FacebookAnalytics bridge plugin that read back what the Facebook SDK
 * itself created. With debug and APP_EVENTS logging turned on before MainActivity starts, the SDK
 * logs each app event under the FacebookSDK.AppEvents tag, and event parses the last such line for
 * a name back into JSON. The logging tests call initSdk first, since every log method fails before
 * it. They then check which params are kept, how value and currency are filled in or refused, and
 * the error messages. The last test checks how convertJsonToBundle maps JSON values into a Bundle.
 */
package com.elvovia.sdk.facebook.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.getcapacitor.BridgeActivity;
import com.vallaro.app.Host;
import com.vallaro.app.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsPluginTest {
    /**
     * The text before the event JSON in the SDK's log line.
     */
    private static final String CREATED = "Created app event '";
    private BridgeActivity activity;

    @Before
    public void start() throws Exception {
        // The SDK's own debug log of each app event it creates
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Started only after logging is on, so events the plugin logs are captured.
        activity = Host.start(MainActivity.class).get();
    }

    private JSONObject call(String method, String options) throws Exception {
        return Host.call(activity, "FacebookAnalytics", method, options);
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        // Fails the test unless the call failed, then returns the plugin's message.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void logged(String method, String options) throws Exception {
        assertTrue(call(method, options).getBoolean("success"));
    }

    /** The last app event of that name that the SDK created. */
    private static JSONObject event(String name) throws Exception {
        JSONObject found = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (log.msg.startsWith(CREATED)) {
                // Cuts off the prefix and the last character, the quote that closes the one at the
                // end of CREATED. Created app event '{…}' becomes {…}.
                JSONObject event = new JSONObject(log.msg.substring(CREATED.length(), log.msg.length() - 1));
                if (name.equals(event.getString("_eventName"))) {
                    // Later matches overwrite earlier ones, so the newest event of that name wins.
                    found = event;
                }
            }
        }
        assertTrue("no app event " + name, found != null);
        return found;
    }

    @Test
    public void logMethodsWaitForInitSdk() throws Exception {
        for (String method : new String[] { "logEvent", "logPurchase", "logAddPaymentInfo", "logAddToCart",
            "logCompleteRegistration", "logInitiatedCheckout" }) {
            // Every log method gives the same refusal before initSdk. The method name is the
            // assertion message.
            assertEquals(method, "Please call initSdk first", error(method, "{\"eventName\": \"e\", \"amount\": 1}"));
        }
        logged("initSdk", "{}");
        // initSdk leaves the SDK fully initialized.
        assertTrue(FacebookSdk.isFullyInitialized());
        logged("setAdvertiserTrackingEnabled", "{\"enabled\": false}");
        logged("logEvent", "{\"eventName\": \"e\"}");
    }

    @Test
    public void logEventKeepsTheAllowedParams() throws Exception {
        logged("initSdk", "{}");
        // valueToSum 3.5 with a mix of params, some of which the plugin keeps and some it drops.
        logged("logEvent", "{\"eventName\": \"add_to_cart\", \"valueToSum\": 3.5, \"params\": {\"currency\": \"HKD\", "
            + "\"num_items\": 2, \"user_email\": \"a@b.c\", \"items\": [{\"item_id\": \"p-1\", \"price\": 9, \"note\": \"x\"}]}}");
        JSONObject event = event("add_to_cart");
        assertEquals(3.5, event.getDouble("_valueToSum"), 0);
        assertEquals("HKD", event.getString("currency"));
        assertEquals(2, event.getInt("num_items"));
        // user_email is dropped from the params.
        assertFalse(event.has("user_email"));
        // Each item keeps only item_id and price, so note is dropped, and the items are sent as a
        // JSON string.
        assertEquals("[{\"item_id\":\"p-1\",\"price\":9}]", event.getString("items"));
    }

    @Test
    public void logEventPurchasesAndPlainEvents() throws Exception {
        logged("initSdk", "{}");
        logged("logEvent", "{\"eventName\": \"purchase\", \"params\": {\"value\": 25, \"currency\": \"USD\"}}");
        // purchase is sent under the SDK's purchase name. Its params value becomes _valueToSum and
        // its currency becomes fb_currency.
        JSONObject purchase = event("fb_mobile_purchase");
        assertEquals(25, purchase.getDouble("_valueToSum"), 0);
        assertEquals("USD", purchase.getString("fb_currency"));
        // An explicit valueToSum of 7 beats the params value of 25.
        logged("logEvent", "{\"eventName\": \"purchase\", \"valueToSum\": 7, \"params\": {\"value\": 25}}");
        purchase = event("fb_mobile_purchase");
        assertEquals(7, purchase.getDouble("_valueToSum"), 0);
        // With no currency given the purchase falls back to HKD.
        assertEquals("HKD", purchase.getString("fb_currency"));

        logged("logEvent", "{\"eventName\": \"view_menu\", \"params\": {\"content_type\": \"pizza\"}}");
        assertEquals("pizza", event("view_menu").getString("content_type"));
        // A plain event keeps its params and gets no _valueToSum.
        assertFalse(event("view_menu").has("_valueToSum"));
        assertEquals("Missing eventName argument", error("logEvent", "{\"eventName\": \"\"}"));
        // XX is not taken as a currency, so the call is refused.
        assertEquals("Must provide a valid currency",
            error("logEvent", "{\"eventName\": \"purchase\", \"params\": {\"currency\": \"XX\"}}"));
    }

    @Test
    public void standardEvents() throws Exception {
        logged("initSdk", "{}");
        // amount becomes _valueToSum, currency becomes fb_currency, and other params pass through.
        logged("logPurchase", "{\"amount\": 10, \"currency\": \"HKD\", \"params\": {\"order_id\": \"o-1\"}}");
        JSONObject purchase = event("fb_mobile_purchase");
        assertEquals(10, purchase.getDouble("_valueToSum"), 0);
        assertEquals("HKD", purchase.getString("fb_currency"));
        assertEquals("o-1", purchase.getString("order_id"));
        logged("logPurchase", "{\"amount\": 12, \"currency\": \"USD\"}");
        assertEquals("USD", event("fb_mobile_purchase").getString("fb_currency"));
        assertEquals("Must provide an amount", error("logPurchase", "{\"currency\": \"HKD\"}"));
        // Unlike logEvent, logPurchase has no currency fallback, so a missing currency is refused
        // like an invalid one.
        assertEquals("Must provide a valid currency", error("logPurchase", "{\"amount\": 12}"));
        assertEquals("Must provide a valid currency", error("logPurchase", "{\"amount\": 12, \"currency\": \"XX\"}"));

        logged("logAddPaymentInfo", "{\"success\": 1}");
        // success is sent as fb_success.
        assertEquals(1, event("fb_mobile_add_payment_info").getInt("fb_success"));
        assertEquals("Must provide success", error("logAddPaymentInfo", "{}"));
        logged("logAddToCart", "{\"amount\": 5, \"currency\": \"HKD\"}");
        assertEquals(5, event("fb_mobile_add_to_cart").getDouble("_valueToSum"), 0);
        assertEquals("HKD", event("fb_mobile_add_to_cart").getString("fb_currency"));
        // Registration needs no amount or currency.
        logged("logCompleteRegistration", "{\"params\": {\"registration_method\": \"email\"}}");
        assertEquals("email", event("fb_mobile_complete_registration").getString("registration_method"));
        // Checkout needs an amount but takes no currency here.
        logged("logInitiatedCheckout", "{\"amount\": 30, \"params\": {\"num_items\": 2}}");
        assertEquals(30, event("fb_mobile_initiated_checkout").getDouble("_valueToSum"), 0);
        assertEquals(2, event("fb_mobile_initiated_checkout").getInt("num_items"));
        assertEquals("Must provide an amount", error("logInitiatedCheckout", "{}"));
    }

    @Test
    public void jsonBecomesABundle() throws Exception {
        // One key for each kind of value the converter handles or drops.
        Bundle bundle = FacebookAnalyticsPlugin.convertJsonToBundle(new JSONObject("{\"name\": \"n\", \"on\": true, "
            + "\"count\": 2, \"big\": 12345678901, \"value\": 1.5, \"gone\": null, \"nested\": {\"a\": \"b\"}, "
            + "\"ids\": [\"x\", 1], \"prices\": [1, 2.5], \"items\": [{\"item_id\": \"i\"}], \"flags\": [true], "
            + "\"empty\": [], \"broken\": [1, \"x\"]}"));
        assertEquals("n", bundle.getString("name"));
        assertTrue(bundle.getBoolean("on"));
        assertEquals(2, bundle.getInt("count"));
        // 2 fits an int, but 12345678901 does not, so it is kept as a long.
        assertEquals(12345678901L, bundle.getLong("big"));
        assertEquals(1.5, bundle.getDouble("value"), 0);
        assertEquals("b", bundle.getBundle("nested").getString("a"));
        // ids turns its number into a string. broken has the same mix in the other order and is
        // dropped.
        assertArrayEquals(new String[] { "x", "1" }, bundle.getStringArray("ids"));
        // An all-number array becomes a float array: 1 and 2.5 become 1f and 2.5f.
        assertArrayEquals(new float[] { 1f, 2.5f }, bundle.getFloatArray("prices"), 0);
        // An array of objects is kept as its JSON text.
        assertEquals("[{\"item_id\":\"i\"}]", bundle.getString("items"));
        // A null value, a boolean array, an empty array and broken produce no entry.
        for (String dropped : new String[] { "gone", "flags", "empty", "broken" }) {
            assertNull(dropped, bundle.get(dropped));
        }
    }
}
