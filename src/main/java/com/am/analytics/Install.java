/*
 * Keeps a one-time installed flag in private shared preferences, so callers can tell the first
 * launch from every later one.
 */
package com.am.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class Install {

    private static final String PREFERENCES_NAME = "am_analytics_install";
    private static final String INSTALLED_KEY = "installed";

    /**
     * True on the first call in the app's installed life, false ever after: the flag is kept in
     * the app's shared preferences.
     */
    public static synchronized boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(INSTALLED_KEY, false)) {
            return false;
        }
        // commit writes at once, before true is returned; with the method synchronized, two
        // concurrent first calls cannot both get true.
        preferences.edit().putBoolean(INSTALLED_KEY, true).commit();
        return true;
    }
}
