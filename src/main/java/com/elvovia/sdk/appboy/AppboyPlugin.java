/*
 * Exposes the Braze Android SDK to a Capacitor web app as the plugin named "Appboy". On load it
 * reads the plugin config into fields, installs an in-app message listener that re-emits message
 * lifecycle callbacks as JavaScript events, and configures Braze only when an Android API key is
 * set. A static bridge reference lets static entry points, such as a new push token or an incoming
 * Firebase message, find the live plugin instance. Activity lifecycle hooks open and close
 * sessions and attach the in-app message manager to the current activity. Most plugin methods read
 * call arguments, apply them to Braze or its current user, then resolve.
 */
package com.elvovia.sdk.appboy;

import android.os.Build;
import android.view.View;

import com.braze.Braze;
import com.braze.BrazeUser;
import com.braze.configuration.BrazeConfig;
import com.braze.enums.Gender;
import com.braze.enums.Month;
import com.braze.enums.NotificationSubscriptionType;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.MessageButton;
import com.braze.models.outgoing.AttributionData;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.push.BrazeFirebaseMessagingService;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.math.BigDecimal;

import org.json.JSONException;

@CapacitorPlugin(
        name = "Appboy",
        permissions = {
                @Permission(alias = AppboyPlugin.PUSH_NOTIFICATIONS, strings = { "android.permission.POST_NOTIFICATIONS" })
        }
)
public class AppboyPlugin extends Plugin {
    // Set by initBraze right after configuration; the other methods fetch the instance through
    // getBrazeInstance instead.
    static Braze braze;
    // This alias string is also the key in permission results.
    static final String PUSH_NOTIFICATIONS = "receive";
    // Assigned at the start of load and read by getAppboyInstance, so static callbacks with no
    // plugin reference can still reach the instance held by the bridge.
    public static Bridge staticBridge;
    // Defaults below apply when the config is absent or a key is missing; parseConfig overwrites
    // them before initBraze reads them.
    boolean cloudMessagingRegistrationEnabled = true;
    String cloudMessagingSenderIdKey = "";
    String androidApiKey = "";
    String androidApiEndpoint = "";
    boolean enableLocationCollection = true;
    boolean geofencesEnabled = true;
    // Kept as text and parsed as an integer in initBraze; the default "30.0" fails
    // Integer.parseInt, so the timeout falls back to 30 there.
    String sessionTimeout = "30.0";
    String androidSmallNotificationIcon = "";
    String androidLargeNotificationIcon = "";
    String androidNotificationAccentColor = "";
    boolean androidHandlePushDeepLinksAutomatically = true;
    boolean androidDisableAutoSessionTracking = false;
    // Set only at the end of load; initializePluginIfAppropriate runs load again while this is
    // false.
    boolean pluginInitializationFinished = false;

    // Order matters: the bridge must be published first, config must be parsed before initBraze
    // reads the fields, and the flag is raised last.
    @Override
    public void load() {
        super.load();
        staticBridge = this.bridge;
        this.parseConfig();
        this.setCustomInAppMessageManagerListener();
        this.initBraze();
        this.pluginInitializationFinished = true;
    }

    // Returns null when there is no bridge or its web view is gone, or when no plugin is
    // registered under "Appboy", the name in the annotation; callers must handle null.
    public static AppboyPlugin getAppboyInstance() {
        if (staticBridge == null || (staticBridge != null && staticBridge.getWebView() == null)) {
            // there is no bridge yet, so no plugin instance can be reached
            return null;
        }
        PluginHandle handle = staticBridge.getPlugin("Appboy");

        if (handle == null) {
            return null;
        }

        return (AppboyPlugin) handle.getInstance();
    }

    // The constant names are sent as the JavaScript event names through toString, so renaming one
    // changes the event listeners must subscribe to.
    private enum InAppMessageEvent {
        afterInAppMessageViewClosed,
        afterInAppMessageViewOpened,
        beforeInAppMessageViewClosed,
        beforeInAppMessageViewOpened,
        onInAppMessageButtonClicked,
        onInAppMessageClicked,
        onInAppMessageDismissed,
    }

