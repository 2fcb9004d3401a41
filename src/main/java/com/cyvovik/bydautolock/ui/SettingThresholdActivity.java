/*
 * Calibrates the two RSSI thresholds of the stored Bluetooth device in a two-step wizard: step 1
 * is measured standing near the car (unlock), step 2 standing far from it (lock). A measurement
 * optionally waits a few seconds, then scans for the stored MAC only and averages every RSSI
 * received during a fixed window, with a countdown and a progress bar. The average becomes the
 * step's value, which the seek bar can then fine-tune. Saving after step 2 stores both thresholds
 * in StorageManager, where AutoLockForegroundService reads them, but only when the lock value is
 * below the unlock value; otherwise the hysteresis warning shows and nothing is saved.
 */
package com.cyvovik.bydautolock.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingThresholdBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingThresholdActivity extends AppCompatActivity {
    private static final String TAG = "SettingThreshold";
    private static final int REQUEST_SCAN_PERMISSIONS = 1002;
    private static final int DELAY_SECONDS = 5;
    private static final int MEASURE_SECONDS = 10;
    /**
     * Seek bar range in dBm: progress 0 is -100 dBm, the maximum is -30 dBm.
     */
    private static final int RSSI_MIN = -100;
    private static final int RSSI_MAX = -30;

    private ActivitySettingThresholdBinding binding;
    private StorageManager storageManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String deviceMac;
    /**
     * 1 measures and tunes the unlock value, 2 the lock value.
     */
    private int step = 1;
    private int unlockRssi;
    private int lockRssi;
    private BluetoothLeScanner scanner;
    private boolean isSampling = false;
    private int secondsLeft;
    private final List<Integer> samples = new ArrayList<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        // Delivered on the main looper; the scan filter passes only the stored device.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isSampling) return;
            samples.add(result.getRssi());
            binding.tvLiveRssi.setText(getString(R.string.raw_rssi_label, String.valueOf(result.getRssi())));
        }
    };

    /**
     * Ticks once a second, first through the optional delay and then through the sampling window.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (!isSampling) {
                if (secondsLeft > 0) {
                    binding.btnMeasureProximity.setText(getString(R.string.measuring_delay_countdown, secondsLeft));
                    handler.postDelayed(this, 1000L);
                } else {
                    beginSampling();
                }
            } else if (secondsLeft > 0) {
                binding.btnMeasureProximity.setText(getString(R.string.measuring_progress_countdown, secondsLeft));
                binding.pbCalibrationProgress.setProgress(MEASURE_SECONDS - secondsLeft);
                handler.postDelayed(this, 1000L);
            } else {
                finishMeasurement();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingThresholdBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();
        deviceMac = storageManager.getDeviceMac();
        unlockRssi = storageManager.getUnlockRssi();
        lockRssi = storageManager.getLockRssi();

        if (deviceMac == null || deviceMac.isEmpty()) {
            binding.tvThresholdDeviceInfo.setText(getString(R.string.no_device_selected));
        } else {
            String name = storageManager.getDeviceName();
            binding.tvThresholdDeviceInfo.setText((name != null ? name : getString(R.string.unspecified_device)) + " (" + deviceMac + ")");
        }

        binding.pbCalibrationProgress.setMax(MEASURE_SECONDS);
        binding.sbThreshold.setMax(RSSI_MAX - RSSI_MIN);
        binding.sbThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (step == 1) {
                    unlockRssi = RSSI_MIN + progress;
                } else {
                    lockRssi = RSSI_MIN + progress;
                }
                updateTuning();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        binding.btnMeasureProximity.setOnClickListener(v -> startMeasurement());
        binding.btnStepConfirm.setOnClickListener(v -> confirmStep());
        showStep(1);
    }

    @Override
    protected void onDestroy() {
        // Measuring goes on while the screen is off (the user walks away with the phone), so it
        // only ends with the activity.
        handler.removeCallbacks(tick);
        stopScan();
        super.onDestroy();
    }

    private void showStep(int newStep) {
        step = newStep;
        boolean near = step == 1;
        binding.tvStepIndicator.setText(getString(near ? R.string.step_indicator_1 : R.string.step_indicator_2));
        binding.tvWizardTitle.setText(getString(near ? R.string.wizard_title_unlock : R.string.wizard_title_lock));
        binding.tvWizardDescription.setText(getString(near ? R.string.wizard_desc_unlock : R.string.wizard_desc_lock));
        binding.tvTuningLabel.setText(getString(near ? R.string.unlock_sensitivity_label : R.string.lock_sensitivity_label));
        binding.btnStepConfirm.setText(getString(near ? R.string.btn_confirm_step_1 : R.string.btn_confirm_step_2));
        binding.btnMeasureProximity.setText(getString(R.string.btn_start_measurement));
        binding.tvLiveRssi.setText(getString(R.string.scanning_rssi_placeholder));
        binding.tvCalibratedResult.setText(getString(R.string.measured_average_placeholder));
        binding.pbCalibrationProgress.setProgress(0);
        // The tuning part appears once this step has a measured value.
        binding.layoutResultTuning.setVisibility(View.GONE);
        binding.tvHysteresisWarning.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_SCAN_PERMISSIONS) return;
        if (SettingBluetoothActivity.hasScanPermissions(this)) {
            startMeasurement();
        } else {
            Toast.makeText(this, getString(R.string.toast_permissions_required), Toast.LENGTH_SHORT).show();
        }
    }

    private void startMeasurement() {
        if (deviceMac == null || deviceMac.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_select_device_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SettingBluetoothActivity.hasScanPermissions(this)) {
            ActivityCompat.requestPermissions(this, SettingBluetoothActivity.scanPermissions(), REQUEST_SCAN_PERMISSIONS);
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.toast_enable_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Toast.makeText(this, getString(R.string.toast_scanner_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        binding.btnMeasureProximity.setEnabled(false);
        binding.btnStepConfirm.setEnabled(false);
        binding.cbDelayedMeasurement.setEnabled(false);
        if (binding.cbDelayedMeasurement.isChecked()) {
            // The delay gives the user time to walk to the spot before sampling starts.
            secondsLeft = DELAY_SECONDS;
            binding.btnMeasureProximity.setText(getString(R.string.measuring_delay_countdown, secondsLeft));
            handler.postDelayed(tick, 1000L);
        } else {
            beginSampling();
        }
    }

    private void beginSampling() {
        samples.clear();
        binding.pbCalibrationProgress.setProgress(0);
        binding.tvLiveRssi.setText(getString(R.string.scanning_rssi_placeholder));
        secondsLeft = MEASURE_SECONDS;
        binding.btnMeasureProximity.setText(getString(R.string.measuring_progress_countdown, secondsLeft));
        isSampling = true;
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(deviceMac).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        LogManager.log(TAG, "开始测量第 " + step + " 步信号（" + deviceMac + "）");
        handler.postDelayed(tick, 1000L);
    }

    private void stopScan() {
        if (!isSampling) return;
        isSampling = false;
        scanner.stopScan(scanCallback);
    }

    private void finishMeasurement() {
        stopScan();
        binding.pbCalibrationProgress.setProgress(MEASURE_SECONDS);
        binding.btnMeasureProximity.setText(getString(R.string.btn_start_measurement));
        binding.btnMeasureProximity.setEnabled(true);
        binding.btnStepConfirm.setEnabled(true);
        binding.cbDelayedMeasurement.setEnabled(true);
        if (samples.isEmpty()) {
            LogManager.log(TAG, "第 " + step + " 步测量未收到信号");
            Toast.makeText(this, getString(R.string.toast_calibration_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        int sum = 0;
        for (int rssi : samples) {
            sum += rssi;
        }
        int average = Math.round((float) sum / samples.size());
        binding.tvCalibratedResult.setText(getString(R.string.measured_average_result, average, samples.size()));
        LogManager.log(TAG, "第 " + step + " 步平均信号：" + average + " dBm（" + samples.size() + " 个样本）");

        // The value starts at the average, kept within the seek bar's range.
        int value = Math.max(RSSI_MIN, Math.min(RSSI_MAX, average));
        if (step == 1) {
            unlockRssi = value;
        } else {
            lockRssi = value;
        }
        binding.layoutResultTuning.setVisibility(View.VISIBLE);
        binding.sbThreshold.setProgress(value - RSSI_MIN);
        // setProgress is silent when the position does not change, so the texts are updated here.
        updateTuning();
    }

    private void updateTuning() {
        binding.tvThresholdVal.setText(String.format(Locale.getDefault(), "%d dBm", step == 1 ? unlockRssi : lockRssi));
        binding.tvHysteresisWarning.setVisibility(step == 2 && lockRssi >= unlockRssi ? View.VISIBLE : View.GONE);
    }

    private void confirmStep() {
        if (step == 1) {
            showStep(2);
            return;
        }
        // The lock value has to be weaker than the unlock value, or near and far would overlap.
        if (lockRssi >= unlockRssi) {
            binding.tvHysteresisWarning.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.toast_save_blocked), Toast.LENGTH_SHORT).show();
            return;
        }
        storageManager.setUnlockRssi(unlockRssi);
        storageManager.setLockRssi(lockRssi);
        LogManager.log(TAG, "已保存阈值：解锁 " + unlockRssi + " dBm，锁车 " + lockRssi + " dBm");
        Toast.makeText(this, getString(R.string.toast_save_success), Toast.LENGTH_SHORT).show();
        finish();
    }
}
