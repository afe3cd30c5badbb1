package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showGuideOpensItAndEitherButtonClosesIt() {
        Webview2Activity web = Robolectric.buildActivity(Webview2Activity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), Webview2Activity.class)
                        .putExtra(Webview2Activity.URL, "https://app.example:3000/")).setup().get();
        web.showGuide();
        assertEquals(GuideActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        guide.binding.btOk.performClick();
        assertTrue(guide.isFinishing());
        guide = Robolectric.setupActivity(GuideActivity.class);
        guide.binding.btNew.performClick();
        assertTrue(guide.isFinishing());
    }
}
