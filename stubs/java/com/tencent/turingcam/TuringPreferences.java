/*
 * Stand-in for the risk SDK (com.tencent.turingcam), which can not be had: a plain, local setup with
 * only the members that HuiYanAuthApi.initTuring uses; no device scan and no server.
 */
package com.tencent.turingcam;

import android.content.SharedPreferences;

public class TuringPreferences {
    public static String prefsName = "turing_cam_prefs";
    public SharedPreferences preferences;

    public static final class InstanceHolder {
        public static final TuringPreferences INSTANCE = new TuringPreferences();
    }

    public static TuringPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
