/*
 * Drives a launched MainActivity through trim-memory, low-memory and teardown, checking the script
 * handed to the WebView and the entries the client-log backend receives. The mark is taken before
 * launch so that the RESUME phase of the start counts among the lifecycle entries.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 9: lifecycle reports, trim-memory and low-memory reports, and the page's trim event. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleAndMemoryTest {

    @Test
    public void lifecycleAndMemoryEventsAreReported() throws Exception {
        int mark = Device.mark();
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        // Idling the main looper runs the work posted there before the last evaluated script is
        // read; 60 is the value of TRIM_MEMORY_MODERATE, carried into both the page event and the
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('xy-native-trim-memory',{detail:{level:60}}))",
            shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        assertEquals(60, Device.awaitEntry(mark, "NATIVE_TRIM_MEMORY").getInt("level"));

        activity.onLowMemory();
        assertTrue(Device.awaitEntry(mark, "NATIVE_LOW_MEMORY").has("uptimeMs"));

        controller.pause().stop().destroy();
        List<String> phases = new ArrayList<>();
        // awaitEntries returns the first four lifecycle payloads after the mark, so any extra
        // phase reported before DESTROY would break the order assertion.
        for (JSONObject p : Device.awaitEntries(mark, "NATIVE_ACTIVITY_LIFECYCLE", 4)) phases.add(p.getString("phase"));
        assertEquals(List.of("RESUME", "PAUSE", "STOP", "DESTROY"), phases);
    }
}
