/*
 * Stand-in for the risk SDK (com.tencent.turingcam), which can not be had: a plain, local setup with
 * only the members that HuiYanAuthApi.initTuring uses; no device scan and no server.
 */
package com.tencent.turingcam;

public class CameraHolder {
    private static final CameraHolder INSTANCE = new CameraHolder();
    /** Set once the one-time setup ran. */
    public volatile boolean initialized;

    public static CameraHolder getInstance() {
        return INSTANCE;
    }
}
