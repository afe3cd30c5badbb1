/*
 * Stand-in for the mars xlog appender (com.tencent.mars.xlog.Xlog), which Maven Central does not
 * serve: plain text lines appended to <logDir>/<prefix>_<yyyyMMdd>.xlog (no compression or
 * encryption), also echoed to android.util.Log while the console log is open.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static volatile int minLevel;
    private static volatile File logDir;
    private static volatile String namePrefix = "xlog";
    private static volatile boolean consoleOpen = true;

    /** mode, cacheDays and pubKey (async mode, cache retention, encryption) have no effect here. */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                    String namePrefix, int cacheDays, String pubKey) {
        minLevel = level;
        Xlog.logDir = new File(logDir != null ? logDir : cacheDir);
        Xlog.namePrefix = namePrefix;
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
    }

    @Override
    public void log(int level, String tag, String msg) {
        if (level < minLevel) {
            return;
        }
        if (consoleOpen) {
            android.util.Log.println(level + 2, tag, String.valueOf(msg));
        }
        File dir = logDir;
        if (dir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        synchronized (Xlog.class) {
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true)) {
                out.write(time + " " + "VDIWEF".charAt(Math.min(Math.max(level, 0), 5)) + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // a log line that can't be written is dropped
            }
        }
    }
}
