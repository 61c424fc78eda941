package com.quavaren.wallaby.feature;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A feature's colours as colour ints; 0 means the colour is not set.
 */
public class FeatureColors {

    public final int _background;
    public final int _foreground;

    public FeatureColors(JsonObject json) {
        _background = parseColor(json, "background");
        _foreground = parseColor(json, "foreground");
    }

    /** The colour given as "#RRGGBB" or "#AARRGGBB" under key, or 0 when there is none. */
    public static int parseColor(JsonObject json, String key) {
        JsonElement jColor = json == null ? null : json.get(key);
        return (jColor == null ? 0 : Color.parseColor(jColor.getAsString()));
    }

    public static int getColorOrDefault(int color, int defaultColor) {
        return (color == 0 ? defaultColor : color);
    }

    public int getBackground() {
        return _background;
    }

    public int getForeground() {
        return _foreground;
    }
}
