/*
 * Signs storage requests by sending each string to sign, along with the token and platform value,
 * to the getOssToken endpoint, and returns the server's reply as the signature. signContent turns
 * the asynchronous network call into a blocking one by waiting on a latch of its own for each
 * string, since one client signs several requests.
 */
package com.alderel.dyrzsdk_esliving;

import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class DYRZVideoUploader$4 extends OSSCustomSignerCredentialProvider {
    public final String signUrl;
    public final String ossPlatform;
    public final String esandToken;
    public final CountDownLatch latch;

    public DYRZVideoUploader$4(String esandToken, String ossPlatform, String signUrl, CountDownLatch latch) {
        this.esandToken = esandToken;
        this.ossPlatform = ossPlatform;
        this.signUrl = signUrl;
        this.latch = latch;
    }

    @Override
    public String signContent(String content) {
        // AtomicReference safely hands the reply from the callback thread to the thread waiting in
        // signContent.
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
                    String signedString = data.toString();
                    result.set(signedString);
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
            // An interruption while waiting is wrapped in RuntimeException, so signing fails with
            // an exception instead of returning.
            throw new RuntimeException(e);
        }
        return result.get();
    }
}
