// Stand-in for Capacitor's runtime (the host program that loads this plug-in): one JS call and its outcome.
package com.getcapacitor;

import java.util.function.BiConsumer;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    // Receives (result, null) on resolve and (null, message) on reject.
    private final BiConsumer<JSObject, String> outcome;

    public PluginCall(JSObject data, BiConsumer<JSObject, String> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Long ? (Long) value : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Double ? (Double) value : null;
    }

    public JSONArray getArray(String name) {
        return data.optJSONArray(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        outcome.accept(result, null);
    }

    public void reject(String message) {
        outcome.accept(null, message);
    }
}
