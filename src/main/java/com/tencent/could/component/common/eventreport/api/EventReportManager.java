package com.tencent.could.component.common.eventreport.api;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the context (weakly) and the config that EventReporter reports with.
 */
public class EventReportManager {
    public WeakReference<Context> contextRef;
    public EventReporterConfig config;

    public static final class InstanceHolder {
        public static final EventReportManager INSTANCE = new EventReportManager();
    }

    public Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }
}
