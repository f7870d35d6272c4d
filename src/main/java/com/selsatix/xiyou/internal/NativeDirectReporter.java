/*
 * Sends native app events straight to the backend's client-log endpoint as JSON, each tagged with
 * app, device and session details gathered once. init stores those details in static fields,
 * builds a session id from the Android ID and a nonce kept in SharedPreferences, and starts a
 * background HandlerThread. report stamps each event with a sequence number and timings, then
 * queues doPost on that thread. doPost wraps the event in a one-entry logs array, POSTs it and
 * logs the outcome under NATIVE_DIRECT_* markers.
 */
package com.selsatix.xiyou.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生直报：把版本/设备/session 信息连同业务事件直接 POST 给后端，不经过 WebView。
 *
 * 入口：
 *   - NativeDirectReporter.init(Context)：初始化 session 与后台线程
 *   - NativeDirectReporter.report(event, payload)：把一条事件异步 POST 给后端
 *   - URL = ProductionEndpoints.CLIENT_LOG_URL
 *   - body = sessionId + logs[]，logcat 带 NATIVE_DIRECT_* 关键字
 */
public final class NativeDirectReporter {

    private static final String TAG = "TDQ_ASSET";
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final String PREFS = "xy_native_direct_reporter";

    /**
     * Set only as the last step of a successful init, so after a failed init this stays false, a
     * later init call retries, and report keeps skipping.
     */
    private static volatile boolean initialized = false;
    /**
     * Keeps this placeholder until init succeeds, and getSessionId returns it until then.
     */
    private static String sessionId = "native-unknown";
    private static String appVersionName = "?";
    private static long appVersionCode = 0;
    private static String packageName = "?";
    private static String deviceModel = "?";
    private static String androidVersion = "?";
    private static long initEpochMs = 0;
    /**
     * Shared counter across all reports; the first report gets seq 1, which drives the
     * success-logging throttle in doPost.
     */
    private static final AtomicLong seq = new AtomicLong(0);

    /**
     * Posts run one at a time in submission order, so a request stalled by the 5 s connect and 5 s
     * read timeouts delays every request queued behind it.
     */
    private static Handler bgHandler;

    private NativeDirectReporter() {}

