/*
 * Drives the web auth flow under Robolectric. DYRZInterface.startAuth launches DYRZWebActivity
 * from the host, and the tests then call the object registered on its WebView as the "dyrzsdk"
 * JavaScript interface with JSON requests that name a module and an action. A request without
 * callbackId and callback gets its reply as the returned JSON string. A request with them gets
 * null back, and its reply is evaluated in the page as a callback(json) call. The host's
 * DYRZInterface.Callback is a Recorder, and because DYRZInterface holds static state such as
 * authing and callback, tearDown clears it after every test.
 */
package com.alderel.dyrzsdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DYRZWebAuthTest {
    /**
     * Both outcomes increment calls, so a test can tell that the host heard exactly once or not at
     * all; code starts at -1 so an untouched Recorder cannot be mistaken for code 0.
     */
    static class Recorder implements DYRZInterface.Callback {
        int calls;
        Map<String, Object> result;
        String domain;
        int code = -1;
        String message;

        @Override
        public void onSuccess(Map<String, Object> result) {
            calls++;
            this.result = result;
        }

        @Override
        public void onFailure(String errorDomain, int errorCode, String errorMessage) {
            calls++;
            domain = errorDomain;
            code = errorCode;
            message = errorMessage;
        }
    }

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // Without this, authing left set by one test would make the next test's startAuth fail
        // with 30008.
        DYRZInterface.clear();
    }

    /**
     * Takes the Intent that startAuth fired from host and builds the activity from it, so the
     * activity reads the same extras it would get on a device; the one phone param is what
     * getParams is later checked against.
     */
    private DYRZWebActivity open(Recorder recorder) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", "13800000000");
        DYRZInterface.startAuth(host, "https://auth.example/h5", params, recorder);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(DYRZWebActivity.class, intent).setup().get();
    }

    /**
     * Calls nativeMethod directly, as the page would, then idles the main looper so anything the
     * bridge posted there has run before the caller asserts.
     */
    private static String call(DYRZWebActivity activity, String json) {
        DYRZWebAction action = (DYRZWebAction) shadowOf(activity.webView)
                .getJavascriptInterface("dyrzsdk");
        String result = action.nativeMethod(json);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Only url and mainFrame vary; the favicon case below shows the client treating a
     * non-main-frame error differently from a page error.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    // the argument of the last page function the bridge called, e.g. cb({...})
    private static JSONObject lastCallback(DYRZWebActivity activity, String function)
            throws Exception {
        // With function "cb", the script cb({...}) is cut from index 3, just after "cb(", to one
        // before its end, leaving the bare JSON object.
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(function + "("));
        return new JSONObject(js.substring(function.length() + 1, js.length() - 1));
    }

    @Test
    public void startAuthRefusesMissingArgumentsAndASecondAuth() {
        Recorder missing = new Recorder();
        // An empty url is refused with 30000, and no activity is started.
        DYRZInterface.startAuth(host, "", new HashMap<>(), missing);
        assertEquals(30000, missing.code);
        assertNull(shadowOf(host).getNextStartedActivity());

        Recorder first = new Recorder();
        DYRZInterface.startAuth(host, "https://auth.example/h5", new HashMap<>(), first);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DYRZWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://auth.example/h5", intent.getStringExtra("url"));

        Recorder second = new Recorder();
        // A second start while the first is still running is refused with 30008 and leaves the
        // first Recorder untouched.
        DYRZInterface.startAuth(host, "https://auth.example/h5", new HashMap<>(), second);
        assertEquals(30008, second.code);
        assertEquals(0, first.calls);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void deviceInfoGivesTheDeviceAndAStableId() throws Exception {
        DYRZWebActivity activity = open(new Recorder());
        assertEquals("https://auth.example/h5", shadowOf(activity.webView).getLastLoadedUrl());

        String json = "{\"module\":\"device\",\"action\":\"deviceInfo\"}";
        JSONObject result = new JSONObject(call(activity, json));
        assertEquals(0, result.getInt("code"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("0.5.2", data.getString("version"));
        assertEquals("android", data.getString("os"));
        assertFalse(data.getString("appName").isEmpty());
        String deviceId = data.getString("deviceId");
        assertFalse(deviceId.isEmpty());
        // A second deviceInfo call must report the same deviceId.
        assertEquals(deviceId, new JSONObject(call(activity, json))
                .getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void anUnknownActionAnswers30003DirectlyOrThroughTheCallback() throws Exception {
        DYRZWebActivity activity = open(new Recorder());

        JSONObject direct = new JSONObject(call(activity, "{\"module\":\"device\",\"action\":\"nope\"}"));
        assertEquals(30003, direct.getInt("code"));

        // With callbackId and callback, nativeMethod returns null and the reply is evaluated as
        // cb(...), carrying the callbackId back as the string "7".
        assertNull(call(activity, "{\"module\":\"tool\",\"action\":\"nope\",\"callbackId\":\"7\","
                + "\"callback\":\"cb\"}"));
        JSONObject viaCallback = lastCallback(activity, "cb");
        assertEquals(30003, viaCallback.getInt("code"));
        assertEquals("7", viaCallback.getString("callbackId"));
    }

    @Test
    public void toolActionsHandTheParamsAndEndTheAuth() throws Exception {
        Recorder recorder = new Recorder();
        DYRZWebActivity activity = open(recorder);

        call(activity, "{\"module\":\"tool\",\"action\":\"getParams\",\"callbackId\":\"1\","
                + "\"callback\":\"cb\"}");
        JSONObject params = lastCallback(activity, "cb");
        assertEquals("13800000000", params.getJSONObject("data").getString("phone"));

        // finishAuth with code 0 hands its data object to onSuccess as a map, finishes the
        // activity and clears authing.
        call(activity, "{\"module\":\"tool\",\"action\":\"finishAuth\",\"callbackId\":\"2\","
                + "\"callback\":\"cb\",\"params\":{\"code\":0,\"data\":{\"token\":\"t1\"}}}");
        assertEquals(1, recorder.calls);
        assertEquals("t1", recorder.result.get("token"));
        assertTrue(activity.isFinishing());
        assertFalse(DYRZInterface.authing);

        Recorder failed = new Recorder();
        DYRZWebActivity second = open(failed);
        // A non-zero code goes to onFailure with domain "sdk", the given code and msg, and the
        // stored callback is cleared.
        call(second, "{\"module\":\"tool\",\"action\":\"finishAuth\",\"callbackId\":\"3\","
                + "\"callback\":\"cb\",\"params\":{\"code\":30002,\"msg\":\"人脸不符\"}}");
        assertEquals("sdk", failed.domain);
        assertEquals(30002, failed.code);
        assertEquals("人脸不符", failed.message);
        assertTrue(second.isFinishing());
        assertNull(DYRZInterface.callback);
    }

    @Test
    public void backPressAndTheErrorDialogsCancelReport30005() {
        Recorder back = new Recorder();
        DYRZWebActivity activity = open(back);
        // Leaving with back counts as a cancel and is reported as 30005.
        activity.onBackPressed();
        assertEquals(30005, back.code);
        assertTrue(activity.isFinishing());
        assertFalse(DYRZInterface.authing);

        Recorder cancel = new Recorder();
        DYRZWebActivity failing = open(cancel);
        WebViewClient client = shadowOf(failing.webView).getWebViewClient();
        // An HTTP error on a subresource (mainFrame false) must not raise the error dialog, while
        // the 502 on the main frame below must.
        client.onReceivedHttpError(failing.webView, request("https://auth.example/favicon.ico", false),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", new HashMap<>(), null));
        assertNull("a missing icon is no page error", ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedHttpError(failing.webView, request("https://auth.example/h5", true),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway",
                        new HashMap<>(), null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The looper is idled after the click so any posted work runs before checking that the
        // cancel reached the Recorder as 30005.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30005, cancel.code);
        assertTrue(failing.isFinishing());
        assertFalse(DYRZInterface.authing);
    }

    @Test
    public void onlyTheStartOriginLoadsInTheBridgeView() {
        DYRZWebActivity activity = open(new Recorder());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A link on the start origin is handled by the client itself, which returns true and loads
        // the link into the same view.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://auth.example/step2", true)));
        assertEquals("https://auth.example/step2", shadowOf(activity.webView).getLastLoadedUrl());

        // Another origin or a non-web scheme leaves the view alone: the client starts a browsable
        // Intent for the link instead, and the view keeps its last url.
        for (String link : new String[]{"https://other.example/page", "weixin://pay?id=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse(link), opened.getData());
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertEquals("https://auth.example/step2", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
