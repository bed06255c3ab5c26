/*
 * Wraps two private SharedPreferences files, settings and lives, in static instances that setUp
 * creates; each read returns the given default when the key is absent.
 */
package com.branotra.juicymatch.asset;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's preference files: settings and lives. Both are null until {@link #setUp} runs.
 */
public class Preferences {

    public static Preferences PREF_SETTING;
    public static Preferences PREF_LIVES;

    private final SharedPreferences mPreferences;

    private Preferences(Context context, String name) {
        // The application context keeps these long-lived instances from holding on to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setUp(Context context) {
        PREF_SETTING = new Preferences(context, "setting");
        PREF_LIVES = new Preferences(context, "lives");
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
