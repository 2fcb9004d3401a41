/*
 * Sends each log call three ways: straight to logcat, to an optional listener on the calling
 * thread, and, once init has supplied a context, to a single background thread that stores it in
 * the SQLite log table when the tag looks critical or debug logging is on. Calls made before init
 * are only printed and passed to the listener. buildDiagnosticReport assembles a text report from
 * device and app details, stored settings, the latest crash log and the 50 newest stored entries.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.cyvovik.bydautolock.storage.StorageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogManager {

    public interface LogListener {
        void onLog(String resolvedTag, String message);
    }

    /**
     * volatile so a listener set on one thread is seen by log calls on other threads.
     */
    private static volatile LogListener logListener;
    /**
     * One worker thread keeps database writes in submission order and off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Formats timestamps to the millisecond in the default locale for the report.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Set by init; while null, log skips the database write entirely.
     */
    private static Context appContext;

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // The crash handler gets the same application context.
        CrashHandler.getInstance().init(appContext);
    }

    public static void log(String tag, String message) {
        // 同步输出标准 Android Log
        Log.d(tag, message);
        // Reading the volatile field once into a local means a concurrent setLogListener(null)
        // between the check and the call cannot cause a null dereference.
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(tag, message);
        }

        // Snapshot of the context for the queued task, so the task uses the value seen at call
        // time.
        final Context ctx = appContext;
        if (ctx != null) {
            executor.execute(() -> {
                try {
                    StorageManager sm = new StorageManager(ctx);
                    
                    // 检查是否属于关键报错日志或调试日志开启时输出的日志
                    boolean isCriticalLog = tag.contains("CRASH") || 
                                          tag.contains("ERROR") || 
                                          tag.contains("FAIL") || 
                                          tag.contains("API");
                    
                    if (isCriticalLog || sm.isDebugLoggingEnabled()) {
                        LogDatabaseHelper.getInstance(ctx).insertLog(tag, message);
                    }
                } catch (Exception e) {
                    // The caller has already returned, so a failed write is only reported to
                    // logcat.
                    Log.e("LogManager", "Failed to write log to DB", e);
                }
            });
        }
    }

    /**
     * 格式化生成完整的车辆环境及诊断排查报告
     */
    public static String buildDiagnosticReport(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("================== 泰山 (TAISHAN) 诊断报告 ==================\n");
        sb.append("导出时间: ").append(timeFormat.format(new Date())).append("\n");
        sb.append("手机设备: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" (Android ").append(Build.VERSION.RELEASE).append(", API ").append(Build.VERSION.SDK_INT).append(")\n");
        
        try {
            // If package info cannot be read, the version line is simply left out of the report.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("应用版本: ").append(pInfo.versionName).append(" (Build ").append(pInfo.versionCode).append(")\n");
        } catch (Exception ignore) {}

        // 1. 获取配置
        StorageManager sm = new StorageManager(context);
        sb.append("\n[系统与车辆配置]\n");
        sb.append("品牌通道: ").append(sm.getBrandNetwork()).append(" (targetBrand: ").append(sm.getTargetBrand()).append(")\n");
        sb.append("账号模式: ").append(sm.isGuestAccount() ? "亲友/副账号模式 (userType=1)" : "车主主账号模式").append("\n");
        sb.append("账号状态: ").append(sm.hasCredentials() ? "已配置凭据" : "未配置凭据").append("\n");
        sb.append("目标车辆VIN: ").append(sm.getSelectedVin() != null ? sm.getSelectedVin() : "未选择").append("\n");
        sb.append("目标蓝牙设备: ").append(sm.getDeviceName()).append(" (").append(sm.getDeviceMac()).append(")\n");
        sb.append("解锁阈值: ").append(sm.getUnlockRssi()).append(" dBm | 锁车阈值: ").append(sm.getLockRssi()).append(" dBm\n");
        sb.append("后台服务总开关: ").append(sm.isServiceEnabled() ? "开启" : "关闭").append("\n");
        sb.append("地理围栏开关: ").append(sm.isGeofencingEnabled() ? "开启" : "关闭").append("\n");

        // 2. 获取最新的崩溃日志
        sb.append("\n[最近崩溃日志]\n");
        String crashLog = CrashHandler.getLatestCrashLog(context);
        sb.append(crashLog).append("\n");

        // 3. 查询数据库最新 50 条运行日志
        sb.append("\n[最近操作与错误日志 (最近 50 条)]\n");
        try {
            // The 50 newest entries by timestamp, printed newest first.
            List<LogEntry> logs = LogDatabaseHelper.getInstance(context).getAllLogs(50);
            if (logs.isEmpty()) {
                sb.append("暂无历史日志记录。\n");
            } else {
                for (LogEntry entry : logs) {
                    sb.append("[").append(timeFormat.format(new Date(entry.getTimestamp()))).append("] ")
                            .append("[").append(entry.getTag()).append("] ")
                            .append(entry.getMessage()).append("\n");
                }
            }
        } catch (Exception e) {
            // A database failure is written into the report instead of stopping it, so the
            // remaining sections still appear.
            sb.append("读取日志异常: ").append(e.getMessage()).append("\n");
        }
        
        sb.append("=========================================================\n");
        return sb.toString();
    }
}
