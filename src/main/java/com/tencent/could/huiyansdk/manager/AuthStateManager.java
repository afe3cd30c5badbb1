/*
 * Keeps the state of one face check in a singleton shared by the check page and the engine's
 * listener. startCheck remembers the activity weakly, clears liveTypeReceived and installs
 * onAuthEvent as authCallback before starting the engine. doLiveCompareResult posts the engine's
 * data with the current token, and the compare answer comes back through authCallback. endAuth
 * stops the engine, takes resultListener once, then on the main thread finishes the activity and
 * answers onSuccess or onFail. resetState instead pops back to the start page for another try.
 */
package com.tencent.could.huiyansdk.manager;

import android.app.Activity;
import android.content.Context;

import com.tencent.could.component.common.eventreport.entry.NetWorkParam;
import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.net.HttpMethod;
import com.tencent.could.component.common.net.NetCallback;
import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.api.HuiYanAuthResultListener;
import com.tencent.could.huiyansdk.callback.AuthCallback;
import com.tencent.could.huiyansdk.callback.TipsCallback;
import com.tencent.could.huiyansdk.entity.CompareResult;
import com.tencent.could.huiyansdk.entity.FaceIdTokenData;
import com.tencent.could.huiyansdk.entity.LiveTypeResult;
import com.tencent.could.huiyansdk.enums.AuthEventType;
import com.tencent.could.huiyansdk.fragments.TipsFragment;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.ThreadUtils;
import com.tencent.youtu.sdkkitframework.framework.YtSDKKitFramework;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * State of one face check: runs the face engine with AuthEventListener, sends the compare request,
 * and ends the check with the listener's onSuccess or onFail, closing MainAuthActivity.
 */
public class AuthStateManager {
    /**
     * Set by startCheck; the compare request's success path delivers its result through it.
     */
    public AuthCallback authCallback;
    /**
     * Set by TipsFragment; while null, updateTipsStyle does nothing.
     */
    public TipsCallback tipsCallback;
    /**
     * volatile so a write from startCheck or stopCheck on one thread is seen on others.
     */
    public volatile boolean liveTypeReceived;
    /** Tips shown in red. */
    public int[] errorTipIds = {R.string.fl_no_face};
    /**
     * endAuth reads and nulls this, so a later endAuth in the same check finds null and answers no
     * one.
     */
    public HuiYanAuthResultListener resultListener;
    /**
     * Empty until setExtraTips; passed unchanged with each style update.
     */
    private String extraTips = "";
    /**
     * Weak so the activity can still be collected; starting empty means an endAuth before
     * startCheck finishes nothing.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static final class InstanceHolder {
        public static final AuthStateManager INSTANCE = new AuthStateManager();
    }

    public static AuthStateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Starts the face engine for the check page of this activity. */
    public void startCheck(Activity activity) {
        activityRef = new WeakReference<>(activity);
        liveTypeReceived = false;
        authCallback = this::onAuthEvent;
        YtSDKKitFramework.getInstance().start(new AuthEventListener(this));
    }

    public void stopCheck() {
        YtSDKKitFramework.getInstance().stop();
        liveTypeReceived = false;
    }

    private void onAuthEvent(AuthEventType type, Object data) {
        // Only AUTH_RESULT ends the check; every other event type returns here without effect.
        if (type != AuthEventType.AUTH_RESULT) {
            return;
        }
        CompareResult result = (CompareResult) data;
        // Error code 0 counts as success and the message becomes the onSuccess payload; any other
        // code ends through reportError with onFail.
        if (result.getErrorCode() == 0) {
            endAuth(listener -> listener.onSuccess(result.getErrorMsg()));
        } else {
            reportError(result.getErrorCode(), result.getErrorMsg());
        }
    }

    public void setExtraTips(String extraTips) {
        this.extraTips = extraTips;
    }

    public void updateTipsStyle(int textColorId, int circleColorId, int tipsId, Context context) {
        // tipsCallback is read once into a local, so a change between the null check and the call
        // cannot null it.
        TipsCallback callback = tipsCallback;
        if (callback != null) {
            callback.updateTipsStyle(extraTips, context.getResources().getColor(textColorId),
                    context.getResources().getColor(circleColorId));
        }
    }

    /** The getLiveType answer in the face engine's response format. */
    public String createLiveResultString(LiveTypeResult result) throws JSONException {
        // org.json's put with a null value removes the key, so a null field is simply left out of
        // the answer.
        return new JSONObject().put("seq_id", result.seqId).put("action_data", result.actionData)
                .put("color_data", result.colorData).toString();
    }

