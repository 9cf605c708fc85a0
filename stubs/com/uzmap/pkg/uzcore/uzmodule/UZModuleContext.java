/*
 * Stand-in for the hybrid-app engine (not its code): one JavaScript call,
 * module.name(params, callback). The opt... members read params by org.json's rules; success and
 * error hand ret or err to the callback as the engine calls callback(ret, err) in JavaScript.
 * deleteCallback is not modelled: a callback may be called again.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private final BiConsumer<JSONObject, JSONObject> callback;

    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, JSONObject> callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        callback.accept(ret, null);
    }

    public void success(JSONObject ret) {
        success(ret, false);
    }

    public void error(JSONObject err, boolean deleteCallback) {
        callback.accept(null, err);
    }
}
