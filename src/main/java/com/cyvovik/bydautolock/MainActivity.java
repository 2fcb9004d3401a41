/*
 * Runs the main screen of a vehicle auto-lock app. At creation it sends the user to a setup screen
 * if credentials or a bound Bluetooth device are missing, and otherwise wires up the cards and
 * buttons. While the activity is resumed, it listens for Bluetooth adapter changes and for
 * snapshots pushed by AutoLockForegroundService. From these it renders proximity, RSSI and
 * last-command telemetry and adds deduplicated scan-mode lines to a 40-line on-screen console,
 * which LogManager also feeds. Vehicle status from the BydServiceHolder service is merged with
 * values cached in StorageManager before it is shown. Manual unlock is one call, while manual lock
 * chains lock, window close and engine off with 1.2-second gaps between them.
 */
package com.cyvovik.bydautolock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivityMainBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.ui.LogActivity;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;
import com.cyvovik.bydautolock.ui.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Inflated in onCreate before any other work, and every view update in this class goes through
     * it.
     */
    private ActivityMainBinding binding;
    /**
     * Taken from the Application in onCreate. It supplies credentials, the bound device MAC, the
     * VIN list and selection, the PIN and the cached vehicle status fields.
     */
    private StorageManager storageManager;
    /**
     * Console text shared by appendRawLog and appendConsoleLog. Each entry ends in "\n", and lines
     * are trimmed from the front so the buffer holds about 40 lines.
     */
    private final StringBuilder logHistory = new StringBuilder();
    /**
     * Line count kept in step with logHistory, so trimming can compare a number instead of
     * counting newlines in the buffer.
     */
    private int logLineCount = 0;
    /**
     * Together with lastLoggedReason, this holds the last scan mode and reason written to the
     * console. appendConsoleLog drops a pair equal to these, so repeated identical snapshots add
     * no lines.
     */
    private String lastLoggedScanMode = null;
    private String lastLoggedReason = null;
    /**
     * Blocks overlapping status fetches. It is set only after every early return in
     * fetchVehicleStatus has passed, and is cleared on the UI thread in both API callbacks.
     */
    private boolean isFetchingStatus = false;
    /**
     * Failed steps of the running manual lock chain with their replies, joined by " \u00b7 ";
     * empty while none has failed. Cleared when the chain starts.
     */
    private String manualLockFailures = "";
    /** Error text for a command whose result is false, which means the car did not carry it out. */
    private static final String FALSE_RESULT = "API \u8fd4\u56de false";

    // Listen for system Bluetooth adapter on/off changes
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action in onResume, but the check still
            // guards against any other intent reaching it.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // ERROR is the fallback when the extra is absent. Any value other than STATE_ON,
                // including the turning-on and turning-off states, is passed on as "off".
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                updateBluetoothWarningUI(state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    // Listen for real-time state updates from the AutoLockForegroundService
    private final AutoLockForegroundService.StateListener stateListener = new AutoLockForegroundService.StateListener() {
        @Override
        public void onStateUpdated(final AutoLockForegroundService.ServiceStateSnapshot state) {
            // Snapshots can arrive on any thread, so all view work here is posted to the UI
            // thread.
            runOnUiThread(() -> {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                // The adapter state is read fresh at each snapshot rather than taken from the
                // snapshot itself.
                boolean isBtOn = (ba != null && ba.isEnabled());

                // When the service is stopped but enabled in settings and the adapter is off, the
                // red Bluetooth warning is shown so the stop is traced to Bluetooth. Otherwise the
                // plain inactive text is shown.
                if (!state.isRunning) {
                    if (!isBtOn && storageManager.isServiceEnabled()) {
                        binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.action_lock));
                    } else {
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_secondary));
                        binding.tvServiceDesc.setText(getString(R.string.service_inactive));
                    }
                    // Telemetry is hidden while stopped. The fixed mode/reason pair passes console
                    // deduplication once, so a stream of stopped snapshots logs a single line.
                    binding.layoutTelemetryCard.setVisibility(View.GONE);
                    appendConsoleLog("\u5df2\u505c\u6b62", "\u670d\u52a1\u672a\u8fd0\u884c");
                    return;
                }

                // Compute Bluetooth status warning
                if (!isBtOn) {
                    binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                    binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.action_lock));
                } else {
                    binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_secondary));
                    // Running with Bluetooth on shows the monitored device name, or a fixed
                    // fallback label when the snapshot carries no name.
                    binding.tvServiceDesc.setText(getString(R.string.service_monitoring, state.targetDeviceName != null ? state.targetDeviceName : "\u672a\u77e5\u8bbe\u5907"));
                }

                // Show telemetry card
                binding.layoutTelemetryCard.setVisibility(View.VISIBLE);

                // Update Raw RSSI
                if (state.rawRssi != null) {
                    // rawRssi is a boxed value, and null means no reading yet, in which case the
                    // placeholder text is used.
                    binding.tvRawRssi.setText(getString(R.string.raw_rssi_label, String.valueOf(state.rawRssi)));
                } else {
                    binding.tvRawRssi.setText(getString(R.string.raw_rssi_placeholder));
                }

                // Update Smoothed RSSI & mapped strength ProgressBar
                if (state.smoothedRssi != null) {
                    binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_label, String.format(Locale.getDefault(), "%.1f", state.smoothedRssi)));
                    // Map: -100dBm equals progress 0, -40dBm equals progress 60
                    int progress = (int) (state.smoothedRssi + 100.0);
                    progress = Math.max(0, Math.min(60, progress));
                    binding.pbRssiStrength.setProgress(progress);
                } else {
                    binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_placeholder));
                    binding.pbRssiStrength.setProgress(0);
                }

                // Update Approach State Badge
                if ("NEAR".equals(state.proximityState)) {
                    binding.tvProximityState.setText(getString(R.string.zone_state_near));
                    binding.tvProximityState.setBackgroundResource(R.drawable.bg_badge_near);
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.action_unlock));
                } else {
                    binding.tvProximityState.setText(getString(R.string.zone_state_far));
                    binding.tvProximityState.setBackgroundResource(R.drawable.bg_badge_far);
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.action_lock));
                }

                // Update Last API Action Result & physical execution timestamp
                if (state.lastApiCallResult != null && !state.lastApiCallResult.isEmpty() && !"已停止".equals(state.lastApiCallResult) && !"无".equals(state.lastApiCallResult)) {
                    // The formatter is created locally on each call, so no instance is shared
                    // between threads.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String timeStr = "";
                    // A time of 0 or below means no call time is known, so the bracketed time
                    // suffix is left out and only the result text is shown.
                    if (state.lastApiCallTime > 0) {
                        timeStr = "\uff08" + sdf.format(new Date(state.lastApiCallTime)) + "\uff09";
                    }
                    binding.tvLastApiCall.setText(getString(R.string.last_command_label, state.lastApiCallResult + timeStr));
                    binding.tvLastApiCall.setVisibility(View.VISIBLE);
                } else {
                    binding.tvLastApiCall.setVisibility(View.GONE);
                }

                // Append to Developer Console
                appendConsoleLog(state.currentScanMode, state.scanModeReason);
            });
        }
    };

    /**
     * Acts as the LogManager listener. The timestamp and line are built on the calling thread at
     * call time, while trimming, appending and the view update all run together on the UI thread.
     * At 40 lines, the first line up to and including its "\n" is removed (count becomes 39)
     * before the new line is added (count becomes 40 again).
     */
    private void appendRawLog(final String tag, final String message) {
        final String logLine = String.format("[%s] [%s] %s\n", 
                new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()), 
                tag, message);
        runOnUiThread(() -> {
            if (logLineCount >= 40) {
                int firstLineBreak = logHistory.indexOf("\n");
                if (firstLineBreak != -1) {
                    logHistory.delete(0, firstLineBreak + 1);
                    logLineCount--;
                }
            }
            logHistory.append(logLine);
            logLineCount++;
            binding.tvConsoleText.setText(logHistory.toString());
            // Posting the scroll lets the ScrollView lay out the new text first. Without the post,
            // fullScroll would measure the old content and stop short of the newest line.
            binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
        });
    }

    /**
     * Writes one console line per distinct mode/reason pair and skips input where either part is
     * null. Unlike appendRawLog, it edits the buffer on the calling thread and posts only the view
     * update. Its shown callers run it inside the listener's UI-thread runnable, and both methods
     * trim with the same 40-line rule.
     */
    private void appendConsoleLog(String scanMode, String reason) {
        if (scanMode == null || reason == null) return;
        // For example, ("A", "x") followed by ("A", "x") logs once. A later ("A", "y") logs again,
        // because the reason differs.
        if (scanMode.equals(lastLoggedScanMode) && reason.equals(lastLoggedReason)) {
            return; // Already logged this state
        }
        // The pair is recorded before the line is built, so the next identical pair is skipped
        // even if this one is trimmed out of the buffer later.
        lastLoggedScanMode = scanMode;
        lastLoggedReason = reason;

        final String logLine = String.format("[%s] \u6a21\u5f0f\uff1a%s | %s\n", 
                new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()), 
                scanMode, reason);

        if (logLineCount >= 40) {
            int firstLineBreak = logHistory.indexOf("\n");
            if (firstLineBreak != -1) {
                logHistory.delete(0, firstLineBreak + 1);
                logLineCount--;
            }
        }
        logHistory.append(logLine);
        logLineCount++;

        runOnUiThread(() -> {
            binding.tvConsoleText.setText(logHistory.toString());
            binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Mirror raw logs into the on-screen console
        LogManager.setLogListener(this::appendRawLog);

        // The cast requires the application class to be BydAutoLockApplication.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // Check if user has completed setup; otherwise redirect to Auth Activity
        if (!storageManager.hasCredentials()) {
            Intent intent = new Intent(this, SettingAuthActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Check if Bluetooth device is bound
        if (storageManager.getDeviceMac() == null || storageManager.getDeviceMac().isEmpty()) {
            Intent intent = new Intent(this, SettingBluetoothActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Each setup step needs storageManager and binding. The status card renders cached values
        // at once, before onResume decides whether a network fetch is due.
        setupVehicleStatusCard();
        setupManualControls();
        setupSettingsShortcut();
        setupBatteryWarning();
        setupVehicleSwitcher();

        // Setup version label in top banner
        binding.tvMainVersionBadge.setText("v" + BuildConfig.VERSION_NAME);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so LogManager stops calling appendRawLog, which posts to this
        // activity's views.
        LogManager.setLogListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check battery optimizations
        checkBatteryOptimization();

        // Check Bluetooth system adapter status
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        boolean isBtOn = (ba != null && ba.isEnabled());
        // Sets the initial text directly, because the receiver registered next reports only later
        // adapter changes.
        updateBluetoothWarningUI(isBtOn);

        // Register system Bluetooth state change receiver
        ContextCompat.registerReceiver(
                this,
                bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
        );

        boolean isServiceEnabled = storageManager.isServiceEnabled();
        // This runs after updateBluetoothWarningUI, so its description text replaces the Bluetooth
        // text until the next snapshot or adapter broadcast rewrites it.
        updateServiceBadge(isServiceEnabled);

        if (isServiceEnabled) {
            // Start foreground service to keep scanning active
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            // From Android O onward, a service started to run in the foreground is launched with
            // startForegroundService. Older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Register real-time state listener
            AutoLockForegroundService.registerListener(stateListener);
        } else {
            binding.layoutTelemetryCard.setVisibility(View.GONE);
            binding.tvServiceDesc.setText(getString(R.string.service_inactive));
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            // The disabled path resets the card and text directly and detaches the listener, so no
            // snapshot redraws running-state telemetry.
            AutoLockForegroundService.unregisterListener(stateListener);
        }

        // Auto fetch vehicle status upon open (if cache older than 15 seconds)
        long lastTime = storageManager.getCachedStatusTime();
        // Fetches silently when the cache is older than 15000 ms. For example, a status cached 20
        // s ago triggers a fetch, while one cached 10 s ago is just shown from cache.
        if (System.currentTimeMillis() - lastTime > 15000L) {
            fetchVehicleStatus(false);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(bluetoothReceiver);
        AutoLockForegroundService.unregisterListener(stateListener);
        super.onPause();
    }

    /**
     * Sets the badge and the default description for the enabled or disabled setting. Enabled uses
     * the "near" badge and unlock colour, disabled uses the "far" badge, lock colour and muted
     * text.
     */
    private void updateServiceBadge(boolean isEnabled) {
        if (isEnabled) {
            binding.tvServiceStatusBadge.setText("\u5b88\u62a4\u4e2d"); // 守护中
            binding.tvServiceStatusBadge.setBackgroundResource(R.drawable.bg_badge_near);
            binding.tvServiceStatusBadge.setTextColor(ContextCompat.getColor(this, R.color.action_unlock));
            binding.tvServiceDesc.setText(getString(R.string.service_active));
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        } else {
            binding.tvServiceStatusBadge.setText("\u672a\u542f\u7528"); // 未启用
            binding.tvServiceStatusBadge.setBackgroundResource(R.drawable.bg_badge_far);
            binding.tvServiceStatusBadge.setTextColor(ContextCompat.getColor(this, R.color.action_lock));
            binding.tvServiceDesc.setText("\u5df2\u5728\u8bbe\u7f6e\u4e2d\u5173\u95ed\u84dd\u7259\u611f\u5e94"); // 已在设置中关闭蓝牙感应
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        }
    }

    // --- VEHICLE TELEMETRY METHODS ---

    private void setupVehicleStatusCard() {
        // Show saved local cache first
        renderCachedVehicleStatus();

        // Tap refresh triggers API update
        binding.btnRefreshStatus.setOnClickListener(v -> fetchVehicleStatus(true));
    }

    /**
     * Reads all five cached fields and renders them. It is used at start-up, after a failed fetch,
     * and after manual commands change the cache, so the cache is the single source for those
     * views.
     */
    private void renderCachedVehicleStatus() {
        int battery = storageManager.getCachedBattery();
        double range = storageManager.getCachedRange();
        int locked = storageManager.getCachedLocked();
        int windowClosed = storageManager.getCachedWindow();
        long lastTime = storageManager.getCachedStatusTime();

        updateVehicleStatusUI(battery, range, locked, windowClosed, lastTime);
    }

    /**
     * Cached and fetched values share one encoding. Negative battery means unknown. Range of zero
     * or less means unknown. Lock 2 means locked, 1 unlocked, and any other value unknown. Window
     * 1 means closed, 2 open, and any other value unknown. A timestamp of zero or less means never
     * updated. A battery of 0 still prints as "0 %".
     */
    private void updateVehicleStatusUI(int battery, double range, int locked, int windowClosed, long timestamp) {
        if (battery >= 0) {
            binding.tvVehicleBattery.setText(battery + " %");
        } else {
            binding.tvVehicleBattery.setText(getString(R.string.vehicle_status_unknown));
        }

        if (range > 0) {
            binding.tvVehicleRange.setText(String.format(Locale.getDefault(), "\u7eed\u822a\u7ea6 %.0f km", range));
        } else {
            binding.tvVehicleRange.setText(getString(R.string.vehicle_range_label));
        }

        // Lock states updates
        if (locked == 2) {
            binding.tvVehicleLock.setText(getString(R.string.vehicle_lock_locked));
            binding.tvVehicleLock.setTextColor(ContextCompat.getColor(this, R.color.action_unlock));
            binding.ivVehicleLockIcon.setImageResource(R.drawable.ic_lock_closed_24);
            binding.ivVehicleLockIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_unlock));
            binding.tvVehicleDoor.setText("\u56db\u95e8\u5df2\u5173\u597d");
        } else if (locked == 1) {
            binding.tvVehicleLock.setText(getString(R.string.vehicle_lock_unlocked));
            binding.tvVehicleLock.setTextColor(ContextCompat.getColor(this, R.color.action_lock));
            binding.ivVehicleLockIcon.setImageResource(R.drawable.ic_lock_open_24);
            binding.ivVehicleLockIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_lock));
            binding.tvVehicleDoor.setText("\u95e8\u9501\u672a\u4e0a\u9501");
        } else {
            binding.tvVehicleLock.setText(getString(R.string.vehicle_status_unknown));
            binding.tvVehicleLock.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            binding.ivVehicleLockIcon.setImageResource(R.drawable.ic_lock_closed_24);
            binding.ivVehicleLockIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_muted));
            binding.tvVehicleDoor.setText(getString(R.string.vehicle_lock_label));
        }

        // Windows states
        if (windowClosed == 1) {
            binding.tvVehicleWindow.setText(getString(R.string.vehicle_window_closed));
            binding.tvVehicleWindow.setTextColor(ContextCompat.getColor(this, R.color.action_unlock));
            binding.ivVehicleWindowIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_unlock));
            binding.tvVehicleWindowSub.setText("\u8f66\u7a97\u5df2\u95ed\u5408");
        } else if (windowClosed == 2) {
            binding.tvVehicleWindow.setText(getString(R.string.vehicle_window_open));
            binding.tvVehicleWindow.setTextColor(ContextCompat.getColor(this, R.color.action_lock));
            binding.ivVehicleWindowIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_lock));
            binding.tvVehicleWindowSub.setText("\u6ce8\u610f\u6709\u7a97\u5f00\u542f");
        } else {
            binding.tvVehicleWindow.setText(getString(R.string.vehicle_status_unknown));
            binding.tvVehicleWindow.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            binding.ivVehicleWindowIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_muted));
            binding.tvVehicleWindowSub.setText(getString(R.string.vehicle_window_label));
        }

        // Only hours and minutes of the update time are shown.
        if (timestamp > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            binding.tvVehicleStatusTime.setText(getString(R.string.vehicle_status_updated, sdf.format(new Date(timestamp))));
        } else {
            binding.tvVehicleStatusTime.setText(getString(R.string.vehicle_status_never));
        }
    }

    /**
     * Fetches the status for the target VIN and merges it with the cache field by field. It then
     * stores the positive values, renders the result and logs a summary. isManual only controls
     * the toasts, and an error falls back to rendering the cache.
     */
    private void fetchVehicleStatus(boolean isManual) {
        // A second request while one is pending returns silently, whether it comes from a tap or a
        // scheduled refresh.
        if (isFetchingStatus) return;

        String vin = getTargetVin();
        if (vin == null || vin.isEmpty()) {
            return;
        }

        BydVehicleService apiService = BydServiceHolder.getInstance();
        
        // If the API service is not ready, the method returns before the busy flag is set, so the
        // flag cannot be left stuck on.
        if (apiService == null) {
            return;
        }

        isFetchingStatus = true;
        // The "refreshing" text replaces the update time until a callback renders again.
        binding.tvVehicleStatusTime.setText(getString(R.string.vehicle_status_refreshing));
        LogManager.log("API", "\u6b63\u5728\u5237\u65b0\u8f66\u8f86\u72b6\u6001 (VIN: " + vin + ")...");

        apiService.fetchVehicleStatus(vin, false, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus result) {
                runOnUiThread(() -> {
                    isFetchingStatus = false;
                    long now = System.currentTimeMillis();

                    int battery = result.getBatteryPercentage();
                    double range = result.getDrivingRange();

                    // Update state flags
                    int locked = 0;
                    if (result.isLockStateKnown()) {
                        locked = result.isLocked() ? 2 : 1;
                    }

                    int windowClosed = 0;
                    if (result.isWindowStateKnown()) {
                        windowClosed = result.isWindowsClosed() ? 1 : 2;
                    }

                    // Cache values if valid or retain previous cache
                    if (locked == 0 && storageManager.getCachedLocked() > 0) {
                        locked = storageManager.getCachedLocked();
                    }
                    if (windowClosed == 0 && storageManager.getCachedWindow() > 0) {
                        windowClosed = storageManager.getCachedWindow();
                    }
                    if (battery <= 0 && storageManager.getCachedBattery() > 0) {
                        battery = storageManager.getCachedBattery();
                    }
                    if (range <= 0.0 && storageManager.getCachedRange() > 0.0) {
                        range = storageManager.getCachedRange();
                    }

                    // Only positive values are written back, so a response with missing fields
                    // never overwrites a good cached value. The status time is refreshed in every
                    // case.
                    if (battery > 0) storageManager.setCachedBattery(battery);
                    if (range > 0.0) storageManager.setCachedRange(range);
                    if (locked > 0) storageManager.setCachedLocked(locked);
                    if (windowClosed > 0) storageManager.setCachedWindow(windowClosed);
                    storageManager.setCachedStatusTime(now);

                    updateVehicleStatusUI(battery, range, locked, windowClosed, now);
                    LogManager.log("API", "\u8f66\u8f86\u72b6\u6001\u66f4\u65b0\u6210\u529f: \u7535\u91cf=" + (battery >= 0 ? battery + "%" : "\u672a\u77e5") +
                            ", \u7eed\u822a=" + (range > 0 ? String.format(Locale.getDefault(), "%.0f km", range) : "\u672a\u77e5") +
                            ", \u95e8\u9501=" + (locked == 2 ? "\u5df2\u9501" : (locked == 1 ? "\u672a\u9501" : "\u672a\u77e5")) +
                            ", \u8f66\u7a97=" + (windowClosed == 1 ? "\u5df2\u5173" : (windowClosed == 2 ? "\u672a\u5173" : "\u672a\u77e5")));

                    // Background refreshes stay silent, and only a manual tap confirms success
                    // with a toast.
                    if (isManual) {
                        Toast.makeText(MainActivity.this, "\u8f66\u8f86\u72b6\u6001\u5df2\u540c\u6b65", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String message, Exception e) {
                runOnUiThread(() -> {
                    isFetchingStatus = false;
                    // Re-rendering the cache also replaces the "refreshing" text with the last
                    // stored update time.
                    renderCachedVehicleStatus();
                    LogManager.log("API_ERROR", "\u8f66\u8f86\u72b6\u6001\u5237\u65b0\u5931\u8d25: " + message);
                    if (isManual) {
                        Toast.makeText(MainActivity.this, "\u5237\u65b0\u8f66\u8f86\u72b6\u6001\u5931\u8d25: " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Chooses the VIN for status and commands. It tries the stored selection first, then the first
     * entry of the comma-separated VIN list, then a fixed literal. For example, no selection with
     * the list "A,B" gives "A".
     */
    private String getTargetVin() {
        String vin = storageManager.getSelectedVin();
        if (vin == null || vin.isEmpty()) {
            String vinsStr = storageManager.getVins();
            if (vinsStr != null && !vinsStr.isEmpty()) {
                vin = vinsStr.split(",")[0];
            }
        }
        if (vin == null || vin.isEmpty()) {
            vin = "TESTVIN0000000000";
        }
        return vin;
    }

    /**
     * Accepts the stored PIN only if it is exactly six characters long. Otherwise it tries the
     * holder's control PIN under the same check, and finally a fixed literal.
     */
    private String getTargetPin() {
        String pin = storageManager.getPin();
        if (pin == null || pin.isEmpty() || pin.length() != 6) {
            pin = BydServiceHolder.getControlPin();
        }
        if (pin == null || pin.isEmpty() || pin.length() != 6) {
            pin = "000000";
        }
        return pin;
    }

    // --- MANUAL CONTROLS METHODS ---

    private void setupManualControls() {
        binding.btnManualUnlock.setOnClickListener(v -> {
            String vin = getTargetVin();
            String pin = getTargetPin();
            
            // The button is disabled to block repeat sends. It is re-enabled by either callback,
            // the catch block, the missing-service path, or the 15 s timer, whichever comes first.
            binding.btnManualUnlock.setEnabled(false);
            binding.tvLastApiCall.setText(getString(R.string.status_sending_unlock));
            binding.tvLastApiCall.setVisibility(View.VISIBLE);
            // Re-enable button in 15 seconds as a safety measure
            binding.btnManualUnlock.postDelayed(() -> {
                if (!binding.btnManualUnlock.isEnabled()) {
                    binding.btnManualUnlock.setEnabled(true);
                }
            }, 15000L);

            BydVehicleService apiService = BydServiceHolder.getInstance();
            // The service can still be null here. The button is then re-enabled at once, although
            // the 15 s timer is already scheduled.
            if (apiService == null) {
                binding.btnManualUnlock.setEnabled(true);
                Toast.makeText(this, "\u8f66\u63a7\u670d\u52a1\u521d\u59cb\u5316\u4e2d\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                return;
            }

            // Catches anything thrown synchronously while the request is being sent. Failures
            // reported later arrive through onError instead.
            try {
            apiService.unlock(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean res) {
                    runOnUiThread(() -> {
                        binding.btnManualUnlock.setEnabled(true);
                        Toast.makeText(MainActivity.this, getString(res ? R.string.toast_unlock_success : R.string.toast_unlock_failed), Toast.LENGTH_SHORT).show();
                        binding.tvLastApiCall.setText(getString(res ? R.string.toast_unlock_success : R.string.toast_unlock_failed));
                        // Only a true result changes the cache. It stores code 1 (unlocked) with
                        // the current time, re-renders, and tells the running service this was a
                        // manual unlock.
                        if (res) {
                            storageManager.setCachedLocked(1);
                            storageManager.setCachedStatusTime(System.currentTimeMillis());
                            renderCachedVehicleStatus();
                            
                            // Notify the running foreground service of the manual unlock
                            AutoLockForegroundService svc = AutoLockForegroundService.getRunningInstance();
                            if (svc != null) {
                                svc.notifyManualAction(true);
                            }
                            
                            // Trigger actual car telemetry refresh after 3 seconds
                            binding.getRoot().postDelayed(() -> fetchVehicleStatus(false), 3000L);
                        }
                    });
                }

                @Override
                public void onError(String errMsg, Exception e) {
                    runOnUiThread(() -> {
                        binding.btnManualUnlock.setEnabled(true);
                        Toast.makeText(MainActivity.this, getString(R.string.toast_error, errMsg), Toast.LENGTH_SHORT).show();
                        binding.tvLastApiCall.setText(getString(R.string.status_unlock_error, errMsg));
                    });
                }
            });
            } catch (Throwable t) {
                binding.btnManualUnlock.setEnabled(true);
                Toast.makeText(this, "\u53d1\u9001\u89e3\u9501\u5931\u8d25: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        binding.btnManualLock.setOnClickListener(v -> {
            String vin = getTargetVin();
            String pin = getTargetPin();

            // The button stays disabled across all three steps and is re-enabled only by step 3,
            // the 25 s timer, or a failure before the lock call is sent.
            binding.btnManualLock.setEnabled(false);
            manualLockFailures = "";
            binding.tvLastApiCall.setText("\u6b63\u5728\u6267\u884c\u4e0a\u9501 (1/3)...");
            binding.tvLastApiCall.setVisibility(View.VISIBLE);
            Toast.makeText(this, "\u4e00\u952e\u5b89\u5168\u8054\u52a8\u542f\u52a8\uff1a\u4e0a\u9501 \u2794 \u5173\u7a97 \u2794 \u7184\u706b", Toast.LENGTH_SHORT).show();
            LogManager.log("MANUAL_LOCK", "\u7528\u6237\u89e6\u53d1\u4e00\u952e\u4e0a\u9501\u5b89\u5168\u8054\u52a8\u94fe (VIN: " + vin + ")...");

            // Safety Re-enable Failsafe
            binding.btnManualLock.postDelayed(() -> {
                if (!binding.btnManualLock.isEnabled()) {
                    binding.btnManualLock.setEnabled(true);
                }
            }, 25000L); // 25-second fallback Failsafe timeout

            BydVehicleService apiService = BydServiceHolder.getInstance();
            if (apiService == null) {
                binding.btnManualLock.setEnabled(true);
                Toast.makeText(this, "\u8f66\u63a7\u670d\u52a1\u521d\u59cb\u5316\u4e2d\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
            apiService.lock(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean res) {
                    // A false result is a failed lock and goes the error way.
                    if (!res) {
                        onError(FALSE_RESULT, null);
                        return;
                    }
                    runOnUiThread(() -> {
                        // Step 1 done: CAR LOCK
                        storageManager.setCachedLocked(2);
                        storageManager.setCachedStatusTime(System.currentTimeMillis());
                        renderCachedVehicleStatus();
                        
                        AutoLockForegroundService svc = AutoLockForegroundService.getRunningInstance();
                        if (svc != null) {
                            svc.notifyManualAction(false); // Manual Lock
                        }

                        // Wait 1.2 sec before triggering CLOSEWINDOW (Step 2)
                        binding.tvLastApiCall.setText("\u4e0a\u9501\u6210\u529f\uff0c\u6b63\u5728\u5173\u7a97 (2/3)...");
                        LogManager.log("MANUAL_LOCK", "\u8f66\u95e8\u4e0a\u9501\u6210\u529f\uff0c1.2 \u79d2\u540e\u6267\u884c\u5173\u7a97...");
                        
                        // Step 2 starts 1.2 s after the lock response.
                        binding.getRoot().postDelayed(() -> {
                            executeManualCloseWindows(vin, pin, apiService);
                        }, 1200L);
                    });
                }

                @Override
                public void onError(String errMsg, Exception e) {
                    // On an error the cache and the service notification are skipped, but the
                    // chain still moves on to window closing after the same 1.2 s gap.
                    runOnUiThread(() -> {
                        addManualLockFailure("\u4e0a\u9501", errMsg);
                        // Continue the chain even if the lock command reports an error
                        LogManager.log("MANUAL_LOCK", "\u4e0a\u9501\u54cd\u5e94 (" + errMsg + ")\uff0c\u7ee7\u7eed\u6267\u884c\u5173\u7a97\u4e0e\u7184\u706b...");
                        binding.tvLastApiCall.setText("\u4e0a\u9501\u54cd\u5e94\uff0c\u6b63\u5728\u5173\u7a97 (2/3)...");
                        binding.getRoot().postDelayed(() -> {
                            executeManualCloseWindows(vin, pin, apiService);
                        }, 1200L);
                    });
                }
            });
            } catch (Throwable t) {
                // A synchronous throw from the lock call ends the chain here, so no window or
                // engine step runs.
                binding.btnManualLock.setEnabled(true);
                Toast.makeText(this, "\u53d1\u9001\u4e0a\u9501\u5931\u8d25: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Step 2 of the manual lock chain. Success, an error callback and a synchronous throw all
     * schedule step 3 after 1.2 s, so the chain always reaches engine off.
     */
    private void executeManualCloseWindows(String vin, String pin, BydVehicleService apiService) {
        LogManager.log("MANUAL_LOCK", "\u6b63\u5728\u6267\u884c\u8f66\u7a97\u95ed\u5408 (CLOSEWINDOW)...");
        try {
            apiService.closeWindows(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean winRes) {
                    if (!winRes) {
                        onError(FALSE_RESULT, null);
                        return;
                    }
                    runOnUiThread(() -> {
                        // Step 2 done: CLOSE WINDOW
                        storageManager.setCachedWindow(1);
                        renderCachedVehicleStatus();

                        // Wait 1.2 sec before triggering flameout / air conditioning off (Step 3)
                        binding.tvLastApiCall.setText("\u5173\u7a97\u6210\u529f\uff0c\u6b63\u5728\u7184\u706b\u5173\u7a7a\u8c03 (3/3)...");
                        LogManager.log("MANUAL_LOCK", "\u8f66\u7a97\u95ed\u5408\u6210\u529f\uff0c1.2 \u79d2\u540e\u6267\u884c\u7184\u706b\u5173\u7a7a\u8c03...");

                        binding.getRoot().postDelayed(() -> {
                            executeManualFlameout(vin, pin, apiService);
                        }, 1200L);
                    });
                }

                @Override
                public void onError(String errMsg, Exception e) {
                    runOnUiThread(() -> {
                        addManualLockFailure("\u5173\u7a97", errMsg);
                        LogManager.log("MANUAL_LOCK", "\u5173\u7a97\u54cd\u5e94 (" + errMsg + ")\uff0c\u7ee7\u7eed\u6267\u884c\u7184\u706b\u5173\u7a7a\u8c03...");
                        binding.tvLastApiCall.setText("\u5173\u7a97\u54cd\u5e94\uff0c\u6b63\u5728\u7184\u706b\u5173\u7a7a\u8c03 (3/3)...");
                        binding.getRoot().postDelayed(() -> {
                            executeManualFlameout(vin, pin, apiService);
                        }, 1200L);
                    });
                }
            });
        } catch (Throwable t) {
            // Unlike step 1, a throw here does not end the chain, and the flameout step is still
            // scheduled.
            addManualLockFailure("\u5173\u7a97", t.getMessage());
            LogManager.log("MANUAL_LOCK", "\u5173\u7a97\u6267\u884c\u5f02\u5e38: " + t.getMessage() + "\uff0c\u7ee7\u7eed\u7184\u706b...");
            binding.getRoot().postDelayed(() -> executeManualFlameout(vin, pin, apiService), 1200L);
        }
    }

    /**
     * Final step of the manual lock chain, which calls the engine-off command. Every path
     * re-enables the lock button. Success and error callbacks both schedule a status fetch 3 s
     * later, but a synchronous throw does not.
     */
    private void executeManualFlameout(String vin, String pin, BydVehicleService apiService) {
        LogManager.log("MANUAL_LOCK", "\u6b63\u5728\u6267\u884c\u7184\u706b\u5173\u7a7a\u8c03 (CLOSEAIR)...");
        try {
            apiService.turnOffEngine(vin, pin, new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean flmRes) {
                    if (!flmRes) {
                        onError(FALSE_RESULT, null);
                        return;
                    }
                    runOnUiThread(() -> {
                        // Step 3 done: FLAMEOUT / CLOSE AIR
                        binding.btnManualLock.setEnabled(true);
                        if (!reportManualLockFailures(null)) {
                            Toast.makeText(MainActivity.this, "\u5df2\u5b8c\u6210\uff1a\u4e0a\u9501 \u00b7 \u5173\u7a97 \u00b7 \u7184\u706b\u5173\u7a7a\u8c03", Toast.LENGTH_SHORT).show();
                            binding.tvLastApiCall.setText("\u5df2\u4e0a\u9501 \u00b7 \u5df2\u5173\u7a97 \u00b7 \u5df2\u7184\u706b");
                            LogManager.log("MANUAL_LOCK", "\u4e00\u952e\u4e0a\u9501\u5b89\u5168\u8054\u52a8\u5168\u90e8\u6210\u529f\u6267\u884c\uff01");
                        }

                        // Trigger actual car telemetry refresh
                        binding.getRoot().postDelayed(() -> fetchVehicleStatus(false), 3000L);
                    });
                }

                @Override
                public void onError(String errMsg, Exception e) {
                    runOnUiThread(() -> {
                        // The error text is shown in the toast, the status line and the log. The
                        // earlier steps are reported as done only when neither of them failed.
                        binding.btnManualLock.setEnabled(true);
                        if (!reportManualLockFailures(errMsg)) {
                            Toast.makeText(MainActivity.this, "\u4e0a\u9501\u4e0e\u5173\u7a97\u5b8c\u6210\uff0c\u7184\u706b\u54cd\u5e94: " + errMsg, Toast.LENGTH_SHORT).show();
                            binding.tvLastApiCall.setText("\u5df2\u4e0a\u9501 \u00b7 \u5df2\u5173\u7a97 (\u7184\u706b: " + errMsg + ")");
                            LogManager.log("MANUAL_LOCK", "\u7184\u706b\u54cd\u5e94: " + errMsg);
                        }
                        binding.getRoot().postDelayed(() -> fetchVehicleStatus(false), 3000L);
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous throw re-enables the button and reports the failure, with no follow-up
            // fetch.
            binding.btnManualLock.setEnabled(true);
            if (!reportManualLockFailures(String.valueOf(t.getMessage()))) {
                binding.tvLastApiCall.setText("\u5df2\u4e0a\u9501 \u00b7 \u5df2\u5173\u7a97 (\u7184\u706b\u5f02\u5e38)");
                Toast.makeText(MainActivity.this, "\u7184\u706b\u6267\u884c\u5f02\u5e38: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Adds a failed step of the manual lock chain, with its reply, to manualLockFailures. */
    private void addManualLockFailure(String step, String reply) {
        manualLockFailures += (manualLockFailures.isEmpty() ? "" : " \u00b7 ") + step + "\u5931\u8d25 (" + reply + ")";
    }

    /**
     * Shows the failed steps of the manual lock chain, engine off among them when engineReply is
     * not null, in a toast, the status line and the log. Shows nothing and returns false when
     * locking and window closing both worked.
     */
    private boolean reportManualLockFailures(String engineReply) {
        if (manualLockFailures.isEmpty()) return false;
        if (engineReply != null) addManualLockFailure("\u7184\u706b", engineReply);
        String text = "\u4e00\u952e\u4e0a\u9501\u672a\u5168\u90e8\u6210\u529f\uff1a" + manualLockFailures;
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        binding.tvLastApiCall.setText(text);
        LogManager.log("MANUAL_LOCK", text);
        return true;
    }

    // --- SETTINGS SHORTCUT & BATTERY CALLOUTS ---

    private void setupSettingsShortcut() {
        // Opens the settings screen. The main screen stays in the back stack, and onResume
        // re-reads the stored settings on return.
        binding.btnOpenSettings.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
        binding.tvConsoleHeader.setOnClickListener(v -> startActivity(new Intent(this, LogActivity.class)));
    }

    /**
     * Tries the system dialog that asks to exempt this package from battery optimisation. If
     * starting it throws, the general battery optimisation list is opened instead. If that also
     * fails, a toast is shown.
     */
    private void setupBatteryWarning() {
        binding.btnFixBattery.setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    // Fallback to manual battery settings screen
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e1) {
                    Toast.makeText(MainActivity.this, "\u65e0\u6cd5\u6253\u5f00\u7535\u6c60\u8bbe\u7f6e", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void checkBatteryOptimization() {
        // Shows the warning unless the package is already exempt. If no PowerManager is available,
        // the warning is hidden.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(getPackageName());
            binding.layoutBatteryWarning.setVisibility(isIgnoring ? View.GONE : View.VISIBLE);
        } else {
            binding.layoutBatteryWarning.setVisibility(View.GONE);
        }
    }

    // --- DYNAMIC BLUETOOTH TRIGGERS & MULTI-VEHICLE CONTROL ---

    private void restartServiceIfRunning() {
        // Stops and then starts the service so it begins again after a vehicle switch. Nothing
        // happens when the service is disabled in settings.
        boolean isServiceEnabled = storageManager.isServiceEnabled();
        if (isServiceEnabled) {
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            stopService(serviceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * Picks the description for the current adapter state. Bluetooth off with the service enabled
     * shows the red warning. Otherwise it shows the monitored device if the service snapshot says
     * it is running, the active text if enabled but not running, and the inactive text if
     * disabled.
     */
    private void updateBluetoothWarningUI(boolean isEnabled) {
        if (!isEnabled && storageManager.isServiceEnabled()) {
            binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.action_lock));
        } else {
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            if (storageManager.isServiceEnabled()) {
                // Reads the service's current snapshot directly, so the text is right even before
                // the listener pushes anything.
                AutoLockForegroundService.ServiceStateSnapshot state = AutoLockForegroundService.getCurrentState();
                if (state.isRunning) {
                    binding.tvServiceDesc.setText(getString(R.string.service_monitoring, state.targetDeviceName != null ? state.targetDeviceName : "\u672a\u77e5\u8bbe\u5907"));
                } else {
                    binding.tvServiceDesc.setText(getString(R.string.service_active));
                }
            } else {
                binding.tvServiceDesc.setText(getString(R.string.service_inactive));
            }
        }
    }

    private void setupVehicleSwitcher() {
        // The vehicle card appears only when the comma-separated list holds at least two VINs. For
        // example, "A" hides it and "A,B" shows it.
        String vinsStr = storageManager.getVins();
        if (vinsStr == null || vinsStr.isEmpty()) {
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }

        String[] vins = vinsStr.split(",");
        if (vins.length <= 1) {
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }

        // Multiple vehicles detected, setup spinner and show the card
        binding.layoutVehicleCard.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vins);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spSelectedVin.setAdapter(adapter);

        // Select active vehicle VIN from local preferences
        String selectedVin = storageManager.getSelectedVin();
        // Starts at index 0, so a stored selection that is null or not in the list selects the
        // first VIN.
        int selIndex = 0;
        for (int i = 0; i < vins.length; i++) {
            if (vins[i].equals(selectedVin)) {
                selIndex = i;
                break;
            }
        }
        // The selection is set before the listener is attached. A later selection report that
        // matches the stored VIN is ignored by the comparison below.
        binding.spSelectedVin.setSelection(selIndex);

        // Register listener to change vehicle
        binding.spSelectedVin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String prevVin = storageManager.getSelectedVin();
                String selectedVinNew = vins[position];
                // Only a real change stores the new VIN and has further effects, so reselecting
                // the current vehicle does nothing.
                if (!selectedVinNew.equals(prevVin)) {
                    storageManager.setSelectedVin(selectedVinNew);
                    Toast.makeText(MainActivity.this, "\u5df2\u5207\u6362\u5f53\u524d\u8f66\u8f86\uff1a" + selectedVinNew, Toast.LENGTH_SHORT).show();
                    
                    // Restart the foreground service for the newly selected vehicle
                    restartServiceIfRunning();

                    // Refresh state for the new VIN
                    fetchVehicleStatus(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
