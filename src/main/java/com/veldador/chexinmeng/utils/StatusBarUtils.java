package com.veldador.chexinmeng.utils;

import android.app.Activity;

import com.blankj.utilcode.util.BarUtils;

/**
 * Status bar setup of the screens.
 */
public class StatusBarUtils {

    /**
     * Lets the content reach under a transparent status bar.
     */
    public static void setTranslucentStatus(Activity activity) {
        BarUtils.transparentStatusBar(activity);
    }

    /**
     * Dark status bar icons on a light page when isDark is true, light icons otherwise.
     */
    public static void setCommonUI(Activity activity, boolean isDark) {
        BarUtils.setStatusBarLightMode(activity, isDark);
    }
}
