/*
 * Launches the activity four times in one test, each run through pause, stop and destroy, and
 * checks the static interceptEnabled flag after every start: a nativeAssets query on the launch
 * URI sets it, and a plain launch leaves the last choice standing.
 */
package com.selsatix.xiyou.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: ?nativeAssets=0/1 on the launch URI turns interception off or on, and the choice persists. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSwitchTest {

    private static void start(Intent intent) {
        Device.launch(intent).pause().stop().destroy();
    }

    private static Intent view(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.selsatix.xiyou.internal://open?" + query));
    }

    @Test
    public void launchUriSwitchPersistsAcrossStarts() {
        start(view("nativeAssets=0"));
        assertFalse(LocalAssetInterceptingClient.interceptEnabled);

        // A launch without the query must not reset the flag; the same check after nativeAssets=1
        // shows that the choice holds in both directions.
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(LocalAssetInterceptingClient.interceptEnabled);

        start(view("nativeAssets=1"));
        assertTrue(LocalAssetInterceptingClient.interceptEnabled);

        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(LocalAssetInterceptingClient.interceptEnabled);
    }
}
