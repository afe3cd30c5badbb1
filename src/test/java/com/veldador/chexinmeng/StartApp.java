/*
 * Runs both entry activities under Robolectric and prints what each produced, without asserting
 * anything. For MainActivity it prints the reply its Flutter engine gives to one method-channel
 * call. For WelcomeActivity it prints the visible texts of the activity and of any dialog still
 * showing. The recursive texts helper walks each view tree depth-first, so labels come out parents
 * before children, in layout order.
 */
package com.veldador.chexinmeng;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The start command (see README): launches MainActivity, the launcher, with the Flutter stand-in and
 * shows that its channel is registered, then launches WelcomeActivity and shows what it puts on screen.
 * Not part of the test suite (no Test suffix); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call passes a one-element list holding a map whose url, sdk_key and userId are all
        // empty. The handler therefore has no server to reach, and whatever reply kind and value
        // come back are only printed.
        DartExecutor.Reply reply = main.getFlutterEngine().getDartExecutor()
                .invokeMethod("cxm_method_channel_with_native", "fb_abtest_init",
                        java.util.Collections.singletonList(java.util.Map.of("url", "", "sdk_key", "", "userId", "")));
        System.out.println("MainActivity started; channel cxm_method_channel_with_native registered; "
                + "fb_abtest_init with no server answered " + reply.getKind() + " " + reply.getValue());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The real computation scheduler is in use here, since nothing replaces it. Sleeping 1200
        // ms on the real clock lets the one-second splash timer that WelcomeActivityTest checks
        // fire on its own thread. Idling the main looper then runs the work it posted, so the
        // screen is settled before its texts are gathered.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        texts(welcome.getWindow().getDecorView().getRootView(), shown);
        // Only the newest dialog is looked at, and only while it is still showing; a dismissed one
        // adds nothing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown.append("and the dialog ");
            texts(dialog.getWindow().getDecorView(), shown);
        }
        System.out.println("WelcomeActivity started; after the splash it shows: " + shown);
    }

    /**
     * Appends each shown, non-empty TextView as "[text] " in depth-first order. For example, a
     * title "A" above a button "B" gives "[A] [B] ". isShown leaves out views hidden themselves or
     * under a hidden parent.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
