/*
 * Applies the app's title, toolbar colours and logo to a toolbar in two steps. The
 * AppConfig.Settings form stores those values in the "settings" shared preferences, then calls the
 * SharedPreferences form, which reads each value back and applies it if it is set. Screens without
 * the settings can call the second form alone and get whatever was stored last. The logo loads
 * through the given Volley ImageLoader and is set once its bitmap arrives.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Sets a screen's toolbar up as the action bar, with the configured title, colours and logo.
 */
public class ActionBarConfigurator {

    private static final String KEY_TITLE = "com.quavaren.wallaby.ActionBar.TITLE";
    private static final String KEY_BACKGROUND = "com.quavaren.wallaby.ActionBar.BACKGROUND";
    private static final String KEY_FOREGROUND = "com.quavaren.wallaby.ActionBar.FOREGROUND";
    private static final String KEY_LOGO = "com.quavaren.wallaby.ActionBar.LOGO";

    /** Stores the settings' toolbar values, for screens without the settings, and applies them. */
    public static void configureToolbar(Activity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        AppConfig.Settings settings) {
        SharedPreferences preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but it updates the in-memory values at once, so
        // the read through the same preferences just below sees them.
        preferences.edit()
                .putString(KEY_TITLE, settings.title)
                .putInt(KEY_BACKGROUND, settings.colors.getBackground())
                .putInt(KEY_FOREGROUND, settings.colors.getForeground())
                .putString(KEY_LOGO, settings.logoLink)
                .apply();
        configureToolbar(activity, toolbar, imageLoader, preferences);
    }

    /** Applies the toolbar values that the other form stored. */
    public static void configureToolbar(Activity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        SharedPreferences preferences) {
        // Only an AppCompatActivity gets the toolbar as its action bar; other activities just have
        // the toolbar styled.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }
        String title = preferences.getString(KEY_TITLE, null);
        if (title != null) {
            activity.setTitle(title);
            toolbar.setTitle(title); // a toolbar already made the action bar keeps its title otherwise
        }

        // 0 stands for unset here, as in FeatureColors, so a colour int of 0 is never applied.
        int background = preferences.getInt(KEY_BACKGROUND, 0);
        if (background != 0) toolbar.setBackgroundColor(background);

        int foreground = preferences.getInt(KEY_FOREGROUND, 0);
        if (foreground != 0) toolbar.setTitleTextColor(foreground);

        String logo = preferences.getString(KEY_LOGO, null);
        if (logo != null) {
            // ImageLoader may first answer at once with no bitmap and later call again with it, so
            // the null check below skips that first call.
            imageLoader.get(logo, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        toolbar.setLogo(new BitmapDrawable(activity.getResources(), response.getBitmap()));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }
}
