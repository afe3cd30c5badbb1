package com.tencent.could.component.common.net;

/**
 * Result of EventReporter.sendRequest, called on a network thread: the reply read as T (null for an
 * empty reply), or the reason the request failed.
 */
public interface NetCallback<T> {
    void onSuccess(T result);

    void onFailed(String errMsg);
}
