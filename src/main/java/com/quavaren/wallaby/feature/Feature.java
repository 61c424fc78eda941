/*
 * Base for app features built from one JSON config entry. The constructor reads the common keys,
 * each with a default. fromJson chooses the subclass from the "type" key, and each subclass
 * supplies the fragment that shows it. compareTo sorts features by "order". Parcelling writes only
 * the JSON text; CREATOR parses that text and runs fromJson on it, so the feature comes back as a
 * new object built from the same entry.
 */
package com.quavaren.wallaby.feature;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * One feature of the app, as its config entry describes it. A feature parcels itself as its JSON
 * text and is rebuilt from it by {@link #fromJson(JsonObject)}.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

    public enum DisplayType { TOP_BANNER, MINOR_BANNER, MAIN, INLINE_BY_DATE, BOTTOM, SCROLL_2 }

    public enum DetailDisplayType { NORMAL, FULLSCREEN }

    /**
     * The whole entry is kept because writeToParcel writes it out as is.
     */
    public final JsonObject _json;
    public final int _id;
    public final int _order;
    public final String _name;
    public final FeatureColors _colors;
    public final DisplayType _displayType;
    public final DetailDisplayType _detailDisplayType;

    protected Feature(JsonObject json) {
        _json = json;

        JsonElement jId = json.get("id");
        // A missing "id" or "order" becomes 0, so several features can share these values.
        _id = (jId == null ? 0 : jId.getAsInt());

        JsonElement jOrder = json.get("order");
        _order = (jOrder == null ? 0 : jOrder.getAsInt());

        JsonElement jName = json.get("name");
        _name = (jName == null ? "" : jName.getAsString());

        JsonElement jColors = json.get("colors");
        // A FeatureColors object is always built, even without a "colors" key. In that case it
        // gets null and reports 0, meaning unset, for each colour.
        _colors = new FeatureColors(jColors == null ? null : jColors.getAsJsonObject());

        JsonElement jDisplay = json.get("display");
        // Names are upper-cased in Locale.US, so "inline_by_date" gives INLINE_BY_DATE. An unknown
        // name throws IllegalArgumentException.
        _displayType = (jDisplay == null ? DisplayType.MAIN
                : DisplayType.valueOf(jDisplay.getAsString().toUpperCase(Locale.US)));

        JsonElement jDetail = json.get("detail_display");
        _detailDisplayType = (jDetail == null ? DetailDisplayType.NORMAL
                : DetailDisplayType.valueOf(jDetail.getAsString().toUpperCase(Locale.US)));
    }

    /** The feature that a config entry's "type" names, or null for a type this app lacks. */
    public static Feature fromJson(JsonObject json) {
        JsonElement jType = json.get("type");
        // A missing "type" is treated as "" and so falls to the default case.
        switch (jType == null ? "" : jType.getAsString()) {
            case "rss": return new RssFeed(json);
            case "container": return new ScrollingContainer(json);
            case "video": return new VideoRssFeed(json);
            case "podcast": return new AudioRssFeed(json);
            case "stream": return new StreamFeature(json);
            case "record": return new RecordMediaFeature(json);
            // Callers must be ready for null here; ScrollingContainer skips such entries.
            default: return null;
        }
    }

    /** The fragment that shows this feature in a container, or in a scroller when inScroller. */
    public abstract Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                                  boolean inScroller);

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    @Override
    public int compareTo(Feature feature) {
        // Features with equal "order" compare as 0, so their relative order is decided by the sort
        // that uses this.
        return Integer.compare(_order, feature._order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, so the parsed fields are rebuilt from it on the other
        // side.
        dest.writeString(_json.toString());
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            // Rebuilding goes through fromJson, so an entry whose type names no feature comes back
            // as null.
            return fromJson(JsonParser.parseString(source.readString()).getAsJsonObject());
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
