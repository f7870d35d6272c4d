/*
 * Feeds a made-up renderer crash to the installed WebView client and checks that it is handled and
 * reported, and that recovery replaces the bridge's WebView.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: a renderer crash is reported, the app stays alive and the page reloads in a new WebView. */
@RunWith(RobolectricTestRunner.class)
public class RendererCrashTest {

    @Test
    public void renderProcessGoneReportsAndReloads() throws Exception {
        ActivityController<MainActivity> app = Device.launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = app.get().getBridge().getWebView();
        int mark = Device.mark();
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
        };

        // Returning true tells Android the app has dealt with the dead renderer, so the app
        // process is not killed with it.
        assertTrue(webView.getWebViewClient().onRenderProcessGone(webView, crash));
        assertTrue(Device.awaitEntry(mark, "WEBVIEW_RENDER_PROCESS_GONE").getBoolean("didCrash"));

        // Idling the main looper runs the recovery work posted there; only after that can the
        // bridge hold a different WebView and the recovery report go out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(webView, app.get().getBridge().getWebView());
        Device.awaitEntry(mark, "NATIVE_WEBVIEW_RECOVERY_DONE");
    }
}
