/*
 * Runs each public DYRZSDK auth call from a plain Activity against AuthServer, which is installed
 * before every test. Each test checks the DYRZResultBean the call delivers: code, auth type,
 * message and, on success, a non-empty access token. The callback appends to results, and await
 * consumes them in arrival order by idling the main looper until one more than taken has arrived.
 * Calls that open a screen first are followed with nextStarted, and the photo and authority
 * screens are then built from that Intent and driven by hand. The auth types checked are 0, 1, 2,
 * 3, 4, 8, 10 and 11, for dyrz, mobile, bank, face, alipay, faceWithAlipay, userInfo and
 * faceBusiness.
 */
package com.garlator.dyrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.ui.DYTakePhotoActivity;
import com.garlator.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.AuthServer;

/**
 * The auth SDK's calls through DYRZSDK against the auth server stand-in (BUILD_DEBUG hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class DYRZSDKTest {
    /**
     * One identity shared by the calls that take one; the mismatch test swaps in another mobile
     * number, so that field alone differs.
     */
    private static final String NAME = "张三";
    private static final String ID = "110101199003070011";
    private static final String MOBILE = "13800000000";
    private static final String BANK = "6222020000000000000";

    private final List<DYRZResultBean> results = new ArrayList<>();
    private final DYRZResult callback = results::add;
    /**
     * Count of results already returned by await, so the next result is results.get(taken).
     */
    private int taken;
    private Activity activity;

    @Before
    public void setUp() {
        AuthServer.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk(AuthServer.TEST_APP);
    }

    private static DYRZSDK sdk(String appId) {
        // Every instance is made with the shared test key and BUILD_DEBUG; only the app id
        // changes, and several app ids below each select a different server answer.
        return DYRZSDK.getInstance(appId, AuthServer.testAppKey(), DYRZSDK.BUILD_DEBUG);
    }

    /** Runs the main looper until the next result arrives. */
    private DYRZResultBean await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Gives up after 30 seconds; the 10 ms sleep between idles lets work on other threads
        // progress.
        while (results.size() == taken && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no result", results.size() > taken);
        return results.get(taken++);
    }

    private void assertResult(String code, Integer type, DYRZResultBean r) {
        // The bean's message is the failure text, so a wrong code shows what the server said.
        assertEquals(r.getMsg(), code, r.getCode());
        assertEquals(type, r.getAuthType());
    }

    private void assertToken(Integer type, DYRZResultBean r) {
        assertResult("0", type, r);
        assertTrue(r.getAccessToken().length() > 0);
    }

    @Test
    public void emptyParameterReportsCode2WithItsType() throws Exception {
        // An empty bank card number is refused with code "2", and the result still carries
        // bankAuth's type 2.
        sdk(AuthServer.TEST_APP).bankAuth(activity, NAME, ID, MOBILE, "", "t-empty", callback);
        DYRZResultBean r = await();
        assertResult("2", 2, r);
        assertEquals("参数不能为空", r.getMsg());
    }

    @Test
    public void mobileAuthGivesAccessToken() throws Exception {
        sdk(AuthServer.TEST_APP).mobileAuth(activity, NAME, ID, MOBILE, "t-mobile", callback);
        assertToken(1, await());
    }

    @Test
    public void bankAuthGivesAccessToken() throws Exception {
        sdk(AuthServer.TEST_APP).bankAuth(activity, NAME, ID, MOBILE, BANK, "t-bank", callback);
        assertToken(2, await());
    }

    @Test
    public void userInfoAuthTakesPhotoThenGivesAccessToken() throws Exception {
        DYTakePhotoActivity photo = photoScreen("t-userinfo");
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        // A 48 by 64 bitmap of a single colour is returned as the camera result's "data" extra
        // with RESULT_OK.
        Bitmap face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(230, 190, 160));
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));

        DYRZResultBean r = await();
        assertToken(10, r);
        assertTrue(r.getFacePhoto().length() > 0);
        assertTrue(photo.isFinishing());
    }

    @Test
    public void cancelledPhotoReports1012() throws Exception {
        DYTakePhotoActivity photo = photoScreen("t-nophoto");
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        // A cancelled camera with no data ends the userInfo flow with 1012 and type 10.
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertResult("1012", 10, await());
    }

    private DYTakePhotoActivity photoScreen(String transactionId) throws Exception {
        // Camera and storage permissions are granted before the call, since the test expects
        // userInfoAuth to reach DYTakePhotoActivity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk(AuthServer.TEST_APP).userInfoAuth(activity, NAME, ID, transactionId, callback);
        Intent next = nextStarted();
        assertEquals(DYTakePhotoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DYTakePhotoActivity.class, next).setup().get();
    }

    /** Runs the main looper until the calling activity starts the next screen. */
    private Intent nextStarted() throws InterruptedException {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // The results gathered so far go into the failure text, so an error result that came
        // instead of a screen is shown.
        assertNotNull("no screen started: " + results, next);
        return next;
    }

    @Test
    public void trustedAppAgreesInAuthorityActivity() throws Exception {
        // This app id opens AuthorityActivity, whose name field must show the expected name; Agree
        // must then give a mobile token and finish the screen.
        ActivityController<AuthorityActivity> screen = authorityFor("dyrz-trusted-app");
        assertEquals("可信应用", ((TextView) screen.get().findViewById(R.id.dyrz_authority_name)).getText().toString());
        screen.get().findViewById(R.id.dyrz_authority_agree).performClick();
        assertToken(1, await());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void leavingAuthorityActivityReportsFailure() throws Exception {
        ActivityController<AuthorityActivity> screen = authorityFor("dyrz-trusted-app");
        screen.get().onBackPressed();
        // The back press is followed by pausing, stopping and destroying the screen, after which
        // the flow must report 2001 with type 1.
        screen.pause().stop().destroy();
        assertResult("2001", 1, await());
    }

    private ActivityController<AuthorityActivity> authorityFor(String appId) throws Exception {
        sdk(appId).mobileAuth(activity, NAME, ID, MOBILE, "t-trusted", callback);
        Intent next = nextStarted();
        assertEquals(AuthorityActivity.class.getName(), next.getComponent().getClassName());
        // The authority screen is only built once the start Intent carries a non-empty code extra.
        assertTrue(next.getStringExtra("code").length() > 0);
        return Robolectric.buildActivity(AuthorityActivity.class, next).setup();
    }

    @Test
    public void mismatchingIdentityGivesMappedVerifyCode() throws Exception {
        sdk(AuthServer.TEST_APP).mobileAuth(activity, NAME, ID, "13811111111", "t-mismatch", callback);
        DYRZResultBean r = await();
        assertResult("5000", 1, r);
        assertEquals("比对不一致", r.getMsg());
    }

    @Test
    public void stoppedMerchantGives2005() throws Exception {
        // The stopped and empty app ids select the answers 2005 and 2006, and each is checked with
        // the server's message.
        sdk("dyrz-stopped-app").mobileAuth(activity, NAME, ID, MOBILE, "t-stopped", callback);
        DYRZResultBean r = await();
        assertResult("2005", 1, r);
        assertEquals("商户停用", r.getMsg());
    }

    @Test
    public void noContractGives2006() throws Exception {
        sdk("dyrz-empty-app").mobileAuth(activity, NAME, ID, MOBILE, "t-empty-app", callback);
        DYRZResultBean r = await();
        assertResult("2006", 1, r);
        assertEquals("无有效合约", r.getMsg());
    }

    @Test
    public void badServerSignatureGives2002() throws Exception {
        sdk("dyrz-rogue-app").mobileAuth(activity, NAME, ID, MOBILE, "t-rogue", callback);
        assertResult("2002", 1, await());
    }

    @Test
    public void unreachableServerGives3001() throws Exception {
        // no server answers: the client's proxy is a closed port
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))).build());
        try {
            sdk(AuthServer.TEST_APP).mobileAuth(activity, NAME, ID, MOBILE, "t-unreachable", callback);
            assertResult("3001", 1, await());
        } finally {
            new DYRZSDK();
        }
    }

    @Test
    public void unknownAppGets1001WithServerMessage() throws Exception {
        // An unknown app id gets 1001 with the message the server sent.
        sdk("no-such-app").mobileAuth(activity, NAME, ID, MOBILE, "t-unknown", callback);
        DYRZResultBean r = await();
        assertResult("1001", 1, r);
        assertEquals("应用不存在", r.getMsg());
    }

    @Test
    public void typesWithoutFlowAnswer2006() throws Exception {
        // dyrzAuth, faceAuth and faceBusinessAuth answer 2006 with one shared message.
        // faceWithAlipayAuth answers 2006 with the no-contract message also seen for
        // dyrz-empty-app. Each result keeps its own type.
        DYRZSDK sdk = sdk(AuthServer.TEST_APP);
        sdk.dyrzAuth(activity, "t-0", callback);
        DYRZResultBean r = await();
        assertResult("2006", 0, r);
        assertEquals("此版本不支持", r.getMsg());
        sdk.faceAuth(activity, NAME, ID, "t-3", callback);
        r = await();
        assertResult("2006", 3, r);
        assertEquals("此版本不支持", r.getMsg());
        sdk.faceBusinessAuth(activity, NAME, ID, "t-11", callback);
        r = await();
        assertResult("2006", 11, r);
        assertEquals("此版本不支持", r.getMsg());
        sdk.faceWithAlipayAuth(activity, NAME, ID, "t-8", callback);
        r = await();
        assertResult("2006", 8, r);
        assertEquals("无有效合约", r.getMsg());
    }

    @Test
    public void alipayAuthEndsAtHiddenKeyWith3002() throws Exception {
        sdk(AuthServer.TEST_APP).alipayAuth(activity, "t-alipay", callback);
        assertResult("3002", 4, await());
    }
}
