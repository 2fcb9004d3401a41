/*
 * Checks the device pick screen: with VINs stored and Bluetooth permissions granted, the scan
 * toggle registers a scan callback, and results fed to it fill the device list. Tapping a row
 * stores that device's MAC, choosing a spinner entry stores the selected VIN, and the next button
 * opens the threshold screen. The static result helper builds a ScanResult for a MAC and RSSI and
 * is also used by the service test to feed advertisements.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device pick: scan results fill the list, a tap stores the device, the spinner the VIN. */
@RunWith(RobolectricTestRunner.class)
public class SettingBluetoothActivityTest {

    @Test
    public void scanListsDevicesAndTapStoresTheOneTheServiceFollows() {
        BydAutoLockApplication app = (BydAutoLockApplication) RuntimeEnvironment.getApplication();
        StorageManager storage = app.getStorageManager();
        storage.setVins("VIN0000000000001,VIN0000000000002");
        storage.setSelectedVin("VIN0000000000001");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();

        SettingBluetoothActivity activity = Robolectric.buildActivity(SettingBluetoothActivity.class).setup().get();
        activity.findViewById(R.id.btn_scan_toggle).performClick();
        // The toggle registers the callback taken here; results are then delivered straight to it.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(1, result(adapter, "11:22:33:44:55:66", -70));
        callback.onScanResult(1, result(adapter, "AA:BB:CC:DD:EE:FF", -50));
        // A second result for the first address updates its row instead of adding one, so two rows
        // remain and row 0 shows the newer -65.
        callback.onScanResult(1, result(adapter, "11:22:33:44:55:66", -65));

        RecyclerView list = activity.findViewById(R.id.rv_ble_devices);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows keep first-seen order: position 0 is 11:22:33:44:55:66 and position 1 is
        // AA:BB:CC:DD:EE:FF.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("-65 dBm", ((TextView) row.itemView.findViewById(R.id.tv_device_rssi)).getText().toString());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A new StorageManager reads the persisted value, so the tap must have saved it.
        assertEquals("AA:BB:CC:DD:EE:FF", new StorageManager(app).getDeviceMac());
        String shown = ((TextView) activity.findViewById(R.id.tv_active_device_info)).getText().toString();
        assertEquals(true, shown.contains("AA:BB:CC:DD:EE:FF"));

        Spinner vins = activity.findViewById(R.id.sp_vin_selector);
        vins.setSelection(1);
        // The spinner's selection listener runs through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VIN0000000000002", new StorageManager(app).getSelectedVin());

        activity.findViewById(R.id.btn_next_threshold).performClick();
        assertEquals(SettingThresholdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    public static ScanResult result(BluetoothAdapter adapter, String mac, int rssi) {
        // No scan record is attached; only the device, the RSSI and the current elapsed-realtime
        // timestamp are set.
        return new ScanResult(adapter.getRemoteDevice(mac), null, rssi, SystemClock.elapsedRealtimeNanos());
    }
}
