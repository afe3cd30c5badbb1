package com.tencent.could.huiyansdk.enums;

/**
 * Steps of the check reported to AuthCallback: the live type arrived, the local check ended, the
 * server's result arrived.
 */
public enum AuthEventType {
    AUTH_GET_DATA,
    AUTH_END,
    AUTH_RESULT
}
