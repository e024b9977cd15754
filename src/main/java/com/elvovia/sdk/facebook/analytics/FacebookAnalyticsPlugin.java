/*
 * Exposes app event logging to a Capacitor web layer. Each plugin method reads arguments from a
 * PluginCall, turns optional JSON params into an Android Bundle through convertJsonToBundle, and
 * hands them to a shared AppEventsLogger. initSdk must run first, since it creates that logger and
 * sets the isInited flag that every logging method checks before doing anything else. logEvent
 * alone passes params through sanitizeParams, which keeps only allowlisted keys, while the
 * fixed-name helpers such as logPurchase convert the caller's params unfiltered. Each call ends by
 * resolving, or by rejecting with a message when a required argument is missing or invalid.
 */
package com.elvovia.sdk.facebook.analytics;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "FacebookAnalytics")
public class FacebookAnalyticsPlugin extends Plugin {
    /**
     * Item-level keys that sanitizeParams keeps inside each element of an items array; any other
     * key in an item is dropped.
     */
    private static final Set<String> STANDARD_ITEM_KEYS = new HashSet<>(Arrays.asList(
            "item_id",
            "item_name",
            "item_brand",
            "item_category",
            "item_category2",
            "item_category3",
            "item_category4",
            "item_category5",
            "price",
            "quantity"
    ));

    /**
     * Top-level param keys that logEvent forwards; any other key is removed before conversion, so
     * {"value":5,"foo":1} becomes {"value":5}.
     */
    private static final Set<String> STANDARD_TOP_LEVEL_KEYS = new HashSet<>(Arrays.asList(
            "currency",
            "value",
            "items",
            "content_type",
            "content_ids",
            "content",
            "description",
            "level",
            "max_rating_value",
            "num_items",
            "payment_info_available",
            "registration_method",
            "search_string",
            "success",
            "order_id",
            "shipping",
            "tax",
            "coupon",
            "payment_type",
            "transaction_id",
            "name"
    ));


    /**
     * Set only by initSdk and never cleared; the logging methods reject while it is false, which
     * also keeps them from touching logger before it exists.
     */
    private boolean isInited = false;
    /**
     * Created in initSdk from the plugin's context and shared by every logging method.
     */
    private AppEventsLogger logger;

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    public void initSdk(PluginCall call) {
        // The SDK is initialized before the logger is built, and isInited is set only after both
        // steps.
        FacebookSdk.fullyInitialize();
        logger = AppEventsLogger.newLogger(getContext());
        isInited = true;
        call.resolve();
    }

    @PluginMethod
    public void setAdvertiserTrackingEnabled(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", true);
        call.resolve();
    }

