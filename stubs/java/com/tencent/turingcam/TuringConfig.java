/*
 * Stand-in for the risk SDK (com.tencent.turingcam), which can not be had: a plain, local setup with
 * only the members that HuiYanAuthApi.initTuring uses; no device scan and no server.
 */
package com.tencent.turingcam;

import android.content.Context;

public class TuringConfig extends BaseTuringConfig {
    public final String key;

    public TuringConfig(Builder builder) {
        context = builder.context;
        key = builder.key;
        channel = builder.channel;
        appId = builder.appId;
        timeout = builder.timeout;
    }

    public static class Builder {
        public final Context context;
        public final String key;
        public String channel = "";
        public int appId;
        public long timeout;

        public Builder(Context context, String key) {
            this.context = context;
            this.key = key;
        }
    }
}
