/*
 * Handles the result of the asynchronous video put. On success it builds the sync parameters from
 * the stored token, object key and verification message plus the uploader's appId, appName and
 * ossType, then deletes the local video. It then posts to the esandRpFileName endpoint, and
 * DYRZVideoUploader$3 only logs that outcome. On failure it logs the client or service error and
 * leaves the local file in place.
 */
package com.alderel.dyrzsdk_esliving;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.util.HashMap;

class DYRZVideoUploader$1 implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    public final String esandToken;
    /**
     * Holds the object key built in uploadVideo, which for UNICOM includes the dated folder and is
     * not only the file name.
     */
    public final String fileName;
    public final String verifyMsg;
    public final String filePath;
    public final DYRZVideoUploader uploader;

    public DYRZVideoUploader$1(DYRZVideoUploader uploader, String esandToken, String fileName, String verifyMsg, String filePath) {
        this.uploader = uploader;
        this.esandToken = esandToken;
        this.fileName = fileName;
        this.verifyMsg = verifyMsg;
        this.filePath = filePath;
    }

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // 同步视频地址
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("esandToken", this.esandToken);
        reqParams.put("fileName", this.fileName);
        reqParams.put("verifyMsg", this.verifyMsg);
        reqParams.put("appId", uploader.appId);
        reqParams.put("appName", uploader.appName);
        reqParams.put("ossPlatform", String.valueOf(uploader.ossType.getValue()));

        // 删除视频
        File tempVideoFile = new File(this.filePath);
        if (tempVideoFile.exists()) {
            if (tempVideoFile.delete()) {
                Log.d("DYRZVideoUploader", "Video delete success");
            } else {
                Log.e("DYRZVideoUploader", "Video delete failure");
            }
        }

        String syncUrl = uploader.baseUrl + "/common/esandRpFileName";
        DYRZNetwork.DYRZNetworkHolder.INSTANCE.postJson(syncUrl, reqParams, new DYRZVideoUploader$3());
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常
        if (clientException != null) {
            // 本地异常如网络异常等
            Log.d("DYRZVideoUploader", "upload video failed, clientException: " + clientException.getMessage());
        }

        // Both exceptions can be present and are logged independently; nothing is retried or
        // passed back to the caller.
        if (serviceException != null) {
            // 服务异常
            String errorCode = serviceException.getErrorCode();
            Log.d("DYRZVideoUploader", "upload video failed, serviceException: " + serviceException.getMessage() + "(" + errorCode + ")");
        }
    }
}
