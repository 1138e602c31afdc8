/*
 * Wraps the JSON object of one page call. Getters read a key with the org.json opt methods and
 * fall back to the given default, and put and remove edit the same object in place.
 */
package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON arguments of one call from the page, with typed getters that fall back to a default.
 */
public class PluginRequest {
    private final JSONObject args;

    public PluginRequest() {
        this(new JSONObject());
    }

    public PluginRequest(JSONObject args) {
        this.args = args;
    }

    public String getString(String key, String def) {
        // Values that are not strings come back as their text; for example, 5 gives "5".
        return args.optString(key, def);
    }

    public int getInt(String key, int def) {
        // Numbers are truncated and numeric strings are parsed, so 3.9 and "3.9" both give 3;
        // anything else gives def.
        return args.optInt(key, def);
    }

    public long getLong(String key, long def) {
        return args.optLong(key, def);
    }

    public float getFloat(String key, float def) {
        // Read as a double and narrowed, so any precision beyond float is lost.
        return (float) args.optDouble(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        // Accepts booleans and the strings "true" and "false" in any case; other values give def.
        return args.optBoolean(key, def);
    }

    public JSONObject getJSONObject(String key, JSONObject def) {
        JSONObject value = args.optJSONObject(key);
        return value != null ? value : def;
    }

    public JSONArray getJSONArray(String key, JSONArray def) {
        JSONArray value = args.optJSONArray(key);
        return value != null ? value : def;
    }

    public boolean has(String key) {
        return args.has(key);
    }

    public Object remove(String key) {
        return args.remove(key);
    }

    public PluginRequest put(String key, Object value) throws JSONException {
        args.put(key, value);
        return this;
    }

    /**
     * Returns the live object rather than a copy, so edits made through put or remove show in it.
     */
    public JSONObject getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return args.toString();
    }
}
