package com.tencent.could.huiyansdk.callback;

import com.tencent.could.huiyansdk.enums.AuthEventType;

/**
 * Told of each step of the check; data is the CompareResult for AUTH_RESULT, else null.
 */
public interface AuthCallback {
    void onAuthEvent(AuthEventType type, Object data);
}
