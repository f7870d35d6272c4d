package com.selsatix.xiyou.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: launches MainActivity as the device does, with the client-log stand-in
 * running, then requests each URL of -Durls through the WebView's client, posts each call of
 * -Dcalls ("Plugin.method {options}", separated by ";") through the bridge, moves the clock on by
 * -Dseconds, and ends the activity. -Dlaunch gives a launch URI. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        String launch = System.getProperty("launch", "");
        int mark = Device.mark();
        ActivityController<MainActivity> controller = Device.launch(launch.isEmpty()
            ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(launch)));
        Bridge bridge = controller.get().getBridge();
        WebView webView = bridge.getWebView();

        for (String url : System.getProperty("urls", "").split("\\s+")) {
            if (url.isEmpty()) continue;
            WebResourceResponse resp = webView.getWebViewClient()
                .shouldInterceptRequest(webView, Device.request("GET", url, Collections.emptyMap()));
            System.out.println("REQUEST " + url + " -> " + (resp == null ? "fell through"
                : resp.getMimeType() + " " + resp.getResponseHeaders()));
        }
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) continue;
            String[] parts = call.trim().split("\\s+", 2);
            String[] name = parts[0].split("\\.");
            JSONObject options = new JSONObject(parts.length > 1 ? parts[1] : "{}");
            System.out.println("CALL " + call.trim() + " -> " + Device.callPlugin(bridge, name[0], name[1], options));
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "0"));
        if (seconds > 0) shadowOf(Device.looper("NativeInterceptSummary")).idleFor(seconds, TimeUnit.SECONDS);

        controller.pause().stop().destroy();
        Device.awaitEntries(mark, "NATIVE_ACTIVITY_LIFECYCLE", 4);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TDQ_ASSET")) {
            System.out.println("LOG " + log.msg);
        }
    }
}
