/*
 * Returns the app's display label, as the package manager resolves it from the application info.
 */
package com.alderel.cafeaturekit;

import android.content.Context;

public final class CAApp {
    private CAApp() { }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
