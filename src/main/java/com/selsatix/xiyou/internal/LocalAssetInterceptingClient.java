/*
 * Serves image GETs for the configured remote host from the APK's assets instead of the network,
 * and reports statistics about that serving. Requests for paths under /images/ with an image
 * extension are mapped to "public" plus the path and opened from the AssetManager; anything else
 * falls back to Capacitor's normal handling. The constructor first copies a nativeAssets toggle
 * from the launch intent into SharedPreferences, then runs a self-test whose outcome sets the
 * static flags that gate every later interception. Counters, flags and the two count maps are
 * static, so every instance in the process shares them, and the periodic reporter and
 * getStatsSnapshot read them. startPeriodicReporter has to be called separately to start the
 * 30-second summaries, and onRenderProcessGone recovers from renderer loss by recreating the
 * activity.
 */
package com.selsatix.xiyou.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends Capacitor's BridgeWebViewClient and overrides shouldInterceptRequest
 * so that any GET for an image path under /images/... on the remote host is
 * served from the APK's public/ asset folder instead of the network.
 *
 * 诊断日志
 * ----------------
 *   - Constructor 时立即 Log.i("NATIVE_CLIENT_CONSTRUCTED")
 *   - 执行 selfTest（读取一个已知图并 list 整个 images 目录）
 *   - 第 1–20 次 request 无论 hit/miss 都 Log.i 一行
 *   - 汇总统计（hit/miss/bypass counts, top paths）通过 NativeDirectReporter 上报
 */
public class LocalAssetInterceptingClient extends BridgeWebViewClient {

  private static final String TAG = "TDQ_ASSET";
  private static final String PREFS_NAME = "xy_native_asset_flags";
  /**
   * When this preference is true, interception is off: runSelfTest reads it, while the
   * launch-intent query and a ?nativeAssets=0 image request write it, so it persists across
   * launches.
   */
  private static final String PREF_KEY_DISABLED = "nativeAssetsDisabled";
  private final Bridge bridge;
  private final AssetManager assets;
  /**
   * Compared case-insensitively with each request's host; only exact host matches are served
   * locally.
   */
  private final String remoteHost;
  private final SharedPreferences prefs;

  // ---- 统计 ----
  public static final AtomicInteger hitCount = new AtomicInteger(0);
  /**
   * These counters are static and outlive any one client instance, so they keep counting across
   * activity recreation within the same process.
   */
  public static final AtomicInteger missCount = new AtomicInteger(0);
  public static final AtomicInteger bypassCount = new AtomicInteger(0);
  /**
   * Set once when the class is initialised, and exposed as lastResetAt in getStatsSnapshot.
   */
  public static final AtomicLong lastResetAtMs = new AtomicLong(System.currentTimeMillis());

  // ---- 诊断状态 ----
  public static volatile boolean selfTestOk = false;
  /**
   * Starts true but runSelfTest overwrites it; volatile so WebView request threads see changes
   * made on other threads.
   */
  public static volatile boolean interceptEnabled = true;
  public static volatile int characterPortraitCount = 0;
  public static volatile boolean apkAssetRootExists = false;
  public static volatile boolean characterPortraitDirExists = false;
  public static volatile String selfTestError = "";

  // ---- Top paths + bypass reasons 快照 ----
  private static final Map<String, Integer> topMissPaths = new LinkedHashMap<>();
  /**
   * Insertion-ordered maps guarded by topPathsLock; when they overflow, the earliest-inserted key
   * is dropped, not the lowest count.
   */
  private static final Map<String, Integer> topBypassReasons = new LinkedHashMap<>();
  private static final Object topPathsLock = new Object();
  /**
   * The maps may grow to twice these limits before eviction: 20 miss paths and 24 bypass reasons.
   */
  private static final int MAX_TOP_PATHS = 10;
  private static final int MAX_TOP_REASONS = 12;

  // ---- 前 N 次请求强制 Log.i ----
  private static final int VERBOSE_FIRST_N = 20;
  /**
   * Per instance, so a newly constructed client restarts verbose logging at sequence 1.
   */
  private final AtomicInteger requestSeq = new AtomicInteger(0);

