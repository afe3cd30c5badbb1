/*
 * Finds a device identifier for reports, trying telephony first and then the secure settings
 * store.
 */
package com.tencent.could.component.common.eventreport.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceUtils {

    /**
     * The device id: the IMEI where the system still gives it (before Android 10, with
     * READ_PHONE_STATE), else the ANDROID_ID; "" without a context or any id.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        if (context == null) {
            return "";
        }
        String id = null;
        // Telephony is queried only below API 29 and only with READ_PHONE_STATE granted; otherwise
        // the ANDROID_ID path is used.
        if (Build.VERSION.SDK_INT < 29 && context.checkCallingOrSelfPermission(
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                id = tm == null ? null : tm.getDeviceId();
            } catch (RuntimeException e) {
                id = null;
            }
        }
        // isEmpty covers both a null and an empty telephony id, and either one triggers the
        // ANDROID_ID fallback.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The result is never null, so callers can send it without a check.
        return id == null ? "" : id;
    }
}
