/*
 * Uploads a recorded video to object storage as a chain of asynchronous steps. startUpload checks
 * its configuration and input, then asks the server which storage platform to use.
 * OssTypeCallback stores ossType, calls configureEndpoint and runs the upload. uploadInBackground
 * keeps the work off the main thread, and uploadVideo builds an OSSClient signed through
 * OssTokenCredentialProvider, makes a unique object key and starts an asynchronous put handled by
 * VideoPutCallback. ossType, endpoint and bucket are shared mutable fields that configureEndpoint
 * must fill before uploadVideo reads them.
 */
package com.alderel.dyrzsdk_esliving;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.alderel.cafeaturekit.CAUtil;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class DYRZVideoUploader {
    public final String baseUrl;
    public final String appId;
    public final String appName;
    /**
     * Set to ALI by the constructor and replaced by the server's answer in OssTypeCallback; it
     * is also read when signing and when reporting the file name.
     */
    public DYRZOSSType ossType;
    public String bucket;
    public String endpoint;
    public OSSClient ossClient;

    public DYRZVideoUploader(String baseUrl, String appId, String appName) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.appName = appName;
        this.ossType = DYRZOSSType.ALI;
    }

    /**
     * 开始上传
     */
    public final void startUpload(String filePath, Context context, String esandToken, String verifyMsg) {
        // Missing environment configuration throws, but missing per-call input below returns
        // silently, with no request, upload or callback.
        if (CAUtil.isEmpty(baseUrl) || CAUtil.isEmpty(appId) || CAUtil.isEmpty(appName)) {
            throw new IllegalArgumentException("请先初始化环境配置参数");
        }

        if (CAUtil.isEmpty(filePath) || CAUtil.isEmpty(esandToken) || CAUtil.isEmpty(verifyMsg)) {
            return;
        }

        // 定义上传视频的 Runnable
        Runnable uploadRunnable = () -> uploadInBackground(esandToken, context, filePath, verifyMsg);

        // 获取 oss 类型
        String ossTypeUrl = baseUrl + "/common/getOssType";
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("esandToken", esandToken == null ? "" : esandToken);

        // The upload starts only when this request completes, and both callback paths run
        // uploadRunnable, so a failed lookup still uploads with the default platform.
        DYRZNetwork.DYRZNetworkHolder.INSTANCE.postJson(ossTypeUrl, reqParams, new OssTypeCallback(this, uploadRunnable));
    }

    /**
     * Picks endpoint and bucket from two tests: whether baseUrl contains a production marker, and
     * whether ossType is UNICOM. For example, a baseUrl containing "gov" with ALI selects the
     * hangzhou endpoint and "prod-auth-image". Every other baseUrl gets a test bucket. It must run
     * before uploadVideo, which uses endpoint and bucket without checking them.
     */
    public static void configureEndpoint(DYRZVideoUploader uploader) {
        if (uploader.baseUrl.contains("gov") || uploader.baseUrl.contains("portal.example")) {
            if (uploader.ossType == DYRZOSSType.UNICOM) {
                uploader.endpoint = "objects-prod.example";
                uploader.bucket = "oss-cu-ca-ca-yztqyy-05";
            } else {
                uploader.endpoint = "oss-cn-hangzhou.aliyuncs.com";
                uploader.bucket = "prod-auth-image";
            }
        } else {
            if (uploader.baseUrl.contains("uat")) {
                if (uploader.ossType == DYRZOSSType.UNICOM) {
                    uploader.endpoint = "objects-test.example";
                    uploader.bucket = "oss-cu-ca-ca-yztqyy-04";
                } else {
                    uploader.endpoint = "oss-cn-hangzhou.aliyuncs.com";
                    uploader.bucket = "test1-auth-image";
                }
            } else {
                if (uploader.ossType == DYRZOSSType.UNICOM) {
                    uploader.endpoint = "objects-test.example";
                    uploader.bucket = "oss-cu-ca-ca-yztqyy-04";
                } else {
                    uploader.endpoint = "oss-cn-hangzhou.aliyuncs.com";
                    uploader.bucket = "test1-auth-image";
                }
            }
        }
    }

    /**
     * 在后台运行上传逻辑
     */
    public final void uploadInBackground(String esandToken, Context context, String filePath, String verifyMsg) {
        Runnable runnable = () -> uploadVideo(esandToken, context, filePath, verifyMsg);
        // Comparing loopers detects the main thread, and only then is a new thread started; calls
        // made from network callback threads run the upload inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The current thread is the main thread, run the task in a background thread
            new Thread(runnable).start();
        } else {
            // The current thread is not the main thread, run the task directly
            runnable.run();
        }
    }

    /**
     * @param esandToken 服务 token
     * @param context    上下文
     * @param filePath   视频路径
     * @param verifyMsg  验证信息
     */
    public final void uploadVideo(String esandToken, Context context, String filePath, String verifyMsg) {
        String signUrl = baseUrl + "/common/getOssToken";
        String ossPlatform = String.valueOf(ossType.getValue());
        // The provider keeps this latch, but signContent in OssTokenCredentialProvider waits on a
        // latch of its own for each signing request.
        CountDownLatch latch = new CountDownLatch(1);
        OssTokenCredentialProvider credentialProvider = new OssTokenCredentialProvider(esandToken, ossPlatform, signUrl, latch);

        ossClient = new OSSClient(context, "https://" + endpoint, credentialProvider);

        // 创建基于当前日期的子目录
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // The fixed zone makes the yyyy/MM/dd folder follow the Shanghai calendar date whatever
        // the device's own zone is.
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        dateFormat.setTimeZone(timeZone);

        Date currentDate = new Date();
        String dailyDirectory = "DYRZ/VIDEO/" + dateFormat.format(currentDate);

        // 生成随机字符串
        long timestamp = currentDate.getTime();
        Random random = new Random();
        StringBuilder randomBuilder = new StringBuilder(16);
        // Sixteen characters, each drawn from 62 letters and digits, give 62^16 combinations, and
        // together with the millisecond timestamp they keep names distinct.
        for (int i = 0; i < 16; i++) {
            randomBuilder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        String randomString = randomBuilder.toString();

        // 上传到 OSS
        String fileName = timestamp + "_" + randomString + ".mp4";

        String objectKey;
        // Only UNICOM keys go inside the dated DYRZ/VIDEO folder; ALI objects sit at the bucket
        // root under the bare file name.
        if (ossType == DYRZOSSType.UNICOM) {
            objectKey = dailyDirectory + "/" + fileName;
        } else {
            objectKey = fileName;
        }

        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, filePath);

        // The object key, not the local path, is what VideoPutCallback later reports to the
        // server as fileName.
        ossClient.asyncPutObject(put, new VideoPutCallback(this, esandToken, objectKey, verifyMsg, filePath));
    }

    /**
     * Handles the result of the asynchronous video put. On success it builds the sync parameters
     * from the stored token, object key and verification message plus the uploader's appId, appName
     * and ossType, then deletes the local video. It then posts to the esandRpFileName endpoint, and
     * FileNameSyncCallback only logs that outcome. On failure it logs the client or service error
     * and leaves the local file in place.
     */
    static class VideoPutCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        public final String esandToken;
        /**
         * Holds the object key built in uploadVideo, which for UNICOM includes the dated folder and
         * is not only the file name.
         */
        public final String fileName;
        public final String verifyMsg;
        public final String filePath;
        public final DYRZVideoUploader uploader;

        public VideoPutCallback(DYRZVideoUploader uploader, String esandToken, String fileName, String verifyMsg, String filePath) {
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
            DYRZNetwork.DYRZNetworkHolder.INSTANCE.postJson(syncUrl, reqParams, new FileNameSyncCallback());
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

    /**
     * Receives the storage-platform answer for startUpload and continues the upload whichever way
     * the request ends.
     */
    static class OssTypeCallback implements DYRZNetwork.Callback {
        public final DYRZVideoUploader uploader;
        public final Runnable runnable;

        public OssTypeCallback(DYRZVideoUploader uploader, Runnable runnable) {
            this.uploader = uploader;
            this.runnable = runnable;
        }

        @Override
        public void onSuccess(Object data) {
            // The reply's text must parse as an int; otherwise NumberFormatException escapes before
            // configureEndpoint or the upload runs.
            int ossPlatform = Integer.parseInt(data.toString());
            uploader.ossType = DYRZOSSType.fromValue(ossPlatform);

            // 初始化
            DYRZVideoUploader.configureEndpoint(uploader);

            // 开始上传
            runnable.run();
        }

        @Override
        public void onFailure(int code, String message) {
            // 失败则使用默认的
            DYRZVideoUploader.configureEndpoint(uploader);

            // 开始上传
            runnable.run();
        }
    }

    /**
     * Logs the result of reporting the uploaded file name; neither outcome triggers any further
     * action.
     */
    static class FileNameSyncCallback implements DYRZNetwork.Callback {
        @Override
        public void onSuccess(Object data) {
            Log.d("DYRZVideoUploader", "同步服务地址成功");
        }

        @Override
        public void onFailure(int code, String message) {
            Log.d("DYRZVideoUploader", "同步服务地址失败:" + message + "(" + code + ")");
        }
    }

    /**
     * Signs storage requests by sending each string to sign, along with the token and platform
     * value, to the getOssToken endpoint, and returns the server's reply as the signature.
     * signContent turns the asynchronous network call into a blocking one by waiting on a latch of
     * its own for each string, since one client signs several requests.
     */
    static class OssTokenCredentialProvider extends OSSCustomSignerCredentialProvider {
        public final String signUrl;
        public final String ossPlatform;
        public final String esandToken;
        public final CountDownLatch latch;

        public OssTokenCredentialProvider(String esandToken, String ossPlatform, String signUrl, CountDownLatch latch) {
            this.esandToken = esandToken;
            this.ossPlatform = ossPlatform;
            this.signUrl = signUrl;
            this.latch = latch;
        }

        @Override
        public String signContent(String content) {
            // AtomicReference safely hands the reply from the callback thread to the thread waiting
            // in signContent.
            AtomicReference<String> result = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);

            HashMap<String, String> reqParams = new HashMap<>();
            reqParams.put("esandToken", esandToken == null ? "" : esandToken);
            reqParams.put("content", content == null ? "" : content);
            reqParams.put("ossPlatform", ossPlatform);

            DYRZNetwork.DYRZNetworkHolder.INSTANCE.postJson(signUrl, reqParams, new DYRZNetwork.Callback() {
                @Override
                public void onSuccess(Object data) {
                    try {
                        result.set(data.toString());
                    } finally {
                        latch.countDown();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // The latch is released without setting result, so signContent returns null in
                    // this case.
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interruption while waiting is wrapped in RuntimeException, so signing fails
                // with an exception instead of returning.
                throw new RuntimeException(e);
            }
            return result.get();
        }
    }
}
