/*
 * Serves two page actions over the web bridge. One returns the params the auth started with. The
 * other takes the page's final code and ends the auth by closing the activity and calling the
 * caller's callback.
 */
package com.alderel.dyrzsdk.web;

import android.app.Activity;

import com.alderel.dyrzsdk.define.DYRZCode;
import com.alderel.dyrzsdk.define.DYRZConstants;
import com.alderel.dyrzsdk.define.JSAction;

import java.util.Map;
import java.util.Objects;

class DYRZWebToolService extends DYRZWebService {
    public DYRZWebToolService(Activity activity) {
        super(activity);
    }

    // the params the caller handed to DYRZInterface.startAuth
    @JSAction("getParams")
    private void getParams(Map<String, Object> params, DYRZWebServiceCallbackHandler callback) {
        callback.run(successResult(DYRZInterface.params));
    }

    // the page's result {code, msg, data} ends the auth
    @JSAction("finishAuth")
    private void finishAuth(Map<String, Object> params, DYRZWebServiceCallbackHandler callback) {
        Object code = params.get("code");
        // A missing or non-numeric code is rejected before anything closes, so the auth stays
        // open.
        if (!(code instanceof Number)) {
            callback.run(paramErrorResult("finishAuth"));
            return;
        }
        // The page gets its answer before the activity is closed.
        callback.run(successResult(null));

        Activity activity = (Activity) activityRef.get();
        // finish, the callback and clear run on the UI thread; the finally clears the stored state
        // even if the callback throws.
        activity.runOnUiThread(() -> {
            activity.finish();
            try {
                int rawCode = ((Number) code).intValue();
                // Only a code equal to SUCCESS's raw value passes data to onSuccess. Any other
                // number goes to onFailure with msg, or with "" when msg is absent.
                if (rawCode == DYRZCode.SUCCESS.getRawValue()) {
                    DYRZInterface.callback.onSuccess((Map<String, Object>) params.get("data"));
                } else {
                    DYRZInterface.callback.onFailure(DYRZConstants.ERROR_DOMAIN, rawCode,
                            Objects.toString(params.get("msg"), ""));
                }
            } finally {
                DYRZInterface.clear();
            }
        });
    }
}
