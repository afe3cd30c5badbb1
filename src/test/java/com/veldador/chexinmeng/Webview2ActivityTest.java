/*
 * Drives Webview2Activity through the Robolectric shadow of its WebView. The tests call the
 * WebViewClient and WebChromeClient callbacks by hand, then read back what the shadow recorded:
 * loaded URLs, reloads, back steps and evaluated JavaScript, along with the activities that were
 * started. Each test builds a fresh activity with start(), which puts URL in the intent. The last
 * test also starts StandInHub and grants camera and storage permissions before building, so toFace
 * can take its SDK path.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alderel.dyrzsdk.web.DYRZWebAuthTest;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ResultCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInHub;

@RunWith(RobolectricTestRunner.class)
public class Webview2ActivityTest {
    private static final String URL = "https://app.example:3000/";

    /**
     * setup() runs create, start and resume, so the WebView is configured and has loaded URL
     * before any test touches it.
     */
    private static Webview2Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webview2Activity.class)
                .putExtra(Webview2Activity.URL, URL);
        return Robolectric.buildActivity(Webview2Activity.class, intent).setup().get();
    }

    /**
     * The shadow belongs to the activity's own WebView, so it sees every load, reload, goBack and
     * script the activity asks for.
     */
    private static ShadowWebView web(Webview2Activity activity) {
        return shadowOf(activity.binding.webview);
    }

    @Test
    public void loadsUrlShowsTitleProgressGuideAndGoesBack() {
        Webview2Activity activity = start();
        ShadowWebView web = web(activity);
        assertEquals(URL, web.getLastLoadedUrl());
        // The activity registers itself as the page's JavaScript bridge under the name webView.
        assertSame(activity, web.getJavascriptInterface("webView"));

        // The page's title and 40 % progress are fed in directly; the asserts show the title
        // landing in the title bar and the value in the progress bar.
        web.getWebChromeClient().onReceivedTitle(activity.binding.webview, "首页");
        web.getWebChromeClient().onProgressChanged(activity.binding.webview, 40);
        assertEquals("首页", activity.binding.titlebar.tvLayoutTitle.getText().toString());
        assertEquals(40, activity.binding.pgbWeb.getProgress());

        activity.showTitle(false);
        assertEquals(View.GONE, activity.binding.titlebar.cslTitlebar.getVisibility());

        activity.showGuide();
        assertEquals(GuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A link under URL loads in the same WebView, so the last loaded URL moves to URL +
        // "orders". A link to another host leaves that URL unchanged and instead starts an
        // activity whose data is the link.
        web.getWebViewClient().shouldOverrideUrlLoading(activity.binding.webview, URL + "orders");
        assertEquals(URL + "orders", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(activity.binding.webview, "https://ads.example/");
        assertEquals(URL + "orders", web.getLastLoadedUrl());
        assertEquals(Uri.parse("https://ads.example/"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.binding.webview.getSettings().getMixedContentMode());

        // With history, the back arrow steps the WebView back once and leaves the activity open.
        // Without history, the same arrow finishes the activity.
        web.setCanGoBack(true);
        activity.binding.titlebar.ivLayoutTitleBack.performClick();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.binding.titlebar.ivLayoutTitleBack.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectedPageShowsOfflineViewAndTapRetries() {
        Webview2Activity activity = start();
        WebView webView = activity.binding.webview;
        // An error with code -2 and the DISCONNECT_ERROR description, for a request to URL, hides
        // the WebView and shows the offline view. A tap on that view reloads the page exactly
        // once.
        web(activity).getWebViewClient().onReceivedError(webView, DYRZWebAuthTest.request(URL, true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return Webview2Activity.DISCONNECT_ERROR;
            }
        });
        assertEquals(View.VISIBLE, activity.binding.offline.cslOffline.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        activity.binding.offline.cslOffline.performClick();
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void toFaceWithoutCodeAsksFaceActivityAndCallsPageBack() {
        Webview2Activity activity = start();
        // With an empty code, toFace starts FaceActivity for a result under REQUEST_FACE. Idling
        // the main looper lets a start that was posted rather than made at once go through.
        activity.toFace("act1", "u7", "张三", "");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FaceActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Webview2Activity.REQUEST_FACE, started.requestCode);

        // FaceActivity hands back what it was given, with the card filled in and the result
        Intent result = new Intent().putExtras(started.intent).putExtra("result", "1")
                .putExtra(Webview2Activity.CARD, "110101199003077777");
        // receiveResult delivers the result to the activity as if FaceActivity had finished. The
        // activity then calls the page's faceVerifyCallback with act, result, user id, name and
        // card, each as a quoted string, in that order.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("faceVerifyCallback(\"act1\",\"1\",\"u7\",\"张三\",\"110101199003077777\")",
                web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void toFaceWithNameAndCodeRunsSdkAndCallsPageBackOnZero() {
        StandInHub.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Webview2Activity activity = start();
        // The result holder is cleared first, so the assertSame below proves that this toFace call
        // set it.
        DYRZManager.getInstance().setDyrzResult(null);

        activity.toFace("act2", "u8", "李四", "110101199003071234");
        ShadowLooper.idleMainLooper();
        assertSame("faceBusinessFKAuth holds the page", activity, DYRZManager.getInstance().getDyrzResult());
        // the SDK's own answer for the placeholder key is no "0": nothing reaches the page
        assertNull(web(activity).getLastEvaluatedJavascript());

        // Feeding the SDK callback the code "0" makes the activity call the page with result "1"
        // plus the user id, name and code it was given. In this trace, "0" in becomes "1" out.
        ResultCallBack.resultCallBack("0", "success", 12);
        ShadowLooper.idleMainLooper();
        assertEquals("faceVerifyCallback(\"act2\",\"1\",\"u8\",\"李四\",\"110101199003071234\")",
                web(activity).getLastEvaluatedJavascript());
    }
}
