/*
 * Each call opens an editor, writes one key and applies it. apply updates memory at once and
 * writes to disk asynchronously without reporting failure.
 */
package com.renrinix.freeflight3.utils;

import android.content.SharedPreferences;

/**
 * One-value writes to shared preferences, applied in the background.
 */
public class PreferencesUtils {

    public static void saveBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void saveInt(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
