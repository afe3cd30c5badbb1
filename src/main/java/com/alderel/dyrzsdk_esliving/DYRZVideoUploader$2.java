/*
 * Receives the storage-platform answer for startUpload and continues the upload whichever way the
 * request ends.
 */
package com.alderel.dyrzsdk_esliving;

class DYRZVideoUploader$2 implements DYRZNetwork.Callback {
    public final DYRZVideoUploader uploader;
    public final Runnable runnable;

    public DYRZVideoUploader$2(DYRZVideoUploader uploader, Runnable runnable) {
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
