package com.tencent.could.huiyansdk.api;

/**
 * Receives the end of one face check: onSuccess, or onFail with its code, reason and the face-id
 * token of the attempt.
 */
public interface HuiYanAuthResultListener {
    void onSuccess(String resultReason);

    void onFail(int errorCode, String resultReason, String faceIdToken);
}
