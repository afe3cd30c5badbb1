/*
 * Exercises the face SDK's own flow. start() inits HuiYanAuth, gets a token for a transaction id
 * from FaceServer, hands it over through the token-create function, starts the auth and builds
 * MainAuthActivity from the intent it posts. Answers from the listener are stored as arrays: {0,
 * reason} on success and {code, reason, token} on failure. awaitAnswer idles the main looper until
 * an answer arrives and then requires exactly one. The current page is read from the
 * FragmentSwitcher singleton, and the engine scene, reset to live after each test along with the
 * crash handler, picks what the camera sees.
 */
package com.tencent.could.huiyansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.tencent.could.huiyansdk.activitys.MainAuthActivity;
import com.tencent.could.huiyansdk.api.HuiYanAuth;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.api.HuiYanAuthResultListener;
import com.tencent.could.huiyansdk.entity.AuthConfig;
import com.tencent.could.huiyansdk.entity.LiveTypeResult;
import com.tencent.could.huiyansdk.fragments.AuthStartFragment;
import com.tencent.could.huiyansdk.fragments.ProtocolFragment;
import com.tencent.could.huiyansdk.fragments.TipsFragment;
import com.tencent.could.huiyansdk.manager.AuthStateManager;
import com.tencent.could.huiyansdk.manager.FragmentSwitcher;
import com.tencent.could.huiyansdk.manager.LiveTypeCallback;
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

import standin.FaceServer;

/** The face SDK's own flow (job 18): HuiYanAuth to MainAuthActivity, its pages and its answers. */
@RunWith(RobolectricTestRunner.class)
public class HuiYanAuthTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Each answer is an Object[] whose index 0 is the code boxed as an Integer, so
     * assertEquals(278, ...) compares Integer with Integer.
     */
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * Set by start(); click and the page assertions act on it.
     */
    private MainAuthActivity activity;

    @Before
    public void setUp() {
        FaceServer.install();
        YtSDKKitFramework.scene = "live";
    }

    @After
    public void tearDown() {
        YtSDKKitFramework.getInstance().stop();
        YtSDKKitFramework.scene = "live";
        // init installs the SDK's crash handler, which ends the process: not in a test JVM
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private HuiYanAuthResultListener recorder() {
        return new HuiYanAuthResultListener() {
            @Override
            public void onSuccess(String resultReason) {
                answers.add(new Object[]{0, resultReason});
            }

            @Override
            public void onFail(int errorCode, String resultReason, String token) {
                answers.add(new Object[]{errorCode, resultReason, token});
            }
        };
    }

    /** init, a token for the transaction, startHuiYanAuth, and the activity it opens. */
    private String start(String transactionId) {
        Application app = RuntimeEnvironment.getApplication();
        HuiYanAuth.init(app);
        String token = FaceServer.issueToken(transactionId);
        // The function returns the same token the server issued, so failure answers can be checked
        // against it.
        HuiYanAuth.setFaceIdTokenCreateFunction(() -> token);
        HuiYanAuth.startHuiYanAuth(new AuthConfig(), recorder());
        // Robolectric only records the start, so the activity is built from this intent below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAuthActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainAuthActivity.class, intent).setup().get();
        return token;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs the work the click posted before the next assertion reads
        // the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitAnswer() throws InterruptedException {
        // Up to 1000 rounds of 20 ms. The extra idle after the loop lets any second answer posted
        // in the meantime land before the count check.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    private Object current() {
        return FragmentSwitcher.SingletonHolder.instance.getCurrentFragment();
    }

    @Test
    public void startWithoutInitAnswers278() {
        // Clearing the stored context leaves the API as if init had never run. The start then
        // answers 278 at once and opens no activity.
        HuiYanAuthApi.getInstance().contextRef = null;
        HuiYanAuth.startHuiYanAuth(new AuthConfig(), recorder());
        assertEquals(278, answers.get(0)[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void protocolPageGoesBack() {
        start("t-protocol");
        // The link opens the protocol page, and that page's back button returns to the start page.
        click(R.id.txy_protocol_link);
        assertTrue(current() instanceof ProtocolFragment);
        click(R.id.txy_protocol_show_back);
        assertTrue(current() instanceof AuthStartFragment);
        click(R.id.txy_protocol_link);
        // Back on the protocol page returns one page instead of closing the activity. A second
        // back, on the start page, finishes it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof AuthStartFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localTimeoutEndsWith273() throws Exception {
        // No face ever appears, so only the local timeout can end the check.
        YtSDKKitFramework.scene = "absent";
        String token = start("t-absent");
        click(R.id.txy_start_auth_btn);
        awaitAnswer();
        assertEquals(273, answers.get(0)[0]);
        assertEquals(activity.getString(R.string.txy_local_check_out_time), answers.get(0)[1]);
        assertEquals(token, answers.get(0)[2]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveTypeNullResultResetsAndServerErrorFails() throws Exception {
        // no face in view: the engine waits for one, so it sends no request of its own
        YtSDKKitFramework.scene = "absent";
        String token = start("t-livetype");
        click(R.id.txy_start_auth_btn);
        AuthStateManager stateManager = AuthStateManager.getInstance();
        // Stops the running check so that only the hand-built LiveTypeCallback below drives the
        // state.
        stateManager.stopCheck();
        List<Object> parsed = new ArrayList<>();
        // A null result sends the flow back to the start page. It neither calls the parser lambda
        // nor answers the listener, so the user can start again.
        new LiveTypeCallback(stateManager, (response, error) -> parsed.add(response)).onSuccess(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof AuthStartFragment);
        assertTrue(parsed.isEmpty());
        assertTrue(answers.isEmpty());

        // Starting a second time shows that the reset left the page usable.
        click(R.id.txy_start_auth_btn);
        stateManager.stopCheck();
        // A reply carrying error_code and error_msg is given to onSuccess as a parsed object. The
        // callback turns it into a failure answer with that code, that message and the token, and
        // never calls the parser.
        LiveTypeResult error = new Gson().fromJson("{\"error_code\":1000,\"error_msg\":\"invalid select_data\"}",
                LiveTypeResult.class);
        new LiveTypeCallback(stateManager, (response, e) -> parsed.add(response)).onSuccess(error);
        awaitAnswer();
        assertEquals(1000, answers.get(0)[0]);
        assertEquals("invalid select_data", answers.get(0)[1]);
        assertEquals(token, answers.get(0)[2]);
        assertTrue(parsed.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
