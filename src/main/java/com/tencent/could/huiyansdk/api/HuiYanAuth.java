package com.tencent.could.huiyansdk.api;

import android.content.Context;
import android.content.Intent;

import com.tencent.could.huiyansdk.activitys.MainAuthActivity;
import com.tencent.could.huiyansdk.entity.AuthConfig;
import com.tencent.could.huiyansdk.manager.AuthStateManager;

/**
 * Public entry of the face SDK: init, the token function, and the start of one face check.
 */
public class HuiYanAuth {

    public static void init(Context context) {
        HuiYanAuthApi.getInstance().init2(context);
    }

    public static void setFaceIdTokenCreateFunction(CreateFaceIdToken createFaceIdToken) {
        HuiYanAuthApi.getInstance().tokenProvider = createFaceIdToken;
    }

    /**
     * Opens MainAuthActivity with the config; the listener gets the result. Without init, the
     * listener gets 278 at once.
     */
    public static void startHuiYanAuth(AuthConfig authConfig, HuiYanAuthResultListener listener) {
        HuiYanAuthApi api = HuiYanAuthApi.getInstance();
        Context context = api.getContext();
        if (context == null) {
            api.failIfNotInitialized(listener);
            return;
        }
        api.authConfig = authConfig;
        api.finished = false;
        AuthStateManager.getInstance().resultListener = listener;
        // The token belongs to this attempt: it is fetched anew from the token function.
        api.tokenData.tokenInfo = null;
        api.prepareBuriedPoint();
        Intent intent = new Intent(context, MainAuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
