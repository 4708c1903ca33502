/*
 * Static helpers read and write int and long values in the context's default SharedPreferences. A
 * key that was never written reads as 0, and writes use apply, so the in-memory value changes at
 * once while the disk write happens later.
 */
package br.com.syriren.slaptoclean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's shared preferences; unset values read as 0.
 */
public class SharedPreferencesHelper {

    /** Running total of freed memory, in MB. */
    public static final String KEY_RAM = "KEY_RAM";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    /**
     * Reading a key that was saved as an int through getLong throws ClassCastException.
     */
    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, 0L);
    }

    public static void saveSharedPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void saveSharedPreference(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }
}
