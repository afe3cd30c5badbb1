/*
 * Receives the answer to the getLiveType request that AuthEventListener sends. On error code 0 it
 * marks the live type as received, turns the result into a response string and hands it back to
 * the framework through the parser. Other outcomes are reported through the state manager, and a
 * null result or network failure also resets its state. Every outcome, whether success or failure,
 * queues an upload of buffered events on the shared thread executor.
 */
package com.tencent.could.huiyansdk.manager;

import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.net.NetCallback;
import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.callback.AuthCallback;
import com.tencent.could.huiyansdk.entity.LiveTypeResult;
import com.tencent.could.huiyansdk.enums.AuthEventType;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.ThreadUtils;
import com.tencent.youtu.sdkkitframework.framework.YtSDKKitFramework;

import java.util.HashMap;

import org.json.JSONException;

public class LiveTypeCallback implements NetCallback<LiveTypeResult> {
    public final AuthStateManager stateManager;

    /**
     * The framework's response parser, taken from the network request event; it is called only
     * when the live type result converts successfully.
     */
    public final YtSDKKitFramework.IYtSDKKitNetResponseParser parser;

    public LiveTypeCallback(AuthStateManager stateManager, YtSDKKitFramework.IYtSDKKitNetResponseParser parser) {
        this.stateManager = stateManager;
        this.parser = parser;
    }

    @Override
    public void onSuccess(LiveTypeResult result) {// 成功
        // Queued before the result is inspected, so events upload even for a null result.
        ThreadUtils.ThreadExecutorHolder.INSTANCE.execute(() -> EventReporter.uploadEvents());
        // A null result is reported with code 0 and the state is reset; no error is sent to
        // reportError.
        if (result == null) {
            AuthStateManager.reportFailure(stateManager, 0L, "result == null");
            AuthStateManager.resetState(stateManager);
            AuthLogger.getInstance().warn("AuthStateManager", "get getLiveTypeRequest result is null!");
            return;
        }
        if (result.getErrorCode() == 0) {  // 请求成功，开始校验
            AuthErrorReporter.InstanceHolder.INSTANCE.report("AuthCheckStage", "GetLiveTypeSuccess", "");
            AuthCallback authCallback = stateManager.authCallback;
            if (authCallback != null) {
                authCallback.onAuthEvent(AuthEventType.AUTH_GET_DATA, null);
            }
            // Set before the response string is built, so later network-stage tips show
            // wait-for-result even if building fails.
            stateManager.liveTypeReceived = true;
            try {
                AuthLogger.getInstance().info("AuthStateManager", "do parserLiveTypeResult!");
                String response = stateManager.createLiveResultString(result);
                HashMap<String, String> responseMap = new HashMap<>();
                responseMap.put("response", response);
                // The framework receives the string under the key "response", with null as the
                // second argument.
                parser.onNetworkResponseEvent(responseMap, null);
            } catch (JSONException e) {
                AuthLogger.getInstance().warn("AuthStateManager",
                        "createLiveResultString error ! exception" + e.getMessage());
                // A build failure is reported as error 272 with the network-connect-error text,
                // and the parser is not called.
                stateManager.reportError(272, HuiYanAuthApi.getInstance().getContext().getString(R.string.txy_network_connect_error));
            }

        } else { // 失败
            // A server-side error is both recorded by reportFailure and surfaced through
            // reportError; unlike the null and failed paths, state is not reset here.
            AuthStateManager.reportFailure(stateManager, result.getErrorCode(), result.getErrorMsg());
            stateManager.reportError(result.getErrorCode(), result.getErrorMsg());
        }
    }

    @Override
    public void onFailed(String errMsg) {// 失败
        AuthLogger.getInstance().info("AuthStateManager", "getLiveType, errMsg: " + errMsg);
        // A network failure is recorded with code 272 before the state is reset; the event upload
        // is queued last.
        AuthStateManager.reportFailure(stateManager, 272L, "onFailed: " + errMsg);
        AuthStateManager.resetState(stateManager);
        ThreadUtils.ThreadExecutorHolder.INSTANCE.execute(() -> EventReporter.uploadEvents());
    }
}
