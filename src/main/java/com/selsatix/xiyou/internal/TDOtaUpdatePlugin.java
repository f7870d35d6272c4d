package com.selsatix.xiyou.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * OTA bundle 校正：已应用的 bundle 是 Capacitor 的 WebView 设置里持久化的文件夹路径，
 * Bridge 下次启动时从那里加载页面。
 */
@CapacitorPlugin(name = "TDOtaUpdate")
public class TDOtaUpdatePlugin extends Plugin {

    private static final String TAG = "TDQ_ASSET";

    /**
     * Runs before the bridge is built. The persisted path is cleared when the folder is gone, holds
     * no index.html, or was last changed before the APK was installed or updated; otherwise it is
     * kept. With no path persisted nothing happens.
     */
    public static void reconcileAppliedBundleWithBundledAssets(Context ctx)
            throws PackageManager.NameNotFoundException {
        SharedPreferences prefs = ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(WebView.CAP_SERVER_PATH, null);
        if (path == null || path.isEmpty()) return;

        File bundle = new File(path);
        long apkUpdatedAt = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        String reason;
        if (!bundle.isDirectory()) {
            reason = "bundle-missing";
        } else if (!new File(bundle, "index.html").isFile()) {
            reason = "index-missing";
        } else if (apkUpdatedAt > bundle.lastModified()) {
            reason = "apk-newer";
        } else {
            reason = "bundle-valid";
        }
        boolean kept = "bundle-valid".equals(reason);
        if (!kept) prefs.edit().remove(WebView.CAP_SERVER_PATH).apply();

        Log.i(TAG, "OTA_RECONCILE path=" + path + " kept=" + kept + " reason=" + reason);
        Map<String, Object> p = new HashMap<>();
        p.put("path", path);
        p.put("kept", kept);
        p.put("reason", reason);
        p.put("apkLastUpdateTime", apkUpdatedAt);
        NativeDirectReporter.report("NATIVE_DIRECT_OTA_RECONCILE", p);
    }
}
