/*
 * Sends and receives boolean setting changes inside the app's process through
 * LocalBroadcastManager. Each SettingType gets its own action string, and broadcastSettingChange
 * puts the value under one extra. A receiver registered for that type reads the value back with
 * getBooleanBroadcastValueForSetting.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * App settings that screens change and follow, told to each other by local broadcast.
 */
public class AppSettingsCommon {

    public enum SettingType { AUTOPLAY_VIDEO }

    private static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    /**
     * The action carries the type's name, for example AUTOPLAY_VIDEO gives
     * "com.quavaren.wallaby.SETTING_CHANGED.AUTOPLAY_VIDEO". A receiver registered for one type
     * therefore never gets another type's changes.
     */
    private static String action(SettingType type) {
        return "com.quavaren.wallaby.SETTING_CHANGED." + type.name();
    }

    public static void broadcastSettingChange(Context context, SettingType type, boolean value) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(action(type)).putExtra(EXTRA_VALUE, value));
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type,
                                                               BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action(type)));
    }

    /** The new value when the intent tells of this setting, else null. */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        // Returning null, rather than false, lets a caller tell an intent about some other
        // setting, or one with no value, apart from a real false.
        if (!action(type).equals(intent.getAction()) || !intent.hasExtra(EXTRA_VALUE)) {
            return null;
        }
        return intent.getBooleanExtra(EXTRA_VALUE, false);
    }
}
