/*
 * Base class for services the web page can call. dispatch runs the @JSAction method that
 * DYRZWebAction looked up, either returning its result or letting it answer through a callback.
 * The static helpers build result maps with code, msg, data and callbackId keys. The activity is
 * held weakly.
 */
package com.alderel.dyrzsdk.web;

import android.app.Activity;

import com.alderel.cafeaturekit.CALogger;
import com.alderel.cafeaturekit.CAUtil;
import com.alderel.dyrzsdk.define.DYRZCode;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class DYRZWebService {
    public final WeakReference activityRef;

    public DYRZWebService(Activity activity) {
        this.activityRef = new WeakReference(activity);
    }

    /**
     * Hook that subclasses can override to answer a synchronous call before reflection; a non-null
     * result replaces the annotated method.
     */
    public Object handleAction(String methodName, Map params) {
        return null;
    }

    public final Object dispatch(String methodName, Method method, Map params, String callbackId,
            DYRZWebServiceCallbackHandler callback) throws IllegalAccessException,
            InvocationTargetException {
        if (method == null) {
            Map result = buildResult(DYRZCode.METHOD_NOT_IMPLEMENTED.getRawValue(),
                    methodName + "方法未实现", null, callbackId);
            // with a callbackId the result goes through the callback, otherwise it is returned directly
            if (!CAUtil.isEmpty(callbackId) && callback != null) {
                callback.run(result);
                return null;
            } else {
                return result;
            }
        }

        CALogger.shareInstance().debug("DYRZWebService", "调用方法：" + methodName);

        // Without a callbackId the method gets params only and its return value goes back; with
        // one it also gets the callback, and dispatch returns null. Exceptions thrown by the
        // method arrive wrapped in InvocationTargetException.
        if (CAUtil.isEmpty(callbackId)) {
            Object result = handleAction(methodName, params);
            if (result != null) {
                return result;
            } else {
                return method.invoke(this, params);
            }
        } else {
            method.invoke(this, params, callback);
            return null;
        }
    }

    /**
     * successResult(m) gives code 0, msg "成功", data m and callbackId null; sendCallback fills
     * callbackId in later.
     */
    public static HashMap buildResult(int code, String msg, Map data, String callbackId) {
        CALogger.shareInstance().debug("DYRZWebService", "状态码：" + code + "--信息：" + msg);

        HashMap result = new HashMap();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        result.put("callbackId", callbackId);

        return result;
    }

    public static HashMap successResult(Map result) {
        return buildResult(DYRZCode.SUCCESS.getRawValue(), "成功", result, null);
    }

    public static HashMap errorResult(Exception e) {
        return buildResult(DYRZCode.ERROR_CODE_UNDEFINED.getRawValue(), e.getMessage(), null, null);
    }

    public static HashMap paramErrorResult(String action) {
        return buildResult(DYRZCode.JS_PARAMS_ERROR.getRawValue(), action + "参数错误", null, null);
    }
}
