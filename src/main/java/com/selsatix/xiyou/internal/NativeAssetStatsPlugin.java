/*
 * Exposes getStats to the web layer: it takes the snapshot from
 * LocalAssetInterceptingClient.getStatsSnapshot and converts it into a JSObject through
 * mapToJSObject.
 */
package com.selsatix.xiyou.internal;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This name is the key MainActivity passes to bridge.getPlugin for its diagnostic lookup.
 */
@CapacitorPlugin(name = "NativeAssetStats")
public class NativeAssetStatsPlugin extends Plugin {

    @PluginMethod
    public void getStats(PluginCall call) {
        try {
            Map<String, Object> snap = LocalAssetInterceptingClient.getStatsSnapshot();
            JSObject ret = mapToJSObject(snap);
            call.resolve(ret);
        } catch (Throwable t) {
            // Any throwable, including one from the snapshot, rejects the call. A null message
            // gives "getStats failed: null".
            call.reject("getStats failed: " + t.getMessage());
        }
    }

    /**
     * Only the top level is converted by type. A nested map keeps its raw values, and any type not
     * listed is stored as its String.valueOf, so a Double 0.25 reaches JavaScript as the string
     * "0.25".
     */
    private JSObject mapToJSObject(Map<String, Object> map) {
        JSObject obj = new JSObject();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                // JSONObject.NULL keeps the key in the output as a JSON null instead of dropping
                // it.
                obj.put(e.getKey(), JSONObject.NULL);
            } else if (v instanceof Map) {
                JSObject inner = new JSObject();
                for (Map.Entry<?, ?> me : ((Map<?, ?>) v).entrySet()) {
                    // Keys are turned into text with String.valueOf, so a null key becomes "null"
                    // and a later entry with the same text overwrites an earlier one.
                    inner.put(String.valueOf(me.getKey()), me.getValue());
                }
                obj.put(e.getKey(), inner);
            } else if (v instanceof String[]) {
                JSONArray arr = new JSONArray();
                for (String s : (String[]) v) arr.put(s);
                obj.put(e.getKey(), arr);
            } else if (v instanceof Boolean) {
                obj.put(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                obj.put(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                obj.put(e.getKey(), (Long) v);
            } else {
                obj.put(e.getKey(), String.valueOf(v));
            }
        }
        return obj;
    }
}
