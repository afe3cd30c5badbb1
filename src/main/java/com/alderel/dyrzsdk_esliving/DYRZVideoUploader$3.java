/*
 * Logs the result of reporting the uploaded file name; neither outcome triggers any further
 * action.
 */
package com.alderel.dyrzsdk_esliving;

import android.util.Log;

class DYRZVideoUploader$3 implements DYRZNetwork.Callback {
    public DYRZVideoUploader$3() {
    }

    @Override
    public void onSuccess(Object data) {
        Log.d("DYRZVideoUploader", "同步服务地址成功");
    }

    @Override
    public void onFailure(int code, String message) {
        Log.d("DYRZVideoUploader", "同步服务地址失败:" + message + "(" + code + ")");
    }
}