    /**
     * Copies a JSON object into a Bundle key by key, choosing the typed put method from each
     * value's runtime type and recursing into nested objects. Null or empty input yields an empty
     * Bundle rather than null, so callers can pass the result on directly. A failure on one key is
     * printed and only that key is skipped, so the rest still convert.
     */
    public static Bundle convertJsonToBundle(JSONObject jsonObject) {
        Bundle result = new Bundle();

        if (jsonObject == null || jsonObject.length() == 0) {
            return result;
        }

        @SuppressWarnings("unchecked")
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = jsonObject.get(key);

                // A JSON null arrives as a marker object rather than Java null; it matches no
                // branch below, so that key is left out.
                if (value == null) {
                    /* no op */
                } else if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    result.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    result.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else if (value instanceof JSONObject) {
                    result.putBundle(key, convertJsonToBundle((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    int length = jsonArray.length();
                    // Only the first element picks the array's Bundle type; an empty array gives
                    // null here and stores nothing for the key.
                    Object elementType = 0 == length ? null : jsonArray.get(0);
                    if (elementType == null) {
                        /* no op */
                    } else if (elementType instanceof JSONObject) {
                        // Arrays of objects are kept as their JSON text, so [{"a":1}] is stored as
                        // a single string under the same key.
                        result.putString(key, jsonArray.toString());
                    } else if (elementType instanceof String) {
                        String[] stringArray = new String[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); ++j) {
                            stringArray[j] = jsonArray.getString(j);
                        }
                        result.putStringArray(key, stringArray);
                    } else if (elementType instanceof Boolean) {
                        /* no op */
                    } else if (elementType instanceof Integer || elementType instanceof Float
                            || elementType instanceof Double) {
                        // Integer, Float and Double arrays are all narrowed to float, e.g. [3,
                        // 2.5] becomes {3.0f, 2.5f}; a later element that is not a Number throws
                        // ClassCastException, and the catch drops the whole key.
                        float[] floatArray = new float[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); ++j) {
                            floatArray[j] = ((Number) jsonArray.get(j)).floatValue();
                        }
                        result.putFloatArray(key, floatArray);
                    } else if (elementType instanceof Long) {
                        /* no op */
                    }
                }
            } catch(Exception e) {
                // We've wrapped this inside a try/catch to guard against any parsing that might fail
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a new object holding only allowlisted top-level keys, with each element of items
     * reduced to allowlisted item keys; the input object is left unchanged and null input yields
     * an empty object.
     */
    private static JSONObject sanitizeParams(JSONObject params) {
        JSONObject sanitized = new JSONObject();
        if (params == null) return sanitized;

        Iterator<String> topKeys = params.keys();
        while (topKeys.hasNext()) {
            String key = topKeys.next();
            if (!STANDARD_TOP_LEVEL_KEYS.contains(key)) {
                continue;
            }
            try {
                Object value = params.get(key);

                // items is filtered only when it is an array; an items value of any other type is
                // copied unchanged by the else branch.
                if ("items".equals(key) && value instanceof JSONArray) {
                    JSONArray originalItems = (JSONArray) value;
                    JSONArray sanitizedItems = new JSONArray();

                    for (int i = 0; i < originalItems.length(); i++) {
                        // getJSONObject throws when an element is not an object, and the catch
                        // below then skips the whole items key, not just that element.
                        JSONObject item = originalItems.getJSONObject(i);
                        JSONObject itemSanitized = new JSONObject();

                        Iterator<String> itemKeys = item.keys();
                        while (itemKeys.hasNext()) {
                            String itemKey = itemKeys.next();
                            if (STANDARD_ITEM_KEYS.contains(itemKey)) {
                                itemSanitized.put(itemKey, item.get(itemKey));
                            }
                        }

                        sanitizedItems.put(itemSanitized);
                    }

                    sanitized.put("items", sanitizedItems);
                } else {
                    sanitized.put(key, value);
                }

            } catch (JSONException e) {
                // Just skip anything we can't handle
                e.printStackTrace();
            }
        }

        return sanitized;
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        // Required
        String eventName = call.getString("eventName", "");
        // A missing eventName defaults to the empty string, so absence and an explicit "" are both
        // rejected here.
        if (eventName.isEmpty()) {
            call.reject("Missing eventName argument");
            return;
        }

        // Optional
        JSObject jsonParams = call.getObject("params");
        Double valueToSum = call.getDouble("valueToSum", null);

        JSONObject params = jsonParams != null
                ? sanitizeParams(jsonParams)
                : new JSONObject();
        // The Bundle comes from the sanitized copy, while params itself stays available for
        // reading value and currency on purchase events.
        Bundle bundleParams =  convertJsonToBundle(params);

        switch (eventName) {
            case "purchase":
                // An explicit valueToSum wins over params.value, which wins over 0.0; e.g. with no
                // valueToSum and params {"value":12.5,"currency":"EUR"} a purchase of 12.5 EUR is
                // logged.
                double value = valueToSum != null ? valueToSum : params.optDouble("value", 0.0);
                // Currency.getInstance accepts only ISO 4217 codes; any other code is refused. When
                // params has no currency, the code defaults to HKD.
                Currency currency;
                try {
                    currency = Currency.getInstance(params.optString("currency", "HKD"));
                } catch (IllegalArgumentException e) {
                    call.reject("Must provide a valid currency");
                    return;
                }
                logger.logPurchase(BigDecimal.valueOf(value), currency, bundleParams);
                break;
            // Other event names pass valueToSum as the event's numeric value only when it was
            // given, and use the overload without a value otherwise.
            default:
                if (valueToSum != null) {
                    logger.logEvent(eventName, valueToSum, bundleParams);
                } else {
                    logger.logEvent(eventName, bundleParams);
                }
        }

        call.resolve();
    }

    @PluginMethod
    public void logPurchase(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }

        // No default here: a missing currency reaches Currency.getInstance as null, which throws
        // NullPointerException and is rejected below along with unknown codes.
        String currencyString = call.getString("currency");

        JSObject param = call.getObject("params", new JSObject());

        Currency currency;
        try {
            currency = Currency.getInstance(currencyString);
        } catch (IllegalArgumentException | NullPointerException e) {
            call.reject("Must provide a valid currency");
            return;
        }

        // Params are converted without sanitizeParams, and an empty object selects the overload
        // that takes no Bundle.
        if (param.length() > 0) {
            Bundle bundle = convertJsonToBundle(param);
            logger.logPurchase(BigDecimal.valueOf(amount), currency, bundle);
        } else {
            logger.logPurchase(BigDecimal.valueOf(amount), currency);
        }
        call.resolve();
    }

    @PluginMethod
    public void logAddPaymentInfo(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        // getInt returns null when the argument is absent, which rejects; otherwise the number is
        // sent unchanged under fb_success.
        Integer success = call.getInt("success");
        if (success == null) {
            call.reject("Must provide success");
            return;
        }

        Bundle params = new Bundle();
        params.putInt("fb_success", success);
        logger.logEvent("fb_mobile_add_payment_info", params);
        call.resolve();
    }

    @PluginMethod
    public void logAddToCart(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }

        // The currency string is stored as given, without the ISO code check that logPurchase
        // applies, and amount becomes the event's value.
        String currency = call.getString("currency");

        Bundle params = new Bundle();
        params.putString("fb_currency", currency);

        logger.logEvent("fb_mobile_add_to_cart", amount, params);
        call.resolve();
    }

    @PluginMethod
    public void logCompleteRegistration(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        JSObject param = call.getObject("params", new JSObject());

        // With no params the event is logged by name only.
        if (param.length() > 0) {
            Bundle bundle = convertJsonToBundle(param);
            logger.logEvent("fb_mobile_complete_registration", bundle);
        } else {
            logger.logEvent("fb_mobile_complete_registration");
        }

        call.resolve();
    }

    @PluginMethod
    public void logInitiatedCheckout(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }

        JSObject param = call.getObject("params", new JSObject());

        // amount is the event's value in both branches; params, when present, are converted
        // unfiltered.
        if (param.length() > 0) {
            Bundle bundle = convertJsonToBundle(param);
            logger.logEvent("fb_mobile_initiated_checkout", amount, bundle);
        } else {
            logger.logEvent("fb_mobile_initiated_checkout", amount);
        }
        call.resolve();
    }
}
