/*
 * Bridges events from the YtSDKKit framework to the SDK's UI and network layer. onFrameworkEvent
 * resolves a "ui_tips" resource name to a string id. It then either reports a local-check failure
 * through the auth callback, or shows the tip text and colour on the tips fragment and updates the
 * state manager's tip style. onNetworkRequestEvent intercepts framework requests: a "getLiveType"
 * URL is re-sent as a gzip POST carrying select data, face data and IMEI, and is answered through
 * LiveTypeCallback, while a "compare" URL is passed to the state manager. Both handlers share one
 * AuthStateManager, whose liveTypeReceived flag (set by LiveTypeCallback) changes how
 * network-stage tips behave.
 */
package com.tencent.could.huiyansdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.could.component.common.eventreport.entry.NetWorkParam;
import com.tencent.could.component.common.eventreport.utils.DeviceUtils;
import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.net.HttpMethod;
import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.callback.AuthCallback;
import com.tencent.could.huiyansdk.callback.TipsCallback;
import com.tencent.could.huiyansdk.entity.CompareResult;
import com.tencent.could.huiyansdk.entity.LiveTypeRequest;
import com.tencent.could.huiyansdk.entity.LiveTypeResult;
import com.tencent.could.huiyansdk.enums.AuthEventType;
import com.tencent.could.huiyansdk.enums.PageColorStyle;
import com.tencent.could.huiyansdk.fragments.TipsFragment;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.youtu.sdkkitframework.framework.YtSDKKitFramework;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册 YtSDKKit 核心框架相关的回调事件 UI 事件、通信等。
 */
public class AuthEventListener implements YtSDKKitFramework.IYtSDKKitFrameworkEventListener {

    /**
     * Shared state read and written by this listener and by the LiveTypeCallback it creates:
     * callbacks, error tip ids, the liveTypeReceived flag and the tip style.
     */
    public final AuthStateManager stateManager;

