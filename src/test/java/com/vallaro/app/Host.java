package com.vallaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of a start under Robolectric, and the web layer's calls into the bridge. */
public final class Host {
    private static int callbackIds;

    private Host() {}

    /** Starts the activity as Android does: a WebView installed, the manifest's init providers run. */
    public static <T extends BridgeActivity> ActivityController<T> start(Class<T> activity) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        return Robolectric.buildActivity(activity).setup();
    }

    /** Posts {callbackId, pluginId, methodName, options} as the web layer does; returns the answer. */
    public static JSONObject call(BridgeActivity activity, String plugin, String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        post(activity, callbackId, plugin, method, options);
        return answer(activity, callbackId);
    }

    /** Posts the message alone, for calls that the plugin keeps, such as addListener. */
    public static void post(BridgeActivity activity, String callbackId, String plugin, String method, String options) throws JSONException {
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
    }

    /** Waits for window.Capacitor.fromNative({...callbackId...}) to reach the web view. */
    public static JSONObject answer(BridgeActivity activity, String callbackId) throws JSONException, InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }
}
