/*
 * Describes one request for sendRequest as final fields copied from the builder. The builder
 * defaults to GET, and createNetWorkParam snapshots its current values, so one builder can produce
 * several params. sendRequest attaches requestData as a body only for POST, and gzips that body
 * when the flag is set.
 */
package com.tencent.could.component.common.eventreport.entry;

import com.tencent.could.component.common.net.HttpMethod;

import java.util.Map;

/**
 * One request for EventReporter.sendRequest. With gzip the request body is sent gzip-compressed
 * (Content-Encoding: gzip).
 */
public class NetWorkParam {
    public final String url;
    public final HttpMethod httpMethod;
    public final Map<String, String> requestHeaders;
    public final boolean gzip;
    public final String requestData;

    public NetWorkParam(NetWorkParamBuilder builder) {
        this.url = builder.url;
        this.httpMethod = builder.httpMethod;
        // The header map is kept by reference, not copied, so later changes to it show in this
        // param.
        this.requestHeaders = builder.requestHeaders;
        this.gzip = builder.gzip;
        this.requestData = builder.requestData;
    }

    public static class NetWorkParamBuilder {
        private String url;
        /**
         * GET is the default, and sendRequest sends no body for it, so requestData is ignored
         * unless the method is POST.
         */
        private HttpMethod httpMethod = HttpMethod.GET;
        private Map<String, String> requestHeaders;
        private boolean gzip;
        private String requestData;

        public static NetWorkParamBuilder newBuilder() {
            return new NetWorkParamBuilder();
        }

        public NetWorkParamBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public NetWorkParamBuilder setHttpMethod(HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public NetWorkParamBuilder setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public NetWorkParamBuilder setGzip(boolean gzip) {
            this.gzip = gzip;
            return this;
        }

        public NetWorkParamBuilder setRequestData(String requestData) {
            this.requestData = requestData;
            return this;
        }

        /**
         * Each call builds a new param from the builder's values at that moment.
         */
        public NetWorkParam createNetWorkParam() {
            return new NetWorkParam(this);
        }
    }
}
