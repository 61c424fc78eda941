package com.quavaren.wallaby.ext;

import org.json.JSONObject;

/**
 * Extensions of JSONObject.
 */
public final class JSONObjectKt {

    private JSONObjectKt() {
    }

    /** The string under key, or null when the key is absent or JSON null. */
    public static String optStringNull(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
