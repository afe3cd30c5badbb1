/*
 * Runs DYRZSDK.faceBusinessFKAuth end to end under Robolectric. setUp installs the AuthServer and
 * FaceServer routes, sets the face engine scene to live and grants the camera. Each test then
 * starts an auth whose results land in a list, polls the main looper until the face screen is
 * started, and polls again until a result arrives. The engine's static scene field picks what the
 * camera sees, so tests change it before calling auth. tearDown puts the scene back and restores
 * the default uncaught exception handler saved when the test object was built.
 */
package com.tencent.could.huiyansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.DYRZSDK;
import com.tencent.could.huiyansdk.activitys.MainAuthActivity;
import com.tencent.youtu.sdkkitframework.framework.YtSDKKitFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AuthServer;
import standin.FaceServer;

/** Job 14: DYRZSDK.faceBusinessFKAuth through the face SDK to the auth server's result. */
@RunWith(RobolectricTestRunner.class)
public class FaceBusinessFKAuthTest {
    /**
     * Captured when the test object is built, before any SDK init runs, so that tearDown can put
     * it back.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Every DYRZResultBean the SDK delivers, in order. Tests read the first one and may check that
     * no more arrive.
     */
    private final List<DYRZResultBean> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AuthServer.install();
        FaceServer.install();
        // A static field shared across tests; live is the scene every test starts from.
        YtSDKKitFramework.scene = "live";
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Stops the engine so that a check left running by one test does not carry into the next.
        YtSDKKitFramework.getInstance().stop();
        YtSDKKitFramework.scene = "live";
        // the face SDK's init installs its crash handler, which ends the process: not in a test JVM
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void auth(String transactionId, Integer build) {
        // The build flag goes straight to getInstance. The passing test uses BUILD_RELEASE and the
        // others use BUILD_DEBUG.
        DYRZSDK.getInstance(AuthServer.TEST_APP, AuthServer.testAppKey(), build)
                .faceBusinessFKAuth(app, "张三", "110101199003070011", transactionId, results::add);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the face SDK's screen, and starts the check on it as the user would. */
    private MainAuthActivity startCheck() throws InterruptedException {
        Intent intent = null;
        // Polls up to 1000 times at 20 ms each, about 20 seconds. It stops early once an activity
        // starts, or once a result arrives without one, so an auth that fails early is caught
        // quickly and the result count appears in the message.
        for (int i = 0; i < 1000 && intent == null && results.isEmpty(); i++) {
            idle();
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("no face screen, results: " + results.size(), intent);
        assertEquals(MainAuthActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities rather than launching them, so the screen is
        // built and set up from the captured intent by hand.
        MainAuthActivity activity = Robolectric.buildActivity(MainAuthActivity.class, intent).setup().get();
        activity.findViewById(R.id.txy_start_auth_btn).performClick();
        // Runs the main-thread work posted by the click before the screen is handed back.
        idle();
        return activity;
    }

    private DYRZResultBean awaitResult() throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 seconds, idling the main looper each round so that
        // results posted to it are delivered.
        for (int i = 0; i < 1500 && results.isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse("no result", results.isEmpty());
        return results.get(0);
    }

    @Test
    public void faceCheckEndsWithAccessToken() throws Exception {
        auth("fk-pass", DYRZSDK.BUILD_RELEASE);
        MainAuthActivity activity = startCheck();
        DYRZResultBean result = awaitResult();
        // The SDK's message is the assertion message, so a non-zero code explains itself in the
        // failure output.
        assertEquals(result.getMsg(), "0", result.getCode());
        assertEquals(Integer.valueOf(12), result.getAuthType());
        assertFalse(result.getAccessToken().isEmpty());
        // FaceServer.result gives what the server decided for this transaction id, tying the
        // client result to the server side.
        assertEquals(Boolean.TRUE, FaceServer.result("fk-pass"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCompareReportsItsCodePlus100000() throws Exception {
        // a screen replaying a face does the actions but reflects none of the flashed colours
        YtSDKKitFramework.scene = "replay";
        auth("fk-replay", DYRZSDK.BUILD_DEBUG);
        MainAuthActivity activity = startCheck();
        DYRZResultBean result = awaitResult();
        // The code and message are compared as strings, exactly as the SDK hands them to the
        // callback.
        assertEquals("101004", result.getCode());
        assertEquals("reflect liveness check failed", result.getMsg());
        assertEquals(Boolean.FALSE, FaceServer.result("fk-replay"));
        assertTrue(activity.isFinishing());
        // the auth-info query that follows a failure gives no second result
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        // About one more second of idling must still leave exactly one entry in the list.
        assertEquals(1, results.size());
    }

    @Test
    public void missingCameraPermissionGives4000() throws Exception {
        // Denied before auth starts, so the SDK answers 4000 without starting the face screen.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        auth("fk-camera", DYRZSDK.BUILD_DEBUG);
        assertEquals("4000", awaitResult().getCode());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
