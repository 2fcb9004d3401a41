/*
 * Runs a foreground service that scans for one configured Bluetooth LE device and turns its signal
 * strength into remote unlock and lock commands for the selected vehicle. Each scan result goes to
 * processRssi, which rejects outliers against a regression prediction and smooths the value before
 * checkStateTransitions uses it. A confirmed FAR/NEAR change goes through triggerCarAction, a
 * driving-state check and triggerCarActionWithRetry, and a successful lock continues into the
 * window and engine follow-up. Geofence, motion, duty-cycle, watchdog and timeout runnables share
 * flags such as isInsideGeofence, isStationary and smoothedRssi to decide when and how hard to
 * scan, and onStartCommand must find a stored target MAC before any of this starts.
 */
package com.cyvovik.bydautolock.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.geofence.GeofenceBroadcastReceiver;
import com.cyvovik.bydautolock.geofence.GeofenceManager;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.GpsInfo;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 无钥匙自动锁车与自动解锁的前台常驻服务。
 *
 * <p>该服务在前台运行，扫描目标设备的蓝牙 LE 信号，根据平滑后的 RSSI
 * 在 FAR 与 NEAR 之间切换，并在切换时触发解锁或上锁。上锁成功后依次执行关窗与熄火关空调。
 *
 * <h3>核心特性</h3>
 * <ul>
 * <li><b>蓝牙 LE 扫描</b>：按设置与地理围栏状态动态调整扫描模式。</li>
 * <li><b>双重滞回</b>：基于 RSSI 阈值 + 确认延时，防止靠近/离开判定抖动。</li>
 * <li><b>信号丢失宽限期</b>：NEAR 状态下 BLE 信号丢失超过 2 分钟后触发安全上锁。</li>
 * <li><b>后台保活</b>：每 15 分钟刷新 BYD 会话，静止时暂停扫描以节省电量。</li>
 * <li><b>常驻通知</b>：提供状态栏通知与快捷解锁/上锁/停用操作。</li>
 * <li><b>行程保护</b>：若车速 &gt; 10 km/h 则跳过靠近解锁。</li>
 * <li><b>状态监听</b>：通过静态监听器向界面广播状态快照。</li>
 * </ul>
 */
public class AutoLockForegroundService extends Service {

    private static final String TAG = "AutoLockService";
    private static final String CHANNEL_ID = "AutoLockServiceChannel";
    private static final int NOTIFICATION_ID = 8827;
    /**
     * Minimum gap between RSSI snapshot pushes from processRssi, so listeners are not flooded by
     * every advertisement. With results arriving every 100 ms, snapshots go out at 0, 300, 600 ms
     * and so on, because the 100 and 200 ms results fall inside the window.
     */
    private static final long STATE_BROADCAST_INTERVAL_MS = 250;

    // Notification throttle constants
    private static final long NOTIFICATION_THROTTLE_MS = 2000;

    // GPS poll and session constants
    private static final long WATCHDOG_INTERVAL_MS = 300_000;        // 5min
    /**
     * processRssi does not cancel this grace timer. Only a new scan result does, through
     * cancelSignalLossGracePeriod. If no result arrives for this long while NEAR,
     * signalLossGraceRunnable locks the car as a fallback.
     */
    private static final long SIGNAL_LOSS_GRACE_PERIOD_MS = 120_000; // 2min
    /**
     * Period of the full re-login done by sessionRefreshRunnable. The first run is delayed by one
     * interval from onStartCommand, not fired immediately.
     */
    private static final long SESSION_REFRESH_INTERVAL_MS = 15 * 60_000; // 15min

    /**
     * How long the smoothed RSSI must stay at or below the lock threshold before
     * requireWeakSignalBeforeUnlock is cleared and auto-unlock is armed again.
     */
    private static final long DEPARTURE_CONFIRM_MS = 5000;
    /**
     * How long the phone stays still before motion sleep pauses scanning. restoreGeofenceAfterDrive
     * also treats a saved vehicle fix older than this as stale and replaces it by the phone's last
     * known location.
     */
    private static final long STATIONARY_TIMEOUT_MS = 5 * 60_000;
    /**
     * A threshold crossing must persist across scan results for at least this long before
     * checkStateTransitions commits it. The check runs only when a new result arrives.
     */
    private static final long PROXIMITY_STATE_CONFIRM_MS = 3000;
    /**
     * Unlock is suppressed locally when the cached vehicle speed exceeds this value and was read
     * less than VEHICLE_SPEED_FRESH_MS ago. Older speed readings are ignored.
     */
    private static final double VEHICLE_MOVING_SPEED_KMH = 10.0;
    private static final long VEHICLE_SPEED_FRESH_MS = 90_000;

    /**
     * Holds the literal strings "FAR" or "NEAR" and starts as FAR, so the first sustained strong
     * signal after start produces an unlock transition.
     */
    private String currentProximityState = "FAR";
    /**
     * Candidate state and the time it was first seen. Both are cleared whenever a scan result
     * crosses no threshold, which restarts the confirmation timer.
     */
    private String pendingProximityState = null;
    private long pendingProximitySince = 0;
    /**
     * Timestamps used for the optional per-direction cooldowns. Besides proximity transitions,
     * notifyManualAction and the grace-period lock also update them. Zero means never, so the
     * first action always passes the cooldown check.
     */
    private long lastUnlockTriggerMs = 0;
    private long lastLockTriggerMs = 0;

    /**
     * Set after a successful unlock, a manual unlock, a state recheck that finds the car unlocked,
     * or a grace-period lock. While true, FAR can never turn into NEAR until a weak signal has
     * lasted DEPARTURE_CONFIRM_MS, so standing next to the car does not unlock it again.
     * weakSignalSince is 0 while no weak streak is running.
     */
    private boolean requireWeakSignalBeforeUnlock = false;
    private long weakSignalSince = 0;

    /**
     * Speed and wall-clock time from the last successful GPS poll. triggerCarAction reads them for
     * the local moving-vehicle check.
     */
    private double lastVehicleSpeedKmh = 0.0;
    private long lastVehicleSpeedTimeMs = 0;

    private long lastStateBroadcastMs = 0;

    /**
     * Distance in metres from the phone to the saved vehicle position, set by
     * checkGeofenceTransition. It is null when no position is saved, and it only decorates
     * scan-mode reason strings.
     */
    private Float lastCalculatedDistance = null;
    private long lastNotificationUpdateMs = 0;

    // GPS poller constants
    private final Handler gpsPollHandler = new Handler();
    /**
     * Adaptive GPS poll delay. In driving mode it is 30 s after a changed fix and 60 s after
     * repeated unchanged fixes. Otherwise it starts at 5 min and doubles on unchanged fixes up to
     * 1 h.
     */
    private long currentGpsPollIntervalMs = 300_000; // 5min default

    // Last fetched GPS timestamp
    private long lastFetchedGpsTimestamp = 0;

