/*
 * Wraps one private SharedPreferences file with typed getters and setters. getInstance builds a
 * new wrapper on each call, but every wrapper reads the same file, so a value saved through one is
 * seen by the next. Writes use apply, which updates memory at once and saves to disk in the
 * background.
 */
package com.evtezo.luaplayer.videoUtil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved settings: the theme index and background audio, kept in SharedPreferences.
 */
public class AppSettings {
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("com.evtezo.luaplayer.settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public int getThemeIndex() {
        return prefs.getInt("theme_index", 0);
    }

    public void setThemeIndex(int themeIndex) {
        prefs.edit().putInt("theme_index", themeIndex).apply();
    }

    public boolean isBackgroundAudioEnabled() {
        return prefs.getBoolean("background_audio", false);
    }

    public void setBackgroundAudioEnabled(boolean enabled) {
        prefs.edit().putBoolean("background_audio", enabled).apply();
    }

    /**
     * VideoService's name for the same setting.
     */
    public boolean isBackgroundPlayEnabled() {
        return isBackgroundAudioEnabled();
    }
}
