package com.selsatix.xiyou.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import clientlog.ClientLogServer;

/**
 * The device's part in the tests and the start: a WebView installed, the launch, the WebView's
 * requests and the page's plugin calls, and the client-log backend.
 */
final class Device {
    private Device() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        backend();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ClientLogServer backend() {
        try {
            return ClientLogServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many entries the backend has kept so far; a later awaitEntry looks only past it. */
    static int mark() {
        return backend().received().size();
    }

    /** The payloads of the first entries for this event that the backend receives after the mark, within 10 s. */
    static List<JSONObject> awaitEntries(int mark, String event, int count) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (int tries = 0; tries < 200 && payloads.size() < count; tries++) {
            Thread.sleep(tries == 0 ? 0 : 50);
            payloads.clear();
            List<JSONObject> lines = backend().received();
            for (JSONObject line : lines.subList(Math.min(mark, lines.size()), lines.size())) {
                JSONObject entry = line.getJSONObject("entry");
                if (event.equals(entry.getString("event"))) payloads.add(entry.getJSONObject("payload"));
            }
        }
        if (payloads.size() < count) throw new AssertionError("backend received " + payloads.size() + " " + event);
        return payloads;
    }

    static JSONObject awaitEntry(int mark, String event) throws Exception {
        return awaitEntries(mark, event, 1).get(0);
    }

    static Looper looper(String threadName) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)) return looper;
        }
        throw new AssertionError("no looper on thread " + threadName);
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Posts a plugin call through Capacitor's bridge as the page's script posts it, and returns
     * what the bridge sends back to the page.
     */
    static JSONObject callPlugin(Bridge bridge, String pluginId, String method, JSONObject options) throws Exception {
        WebView webView = bridge.getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        handler.postMessage(new JSONObject().put("callbackId", "cb-" + method).put("pluginId", pluginId)
            .put("methodName", method).put("options", options).toString());
        // The call runs on Capacitor's plugin thread, which posts the answer to the main looper.
        String script = before;
        for (int tries = 0; tries < 200 && script == before; tries++) {
            Thread.sleep(tries == 0 ? 0 : 25);
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(webView).getLastEvaluatedJavascript();
        }
        String prefix = "window.Capacitor.fromNative(";
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }
}
