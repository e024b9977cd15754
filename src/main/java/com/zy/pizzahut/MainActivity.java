/*
 * Registers ten native plugin classes, then hands startup to the Capacitor bridge activity, so the
 * web layer can call those plugins. The calls must come first, since the bridge is built in the
 * superclass onCreate.
 */
package com.zy.pizzahut;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
      public void onCreate(Bundle savedInstanceState) {
        // Each call adds one plugin class to the set the bridge loads; a class not listed here
        // cannot be reached from the web code.
        registerPlugin(com.elvovia.sdk.plugins.CorePlugin.class);
        registerPlugin(com.elvovia.googlepay.GooglePayPlugin.class);
        registerPlugin(com.elvovia.sdk.scan.ScanPlugin.class);
        registerPlugin(com.elvovia.sdk.wechathk.WechatHKPlugin.class);
        registerPlugin(com.getcapacitor.community.barcodescanner.BarcodeScanner.class);
        registerPlugin(com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics.class);
        registerPlugin(nl.raphael.settings.NativeSettingsPlugin.class);
        registerPlugin(io.sentry.capacitor.SentryCapacitor.class);
        registerPlugin(com.elvovia.sdk.facebook.analytics.FacebookAnalyticsPlugin.class);
        registerPlugin(com.elvovia.sdk.appboy.AppboyPlugin.class);
        // Called last because the superclass creates the bridge from the plugins registered before
        // it.
        super.onCreate(savedInstanceState);
      }
  }
