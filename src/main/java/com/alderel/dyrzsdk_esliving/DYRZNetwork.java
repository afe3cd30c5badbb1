/*
 * Sends one JSON POST per call through a single shared OkHttp client. Server answers are reported
 * through Callback on OkHttp's background callback thread. An error while building the request is
 * reported at once, on the caller's thread.
 */
package com.alderel.dyrzsdk_esliving;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the liveness server. The server answers {"code": 200, "msg": ..., "data": ...};
 * code 200 hands data to onSuccess, anything else (or a failed call) goes to onFailure.
 */
public class DYRZNetwork {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int CODE_SUCCESS = 200;

    private final OkHttpClient client = new OkHttpClient();

    private DYRZNetwork() {
    }

    /**
     * Holder idiom: INSTANCE is created when the holder class is first used, and class
     * initialization creates only one.
     */
    public static class DYRZNetworkHolder {
        public static final DYRZNetwork INSTANCE = new DYRZNetwork();
    }

    public interface Callback {
        void onSuccess(Object data);

        void onFailure(int code, String message);
    }

    public void postJson(String url, Map<String, String> params, Callback callback) {
        Request request;
        // A malformed URL makes the builder throw IllegalArgumentException; it is reported as code
        // -1 and no request is sent.
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(new JSONObject(params).toString(), JSON))
                    .build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(-1, e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code;
                String message;
                Object data;
                // try-with-resources closes the response on every path, parse failures included.
                try (Response r = response) {
                    JSONObject json = new JSONObject(r.body().string());
                    // A body without code falls back to the HTTP status, so an HTTP 200 whose JSON
                    // lacks code counts as success; {"code":500,"msg":"x"} gives onFailure(500,
                    // "x").
                    code = json.optInt("code", r.code());
                    message = json.optString("msg");
                    data = json.opt("data");
                } catch (Exception e) {
                    // A non-JSON or empty body lands here and is reported with the HTTP status.
                    callback.onFailure(response.code(), "bad response: " + e.getMessage());
                    return;
                }
                if (code == CODE_SUCCESS) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure(code, message);
                }
            }
        });
    }
}