  // ---- 周期汇总上报 ----
  private static volatile boolean periodicStarted = false;
  /**
   * Null until startPeriodicReporter runs; periodicTask stops rescheduling itself while it is
   * null.
   */
  private static Handler periodicHandler;
  private static final Runnable periodicTask = new Runnable() {
    @Override
    public void run() {
      try {
        // The counters are read once so that totals and deltas in one report agree; with h=50 and
        // lastReportedHit=30, hitDelta is 20.
        int h = hitCount.get(), m = missCount.get(), b = bypassCount.get();
        Map<String, Object> p = new HashMap<>();
        p.put("hitCount", h);
        p.put("missCount", m);
        p.put("bypassCount", b);
        p.put("hitDelta", h - lastReportedHit);
        p.put("missDelta", m - lastReportedMiss);
        p.put("bypassDelta", b - lastReportedBypass);
        p.put("interceptEnabled", interceptEnabled);
        p.put("selfTestOk", selfTestOk);
        p.put("selfTestError", selfTestError);
        p.put("characterPortraitCount", characterPortraitCount);
        // The maps are copied under the lock so the report never iterates a map that request
        // threads are changing.
        synchronized (topPathsLock) {
          p.put("topMissPaths", new HashMap<>(topMissPaths));
          p.put("topBypassReasons", new HashMap<>(topBypassReasons));
        }
        NativeDirectReporter.report("NATIVE_DIRECT_INTERCEPT_SUMMARY", p);
        // Baselines advance only after a successful report; if report throws, the next run's
        // deltas cover both intervals.
        lastReportedHit = h;
        lastReportedMiss = m;
        lastReportedBypass = b;
      } catch (Throwable t) {
        Log.w(TAG, "periodicTask error: " + t.getMessage());
      } finally {
        // 每 30 秒重新上报
        if (periodicHandler != null) {
          // Rescheduling sits in finally so that a failed report does not end the 30-second cycle.
          periodicHandler.postDelayed(this, 30_000L);
        }
      }
    }
  };
  /**
   * Baselines for the delta fields, written only inside periodicTask.
   */
  private static int lastReportedMiss = 0;
  private static int lastReportedHit = 0;
  private static int lastReportedBypass = 0;

  // ---- 频率控制 ----
  private final AtomicLong lastLogAtMs = new AtomicLong(0);
  /**
   * Together with LOG_INTERVAL_REQS and LOG_INTERVAL_MS, throttles the logcat summary in
   * maybeLogcatSummary.
   */
  private final AtomicInteger reqsSinceLastLog = new AtomicInteger(0);
  private static final int LOG_INTERVAL_REQS = 100;
  private static final long LOG_INTERVAL_MS = 5000L;

  public LocalAssetInterceptingClient(Bridge bridge, String remoteHost) {
    super(bridge);
    // 首条日志立即打出，连过滤 NATIVE_ 的 logcat tag 都捕获不到的话说明 Client 根本没被挂上
    Log.i(TAG, "NATIVE_CLIENT_CONSTRUCTED remoteHost=" + remoteHost);
    this.bridge = bridge;
    this.assets = bridge.getActivity().getAssets();
    this.remoteHost = remoteHost;
    // Private preferences file shared with the intent and query toggles.
    this.prefs = bridge.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    Map<String, Object> p = new HashMap<>();
    p.put("remoteHost", remoteHost);
    NativeDirectReporter.report("NATIVE_DIRECT_CLIENT_CONSTRUCTED", p);

    // The intent is applied before the self-test because runSelfTest reads PREF_KEY_DISABLED, so a
    // launch with ?nativeAssets=0 takes effect in this same session.
    applyInitialIntentQuery();
    runSelfTest();
  }

