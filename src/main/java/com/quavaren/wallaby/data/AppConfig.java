/*
 * Builds the configuration from a JSON object: Settings from the "settings" object and features
 * from the "features" array, kept in array order. A missing section gives defaults instead of
 * failing.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration: its settings and its features, in config order.
 */
public class AppConfig {

    public final Settings _settings;
    public final List<Feature> _features;

    public AppConfig(JsonObject json) {
        JsonElement jSettings = json.get("settings");
        // A missing "settings" becomes an empty object, so every setting takes its default, with
        // isFullMenu false.
        _settings = new Settings(jSettings == null ? new JsonObject() : jSettings.getAsJsonObject());

        _features = new ArrayList<>();
        JsonElement jFeatures = json.get("features");
        // Without a "features" array the list stays empty.
        if (jFeatures != null) {
            for (JsonElement jFeature : jFeatures.getAsJsonArray()) {
                Feature feature = Feature.fromJson(jFeature.getAsJsonObject());
                // Entries for which Feature.fromJson returns null are dropped, so list indexes can
                // differ from array indexes: if the second of three entries gives null, the third
                // becomes index 1.
                if (feature != null) _features.add(feature);
            }
        }
    }

    public Settings getSettings() {
        return _settings;
    }

    public List<Feature> getFeatures() {
        return _features;
    }

    public static class Settings {

        public final String title;
        public final String storeUrl;
        public final String logoLink;
        public final boolean isFullMenu;
        public final FeatureColors colors;

        public Settings(JsonObject json) {
            title = Stream.getJsonStringEmptyIsNull(json, "title");
            storeUrl = Stream.getJsonStringEmptyIsNull(json, "store_url");
            logoLink = Stream.getJsonStringEmptyIsNull(json, "logo");

            JsonElement jFullMenu = json.get("full_menu");
            // An absent "full_menu" means false.
            isFullMenu = (jFullMenu == null ? false : jFullMenu.getAsBoolean());

            JsonElement jColors = json.get("colors");
            // A missing "colors" passes null to FeatureColors.
            colors = new FeatureColors(jColors == null ? null : jColors.getAsJsonObject());
        }
    }
}
