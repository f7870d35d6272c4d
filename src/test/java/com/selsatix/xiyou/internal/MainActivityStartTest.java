/*
 * Launches MainActivity once and checks what the start leaves in place: a bridge with the three
 * named plugins, LocalAssetInterceptingClient as the WebView's client with a passing self-test,
 * the WebView's background colour, and the plugin-lookup and self-test reports sent to the
 * client-log backend.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startBringsUpBridgePluginsAndInterceptingClient() throws Exception {
        // The mark comes before launch because both reports are sent during start; a mark taken
        // afterwards could already be past them.
        int mark = Device.mark();
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        for (String name : new String[] {"NativeAssetStats", "TDOtaUpdate", "TDRewardedAd"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertTrue(shadowOf(bridge.getWebView()).getWebViewClient() instanceof LocalAssetInterceptingClient);
        assertTrue(LocalAssetInterceptingClient.selfTestOk);
        assertEquals(0xFF0A0908, shadowOf(bridge.getWebView()).getBackgroundColor());

        JSONObject lookup = Device.awaitEntry(mark, "NATIVE_DIRECT_PLUGIN_LOOKUP");
        assertTrue(lookup.getBoolean("instanceNonNull"));
        JSONObject selfTest = Device.awaitEntry(mark, "NATIVE_DIRECT_SELF_TEST");
        assertEquals(1, selfTest.getInt("characterPortraitCount"));
    }
}
