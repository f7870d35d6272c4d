/*
 * Starts the Capacitor shell: it hides the system bars, reconciles the OTA bundle and registers
 * three plugins before super.onCreate, then installs a custom WebViewClient, darkens the
 * backgrounds and raises the WebView renderer priority. Each startup stage is logged under one tag
 * and sent through NativeDirectReporter, and most stages sit in their own try block, so one
 * failing stage is reported and the later stages still run. Fullscreen is applied again on resume
 * and on regaining focus, with delayed retries. Lifecycle and memory callbacks report the phase,
 * the pid and the time since construction. Trim-memory levels are also sent to the page as a DOM
 * event.
 */
package com.selsatix.xiyou.internal;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    /**
     * Every Log call in this class uses this tag, so a single logcat filter shows the whole
     * startup sequence.
     */
    private static final String TAG = "TDQ_ASSET";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 全屏：系统状态栏 + 导航栏背景透明，并隐藏系统栏。
        // 必须在 super.onCreate 之前调用，否则 content view 会按默认 system bars insets 布局。
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        applyImmersiveFullscreen();

        // 最早时机上报，确认已进入本 Activity。
        NativeDirectReporter.init(this);
        NativeDirectReporter.report("NATIVE_DIRECT_ACTIVITY_START", null);
        Log.i(TAG, "MAIN_ACTIVITY_ONCREATE_START");

        // If any registerPlugin call throws, the remaining registrations and the success log are
        // skipped, but super.onCreate below still runs.
        try {
            // 启动时校正已应用的 OTA bundle 与 APK 内置资源。If it throws, the failure is reported and
            // the plugins are still registered.
            try {
                TDOtaUpdatePlugin.reconcileAppliedBundleWithBundledAssets(this);
            } catch (Throwable t) {
                Log.e(TAG, "OTA_RECONCILE_FAILED " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
                NativeDirectReporter.report("NATIVE_DIRECT_OTA_RECONCILE_FAILED",
                    mapOf("error", t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
            // 注册所有插件
            registerPlugin(NativeAssetStatsPlugin.class);
            registerPlugin(TDOtaUpdatePlugin.class);
            registerPlugin(TDRewardedAdPlugin.class);
            // 显式打印，让 logcat 能 grep 到 register 步骤是否被调用过。
            Log.i(TAG, "REGISTER_PLUGIN_CALLED class=NativeAssetStatsPlugin,TDOtaUpdatePlugin,TDRewardedAdPlugin");
            // Sent only when all three registerPlugin calls returned without throwing.
            NativeDirectReporter.report("NATIVE_DIRECT_REGISTER_PLUGIN_CALLED",
                mapOf("pluginClass", "NativeAssetStatsPlugin,TDOtaUpdatePlugin,TDRewardedAdPlugin"));
        } catch (Throwable t) {
            Log.e(TAG, "REGISTER_PLUGIN_FAILED " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
            NativeDirectReporter.report("NATIVE_DIRECT_REGISTER_PLUGIN_FAILED",
                mapOf("error", t.getClass().getSimpleName() + ": " + t.getMessage()));
        }

        // 必须在注册插件后调用 super.onCreate，因为 BridgeActivity 在 super 内初始化 bridge。
        super.onCreate(savedInstanceState);
        // Reapplies the fullscreen flags once super.onCreate has run, then again after 250 ms and
        // after 1000 ms.
        scheduleImmersiveFullscreen();
        // bridge is the BridgeActivity field that super.onCreate fills in, so it can only be
        // checked from here on.
        Log.i(TAG, "SUPER_ONCREATE_DONE bridge=" + (bridge != null));
        NativeDirectReporter.report("NATIVE_DIRECT_SUPER_DONE",
            mapOf("bridgeNonNull", bridge != null));

        if (bridge != null) {
            // 诊断：验证 bridge 是否持有我们的插件实例。
            try {
                // The lookup name must match the name in the @CapacitorPlugin annotation on
                // NativeAssetStatsPlugin, or the handle comes back null.
                PluginHandle handle = bridge.getPlugin("NativeAssetStats");
                boolean handleOk = handle != null;
                // The && stops at a null handle, so getInstance is never called on null and
                // instanceOk stays false.
                boolean instanceOk = handleOk && handle.getInstance() != null;
                Log.i(TAG, "PLUGIN_LOOKUP_RESULT NativeAssetStats handle=" + handleOk
                    + (handleOk ? " instance=" + instanceOk : ""));
                Map<String, Object> payload = new HashMap<>();
                payload.put("pluginName", "NativeAssetStats");
                payload.put("handleNonNull", handleOk);
                payload.put("instanceNonNull", instanceOk);
                NativeDirectReporter.report("NATIVE_DIRECT_PLUGIN_LOOKUP", payload);
            } catch (Throwable t) {
                Log.e(TAG, "PLUGIN_LOOKUP_FAILED " + t.getMessage(), t);
                NativeDirectReporter.report("NATIVE_DIRECT_PLUGIN_LOOKUP_FAILED",
                    mapOf("error", t.getClass().getSimpleName() + ": " + t.getMessage()));
            }

            WebView wv;
            try {
                LocalAssetInterceptingClient client = new LocalAssetInterceptingClient(
                    bridge,
                    "assets.example"
                );
                bridge.setWebViewClient(client);
                Log.i(TAG, "NATIVE_CLIENT_INSTALLED host=assets.example");
                // The periodic reporter below starts only if building and installing the client
                // did not throw.
                NativeDirectReporter.report("NATIVE_DIRECT_CLIENT_INSTALLED",
                    mapOf("remoteHost", "assets.example"));
                // 启动周期上报
                LocalAssetInterceptingClient.startPeriodicReporter();
            } catch (Throwable t) {
                Log.e(TAG, "NATIVE_CLIENT_INSTALL_FAILED " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
                NativeDirectReporter.report("NATIVE_DIRECT_CLIENT_INSTALL_FAILED",
                    mapOf("error", t.getClass().getSimpleName() + ": " + t.getMessage()));
            }

            try {
                wv = bridge.getWebView();
            } catch (Throwable t) {
                Log.e(TAG, "RENDERER_PRIORITY_SET_FAILED " + t.getMessage(), t);
                // If the WebView cannot be fetched, onCreate ends here, with none of the steps
                // below applied.
                return;
            }
            // A null WebView also ends onCreate here, so the backgrounds and the renderer priority
            // are left unset.
            if (wv == null) return;

            // WebView 与窗口背景设为深色，避免 render 之前白闪。
            final int shellBg = 0xFF0A0908;
            // Each background call has its own try, so a failure on the WebView still lets the
            // window decor be painted.
            try { wv.setBackgroundColor(shellBg); } catch (Throwable ignored) {}
            try {
                android.view.Window window = getWindow();
                window.getDecorView().setBackgroundColor(shellBg);
            } catch (Throwable ignored) {}
            try {
                // This is the third fullscreen pass in onCreate: one direct call before
                // super.onCreate plus two scheduled calls, each running once now and twice later.
                // That gives seven applications in all.
                scheduleImmersiveFullscreen();

                // RENDERER_PRIORITY_IMPORTANT + waivedWhenNotVisible=false
                boolean rendererSet = false;
                // setRendererPriorityPolicy needs API 26. On older devices rendererSet stays false
                // and the report below still goes out with success=false.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    try {
                        wv.setRendererPriorityPolicy(
                            WebView.RENDERER_PRIORITY_IMPORTANT, false);
                        rendererSet = true;
                    } catch (Throwable ignored) {}
                }
                // The report is sent whether or not the policy was set, and it carries sdkInt so
                // failures can be told apart from old devices.
                Map<String, Object> rpPayload = new HashMap<>();
                rpPayload.put("success", rendererSet);
                rpPayload.put("priority", "RENDERER_PRIORITY_IMPORTANT");
                rpPayload.put("waivedWhenNotVisible", false);
                rpPayload.put("sdkInt", android.os.Build.VERSION.SDK_INT);
                NativeDirectReporter.report("NATIVE_WEBVIEW_RENDERER_PRIORITY_SET", rpPayload);
            } catch (Throwable t) {
                Log.e(TAG, "RENDERER_PRIORITY_SET_FAILED " + t.getMessage(), t);
            }
        } else {
            // Without a bridge, none of the WebView steps run: no client, no backgrounds and no
            // renderer priority.
            Log.e(TAG, "NATIVE_CLIENT_NOT_INSTALLED reason=bridge-null");
            NativeDirectReporter.report("NATIVE_DIRECT_CLIENT_NOT_INSTALLED",
                mapOf("reason", "bridge-null"));
        }
    }

    // ============================================================
    // 安卓全屏 (immersive sticky fullscreen)
    // ============================================================
    private void applyImmersiveFullscreen() {
        // Everything sits in one try, so an exception partway through leaves the later flags
        // unapplied and logs only a warning. Each call sets the same values, so running it many
        // times gives the same end state.
        try {
            android.view.Window window = getWindow();
            // Before a window exists there is nothing to change, so the method does nothing.
            if (window == null) return;

            // 全屏，取消半透明状态栏，由窗口绘制系统栏背景
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
            // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and FLAG_TRANSLUCENT_STATUS is cleared, which is why those two flag calls come
            // first.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // 透明 status bar + 透明导航栏
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // Android P+ 强制内容延伸到挖孔区域
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                // getAttributes hands back the parameters, but the cutout mode change only takes
                // effect once it is passed back through setAttributes.
                window.setAttributes(lp);
            }

            // 沉浸式粘性位
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // IMMERSIVE_STICKY lets a swipe reveal the bars briefly, after which they hide again.
            // On API 30 and later the insets controller block below also runs.
            window.getDecorView().setSystemUiVisibility(flags);

            // Android R+ 使用 WindowInsetsController 精细化控制
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // With false, the content lays out under the status and navigation bars instead of
                // being inset by them.
                window.setDecorFitsSystemWindows(false);
                android.view.WindowInsetsController ic = window.getInsetsController();
                if (ic != null) {
                    // A swipe shows the hidden bars only for a short time, matching the sticky
                    // flag used on older versions.
                    ic.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                    ic.hide(
                        android.view.WindowInsets.Type.statusBars()
                            | android.view.WindowInsets.Type.navigationBars()
                    );
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "IMMERSIVE_FULLSCREEN_FAILED " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Applies the flags now and posts two more runs on the decor view's queue, after 250 ms and
     * after 1000 ms, so flags reset in the meantime are set again. Posted runs are never removed,
     * so every call adds two more pending applications.
     */
    private void scheduleImmersiveFullscreen() {
        applyImmersiveFullscreen();
        try {
            // If the decor view cannot be fetched, the delayed runs are skipped and only the
            // immediate apply has happened.
            View decor = getWindow().getDecorView();
            decor.postDelayed(new Runnable() {
                @Override
                public void run() { applyImmersiveFullscreen(); }
            }, 250);
            decor.postDelayed(new Runnable() {
                @Override
                public void run() { applyImmersiveFullscreen(); }
            }, 1000);
        } catch (Throwable ignored) {
        }
    }

    // ============================================================
    // 生命周期 / 内存钩子
    // ============================================================
    private final long createdAtMs = System.currentTimeMillis();

    /**
     * uptimeMs is wall-clock time since this instance was constructed, not since onCreate. For
     * example, constructed at 1000 and reported at 4500 gives 3500.
     */
    private void lifecycle(String phase) {
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", phase);
            payload.put("uptimeMs", System.currentTimeMillis() - createdAtMs);
            payload.put("pid", android.os.Process.myPid());
            // This is true when the activity is being torn down for a configuration change such as
            // rotation, and false for a real exit.
            payload.put("isChangingConfigurations", isChangingConfigurations());
            NativeDirectReporter.report("NATIVE_ACTIVITY_LIFECYCLE", payload);
        } catch (Throwable ignored) {}
    }

    @Override public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the flags are set again each time the activity returns to
        // the foreground.
        scheduleImmersiveFullscreen();
        lifecycle("RESUME");
    }
    /**
     * Pause, stop and destroy are reported before calling super, while the activity is still in
     * its earlier state.
     */
    @Override public void onPause() { lifecycle("PAUSE"); super.onPause(); }
    @Override public void onStop() { lifecycle("STOP"); super.onStop(); }
    @Override public void onDestroy() { lifecycle("DESTROY"); super.onDestroy(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers a reapply, for example after a dialog or the notification
        // shade closes. Losing focus does nothing.
        if (hasFocus) scheduleImmersiveFullscreen();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("level", level);
            payload.put("uptimeMs", System.currentTimeMillis() - createdAtMs);
            payload.put("pid", android.os.Process.myPid());
            NativeDirectReporter.report("NATIVE_TRIM_MEMORY", payload);
            if (bridge != null && bridge.getWebView() != null) {
                // Posting runs the script later on the WebView's thread. For level 60 the page
                // receives detail {level:60}, a number because level is an int.
                bridge.getWebView().post(new Runnable() {
                    @Override public void run() {
                        try {
                            // level is a method parameter that is never reassigned, which is what
                            // lets the anonymous Runnable capture it.
                            bridge.getWebView().evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('xy-native-trim-memory',{detail:{level:" + level + "}}))",
                                null
                            );
                        } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("uptimeMs", System.currentTimeMillis() - createdAtMs);
            payload.put("pid", android.os.Process.myPid());
            // Only reported; unlike trim-memory, nothing is sent to the page.
            NativeDirectReporter.report("NATIVE_LOW_MEMORY", payload);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns a new mutable single-entry HashMap. The value may be null, since HashMap accepts
     * null values.
     */
    private static Map<String, Object> mapOf(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }
}
