/*
 * Calls the NativeAssetStats and TDRewardedAd plugins through Device.callPlugin, which posts the
 * message as the page script would and parses the fromNative answer; each test starts with a fresh
 * launch. getStats is checked against the static counters after one hit, one miss and one bypass,
 * and show is checked against the fields echoed back from its options.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Jobs 4 and 5: the plugins called by name through Capacitor's bridge, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    private Bridge bridge;

    @Before
    public void start() {
        bridge = Device.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge();
    }

    @Test
    public void getStatsSendsCountersAndDiagnosticsToThePage() throws Exception {
        WebView webView = bridge.getWebView();
        LocalAssetInterceptingClient client = (LocalAssetInterceptingClient) shadowOf(webView).getWebViewClient();
        // One request of each kind: the bundled image is a hit, gone.png a miss, and the POST a
        // bypass with reason non-get.
        client.shouldInterceptRequest(webView, Device.request("GET",
            "https://assets.example/images/_optimized/pa79c/sheets_1024/unit-jinjiao-cast-sheet.png", Collections.emptyMap()));
        client.shouldInterceptRequest(webView, Device.request("GET", "https://assets.example/images/gone.png", Collections.emptyMap()));
        client.shouldInterceptRequest(webView, Device.request("POST", "https://assets.example/images/x.png", Collections.emptyMap()));

        // The answer is the object the bridge hands to window.Capacitor.fromNative, with the
        // plugin's result under data.
        JSONObject answer = Device.callPlugin(bridge, "NativeAssetStats", "getStats", new JSONObject());

        assertTrue(answer.getBoolean("success"));
        JSONObject stats = answer.getJSONObject("data");
        // Totals are compared with the static counters read after the call, so the check holds
        // whatever they held before these three requests.
        assertEquals(LocalAssetInterceptingClient.hitCount.get(), stats.getInt("hitCount"));
        assertEquals(LocalAssetInterceptingClient.missCount.get(), stats.getInt("missCount"));
        assertEquals(LocalAssetInterceptingClient.bypassCount.get(), stats.getInt("bypassCount"));
        assertTrue(stats.getBoolean("enabled"));
        assertTrue(stats.getBoolean("selfTestOk"));
        assertTrue(stats.getBoolean("interceptInstalled"));
        // A passing self-test must send an empty error string rather than leave the field out,
        // since getString throws on a missing key.
        assertEquals("", stats.getString("selfTestError"));
        assertEquals(1, stats.getInt("characterPortraitCount"));
        // lastResetAt must be the same instant as the client's lastResetAtMs.
        assertEquals(LocalAssetInterceptingClient.lastResetAtMs.get(), stats.getLong("lastResetAt"));
        assertEquals(1, stats.getJSONObject("topMissPaths").getInt("/images/gone.png"));
        assertEquals(1, stats.getJSONObject("topBypassReasons").getInt("non-get"));
    }

    @Test
    public void showResolvesTheMockRewardAndDefaultsMissingFields() throws Exception {
        // itemName is sent as well but is not checked in the answer.
        JSONObject full = Device.callPlugin(bridge, "TDRewardedAd", "show",
            new JSONObject().put("placement", "shop").put("itemId", "gourd-1").put("itemName", "Gourd")).getJSONObject("data");
        assertTrue(full.getBoolean("ok"));
        assertEquals("native_mock", full.getString("provider"));
        assertEquals("shop", full.getString("placement"));
        assertEquals("gourd-1", full.getString("itemId"));
        assertTrue(full.getLong("rewardedAt") > 0);

        // Empty options still resolve, and placement and itemId come back as empty strings rather
        // than missing keys, which getString would reject.
        JSONObject empty = Device.callPlugin(bridge, "TDRewardedAd", "show", new JSONObject()).getJSONObject("data");
        assertEquals("", empty.getString("placement"));
        assertEquals("", empty.getString("itemId"));
    }
}
