/*
 * Sends form POSTs and hands each result to a StringCallback on the main thread. post() starts a
 * PostFormBuilder that collects the url and fields, and build() turns them into a RequestCall.
 * execute() enqueues the call on the shared static client, or on a copy of it with the call's own
 * timeouts, and moves each result to the main looper. The shared client is created lazily unless
 * initClient has set one, and any later execute uses whatever client is current.
 */
package com.garlator.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.garlator.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fluent form POSTs on one shared OkHttpClient; results reach the callback on the main thread.
 */
public class OkHttpUtils {
    /**
     * This is volatile so the unlocked first check in getOkHttpClient sees a fully built client.
     */
    private static volatile OkHttpClient mOkHttpClient;

    /**
     * A null argument makes the next getOkHttpClient create a default client again.
     */
    public static void initClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    private static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            synchronized (OkHttpUtils.class) {
                // The second check inside the lock keeps two racing threads from each creating a
                // default client.
                if (mOkHttpClient == null) {
                    mOkHttpClient = new OkHttpClient();
                }
            }
        }
        return mOkHttpClient;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String url;
        /**
         * Fields are encoded in insertion order; a repeated key overwrites its value but keeps its
         * first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFormBuilder addParams(String key, String val) {
            params.put(key, val);
            return this;
        }

        public RequestCall build() {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field, so addParams("a", null) yields "a=".
                body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            // An invalid url fails here in build(), not later in execute().
            return new RequestCall(new Request.Builder().url(url).post(body.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;
        /**
         * Zero, the default, keeps the shared client's own timeout; this applies to all three
         * fields.
         */
        private long connTimeOut;
        private long writeTimeOut;
        private long readTimeOut;

        RequestCall(Request request) {
            this.request = request;
        }

        public RequestCall connTimeOut(long ms) {
            connTimeOut = ms;
            return this;
        }

        public RequestCall writeTimeOut(long ms) {
            writeTimeOut = ms;
            return this;
        }

        public RequestCall readTimeOut(long ms) {
            readTimeOut = ms;
            return this;
        }

        public void execute(final StringCallback callback) {
            OkHttpClient client = getOkHttpClient();
            // A copy is derived only when some timeout is set, and only the set ones change;
            // readTimeOut(30000) alone changes just the read timeout. OkHttp's newBuilder shares
            // the connection pool and dispatcher with the shared client.
            if (connTimeOut > 0 || writeTimeOut > 0 || readTimeOut > 0) {
                OkHttpClient.Builder b = client.newBuilder();
                if (connTimeOut > 0) b.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
                if (writeTimeOut > 0) b.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
                if (readTimeOut > 0) b.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
                client = b.build();
            }
            // OkHttp calls back on its dispatcher thread, so results are posted through this
            // handler to the main thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        // A non-2xx status takes the error path; a 404 reaches onError with an
                        // IOException naming code 404.
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response's code is: " + response.code());
                        }
                        // The whole body is read on the network thread before the post, and a
                        // failed read goes to onError as well.
                        final String text = response.body().string();
                        mainHandler.post(() -> callback.onResponse(text, 0));
                    } catch (final IOException e) {
                        mainHandler.post(() -> callback.onError(call, e, 0));
                    } finally {
                        // Closing in finally releases the response on both the success and the
                        // error path.
                        response.close();
                    }
                }
            });
        }
    }
}