    /**
     * Like the other no-argument Handlers here, this one is bound to the looper of the thread that
     * constructs the service.
     */
    private final Handler watchdogHandler = new Handler();
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            // Scanning is wanted only when the phone is not asleep and either geofencing is off or
            // the phone is inside the fence. The forced restart happens only while no signal is
            // held, so a live connection is never torn down by the watchdog.
            boolean geofencingEnabled = storageManager.isGeofencingEnabled();
            boolean shouldAccel = !isStationary && (!geofencingEnabled || isInsideGeofence);
            if (shouldAccel && smoothedRssi == null) {
                Log.i(TAG, "看门狗：刷新 BLE 扫描以确保可靠性。");
                LogManager.log(TAG, "看门狗：刷新 BLE 扫描。");
                adjustScanModeDynamically(true);
            }
            // Reposts itself, so the watchdog runs every 5 minutes until onDestroy removes it.
            // onStartCommand removes any pending copy before posting, which keeps only one loop
            // alive.
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    // Session refresh handler
    private final Handler sessionRefreshHandler = new Handler();
    private final Runnable sessionRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself after each refresh, whether the login succeeds or fails.
            refreshSessionBackground();
            sessionRefreshHandler.postDelayed(this, SESSION_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Set by the first scan result after a quiet period. While true, geofence updates from GPS
     * polls are suppressed and GPS polling speeds up. unchangedGpsCount counts consecutive polls
     * with an unchanged timestamp in this mode.
     */
    private boolean isDrivingModeActive = false;
    private int unchangedGpsCount = 0;
    private final Handler drivingModeHandler = new Handler();
    private final Runnable drivingModeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 30 s after a signal loss in driving mode. processRssi removes it on any new
            // result, and the smoothedRssi check is a second guard.
            if (isDrivingModeActive && smoothedRssi == null) {
                Log.i(TAG, "行驶模式超时，恢复地理围栏。");
                isDrivingModeActive = false;
                restoreGeofenceAfterDrive();
            }
        }
    };

    private final Runnable gpsPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollVehicleGpsBackground();
        }
    };

    // Handles Bluetooth state changes, screen-on events and notification action buttons.
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        // Handles Bluetooth on/off, screen-on and the three notification actions. The action
        // strings are registered in onCreate.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // When Bluetooth turns off, smoothedRssi is cleared so the scan-mode logic treats
                // the device as disconnected. The snapshot is rebuilt with the constructor rather
                // than copyWith, because copyWith cannot set the RSSI fields back to null.
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.w(TAG, "蓝牙已关闭，暂停 BLE 扫描。");
                    stopScanning();
                    smoothedRssi = null;
                    updateState(old -> new ServiceStateSnapshot(old.isRunning, old.targetDeviceName, old.targetDeviceMac, null, null, old.proximityState, old.lastApiCallTime, "蓝牙未开启"));
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：蓝牙未开启");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Log.i(TAG, "蓝牙已开启，恢复地理围栏。");
                    // Re-running the geofence setup re-evaluates inside/outside and, from that,
                    // whether and how to scan again.
                    initializeGeofencing();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "屏幕已点亮，如正在扫描则刷新 BLE 扫描。");
                LogManager.log(TAG, "屏幕点亮：刷新 BLE 扫描。");
                boolean geofencingEnabled = storageManager.isGeofencingEnabled();
                boolean shouldAccel = !isStationary && (!geofencingEnabled || isInsideGeofence);
                // Screen-on uses the same condition as the watchdog and forces a scan restart only
                // while disconnected and scanning is allowed.
                if (shouldAccel && smoothedRssi == null) {
                    adjustScanModeDynamically(true);
                }
            } else if (ACTION_NOTIF_UNLOCK.equals(action)) {
                Log.i(TAG, "通知操作：触发解锁。");
                // Notification buttons pass isProximityTrigger false, so they bypass the
                // auto-unlock and auto-lock settings. They still go through VIN resolution, the
                // local speed gate on unlock and the driving-state check.
                triggerCarAction(true, false);
            } else if (ACTION_NOTIF_LOCK.equals(action)) {
                Log.i(TAG, "通知操作：触发上锁。");
                triggerCarAction(false, false);
            } else if (ACTION_NOTIF_DISABLE.equals(action)) {
                Log.i(TAG, "通知操作：触发停用。");
                // Stores the disabled flag before stopSelf, and stopSelf leads to onDestroy, which
                // removes the timers, sensors, listener and scan.
                storageManager.setServiceEnabled(false);
                stopSelf();
            }
        }
    };

    // Geofence / Location fallback
    private GeofenceManager geofenceManager;
    /**
     * Becomes true once a Play Services geofence registration succeeds. While true, enterGeofence
     * and exitGeofence do not start the LocationManager listener, because fence transitions then
     * arrive as ENTER/EXIT intents in onStartCommand.
     */
    private boolean usePlayServicesGeofencing = false;

    // Motion sensor fields
    private SensorManager sensorManager;
    /**
     * motionSensor is null when the device has no significant-motion sensor. In that case the
     * register and unregister helpers do nothing. isMotionSensorRegistered prevents requesting the
     * one-shot trigger twice.
     */
    private Sensor motionSensor;
    private boolean isMotionSensorRegistered = false;
    private boolean isStationary = false;
    private final Handler motionSleepHandler = new Handler();
    private final Runnable motionSleepRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by resetMotionSleepTimer 5 minutes after the last reset. It puts scanning to
            // sleep only if scanning is otherwise allowed, no signal is held and the phone is not
            // already asleep. The motion trigger is armed before the scan stops, so any movement
            // can wake it.
            boolean canSleep = !storageManager.isGeofencingEnabled() || isInsideGeofence;
            if (canSleep && smoothedRssi == null && !isStationary) {
                Log.i(TAG, "设备已静止 5 分钟，暂停 BLE 扫描。");
                LogManager.log(TAG, "设备静止 5 分钟，暂停 BLE 扫描以节省电量。");
                isStationary = true;
                registerSignificantMotionSensor();
                adjustScanModeDynamically(false);
            }
        }
    };

    private final TriggerEventListener motionTriggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // Significant-motion is a one-shot trigger sensor: after it fires the request is
            // consumed, which is why the registered flag is cleared here instead of cancelling.
            // Scanning resumes, and the sleep timer restarts only when scanning is allowed.
            Log.i(TAG, "检测到显著运动，恢复 BLE 扫描。");
            LogManager.log(TAG, "检测到显著运动，恢复 BLE 扫描。");
            isStationary = false;
            isMotionSensorRegistered = false;
            boolean geofencingEnabled = storageManager.isGeofencingEnabled();
            boolean shouldAccel = !geofencingEnabled || isInsideGeofence;
            if (shouldAccel) {
                adjustScanModeDynamically(true);
                resetMotionSleepTimer();
            }
        }
    };

    // Duty cycle scanning fields
    private final Handler dutyCycleHandler = new Handler();
    /**
     * isDutyCycleEnabled marks that the 10 s on / 10 s off loop is running. isDutyCycleScanning
     * tells which half of the loop is active.
     */
    private boolean isDutyCycleScanning = false;
    private boolean isDutyCycleEnabled = false;
    private final Runnable dutyCycleRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own by not reposting once the phone leaves the fence, a signal
            // is held or the phone sleeps. Later calls to adjustScanModeDynamically can then start
            // it fresh.
            if (!isInsideGeofence || smoothedRssi != null || isStationary) {
                isDutyCycleEnabled = false;
                return;
            }
            // Alternates halves every 10 s. For example, started scanning at t=0, it pauses at 10
            // s, scans again at 20 s and pauses at 30 s. Because stopScanning resets isScanning,
            // the non-forced startScanning in the other branch really restarts the scan.
            if (isDutyCycleScanning) {
                Log.d(TAG, "占空比：暂停 BLE 扫描 10 秒。");
                stopScanning();
                isDutyCycleScanning = false;
                String reasonStr = "围栏内：未连接" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
                updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, "暂停（占空比）", reasonStr));
                dutyCycleHandler.postDelayed(this, 10_000);
            } else {
                Log.d(TAG, "占空比：启动 BLE 扫描 10 秒。");
                startScanning(ScanSettings.SCAN_MODE_LOW_LATENCY, false);
                isDutyCycleScanning = true;
                String reasonStr = "围栏内：未连接" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
                updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, "扫描中（占空比）", reasonStr));
                dutyCycleHandler.postDelayed(this, 10_000);
            }
        }
    };

    // BLE timeout handler
    private final Handler bleTimeoutHandler = new Handler();

    private boolean isInsideGeofence = false;
    private boolean isLocationListening = false;
    private boolean isGeofenceAccelActive = false;

    private final Handler geofenceAccelHandler = new Handler();
    private final Runnable geofenceAccelRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted for 3 minutes by enterGeofence. When it fires, the continuous low-latency
            // phase ends, and re-evaluating the scan mode drops into the duty cycle if no signal
            // has been found.
            if (isGeofenceAccelActive) {
                Log.i(TAG, "地理围栏加速扫描结束，切换为占空比模式。");
                isGeofenceAccelActive = false;
                adjustScanModeDynamically(false);
            }
        }
    };

    private final Runnable bleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-armed by every scan result through resetBleTimeout, so it fires only after 10 s
            // without any advertisement from the target.
            Log.w(TAG, "BLE 扫描超时（10 秒未收到广播）。");
            onBleSignalLost();
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only fed while the LocationManager fallback is registered. Each fix is turned into a
            // distance check against the saved vehicle position.
            if (location != null) {
                checkGeofenceTransition(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The timeout is re-armed before processing, so the 10 s silence window is counted
            // from this result. The ScanFilter set in startScanning limits results to the target
            // MAC.
            resetBleTimeout();
            int rawRssi = result.getRssi();
            processRssi(rawRssi);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE 扫描失败，错误码：" + errorCode);
            LogManager.log(TAG, "BLE 扫描失败：" + errorCode);
            // Resetting these under the service lock matters: startScanning returns early when
            // isScanning is true with the same mode, so stale values would block the retry.
            synchronized (AutoLockForegroundService.this) {
                isScanning = false;
                currentScanMode = -1;
            }
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, "扫描失败（" + errorCode + "）"));

            // Retries with a forced restart 10 s after any scan failure, and shows the error code
            // in the snapshot meanwhile.
            watchdogHandler.postDelayed(() -> {
                Log.i(TAG, "扫描失败后正在重试 BLE 扫描...");
                adjustScanModeDynamically(true);
            }, 10_000);
        }
    };

    /**
     * -1 means no scan is running. Otherwise it holds the ScanSettings mode of the active scan,
     * which lets startScanning skip restarts in the same mode.
     */
    private int currentScanMode = -1;
    private boolean isScanning = false;

    private BluetoothAdapter bluetoothAdapter;
    private StorageManager storageManager;

    private String targetMac;
    private String targetName;

    /**
     * Holds at most 13 recent raw samples with their arrival times. It is guarded by its own
     * monitor, because computeRegressionPrediction copies it and onBleSignalLost clears it.
     */
    private final List<RssiPoint> rssiWindow = new ArrayList<>();
    private int consecutiveRejections = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static handle to the live service for other components. onDestroy clears it only if it still
     * points at this instance.
     */
    private volatile static AutoLockForegroundService runningInstance;

    private boolean isSignalLossGraceActive = false;
    private final Handler signalLossGraceHandler = new Handler();
    private final Runnable signalLossGraceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (AutoLockForegroundService.this) {
                // Locks only if the grace period is still active and the state is still NEAR. A
                // scan result in the meantime cancels both the flag and this runnable. Setting FAR
                // and arming the weak-signal gate means a returning signal must first prove a
                // departure before auto-unlock can fire. The lock time is stored so a later
                // proximity lock respects the cooldown, and isProximityTrigger true keeps the
                // auto-lock setting in force.
                if (isSignalLossGraceActive && "NEAR".equals(currentProximityState)) {
                    Log.w(TAG, "BLE 信号丢失宽限期已结束，触发兜底安全上锁。");
                    LogManager.log(TAG, "BLE 信号丢失宽限期已结束，触发兜底安全上锁。");
                    isSignalLossGraceActive = false;
                    currentProximityState = "FAR";
                    requireWeakSignalBeforeUnlock = true;
                    weakSignalSince = 0;
                    lastLockTriggerMs = System.currentTimeMillis();
                    updateState(old -> old.copyWith(null, null, null, null, null, "FAR", null, null));
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：信号丢失（安全上锁）");
                    triggerCarAction(false, true);
                }
            }
        }
    };

    /**
     * Null means no current signal from the target. The scan mode, watchdog, motion sleep and duty
     * cycle all branch on this. The first sample after null seeds it directly without smoothing.
     */
    private Double smoothedRssi = null;

    public static AutoLockForegroundService getRunningInstance() {
        return runningInstance;
    }

    /**
     * 与后台控制指令同步靠近状态（如手动控制时）。
     */
    public void notifyManualAction(boolean isUnlock) {
        // A manual unlock arms the weak-signal gate so the phone already near the car cannot
        // trigger a second auto-unlock. A manual lock only records the time for the lock cooldown.
        // currentProximityState itself is not changed.
        long now = System.currentTimeMillis();
        if (isUnlock) {
            lastUnlockTriggerMs = now;
            requireWeakSignalBeforeUnlock = true;
            weakSignalSince = 0;
        } else {
            lastLockTriggerMs = now;
        }
        Log.i(TAG, "手动" + (isUnlock ? "解锁" : "上锁") + "已记录，靠近状态已同步。");
        LogManager.log(TAG, "手动" + (isUnlock ? "解锁" : "上锁") + "已记录，靠近冷却已同步。");
    }

    /**
     * 服务状态更新监听器，用于 ViewModel 监听与解耦。
     */
    public interface StateListener {
        /**
         * Called on whatever thread invoked updateState, which includes scan, API and handler
         * callbacks.
         */
        void onStateUpdated(ServiceStateSnapshot state);
    }

    /**
     * CopyOnWriteArrayList lets updateState iterate while listeners are added or removed.
     * currentState is static, so the last snapshot outlives a destroyed service instance.
     */
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static ServiceStateSnapshot currentState = new ServiceStateSnapshot();

    /**
     * 当前服务状态的不可变快照。
     */
    public static class ServiceStateSnapshot {
        public final boolean isRunning;
        public final String targetDeviceName;
        public final String targetDeviceMac;
        public final Integer rawRssi;
        public final Double smoothedRssi;
        public final String proximityState;
        public final long lastApiCallTime;
        public final String lastApiCallResult;
        public final String currentScanMode;
        public final String scanModeReason;

        /**
         * Default snapshot used before the service ever starts: not running, FAR, and a stopped
         * scan mode.
         */
        public ServiceStateSnapshot() {
            this.isRunning = false;
            this.targetDeviceName = null;
            this.targetDeviceMac = null;
            this.rawRssi = null;
            this.smoothedRssi = null;
            this.proximityState = "FAR";
            this.lastApiCallTime = 0;
            this.lastApiCallResult = null;
            this.currentScanMode = "已停止";
            this.scanModeReason = "服务未启动";
        }

        /**
         * This constructor copies the scan mode and reason from the static currentState, not from
         * any snapshot passed in. Inside updateState lambdas both are the same object, so a
         * rebuilt snapshot keeps the scan fields while clearing RSSI.
         */
        public ServiceStateSnapshot(boolean isRunning, String targetDeviceName, String targetDeviceMac,
                                    Integer rawRssi, Double smoothedRssi, String proximityState,
                                    long lastApiCallTime, String lastApiCallResult) {
            this(isRunning, targetDeviceName, targetDeviceMac, rawRssi, smoothedRssi, proximityState, lastApiCallTime, lastApiCallResult,
                    currentState != null ? currentState.currentScanMode : "已停止",
                    currentState != null ? currentState.scanModeReason : "");
        }

        public ServiceStateSnapshot(boolean isRunning, String targetDeviceName, String targetDeviceMac,
                                    Integer rawRssi, Double smoothedRssi, String proximityState,
                                    long lastApiCallTime, String lastApiCallResult,
                                    String currentScanMode, String scanModeReason) {
            this.isRunning = isRunning;
            this.targetDeviceName = targetDeviceName;
            this.targetDeviceMac = targetDeviceMac;
            this.rawRssi = rawRssi;
            this.smoothedRssi = smoothedRssi;
            this.proximityState = proximityState;
            this.lastApiCallTime = lastApiCallTime;
            this.lastApiCallResult = lastApiCallResult;
            // Null scan mode or reason is replaced by defaults, so these two fields are never
            // null.
            this.currentScanMode = currentScanMode != null ? currentScanMode : "已停止";
            this.scanModeReason = scanModeReason != null ? scanModeReason : "";
        }

        public ServiceStateSnapshot copyWith(
                Boolean isRunning, String targetDeviceName, String targetDeviceMac,
                Integer rawRssi, Double smoothedRssi, String proximityState,
                Long lastApiCallTime, String lastApiCallResult) {
            // Delegates with null scan fields, which copyWith treats as keep the old value.
            return copyWith(isRunning, targetDeviceName, targetDeviceMac, rawRssi, smoothedRssi, proximityState, lastApiCallTime, lastApiCallResult, null, null);
        }

        /**
         * Every null argument keeps the old value, so copyWith can change fields but never clear
         * one to null. For example, copyWith(null, null, null, null, null, "FAR", null, null)
         * changes only proximityState. Clearing RSSI therefore uses the constructors instead.
         */
        public ServiceStateSnapshot copyWith(
                Boolean isRunning, String targetDeviceName, String targetDeviceMac,
                Integer rawRssi, Double smoothedRssi, String proximityState,
                Long lastApiCallTime, String lastApiCallResult, String currentScanMode, String scanModeReason) {
            return new ServiceStateSnapshot(
                    isRunning != null ? isRunning : this.isRunning,
                    targetDeviceName != null ? targetDeviceName : this.targetDeviceName,
                    targetDeviceMac != null ? targetDeviceMac : this.targetDeviceMac,
                    rawRssi != null ? rawRssi : this.rawRssi,
                    smoothedRssi != null ? smoothedRssi : this.smoothedRssi,
                    proximityState != null ? proximityState : this.proximityState,
                    lastApiCallTime != null ? lastApiCallTime : this.lastApiCallTime,
                    lastApiCallResult != null ? lastApiCallResult : this.lastApiCallResult,
                    currentScanMode != null ? currentScanMode : this.currentScanMode,
                    scanModeReason != null ? scanModeReason : this.scanModeReason
            );
        }
    }

    /**
     * A newly registered listener is immediately handed the current snapshot, so it does not have
     * to wait for the next change.
     */
    public static synchronized void registerListener(StateListener listener) {
        listeners.add(listener);
        listener.onStateUpdated(currentState);
    }

    public static synchronized void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static ServiceStateSnapshot getCurrentState() {
        return currentState;
    }

    /**
     * Synchronized on the class, so updaters apply one at a time against the latest snapshot. A
     * listener that throws is logged and the remaining listeners are still notified.
     */
    private static synchronized void updateState(StateUpdater updater) {
        currentState = updater.update(currentState);
        for (StateListener l : listeners) {
            try {
                l.onStateUpdated(currentState);
            } catch (Exception e) {
                Log.e(TAG, "通知状态监听器出错", e);
            }
        }
    }

    private interface StateUpdater {
        ServiceStateSnapshot update(ServiceStateSnapshot old);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else so other components can reach the instance as soon as it
        // exists.
        runningInstance = this;
        storageManager = new StorageManager(this);
        // bluetoothAdapter stays null when there is no Bluetooth manager. startScanning and
        // stopScanning check for that.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        geofenceManager = new GeofenceManager(this);

        // Register dynamic receivers for Bluetooth state, screen-on and notification action broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(ACTION_NOTIF_UNLOCK);
        intentFilter.addAction(ACTION_NOTIF_LOCK);
        intentFilter.addAction(ACTION_NOTIF_DISABLE);
        // Registered not-exported, so the notification intents only reach it because
        // buildNotification sets this app's package on them. Bluetooth state and screen-on are
        // system broadcasts.
        ContextCompat.registerReceiver(this, serviceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Initialize Sensor Manager
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        }

        // Session listener setup
        BydVehicleService service = BydServiceHolder.getInstance();
        if (service != null) {
            service.setGuestAccount(storageManager.isGuestAccount());
            // Session tokens reported by the vehicle service are stored, so later starts reuse
            // them. An expired session is only surfaced in the snapshot result text.
            service.setSessionListener(new BydVehicleService.SessionListener() {
                @Override
                public void onSessionUpdated(String userId, String signToken, String encryToken) {
                    // Background session tokens auto-refreshed silently; persist them to storage
                    storageManager.setUserId(userId);
                    storageManager.setSignToken(signToken);
                    storageManager.setEncryToken(encryToken);
                    Log.d(TAG, "后台服务中静默重新登录，会话已更新。");
                }

                @Override
                public void onSessionExpired() {
                    Log.e(TAG, "BYD 会话已过期，需要用户重新登录。");
                    updateState(old -> old.copyWith(null, null, null, null, null, null, null, "会话已过期，需要重新登录"));
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // startForeground runs first, before the early return for a missing MAC, so the service is
        // foreground on every path.
        startForeground(NOTIFICATION_ID, buildNotification("初始化中…", "等待信号…"));

        // Retrieve target device settings from StorageManager
        targetMac = storageManager.getDeviceMac();
        targetName = storageManager.getDeviceName();

        LogManager.log(TAG, "onStartCommand：目标设备：" + targetName + "（" + targetMac + "）");

        // Without a target MAC no scan filter can be built, so the service stops and asks not to
        // be restarted.
        if (targetMac == null || targetMac.isEmpty()) {
            LogManager.log(TAG, "onStartCommand：目标 MAC 为空，停止服务。");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Marks the service running and pushes the target device and the current proximity state
        // to listeners.
        updateState(old -> old.copyWith(true, targetName, targetMac, null, null, currentProximityState, null, null));
        updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "服务运行中（" + ("NEAR".equals(currentProximityState) ? "靠近" : "远离") + "）");

        if (geofenceManager == null) {
            geofenceManager = new GeofenceManager(this);
        }

        // Geofence ENTER/EXIT intents only flip the fence state and return early. They skip
        // re-initialisation and keep the existing poll, refresh and watchdog schedules. A null
        // intent means a system restart of the sticky service and goes through full setup.
        if (intent != null) {
            String action = intent.getAction();
            LogManager.log(TAG, "onStartCommand 收到 action：" + action);
            if (GeofenceBroadcastReceiver.ACTION_ENTER_GEOFENCE.equals(action)) {
                Log.i(TAG, "onStartCommand：收到 ENTER_GEOFENCE action。");
                enterGeofence();
                return START_STICKY;
            } else if (GeofenceBroadcastReceiver.ACTION_EXIT_GEOFENCE.equals(action)) {
                Log.i(TAG, "onStartCommand：收到 EXIT_GEOFENCE action。");
                exitGeofence();
                return START_STICKY;
            }
        } else {
            LogManager.log(TAG, "onStartCommand 以空 intent 启动（由系统重建）");
        }

        initializeGeofencing();

        // Each loop is removed before it is posted, so repeated start commands never stack
        // duplicate runnables. GPS polling starts immediately, and session refresh and watchdog
        // start after their first interval.
        gpsPollHandler.removeCallbacks(gpsPollRunnable);
        currentGpsPollIntervalMs = 300_000;
        gpsPollHandler.post(gpsPollRunnable);

        sessionRefreshHandler.removeCallbacks(sessionRefreshRunnable);
        sessionRefreshHandler.postDelayed(sessionRefreshRunnable, SESSION_REFRESH_INTERVAL_MS);

        watchdogHandler.removeCallbacks(watchdogRunnable);
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);

        return START_STICKY;
    }

    /**
     * Synchronized with stopScanning and the scan-mode logic. A running scan in the same mode is
     * left alone unless forceRestart is set. Any other running scan is stopped first, because only
     * one scan per callback is kept. If startScan throws, the flags stay at their stopped values.
     */
    private synchronized void startScanning(int androidScanMode, boolean forceRestart) {
        if (bluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter 为空。");
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "BluetoothLeScanner 不可用。");
            return;
        }

        if (isScanning) {
            if (!forceRestart && currentScanMode == androidScanMode) {
                return;
            }
            stopScanning();
        }

        // Filtering by address means scanCallback only sees the target device. A report delay of 0
        // delivers each result as it arrives instead of in batches.
        ScanFilter filter = new ScanFilter.Builder()
                .setDeviceAddress(targetMac)
                .build();
        List<ScanFilter> filters = Collections.singletonList(filter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(androidScanMode)
                .setReportDelay(0L)
                .build();

        try {
            scanner.startScan(filters, settings, scanCallback);
            isScanning = true;
            currentScanMode = androidScanMode;
            Log.d(TAG, "已启动 BLE 扫描，模式：" + getScanModeName(androidScanMode) + "，设备：" + targetName + "（" + targetMac + "）");
            LogManager.log(TAG, "已启动 BLE 扫描，模式：" + getScanModeName(androidScanMode));
        } catch (Exception e) {
            Log.e(TAG, "启动 BLE 扫描失败：" + e.getMessage(), e);
            LogManager.log(TAG, "BLE 扫描错误：" + e.getMessage());
        }
    }

    private synchronized void stopScanning() {
        // Does nothing when no scan is recorded as running, so it is safe to call repeatedly from
        // the timeout, geofence and duty-cycle paths.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && isScanning) {
            try {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                isScanning = false;
                currentScanMode = -1;
                Log.d(TAG, "已停止后台 BLE 扫描。");
                LogManager.log(TAG, "已停止 BLE 扫描。");
            } catch (Exception e) {
                Log.e(TAG, "停止扫描出错：" + e.getMessage(), e);
                LogManager.log(TAG, "BLE 停止扫描错误：" + e.getMessage());
            }
        }
    }

    private String getScanModeName(int mode) {
        switch (mode) {
            case ScanSettings.SCAN_MODE_LOW_POWER: return "低功耗";
            case ScanSettings.SCAN_MODE_BALANCED: return "均衡";
            case ScanSettings.SCAN_MODE_LOW_LATENCY: return "低延迟";
            default: return "未知（" + mode + "）";
        }
    }

    /**
     * One raw RSSI sample: t is the arrival time in epoch milliseconds and v is the dBm value.
     */
    private static class RssiPoint {
        long t;
        int v;
        RssiPoint(long t, int v) {
            this.t = t;
            this.v = v;
        }
    }

    /**
     * Fits a least-squares line through up to the last 12 samples and extrapolates it to the
     * current time. x is milliseconds since the oldest sample in the subset. It returns null with
     * fewer than 3 samples, so no outlier test runs until then. The result is clamped to -120..0
     * dBm.
     */
    private Integer computeRegressionPrediction() {
        List<RssiPoint> snapshotWindow;
        synchronized (rssiWindow) {
            if (rssiWindow.size() < 3) {
                return null;
            }
            int size = rssiWindow.size();
            int start = Math.max(0, size - 12);
            snapshotWindow = new ArrayList<>(rssiWindow.subList(start, size));
        }

        double startTime = snapshotWindow.get(0).t;
        long currentTime = System.currentTimeMillis();
        double targetTimeRelative = currentTime - startTime;

        int n = snapshotWindow.size();
        double sumX = 0.0;
        double sumY = 0.0;
        double sumXY = 0.0;
        double sumX2 = 0.0;

        for (RssiPoint p : snapshotWindow) {
            double x = p.t - startTime;
            double y = p.v;
            sumX += x;
            sumY += y;
            sumXY += (x * y);
            sumX2 += (x * x);
        }

        double denominator = (n * sumX2 - sumX * sumX);
        // The denominator is zero only when all x values are equal, for example when every sample
        // shares a timestamp. Then the newest value is the prediction.
        if (Math.abs(denominator) < 1e-9) {
            // Flat/identical timestamps. Return the last RSSI value.
            return snapshotWindow.get(snapshotWindow.size() - 1).v;
        }

        // Slope m is in dBm per millisecond and b is the intercept at the oldest sample. For
        // example, (0,-70), (1000,-72), (2000,-74) give m = -0.002 and b = -70, which predicts -76
        // at 3000 ms.
        double m = (n * sumXY - sumX * sumY) / denominator;
        double b = (sumY - m * sumX) / n;

        double predictedRssiDouble = m * targetTimeRelative + b;
        int predictedRssi = (int) Math.round(predictedRssiDouble);

        if (predictedRssi < -120) predictedRssi = -120;
        if (predictedRssi > 0) predictedRssi = 0;

        return predictedRssi;
    }

    /**
     * Called for every scan result. It only acts if a grace period is running, and restores the
     * NEAR notification text when the state is still NEAR.
     */
    private synchronized void cancelSignalLossGracePeriod() {
        if (isSignalLossGraceActive) {
            Log.i(TAG, "BLE 信号已恢复，取消信号丢失宽限期。");
            LogManager.log(TAG, "BLE 信号已恢复，宽限期已取消。");
            isSignalLossGraceActive = false;
            signalLossGraceHandler.removeCallbacks(signalLossGraceRunnable);
            if ("NEAR".equals(currentProximityState)) {
                updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：靠近（激活）");
            }
        }
    }

    private void processRssi(int rawRssi) {
        // The first result after a quiet period enters driving mode. The geofence and location
        // listener are dropped, so the fence cannot stop scanning while the car is near, and an
        // immediate GPS poll is forced with a 60 s base interval. Later results only cancel the
        // pending driving-mode timeout.
        if (!isDrivingModeActive) {
            Log.i(TAG, "捕获到 BLE 信号，暂停地理围栏并进入行驶模式。");
            LogManager.log(TAG, "捕获到 BLE 信号（RSSI：" + rawRssi + "），进入行驶模式。");
            isDrivingModeActive = true;
            unchangedGpsCount = 0;
            drivingModeHandler.removeCallbacks(drivingModeTimeoutRunnable);

            if (geofenceManager != null) {
                geofenceManager.removeGeofence();
            }
            stopListeningLocation();

            currentGpsPollIntervalMs = 60000;
            scheduleNextGpsPoll(0);
        } else {
            drivingModeHandler.removeCallbacks(drivingModeTimeoutRunnable);
        }

        // Any result wakes a sleeping phone and cancels the motion-sleep countdown.
        // onBleSignalLost restarts that countdown later.
        if (isStationary) {
            isStationary = false;
            unregisterSignificantMotionSensor();
            LogManager.log(TAG, "设备活跃，已退出静止休眠模式。");
        }
        motionSleepHandler.removeCallbacks(motionSleepRunnable);

        cancelSignalLossGracePeriod();
        long now = System.currentTimeMillis();
        float alpha = storageManager.getRssiAlpha();
        double effectiveAlpha = alpha;

        // The new sample is added before the prediction, so the fitted line already includes it
        // and only large jumps stand out. The window is trimmed to 13 points.
        synchronized (rssiWindow) {
            rssiWindow.add(new RssiPoint(now, rawRssi));
            while (rssiWindow.size() > 13) {
                rssiWindow.remove(0);
            }

            Integer predicted = computeRegressionPrediction();
            if (predicted != null) {
                // A gap above 8 dBm counts as an outlier. For example, samples -70, -70, -70 at 0,
                // 1, 2 s and -40 at 3 s predict -49, a gap of 9, so the -40 is rejected. A
                // rejected value still moves the average, with an alpha of 0.024 per consecutive
                // rejection, at least 0.02 and at most the user alpha. The third consecutive
                // rejection clears the window and uses the full alpha, so a real level change is
                // eventually accepted.
                int jumpGap = Math.abs(rawRssi - predicted);
                if (jumpGap > 8) {
                    consecutiveRejections++;
                    Log.d(TAG, "RSSI 离群值已剔除：实际=" + rawRssi + " 预测=" + predicted + " 连续次数=" + consecutiveRejections);
                    LogManager.log(TAG, "RSSI 离群值已剔除：原始=" + rawRssi + " 预测=" + predicted + " 连续次数=" + consecutiveRejections);

                    if (consecutiveRejections >= 3) {
                        Log.w(TAG, "连续 3 次剔除，重置窗口并强制使用原始值。");
                        consecutiveRejections = 0;
                        rssiWindow.clear();
                        effectiveAlpha = alpha;
                    } else {
                        double dampenedAlpha = consecutiveRejections * 0.024;
                        if (dampenedAlpha < 0.02) dampenedAlpha = 0.02;
                        if (dampenedAlpha > alpha) dampenedAlpha = alpha;
                        effectiveAlpha = dampenedAlpha;
                    }
                } else {
                    consecutiveRejections = 0;
                }
            } else {
                consecutiveRejections = 0;
            }
        }

        // Exponential moving average. With alpha 0.3, smoothed -70 and raw -60, the new value is
        // 0.3*-60 + 0.7*-70 = -67.
        if (smoothedRssi == null) {
            smoothedRssi = (double) rawRssi;
        } else {
            smoothedRssi = (effectiveAlpha * rawRssi) + ((1.0 - effectiveAlpha) * smoothedRssi);
        }

        Log.d(TAG, "RSSI 原始值：" + rawRssi + " | 滤波后：" + String.format(Locale.getDefault(), "%.1f", smoothedRssi));

        // Accumulate stats inline; a summary is written to LogManager periodically
        long nowMs = System.currentTimeMillis();
        // Collects raw min/max/sum and the smoothed sum for a summary log line, written at most
        // once per 10 s and also before any state transition or signal loss.
        if (lastRssiLogTime == 0L) lastRssiLogTime = nowMs;
        rssiSum += rawRssi;
        rssiCount++;
        if (rawRssi < rssiMin) rssiMin = rawRssi;
        if (rawRssi > rssiMax) rssiMax = rawRssi;
        filteredRssiSum += smoothedRssi;

        // Flush summary every 10 s
        if (nowMs - lastRssiLogTime >= 10_000L) {
            flushRssiSummaryLog();
        }

        // Snapshot updates are throttled, but the transition check below runs for every sample.
        if (now - lastStateBroadcastMs >= STATE_BROADCAST_INTERVAL_MS) {
            lastStateBroadcastMs = now;
            double currentSmoothedDouble = smoothedRssi.doubleValue();
            updateState(old -> old.copyWith(
                    null,
                    null,
                    null,
                    rawRssi,
                    currentSmoothedDouble,
                    null,
                    null,
                    null
            ));
        }

        // Runs after smoothing so the thresholds compare against the filtered value.
        checkStateTransitions(smoothedRssi);

        // Refresh the scan mode while scanning is allowed
        boolean geofencingEnabled = storageManager.isGeofencingEnabled();
        // With the signal held, this settles on low latency. Without forceRestart, startScanning
        // returns at once when that mode is already running.
        if ((geofencingEnabled && isInsideGeofence) || !geofencingEnabled) {
            adjustScanModeDynamically(false);
        }
    }

    private long  lastRssiLogTime       = 0L;
    private int   rssiSum               = 0;
    private int   rssiCount             = 0;
    private int   rssiMin               = Integer.MAX_VALUE;
    private int   rssiMax               = Integer.MIN_VALUE;
    private double filteredRssiSum      = 0.0;

    /**
     * Does nothing when no samples were collected. After logging it resets all counters and starts
     * a new period at the current time.
     */
    private void flushRssiSummaryLog() {
        if (rssiCount == 0) return;
        long   elapsed      = System.currentTimeMillis() - lastRssiLogTime;
        double rawAvg       = (double) rssiSum / rssiCount;
        double filteredAvg  = filteredRssiSum / rssiCount;
        String msg = String.format(Locale.getDefault(),
                "RSSI 原始值：%d~%d（平均：%.1f） | 滤波后平均：%.1f [%.1fs, %d 包]",
                rssiMin, rssiMax, rawAvg, filteredAvg, elapsed / 1000.0, rssiCount);
        LogManager.log(TAG, msg);
        rssiSum = 0; rssiCount = 0;
        rssiMin = Integer.MAX_VALUE; rssiMax = Integer.MIN_VALUE;
        filteredRssiSum = 0.0; lastRssiLogTime = System.currentTimeMillis();
    }

    private void checkStateTransitions(double smoothedRssi) {
        // Thresholds are re-read on every sample, so changed settings apply without a restart. The
        // unlock threshold is raised to keep at least 5 dBm of hysteresis: unlock -65 with lock
        // -62 becomes unlock -57.
        double unlockThreshold = storageManager.getUnlockRssi();
        double lockThreshold   = storageManager.getLockRssi();

        // Enforce minimum 5 dBm separation between unlock and lock thresholds
        if (unlockThreshold - lockThreshold < 5) unlockThreshold = lockThreshold + 5;

        long now = System.currentTimeMillis();

        // Weak-signal confirmation gate for auto-unlock re-arming
        if (requireWeakSignalBeforeUnlock) {
            // The weak-signal streak is measured on smoothed values at or below the lock
            // threshold. Any stronger sample restarts it. For example, weak samples from t=0 to
            // t=5 s re-arm auto-unlock on the first weak sample at or after 5 s.
            if (smoothedRssi <= lockThreshold) {
                if (weakSignalSince == 0) {
                    weakSignalSince = now;
                } else if (now - weakSignalSince >= DEPARTURE_CONFIRM_MS) {
                    requireWeakSignalBeforeUnlock = false;
                    weakSignalSince = 0;
                    Log.i(TAG, "弱信号确认已离开，自动解锁重新就绪。");
                    LogManager.log(TAG, "靠近解锁重新就绪：弱信号已持续 5 秒。");
                    if ("FAR".equals(currentProximityState)) {
                        updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：已确认离开（自动解锁就绪）");
                    }
                }
            } else {
                weakSignalSince = 0;
            }
        }

        // --- Determine target state based on threshold crossing ---
        String targetState = null;
        // FAR moves toward NEAR only at or above the unlock threshold and only when the gate is
        // open. NEAR moves toward FAR at or below the lock threshold. Values between the
        // thresholds produce no target.
        if ("FAR".equals(currentProximityState)) {
            if (!requireWeakSignalBeforeUnlock && smoothedRssi >= unlockThreshold) {
                targetState = "NEAR";
            }
        } else {
            if (smoothedRssi <= lockThreshold) {
                targetState = "FAR";
            }
        }

        // --- Confirmation timeout state machine ---
        if (targetState == null) {
            // No threshold crossed — cancel any pending transition
            pendingProximityState = null;
            // Any sample without a crossing cancels the pending change, so the crossing has to
            // hold continuously.
            pendingProximitySince = 0;
            return;
        }

        if (!targetState.equals(pendingProximityState)) {
            // New pending state — start timer
            pendingProximityState = targetState;
            // First sample of a new crossing starts the confirmation timer, and nothing happens
            // yet.
            pendingProximitySince = now;
            return;
        }

        // Same pending state — check if confirmation timeout has elapsed
        if (now - pendingProximitySince < PROXIMITY_STATE_CONFIRM_MS) {
            // For example, with unlock at -60, smoothed values -58 at t=0, -59 at 1.5 s and -57 at
            // 3.1 s commit NEAR at 3.1 s. A -62 at 2 s would have reset it.
            return;
        }

        // Confirmation timeout elapsed — commit the state change
        String newState = targetState;
        // The pending state is cleared and the new state is stored before the cooldown check. A
        // transition skipped by the cooldown still changes the state, and only the vehicle command
        // is left out.
        pendingProximityState = null;
        pendingProximitySince = 0;
        boolean isUnlock = "NEAR".equals(newState);

        // Flush RSSI averages to LogManager BEFORE the state transition line so
        // that they appear in the correct order (in the past) in the log view.
        flushRssiSummaryLog();
        currentProximityState = newState;
        LogManager.log(TAG,
                "靠近状态切换：" + (isUnlock ? "FAR -> NEAR" : "NEAR -> FAR") +
                "（RSSI：" + String.format(Locale.getDefault(), "%.1f", smoothedRssi) + "）");

        updateState(old -> old.copyWith(
                null,
                null,
                null,
                null,
                null,
                newState,
                null,
                null
        ));

        updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                isUnlock ? "状态：靠近（触发解锁）" : "状态：远离（触发上锁）");

        // The cooldown applies per direction and only if enabled. For example, a 60 s lock
        // cooldown with the last lock 20 s ago skips the command. The last-action time is updated
        // only when the command actually goes out.
        long cooldownMs = 0;
        if (isUnlock) {
            if (storageManager.isUnlockCooldownEnabled()) {
                cooldownMs = storageManager.getUnlockCooldownSeconds() * 1000L;
            }
        } else {
            if (storageManager.isLockCooldownEnabled()) {
                cooldownMs = storageManager.getLockCooldownSeconds() * 1000L;
            }
        }

        long lastActionMs = isUnlock ? lastUnlockTriggerMs : lastLockTriggerMs;
        if (cooldownMs > 0 && (now - lastActionMs) < cooldownMs) {
            Log.i(TAG, "靠近动作已跳过：冷却中（" + (isUnlock ? "解锁" : "上锁") + "）");
            LogManager.log(TAG, "靠近动作已跳过：冷却中。");
            return;
        }

        if (isUnlock) {
            lastUnlockTriggerMs = now;
        } else {
            lastLockTriggerMs = now;
        }

        triggerCarAction(isUnlock, true);
    }

    private void triggerCarAction(final boolean unlock, final boolean isProximityTrigger) {
        // Only proximity-driven calls honour the approach and departure settings. Notification
        // buttons skip this check.
        if (isProximityTrigger) {
            if (unlock && !storageManager.isAutoUnlockOnApproach()) {
                LogManager.log(TAG, "跳过靠近自动解锁：设置中已禁用。");
                return;
            }
            if (!unlock && !storageManager.isAutoLockOnDeparture()) {
                LogManager.log(TAG, "跳过离开自动上锁：设置中已禁用。");
                return;
            }
        }

        // Without a selected VIN, the first entry of the comma-separated saved list is used. The
        // same fallback appears in triggerCarActionWithRetry and pollVehicleGpsBackground.
        String tempVin = storageManager.getSelectedVin();
        if (tempVin == null || tempVin.isEmpty()) {
            String savedVins = storageManager.getVins();
            if (savedVins != null && !savedVins.isEmpty()) {
                String[] parts = savedVins.split(",");
                tempVin = parts[0];
            }
        }
        final String finalVin = tempVin;
        BydVehicleService service = BydServiceHolder.getInstance();

        if (finalVin != null && !finalVin.isEmpty()) {
            // Local unlock guard using the last GPS poll. For example, 35 km/h read 30 s ago
            // suppresses the unlock, while the same speed read 2 minutes ago is too old and does
            // not. Locks are not affected.
            long driveFreshnessMs = System.currentTimeMillis() - lastVehicleSpeedTimeMs;
            if (unlock && driveFreshnessMs < VEHICLE_SPEED_FRESH_MS && lastVehicleSpeedKmh > VEHICLE_MOVING_SPEED_KMH) {
                LogManager.log(TAG, "本地抑制靠近解锁：车辆正以 " + lastVehicleSpeedKmh + " km/h 行驶。");
                updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：车辆行驶中，已跳过解锁");
                return;
            }

            if (finalVin != null && !finalVin.isEmpty() && service != null) {
                LogManager.log(TAG, "执行" + (unlock ? "解锁" : "上锁") + "前检查车辆行驶状态...");
                // Before any command, the live driving state is fetched. Driving cancels both
                // unlock and lock. An unlock also needs a known driving state and is skipped when
                // the doors are already unlocked.
                service.fetchDrivingState(finalVin, new BydApiCallback<VehicleStatus>() {
                    @Override
                    public void onSuccess(VehicleStatus status) {
                        if (status.isDrivingState()) {
                            LogManager.log(TAG, "靠近动作已取消：车辆正在行驶或处于可行驶状态（Power=" + status.getPowerGear() + ", EPB=" + status.getEpb() + ", Speed=" + status.getSpeed() + "）");
                            updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：操作已取消（行驶模式）");
                            return;
                        }
                        if (unlock && !status.hasValidDrivingState()) {
                            LogManager.log(TAG, "靠近解锁已取消：行驶状态未知（Power=" + status.getPowerGear() + ", Speed=" + status.getSpeed() + "）。");
                            updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：无法确认车辆状态，已跳过解锁");
                            return;
                        }
                        if (unlock) {
                            // Skip auto-unlock when the doors are already unlocked.
                            if (status.isConfirmedUnlocked()) {
                                // This early return does not arm the weak-signal gate.
                                LogManager.log(TAG, "跳过自动解锁：车门已解锁。");
                                updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：车门已解锁，跳过解锁");
                                return;
                            }
                        } else {
                            // Already locked: skip the redundant lock command but still run the
                            // departure follow-up (2/3 windows, 3/3 engine and AC off).
                            if (status.isLocked()) {
                                // The car is already locked, so the lock call is skipped but
                                // treated like a success for the follow-up. The lock is cached,
                                // the location is recorded, and windows and engine are handled
                                // only when a PIN is stored.
                                LogManager.log(TAG, "车门已处于锁止状态，跳过重复上锁，继续执行离车联动关窗与熄火空调...");
                                updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：车门已锁，正在关窗熄火…");
                                storageManager.setCachedLocked(2);
                                recordLocationOnLock(finalVin);

                                String pin = storageManager.getPin();
                                if (pin != null && !pin.isEmpty()) {
                                    executeDepartureFollowup(finalVin, pin);
                                }
                                return;
                            }
                        }
                        // Enters the retry chain at attempt 1 with re-login allowed.
                        triggerCarActionWithRetry(unlock, 1, true);
                    }
                    @Override
                    public void onError(String message, Exception exception) {
                        // A failed status check blocks an unlock but lets a lock go ahead.
                        if (unlock) {
                            Log.e(TAG, "检查行驶状态失败（" + message + "），跳过自动解锁。");
                            LogManager.log(TAG, "检查行驶状态失败（" + message + "），跳过自动解锁。");
                            updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：车辆状态查询失败，已跳过解锁");
                        } else {
                            LogManager.log(TAG, "检查行驶状态失败（" + message + "），继续执行上锁...");
                            triggerCarActionWithRetry(unlock, 1, true);
                        }
                    }
                });
            } else {
                triggerCarActionWithRetry(unlock, 1, true);
            }
        } else {
            LogManager.log(TAG, "靠近动作已跳过：未配置 VIN。");
            updateNotification("车辆：未配置", "状态：未配置车辆 VIN");
        }
    }

    /**
     * Only messages starting with the network-error prefix or "HTTP " count as retryable. An API
     * that returns false yields a message that matches neither, so it fails at once without
     * retries.
     */
    private boolean isRetryableFailure(Exception e) {
        String msg = e != null ? e.getMessage() : null;
        if (msg == null) return false;
        return msg.startsWith("网络错误") || msg.startsWith("HTTP ");
    }

    /**
     * Before each resend the vehicle state is checked again. If the earlier attempt already took
     * effect, no duplicate command is sent and the result is reported as done. If the check fails,
     * the retry goes ahead anyway.
     */
    private void retryAfterStateRecheck(final boolean unlock, final int attempt,
                                        final boolean allowReLogin, final String vin,
                                        final BydVehicleService service) {
        LogManager.log(TAG, "API 重试 " + attempt + "/3：重发前复查车辆状态...");
        service.fetchDrivingState(vin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus status) {
                if (isDesiredStateReached(status, unlock)) {
                    String doneResult = (unlock ? "解锁" : "上锁") + " 已生效（重发前复查）";
                    Log.i(TAG, doneResult);
                    LogManager.log(TAG, "API 状态复查：" + doneResult);
                    updateState(old -> old.copyWith(null, null, null, null, null, null,
                            System.currentTimeMillis(), doneResult));
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：" + doneResult);
                    // The unlock took effect, so the weak-signal gate is armed just as after a
                    // direct unlock success.
                    if (unlock) {
                        requireWeakSignalBeforeUnlock = true;
                        weakSignalSince = 0;
                    }
                } else {
                    postRetryAfterDelay(unlock, attempt, allowReLogin);
                }
            }

            @Override
            public void onError(String message, Exception exception) {
                postRetryAfterDelay(unlock, attempt, allowReLogin);
            }
        });
    }

    private boolean isDesiredStateReached(VehicleStatus status, boolean unlock) {
        return unlock ? status.isConfirmedUnlocked() : status.isLocked();
    }

    /**
     * Waits 3 s on a separate thread, then runs the given attempt. The wait cannot block the
     * handler thread.
     */
    private void postRetryAfterDelay(final boolean unlock, final int attempt, final boolean allowReLogin) {
        Log.i(TAG, "3 秒后安排第 " + attempt + "/3 次重试...");
        LogManager.log(TAG, "API 第 " + attempt + " 次重试已安排在 3 秒后");
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            triggerCarActionWithRetry(unlock, attempt, allowReLogin);
        }).start();
    }

    /**
     * VIN and PIN are resolved again on every attempt. Attempts run 1 to 3. After the third
     * retryable failure, with allowReLogin true, the service logs in again and restarts at attempt
     * 1 with re-login disabled. So at most 6 commands are sent before finalizeError.
     */
    private void triggerCarActionWithRetry(final boolean unlock, final int attempt, final boolean allowReLogin) {
        String tempVin = storageManager.getSelectedVin();
        if (tempVin == null || tempVin.isEmpty()) {
            String savedVins = storageManager.getVins();
            if (savedVins != null && !savedVins.isEmpty()) {
                String[] parts = savedVins.split(",");
                tempVin = parts[0];
            }
        }
        final String finalVin = tempVin;
        String pin = storageManager.getPin();
        if (finalVin == null || finalVin.isEmpty() || pin == null || pin.isEmpty()) {
            Log.e(TAG, "无法触发 API：VIN 或 PIN 为空。");
            LogManager.log(TAG, "API 错误：VIN 或 PIN 为空。");
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, "错误：缺少 VIN 或 PIN"));
            return;
        }

        BydVehicleService service = BydServiceHolder.getInstance();
        if (service == null) {
            Log.e(TAG, "无法触发 API：BydVehicleService 为空。");
            LogManager.log(TAG, "API 错误：BydVehicleService 为空。");
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, "错误：服务未初始化"));
            return;
        }

        String actionName = unlock ? "解锁" : "上锁";
        Log.i(TAG, "靠近触发动作：" + actionName + "车辆（尝试：" + attempt + "，VIN：" + finalVin + "）");
        LogManager.log(TAG, "API 触发：" + actionName + "（第 " + attempt + "/3 次尝试）");

        // The attempt start time is stored as lastApiCallTime, so listeners can see when the
        // current attempt began.
        final long actionCallTime = System.currentTimeMillis();
        updateState(old -> old.copyWith(null, null, null, null, null, null, actionCallTime, String.format(Locale.getDefault(), "正在执行%s（第 %d/3 次尝试）…", actionName, attempt)));
        updateNotification("车辆：" + (targetName != null ? targetName : "未知"), String.format(Locale.getDefault(), "状态：%s（第 %d/3 次尝试）…", actionName, attempt));

        BydApiCallback<Boolean> callback = new BydApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (data) {
                    String successResult = actionName + " 成功";
                    Log.i(TAG, "车辆" + actionName + "执行结果：" + successResult);
                    LogManager.log(TAG, "API 成功：" + actionName);
                    updateState(old -> old.copyWith(null, null, null, null, null, null, System.currentTimeMillis(), successResult));
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：" + successResult);

                    // One short pulse means unlock and two pulses mean lock.
                    vibrate(unlock ? 1 : 2);

                    // Every successful unlock, manual or proximity, arms the weak-signal gate, so
                    // auto-unlock waits for a confirmed departure first.
                    if (unlock) {
                        requireWeakSignalBeforeUnlock = true;
                        weakSignalSince = 0;
                        updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：解锁成功（等待离开确认）");
                    }

                    // Climate start after unlock depends only on the setting. Its result is only
                    // logged.
                    if (unlock && storageManager.isAutoAcOnUnlock()) {
                        triggerAcOn(finalVin, pin);
                    }

                    if (!unlock) {
                        executeDepartureChain(finalVin, pin);
                    }
                } else {
                    handleFailure(new Exception("API 返回 false（等待中或未知失败）"));
                }
            }

            @Override
            public void onError(String message, Exception exception) {
                handleFailure(new Exception(message != null ? message : "未知错误", exception));
            }

            // Retryable failures below attempt 3 go through a state recheck. A retryable failure
            // at attempt 3 leads to a silent re-login if still allowed. Anything else, including a
            // failure after the re-login round, ends in finalizeError.
            private void handleFailure(final Exception e) {
                Log.w(TAG, actionName + "第 " + attempt + " 次尝试失败：" + e.getMessage());
                LogManager.log(TAG, "API 第 " + attempt + " 次尝试失败：" + e.getMessage());
                boolean retryable = isRetryableFailure(e);
                if (retryable && attempt < 3) {
                    retryAfterStateRecheck(unlock, attempt + 1, allowReLogin, finalVin, service);
                } else if (retryable && allowReLogin) {
                    Log.w(TAG, "3 次尝试均失败，执行静默重新登录以续期会话 Token...");
                    LogManager.log(TAG, "API 3 次尝试均失败，开始静默重新登录...");
                    updateState(old -> old.copyWith(null, null, null, null, null, null, System.currentTimeMillis(), "正在续期会话…"));
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：正在续期会话…");

                    String username = storageManager.getUsername();
                    String password = storageManager.getPassword();
                    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                        Log.e(TAG, "跳过静默重新登录：缺少登录凭据。");
                        LogManager.log(TAG, "API 重新登录已跳过：缺少登录凭据。");
                        finalizeError("缺少登录凭据");
                        return;
                    }

                    // A re-login uses the stored username and password. On success it restarts the
                    // chain at attempt 1 with allowReLogin false, which rules out a second
                    // re-login loop.
                    service.login(username, password, new BydApiCallback<String>() {
                        @Override
                        public void onSuccess(String userId) {
                            Log.i(TAG, "静默重新登录成功！最后重试一次该操作。");
                            LogManager.log(TAG, "API 静默重新登录成功，正在重试指令。");
                            retryAfterStateRecheck(unlock, 1, false, finalVin, service);
                        }

                        @Override
                        public void onError(String message, Exception exception) {
                            Log.e(TAG, "静默重新登录失败：" + message, exception);
                            LogManager.log(TAG, "API 静默重新登录失败：" + message);
                            finalizeError("重新登录失败：" + message);
                        }
                    });
                } else {
                    finalizeError(e.getMessage());
                }
            }

            // Writes the final error into both the snapshot and the notification. No further
            // retries are scheduled from here.
            private void finalizeError(String msg) {
                String errorResult = actionName + " 错误：" + msg;
                Log.e(TAG, "最终执行失败：" + errorResult);
                LogManager.log(TAG, "API 最终错误：" + errorResult);
                updateState(old -> old.copyWith(null, null, null, null, null, null, System.currentTimeMillis(), errorResult));
                updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：" + errorResult);
            }
        };

        if (unlock) {
            service.unlock(finalVin, pin, callback);
        } else {
            service.lock(finalVin, pin, callback);
        }
    }

    /**
     * A stored wind level of 0 or less is passed as null instead of a number. Temperature,
     * duration and cycle mode come straight from settings.
     */
    private void triggerAcOn(String vin, String pin) {
        double targetTempCelsius = storageManager.getAcTargetTemp();

        int windLevelSetting = storageManager.getAcWindLevel();
        Integer windLevel = windLevelSetting > 0 ? windLevelSetting : null;

        int cycleModeSetting = storageManager.getAcCycleMode();

        Log.i(TAG, "靠近自动空调：启动空调，温度 " + targetTempCelsius + "°C，风量：" + windLevelSetting + "，循环模式：" + cycleModeSetting);
        BydVehicleService svc = BydServiceHolder.getInstance();
        if (svc != null) {
            svc.startClimate(vin, targetTempCelsius, storageManager.getAcDuration(), cycleModeSetting, windLevel, pin, new BydApiCallback<Boolean>() {
                @Override public void onSuccess(Boolean d) { Log.i(TAG, "靠近自动空调结果：成功"); }
                @Override public void onError(String m, Exception e) { Log.e(TAG, "靠近自动空调失败：" + m, e); }
            });
        }
    }

    private void triggerAcOff(String vin, String pin) {
        Log.i(TAG, "靠近自动空调：关闭空调");
        BydVehicleService svc = BydServiceHolder.getInstance();
        if (svc != null) {
            svc.stopClimate(vin, pin, new BydApiCallback<Boolean>() {
                @Override public void onSuccess(Boolean d) { Log.i(TAG, "靠近自动空调关闭结果：成功"); }
                @Override public void onError(String m, Exception e) { Log.e(TAG, "靠近自动空调关闭失败：" + m, e); }
            });
        }
    }

    /**
     * Runs after a confirmed lock. It caches the locked state, records the parking position for
     * the geofence, then starts the delayed window and engine steps.
     */
    private void executeDepartureChain(String vin, String pin) {
        storageManager.setCachedLocked(2);
        recordLocationOnLock(vin);
        LogManager.log(TAG, "离车联动 (1/3)：车门上锁成功，1.2 秒后执行关窗...");
        updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                "状态：离车联动 (1/3) 上锁成功，正在关窗…");
        executeDepartureFollowup(vin, pin);
    }

    /**
     * Each follow-up step waits 1.2 s on the main handler. The engine step runs whether closing
     * the windows succeeds or fails, so one failed step does not stop the chain. If no vehicle
     * service is available when the delay ends, the chain stops quietly.
     */
    private void executeDepartureFollowup(String vin, String pin) {
        mainHandler.postDelayed(() -> {
            BydVehicleService svc = BydServiceHolder.getInstance();
            if (svc == null) return;
            LogManager.log(TAG, "离车联动 (2/3)：正在执行车窗闭合 (CLOSEWINDOW)...");
            updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                    "状态：离车联动 (2/3) 正在关窗…");
            svc.closeWindows(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if (!data) {
                        onError("API 返回 false", null);
                        return;
                    }
                    LogManager.log(TAG, "离车联动 (2/3)：车窗闭合成功，1.2 秒后执行熄火关空调...");
                    // The closed window state is cached only on success.
                    storageManager.setCachedWindow(1);
                    proceedToFlameout(vin, pin, true);
                }
                @Override
                public void onError(String m, Exception e) {
                    LogManager.log(TAG, "离车联动 (2/3)：关窗响应 (" + m + ")，继续执行熄火关空调...");
                    proceedToFlameout(vin, pin, false);
                }
            });
        }, 1200);
    }

    /**
     * Final step. Either outcome writes a completion text into the snapshot, telling whether the
     * windows closed, and an error text also carries the API message.
     */
    private void proceedToFlameout(String vin, String pin, boolean windowsClosed) {
        mainHandler.postDelayed(() -> {
            BydVehicleService svc = BydServiceHolder.getInstance();
            if (svc == null) return;
            String windows = windowsClosed ? "已关窗" : "关窗失败";
            LogManager.log(TAG, "离车联动 (3/3)：正在执行熄火关空调 (CLOSEAIR)...");
            updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                    "状态：离车联动 (3/3) 正在熄火关空调…");
            svc.turnOffEngine(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if (!data) {
                        onError("API 返回 false", null);
                        return;
                    }
                    LogManager.log(TAG, "离车联动 (3/3)：熄火关空调执行成功！" + (windowsClosed ? "整车已全部安全布防。" : "车窗未能关闭。"));
                    String done = "已上锁 · " + windows + " · 已熄火";
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                            "状态：" + done);
                    updateState(old -> old.copyWith(null, null, null, null, null, null, System.currentTimeMillis(), done));
                }
                @Override
                public void onError(String m, Exception e) {
                    LogManager.log(TAG, "离车联动 (3/3)：熄火关空调响应: " + m);
                    updateNotification("车辆：" + (targetName != null ? targetName : "未知"),
                            "状态：离车联动已完成");
                    updateState(old -> old.copyWith(null, null, null, null, null, null, System.currentTimeMillis(), "已上锁 · " + windows + " · 熄火: " + m));
                }
            });
        }, 1200);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on. Low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "泰山 · 无钥匙自动感应服务";
            String description = "方程豹无钥匙靠近解锁与离车自动锁车守护";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    // Action constants for notification buttons
    public static final String ACTION_NOTIF_UNLOCK = "com.cyvovik.bydautolock.action.NOTIF_UNLOCK";
    /**
     * Broadcast actions for the three notification buttons. They are handled by serviceReceiver.
     */
    public static final String ACTION_NOTIF_LOCK = "com.cyvovik.bydautolock.action.NOTIF_LOCK";
    public static final String ACTION_NOTIF_DISABLE = "com.cyvovik.bydautolock.action.NOTIF_DISABLE";

    private Notification buildNotification(String headline, String subline) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Define Actions
        Intent unlockIntent = new Intent(ACTION_NOTIF_UNLOCK);
        // Each button broadcast names this app's package, so it can reach the not-exported
        // receiver. Distinct request codes 1 to 3 keep the three PendingIntents separate.
        unlockIntent.setPackage(getPackageName());
        PendingIntent unlockPendingIntent = PendingIntent.getBroadcast(this, 1, unlockIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent lockIntent = new Intent(ACTION_NOTIF_LOCK);
        lockIntent.setPackage(getPackageName());
        PendingIntent lockPendingIntent = PendingIntent.getBroadcast(this, 2, lockIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent disableIntent = new Intent(ACTION_NOTIF_DISABLE);
        disableIntent.setPackage(getPackageName());
        PendingIntent disablePendingIntent = PendingIntent.getBroadcast(this, 3, disableIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("泰山 · " + headline)
                .setContentText(subline)
                .setSmallIcon(R.drawable.ic_taishan_logo)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_lock_open_24, getString(R.string.notif_action_unlock), unlockPendingIntent)
                .addAction(R.drawable.ic_lock_closed_24, getString(R.string.notif_action_lock), lockPendingIntent)
                .addAction(R.drawable.ic_power_settings_24, getString(R.string.notif_action_stop), disablePendingIntent)
                .build();
    }

    /**
     * Posting with the same ID replaces the foreground notification in place.
     */
    private void updateNotification(String headline, String subline) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(headline, subline));
        }
    }

    @Override
    public void onDestroy() {
        // The instance is cleared only if it is still this one. Then the receiver is unregistered,
        // the self-reposting loops and the geofence and driving mode timers are removed, and the
        // sensor, location listener and scan are stopped.
        if (runningInstance == this) runningInstance = null;
        unregisterReceiver(serviceReceiver);

        gpsPollHandler.removeCallbacks(gpsPollRunnable);
        sessionRefreshHandler.removeCallbacks(sessionRefreshRunnable);
        bleTimeoutHandler.removeCallbacks(bleTimeoutRunnable);
        motionSleepHandler.removeCallbacks(motionSleepRunnable);
        dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
        // Also drops a pending retry after a failed scan, which is posted on this handler.
        watchdogHandler.removeCallbacksAndMessages(null);
        signalLossGraceHandler.removeCallbacks(signalLossGraceRunnable);
        geofenceAccelHandler.removeCallbacks(geofenceAccelRunnable);
        drivingModeHandler.removeCallbacks(drivingModeTimeoutRunnable);

        unregisterSignificantMotionSensor();
        stopListeningLocation();
        stopScanning();

        // Only isRunning is switched off. Since copyWith keeps the other fields, the last device,
        // RSSI and result stay visible in the snapshot.
        updateState(old -> old.copyWith(false, null, null, null, null, null, null, null));
        super.onDestroy();
        Log.d(TAG, "前台服务已销毁。");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Performs a full login with the stored credentials. The outcome is only logged, and nothing
     * happens when credentials are missing.
     */
    private void refreshSessionBackground() {
        Log.i(TAG, "开始周期性后台会话刷新...");
        String username = storageManager.getUsername();
        String password = storageManager.getPassword();
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            Log.w(TAG, "无法刷新会话：存储中未找到登录凭据。");
            return;
        }

        BydVehicleService service = BydServiceHolder.getInstance();
        if (service != null) {
            service.login(username, password, new BydApiCallback<String>() {
                @Override
                public void onSuccess(String newUserId) {
                    Log.i(TAG, "周期性会话刷新成功。");
                }

                @Override
                public void onError(String message, Exception exception) {
                    Log.e(TAG, "周期性会话刷新失败：" + message, exception);
                }
            });
        }
    }

    /**
     * Every path schedules the next poll, so the loop runs until onDestroy. A missing VIN or
     * service retries in 5 minutes.
     */
    private void pollVehicleGpsBackground() {
        String tempVin = storageManager.getSelectedVin();
        if (tempVin == null || tempVin.isEmpty()) {
            String savedVins = storageManager.getVins();
            if (savedVins != null && !savedVins.isEmpty()) {
                String[] parts = savedVins.split(",");
                tempVin = parts[0];
            }
        }
        final String finalVin = tempVin;
        if (finalVin == null || finalVin.isEmpty()) {
            scheduleNextGpsPoll(300_000); // schedule in 5min if VIN not ready
            return;
        }

        BydVehicleService service = BydServiceHolder.getInstance();
        if (service == null) {
            scheduleNextGpsPoll(300_000);
            return;
        }

        Log.d(TAG, "开始周期性后台 GPS 轮询。VIN：" + finalVin + "，当前间隔：" + (currentGpsPollIntervalMs / 1000) + " 秒");

        service.fetchGpsInfo(finalVin, new BydApiCallback<GpsInfo>() {
            @Override
            public void onSuccess(GpsInfo gps) {
                if (gps != null) {
                    double latDeg = gps.getLatitude();
                    double lngDeg = gps.getLongitude();
                    long timestamp = gps.getTimestamp();

                    // Speed is cached from every non-null fix, even one with invalid coordinates,
                    // because the unlock speed gate relies on it.
                    lastVehicleSpeedKmh = gps.getSpeed();
                    lastVehicleSpeedTimeMs = System.currentTimeMillis();

                    // A point counts as valid if either coordinate has a magnitude of at least
                    // 0.1, so fixes at or near 0,0 are ignored.
                    boolean validPoint = Math.abs(latDeg) >= 0.1 || Math.abs(lngDeg) >= 0.1;
                    if (validPoint) {
                        storageManager.setLastVehicleLat(latDeg);
                        storageManager.setLastVehicleLng(lngDeg);
                        storageManager.setLastVehicleTime(timestamp);
                        storageManager.setLastVehicleSource("Background Fetch");
                        Log.i(TAG, "周期性后台 GPS 轮询已更新位置：" + latDeg + ", " + lngDeg);

                        // The geofence follows the car's reported position only outside driving
                        // mode, which had removed the fence.
                        if (storageManager.isGeofencingEnabled() && !isDrivingModeActive) {
                            registerOrUpdateGeofence(latDeg, lngDeg);
                        }

                        // Adapt the poll interval depending on whether the GPS timestamp changed
                        if (timestamp == lastFetchedGpsTimestamp) {
                            // An unchanged timestamp outside driving mode doubles the interval: 5,
                            // 10, 20, 40, then 60 minutes at most. In driving mode, two unchanged
                            // fixes in a row move it to 60 s, and a changed fix sets it back to 30
                            // s.
                            if (isDrivingModeActive) {
                                unchangedGpsCount++;
                                if (unchangedGpsCount >= 2) {
                                    currentGpsPollIntervalMs = 60000;
                                    Log.i(TAG, "车辆 GPS 时间戳未变化（行驶模式），轮询间隔放宽至 1 分钟。");
                                }
                            } else {
                                currentGpsPollIntervalMs = Math.min(3_600_000, currentGpsPollIntervalMs * 2);
                                Log.i(TAG, "车辆 GPS 时间戳未变化（" + timestamp + "），轮询间隔退避至 " + (currentGpsPollIntervalMs / 60000) + " 分钟。");
                            }
                        } else {
                            lastFetchedGpsTimestamp = timestamp;
                            if (isDrivingModeActive) {
                                currentGpsPollIntervalMs = 30000;
                                unchangedGpsCount = 0;
                                Log.d(TAG, "车辆 GPS 时间戳已变化（行驶模式），轮询间隔设为 30 秒。");
                            } else {
                                currentGpsPollIntervalMs = 300_000;
                                Log.d(TAG, "车辆 GPS 时间戳已变化，轮询间隔重置为 5 分钟。");
                            }
                        }
                    } else {
                        Log.d(TAG, "跳过周期性后台 GPS 轮询：收到无效坐标（0, 0）");
                        currentGpsPollIntervalMs = 300_000;
                    }
                }
                scheduleNextGpsPoll(currentGpsPollIntervalMs);
            }

            @Override
            public void onError(String message, Exception exception) {
                Log.w(TAG, "周期性后台 GPS 轮询失败：" + message);
                currentGpsPollIntervalMs = 300_000;
                scheduleNextGpsPoll(currentGpsPollIntervalMs);
            }
        });
    }

    // --- GPS Location Fallback Helpers ---

    /**
     * 通过 BYD Vehicle API 记录上锁时的车辆位置（首选）。
     * API 不可用或坐标无效时回退到手机 GPS。
     */
    private void recordLocationOnLock(String vin) {
        // Tries the vehicle API first and stores the parked position with the source "Vehicle
        // API". It falls back to the phone's last known location when the service is missing, the
        // call fails or the coordinates are invalid. The stored point becomes the new geofence
        // center.
        BydVehicleService svc = BydServiceHolder.getInstance();
        if (svc == null) {
            recordPhoneLocationFallback();
            return;
        }
        Log.i(TAG, "尝试通过 Vehicle API 记录上锁位置...");
        svc.fetchGpsInfo(vin, new BydApiCallback<GpsInfo>() {
            @Override
            public void onSuccess(GpsInfo gps) {
                if (gps != null) {
                    double lat = gps.getLatitude();
                    double lng = gps.getLongitude();
                    long   ts  = gps.getTimestamp();
                    boolean valid = Math.abs(lat) >= 0.1 || Math.abs(lng) >= 0.1;
                    if (valid) {
                        storageManager.setLastVehicleLat(lat);
                        storageManager.setLastVehicleLng(lng);
                        storageManager.setLastVehicleTime(ts);
                        storageManager.setLastVehicleSource("Vehicle API");
                        Log.i(TAG, "已记录上锁位置（Vehicle API）：" + lat + ", " + lng);
                        if (storageManager.isGeofencingEnabled()) {
                            registerOrUpdateGeofence(lat, lng);
                        }
                        return;
                    }
                }
                Log.w(TAG, "上锁时车辆 GPS 返回无效坐标，回退到手机 GPS...");
                recordPhoneLocationFallback();
            }

            @Override
            public void onError(String message, Exception exception) {
                Log.w(TAG, "上锁时车辆 GPS API 失败：" + message + "，回退到手机 GPS...");
                recordPhoneLocationFallback();
            }
        });
    }

    /**
     * Stores the phone's position as the parking spot with the current time. Nothing is stored
     * when no phone location is available.
     */
    private void recordPhoneLocationFallback() {
        double[] phoneLoc = getPhoneLocation();
        if (phoneLoc != null) {
            storageManager.setLastVehicleLat(phoneLoc[0]);
            storageManager.setLastVehicleLng(phoneLoc[1]);
            storageManager.setLastVehicleTime(System.currentTimeMillis());
            storageManager.setLastVehicleSource("Phone GPS");
            Log.i(TAG, "已记录上锁位置（回退手机 GPS）：" + phoneLoc[0] + ", " + phoneLoc[1]);
            if (storageManager.isGeofencingEnabled()) {
                registerOrUpdateGeofence(phoneLoc[0], phoneLoc[1]);
            }
        } else {
            Log.w(TAG, "无法记录上锁位置：API 失败且手机 GPS 不可用。");
        }
    }

    /**
     * 获取当前手机 GPS 位置。若无可用位置返回 null。
     * @return [纬度, 经度]，不可用时返回 null
     */
    private double[] getPhoneLocation() {
        // Reads only cached last-known fixes, so it never waits for a new fix. GPS is tried before
        // network. Missing location permission, no enabled provider or no cached fix all return
        // null.
        try {
            LocationManager lm =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return null;
            // Use getLastKnownLocation to avoid blocking
            Location loc = null;
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "未授予定位权限，无法获取手机 GPS 位置。");
                return null;
            }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (loc == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return loc != null ? new double[]{ loc.getLatitude(), loc.getLongitude() } : null;
        } catch (Exception e) {
            Log.e(TAG, "获取手机位置出错", e);
            return null;
        }
    }

    /**
     * 开始监听手机 GPS 位置变化，用于计算距停车点的距离。
     */
    private synchronized void startListeningLocation(long minTimeMs, float minDistanceMeters) {
        // Existing updates are removed first, so a call with a new interval replaces the old
        // registration instead of adding one. Both GPS and network are registered when enabled.
        // The callers use 30 s/10 m inside the fence and 2 min/50 m outside or as the fallback.
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return;
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "未授予定位权限，无法启动定位监听。");
                return;
            }

            lm.removeUpdates(locationListener);
            isLocationListening = false;

            boolean hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean hasNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (hasGps) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeters, locationListener);
                isLocationListening = true;
                Log.i(TAG, "已为 GPS provider 注册定位监听（间隔：" + minTimeMs + "ms，距离：" + minDistanceMeters + "m）");
            }
            if (hasNetwork) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceMeters, locationListener);
                isLocationListening = true;
                Log.i(TAG, "已为 NETWORK provider 注册定位监听（间隔：" + minTimeMs + "ms，距离：" + minDistanceMeters + "m）");
            }
            if (!isLocationListening) {
                Log.w(TAG, "没有启用任何定位 provider。");
            }
        } catch (Exception e) {
            Log.e(TAG, "启动定位监听出错", e);
        }
    }

    /**
     * 停止监听手机 GPS 位置。
     */
    private synchronized void stopListeningLocation() {
        // isLocationListening is reset even if removeUpdates throws.
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm != null) {
                lm.removeUpdates(locationListener);
            }
            isLocationListening = false;
            Log.i(TAG, "定位监听已停止。");
        } catch (Exception e) {
            Log.e(TAG, "停止定位监听出错", e);
        }
    }

    /**
     * 结合手机最后已知位置判断初始的地理围栏状态。
     */
    private void checkInitialGeofenceState() {
        // Without a saved vehicle position the phone is treated as inside the fence, so scanning
        // continues. Otherwise the newer of the GPS and network last fixes decides inside or
        // outside through checkGeofenceTransition.
        double carLat = storageManager.getLastVehicleLat();
        double carLng = storageManager.getLastVehicleLng();

        if (Math.abs(carLat) < 0.1 && Math.abs(carLng) < 0.1) {
            Log.i(TAG, "未保存有效的车辆位置，默认处于地理围栏内（始终扫描）。");
            enterGeofence();
            return;
        }

        Location bestLoc = null;
        try {
            LocationManager lm =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm != null &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (gpsLoc != null && networkLoc != null) {
                    bestLoc = (gpsLoc.getTime() > networkLoc.getTime()) ? gpsLoc : networkLoc;
                } else {
                    bestLoc = gpsLoc != null ? gpsLoc : networkLoc;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取手机最后已知位置出错", e);
        }

        if (bestLoc != null) {
            checkGeofenceTransition(bestLoc);
        } else {
            Log.w(TAG, "无法确定手机初始位置，默认处于地理围栏内。");
            enterGeofence();
        }
    }

    /**
     * Cancels any queued poll first, so at most one poll is pending. That matters because
     * processRssi forces an immediate poll while the regular one may be waiting.
     */
    private synchronized void scheduleNextGpsPoll(long delayMs) {
        gpsPollHandler.removeCallbacks(gpsPollRunnable);
        gpsPollHandler.postDelayed(gpsPollRunnable, delayMs);
    }

    /**
     * Registration completes asynchronously. Success switches to Play Services transitions and
     * stops the LocationManager listener. Failure falls back to a 2 min/50 m listener, which then
     * drives the checks through checkGeofenceTransition.
     */
    private synchronized void registerOrUpdateGeofence(double lat, double lng) {
        if (geofenceManager == null) {
            geofenceManager = new GeofenceManager(this);
        }

        Task<Void> task = geofenceManager.registerGeofence(lat, lng);
        task.addOnSuccessListener(aVoid -> {
                    Log.i(TAG, "Play Services 地理围栏注册成功（" + lat + ", " + lng + "）");
                    if (!usePlayServicesGeofencing) {
                        usePlayServicesGeofencing = true;
                        stopListeningLocation();
                        Log.i(TAG, "已切换到低功耗 Google Play Services 地理围栏，LocationListener 已停用。");
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "注册 Play Services 地理围栏失败，回退到 LocationManager。", e);
                    usePlayServicesGeofencing = false;
                    startListeningLocation(2 * 60_000, 50.0f);
                });
    }

    private synchronized void initializeGeofencing() {
        // With geofencing on, the fence is registered at the saved position and the inside state
        // is decided from the phone's last fix. With no saved position, both steps lead to
        // enterGeofence.
        if (storageManager.isGeofencingEnabled()) {
            double lastLat = storageManager.getLastVehicleLat();
            double lastLng = storageManager.getLastVehicleLng();
            LogManager.log(TAG, "地理围栏：初始化中。上次保存的停车位置：" + lastLat + ", " + lastLng);

            if (Math.abs(lastLat) >= 0.1 || Math.abs(lastLng) >= 0.1) {
                registerOrUpdateGeofence(lastLat, lastLng);
            } else {
                Log.i(TAG, "没有可用于地理围栏的有效车辆位置，回退为处于围栏内。");
                LogManager.log(TAG, "地理围栏：无已保存位置，回退为处于围栏内。");
                enterGeofence();
            }

            checkInitialGeofenceState();
        } else {
            // With geofencing off, all fence, sleep and duty-cycle state is torn down and a scan
            // restart is forced. isInsideGeofence is then ignored, because every check looks at
            // the setting first.
            LogManager.log(TAG, "地理围栏：设置中已禁用地理围栏。");
            if (geofenceManager != null) {
                geofenceManager.removeGeofence();
            }
            usePlayServicesGeofencing = false;
            stopListeningLocation();

            isInsideGeofence = false;
            isStationary = false;
            unregisterSignificantMotionSensor();
            motionSleepHandler.removeCallbacks(motionSleepRunnable);
            dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
            isDutyCycleEnabled = false;

            adjustScanModeDynamically(true);
        }
    }

    /**
     * Boundary at 200 m: 150 m away counts as inside and 250 m as outside. enterGeofence and
     * exitGeofence run only when the state actually changes, so repeated fixes on one side do
     * nothing.
     */
    private synchronized void checkGeofenceTransition(Location phoneLoc) {
        if (!storageManager.isGeofencingEnabled()) return;
        double carLat = storageManager.getLastVehicleLat();
        double carLng = storageManager.getLastVehicleLng();
        if (Math.abs(carLat) < 0.1 && Math.abs(carLng) < 0.1) {
            lastCalculatedDistance = null;
            if (!isInsideGeofence) {
                enterGeofence();
            }
            return;
        }

        // Location.distanceBetween(start_lat, start_lng, end_lat, end_lng, float[] results)
        float[] results = new float[1];
        // Computes the distance between the phone fix and the saved car position. The result goes
        // into results[0].
        Location.distanceBetween(
                phoneLoc.getLatitude(), phoneLoc.getLongitude(),
                carLat, carLng,
                results);
        float distMeters = results[0];
        lastCalculatedDistance = distMeters;
        Log.d(TAG, "地理围栏检查：与车辆距离 " + distMeters + "m，当前在围栏内：" + isInsideGeofence);

        if (distMeters < 200.0f) {
            if (!isInsideGeofence) {
                Log.i(TAG, "进入地理围栏（距离 < 200m），开始 BLE 扫描。");
                enterGeofence();
            }
        } else {
            if (isInsideGeofence) {
                Log.i(TAG, "离开地理围栏（距离 >= 200m），停止 BLE 扫描。");
                exitGeofence();
            }
        }
    }

    /**
     * Entering starts 3 minutes of continuous low-latency scanning, after which
     * geofenceAccelRunnable hands over to the duty cycle. It also wakes the phone from sleep and
     * restarts the 5 minute sleep countdown. In fallback mode the location listener is tightened
     * to 30 s/10 m.
     */
    private synchronized void enterGeofence() {
        LogManager.log(TAG, "地理围栏：已进入围栏区域，开始扫描。");
        isInsideGeofence = true;
        isStationary = false;
        unregisterSignificantMotionSensor();
        resetMotionSleepTimer();
        isGeofenceAccelActive = true;

        geofenceAccelHandler.removeCallbacks(geofenceAccelRunnable);
        geofenceAccelHandler.postDelayed(geofenceAccelRunnable, 3 * 60_000);

        if (!usePlayServicesGeofencing) {
            startListeningLocation(30 * 1000, 10.0f);
        }
        adjustScanModeDynamically(true);
    }

    private synchronized void exitGeofence() {
        // The RSSI summary is written before the exit line so the log reads in order.
        flushRssiSummaryLog();
        LogManager.log(TAG, "地理围栏：已离开围栏区域，停止扫描。");
        isInsideGeofence = false;
        isStationary = false;
        unregisterSignificantMotionSensor();
        motionSleepHandler.removeCallbacks(motionSleepRunnable);
        dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
        isDutyCycleEnabled = false;

        // Besides stopping the scan, the BLE timeout is cancelled. Otherwise onBleSignalLost could
        // fire 10 s later and start a grace-period lock for a signal that was dropped on purpose.
        // The constructor clears the RSSI fields and marks the scan as stopped.
        stopScanning();
        bleTimeoutHandler.removeCallbacks(bleTimeoutRunnable);
        smoothedRssi = null;

        String reasonStr = "已离开地理围栏" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
        updateState(old -> new ServiceStateSnapshot(old.isRunning, old.targetDeviceName, old.targetDeviceMac, null, null, old.proximityState, old.lastApiCallTime, old.lastApiCallResult, "已停止", reasonStr));

        // In fallback mode, outside the fence, the phone's position is watched at 2 min/50 m to
        // detect a return.
        if (!usePlayServicesGeofencing) {
            startListeningLocation(2 * 60_000, 50.0f);
        }
    }

    /**
     * Decides the scan mode in priority order. Outside the fence or asleep, it stops. Connected,
     * it uses low latency. Disconnected inside the fence, it uses the 3 minute low-latency phase,
     * then the duty cycle. Disconnected with geofencing off, it uses the user setting: 0 is
     * balanced, 2 is low power, anything else low latency.
     */
    private synchronized void adjustScanModeDynamically(boolean forceRestart) {
        boolean geofencingEnabled = storageManager.isGeofencingEnabled();
        if (geofencingEnabled && !isInsideGeofence) {
            stopScanning();
            dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
            isDutyCycleEnabled = false;
            String reasonStr = "已离开地理围栏" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, null, reasonStr));
            return;
        }

        if (isStationary) {
            stopScanning();
            dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
            isDutyCycleEnabled = false;
            String reasonStr = "静止" + (geofencingEnabled ? "（围栏内）" : "（地理围栏未启用）") + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, null, reasonStr));
            return;
        }

        if (smoothedRssi == null) {
            if (geofencingEnabled) {
                if (isGeofenceAccelActive) {
                    dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
                    isDutyCycleEnabled = false;
                    startScanning(ScanSettings.SCAN_MODE_LOW_LATENCY, forceRestart);
                    String reasonStr = "地理围栏初始加速（连续 3 分钟）" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
                    updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, "低延迟", reasonStr));
                    return;
                }

                // The duty cycle is started only if not already running, so repeated calls do not
                // reset its 10 s rhythm. The snapshot then shows whichever half is active.
                if (!isDutyCycleEnabled) {
                    isDutyCycleEnabled = true;
                    isDutyCycleScanning = true;
                    dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
                    Log.d(TAG, "占空比：初始化 BLE 扫描 10 秒。");
                    startScanning(ScanSettings.SCAN_MODE_LOW_LATENCY, forceRestart);
                    dutyCycleHandler.postDelayed(dutyCycleRunnable, 10_000);
                }
                String modeStr = isDutyCycleScanning ? "扫描中（占空比）" : "暂停（占空比）";
                String reasonStr = "围栏内：未连接" + (lastCalculatedDistance != null ? String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance) : "");
                updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, modeStr, reasonStr));
            } else {
                dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
                isDutyCycleEnabled = false;
                int userScanMode = storageManager.getBleScanMode();
                String modeName;
                int androidScanMode;
                if (userScanMode == 0) {
                    androidScanMode = ScanSettings.SCAN_MODE_BALANCED;
                    modeName = "均衡";
                } else if (userScanMode == 2) {
                    androidScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                    modeName = "低功耗";
                } else {
                    androidScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                    modeName = "低延迟";
                }
                startScanning(androidScanMode, forceRestart);
                updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, modeName, "地理围栏未启用：正在扫描"));
            }
        } else {
            // A held signal overrides the duty cycle. The loop is cancelled, so the scan is not
            // paused while the target is in range.
            if (isDutyCycleEnabled) {
                dutyCycleHandler.removeCallbacks(dutyCycleRunnable);
                isDutyCycleEnabled = false;
            }

            int androidScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            String modeName = "低延迟";

            String reasonStr = String.format(Locale.US, "已连接（RSSI：%.1fdBm）", smoothedRssi);
            if (geofencingEnabled && lastCalculatedDistance != null) {
                reasonStr += String.format(Locale.US, "（距离：%.1f 米）", lastCalculatedDistance);
            } else if (!geofencingEnabled) {
                reasonStr += "（地理围栏未启用）";
            }

            startScanning(androidScanMode, forceRestart);
            String finalReasonStr = reasonStr;
            updateState(old -> old.copyWith(null, null, null, null, null, null, null, null, modeName, finalReasonStr));
        }
    }

    /**
     * Clears the smoothed value and the regression window, so the next contact starts fresh
     * without old samples. A NEAR state starts the 2 minute grace timer only once, even if the
     * loss repeats.
     */
    private synchronized void onBleSignalLost() {
        flushRssiSummaryLog();
        smoothedRssi = null;
        synchronized (rssiWindow) {
            rssiWindow.clear();
            consecutiveRejections = 0;
        }
        LogManager.log(TAG, "BLE 信号丢失。");
        updateState(old -> new ServiceStateSnapshot(old.isRunning, old.targetDeviceName, old.targetDeviceMac, null, null, old.proximityState, old.lastApiCallTime, old.lastApiCallResult));

        if ("NEAR".equals(currentProximityState) && !isSignalLossGraceActive) {
            isSignalLossGraceActive = true;
            Log.w(TAG, "处于 NEAR 状态时 BLE 信号丢失，开始 2 分钟宽限期后再上锁。");
            LogManager.log(TAG, "处于 NEAR 状态时 BLE 信号丢失，开始 2 分钟宽限期。");
            updateNotification("车辆：" + (targetName != null ? targetName : "未知"), "状态：信号丢失（宽限期）");
            signalLossGraceHandler.removeCallbacks(signalLossGraceRunnable);
            signalLossGraceHandler.postDelayed(signalLossGraceRunnable, SIGNAL_LOSS_GRACE_PERIOD_MS);
        }

        boolean geofencingEnabled = storageManager.isGeofencingEnabled();
        // After driving mode the fence had been removed, so the phone is treated as inside.
        // Scanning then continues where the signal was last heard.
        if (isDrivingModeActive && geofencingEnabled) {
            isInsideGeofence = true;
            LogManager.log(TAG, "行驶后 BLE 信号丢失，设置 isInsideGeofence = true。");
        }

        // Forces a rescan, which drops into the low-latency or duty-cycle search, and starts the 5
        // minute motion sleep countdown.
        if ((geofencingEnabled && isInsideGeofence) || !geofencingEnabled) {
            adjustScanModeDynamically(true);
            resetMotionSleepTimer();
        }

        // If no result arrives within 30 s, drivingModeTimeoutRunnable ends driving mode and
        // restores the geofence.
        if (isDrivingModeActive) {
            Log.i(TAG, "行驶模式中 BLE 信号丢失，30 秒宽限期后恢复地理围栏。");
            drivingModeHandler.removeCallbacks(drivingModeTimeoutRunnable);
            drivingModeHandler.postDelayed(drivingModeTimeoutRunnable, 30000);
        }
    }

    /**
     * GPS polling returns to 5 minutes. With geofencing on, the fence is re-registered at the
     * saved vehicle position. The phone's last location replaces that position when either
     * coordinate has a magnitude below 0.1 or the saved time is more than STATIONARY_TIMEOUT_MS
     * old. Without any usable coordinates no fence is registered.
     */
    private synchronized void restoreGeofenceAfterDrive() {
        Log.i(TAG, "行驶结束后恢复地理围栏。");
        LogManager.log(TAG, "行驶结束后恢复地理围栏。");
        currentGpsPollIntervalMs = 300_000;
        if (storageManager.isGeofencingEnabled()) {
            double lastLat = storageManager.getLastVehicleLat();
            double lastLng = storageManager.getLastVehicleLng();
            long lastTime = storageManager.getLastVehicleTime();
            boolean isStale = (System.currentTimeMillis() - lastTime) > STATIONARY_TIMEOUT_MS;

            if (Math.abs(lastLat) < 0.1 || Math.abs(lastLng) < 0.1 || isStale) {
                double[] phoneLoc = getPhoneLocation();
                if (phoneLoc != null) {
                    lastLat = phoneLoc[0];
                    lastLng = phoneLoc[1];
                    storageManager.setLastVehicleLat(lastLat);
                    storageManager.setLastVehicleLng(lastLng);
                    storageManager.setLastVehicleTime(System.currentTimeMillis());
                    storageManager.setLastVehicleSource("Phone GPS (BLE Lost)");
                    Log.i(TAG, "BLE 断开时车辆 GPS 过期或无效，使用手机 GPS 回退：" + lastLat + ", " + lastLng);
                    LogManager.log(TAG, "BLE 断开时车辆 GPS 过期或无效，使用手机 GPS 回退：" + lastLat + ", " + lastLng);
                }
            }

            if (Math.abs(lastLat) >= 0.1 || Math.abs(lastLng) >= 0.1) {
                registerOrUpdateGeofence(lastLat, lastLng);
            } else {
                Log.w(TAG, "没有有效坐标可用于恢复地理围栏。");
                LogManager.log(TAG, "警告：没有有效坐标可用于恢复地理围栏。");
            }
        }
    }

    /**
     * The 10 s silence timer is armed only where scanning is supposed to run, so results that
     * arrive outside the fence cannot later cause a signal-loss event.
     */
    private synchronized void resetBleTimeout() {
        bleTimeoutHandler.removeCallbacks(bleTimeoutRunnable);
        boolean geofencingEnabled = storageManager.isGeofencingEnabled();
        if (geofencingEnabled) {
            if (isInsideGeofence) {
                bleTimeoutHandler.postDelayed(bleTimeoutRunnable, 10000);
            }
        } else {
            bleTimeoutHandler.postDelayed(bleTimeoutRunnable, 10000);
        }
    }

    /**
     * The request is made only when a sensor exists and none is pending. The flag is set only if
     * the platform accepts the request.
     */
    private void registerSignificantMotionSensor() {
        if (sensorManager != null && motionSensor != null && !isMotionSensorRegistered) {
            try {
                boolean requested = sensorManager.requestTriggerSensor(motionTriggerListener, motionSensor);
                if (requested) {
                    isMotionSensorRegistered = true;
                    Log.d(TAG, "显著运动传感器注册成功。");
                } else {
                    Log.w(TAG, "请求显著运动传感器触发器失败。");
                }
            } catch (Exception e) {
                Log.e(TAG, "注册显著运动传感器出错", e);
            }
        }
    }

    /**
     * Cancels a pending one-shot request. The flag is cleared only when the cancel does not throw.
     */
    private void unregisterSignificantMotionSensor() {
        if (sensorManager != null && motionSensor != null && isMotionSensorRegistered) {
            try {
                sensorManager.cancelTriggerSensor(motionTriggerListener, motionSensor);
                isMotionSensorRegistered = false;
                Log.d(TAG, "显著运动传感器已注销。");
            } catch (Exception e) {
                Log.e(TAG, "注销显著运动传感器出错", e);
            }
        }
    }

    /**
     * The 5 minute sleep countdown starts only while scanning is allowed and no signal is held.
     * Otherwise any pending countdown is simply cancelled.
     */
    private void resetMotionSleepTimer() {
        motionSleepHandler.removeCallbacks(motionSleepRunnable);
        boolean geofencingEnabled = storageManager.isGeofencingEnabled();
        boolean shouldStartTimer = (!geofencingEnabled || isInsideGeofence) && smoothedRssi == null;
        if (shouldStartTimer) {
            motionSleepHandler.postDelayed(motionSleepRunnable, STATIONARY_TIMEOUT_MS);
        }
    }

    /**
     * Pattern 1 is a single 200 ms pulse. Pattern 2 waits 0 ms, vibrates 200 ms, pauses 100 ms and
     * vibrates 200 ms, with -1 meaning no repeat. Any other value does nothing.
     */
    private void vibrate(int pattern) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            if (pattern == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(200);
                }
            } else if (pattern == 2) {
                long[] timings = {0, 200, 100, 200};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
                } else {
                    vibrator.vibrate(timings, -1);
                }
            }
        }
    }
}
