/*
 * Sends reports through NativeDirectReporter after a launch and reads them back from the
 * client-log backend. One test checks the envelope, the app and device fields added to every
 * payload, and how nested maps, lists and null are converted. The other checks that a rejected
 * POST is logged and does not stop the next report.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Job 7: each report is POSTed to the client-log backend as {sessionId, logs:[entry]}. */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    @Before
    public void start() {
        Device.launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void reportReachesBackendWithSessionAndConvertedPayload() throws Exception {
        int mark = Device.mark();
        Map<String, Object> payload = new HashMap<>();
        payload.put("screen", "battle");
        payload.put("counts", Map.of("hit", 3));
        payload.put("paths", Arrays.asList("/images/a.png", "/images/b.png"));
        // A HashMap is used because Map.of rejects null values, and the null must reach the
        // backend as JSON null.
        payload.put("error", null);
        NativeDirectReporter.report("TEST_REPORT", payload);

        Device.awaitEntry(mark, "TEST_REPORT");
        // awaitEntry returns only the payload, so the whole line is found again to read sessionId,
        // which sits beside the entry.
        JSONObject line = Device.backend().received().stream()
            .filter(l -> "TEST_REPORT".equals(l.optJSONObject("entry").optString("event"))).findFirst().get();
        assertEquals(NativeDirectReporter.getSessionId(), line.getString("sessionId"));
        assertTrue(line.getString("sessionId").startsWith("native-"));
        JSONObject entry = line.getJSONObject("entry");
        assertTrue(entry.getLong("seq") > 0);
        assertTrue(entry.getLong("ts") >= 0);
        assertEquals("native-direct", entry.getString("tag"));
        JSONObject p = entry.getJSONObject("payload");
        // These keys were not passed in; the reporter merges them into the payload next to the
        // caller's own keys.
        assertEquals("1.0", p.getString("appVersionName"));
        assertEquals(1, p.getLong("appVersionCode"));
        assertEquals("com.selsatix.xiyou.internal", p.getString("packageName"));
        assertTrue(p.getString("androidVersion").contains("SDK 35"));
        assertTrue(p.has("deviceModel"));
        assertEquals("battle", p.getString("screen"));
        assertEquals(3, p.getJSONObject("counts").getInt("hit"));
        assertEquals("/images/b.png", p.getJSONArray("paths").getString(1));
        assertTrue(p.isNull("error"));
    }

    @Test
    public void failingAnswerIsLoggedAndLaterReportsStillGo() throws Exception {
        int mark = Device.mark();
        // 70 KiB of text makes the POST large enough that the backend answers with code 413, as
        // the log check below requires.
        char[] big = new char[70 * 1024];
        Arrays.fill(big, 'x');
        NativeDirectReporter.report("TOO_BIG", Map.of("blob", new String(big)));
        NativeDirectReporter.report("AFTER_FAIL", null);

        // Waiting for AFTER_FAIL relies on reports going out in order, so by then TOO_BIG's failed
        // answer has been handled and logged; the null payload still arrives as a payload object.
        Device.awaitEntry(mark, "AFTER_FAIL");
        assertTrue(ShadowLog.getLogsForTag("TDQ_ASSET").stream().anyMatch(log -> log.type == Log.WARN
            && log.msg.startsWith("NATIVE_DIRECT_POST_FAIL") && log.msg.contains("code=413") && log.msg.contains("event=TOO_BIG")));
    }
}
