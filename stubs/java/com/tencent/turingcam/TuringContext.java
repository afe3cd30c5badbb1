/*
 * Stand-in for the risk SDK (com.tencent.turingcam), which can not be had: a plain, local setup with
 * only the members that HuiYanAuthApi.initTuring uses; no device scan and no server.
 */
package com.tencent.turingcam;

import android.content.Context;

public class TuringContext {
    public static class Holder {
        public static Context context;
    }
}