  /** WebView renderer crash/OOM: recover by reloading instead of killing the app. */
  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    boolean didCrash = false;
    // RenderProcessGoneDetail.didCrash exists only from API 26, so older devices report false; any
    // exception leaves the default.
    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null) didCrash = detail.didCrash(); } catch (Throwable ignored) {}
    try {
      Map<String, Object> p = new HashMap<>();
      p.put("didCrash", didCrash);
      p.put("url", view != null ? view.getUrl() : null);
      // Always true because this method always returns true.
      p.put("handled", true);
      NativeDirectReporter.report("WEBVIEW_RENDER_PROCESS_GONE", p);
    } catch (Throwable ignored) {}
    // Returning true tells Android not to terminate the app; the reload is posted to the view's thread.
    try {
      NativeDirectReporter.report("NATIVE_WEBVIEW_RECOVERY_STARTED", null);
      if (view != null) {
        // The recovery is posted rather than run inline, so it executes after this callback has
        // returned.
        view.post(new Runnable() {
          @Override
          public void run() {
            try {
              view.setBackgroundColor(0xFF0A0908);
              // A WebView whose renderer is gone can't be reused: recreating the activity builds a
              // new bridge and WebView, and Capacitor destroys this one when it is detached.
              bridge.getActivity().recreate();
              NativeDirectReporter.report("NATIVE_WEBVIEW_RECOVERY_DONE", null);
            } catch (Throwable t) {
              Map<String, Object> e = new HashMap<>();
              e.put("error", t.getClass().getSimpleName() + ":" + t.getMessage());
              NativeDirectReporter.report("NATIVE_WEBVIEW_RECOVERY_FAILED", e);
            }
          }
        });
      }
    } catch (Throwable t) {
      Map<String, Object> error = new HashMap<>();
      error.put("error", t.getClass().getSimpleName() + ":" + t.getMessage());
      NativeDirectReporter.report("NATIVE_WEBVIEW_RECOVERY_FAILED", error);
    }
    // Returning true keeps the process alive even when the view is null and no recovery was
    // posted.
    return true;
  }

  /** 启动时从 Intent 读 ?nativeAssets=0/1 参数写入 SharedPref 作为开关 */
  private void applyInitialIntentQuery() {
    try {
      Intent intent = bridge.getActivity().getIntent();
      // With no data URI or query, the stored preference stays unchanged.
      if (intent == null || intent.getData() == null) return;
      String q = intent.getData().getQuery();
      if (q == null) return;
      // Substring checks, with 0 tested first; a query such as "a=1&nativeAssets=0" disables, and
      // the setting persists until a later ?nativeAssets=1.
      if (q.contains("nativeAssets=0")) {
        prefs.edit().putBoolean(PREF_KEY_DISABLED, true).apply();
        Log.w(TAG, "NATIVE_ASSET_INIT initial-intent ?nativeAssets=0 → DISABLED (SharedPref)");
      } else if (q.contains("nativeAssets=1")) {
        prefs.edit().putBoolean(PREF_KEY_DISABLED, false).apply();
        Log.i(TAG, "NATIVE_ASSET_INIT initial-intent ?nativeAssets=1 → ENABLED (SharedPref)");
      }
    } catch (Throwable t) {
      Log.w(TAG, "applyInitialIntentQuery failed: " + t.getMessage());
    }
  }

  /** 自检：验证 res/asset 是否可读，且 character portrait 目录非空 */
  private void runSelfTest() {
    try {
      // 1. 探针已知图：unit-jinjiao-cast-sheet.png
      String probe = "public/images/_optimized/pa79c/sheets_1024/unit-jinjiao-cast-sheet.png";
      // Each check throws on failure, so every failure ends in the catch block, which turns
      // interception off.
      String[] root = assets.list("public/images");
      apkAssetRootExists = root != null && root.length > 0;
      if (!apkAssetRootExists) {
        throw new IOException("public/images root empty");
      }
      // Reading one byte shows the probe asset can really be opened, not just listed; read returns
      // -1 for an empty file.
      try (InputStream is = assets.open(probe)) {
        int b = is.read();
        if (b < 0) throw new IOException("unit-jinjiao read empty");
      }

      // 2. character portraits 目录
      String[] portraitList = assets.list("public/images/ui/battle/third-batch-20260715");
      characterPortraitDirExists = portraitList != null && portraitList.length > 0;
      // Set before the emptiness check so that the failure report still carries the real count.
      characterPortraitCount = portraitList != null ? portraitList.length : 0;
      if (!characterPortraitDirExists) {
        throw new IOException("third-batch battle UI dir empty");
      }
      // 读一张 portrait（确保不是只列表能访问但实际没图）
      try (InputStream is = assets.open("public/images/ui/battle/third-batch-20260715/settings-attack-base.webp")) {
        int b = is.read();
        if (b < 0) throw new IOException("settings-attack-base.webp read empty");
      }

      selfTestOk = true;
      selfTestError = "";
      // Only a passing self-test consults the preference; the failure path forces interception off
      // whatever is stored.
      interceptEnabled = !prefs.getBoolean(PREF_KEY_DISABLED, false);

      Log.i(TAG, String.format(
        "NATIVE_ASSET_INIT selfTest=ok apkAssetRoot=%s characterPortraitDir=%s characterPortraitCount=%d enabled=%s",
        apkAssetRootExists, characterPortraitDirExists, characterPortraitCount, interceptEnabled));

      Map<String, Object> stp = new HashMap<>();
      stp.put("selfTestOk", true);
      stp.put("apkAssetRootExists", apkAssetRootExists);
      stp.put("characterPortraitDirExists", characterPortraitDirExists);
      stp.put("characterPortraitCount", characterPortraitCount);
      stp.put("enabled", interceptEnabled);
      NativeDirectReporter.report("NATIVE_DIRECT_SELF_TEST", stp);

    } catch (Throwable t) {
      selfTestOk = false;
      // Because the flags are static, one failure disables interception process-wide until a later
      // instance passes its self-test.
      interceptEnabled = false;
      // Falls back to the exception's class name when it has no message.
      selfTestError = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      Log.e(TAG, "NATIVE_ASSET_INIT selfTest=fail reason=" + selfTestError);

      Map<String, Object> stp = new HashMap<>();
      stp.put("selfTestOk", false);
      stp.put("selfTestError", selfTestError);
      stp.put("apkAssetRootExists", apkAssetRootExists);
      stp.put("characterPortraitDirExists", characterPortraitDirExists);
      stp.put("characterPortraitCount", characterPortraitCount);
      NativeDirectReporter.report("NATIVE_DIRECT_SELF_TEST", stp);
    }
  }

  /** 启动周期汇总上报（只启动一次） */
  public static synchronized void startPeriodicReporter() {
    // The synchronized method plus this flag ensure only one HandlerThread and one task chain are
    // ever created.
    if (periodicStarted) return;
    periodicStarted = true;
    HandlerThread ht = new HandlerThread("NativeInterceptSummary");
    ht.start();
    periodicHandler = new Handler(ht.getLooper());
    // The first summary comes after 5 s, and periodicTask then repeats every 30 s.
    periodicHandler.postDelayed(periodicTask, 5000L);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // The sequence starts at 1, so the first 20 requests for this instance get verbose logs.
    int seq = requestSeq.incrementAndGet();
    // ---- 诊断前 N 次请求：无论 hit/miss 都强制 Log.i ----
    if (seq <= VERBOSE_FIRST_N) {
      try {
        Uri u = request.getUrl();
        String host = u != null ? u.getHost() : "?";
        String path = u != null ? u.getPath() : "?";
        String method = request.getMethod();
        Log.i(TAG, "NATIVE_REQUEST seq=" + seq + " method=" + method
          + " host=" + host + " path=" + path);
      } catch (Throwable t) {
        Log.w(TAG, "NATIVE_REQUEST seq=" + seq + " log-failed: " + t.getMessage());
      }
    }

    // tryIntercept records its own bypasses and misses; hits are recorded here because only this
    // method knows a response was produced.
    WebResourceResponse resp = tryIntercept(request);
    if (resp != null) {
      String path = request.getUrl() != null ? request.getUrl().getPath() : "?";
      recordHit(path, seq);
      return resp;
    }
    // A null from tryIntercept hands the request to BridgeWebViewClient unchanged.
    return super.shouldInterceptRequest(view, request);
  }

  private WebResourceResponse tryIntercept(WebResourceRequest request) {
    int seq = requestSeq.get();
    // Both the switch and the self-test result must allow interception.
    if (!interceptEnabled || !selfTestOk) {
      recordBypass("global-disabled", seq);
      return null;
    }
    if (!"GET".equalsIgnoreCase(request.getMethod())) {
      recordBypass("non-get", seq);
      return null;
    }
    Map<String, String> headers = request.getRequestHeaders();
    // Range requests go to the network because the local response always returns the whole asset
    // stream.
    if (headers != null && (headers.containsKey("Range") || headers.containsKey("range"))) {
      recordBypass("range-request", seq);
      return null;
    }
    Uri url = request.getUrl();
    if (url == null) { recordBypass("null-url", seq); return null; }
    String host = url.getHost();
    // A missing host bypasses as well, and the comparison ignores letter case.
    if (host == null || !remoteHost.equalsIgnoreCase(host)) {
      recordBypass("host-mismatch", seq);
      return null;
    }
    String path = url.getPath();
    if (path == null || !path.startsWith("/images/")) {
      recordBypass("path-not-images", seq);
      return null;
    }
    // Any ".." is refused before the path becomes an asset path.
    if (path.contains("..")) {
      recordBypass("path-traversal", seq);
      return null;
    }
    // The lowercased copy drives only the extension and MIME checks; the lookup uses the original
    // path because asset names are case-sensitive.
    String lower = path.toLowerCase();
    boolean validExt = lower.endsWith(".png") || lower.endsWith(".webp")
      || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
      || lower.endsWith(".gif") || lower.endsWith(".svg");
    if (!validExt) { recordBypass("ext-not-image", seq); return null; }
    // These are substring checks in a fixed order: "nocache=1&nativeAssets=0" bypasses as
    // query-nocache without disabling anything.
    String q = url.getQuery();
    if (q != null) {
      if (q.contains("nocache=1")) { recordBypass("query-nocache", seq); return null; }
      if (q.contains("remote=1")) { recordBypass("query-remote", seq); return null; }
      // This persists the switch and clears the static flag, so every later request bypasses as
      // global-disabled, in this and later launches.
      if (q.contains("nativeAssets=0")) {
        prefs.edit().putBoolean(PREF_KEY_DISABLED, true).apply();
        interceptEnabled = false;
        Log.w(TAG, "query ?nativeAssets=0 → DISABLED for this session");
        recordBypass("query-disable", seq);
        return null;
      }
    }
    String fragment = url.getFragment();
    // Matches "remote" anywhere in the fragment, for example "#remote-only".
    if (fragment != null && fragment.contains("remote")) {
      recordBypass("fragment-remote", seq); return null;
    }

    // For example, "/images/ui/a.png" is looked up as "public/images/ui/a.png".
    String assetPath = "public" + path;
    InputStream stream = tryOpen(assetPath);
    // If that fails, the lookup is retried with the URLDecoder form when it differs, for example
    // "/images/a+b.png" becomes "public/images/a b.png"; decoding errors are ignored and leave a
    // miss.
    if (stream == null) {
      try {
        String decoded = URLDecoder.decode(path, "UTF-8");
        if (!decoded.equals(path)) {
          stream = tryOpen("public" + decoded);
        }
      } catch (Throwable ignored) {}
    }
    if (stream == null) {
      recordMiss(path, seq);
      return null;
    }

    // validExt has already passed, so one of the listed image types always matches here.
    String mime = guessMime(lower);
    Map<String, String> respHeaders = new HashMap<>();
    // A one-year immutable cache lifetime, a wildcard CORS origin and a marker header identify a
    // locally served response.
    respHeaders.put("Cache-Control", "max-age=31536000, immutable");
    respHeaders.put("Access-Control-Allow-Origin", "*");
    respHeaders.put("X-Native-Intercept", "1");
    // The charset is null and the open asset stream is handed to the WebView as the body.
    WebResourceResponse response = new WebResourceResponse(mime, null, stream);
    response.setResponseHeaders(respHeaders);
    return response;
  }

  private InputStream tryOpen(String assetPath) {
    try {
      // A missing asset throws IOException, which becomes null and so a miss.
      return assets.open(assetPath, AssetManager.ACCESS_STREAMING);
    } catch (IOException e) {
      return null;
    }
  }

  private void recordHit(String path, int seq) {
    hitCount.incrementAndGet();
    // Hits are logged only for the first 20 sequence numbers; after that they appear only in the
    // counts.
    if (seq <= VERBOSE_FIRST_N) {
      Log.i(TAG, "NATIVE_INTERCEPT_HIT seq=" + seq + " path=" + path);
    }
    maybeLogcatSummary();
  }

  private void recordMiss(String path, int seq) {
    missCount.incrementAndGet();
    boolean firstTimePath;
    synchronized (topPathsLock) {
      Integer prev = topMissPaths.get(path);
      firstTimePath = (prev == null);
      // Updating an existing key keeps its insertion position, so eviction follows when a path
      // first missed.
      topMissPaths.put(path, prev == null ? 1 : prev + 1);
      // For example, the 21st distinct path removes the earliest-inserted path even if that one
      // has the highest count.
      while (topMissPaths.size() > MAX_TOP_PATHS * 2) {
        String firstKey = topMissPaths.keySet().iterator().next();
        topMissPaths.remove(firstKey);
      }
    }
    // Every miss is logged at warn level, without throttling.
    Log.w(TAG, "NATIVE_INTERCEPT_MISS seq=" + seq + " path=" + path);
    // Only a path's first miss is reported remotely; a path that was evicted and misses again is
    // reported again.
    if (firstTimePath) {
      Map<String, Object> p = new HashMap<>();
      p.put("path", path);
      p.put("seq", seq);
      p.put("missTotal", missCount.get());
      NativeDirectReporter.report("NATIVE_DIRECT_MISS", p);
    }
    maybeLogcatSummary();
  }

  private void recordBypass(String reason, int seq) {
    bypassCount.incrementAndGet();
    synchronized (topPathsLock) {
      Integer prev = topBypassReasons.get(reason);
      topBypassReasons.put(reason, prev == null ? 1 : prev + 1);
      while (topBypassReasons.size() > MAX_TOP_REASONS * 2) {
        String firstKey = topBypassReasons.keySet().iterator().next();
        topBypassReasons.remove(firstKey);
      }
    }
    // The seq > 0 guard skips verbose logs for a bypass that arrives before the counter has
    // advanced.
    if (seq > 0 && seq <= VERBOSE_FIRST_N) {
      Log.i(TAG, "NATIVE_INTERCEPT_BYPASS seq=" + seq + " reason=" + reason);
    }
    maybeLogcatSummary();
  }

  private void maybeLogcatSummary() {
    long now = System.currentTimeMillis();
    // Each hit, miss or bypass calls this once, so the count equals the intercept decisions since
    // the last summary.
    int reqs = reqsSinceLastLog.incrementAndGet();
    long last = lastLogAtMs.get();
    // A summary is logged after 100 decisions or 5 s; the first call logs at once because
    // lastLogAtMs starts at 0.
    if (reqs >= LOG_INTERVAL_REQS || (now - last) >= LOG_INTERVAL_MS) {
      // compareAndSet lets only one thread log per window; a thread that loses the race skips
      // logging.
      if (lastLogAtMs.compareAndSet(last, now)) {
        reqsSinceLastLog.set(0);
        Log.i(TAG, String.format(
          "NATIVE_ASSET_SUMMARY hit=%d miss=%d bypass=%d enabled=%s selfTest=%s",
          hitCount.get(), missCount.get(), bypassCount.get(),
          interceptEnabled, selfTestOk
        ));
      }
    }
  }

  /**
   * Expects an already lowercased path; unknown extensions get a generic binary type.
   */
  private String guessMime(String lower) {
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".webp")) return "image/webp";
    if (lower.endsWith(".gif")) return "image/gif";
    if (lower.endsWith(".svg")) return "image/svg+xml";
    return "application/octet-stream";
  }

  /** 统计快照 */
  public static Map<String, Object> getStatsSnapshot() {
    Map<String, Object> out = new HashMap<>();
    out.put("hitCount", hitCount.get());
    out.put("missCount", missCount.get());
    out.put("bypassCount", bypassCount.get());
    // Constant true: any caller that reaches this snapshot has the class loaded.
    out.put("interceptInstalled", true);
    out.put("enabled", interceptEnabled);
    out.put("selfTestOk", selfTestOk);
    out.put("selfTestError", selfTestError);
    out.put("apkAssetRootExists", apkAssetRootExists);
    out.put("characterPortraitDirExists", characterPortraitDirExists);
    out.put("characterPortraitCount", characterPortraitCount);
    out.put("lastResetAt", lastResetAtMs.get());
    // The maps are copied under the lock, so callers get a stable copy they may modify freely.
    synchronized (topPathsLock) {
      out.put("topMissPaths", new HashMap<>(topMissPaths));
      out.put("topBypassReasons", new HashMap<>(topBypassReasons));
    }
    return out;
  }
}
