/*
 * Tests WelcomeActivity's start flow: a one-second splash, then either the privacy dialog or, once
 * agreed, the web app straight away. setUp swaps RxJava's computation scheduler for a
 * TestScheduler, so the splash timer moves only when a test advances it. It also clears SPUtils,
 * so no test inherits the showPrivacy flag. tearDown restores RxJava's default schedulers so later
 * tests get real timers again.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // This has to run before the activity is built, because an Rx timer takes its scheduler
        // when it is created. Built first, the timer would run on real time instead.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Advancing 999 ms and checking that nothing has shown yet, then 1 ms more, pins the splash
     * end at exactly 1000 ms: not earlier, and not later than the returned activity needs.
     */
    private WelcomeActivity startAndWait() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        clock.advanceTimeBy(999, TimeUnit.MILLISECONDS);
        assertNull("nothing before the 1 s splash ends", ScreenViews.shownDialog());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row check two
     * successive starts.
     */
    private static void assertOpensWebApp(WelcomeActivity activity, String url) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Webview2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(Webview2Activity.URL));
    }

    @Test
    public void privacyDialogLinkOpensTermsAndAgreeStoresFlagAndOpensWebApp() {
        WelcomeActivity activity = startAndWait();
        Dialog dialog = ScreenViews.shownDialog();
        assertNotNull(dialog);

        // The privacy text is found by its opening words. Its text is a Spanned whose first
        // ClickableSpan covers exactly the terms title in book quotes.
        TextView content = ScreenViews.findText(dialog.getWindow().getDecorView(), "请你务必审慎阅读", true);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《本应用注册协议和隐私保护声明》",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Following the link opens the terms page in Webview2Activity, but the welcome screen
        // stays open, so the dialog can still be answered.
        links[0].onClick(content);
        assertOpensWebApp(activity, "https://terms.example/contents");
        assertFalse(activity.isFinishing());

        // Agreeing both stores showPrivacy = true and opens the app URL, then finishes the welcome
        // screen.
        ScreenViews.tap(dialog, "同意");
        assertTrue(SPUtils.getInstance().getBoolean("showPrivacy"));
        assertOpensWebApp(activity, "https://app.example:3000/");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishesWithoutAgreeing() {
        WelcomeActivity activity = startAndWait();
        // Exiting finishes without storing the flag or starting anything, so the dialog will come
        // back on the next launch.
        ScreenViews.tap(ScreenViews.shownDialog(), "退出");
        assertTrue(activity.isFinishing());
        assertFalse(SPUtils.getInstance().getBoolean("showPrivacy"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onceAgreedGoesStraightToWebApp() {
        // With the flag already stored, the splash leads straight to the web app and no dialog is
        // shown.
        SPUtils.getInstance().put("showPrivacy", true);
        WelcomeActivity activity = startAndWait();
        assertNull(ScreenViews.shownDialog());
        assertOpensWebApp(activity, "https://app.example:3000/");
        assertTrue(activity.isFinishing());
    }
}
