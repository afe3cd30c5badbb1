/*
 * Service registered as "device" whose deviceInfo action returns the device identifier, SDK
 * version, app name and build details wrapped by successResult. If anything throws, it returns
 * errorResult with code 31000.
 */
package com.alderel.dyrzsdk.web;

import android.app.Activity;
import android.os.Build;

import com.alderel.cafeaturekit.CAApp;
import com.alderel.cafeaturekit.CAUDID;
import com.alderel.dyrzsdk.define.DYRZConstants;
import com.alderel.dyrzsdk.define.JSAction;

import java.util.HashMap;
import java.util.Map;

class DYRZWebDeviceService extends DYRZWebService {
    public DYRZWebDeviceService(Activity activity) {
        super(activity);
    }

    @JSAction("deviceInfo")
    private Map<String, Object> deviceInfo(Map<String, Object> params) {
        try {
            HashMap result = new HashMap();
            result.put("deviceId", CAUDID.getUDID((Activity) activityRef.get()));
            result.put("version", DYRZConstants.VERSION);
            result.put("appName", CAApp.appName((Activity) activityRef.get()));
            result.put("os", "android");
            result.put("osVersion", Build.VERSION.RELEASE);
            result.put("model", Build.MODEL);
            result.put("brand", Build.BRAND);
            return successResult(result);
        } catch (Exception e) {
            return errorResult(e);
        }
    }
}
