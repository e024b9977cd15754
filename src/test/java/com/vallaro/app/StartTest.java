/*
 * Starts each of two apps' main activities under Robolectric through Host.start, then checks that
 * the bridge holds every plugin listed in PLUGINS.
 */
package com.vallaro.app;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String[] PLUGINS = { "GooglePay", "Appboy", "FacebookAnalytics", "CorePlugin", "ScanPlugin",
        "WechatHKPlugin", "BarcodeScanner", "FirebaseAnalytics", "NativeSettings", "SentryCapacitor" };

    private static void assertStarts(Class<? extends BridgeActivity> app) {
        // setup() has already taken the activity through create, start and resume, so its bridge
        // and plugins exist here.
        BridgeActivity activity = Host.start(app).get();
        for (String plugin : PLUGINS) {
            // The plugin's name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        System.out.println("Started " + app.getName() + " with plugins " + String.join(", ", PLUGINS));
    }

    @Test
    public void vallaro() {
        assertStarts(com.vallaro.app.MainActivity.class);
    }

    @Test
    public void pizzahut() {
        assertStarts(com.zy.pizzahut.MainActivity.class);
    }
}