    /** Sends the engine's check data with the face-id token to the face server's compare. */
    public void doLiveCompareResult(String url, String body) throws JSONException {
        JSONObject request = new JSONObject();
        // The token is read right after fetchFaceIdToken returns; a null tokenInfo or token is
        // sent as an empty string.
        HuiYanAuthApi.getInstance().fetchFaceIdToken();
        request.put("face_id_token", currentToken());
        // body must be JSON object text; anything else throws JSONException before any request is
        // sent.
        request.put("live_data", new JSONObject(body));
        AuthLogger.getInstance().info("AuthStateManager", "send request to compare!");
        // Unlike the device-info post, the url goes through EventReporter.getRequestUrl and the
        // body is gzipped.
        EventReporter.sendRequest(NetWorkParam.NetWorkParamBuilder.newBuilder()
                        .setUrl(EventReporter.getRequestUrl(url)).setHttpMethod(HttpMethod.POST)
                        .setRequestHeaders(null).setGzip(true).setRequestData(request.toString()).createNetWorkParam(),
                CompareResult.class, new NetCallback<CompareResult>() {
                    @Override
                    public void onSuccess(CompareResult result) {
                        // A null parsed result is handled like a network failure: recorded with
                        // code 0, then ended with code 272 and the network error text.
                        if (result == null) {
                            reportFailure(AuthStateManager.this, 0L, "compare result == null");
                            reportError(272, networkError());
                            return;
                        }
                        AuthErrorReporter.InstanceHolder.INSTANCE.report("AuthCheckStage", "CompareResult",
                                AuthErrorReporter.formatError(result.getErrorCode(), result.getErrorMsg()));
                        // The result goes to onAuthEvent through authCallback, which picks success
                        // or failure by its error code.
                        AuthCallback callback = authCallback;
                        if (callback != null) {
                            callback.onAuthEvent(AuthEventType.AUTH_RESULT, result);
                        }
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        // Transport failures are recorded and end the check with the same code
                        // 272.
                        reportFailure(AuthStateManager.this, 272L, "compare onFailed: " + errMsg);
                        reportError(272, networkError());
                    }
                });
    }

    private static String networkError() {
        // Without a context the message is empty rather than throwing.
        Context context = HuiYanAuthApi.getInstance().getContext();
        return context == null ? "" : context.getString(R.string.txy_network_connect_error);
    }

    /** Ends the check with onFail(code, msg, token). */
    public void reportError(int code, String msg) {
        AuthLogger.getInstance().warn("AuthStateManager", "auth failed: " + AuthErrorReporter.formatError(code, msg));
        // The token is taken now, before the hand-off to the main thread, so onFail gets the token
        // of this moment.
        String token = currentToken();
        endAuth(listener -> listener.onFail(code, msg, token));
    }

    /** Records a failure of the check's requests with the error reporter. */
    public static void reportFailure(AuthStateManager stateManager, long code, String msg) {
        AuthErrorReporter.InstanceHolder.INSTANCE.report("AuthCheckStage", "AuthRequestError",
                AuthErrorReporter.formatError(code, msg));
    }

    /** Stops the check and returns from the check page to the start page, for another try. */
    public static void resetState(AuthStateManager stateManager) {
        // stopCheck runs on the caller's thread; only the page change is posted to the main
        // thread.
        stateManager.stopCheck();
        ThreadUtils.ThreadExecutorHolder.INSTANCE.runOnUiThread(() -> {
            FragmentSwitcher switcher = FragmentSwitcher.SingletonHolder.instance;
            // Pops only while HuiYanAuthApi is not marked finished and the check page is still
            // current, so a reset after the end, or a second reset, pops nothing.
            if (!HuiYanAuthApi.getInstance().finished && switcher.getCurrentFragment() instanceof TipsFragment) {
                switcher.fragmentManager.popBackStack();
            }
        });
    }

    private String currentToken() {
        FaceIdTokenData tokenInfo = HuiYanAuthApi.getInstance().tokenData.tokenInfo;
        return tokenInfo == null || tokenInfo.token == null ? "" : tokenInfo.token;
    }

    /**
     * Lets the caller choose the listener method while endAuth decides whether any listener is
     * left to receive it.
     */
    private interface Answer {
        void give(HuiYanAuthResultListener listener);
    }

    /** Gives the one answer of this check on the main thread, after closing MainAuthActivity. */
    private void endAuth(Answer answer) {
        // The engine is stopped on the caller's thread before anything is posted.
        stopCheck();
        HuiYanAuthResultListener listener = resultListener;
        resultListener = null;
        ThreadUtils.ThreadExecutorHolder.INSTANCE.runOnUiThread(() -> {
            Activity activity = activityRef.get();
            if (activity != null) {
                // The activity is finished before the listener hears the answer, both on the main
                // thread.
                activity.finish();
            }
            if (listener != null) {
                answer.give(listener);
            }
        });
    }
}
