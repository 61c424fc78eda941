package com.quavaren.wallaby.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Which XML tag of a feed item fills a field, whether the field is shown in the item's content,
 * and for dates the input and output formats.
 */
public class XmlTagSettings {

    public final String tag;
    public final boolean isInContent;
    public final String inputFormat;
    public final String outputFormat;

    public XmlTagSettings(JsonObject json) {
        JsonElement jTag = json.get("tag");
        tag = (jTag == null ? null : jTag.getAsString());

        JsonElement jInContent = json.get("in_content");
        isInContent = (jInContent == null ? false : jInContent.getAsBoolean());

        JsonElement jFormat = json.get("format");
        inputFormat = (jFormat == null ? "EEE, dd MMM yyyy HH:mm:ss Z" : jFormat.getAsString());

        JsonElement jOutput = json.get("output_format");
        outputFormat = (jOutput == null ? "MMM d, yyyy" : jOutput.getAsString());
    }

    /** The settings under key, or null when the feature has none. */
    public static XmlTagSettings fromJson(JsonObject json, String key) {
        JsonElement jSettings = json.get(key);
        return (jSettings == null ? null : new XmlTagSettings(jSettings.getAsJsonObject()));
    }
}
