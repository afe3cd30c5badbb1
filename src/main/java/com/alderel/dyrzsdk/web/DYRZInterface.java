/*
 * Entry point that starts an authentication web session. It validates the arguments, refuses a
 * second session while one is running, and stores params and callback in static fields for the web
 * screen and service code to read. It then launches DYRZWebActivity with the URL. clear() resets
 * that shared state.
 */
package com.alderel.dyrzsdk.web;

import android.app.Activity;
import android.content.Intent;

import com.alderel.cafeaturekit.CAUtil;
import com.alderel.dyrzsdk.define.DYRZCode;
import com.alderel.dyrzsdk.define.DYRZConstants;

import java.util.Map;

public final class DYRZInterface {
    public interface Callback {
        void onSuccess(Map<String, Object> result);

        void onFailure(String errorDomain, int errorCode, String errorMessage);
    }

    public static Map params;
    public static Callback callback;
    public static String statusBarColor = "#3477b9";
    public static boolean authing = false;

    public static void clear() {
        params = null;
        callback = null;
        authing = false;
    }

    public static void setStatusBarColor(String color) {
        statusBarColor = color;
    }

    public static void startAuth(Activity activity, String url, Map<String, Object> params,
            DYRZInterface.Callback callback) {

        // Validation failures use the domain "DYRZInterface" rather than ERROR_DOMAIN.
        if (activity == null || CAUtil.isEmpty(url) || params == null) {
            callback.onFailure(
                "DYRZInterface",
                DYRZCode.PARAMS_ERROR.getRawValue(),
                "参数不完整"
            );
            return;
        }

        // authing is reset only by clear(), which the web activity calls when the user cancels.
        if (authing) {
            callback.onFailure(DYRZConstants.ERROR_DOMAIN, DYRZCode.IS_AUTHING.getRawValue(),
                    "正在认证，稍后再试");
            return;
        }

        authing = true;

        DYRZInterface.params = params;
        DYRZInterface.callback = callback;

        Intent intent = new Intent(activity, DYRZWebActivity.class);
        intent.putExtra("url", url);

        activity.startActivity(intent);
    }
}
