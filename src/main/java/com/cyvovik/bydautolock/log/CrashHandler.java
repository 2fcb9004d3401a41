/*
 * Captures crashes. init installs the one process-wide instance as the default uncaught-exception
 * handler, remembering the handler that was there before. When a thread dies of an uncaught
 * exception, the time, thread name and stack trace are written to a file in the app's files
 * directory, replacing the previous crash, and the exception is then handed on to the earlier
 * handler so the process still ends as it would have. getLatestCrashLog reads the file back for
 * the diagnostic report.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_FILE = "latest_crash.log";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context appContext;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        // A second init (a new Application in the same process) must not record this handler as
        // its own predecessor, or a crash would loop back into it.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            String report = "崩溃时间: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date())
                    + "\n线程: " + thread.getName() + "\n" + trace;
            Files.write(crashFile(appContext).toPath(), report.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("CrashHandler", "Failed to save crash log", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * The last saved crash, or a short note when none has been saved.
     */
    public static String getLatestCrashLog(Context context) {
        File file = crashFile(context);
        if (!file.exists()) {
            return "暂无崩溃记录。";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "读取崩溃日志异常: " + e.getMessage();
        }
    }

    private static File crashFile(Context context) {
        return new File(context.getFilesDir(), CRASH_FILE);
    }
}
