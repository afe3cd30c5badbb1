package com.alderel.dyrzsdk_esliving;

import android.app.Activity;

import standin.LivenessEngine;

/**
 * Entry of the liveness SDK: setEnv keeps the server settings for the video upload, verifyInit
 * gives the engine's init message, and startLivingDetect runs the liveness check for the
 * server's verifyMsg, starts the upload of its recorded video and answers with the check's token.
 */
public class DYRZLivingDetection {
    private static final DYRZLivingDetection INSTANCE = new DYRZLivingDetection();

    private DYRZVideoUploader uploader = new DYRZVideoUploader(null, null, null);

    public interface Callback {
        void onResult(DYRZLivingDetectionResult<String> result);
    }

    public static DYRZLivingDetection shareInstance() {
        return INSTANCE;
    }

    public void setEnv(String baseUrl, String appId, String appName) {
        uploader = new DYRZVideoUploader(baseUrl, appId, appName);
    }

    public DYRZLivingDetectionResult<String> verifyInit(Activity activity, int livingType) {
        String initMsg = activity == null ? null : LivenessEngine.initMsg(activity, livingType);
        return initMsg == null ? DYRZLivingDetectionResult.failure() : DYRZLivingDetectionResult.success(initMsg);
    }

    public void startLivingDetect(Activity activity, String verifyMsg, Callback callback) {
        LivenessEngine.Check check = activity == null ? null : LivenessEngine.verify(activity, verifyMsg);
        if (check == null) {
            callback.onResult(DYRZLivingDetectionResult.failure());
            return;
        }
        try {
            uploader.startUpload(check.videoPath, activity.getApplicationContext(), check.token, verifyMsg);
        } catch (IllegalArgumentException e) {
            callback.onResult(DYRZLivingDetectionResult.failure());
            return;
        }
        callback.onResult(DYRZLivingDetectionResult.success(check.token));
    }
}
