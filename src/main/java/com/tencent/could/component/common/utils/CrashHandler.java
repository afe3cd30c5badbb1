/*
 * Acts as the process-wide uncaught-exception handler. On a crash it gathers the app version and
 * every readable Build field into extraInfo, renders the stack trace with its cause chain, and
 * passes that trace to each registered callback. It then writes extraInfo plus the trace to a log
 * file under the external cache directory and reports the same text as a "Crash" event. Callers
 * must set context, and may set callbacks, crashDirName and defaultHandler, before installing it,
 * as HuiYanAuthApi.init2 does. After a non-null throwable it waits three seconds and kills its own
 * process.
 */
package com.tencent.could.component.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.tencent.could.component.common.callback.CrashCallback;
import com.tencent.could.component.common.eventreport.utils.EventReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashHandler
        implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;
    /**
     * dateFormat, crashDate and timestamp are static, so timestamp marks class loading, not the
     * crash; every log file written by this process shares it, and the per-crash millisecond time
     * added to the file name keeps names distinct.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static Date crashDate = new Date(System.currentTimeMillis());
    public static String TAG = "CloudCrashHandler";
    public static String timestamp = dateFormat.format(crashDate);
    /**
     * Receives only the bare stack text, without the extraInfo lines; when null, no callbacks run.
     */
    public List<CrashCallback> callbacks;
    public String crashDirName = "crash";
    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Never cleared, so entries accumulate; keys are versionName, versionCode and the Build field
     * names.
     */
    public Map<String, String> extraInfo = new HashMap<>();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String exceptionStr;
        // Stays true for any non-null throwable, so the default handler below is reached only when
        // ex is null.
        boolean exceptionHandled = true;

        if (ex != null) {
            new CrashHandlerThread(this).start();
            Context context = this.context;
            try {
                // Only the version fields are read from the result; if the package is not found,
                // the version keys are simply left out.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context
                        .getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                    String versionCode = packageInfo.versionCode + "";
                    this.extraInfo.put("versionName", versionName);
                    this.extraInfo.put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Reflection reads every static field of Build, such as MODEL; a field whose value is
            // null throws on toString and is skipped by the catch.
            for (Field field : Build.class.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    this.extraInfo.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                }
            }
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : extraInfo.entrySet()) { sb.append(entry.getKey() + "=" + entry.getValue() + "\n"); }
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            exceptionStr = writer.toString();

            // Callbacks run on the crashing thread before the file is written and see only the
            // trace; the extraInfo lines are prefixed afterwards for the file and the report.
            if (callbacks != null) {
                for (CrashCallback callback : callbacks) { callback.onCrash(exceptionStr); }
            }

            sb.append(exceptionStr);
            try {
                long crashTime = System.currentTimeMillis();
                // Names come out as crash-<class-load timestamp>-<crash millis>.log, so two
                // crashes in one process still get separate files.
                String fileName = "crash-" + timestamp + "-" + crashTime + ".log";
                // Nothing is written or reported unless external storage is mounted; the directory
                // is <external cache>/<crashDirName>/, which init2 sets to huiyan.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String path = this.context.getExternalCacheDir().getAbsolutePath() + File.separator + crashDirName + File.separator;
                    File dir = new File(path);
                    if (!dir.exists()) { dir.mkdirs(); }
                    FileOutputStream fos = new FileOutputStream(path + fileName);
                    exceptionStr = sb.toString();
                    // The event carries the same text as the file: the key=value lines of
                    // extraInfo followed by the trace.
                    EventReporter.reportEvent("Crash", exceptionStr, "");
                    fos.write(exceptionStr.getBytes());
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        else { exceptionHandled = false; }

        // Because exceptionHandled is true for every non-null throwable, the else branch normally
        // runs. It pauses 3000 ms, kills the process and exits with status 1; an interrupt only
        // shortens the pause.
        if (!exceptionHandled && defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        } else {
            try { Thread.sleep(3000L); }
            catch (InterruptedException e) { }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

}
