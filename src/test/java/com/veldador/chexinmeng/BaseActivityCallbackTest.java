/*
 * Checks how BaseActivity's inner OnCallback reports errors, using GuideActivity as a concrete
 * host and ScreenViews to read the last toast and the shown dialog. onError maps exception types
 * to strings, but a missing active network takes precedence over any type. onFailure toasts the
 * message, and code 1052 instead shows a confirm dialog that clears the stored token and finishes
 * every open activity.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonSyntaxException;
import com.veldador.chexinmeng.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityCallbackTest {

    /**
     * An empty anonymous subclass keeps OnCallback's default onError and onFailure, bound to the
     * given activity through the inner-class creation syntax.
     */
    private static BaseActivity<?, ?>.OnCallback<String> callback(GuideActivity activity) {
        return activity.new OnCallback<String>() {
        };
    }

    @Test
    public void onErrorTellsNetworkFirstThenTheErrorKind() {
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        BaseActivity<?, ?>.OnCallback<String> callback = callback(activity);

        // With Robolectric's default network present, the exception type picks the text: connect
        // gives server_error, timeout gives server_timeout, JSON syntax gives json_error, and
        // anything else gives empty_error.
        callback.onError(new ConnectException());
        assertEquals(activity.getString(R.string.server_error), ScreenViews.lastToast());
        callback.onError(new SocketTimeoutException());
        assertEquals(activity.getString(R.string.server_timeout), ScreenViews.lastToast());
        callback.onError(new JsonSyntaxException("bad"));
        assertEquals(activity.getString(R.string.json_error), ScreenViews.lastToast());
        callback.onError(new IllegalStateException());
        assertEquals(activity.getString(R.string.empty_error), ScreenViews.lastToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the same ConnectException report network_error, so the
        // network check runs before the type check.
        shadowOf(cm).setActiveNetworkInfo(null);
        callback.onError(new ConnectException());
        assertEquals(activity.getString(R.string.network_error), ScreenViews.lastToast());
    }

    @Test
    public void onFailureToastsMessageAnd1052ClearsAndFinishesAllAfterConfirm() {
        GuideActivity first = Robolectric.setupActivity(GuideActivity.class);
        // Two activities let the test see that confirming also finishes one the callback is not
        // bound to.
        GuideActivity second = Robolectric.setupActivity(GuideActivity.class);
        BaseActivity<?, ?>.OnCallback<String> callback = callback(second);

        callback.onFailure("500", "服务繁忙");
        assertEquals("服务繁忙", ScreenViews.lastToast());
        // A plain failure code only toasts; it shows no dialog.
        assertNull(ScreenViews.shownDialog());

        // Storing a token first shows that confirming clears it to the empty string.
        SPUtils.getInstance().put("token", "t1");
        callback.onFailure("1052", "登录已失效");
        Dialog dialog = ScreenViews.shownDialog();
        assertNotNull(ScreenViews.findText(dialog.getWindow().getDecorView(), "登录已失效", false));
        // Nothing finishes until the dialog is confirmed.
        assertFalse(first.isFinishing());
        ScreenViews.tap(dialog, second.getString(R.string.sure));
        assertEquals("", SPUtils.getInstance().getString("token"));
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }
}
