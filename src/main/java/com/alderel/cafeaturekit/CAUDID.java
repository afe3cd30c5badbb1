/*
 * Keeps one random UUID per install in a private preferences file: the first request creates it
 * and later requests read it back.
 */
package com.alderel.cafeaturekit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class CAUDID {
    private static final String PREFERENCES = "cafeaturekit";
    private static final String KEY = "udid";

    private CAUDID() { }

    /**
     * Synchronized so two first callers can't each create and store a different id; apply() writes
     * to disk in the background, but the in-memory preferences hold the new value at once.
     */
    public static synchronized String getUDID(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String udid = preferences.getString(KEY, null);
        // An empty stored string counts as missing and is replaced.
        if (CAUtil.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, udid).apply();
        }
        return udid;
    }
}
