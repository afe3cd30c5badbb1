/*
 * Calls the fb_abtest_* methods on MainActivity's cxm_method_channel_with_native channel through
 * the engine's DartExecutor, with FlagServer installed in setUp. Each call wraps its argument map
 * in a one-element list, waits up to 10 seconds and requires a SUCCESS reply. Init replies false
 * without a url and true with one, even for a wrong key. Reads return the server's toggle value,
 * or the caller's default when the toggle is absent or the key was refused.
 */
package com.veldador.chexinmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.FlagServer;
import standin.StandInHub;

/** Jobs 4 and 5: fb_abtest_init and the fb_abtest_* reads through MainActivity's channel. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagChannelTest {
    /**
     * The key the reads succeed with; wrongSdkKeyGivesDefaults uses another.
     */
    private static final String SDK_KEY = "client-7f3a91";
    private DartExecutor dart;

    @Before
    public void setUp() {
        FlagServer.install();
        // The channel is reached through the DartExecutor of a freshly set-up MainActivity's
        // Flutter engine.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    private Object call(String method, String... keysAndValues) throws InterruptedException {
        return call(method, map(keysAndValues));
    }

    private Object call(String method, Map<String, Object> args) throws InterruptedException {
        DartExecutor.Reply reply = dart.invokeMethod("cxm_method_channel_with_native", method,
                Collections.singletonList(args));
        assertNotNull("no reply to " + method, reply.await(10_000));
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        return reply.getValue();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads key and value pairs two at a time, so it expects an even count. For example,
        // ("key", "k", "default", 1) gives {key=k, default=1}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Object read(String type, String key, Object defaultValue) throws InterruptedException {
        // The type is appended to the method name, so read("int", ...) calls fb_abtest_int with
        // key and default.
        return call("fb_abtest_" + type, map("key", key, "default", defaultValue));
    }

    @Test
    public void initWithoutUrlRepliesFalse() throws Exception {
        assertEquals(false, call("fb_abtest_init", "url", "", "sdk_key", SDK_KEY, "userId", "u-1001"));
    }

    @Test
    public void readsGiveTheServersTogglesForTheUser() throws Exception {
        assertEquals(true, call("fb_abtest_init", "url", StandInHub.localUrl(), "sdk_key", SDK_KEY, "userId", "u-1001"));
        // platform comes from the app's attributes, city from ABTest, user_id from the caller
        assertEquals(true, read("bool", "new_home", false));
        assertEquals(3, read("int", "coupon_count", 9));
        // The int read returns an Integer and the double read a Double, since assertEquals
        // compares the boxed values.
        assertEquals(0.85, read("double", "discount_rate", 0.5));
        assertEquals("欢迎回来", read("string", "banner_text", "x"));
        // The json read returns the toggle's JSON as a string.
        assertEquals("{\"columns\":2,\"tabs\":[\"home\",\"mine\"]}", read("json", "home_layout", "{}"));
        // A toggle the server does not have gives back the caller's default.
        assertEquals("fallback", read("string", "no_such_toggle", "fallback"));
    }

    @Test
    public void wrongSdkKeyGivesDefaults() throws Exception {
        // Init still replies true with a key the server refuses; the failure shows only as
        // defaults on every read.
        assertEquals(true, call("fb_abtest_init", "url", StandInHub.localUrl(), "sdk_key", "wrong-key", "userId", "u-1001"));
        assertEquals(false, read("bool", "new_home", false));
        assertEquals("x", read("string", "banner_text", "x"));
    }
}