    public AuthEventListener(AuthStateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * 接收到 YtSDKKitFramework 抛出的内部事件通知
     *
     * @param info data 附带的数据
     */
    @Override
    public void onFrameworkEvent(HashMap<String, Object> info) {
        // Only events carrying "ui_tips" are handled; any other event is ignored.
        if (info.containsKey("ui_tips")) {// UI 提示文字
            Context context = HuiYanAuthApi.getInstance().getContext();
            if (context == null) {
                AuthLogger.getInstance().warn("AuthStateManager", "context is null");
                return;
            }
            String tips = (String) info.get("ui_tips");
            // The tip value is a resource name, resolved to a string id in the app package and
            // compared against R ids below.
            int tipsId = context.getResources().getIdentifier(tips, "string", context.getPackageName());
            // For example, a "net_fetch_data" tip before the live type arrives turns into -1, so
            // nothing is shown; after it arrives, the wait-for-result text is shown and AUTH_END
            // is sent to the auth callback.
            if (tipsId == R.string.net_fetch_data || tipsId == R.string.net_reporting) {
                // 网络阶段：已拿到活体类型时提示等待结果，否则不提示
                if (stateManager.liveTypeReceived) {
                    tipsId = R.string.txy_wait_for_result;
                } else {
                    // -1 marks the tip as suppressed, so neither the failure branch nor the
                    // display branch below runs.
                    tipsId = -1;
                }
                if (stateManager.liveTypeReceived) {
                    AuthCallback authCallback = stateManager.authCallback;
                    if (authCallback != null) {
                        authCallback.onAuthEvent(AuthEventType.AUTH_END, null);
                    }
                }
            }
            // A local check failure becomes a CompareResult with error code 273 and either the
            // timeout or the generic failure message. It is sent to the error reporter first, then
            // delivered as AUTH_RESULT.
            if (tipsId == R.string.rst_failed) {
                String checkFailMsg = context.getString(R.string.txy_local_check_fail);
                // 4194307 表示本地检测超时
                String errorMsg = info.containsKey("error_code") && ((Integer) info.get("error_code")).intValue() == 4194307
                        ? context.getString(R.string.txy_local_check_out_time) : checkFailMsg;
                CompareResult result = new CompareResult();
                result.setErrorCode(273);
                result.setErrorMsg(errorMsg);
                String errorInfo = AuthErrorReporter.formatError(result.getErrorCode(), result.getErrorMsg());
                AuthErrorReporter.InstanceHolder.INSTANCE.report("AuthCheckStage", "YouTuLocalCheckError", errorInfo);
                AuthCallback authCallback = stateManager.authCallback;
                if (authCallback != null) {
                    authCallback.onAuthEvent(AuthEventType.AUTH_RESULT, result);
                }
            } else if (tipsId != -1) {
                // The base text colour follows the page style, black by default and white in Dark
                // mode. A match in errorTipIds below overrides it with red in either style.
                int textColorId = R.color.txy_black;
                if (HuiYanAuthApi.getInstance().getPageColorStyle() == PageColorStyle.Dark) {
                    textColorId = R.color.txy_white;
                }
                // 错误类提示使用红色文字
                for (int errorTipId : stateManager.errorTipIds) {
                    if (tipsId == errorTipId) {
                        textColorId = R.color.txy_feedback_txt_red;
                        break;
                    }
                }
                String tipsText = context.getResources().getString(tipsId);
                int textColor = context.getResources().getColor(textColorId);
                TipsCallback tipsCallback = stateManager.tipsCallback;
                // The registered tips callback is used as a TipsFragment to display the resolved
                // text and colour.
                if (tipsCallback != null) {
                    ((TipsFragment) tipsCallback).showTips(tipsText, textColor);
                }
                int circleColorId = R.color.txy_circle_color;
                // An empty extra tip is stored as is and the style is updated with the default
                // circle colour. Any other value is resolved as a string resource name, and the
                // screen-shaking tip turns the circle red.
                if (info.containsKey("ui_extra_tips")) {
                    String extraTips = (String) info.get("ui_extra_tips");
                    if ("".equals(extraTips)) {
                        stateManager.setExtraTips(extraTips);
                        stateManager.updateTipsStyle(textColorId, circleColorId, tipsId, context);
                        return;
                    }
                    int extraTipsId = context.getResources().getIdentifier(extraTips, "string", context.getPackageName());
                    stateManager.setExtraTips(context.getResources().getString(extraTipsId));
                    if (extraTipsId == R.string.fl_act_screen_shaking) {
                        circleColorId = R.color.txy_auth_bg_red_error;
                    }
                }
                // Also reached when the event has no "ui_extra_tips" key; the circle then keeps
                // the default colour.
                stateManager.updateTipsStyle(textColorId, circleColorId, tipsId, context);
            }
        }
    }

    /**
     * YtSDKKitFramework 向宿主发起了一条网络请求
     *
     * @param url            请求链接
     * @param body           请求体
     * @param headers        请求头
     * @param responseParser 请求结果拦截回调，宿主主动调用响应结果完成回传
     */
    @Override
    public void onNetworkRequestEvent(String url, String body, HashMap<String, String> headers, YtSDKKitFramework.IYtSDKKitNetResponseParser responseParser) {
        // The two URL checks are not exclusive, so a URL containing both "getLiveType" and
        // "compare" runs both branches.
        if (url.contains("getLiveType")) {
            try {
                JSONObject bodyJson = new JSONObject(body);
                // Without "select_data" no request is sent and responseParser is never called.
                if (bodyJson.has("select_data")) {
                    JSONObject selectData = bodyJson.getJSONObject("select_data");
                    LiveTypeRequest request = new LiveTypeRequest();
                    request.setSelectData(selectData.toString());
                    request.setTuringFaceData(HuiYanAuthApi.getInstance().turingData.faceData);
                    AuthErrorReporter reporter = AuthErrorReporter.InstanceHolder.INSTANCE;
                    // The IMEI is cached on the reporter's deviceInfo. It is read from DeviceUtils
                    // only when the cache is empty, and stored back so later requests reuse it.
                    String imei = reporter.deviceInfo.getImei();
                    if (TextUtils.isEmpty(imei)) {
                        imei = DeviceUtils.getImei(HuiYanAuthApi.getInstance().getContext());
                        reporter.deviceInfo.setImei(imei);
                    }
                    request.setImei(imei);
                    String requestData = new Gson().toJson(request);
                    // The framework URL is rewritten by EventReporter.getRequestUrl, and the Gson
                    // JSON of LiveTypeRequest replaces the framework's body.
                    String requestUrl = EventReporter.getRequestUrl(url);
                    AuthLogger.getInstance().info("AuthStateManager", "send request to get getLiveType!");
                    // The response arrives asynchronously in LiveTypeCallback, which holds the
                    // framework's responseParser so it can hand the result back.
                    EventReporter.sendRequest(NetWorkParam.NetWorkParamBuilder.newBuilder()
                                    .setUrl(requestUrl).setHttpMethod(HttpMethod.POST)
                                    .setRequestHeaders(null).setGzip(true).setRequestData(requestData).createNetWorkParam(),
                            LiveTypeResult.class, new LiveTypeCallback(stateManager, responseParser));
                }
            } catch (JSONException e) {
                // A body that is not valid JSON is only logged; the framework gets no response.
                AuthLogger.getInstance().warn("AuthStateManager", "do request content error!");
            }
        }
        if (url.contains("compare")) {
            try {
                // Compare requests are handled entirely by the state manager, with its JSON errors
                // logged here.
                stateManager.doLiveCompareResult(url, body);
            } catch (JSONException e) {
                AuthLogger.getInstance().warn("AuthStateManager", "doLiveCompareResult JSONException");
            }
        }

    }
}