    /** 只初始化一次；sessionId 由 android_id 前 8 位与持久化的随机 nonce 组成 */
    public static synchronized void init(Context ctx) {
        if (initialized) return;
        try {
            Context appCtx = ctx.getApplicationContext();
            packageName = appCtx.getPackageName();
            // A failed version lookup is swallowed, leaving the "?" and 0 defaults in place.
            try {
                PackageInfo pi = appCtx.getPackageManager().getPackageInfo(packageName, 0);
                appVersionName = pi.versionName != null ? pi.versionName : "?";
                // getLongVersionCode exists from API 28; older devices fall back to the int
                // versionCode widened to long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    appVersionCode = pi.getLongVersionCode();
                } else {
                    @SuppressWarnings("deprecation")
                    long vc = pi.versionCode;
                    appVersionCode = vc;
                }
            } catch (Throwable ignored) {}
            deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            androidVersion = "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
            // This is the wall time at init; every entry's ts is milliseconds
            // since this moment.
            initEpochMs = System.currentTimeMillis();

            // Stays "?" if the lookup throws, and becomes "noid" when the ID comes back null or
            // empty.
            String androidId = "?";
            try {
                androidId = Settings.Secure.getString(
                    appCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null || androidId.isEmpty()) androidId = "noid";
            } catch (Throwable ignored) {}
            SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String nonce = sp.getString("nonce", null);
            // The nonce is created once and persisted, so the session id stays the same across
            // launches until app data is cleared; apply writes it asynchronously.
            if (nonce == null) {
                // The first 8 characters of a random UUID string are its first hex group.
                nonce = UUID.randomUUID().toString().substring(0, 8);
                sp.edit().putString("nonce", nonce).apply();
            }
            // Example: Android ID 0123456789abcdef and nonce 1a2b3c4d give
            // native-01234567-1a2b3c4d.
            sessionId = "native-"
                + (androidId.length() > 8 ? androidId.substring(0, 8) : androidId)
                + "-" + nonce;

            HandlerThread ht = new HandlerThread("NativeDirectReporter");
            ht.start();
            bgHandler = new Handler(ht.getLooper());
            // The flag flips only after bgHandler is assigned, so a report that sees it true also
            // finds a handler.
            initialized = true;

            Log.i(TAG, "NATIVE_DIRECT_REPORTER_INIT sessionId=" + sessionId
                    + " app=" + appVersionName + "(" + appVersionCode + ")"
                    + " device=" + deviceModel + " " + androidVersion);
        } catch (Throwable t) {
            // A failure here leaves initialized false, while fields assigned before the failure
            // keep their new values.
            Log.e(TAG, "NATIVE_DIRECT_REPORTER_INIT_FAILED " + t.getMessage(), t);
        }
    }

    /**
     * 发一条原生业务事件给后端。
     * POST 跑在单独 HandlerThread 上，不会阻塞调用线程。
     * POST 失败都写 Log.w；成功日志只记前 5 次和每第 20 次。
     */
    public static void report(final String event, final Map<String, Object> payload) {
        // Events reported before init, or after a failed init, are dropped rather than queued.
        if (!initialized || bgHandler == null) {
            Log.w(TAG, "NATIVE_DIRECT_REPORT_SKIPPED not-initialized event=" + event);
            return;
        }
        // Sequence and timestamps are taken on the caller's thread, so they follow call order, not
        // the time the background post runs.
        final long seqId = seq.incrementAndGet();
        // Example: init at wall time 1,000,000 ms and a report at 1,003,500 ms give ts 3500.
        final long ts = System.currentTimeMillis() - initEpochMs;
        final long wallMs = System.currentTimeMillis();
        // The payload map is read only when doPost runs, so changes the caller makes after report
        // returns can appear in the sent entry.
        bgHandler.post(() -> doPost(event, payload, seqId, ts, wallMs));
    }

    private static void doPost(String event, Map<String, Object> payload,
                               long seqId, long ts, long wallMs) {
        HttpURLConnection conn = null;
        try {
            JSONObject entry = new JSONObject();
            entry.put("ts", ts);
            entry.put("wallMs", wallMs);
            entry.put("seq", seqId);
            entry.put("level", "info");
            entry.put("tag", "native-direct");
            entry.put("event", event);

            // Base fields go in first, so a payload key with the same name replaces them.
            JSONObject pl = new JSONObject();
            pl.put("appVersionName", appVersionName);
            pl.put("appVersionCode", appVersionCode);
            pl.put("packageName", packageName);
            pl.put("deviceModel", deviceModel);
            pl.put("androidVersion", androidVersion);
            if (payload != null) {
                for (Map.Entry<String, Object> e : payload.entrySet()) {
                    Object v = e.getValue();
                    if (v == null) {
                        pl.put(e.getKey(), JSONObject.NULL);
                    } else if (v instanceof Map) {
                        JSONObject inner = new JSONObject();
                        for (Map.Entry<?, ?> e2 : ((Map<?, ?>) v).entrySet()) {
                            inner.put(String.valueOf(e2.getKey()), e2.getValue());
                        }
                        pl.put(e.getKey(), inner);
                    } else if (v instanceof Iterable) {
                        JSONArray arr = new JSONArray();
                        for (Object it : (Iterable<?>) v) arr.put(it);
                        pl.put(e.getKey(), arr);
                    } else {
                        pl.put(e.getKey(), v);
                    }
                }
            }
            entry.put("payload", pl);

            // The body always carries exactly one entry: sessionId plus a logs array of length
            // one.
            JSONArray logs = new JSONArray();
            logs.put(entry);
            JSONObject body = new JSONObject();
            body.put("sessionId", sessionId);
            body.put("logs", logs);

            byte[] payloadBytes = body.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL(ProductionEndpoints.CLIENT_LOG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Native-Direct", "1");
            // Sends the exact byte count as Content-Length instead of chunking; this must be set
            // before the output stream is opened.
            conn.setFixedLengthStreamingMode(payloadBytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(payloadBytes);
            }

            // Any status outside 200–299 is logged with roughly the first 500 characters of the
            // response, and the event is not retried.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                StringBuilder errBody = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                            conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream(),
                            StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        errBody.append(line);
                        if (errBody.length() > 500) break;
                    }
                } catch (Throwable ignored) {}
                Log.w(TAG, "NATIVE_DIRECT_POST_FAIL seq=" + seqId + " code=" + code
                        + " event=" + event + " body=" + errBody);
            } else if (seqId <= 5 || seqId % 20 == 0) {
                // 只记前 5 次 + 每 20 次，避免 logcat 刷屏
                Log.i(TAG, "NATIVE_DIRECT_POST_OK seq=" + seqId + " code=" + code + " event=" + event);
            }
        } catch (JSONException je) {
            // The JSON is built before any connection is opened, so nothing is sent for that
            // event.
            Log.w(TAG, "NATIVE_DIRECT_POST_JSON_FAIL event=" + event + ": " + je.getMessage());
        } catch (Throwable t) {
            Log.w(TAG, "NATIVE_DIRECT_POST_ERR seq=" + seqId + " event=" + event
                    + ": " + t.getClass().getSimpleName() + " " + t.getMessage());
        } finally {
            // Runs on every path, releasing the connection even after an exception.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    public static String getSessionId() {
        return sessionId;
    }
}
