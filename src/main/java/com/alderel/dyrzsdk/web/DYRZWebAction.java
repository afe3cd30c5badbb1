/*
 * Bridge object exposed to page JavaScript: it registers the device and tool services and indexes
 * their @JSAction methods under "module.action" keys. It turns each JSON call from the page into a
 * dispatch on the matching service. Synchronous results return as a JSON string; with a callbackId
 * the result is later pushed back to the page through the bridge.
 */
package com.alderel.dyrzsdk.web;

import android.webkit.JavascriptInterface;

import com.alderel.cafeaturekit.CALogger;
import com.alderel.cafeaturekit.CAUtil;
import com.alderel.dyrzsdk.define.JSAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class DYRZWebAction {
    public final WeakReference bridgeRef;

    public DYRZWebAction(DYRZWebActivity activity, DYRZWebViewJavascriptBridge bridge) {
        this.bridgeRef = new WeakReference(bridge);
        this.registerService("device", new DYRZWebDeviceService(activity));
        this.registerService("tool", new DYRZWebToolService(activity));
    }

    /**
     * Although declared below the constructor, these maps are initialized before its body runs, so
     * registerService can fill them.
     */
    public final ConcurrentHashMap services = new ConcurrentHashMap<>();
    public final ConcurrentHashMap methods = new ConcurrentHashMap<>();

    public final void registerService(String name, Object service) {
        services.put(name, service);
        // Only methods declared on the service's own class are scanned, and a repeated action name
        // replaces the earlier entry. For "device" and deviceInfo the key is "device.deviceInfo".
        for (Method method : service.getClass().getDeclaredMethods()) {
            JSAction jsAction = method.getAnnotation(JSAction.class);
            if (jsAction != null) {
                String methodName = name + "." + jsAction.value();
                method.setAccessible(true);
                this.methods.put(methodName, method);
            }
        }
    }

    @JavascriptInterface
    public String nativeMethod(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing module or action reads as an empty string, so the lookups below miss; a
            // missing method is reported by dispatch, while a missing service is only logged.
            String module = jsonObject.optString("module");
            String action = jsonObject.optString("action");
            JSONObject paramsJsonObject = jsonObject.optJSONObject("params");
            Map params = CAUtil.mapFromJSONObject(paramsJsonObject);
            String callbackId = jsonObject.optString("callbackId", "");
            String callback = jsonObject.optString("callback", "");
            Object service = services.get(module);
            Method method = (Method) methods.get(module + "." + action);

            if (service == null) {
                CALogger.shareInstance().error("DYRZWebAction","模块名错误或者模块未被注册：" + module);
                return null;
            } else {
                Object result = ((DYRZWebService) service).dispatch(action, method, params,
                        callbackId, CAUtil.hasValue(callbackId) ? (callbackResult) ->
                        this.sendCallback(callbackId, callback, callbackResult) : null);
                return result != null ? (new JSONObject((Map) result)).toString() : null;
            }
        } catch (Exception e) {
            CALogger.shareInstance().error("DYRZWebAction", e.getMessage());
            throw new RuntimeException("JavascriptInterface调用异常", e);
        }
    }

    /**
     * Calls are dropped when any argument is null; requireNonNull throws once the bridge has been
     * garbage-collected.
     */
    public final void sendCallback(String id, String callback, Map params) {
        if (id != null && callback != null && params != null) {
            params.put("callbackId", id);
            Objects.requireNonNull((DYRZWebViewJavascriptBridge)
                    this.bridgeRef.get()).callJavascript(callback, params);
        }
    }
}
