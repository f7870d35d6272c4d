package com.selsatix.xiyou.internal;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import clientlog.ClientLogServer;

/** The device's part in the tests: a WebView installed, the launch, and the client-log backend. */
final class Device {
    private Device() {}

    static ActivityController<MainActivity> launch(Intent intent) {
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

    /** The first entry for this event that the backend receives after the mark, within 10 s. */
    static JSONObject awaitEntry(int mark, String event) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            List<JSONObject> lines = backend().received();
            for (JSONObject line : lines.subList(Math.min(mark, lines.size()), lines.size())) {
                if (event.equals(line.getJSONObject("entry").getString("event"))) return line;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("backend received no " + event);
    }
}
