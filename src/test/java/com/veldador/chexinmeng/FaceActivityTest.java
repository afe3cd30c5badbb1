/*
 * Drives FaceActivity opened with action, user id, name and an empty card extra. The name field is
 * prefilled from the extra. The button checks the card, then the name, before registering the
 * activity with DYRZManager as the result receiver. A "0" result through ResultCallBack then
 * finishes the activity with RESULT_OK and the form's values. setUp clears the manager's receiver
 * so that a test can tell whether a request was made.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ResultCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInHub;

@RunWith(RobolectricTestRunner.class)
public class FaceActivityTest {

    @Before
    public void setUp() {
        StandInHub.start();
        DYRZManager.getInstance().setDyrzResult(null);
    }

    /**
     * The card extra is empty, so the first click fails the card check.
     */
    private static FaceActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceActivity.class)
                .putExtra(Webview2Activity.ACTION_VALUE, "act3")
                .putExtra(Webview2Activity.USER_ID, "u9")
                .putExtra(Webview2Activity.NAME, "王五")
                .putExtra(Webview2Activity.CARD, "");
        return Robolectric.buildActivity(FaceActivity.class, intent).setup().get();
    }

    @Test
    public void emptyFieldIsToldAndFilledFormReturnsVerifiedResult() {
        FaceActivity activity = start();
        assertEquals("王五", activity.binding.etFaceName.getText().toString());

        activity.binding.btFace.performClick();
        // The card is checked first; the prefilled name is not reported.
        assertEquals("请输入身份证号", ScreenViews.lastToast());
        // A name of a single space is rejected just like an empty one.
        activity.binding.etFaceName.setText(" ");
        activity.binding.etFaceCard.setText("110101199003075555");
        activity.binding.btFace.performClick();
        assertEquals("请输入姓名", ScreenViews.lastToast());
        assertNull("nothing is sent", DYRZManager.getInstance().getDyrzResult());

        activity.binding.etFaceName.setText("王五");
        activity.binding.btFace.performClick();
        ShadowLooper.idleMainLooper();
        // Once both fields are filled, the activity registers itself as the manager's result
        // receiver.
        assertSame(activity, DYRZManager.getInstance().getDyrzResult());
        // the SDK's own answer for the placeholder key is no "0": nothing is returned
        assertFalse(activity.isFinishing());

        // Feeding code "0" through ResultCallBack reaches the registered activity and finishes it.
        ResultCallBack.resultCallBack("0", "success", 12);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("act3", data.getStringExtra(Webview2Activity.ACTION_VALUE));
        // The result extra is "1" for a verified face. The other extras are the form's values,
        // including the card that was typed rather than the empty extra.
        assertEquals("1", data.getStringExtra("result"));
        assertEquals("u9", data.getStringExtra(Webview2Activity.USER_ID));
        assertEquals("王五", data.getStringExtra(Webview2Activity.NAME));
        assertEquals("110101199003075555", data.getStringExtra(Webview2Activity.CARD));
    }

    @Test
    public void backIconCloses() {
        FaceActivity activity = start();
        // The back icon finishes without setting a result, so the code stays RESULT_CANCELED.
        activity.binding.ivFaceBack.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
