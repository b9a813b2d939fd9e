/*
 * Decides whether traffic is allowed from the "pref_traffic" preference, deferring to
 * NetworkUtils.isConnectedFast in fast-only mode.
 */
package org.solvavel.drom.ru.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.solvavel.drom.ru.DromApplication;

public class TrafficPrefs {

    public static boolean isTrafficAllowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DromApplication.getAppContext());
        // A missing value defaults to "0", which, like any unrecognised value, allows traffic.
        String prefTraffic = prefs.getString("pref_traffic", "0");

        if (prefTraffic.equals("1")) {
            // Only on a fast connection
            return NetworkUtils.isConnectedFast(DromApplication.getAppContext());
        } else if (prefTraffic.equals("2")) {
            // Never
            return false;
        } else {
            // Always
            return true;
        }
    }
}
