/*
 * Stores favourite keys for one feature in a SharedPreferences file named from the feature id, as
 * one string-set entry. Each change copies the stored set, edits the copy and writes it back with
 * apply, because the set returned by getStringSet must not be modified in place.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavaren.wallaby.data.Shareable;

import java.util.HashSet;
import java.util.Set;

/**
 * The items a user marked as favourites in one feature, kept by their link (or their message when
 * they have no link).
 */
public class FavoriteManager {

    private static final String KEY = "favorites";

    private final SharedPreferences _preferences;

    private FavoriteManager(Context context, int featureId) {
        _preferences = context.getSharedPreferences("favorites_" + featureId, Context.MODE_PRIVATE);
    }

    public static FavoriteManager getInstance(Context context, int featureId) {
        return new FavoriteManager(context.getApplicationContext(), featureId);
    }

    private static String key(Shareable item) {
        // Two items that have no link but the same message share one key, and so share one
        // favourite state.
        return (item.getLink() != null ? item.getLink() : item.getFullMessage());
    }

    public boolean isFavorite(Shareable item) {
        return _preferences.getStringSet(KEY, new HashSet<>()).contains(key(item));
    }

    public void addFavorite(Shareable item) {
        Set<String> favorites = new HashSet<>(_preferences.getStringSet(KEY, new HashSet<>()));
        favorites.add(key(item));
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // isFavorite sees the change straight away.
        _preferences.edit().putStringSet(KEY, favorites).apply();
    }

    public void removeFavorite(Shareable item) {
        Set<String> favorites = new HashSet<>(_preferences.getStringSet(KEY, new HashSet<>()));
        favorites.remove(key(item));
        _preferences.edit().putStringSet(KEY, favorites).apply();
    }
}
