/*
 * Three overloads fill the missing token or photo with null and all call one method, which builds
 * the bean and calls the caller back.
 */
package com.garlator.dyrz.utils;

import android.os.Handler;
import android.os.Looper;

import com.garlator.dyrz.DYRZResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.model.DYRZManager;

/**
 * Hands a result to the DYRZResult stored in DYRZManager, on the main thread.
 */
public class ResultCallBack {

    public static void resultCallBack(String code, String msg, Integer authType) {
        resultCallBack(code, msg, null, authType, null);
    }

    public static void resultCallBack(String code, String msg, String accessToken, Integer authType) {
        resultCallBack(code, msg, accessToken, authType, null);
    }

    public static void resultCallBack(String code, String msg, Integer authType, String facePhoto) {
        resultCallBack(code, msg, null, authType, facePhoto);
    }

    public static void resultCallBack(String code, String msg, String accessToken, Integer authType, String facePhoto) {
        // The callback is read when the result is made, so a callback registered after this point
        // doesn't receive it.
        final DYRZResult result = DYRZManager.getInstance().getDyrzResult();
        // With no registered callback, the result is dropped without notice.
        if (result == null) {
            return;
        }
        final DYRZResultBean bean = new DYRZResultBean(code, msg, accessToken, authType, facePhoto);
        // On the main thread the callback runs at once; from any other thread it is posted to the
        // main looper and runs later, after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.dyrzResultCallBack(bean);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    result.dyrzResultCallBack(bean);
                }
            });
        }
    }
}
