/*
 * Adds podcast player settings to the RSS feed config: where the player sits, whether it is shown
 * at start, and whether episodes may be downloaded. fragmentForContainer hands the whole feature
 * to AudioRssFeedFragment.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;

import java.util.Locale;

/**
 * A podcast: an RSS feed of episodes, played in a player above or below the list or full screen,
 * and downloadable when the feature allows it.
 */
public class AudioRssFeed extends RssFeed {

    public enum PlayerType { TOP, BOTTOM, FULLSCREEN }

    public final PlayerType _playerType;
    public final boolean _startWithPlayer;
    public final boolean _hasDownload;

    public AudioRssFeed(JsonObject json) {
        super(json);
        JsonElement jPlayer = json.get("player");
        // The "player" value is upper-cased in Locale.US and matched to the enum, so "bottom"
        // gives BOTTOM. A name that matches no constant makes valueOf throw
        // IllegalArgumentException, and the feature is not built.
        _playerType = (jPlayer == null ? PlayerType.TOP : PlayerType.valueOf(jPlayer.getAsString().toUpperCase(Locale.US)));

        JsonElement jStart = json.get("start_with_player");
        // A missing "start_with_player" or "download" key gives false.
        _startWithPlayer = (jStart == null ? false : jStart.getAsBoolean());

        JsonElement jDownload = json.get("download");
        _hasDownload = (jDownload == null ? false : jDownload.getAsBoolean());
    }

    @Override
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScroller) {
        return AudioRssFeedFragment.newInstance(this, inScroller);
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean startWithPlayer() {
        return _startWithPlayer;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }
}
