/*
 * Adds a "file_type" key to the RSS feed config, defaulting to NORMAL. For NORMAL and YOUTUBE,
 * parseItems keeps the RSS parsing. For YOUTUBE_JSON, it reads the data as a UTF-8 JSON array and
 * builds one FeedItem per object.
 */
package com.quavaren.wallaby.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.FeedItem;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A feed of videos: files played by MediaPlayer, or YouTube videos; a YOUTUBE_JSON feed is a JSON
 * list of videos instead of RSS.
 */
public class VideoRssFeed extends RssFeed {

    public enum FileType { NORMAL, YOUTUBE, YOUTUBE_JSON }

    public final FileType _fileType;

    public VideoRssFeed(JsonObject json) {
        super(json);
        JsonElement jFileType = json.get("file_type");
        // For example, "youtube_json" gives YOUTUBE_JSON. An unknown name throws
        // IllegalArgumentException.
        _fileType = (jFileType == null ? FileType.NORMAL
                : FileType.valueOf(jFileType.getAsString().toUpperCase(Locale.US)));
    }

    public FileType getFileType() {
        return _fileType;
    }

    /** For YOUTUBE_JSON: [{"title", "description", "author", "date", "id" (or "url")}, …]. */
    @Override
    public List<FeedItem> parseItems(byte[] data) throws XmlPullParserException, IOException {
        if (_fileType != FileType.YOUTUBE_JSON) {
            return super.parseItems(data);
        }
        List<FeedItem> items = new ArrayList<>();
        // The bytes are decoded as UTF-8. If the top-level value is not an array, getAsJsonArray
        // throws IllegalStateException.
        for (JsonElement jVideo : JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject video = jVideo.getAsJsonObject();
            String id = string(video, "id");
            // "description" fills both the subtitle and the content, and "url" fills the link. The
            // media value is "id" when present, otherwise "url".
            items.add(new FeedItem(string(video, "title"), string(video, "description"), string(video, "author"),
                    parseDate(string(video, "date"), "yyyy-MM-dd'T'HH:mm:ssX"), string(video, "url"), string(video, "description"),
                    id != null ? id : string(video, "url")));
        }
        return items;
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing key or a JSON null gives null. A number or boolean is returned as its text.
        return (element == null || element.isJsonNull() ? null : element.getAsString());
    }
}
