/*
 * show is exposed to JavaScript as a Capacitor plugin method. It logs the placement and item, then
 * resolves the call at once with ok true, provider native_mock, the same three values and the
 * current time in milliseconds.
 */
package com.selsatix.xiyou.internal;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TDRewardedAd")
public class TDRewardedAdPlugin extends Plugin {

    private static final String TAG = "TDQ_AD";

    @PluginMethod
    public void show(PluginCall call) {
        // Parameters that are missing default to empty strings and are echoed back unchanged.
        String placement = call.getString("placement", "");
        String itemId = call.getString("itemId", "");
        String itemName = call.getString("itemName", "");
        Log.i(TAG, "SHOW_REWARDED_AD placement=" + placement + " itemId=" + itemId + " itemName=" + itemName);

        // 未接入原生广告 SDK，直接返回结构化的 mock 结果。
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("provider", "native_mock");
        ret.put("placement", placement);
        ret.put("itemId", itemId);
        ret.put("rewardedAt", System.currentTimeMillis());
        call.resolve(ret);
    }
}
