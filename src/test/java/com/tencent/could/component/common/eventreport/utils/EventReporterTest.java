/*
 * Drives EventReporter.sendRequest against local routes and turns each callback into a short
 * string, so that one test can compare outcomes: "code N" for a parsed reply, "null" for a success
 * with no object, and "failed" for onFailed. The send helper blocks on a future that either
 * callback completes, so each request waits at most 20 seconds.
 */
package com.tencent.could.component.common.eventreport.utils;

import static org.junit.Assert.assertEquals;

import com.tencent.could.component.common.eventreport.entry.NetWorkParam;
import com.tencent.could.component.common.net.HttpMethod;
import com.tencent.could.component.common.net.NetCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInHub;

/**
 * The getLiveType reply reaches LiveTypeCallback through sendRequest: its null-result branch and its
 * transport-failure branch (272) rest on how sendRequest tells an empty reply from a failed one.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    /**
     * Minimal type for sendRequest to parse replies into. Only errorCode is read, so a body of
     * {"errorCode":3} becomes "code 3".
     */
    static class Result {
        int errorCode;
    }

    private static String send(String url) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        EventReporter.sendRequest(NetWorkParam.NetWorkParamBuilder.newBuilder()
                        .setUrl(EventReporter.getRequestUrl(url))
                        .setHttpMethod(HttpMethod.POST).setGzip(true).setRequestData("{}").createNetWorkParam(),
                Result.class, new NetCallback<Result>() {
                    @Override
                    public void onSuccess(Result result) {
                        outcome.complete(result == null ? "null" : "code " + result.errorCode);
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        outcome.complete("failed");
                    }
                });
        // Throws TimeoutException if neither callback fires within 20 seconds, which fails the
        // test instead of hanging it.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void sendRequestTellsRepliesFromFailures() throws Exception {
        StandInHub.route("127.0.0.1", "/eventreporter-test/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The path suffix picks the reply: down gets status 500 and every other path gets 200.
            // The body is empty for empty, non-JSON text for garbage, and errorCode 3 otherwise.
            int status = path.endsWith("down") ? 500 : 200;
            StandInHub.reply(ex, status, path.endsWith("empty") ? "" : path.endsWith("garbage") ? "no json" : "{\"errorCode\":3}");
        });
        String base = StandInHub.localUrl() + "/eventreporter-test/";
        assertEquals("code 3", send(base + "ok"));
        // An empty 200 body counts as a success with a null result, not as a failure.
        assertEquals("null", send(base + "empty"));
        assertEquals("failed", send(base + "down"));
        // A 200 whose body cannot be parsed is reported through onFailed, just like the 500.
        assertEquals("failed", send(base + "garbage"));
        // no server at all: https is not proxied to the hub, and the name does not resolve
        assertEquals("failed", send("https://report.example/api/common/error-report"));
    }
}
