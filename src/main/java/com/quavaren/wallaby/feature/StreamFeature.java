/*
 * Reads a stream player's config. Each entry of "streams" becomes a Stream, kept in array order.
 * "autoplay" defaults to false, and "play_limit" becomes a PlayLimitPrompt only when the key is
 * present. AudioPlayerFragment receives this object to play the streams.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream player: the feature's "streams", whether it plays on its own once shown, and its
 * play limit, if any.
 */
public class StreamFeature extends Feature {

    /**
     * The list is empty when there is no "streams" key; it is never null.
     */
    public final List<Stream> _streams = new ArrayList<>();
    public final boolean _autoplay;
    public final PlayLimitPrompt _playLimitPrompt;

    public StreamFeature(JsonObject json) {
        super(json);
        JsonElement jStreams = json.get("streams");
        if (jStreams != null) {
            for (JsonElement jStream : jStreams.getAsJsonArray()) {
                _streams.add(new Stream(jStream.getAsJsonObject()));
            }
        }

        JsonElement jAutoplay = json.get("autoplay");
        _autoplay = (jAutoplay == null ? false : jAutoplay.getAsBoolean());

        JsonElement jLimit = json.get("play_limit");
        // Null means the feature has no play limit.
        _playLimitPrompt = (jLimit == null ? null : new PlayLimitPrompt(jLimit.getAsJsonObject()));
    }

    @Override
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScroller) {
        // inScroller is ignored; the player fragment is the same everywhere.
        return AudioPlayerFragment.newInstance(this);
    }

    /**
     * Returns the field's own list, so changes made by a caller change the feature.
     */
    public List<Stream> getStreams() {
        return _streams;
    }

    public boolean isAutoplay() {
        return _autoplay;
    }

    public PlayLimitPrompt getPlayLimitPrompt() {
        return _playLimitPrompt;
    }
}
