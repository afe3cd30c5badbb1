/*
 * Stand-in for the risk SDK (com.tencent.turingcam), which can not be had: a plain, local setup with
 * only the members that HuiYanAuthApi.initTuring uses; no device scan and no server.
 */
package com.tencent.turingcam;

import java.util.concurrent.atomic.AtomicBoolean;

public class TuringInitializer {
    public static final AtomicBoolean initializing = new AtomicBoolean(false);
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final Object lock = new Object();
    /** The config in force after applyConfig. */
    public static volatile BaseTuringConfig config;

    /** A config can start the SDK when it has a context (its own or TuringContext's) and an app id. */
    public static boolean loadConfig(BaseTuringConfig turingConfig) {
        return turingConfig != null && turingConfig.appId > 0
                && (turingConfig.context != null || TuringContext.Holder.context != null);
    }

    public static void applyConfig(BaseTuringConfig turingConfig) {
        config = turingConfig;
    }
}
