/*
 * Shows that each of GuideActivity's two buttons finishes it, building a fresh activity for the
 * second button because the first is already finishing.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void eitherButtonClosesTheGuide() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        guide.binding.btOk.performClick();
        assertTrue(guide.isFinishing());
        guide = Robolectric.setupActivity(GuideActivity.class);
        guide.binding.btNew.performClick();
        assertTrue(guide.isFinishing());
    }
}
