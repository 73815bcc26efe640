// Stand-in for Capacitor's runtime, the plug-in's host: one JS call and its outcome.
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

    /** The value when it is of that type, else null. */
    private <T> T get(String name, Class<T> type) {
        Object value = data.opt(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public Integer getInt(String name) {
        return get(name, Integer.class);
    }

    public Long getLong(String name) {
        return get(name, Long.class);
    }

    public Double getDouble(String name) {
        return get(name, Double.class);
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
