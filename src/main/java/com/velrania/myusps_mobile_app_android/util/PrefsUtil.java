/*
 * Reads, writes and removes string values in one private SharedPreferences file, cp_preferences,
 * which the tests also clear by that name.
 */
package com.velrania.myusps_mobile_app_android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values, in one SharedPreferences file.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "cp_preferences";

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so any Context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored before the call returns.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
