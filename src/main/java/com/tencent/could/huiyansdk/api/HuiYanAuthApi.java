/*
 * Singleton entry point for the face-auth SDK. init2 must run first: it stores a weak context,
 * opens the file logger, installs CrashHandler as the default uncaught-exception handler with
 * reportCrash as its callback, configures EventReportManager, and then starts initTuring on a
 * worker thread. initTuring sets up the camera-side components once, records its timing, and fills
 * and reports the shared device info. prepareBuriedPoint adds package details and, on a worker
 * thread, obtains the token through tokenProvider. fetchFaceIdToken caches that token in
 * tokenData, which failIfNotInitialized also reads.
 */
package com.tencent.could.huiyansdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.could.component.common.callback.CrashCallback;
import com.tencent.could.component.common.eventreport.api.EventReportManager;
import com.tencent.could.component.common.eventreport.api.EventReporterConfig;
import com.tencent.could.component.common.eventreport.utils.DeviceUtils;
import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.utils.CrashHandler;
import com.tencent.could.huiyansdk.entity.AuthConfig;
import com.tencent.could.huiyansdk.entity.FaceIdTokenData;
import com.tencent.could.huiyansdk.entity.TokenData;
import com.tencent.could.huiyansdk.entity.TuringData;
import com.tencent.could.huiyansdk.enums.PageColorStyle;
import com.tencent.could.huiyansdk.manager.AuthErrorReporter;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.ThreadUtils;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;
import com.tencent.turingcam.BaseTuringConfig;
import com.tencent.turingcam.CameraHolder;
import com.tencent.turingcam.TuringConfig;
import com.tencent.turingcam.TuringContext;
import com.tencent.turingcam.TuringInitializer;
import com.tencent.turingcam.TuringPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HuiYanAuthApi {
    public AuthConfig authConfig;
    /**
     * Set true when MainAuthActivity finishes or is destroyed; nothing here resets it.
     */
    public boolean finished = false;
    /**
     * Held weakly, so getContext returns null once the referenced context has been collected.
     */
    public WeakReference<Context> contextRef;
    public TokenData tokenData = new TokenData();
    public TuringData turingData = new TuringData();
    /**
     * Supplies the customer token; fetchFaceIdToken returns false while this is null.
     */
    public CreateFaceIdToken tokenProvider;

    static {
        System.loadLibrary("opencv_tinyworld");
        System.loadLibrary("c++_shared");
        System.loadLibrary("YTAGReflectLiveCheck");
        System.loadLibrary("YTCommon");
        System.loadLibrary("YTFaceTracker");
        System.loadLibrary("YTPoseDetect");
    }

    public static final class InstanceHolder {
        public static final HuiYanAuthApi INSTANCE = new HuiYanAuthApi();
    }

    public static HuiYanAuthApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init2(Context context) {
        contextRef = new WeakReference<>(context);
        AuthLogger.getInstance().shouldShowLog = false;

        String logPath = "cloud-huiyan" + File.separator + "xLog";
        // Both log paths end in cloud-huiyan/xLog: one under internal files, the other under
        // external files.
        String cachePath = context.getFilesDir() + File.separator + logPath;
        String externalFilesDir = context.getExternalFilesDir(null) + File.separator + logPath;
        AuthLogger.getInstance().showPrefix = context.getPackageName() + ": ";
        Xlog.appenderOpen(1, 0, cachePath, externalFilesDir, "huiyan-log", 0, "");
        // Log files use the name prefix huiyan-log; console output is switched off, so messages go
        // only to the files.
        Xlog.setConsoleLogOpen(false);
        Log.setLogImp(new Xlog());

        CrashCallback callback = s -> reportCrash(s);
        // CrashHandler.instance is shared, so repeated init2 calls reuse one handler and only
        // update its context and directory.
        if (CrashHandler.instance == null) { CrashHandler.instance = new CrashHandler(); }
        CrashHandler instance = CrashHandler.instance;
        instance.context = context;
        instance.crashDirName = "huiyan";

        // The previous default is captured before installing; on a second init2 call, the handler
        // captured here is this same instance.
        instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instance);

        // Only the first init2 call adds its callback, so a crash is reported once.
        if (instance.callbacks == null) { instance.callbacks = new ArrayList<>();}
        if (instance.callbacks.isEmpty()) { instance.callbacks.add(callback); }
        String reportHost = "https://report.example";
        EventReporterConfig.Builder builder = new EventReporterConfig.Builder();
        builder.deviceInfoReportUrl = reportHost + "/api/v1/data/device-info";
        builder.errorReportUrl = reportHost + "/api/common/error-report";
        builder.module = "huiyan";
        builder.env = "sdk";
        builder.version = "v1.0.5";
        // The report endpoints, module, env and version are fixed here and take effect through
        // EventReportManager, which also holds the context weakly.
        EventReporterConfig config = new EventReporterConfig(builder);
        EventReportManager reportManager = EventReportManager.InstanceHolder.INSTANCE;
        reportManager.contextRef = new WeakReference<>(context);
        reportManager.config = config;
        // Setup runs on the shared executor, so init2 returns without waiting for it.
        initAsync(context);
    }

    public final void initAsync(Context context) { ThreadUtils.ThreadExecutorHolder.INSTANCE.execute(() -> initTuring(context)); }

    public PageColorStyle getPageColorStyle() {
        // Light is the fallback until an AuthConfig is set.
        return authConfig == null ? PageColorStyle.Light : authConfig.getPageColorStyle();
    }

    public final void prepareBuriedPoint() {
        // Without a context the package fields are skipped, but the token upload below still
        // starts.
        Context context = InstanceHolder.INSTANCE.getContext();
        if (context != null) {
            AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setImei(DeviceUtils.getImei(context));
            AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setPackageName(context.getPackageName());

            String packageName = context.getPackageName();
            AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setPackageName(packageName);
            PackageManager packageManager = context.getPackageManager();
            try {
                // A missing package is only logged and leaves the package version unset.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setPackageVersion(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                AuthLogger.getInstance().error("BuriedPointManager", "get package info error: " + e.getLocalizedMessage());
            }
        }
        ThreadUtils.ThreadExecutorHolder.INSTANCE.execute(() -> uploadFaceIdTokenAsync());
    }

    private void uploadFaceIdTokenAsync() {
        // Only a fetched or already cached token reaches the device info; on false the device info
        // is left unchanged.
        if (fetchFaceIdToken()) {
            String faceIdToken = tokenData.tokenInfo.token;
            AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setFaceIdToken(faceIdToken);
        }
    }

    public static void initTuring(Context context) {
        long startTime = System.currentTimeMillis();

        CameraHolder cameraHolder = CameraHolder.getInstance();
        // cameraHolder.initialized gates the whole setup block, so later calls only repeat the
        // timing report and the device info.
        if (!cameraHolder.initialized) {
            long setupStartTime = System.currentTimeMillis();
            TuringContext.Holder.context = context;
            TuringConfig.Builder builder = new TuringConfig.Builder(context, "");
            builder.channel = "";
            builder.appId = 108098;
            builder.timeout = 0L;
            BaseTuringConfig turingConfig = new TuringConfig(builder);
            // initializing is checked before the lock and again inside it, so a caller that
            // arrives mid-setup skips it and only one thread runs loadConfig.
            if (!TuringInitializer.initializing.get()) {
                synchronized (TuringInitializer.lock) {
                    // EventReporter.appId is taken from the config only while it is still 0, so
                    // the first nonzero id wins.
                    if (turingConfig.appId > 0 && EventReporter.appId == 0) {
                        EventReporter.appId = turingConfig.appId;
                    }

                    if (TuringInitializer.initialized.get()) { TuringInitializer.applyConfig(turingConfig); }
                    else if (!TuringInitializer.initializing.get()) {
                        TuringInitializer.initializing.set(true);
                        // Success needs both a passing loadConfig and a nonzero
                        // EventReporter.appId; otherwise initialized stays false, yet cameraHolder
                        // is still marked initialized below, so initTuring does not retry.
                        if (!TuringInitializer.loadConfig(turingConfig)) { TuringInitializer.initialized.set(false); }
                        else {
                            if (EventReporter.appId == 0) { TuringInitializer.initialized.set(false); }
                            else {
                                TuringInitializer.applyConfig(turingConfig);
                                TuringInitializer.initialized.set(true);
                            }
                        }
                        TuringInitializer.initializing.set(false);
                    }
                }
            }

            TuringPreferences turingPreferences = TuringPreferences.getInstance();
            // The writes below read the preferences through
            // TuringPreferences.InstanceHolder.INSTANCE and are skipped when those are null.
            turingPreferences.preferences = context.getSharedPreferences(TuringPreferences.prefsName, 0);
            cameraHolder.initialized = true;
            // Measures only the setup block, e.g. 120 ms of setup stores init_cost 120; init_code
            // is always written as 0.
            long initCost = System.currentTimeMillis() - setupStartTime;
            SharedPreferences costPreferences = TuringPreferences.InstanceHolder.INSTANCE.preferences;
            if (costPreferences != null) {
                SharedPreferences.Editor editor = costPreferences.edit();
                editor.putLong("init_cost", initCost);
                editor.apply();
            }
            SharedPreferences codePreferences = TuringPreferences.InstanceHolder.INSTANCE.preferences;
            if (codePreferences != null) {
                SharedPreferences.Editor editor = codePreferences.edit();
                editor.putLong("init_code", 0L);
                editor.apply();
            }
        }
        // The message has the form "onInit 135" for 135 ms since entry, including when setup was
        // skipped; it is both logged and sent as a TuringFaceUseTime event.
        StringBuilder sb = new StringBuilder();
        sb.append("onInit ");
        sb.append(System.currentTimeMillis() - startTime);
        String msg = sb.toString();
        AuthLogger.getInstance().info("HuiYanAuthImp", "uploadTuringUsingTime msg:" + msg);
        EventReporter.reportEvent("TuringFaceUseTime", msg, EventReporter.getExtra());
        AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setDeviceModel(Build.MODEL);
        AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setOsVersion(
                "android-" + Build.VERSION.SDK_INT);
        AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setSdkName("HuiYanSDK");
        AuthErrorReporter.InstanceHolder.INSTANCE.deviceInfo.setSdkVersion("v1.0.5");
        // Runs on every initTuring call, after the model, OS and SDK fields above have been set.
        AuthErrorReporter.InstanceHolder.INSTANCE.reportDeviceInfo();
    }

    public Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    /**
     * Called by CrashHandler on the crashing thread with the bare trace. Only traces containing
     * the SDK's own package prefix are reported as UncatchCrash errors, while device info is sent
     * either way.
     */
    private void reportCrash(String crashMsg) {
        AuthLogger.getInstance().error("HuiYanAuthImp","Crash stack : " + crashMsg);
        if (!TextUtils.isEmpty(crashMsg) && crashMsg.contains("com.tencent.could"))
            AuthErrorReporter.InstanceHolder.INSTANCE.report("CrashStage", "UncatchCrash", crashMsg);
        AuthErrorReporter reporter = AuthErrorReporter.InstanceHolder.INSTANCE;
        // Device info is serialised with Gson at crash time, so it holds whatever initTuring and
        // prepareBuriedPoint had filled in by then.
        reporter.sendDeviceInfo(new Gson().toJson(reporter.deviceInfo));
    }

    /**
     * Returns true when a token is already cached or is newly fetched; once a non-empty token is
     * stored, the provider is not asked again.
     */
    public boolean fetchFaceIdToken() {
        if (tokenProvider == null) { return false; }

        // The provider null check above runs first, so without a provider even a cached token
        // yields false.
        if (tokenData != null && tokenData.tokenInfo != null && !TextUtils.isEmpty(tokenData.tokenInfo.token)) {
            AuthLogger.getInstance().error("HuiYanAuthImp", "Already get Token before!");
            return true;
        }
        String customerFaceIdToken = tokenProvider.getCustomerFaceIdToken();
        if (TextUtils.isEmpty(customerFaceIdToken)) { return false; }

        // An existing FaceIdTokenData, such as one holding an empty token, is reused: its token is
        // overwritten and it is marked valid.
        if (tokenData.tokenInfo == null) {
            tokenData.tokenInfo = new FaceIdTokenData(true, customerFaceIdToken);
        }
        else {
            FaceIdTokenData faceIdTokenData = tokenData.tokenInfo;
            faceIdTokenData.valid = true;
            faceIdTokenData.token = customerFaceIdToken;
        }
        return true;
    }

    /**
     * For any non-null listener this always calls onFail with code 278; the third argument is the
     * cached token, or an empty string when no token data exists.
     */
    public final void failIfNotInitialized(HuiYanAuthResultListener authResultListener) {
        if (authResultListener == null) { return;}

        FaceIdTokenData faceIdTokenData = tokenData.tokenInfo;
        if (faceIdTokenData == null) {
            authResultListener.onFail(278, "please call init() function first!", "");
        }
        else {
            authResultListener.onFail(
                    278, "please call init() function first!", faceIdTokenData.token);
        }
    }
}
