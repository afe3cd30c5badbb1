/*
 * Tests how DYRZVideoUploader's configureEndpoint picks an endpoint and bucket for a base url and
 * storage type. It also covers which startUpload inputs the uploader refuses or ignores, repeated
 * signing through OssTokenCredentialProvider, and a full upload of a recorded video when the
 * storage-type lookup fails. setUp installs LivenessServer and ObjectStorage before each test.
 * tearDown sets LivenessServer.ossPlatform back to 1 because one test sets it to null.
 */
package com.alderel.dyrzsdk_esliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.veldador.chexinmeng.MainActivityChannelTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import standin.LivenessEngine;
import standin.LivenessServer;
import standin.ObjectStorage;

@RunWith(RobolectricTestRunner.class)
public class DYRZVideoUploaderTest {
    private static final String BASE_URL = "http://" + LivenessServer.HOST;
    private Context context;

    @Before
    public void setUp() {
        LivenessServer.install();
        ObjectStorage.install();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        LivenessServer.ossPlatform = 1;
    }

    /**
     * Sets ossType by hand, runs the static configureEndpoint on the uploader and returns its
     * {endpoint, bucket} pair.
     */
    private static String[] endpoint(String baseUrl, DYRZOSSType type) {
        DYRZVideoUploader uploader = new DYRZVideoUploader(baseUrl, "app-1", "app");
        uploader.ossType = type;
        DYRZVideoUploader.configureEndpoint(uploader);
        return new String[]{uploader.endpoint, uploader.bucket};
    }

    @Test
    public void configureEndpointPicksProductionUatAndOtherStorage() {
        String[] prodAli = {"oss-cn-hangzhou.aliyuncs.com", "prod-auth-image"};
        String[] prodUnicom = {"objects-prod.example", "oss-cu-ca-ca-yztqyy-05"};
        String[] testAli = {"oss-cn-hangzhou.aliyuncs.com", "test1-auth-image"};
        String[] testUnicom = {"objects-test.example", "oss-cu-ca-ca-yztqyy-04"};
        // Both base urls in this loop must map to the production bucket of each storage type, and
        // both in the next loop to the test buckets; the rule that tells them apart is in
        // configureEndpoint.
        for (String prod : new String[]{"https://auth.gov.example", "https://portal.example/api"}) {
            assertEquals(prodAli[1], endpoint(prod, DYRZOSSType.ALI)[1]);
            assertEquals(prodAli[0], endpoint(prod, DYRZOSSType.ALI)[0]);
            assertEquals(prodUnicom[0], endpoint(prod, DYRZOSSType.UNICOM)[0]);
            assertEquals(prodUnicom[1], endpoint(prod, DYRZOSSType.UNICOM)[1]);
        }
        for (String other : new String[]{"https://uat.example", "https://dev.example"}) {
            assertEquals(testAli[0], endpoint(other, DYRZOSSType.ALI)[0]);
            assertEquals(testAli[1], endpoint(other, DYRZOSSType.ALI)[1]);
            assertEquals(testUnicom[0], endpoint(other, DYRZOSSType.UNICOM)[0]);
            assertEquals(testUnicom[1], endpoint(other, DYRZOSSType.UNICOM)[1]);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void startUploadWithoutSettingsThrows() {
        // An empty second constructor argument alone makes startUpload throw, even with a path,
        // token and message given.
        new DYRZVideoUploader(BASE_URL, "", "app").startUpload("/tmp/v.mp4", context, "token", "msg");
    }

    @Test
    public void startUploadWithEmptyInputReturnsSilently() throws Exception {
        DYRZVideoUploader uploader = new DYRZVideoUploader(BASE_URL, "app-1", "app");
        // An empty path, an empty token and a null message must each return without starting work.
        // The half-second sleep gives any background lookup time to set endpoint, which must still
        // be null afterwards.
        uploader.startUpload("", context, "token", "msg");
        uploader.startUpload("/tmp/v.mp4", context, "", "msg");
        uploader.startUpload("/tmp/v.mp4", context, "token", null);
        Thread.sleep(500);
        // a lookup would have set the endpoint, whatever its answer
        assertNull(uploader.endpoint);
    }

    @Test
    public void everySigningWaitsForItsOwnReply() throws Exception {
        String verifyMsg = LivenessServer.issueVerifyMsg(LivenessEngine.initMsg(context, 6));
        String token = LivenessEngine.verify(context, verifyMsg).token;
        DYRZVideoUploader.OssTokenCredentialProvider signer = new DYRZVideoUploader.OssTokenCredentialProvider(
                token, "1", BASE_URL + "/common/getOssToken", new CountDownLatch(1));
        // One provider signs two different contents in a row, and both must come back as a value
        // starting with "OSS ".
        assertTrue(signer.signContent("PUT\n\nvideo/mp4\nfirst").startsWith("OSS "));
        assertTrue(signer.signContent("PUT\n\nvideo/mp4\nsecond").startsWith("OSS "));
    }

    @Test
    public void failedOssTypeLookupUploadsToAliUnderTheBareName() throws Exception {
        // A null ossPlatform makes the storage-type lookup fail. The uploader must then fall back
        // to ALI, upload to the test bucket under a name like 42_aB3dE5fG7hJ9kL1m.mp4, and delete
        // the local video.
        LivenessServer.ossPlatform = null;
        String verifyMsg = LivenessServer.issueVerifyMsg(LivenessEngine.initMsg(context, 6));
        LivenessEngine.Check check = LivenessEngine.verify(context, verifyMsg);
        DYRZVideoUploader uploader = new DYRZVideoUploader(BASE_URL, "app-1", "app");

        uploader.startUpload(check.videoPath, context, check.token, verifyMsg);

        String name = MainActivityChannelTest.waitForFileName(check.token);
        assertEquals(DYRZOSSType.ALI, uploader.ossType);
        assertTrue(name, name.matches("\\d+_[A-Za-z0-9]{16}\\.mp4"));
        assertNotNull(ObjectStorage.object("test1-auth-image", name));
        assertFalse(new File(check.videoPath).exists());
    }
}
