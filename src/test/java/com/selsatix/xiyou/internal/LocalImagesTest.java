/*
 * Exercises LocalAssetInterceptingClient directly through shouldInterceptRequest on the WebView of
 * a freshly launched activity. A bundled image comes back as a response read from the APK assets,
 * each bypass rule returns null and bumps its own reason counter, and missing images return null
 * and are reported once per path. The counters are static, so every check compares against a value
 * read just before the requests.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Job 2: images served from the APK, the bypass rules, misses and the decoded retry. */
@RunWith(RobolectricTestRunner.class)
public class LocalImagesTest {

    private static final String IMAGES = "https://assets.example/images/";
    /**
     * Path under IMAGES of an image that exists in the APK as public/images/ plus this path; every
     * test uses it as the known hit.
     */
    private static final String SHEET = "_optimized/pa79c/sheets_1024/unit-jinjiao-cast-sheet.png";

    private MainActivity activity;
    private WebView webView;
    private LocalAssetInterceptingClient client;

    @Before
    public void start() {
        activity = Device.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = activity.getBridge().getWebView();
        // The client is taken from the WebView itself, so the checks run against the instance the
        // activity installed.
        client = (LocalAssetInterceptingClient) shadowOf(webView).getWebViewClient();
    }

    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(webView, Device.request("GET", url, Collections.emptyMap()));
    }

    @SuppressWarnings("unchecked")
    private static int bypasses(String reason) {
        // A reason absent from the topBypassReasons map counts as 0, so the first bypass for a
        // reason reads 0 before and 1 after.
        Integer n = ((Map<String, Integer>) LocalAssetInterceptingClient.getStatsSnapshot().get("topBypassReasons")).get(reason);
        return n == null ? 0 : n;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void bundledImageIsServedFromTheApk() throws Exception {
        int hits = LocalAssetInterceptingClient.hitCount.get();
        WebResourceResponse resp = get(IMAGES + SHEET);

        assertNotNull(resp);
        assertEquals("image/png", resp.getMimeType());
        Map<String, String> headers = resp.getResponseHeaders();
        assertEquals("max-age=31536000, immutable", headers.get("Cache-Control"));
        assertEquals("*", headers.get("Access-Control-Allow-Origin"));
        assertEquals("1", headers.get("X-Native-Intercept"));
        assertArrayEquals(bytes(activity.getAssets().open("public/images/" + SHEET)), bytes(resp.getData()));
        // The one request must add exactly one hit, and the bytes check above requires the
        // response data to equal the asset file byte for byte.
        assertEquals(hits + 1, LocalAssetInterceptingClient.hitCount.get());

        // The decoded retry: getPath() leaves %2D from %252D, which the asset name holds as "-".
        WebResourceResponse webp = get(IMAGES + "ui/battle/third-batch-20260715/settings%252Dattack-base.webp");
        // A null answer would fail this line with an exception, so reaching the assertion shows
        // that the retry found a file; only its MIME type is compared.
        assertEquals("image/webp", webp.getMimeType());
    }

    @Test
    public void eachBypassRuleFallsThroughWithItsReason() {
        // Each request breaks one rule and is otherwise a servable image URL, so the null answer
        // can be pinned to that rule's reason. Order matters: the query-disable case turns
        // interception off, which is why the final plain request falls through as global-disabled;
        // placed before it, that request would be served and the assertNull would fail.
        Object[][] cases = {
            {Device.request("POST", IMAGES + SHEET, Collections.emptyMap()), "non-get"},
            {Device.request("GET", IMAGES + SHEET, Collections.singletonMap("Range", "bytes=0-9")), "range-request"},
            {Device.request("GET", "https://other.example/images/" + SHEET, Collections.emptyMap()), "host-mismatch"},
            {Device.request("GET", "https://assets.example/css/" + SHEET, Collections.emptyMap()), "path-not-images"},
            {Device.request("GET", IMAGES + "../" + SHEET, Collections.emptyMap()), "path-traversal"},
            {Device.request("GET", IMAGES + "data.json", Collections.emptyMap()), "ext-not-image"},
            {Device.request("GET", IMAGES + SHEET + "?nocache=1", Collections.emptyMap()), "query-nocache"},
            {Device.request("GET", IMAGES + SHEET + "?remote=1", Collections.emptyMap()), "query-remote"},
            {Device.request("GET", IMAGES + SHEET + "#remote", Collections.emptyMap()), "fragment-remote"},
            {Device.request("GET", IMAGES + SHEET + "?nativeAssets=0", Collections.emptyMap()), "query-disable"},
            {Device.request("GET", IMAGES + SHEET, Collections.emptyMap()), "global-disabled"},
        };
        for (Object[] c : cases) {
            String reason = (String) c[1];
            int before = bypasses(reason);
            // The reason doubles as the assertion message, so a failure names the rule that did
            // not fall through or was not counted.
            assertNull(reason, client.shouldInterceptRequest(webView, (WebResourceRequest) c[0]));
            assertEquals(reason, before + 1, bypasses(reason));
        }
        // ?nativeAssets=0 turned interception off for the session and persisted the choice.
        assertFalse(LocalAssetInterceptingClient.interceptEnabled);
        assertTrue(activity.getSharedPreferences("xy_native_asset_flags", Context.MODE_PRIVATE)
            .getBoolean("nativeAssetsDisabled", false));
    }

    @Test
    public void missFallsThroughAndIsReportedOncePerPath() throws Exception {
        int mark = Device.mark();
        int misses = LocalAssetInterceptingClient.missCount.get();
        assertNull(get(IMAGES + "missing/a.png"));
        assertNull(get(IMAGES + "missing/a.png"));
        assertNull(get(IMAGES + "missing/b.png"));
        // The miss counter grows on every request, duplicates included: three requests, two of
        // them for a.png, add 3.
        assertEquals(misses + 3, LocalAssetInterceptingClient.missCount.get());

        // Reports go out in order: a second report for a would come before b's.
        List<JSONObject> reports = Device.awaitEntries(mark, "NATIVE_DIRECT_MISS", 2);
        // With requests a, a, b the first two reports must be a then b; a repeated report for a
        // would sit second and fail the next line.
        assertEquals("/images/missing/a.png", reports.get(0).getString("path"));
        assertEquals("/images/missing/b.png", reports.get(1).getString("path"));
    }
}
