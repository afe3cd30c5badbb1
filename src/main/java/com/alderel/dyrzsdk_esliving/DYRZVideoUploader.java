/*
 * Uploads a recorded video to object storage as a chain of asynchronous steps. startUpload checks
 * its configuration and input, then asks the server which storage platform to use. The callback in
 * DYRZVideoUploader$2 stores ossType, calls configureEndpoint and runs the upload.
 * uploadInBackground keeps the work off the main thread, and uploadVideo builds an OSSClient
 * signed through DYRZVideoUploader$4, makes a unique object key and starts an asynchronous put
 * handled by DYRZVideoUploader$1. ossType, endpoint and bucket are shared mutable fields that
 * configureEndpoint must fill before uploadVideo reads them.
 */
package com.alderel.dyrzsdk_esliving;

import android.content.Context;
import android.os.Looper;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alderel.cafeaturekit.CAUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

class DYRZVideoUploader {
    public final String baseUrl;
    public final String appId;
    public final String appName;
    /**
     * Set to ALI by the constructor and replaced by the server's answer in DYRZVideoUploader$2; it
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
        DYRZNetwork.DYRZNetworkHolder.INSTANCE.postJson(ossTypeUrl, reqParams, new DYRZVideoUploader$2(this, uploadRunnable));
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
        // The provider keeps this latch, but signContent in DYRZVideoUploader$4 waits on a latch of
        // its own for each signing request.
        CountDownLatch latch = new CountDownLatch(1);
        DYRZVideoUploader$4 credentialProvider = new DYRZVideoUploader$4(esandToken, ossPlatform, signUrl, latch);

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

        // The object key, not the local path, is what DYRZVideoUploader$1 later reports to the
        // server as fileName.
        ossClient.asyncPutObject(put, new DYRZVideoUploader$1(this, esandToken, objectKey, verifyMsg, filePath));
    }

}
