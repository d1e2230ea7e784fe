/*
 * Keeps strings in the private chat_prefs SharedPreferences file. putString uses apply, so reads
 * see the value at once while the disk write runs in the background, and a missing key reads as
 * null.
 */
package com.garribex.chat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "chat_prefs";

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).apply();
    }

    public static String getString(Context ctx, String key) {
        return getPreferences(ctx).getString(key, null);
    }
}
