package com.tencent.could.component.common.eventreport.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.could.component.common.eventreport.api.EventReportManager;
import com.tencent.could.component.common.eventreport.api.EventReporterConfig;
import com.tencent.could.component.common.eventreport.entry.NetWorkParam;
import com.tencent.could.component.common.net.HttpMethod;
import com.tencent.could.component.common.net.NetCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Event and error reporting with the config of EventReportManager, and the SDK's requests to its
 * servers. Events are queued by reportEvent and sent together by uploadEvents; errors and other
 * reports are sent at once. Reports never fail the caller: a report that can't be sent is dropped.
 */
public class EventReporter {
    /** The reporting app id, copied from the Turing config once. */
    public static int appId = 0;

    private static final int MAX_QUEUED_EVENTS = 200;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    private static final List<Map<String, String>> events = new ArrayList<>();
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private static EventReporterConfig config() {
        return EventReportManager.InstanceHolder.INSTANCE.config;
    }

    /** Queues one event; uploadEvents sends it. The oldest are dropped past 200 queued events. */
    public static void reportEvent(String event, String msg, String extra) {
        queue(record(event, msg, extra, getCommonParams()));
    }

    /** Sends the queued events as one JSON array to the config's error report url. */
    public static void uploadEvents() {
        List<Map<String, String>> batch;
        synchronized (events) {
            if (events.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(events);
            events.clear();
        }
        post(GSON.toJson(batch));
    }

    /** Sends one event with the given params at once to the config's error report url. */
    public static void report(String event, String msg, Map<String, String> params) {
        post(GSON.toJson(record(event, msg, getExtra(), params)));
    }

    /** An error with its code: sent at once, or queued for uploadEvents. */
    public static void reportError(int errorCode, String errorMsg, boolean immediately) {
        Map<String, String> params = getCommonParams();
        params.put("errorCode", String.valueOf(errorCode));
        if (immediately) {
            report("error", errorMsg, params);
        } else {
            queue(record("error", errorMsg, getExtra(), params));
        }
    }

    private static Map<String, String> record(String event, String msg, String extra, Map<String, String> params) {
        Map<String, String> record = new LinkedHashMap<>(params);
        record.put("event", event);
        record.put("msg", msg);
        record.put("extra", extra);
        record.put("time", String.valueOf(System.currentTimeMillis()));
        return record;
    }

    private static void queue(Map<String, String> record) {
        synchronized (events) {
            if (events.size() >= MAX_QUEUED_EVENTS) {
                events.remove(0);
            }
            events.add(record);
        }
    }

    /** POSTs the JSON in the background; without a report url, or on any failure, nothing happens. */
    private static void post(String json) {
        EventReporterConfig config = config();
        if (config == null || TextUtils.isEmpty(config.errorReportUrl)) {
            return;
        }
        sendRequest(NetWorkParam.NetWorkParamBuilder.newBuilder().setUrl(config.errorReportUrl)
                .setHttpMethod(HttpMethod.POST).setRequestData(json).createNetWorkParam(), String.class, null);
    }

    /** The device and app of the reports as a JSON object. */
    public static String getExtra() {
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("deviceModel", Build.MODEL);
        extra.put("osVersion", "android-" + Build.VERSION.SDK_INT);
        Context context = EventReportManager.InstanceHolder.INSTANCE.getContext();
        if (context != null) {
            extra.put("packageName", context.getPackageName());
        }
        return GSON.toJson(extra);
    }

    /** appId, module, env, version and platform, as every report and server request carries them. */
    public static Map<String, String> getCommonParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appId", String.valueOf(appId));
        EventReporterConfig config = config();
        if (config != null) {
            params.put("module", config.module);
            params.put("env", config.env);
            params.put("version", config.version);
        }
        params.put("platform", "android");
        return params;
    }

    /** The url with the common params added to its query. */
    public static String getRequestUrl(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : getCommonParams().entrySet()) {
            if (e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Sends the request in the background and reads a successful reply with Gson as resultClass
     * (String as it is). The callback (may be null) runs on the network thread: onSuccess with the
     * result, null for an empty reply; onFailed for a bad url, a transport error, an HTTP error
     * status or a reply that is no resultClass.
     */
    public static <T> void sendRequest(NetWorkParam param, final Class<T> resultClass, final NetCallback<T> callback) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(param.url);
            if (param.requestHeaders != null) {
                for (Map.Entry<String, String> e : param.requestHeaders.entrySet()) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
            if (param.httpMethod == HttpMethod.POST) {
                byte[] data = param.requestData == null ? new byte[0]
                        : param.requestData.getBytes(StandardCharsets.UTF_8);
                if (param.gzip) {
                    data = gzip(data);
                    builder.header("Content-Encoding", "gzip");
                }
                builder.post(RequestBody.create(data, JSON));
            }
            request = builder.build();
        } catch (IllegalArgumentException | IOException e) {
            if (callback != null) {
                callback.onFailed("bad request: " + e.getMessage());
            }
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailed(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("http " + response.code());
                    }
                    String text = body == null ? "" : body.string();
                    result = resultClass == String.class ? resultClass.cast(text)
                            : GSON.fromJson(text, resultClass);
                } catch (IOException | JsonParseException e) {
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e.getMessage()));
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }
}
