/*
 * Robolectric checks of the two-step RSSI calibration screen. Each step clicks the measure button,
 * feeds scan results for the stored MAC to the first registered LE scan callback, then advances
 * the main looper. The first test measures unlock, then lock, and is refused while the gap is too
 * small. It saves once the seek bar is lowered. The second test shows that a measurement with no
 * samples fails and keeps the tuning panel hidden.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Calibration: both steps average the stored device's RSSI; save is refused without hysteresis. */
@RunWith(RobolectricTestRunner.class)
public class SettingThresholdActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private BydAutoLockApplication app;
    private BluetoothAdapter adapter;
    private SettingThresholdActivity activity;

    @Before
    public void setUp() {
        app = (BydAutoLockApplication) RuntimeEnvironment.getApplication();
        // The activity's scans go by this stored MAC, so it has to be set before the activity is
        // built in the last setup step.
        app.getStorageManager().setDeviceMac(MAC);
        // Scan and connect permissions plus an enabled adapter let the measure click start a real
        // shadowed LE scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        activity = Robolectric.buildActivity(SettingThresholdActivity.class).setup().get();
    }

    private void measure(int... rssis) {
        activity.findViewById(R.id.btn_measure_proximity).performClick();
        // Only works after the click, since the click is what registers the callback; the first
        // callback found is taken as the calibration scan.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (int rssi : rssis) {
            callback.onScanResult(1, SettingBluetoothActivityTest.result(adapter, MAC, rssi));
        }
        // Eleven seconds of looper time lets a timed measurement window that ends within that span
        // close and report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void twoStepsMeasureAndSaveTheThresholdsTheServiceReads() {
        measure(-50, -54);
        // Samples -50 and -54 average to (-50 + -54) / 2 = -52.
        assertTrue(text(R.id.tv_calibrated_result).contains("-52"));
        activity.findViewById(R.id.btn_step_confirm).performClick();

        measure(-52);
        // A lock reading of -52 equals the unlock value, leaving no hysteresis, so the warning
        // shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_hysteresis_warning).getVisibility());
        activity.findViewById(R.id.btn_step_confirm).performClick();
        assertEquals(activity.getString(R.string.toast_save_blocked), ShadowToast.getTextOfLatestToast());
        // The refused save leaves the stored lock threshold at the -80 it held before.
        assertEquals(-80, new StorageManager(app).getLockRssi());

        ((SeekBar) activity.findViewById(R.id.sb_threshold)).setProgress(-85 + 100);
        // Progress 15 stands for -85 in the test's mapping (progress = RSSI + 100), which is 33
        // below unlock, so the warning hides.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hysteresis_warning).getVisibility());
        activity.findViewById(R.id.btn_step_confirm).performClick();
        StorageManager stored = new StorageManager(app);
        assertEquals(-52, stored.getUnlockRssi());
        assertEquals(-85, stored.getLockRssi());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void measurementWithoutSamplesFails() {
        // Called with no RSSI values, so the window closes with zero samples.
        measure();
        assertEquals(activity.getString(R.string.toast_calibration_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_result_tuning).getVisibility());
    }
}