    // Serialises the message, and the button when given, with Gson into a JSON object under
    // "inAppMessage" and "button". If serialisation fails, the error is printed and the event is
    // still sent with whatever keys were added before the failure, possibly none.
    private void emitEvents(String event, IInAppMessage inAppMessage, MessageButton button) {
        Gson gson = new Gson();
        JSObject ret = new JSObject();
        try {
            ret.put("inAppMessage", new JSObject(gson.toJson(inAppMessage)));
            // Only the button-click callback passes a button; the others pass null, so their
            // payload has no "button" key.
            if (button != null) {
                ret.put("button", new JSObject(gson.toJson(button)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyListeners(event, ret);
    }

    // Replaces any custom listener on the shared in-app message manager. Each callback emits its
    // event and then defers to the interface's default method, so the returned values and display
    // behaviour stay the defaults.
    private void setCustomInAppMessageManagerListener() {
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new IInAppMessageManagerListener() {

            @Override
            public void afterInAppMessageViewClosed(IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.afterInAppMessageViewClosed.toString(), inAppMessage, null);
                IInAppMessageManagerListener.super.afterInAppMessageViewClosed(inAppMessage);
            }

            @Override
            public void afterInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.afterInAppMessageViewOpened.toString(), inAppMessage, null);
                IInAppMessageManagerListener.super.afterInAppMessageViewOpened(inAppMessageView, inAppMessage);
            }

            // Emits no event and only returns the default operation, so JavaScript cannot veto or
            // delay a message from here.
            @Override
            public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
                return IInAppMessageManagerListener.super.beforeInAppMessageDisplayed(inAppMessage);
            }

            @Override
            public void beforeInAppMessageViewClosed(View inAppMessageView, IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.beforeInAppMessageViewClosed.toString(), inAppMessage, null);
                IInAppMessageManagerListener.super.beforeInAppMessageViewClosed(inAppMessageView, inAppMessage);
            }

            @Override
            public void beforeInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.beforeInAppMessageViewOpened.toString(), inAppMessage, null);
                IInAppMessageManagerListener.super.beforeInAppMessageViewOpened(inAppMessageView, inAppMessage);
            }

            @Override
            public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.onInAppMessageButtonClicked.toString(), inAppMessage, button);
                return IInAppMessageManagerListener.super.onInAppMessageButtonClicked(inAppMessage, button);
            }

            @Override
            public boolean onInAppMessageClicked(IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.onInAppMessageClicked.toString(), inAppMessage, null);
                return IInAppMessageManagerListener.super.onInAppMessageClicked(inAppMessage);
            }

            @Override
            public void onInAppMessageDismissed(IInAppMessage inAppMessage) {
                AppboyPlugin.this.emitEvents(InAppMessageEvent.onInAppMessageDismissed.toString(), inAppMessage, null);
                IInAppMessageManagerListener.super.onInAppMessageDismissed(inAppMessage);
            }
        });
    }


    // Lets the start and stop hooks make sure config and Braze setup have run before sessions are
    // touched.
    private void initializePluginIfAppropriate() {
        if (!this.pluginInitializationFinished) {
            this.load();
        }
    }

    // A null config leaves every field at its declared default. Each key falls back to the same
    // value as its field's initial default.
    private void parseConfig() {
        PluginConfig config = getConfig();
        if (config == null) {
            return;
        }
        androidApiKey = config.getString("androidApiKey", "");
        cloudMessagingSenderIdKey = config.getString("cloudMessagingSenderIdKey", "");
        androidApiEndpoint = config.getString("androidApiEndpoint", "");
        String sessionTimeout = config.getString("sessionTimeout", "30.0");
        // Keeps the previous value if the config holds an explicit null for this key.
        if (sessionTimeout != null){
            this.sessionTimeout = sessionTimeout;
        }
        enableLocationCollection = config.getBoolean("enableLocationCollection", true);
        geofencesEnabled = config.getBoolean("geofencesEnabled", true);
        androidHandlePushDeepLinksAutomatically = config.getBoolean("androidHandlePushDeepLinksAutomatically", true);
        cloudMessagingRegistrationEnabled = config.getBoolean("cloudMessagingRegistrationEnabled", true);
        androidDisableAutoSessionTracking = config.getBoolean("androidDisableAutoSessionTracking", false);
        androidSmallNotificationIcon = config.getString("androidSmallNotificationIcon", "");
        androidLargeNotificationIcon = config.getString("androidLargeNotificationIcon", "");
        androidNotificationAccentColor = config.getString("androidNotificationAccentColor", "");
    }

    // Without an API key nothing is configured, and the in-app message subscription is skipped
    // too.
    private void initBraze() {
        if (androidApiKey != null && !androidApiKey.isEmpty()) {
            int sessionTimeout = 30;
            // Whole seconds only: "45" gives 45, while "30.0" or "abc" throw and leave the
            // fallback 30.
            try {
                sessionTimeout = Integer.parseInt(this.sessionTimeout);
            } catch (Exception ignore) {

            }

            BrazeConfig.Builder builder = new BrazeConfig.Builder()
                    .setApiKey(this.androidApiKey);
                    builder
                    .setSessionTimeout(sessionTimeout)
                    .setHandlePushDeepLinksAutomatically(androidHandlePushDeepLinksAutomatically)
                    .setIsLocationCollectionEnabled(enableLocationCollection)
                    .setGeofencesEnabled(geofencesEnabled)
                    .setGreatNetworkDataFlushInterval(30);
            // Firebase registration is turned on only when a sender ID is configured and
            // registration is enabled; otherwise the builder keeps its own default.
            if (!cloudMessagingSenderIdKey.equals("") && cloudMessagingRegistrationEnabled) {
                builder.setIsFirebaseCloudMessagingRegistrationEnabled(true);
                builder.setFirebaseCloudMessagingSenderIdKey(cloudMessagingSenderIdKey);
            }

            if (androidApiEndpoint != null && !androidApiEndpoint.isEmpty()) {
                builder.setCustomEndpoint(androidApiEndpoint);
            }
            if (!"".equals(androidSmallNotificationIcon)) {
                builder.setSmallNotificationIcon(androidSmallNotificationIcon);
            }
            if (!"".equals(androidLargeNotificationIcon)) {
                builder.setLargeNotificationIcon(androidLargeNotificationIcon);
            }
            // The colour must be a decimal integer string: "16711680" passes, while "abc" parses
            // to -1 and is skipped. Because -1 is the failure sentinel, a configured "-1" is
            // skipped as well.
            if (!"".equals(androidNotificationAccentColor) && toInt(androidNotificationAccentColor) != -1) {
                builder.setDefaultNotificationAccentColor(toInt(androidNotificationAccentColor));
            }


            // Configuration is applied before the instance is fetched. The image loader is set and
            // the in-app message subscription is made only after that.
            Braze.configure(getContext(), builder.build());
            braze = Braze.getInstance(getContext());
            Braze.getInstance(getContext()).setImageLoader(new GlideBrazeImageLoader());
            BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(getContext());
        }
    }

    // Registering on resume and unregistering on pause ties in-app message display to the activity
    // currently in the foreground.
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        BrazeInAppMessageManager.getInstance().registerInAppMessageManager(getActivity());
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(getActivity());
    }

    // Returns -1 for null, empty or non-numeric input, so callers cannot tell a real -1 from a
    // parse failure.
    private int toInt(String input) {
        try {
            return Integer.parseInt(input);
        } catch (Exception ex) {
            return -1;
        }

    }


    // Closes the session for this activity unless automatic session tracking was disabled in
    // config; setup is run first in case load has not finished.
    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        initializePluginIfAppropriate();
        if (!androidDisableAutoSessionTracking) {
            getBrazeInstance().closeSession(getActivity());
        }
    }

    // Opens the session on start, mirroring handleOnStop; both skip when
    // androidDisableAutoSessionTracking is true.
    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        initializePluginIfAppropriate();
        if (!androidDisableAutoSessionTracking) {
            getBrazeInstance().openSession(getActivity());
        }
    }

    // Called from outside the plugin; the token is dropped when no plugin instance can be found.
    public static void onNewToken(String token) {
        AppboyPlugin plugin = getAppboyInstance();
        if (plugin != null) {

            plugin.sendToken(token);
        }

    }

    private Braze getBrazeInstance() {
        return Braze.getInstance(getContext());
    }

    private BrazeUser getCurrentUser() {
        return Braze.getInstance(getContext()).getCurrentUser();
    }

    public void sendToken(String token) {
        getBrazeInstance().setRegisteredPushToken(token);
    }

    // Returns whether Braze recognised and handled the message, so callers can pass other messages
    // on elsewhere.
    public boolean isAppboyRemoteMessage(RemoteMessage remoteMessage) {
        return BrazeFirebaseMessagingService.handleBrazeRemoteMessage(getContext(), remoteMessage);
    }

    // Returns false both when no plugin instance exists and when the message was not handled by
    // Braze.
    public static boolean sendAppboyRemoteMessage(RemoteMessage message) {
        AppboyPlugin appboyPlugin = getAppboyInstance();
        if (appboyPlugin == null) {
            return false;
        }

        return appboyPlugin.isAppboyRemoteMessage(message);
    }

    // Keeps the input length; an element that cannot be read as a string is printed and left null
    // at its index.
    private String[] parseJSArrayToStringArray(JSArray array) {
        String[] results = new String[array.length()];
        for (int i = 0, l = array.length(); i < l; i++) {
            try {
                results[i] = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    // Below Android 13 notifications need no runtime permission, so the call resolves { receive:
    // "granted" } at once. From Android 13 it prompts only when the permission is not granted yet;
    // the result then flows through permissionsCallback.
    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            result.put(PUSH_NOTIFICATIONS, "granted");
            call.resolve(result);
            return;
        }

        if (getPermissionState(PUSH_NOTIFICATIONS) != PermissionState.GRANTED) {
            requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "permissionsCallback");
        } else {
            checkPermissions(call);
        }
    }

    // Invoked by Capacitor after the permission prompt, and named by the string passed to
    // requestPermissionForAlias; it reports the new state through checkPermissions.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        checkPermissions(call);
    }

    // Applies the same pre-Android 13 shortcut; otherwise the base class reports the state under
    // the alias key "receive".
    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            result.put(PUSH_NOTIFICATIONS, "granted");
            call.resolve(result);
            return;
        }
        super.checkPermissions(call);
    }


    // Resolves without doing anything on Android.
    @PluginMethod()
    public void registerForRemoteNotifications(PluginCall call) {
     // do nothing
        call.resolve();
    }

    // An empty or missing token is ignored, and the call still resolves successfully.
    @PluginMethod()
    public void setRegisteredPushToken(PluginCall call) {
        String token = call.getString("token", "");
        if (!"".equals(token)) {
            sendToken(token);
        }
        call.resolve();
    }

    // A missing or empty userId leaves the current user unchanged; the call resolves either way.
    @PluginMethod()
    public void changeUser(PluginCall call) {
        String userId = call.getString("userId", "");
        if (!"".equals(userId)) {
            getBrazeInstance().changeUser(userId);
        }
        call.resolve();
    }

    // Properties are optional; when absent, null is passed and the event is logged without them.
    @PluginMethod()
    public void logCustomEvent(PluginCall call) {
        String eventName = call.getString("eventName");
        JSObject propertiesJS = call.getObject("properties");
        BrazeProperties properties = null;
        if (propertiesJS != null) {
            properties = new BrazeProperties(propertiesJS);
        }
        getBrazeInstance().logCustomEvent(eventName, properties);
        call.resolve();
    }

    // Missing fields fall back to an empty product ID, price "0", quantity 0 and currency "HKD".
    @PluginMethod()
    public void logPurchase(PluginCall call) {
        String productId = call.getString("productId", "");
        String price = call.getString("price", "0");
        int quantity = call.getInt("quantity", 0);
        String currency = call.getString("currency", "HKD");
        JSObject propertiesJS = call.getObject("properties");
        BrazeProperties properties = null;
        if (propertiesJS != null) {
            properties = new BrazeProperties(propertiesJS);
        }
        // The price arrives as text: "9.99" becomes 9.99 exactly, while "abc" throws and leaves
        // the price at 0.
        BigDecimal realPrice = new BigDecimal("0");
        try {
            realPrice = new BigDecimal(price);
        } catch (Exception ignore) {
        }


        getBrazeInstance().logPurchase(productId, currency, realPrice, quantity, properties);
        call.resolve();
    }

    // These three act through static Braze calls on the application context rather than on the
    // configured instance.
    @PluginMethod()
    public void disableSdk(PluginCall call) {
        Braze.disableSdk(getContext());
        call.resolve();
    }

    @PluginMethod()
    public void enableSdk(PluginCall call) {
        Braze.enableSdk(getContext());
        call.resolve();
    }

    @PluginMethod()
    public void wipeData(PluginCall call) {
        Braze.wipeData(getContext());
        call.resolve();
    }

    @PluginMethod()
    public void requestImmediateDataFlush(PluginCall call) {
        getBrazeInstance().requestImmediateDataFlush();
        call.resolve();
    }

    // Sets many profile fields in one call. Each text field is written only when non-empty, so
    // omitted fields keep their stored values.
    @PluginMethod()
    public void setAppboyMember(PluginCall call) {
        String firstName = call.getString("firstName", "");
        if (!"".equals(firstName)) {
            getCurrentUser().setFirstName(firstName);
        }

        String lastName = call.getString("lastName", "");
        if (!"".equals(lastName)) {
            getCurrentUser().setLastName(lastName);
        }

        String email = call.getString("email", "");
        if (!"".equals(email)) {
            getCurrentUser().setEmail(email);
        }

        // Unlike the text fields, gender is always written: a missing or unrecognised value maps
        // to UNKNOWN, so omitting gender here overwrites any earlier gender.
        String gender = call.getString("gender", "").toLowerCase();
        switch (gender) {
            case "m":
                getCurrentUser().setGender(Gender.MALE);
                break;
            case "f":
                getCurrentUser().setGender(Gender.FEMALE);
                break;
            case "n":
                getCurrentUser().setGender(Gender.NOT_APPLICABLE);
                break;
            case "o":
                getCurrentUser().setGender(Gender.OTHER);
                break;
            case "u":
            default:
                getCurrentUser().setGender(Gender.UNKNOWN);
                break;
        }

        // Expects a nested object { year, month, day } with a 1-based month. Any part that is
        // missing or out of range skips the date entirely; day is checked only against 31, not
        // against the month's length.
        JSObject dob = call.getObject("dateOfBirth", null);
        if (dob != null) {
            int year = dob.getInteger("year", -1);
            int month = dob.getInteger("month", -1);
            int day = dob.getInteger("day", -1);
            if (year > 0 && month > 0 && day > 0 && day <= 31 && month <= 12) {
                // Month.getMonth expects a zero-based month
                getCurrentUser().setDateOfBirth(year, Month.getMonth(month - 1), day);
            }
        }

        String country = call.getString("country", "");
        if (!"".equals(country)) {
            getCurrentUser().setCountry(country);
        }

        String homeCity = call.getString("homeCity", "");
        if (!"".equals(homeCity)) {
            getCurrentUser().setHomeCity(homeCity);
        }

        String phoneNumber = call.getString("phoneNumber", "");
        if (!"".equals(phoneNumber)) {
            getCurrentUser().setPhoneNumber(phoneNumber);
        }

        call.resolve();
    }

    @PluginMethod
    public void setFirstName(PluginCall call) {
        String firstName = call.getString("firstName", "");
        if (!"".equals(firstName)) {
            getCurrentUser().setFirstName(firstName);
        }
        call.resolve();
    }

    @PluginMethod
    public void setLastName(PluginCall call) {
        String lastName = call.getString("lastName", "");
        if (!"".equals(lastName)) {
            getCurrentUser().setLastName(lastName);
        }
        call.resolve();
    }

    @PluginMethod
    public void setEmail(PluginCall call) {
        String email = call.getString("email", "");
        if (!"".equals(email)) {
            getCurrentUser().setEmail(email);
        }
        call.resolve();
    }

    // Case-insensitive: "F" becomes "f" and maps to FEMALE, while a missing or unknown value sets
    // UNKNOWN.
    @PluginMethod
    public void setGender(PluginCall call) {
        String gender = call.getString("gender", "").toLowerCase();
        switch (gender) {
            case "m":
                getCurrentUser().setGender(Gender.MALE);
                break;
            case "f":
                getCurrentUser().setGender(Gender.FEMALE);
                break;
            case "n":
                getCurrentUser().setGender(Gender.NOT_APPLICABLE);
                break;
            case "o":
                getCurrentUser().setGender(Gender.OTHER);
                break;
            case "u":
            default:
                getCurrentUser().setGender(Gender.UNKNOWN);
                break;
        }
        call.resolve();
    }

    // Takes year, month and day as top-level arguments with a 1-based month. For example, month 3
    // is passed as getMonth(2).
    @PluginMethod
    public void setDateOfBirth(PluginCall call) {
        int year = call.getInt("year", -1);
        int month = call.getInt("month", -1);
        int day = call.getInt("day", -1);
        if (year > 0 && month > 0 && day > 0 && day <= 31 && month <= 12) {
            getCurrentUser().setDateOfBirth(year, Month.getMonth(month - 1), day);
        }
        call.resolve();
    }

    @PluginMethod
    public void setCountry(PluginCall call) {
        String country = call.getString("country", "");
        if (!"".equals(country)) {
            getCurrentUser().setCountry(country);
        }
        call.resolve();
    }

    @PluginMethod
    public void setHomeCity(PluginCall call) {
        String homeCity = call.getString("homeCity", "");
        if (!"".equals(homeCity)) {
            getCurrentUser().setHomeCity(homeCity);
        }
        call.resolve();
    }

    @PluginMethod
    public void setPhoneNumber(PluginCall call) {
        String phoneNumber = call.getString("phoneNumber", "");
        if (!"".equals(phoneNumber)) {
            getCurrentUser().setPhoneNumber(phoneNumber);
        }
        call.resolve();
    }

    // The value is matched case-sensitively against three states; any other string, such as
    // "OptedIn", changes nothing and still resolves.
    @PluginMethod
    public void setPushNotificationSubscriptionType(PluginCall call) {
        String subscription = call.getString("subscriptionState", "");
        if (!"".equals(subscription)) {

            switch (subscription) {
                case "subscribed":
                    getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED);
                    break;
                case "unsubscribed":
                    getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED);
                    break;
                case "optedIn":
                    getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN);
                    break;
            }
        }
        call.resolve();
    }

    // Same mapping and case rules as the push variant, applied to email subscription.
    @PluginMethod
    public void setEmailNotificationSubscriptionType(PluginCall call) {
        String subscription = call.getString("subscriptionState", "");
        if (!"".equals(subscription)) {
            switch (subscription) {
                case "subscribed":
                    getCurrentUser().setEmailNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED);
                    break;
                case "unsubscribed":
                    getCurrentUser().setEmailNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED);
                    break;
                case "optedIn":
                    getCurrentUser().setEmailNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN);
                    break;
            }
        }
        call.resolve();

    }

    // Each missing attribution field is sent as an empty string rather than left out.
    @PluginMethod
    public void setUserAttributionData(PluginCall call) {
        getCurrentUser().setAttributionData(new AttributionData(call.getString("network", ""), call.getString("campaign", ""), call.getString("adGroup", ""), call.getString("creative", "")));
        call.resolve();
    }

    // The typed setters below pass the key and value straight through without checking whether
    // they are present.
    @PluginMethod
    public void setBoolCustomUserAttribute(PluginCall call) {
        getCurrentUser().setCustomUserAttribute(call.getString("key"), call.getBoolean("value"));
        call.resolve();
    }

    @PluginMethod
    public void setStringCustomUserAttribute(PluginCall call) {
        getCurrentUser().setCustomUserAttribute(call.getString("key"), call.getString("value"));
        call.resolve();
    }

    @PluginMethod
    public void setDoubleCustomUserAttribute(PluginCall call) {
        getCurrentUser().setCustomUserAttribute(call.getString("key"), call.getDouble("value"));
        call.resolve();
    }

    // The value is seconds since the epoch; longValue truncates any fraction, so 1.9 becomes 1.
    @PluginMethod
    public void setDateCustomUserAttribute(PluginCall call) {
        getCurrentUser().setCustomUserAttributeToSecondsFromEpoch(call.getString("key"), call.getDouble("value").longValue());
        call.resolve();
    }

    @PluginMethod
    public void setIntCustomUserAttribute(PluginCall call) {
        getCurrentUser().setCustomUserAttribute(call.getString("key"), call.getInt("value"));
        call.resolve();
    }

    @PluginMethod
    public void setCustomUserAttributeArray(PluginCall call) {
        getCurrentUser().setCustomAttributeArray(call.getString("key"), parseJSArrayToStringArray(call.getArray("value")));
        call.resolve();
    }

    @PluginMethod
    public void unsetCustomUserAttribute(PluginCall call) {
        getCurrentUser().unsetCustomUserAttribute(call.getString("key"));
        call.resolve();
    }

    // The amount defaults to 1 when no value is given.
    @PluginMethod
    public void incrementCustomUserAttribute(PluginCall call) {
        getCurrentUser().incrementCustomUserAttribute(call.getString("key"), call.getInt("value", 1));
        call.resolve();
    }

    @PluginMethod
    public void addToCustomAttributeArray(PluginCall call) {
        getCurrentUser().addToCustomAttributeArray(call.getString("key"), call.getString("value"));
        call.resolve();
    }

    @PluginMethod
    public void removeFromCustomAttributeArray(PluginCall call) {
        getCurrentUser().removeFromCustomAttributeArray(call.getString("key"), call.getString("value"));
        call.resolve();
    }

    @PluginMethod
    public void addAlias(PluginCall call) {
        getCurrentUser().addAlias(call.getString("aliasName"), call.getString("aliasLabel"));
        call.resolve();
    }

    @PluginMethod
    public void setLanguage(PluginCall call) {
        getCurrentUser().setLanguage(call.getString("language"));
        call.resolve();
    }

    @PluginMethod
    public void addToSubscriptionGroup(PluginCall call) {
        getCurrentUser().addToSubscriptionGroup(call.getString("groupId"));
        call.resolve();
    }

    @PluginMethod
    public void removeFromSubscriptionGroup(PluginCall call) {
        getCurrentUser().removeFromSubscriptionGroup(call.getString("groupId"));
        call.resolve();
    }

    // Resolves with an object whose only key is "deviceId".
    @PluginMethod
    public void getDeviceId(PluginCall call) {
        JSObject res = new JSObject();
        res.put("deviceId", getBrazeInstance().getDeviceId());
        call.resolve(res);
    }

}
