/*
 * Sends the face check's diagnostics. report logs a stage event and forwards it to EventReporter
 * under the key stage-event. reportDeviceInfo serialises the shared deviceInfo to JSON and posts
 * it from the worker pool. The post is skipped while EventReportManager has no config, and its
 * outcome is only logged.
 */
package com.tencent.could.huiyansdk.manager;

import com.google.gson.Gson;
import com.tencent.could.component.common.eventreport.api.EventReportManager;
import com.tencent.could.component.common.eventreport.entry.NetWorkParam;
import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.net.HttpMethod;
import com.tencent.could.component.common.net.NetCallback;
import com.tencent.could.huiyansdk.entity.DeviceInfo;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.ThreadUtils;

/**
 * Reports the face check's stages and errors through EventReporter, and the device info to the
 * device-info url of the report config.
 */
public class AuthErrorReporter {
    /**
     * Callers fill this before reportDeviceInfo, which turns it to JSON at call time on the
     * caller's thread.
     */
    public final DeviceInfo deviceInfo = new DeviceInfo();

    public static final class InstanceHolder {
        public static final AuthErrorReporter INSTANCE = new AuthErrorReporter();
    }

    /** e.g. "code: 273, msg: 本地检测失败". */
    public static String formatError(long code, String msg) {
        // String concatenation prints a null msg as the word null.
        return "code: " + code + ", msg: " + msg;
    }

    /** One event of a stage, e.g. ("AuthCheckStage", "GetLiveTypeSuccess", ""). */
    public void report(String stage, String event, String info) {
        AuthLogger.getInstance().info("AuthErrorReporter", stage + " " + event + " " + info);
        // The event key joins stage and event with a hyphen, e.g. AuthCheckStage-CompareResult,
        // while the log line uses spaces.
        EventReporter.reportEvent(stage + "-" + event, info, EventReporter.getExtra());
    }

    public void reportDeviceInfo() {
        // Serialising before the hand-off fixes what is sent, even if deviceInfo changes while the
        // task waits in the pool.
        String json = new Gson().toJson(deviceInfo);
        ThreadUtils.ThreadExecutorHolder.INSTANCE.execute(() -> sendDeviceInfo(json));
    }

    public void sendDeviceInfo(String json) {
        EventReportManager manager = EventReportManager.InstanceHolder.INSTANCE;
        // Without a report config there is no device-info url, so the JSON is dropped without a
        // log.
        if (manager.config == null) {
            return;
        }
        EventReporter.sendRequest(NetWorkParam.NetWorkParamBuilder.newBuilder()
                        .setUrl(manager.config.deviceInfoReportUrl).setHttpMethod(HttpMethod.POST)
                        .setRequestHeaders(null).setGzip(false).setRequestData(json).createNetWorkParam(),
                Object.class, new NetCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        AuthLogger.getInstance().info("AuthErrorReporter", "device info sent");
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        AuthLogger.getInstance().warn("AuthErrorReporter", "device info not sent: " + errMsg);
                    }
                });
    }
}
