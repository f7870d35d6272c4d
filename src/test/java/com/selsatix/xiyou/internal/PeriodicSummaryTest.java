/*
 * Drives the summary thread's looper by virtual time to check the intercept summaries. The first
 * summary after 5 s carries totals equal to its deltas, and the next one 30 s later carries the
 * new totals plus deltas that count only the requests made since the first.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Job 8: the summary 5 s after start, then every 30 s, with totals and deltas. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSummaryTest {

    @Test
    public void summariesCarryTotalsAndDeltasSinceTheLastOne() throws Exception {
        WebView webView = Device.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
        LocalAssetInterceptingClient client = (LocalAssetInterceptingClient) shadowOf(webView).getWebViewClient();
        String image = "https://assets.example/images/_optimized/pa79c/sheets_1024/unit-jinjiao-cast-sheet.png";
        client.shouldInterceptRequest(webView, Device.request("GET", image, Collections.emptyMap()));
        // Summaries are scheduled on the looper of the thread named NativeInterceptSummary, so
        // idling that looper, not the main one, moves their clock.
        ShadowLooper summaryLooper = shadowOf(Device.looper("NativeInterceptSummary"));

        int mark = Device.mark();
        // With no earlier summary the deltas are measured from zero, so one hit gives hitCount 1
        // and hitDelta 1, and the bypass delta matches its total in the same way.
        summaryLooper.idleFor(5, TimeUnit.SECONDS);
        JSONObject first = Device.awaitEntry(mark, "NATIVE_DIRECT_INTERCEPT_SUMMARY");
        assertEquals(1, first.getInt("hitCount"));
        assertEquals(1, first.getInt("hitDelta"));
        assertEquals(first.getInt("bypassCount"), first.getInt("bypassDelta"));

        client.shouldInterceptRequest(webView, Device.request("GET", image, Collections.emptyMap()));
        client.shouldInterceptRequest(webView, Device.request("GET", image, Collections.emptyMap()));
        client.shouldInterceptRequest(webView, Device.request("GET", "https://assets.example/images/gone.png", Collections.emptyMap()));
        // A new mark keeps awaitEntry from returning the first summary again.
        mark = Device.mark();
        summaryLooper.idleFor(30, TimeUnit.SECONDS);
        JSONObject second = Device.awaitEntry(mark, "NATIVE_DIRECT_INTERCEPT_SUMMARY");
        // One hit before plus two now gives a total of 3 and a delta of 2; gone.png is the only
        // miss and no request bypassed, so missDelta is 1 and bypassDelta is 0.
        assertEquals(3, second.getInt("hitCount"));
        assertEquals(2, second.getInt("hitDelta"));
        assertEquals(1, second.getInt("missDelta"));
        assertEquals(0, second.getInt("bypassDelta"));
        assertEquals(1, second.getJSONObject("topMissPaths").getInt("/images/gone.png"));
    }
}
