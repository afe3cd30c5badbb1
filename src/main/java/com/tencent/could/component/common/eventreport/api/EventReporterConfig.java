package com.tencent.could.component.common.eventreport.api;

/**
 * Where and as what EventReporter reports: the two report urls and the module, env and version
 * sent with every record.
 */
public class EventReporterConfig {
    public final String deviceInfoReportUrl;
    public final String errorReportUrl;
    public final String module;
    public final String env;
    public final String version;

    public EventReporterConfig(Builder builder) {
        this.deviceInfoReportUrl = builder.deviceInfoReportUrl;
        this.errorReportUrl = builder.errorReportUrl;
        this.module = builder.module;
        this.env = builder.env;
        this.version = builder.version;
    }

    public static class Builder {
        public String deviceInfoReportUrl;
        public String errorReportUrl;
        public String module;
        public String env;
        public String version;
    }
}
