/*
 * Each call fetches the default SharedPreferences for the given context. A getter reads one typed
 * value, and a setter writes one value through a new editor and commits it. The instance keeps no
 * state of its own, so any instance gives the same results.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed wrapper over the default shared preferences, the store that PreferenceManager and the
 * settings screen read.
 */
public class Lanvivel2Pref {

    private SharedPreferences getPrefs(Context context) {
        // All methods go through this one store, so a value put here is read back by the getters
        // and by anything else that uses PreferenceManager's default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(Context context, String key, String def) {
        // The default comes back only when the key is absent; if the key holds a value of another
        // type, SharedPreferences throws ClassCastException.
        return getPrefs(context).getString(key, def);
    }

    public void putString(final Context context, final String key, final String value) {
        // commit() blocks until the value is written.
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putString(key, value);
        ed.commit();
    }

    public int getInt(final Context context, final String key, final int def) {
        // Like getString, this throws ClassCastException if the key was stored with another type,
        // for example a string written by putString.
        return getPrefs(context).getInt(key, def);
    }

    public void putInt(final Context context, final String key, final int value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public void putLong(final Context context, final String key, final long value) {
        // Stored as a long, so reading this key back through getInt would throw
        // ClassCastException.
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putLong(key, value);
        ed.commit();
    }

    public boolean getBoolean(final Context context, final String key, final boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    public void putBoolean(final Context context, final String key, final boolean value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putBoolean(key, value);
        ed.commit();
    }
}
