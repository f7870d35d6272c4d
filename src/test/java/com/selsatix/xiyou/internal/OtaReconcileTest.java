/*
 * Checks TDOtaUpdatePlugin's start-time reconcile against real folders under the app's files
 * directory. A valid applied bundle survives launch and becomes the bridge's server base path. A
 * missing folder, a folder without index.html and a folder older than the APK's last update each
 * get the persisted path removed and a kept=false report with its reason.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 6: at start the applied OTA bundle is reconciled with the APK's bundled assets. */
@RunWith(RobolectricTestRunner.class)
public class OtaReconcileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Capacitor's WebView settings as a device has them after an earlier start applied a bundle. */
    private SharedPreferences applied(File bundle) {
        // The file and key written here must be the ones the plugin reads through
        // WEBVIEW_PREFS_NAME and CAP_SERVER_PATH, or the reconcile finds no path and returns
        // without a report; commit() writes synchronously, so the path is in place before the next
        // call.
        SharedPreferences prefs = app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        prefs.edit().putString("serverBasePath", bundle.getPath())
            .putString("lastBinaryVersionCode", "1").putString("lastBinaryVersionName", "1.0").commit();
        return prefs;
    }

    private File bundle(String name, boolean withIndex) throws Exception {
        File dir = new File(app.getFilesDir(), "ota/" + name);
        // mkdirs returns false when the folder already exists, so each name can be used only once
        // per test.
        assertTrue(dir.mkdirs());
        if (withIndex) Files.writeString(new File(dir, "index.html").toPath(), "<html></html>");
        return dir;
    }

    @Test
    public void startKeepsAValidBundleAndRegistersAllPlugins() throws Exception {
        File bundle = bundle("v2", true);
        SharedPreferences prefs = applied(bundle);
        int mark = Device.mark();

        // The mark is taken before launch because the reconcile runs during start, before the
        // bridge is built.
        Bridge bridge = Device.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge();

        for (String name : new String[] {"NativeAssetStats", "TDOtaUpdate", "TDRewardedAd"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertEquals(bundle.getPath(), prefs.getString("serverBasePath", null));
        // The test relies on the freshly created folder's lastModified not being earlier than the
        // package's lastUpdateTime, so the reconcile keeps the path and the bridge serves from it.
        assertEquals(bundle.getPath(), bridge.getServerBasePath());
        JSONObject report = Device.awaitEntry(mark, "NATIVE_DIRECT_OTA_RECONCILE");
        assertTrue(report.getBoolean("kept"));
        assertEquals(bundle.getPath(), report.getString("path"));
    }

    @Test
    public void bundleThatCannotStandIsCleared() throws Exception {
        Device.launch(new Intent(Intent.ACTION_MAIN));
        File older = bundle("older", true);
        assertTrue(older.setLastModified(System.currentTimeMillis() - 60_000));
        // Set after launch, so the start's own reconcile ran with the default value; from here on
        // a folder dated before this moment counts as older than the APK, e.g. older, dated 60 s
        // back, yields apk-newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
            System.currentTimeMillis();
        // gone is never created, so it fails the first check, while no-index exists but lacks
        // index.html; the plugin's check order decides which reason each case reports.
        Object[][] cases = {
            {new File(app.getFilesDir(), "ota/gone"), "bundle-missing"},
            {bundle("no-index", false), "index-missing"},
            {older, "apk-newer"},
        };
        for (Object[] c : cases) {
            SharedPreferences prefs = applied((File) c[0]);
            // A fresh mark per case makes awaitEntry return this case's report, not the one from
            // an earlier case.
            int mark = Device.mark();
            TDOtaUpdatePlugin.reconcileAppliedBundleWithBundledAssets(app);
            assertFalse((String) c[1], prefs.contains("serverBasePath"));
            JSONObject report = Device.awaitEntry(mark, "NATIVE_DIRECT_OTA_RECONCILE");
            assertFalse(report.getBoolean("kept"));
            assertEquals(c[1], report.getString("reason"));
        }
    }
}
