/*
 * Tests MainActivity's native method channel. setUp installs LivenessServer and ObjectStorage and
 * builds the activity, whose engine's DartExecutor sends the CA* calls; each must reply within 10
 * seconds. CAGetInitMsg returns an init message that LivenessServer turns into a verify message.
 * CAFaceVerify with that message replies with a token, and the video upload then reports its
 * object name to LivenessServer, which waitForFileName polls. A bad verify message answers an
 * empty string, and an unknown method answers NOT_IMPLEMENTED.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.LivenessServer;
import standin.ObjectStorage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {
    private static final String CHANNEL = "cxm_method_channel_with_native";
    /**
     * Plain http to the liveness server's host, passed to CAGetInitMsg as the base URL.
     */
    private static final String BASE_URL = "http://" + LivenessServer.HOST;

    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        LivenessServer.install();
        ObjectStorage.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // A static setting shared by all tests. Resetting it keeps one test's change out of the
        // next.
        LivenessServer.ossPlatform = 1;
    }

    private DartExecutor.Reply call(String method, Object... args) throws InterruptedException {
        // Arguments go as a list in call order; getKind then tells success from error or
        // NOT_IMPLEMENTED.
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, method, Arrays.asList(args));
        assertNotNull("no reply to " + method, reply.await(10_000));
        return reply;
    }

    private String initMsg() throws InterruptedException {
        DartExecutor.Reply reply = call("CAGetInitMsg", BASE_URL, "app-1", "车信盟");
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        return (String) reply.getValue();
    }

    @Test
    public void startBuildsTheEngineAndInitsCrashReporting() {
        assertNotNull(activity.getFlutterEngine());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
    }

    @Test
    public void initMessageIsReturned() throws Exception {
        String initMsg = initMsg();
        assertFalse(initMsg.isEmpty());
        // the liveness server accepts it as an engine's init message
        assertNotNull(LivenessServer.issueVerifyMsg(initMsg));
    }

    @Test
    public void faceVerifyUploadsTheVideoAndReportsItsName() throws Exception {
        LivenessServer.ossPlatform = 2; // UNICOM
        String verifyMsg = LivenessServer.issueVerifyMsg(initMsg());

        DartExecutor.Reply reply = call("CAFaceVerify", verifyMsg);

        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        String token = (String) reply.getValue();
        // The reply's token is the key under which the upload reports the stored object's name.
        String name = waitForFileName(token);
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // The name is DYRZ/VIDEO/, then today's date as yyyy/MM/dd in that time zone, then digits,
        // an underscore, 16 letters or digits and .mp4, for example
        // DYRZ/VIDEO/<date>/123_abcdEFGH1234ijkl.mp4.
        assertTrue(name, name.matches("DYRZ/VIDEO/" + day.format(new Date()) + "/\\d+_[A-Za-z0-9]{16}\\.mp4"));
        File stored = ObjectStorage.object("oss-cu-ca-ca-yztqyy-04", name);
        assertNotNull("object not stored: " + name, stored);
        // The stored bytes contain the token, which ties the object to this verification.
        assertTrue(new String(java.nio.file.Files.readAllBytes(stored.toPath()), "UTF-8").contains(token));
        File[] videos = activity.getCacheDir().listFiles((dir, n) -> n.endsWith(".mp4"));
        // Once uploaded, no .mp4 file is left in the cache directory.
        assertEquals(Collections.emptyList(), Arrays.asList(videos));
    }

    @Test
    public void badVerifyMsgAnswersEmpty() throws Exception {
        initMsg();
        DartExecutor.Reply reply = call("CAFaceVerify", "not a verify message");
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        // A message that cannot be used still replies SUCCESS, with an empty string rather than an
        // error.
        assertEquals("", reply.getValue());
    }

    @Test
    public void otherMethodIsNotImplemented() throws Exception {
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, call("CAUnknown").getKind());
    }

    public static String waitForFileName(String token) throws InterruptedException {
        // A 15-second deadline by wall clock, checked every 20 ms. Both null and empty count as
        // not yet reported.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String name = LivenessServer.fileNameFor(token);
            if (name != null && !name.isEmpty()) {
                return name;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the upload never reported its file name");
    }
}
