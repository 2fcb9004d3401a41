/*
 * Picks the Bluetooth device that the auto-lock service follows and the vehicle it acts on. The
 * scan toggle starts or stops an unfiltered BLE scan (asking for the scan permissions first), and
 * each result adds or updates one row per MAC with name, MAC and RSSI. A tap on a row stores that
 * device's MAC and name in StorageManager, where AutoLockForegroundService reads its scan target.
 * The VIN spinner lists the VINs saved at login and stores the chosen one as the selected VIN.
 * Next moves on to SettingThresholdActivity once a device is stored.
 */
package com.cyvovik.bydautolock.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingBluetoothBinding;
import com.cyvovik.bydautolock.databinding.ItemBluetoothDeviceBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the scan list and scanner between startScan and stopScan. The isScanning flag is what the
 * toggle, Next and onPause check, and scanner is only used while that flag is true.
 */
public class SettingBluetoothActivity extends AppCompatActivity {
    private static final String TAG = "SettingBluetooth";
    /**
     * Only a permission result carrying this code leads to a scan; results for any other code are
     * ignored.
     */
    private static final int REQUEST_SCAN_PERMISSIONS = 1001;

    private ActivitySettingBluetoothBinding binding;
    private StorageManager storageManager;
    /**
     * One entry per MAC in order of discovery; a later result for the same MAC replaces its entry.
     */
    private final List<ScanResult> devices = new ArrayList<>();
    /**
     * The adapter reads devices directly by index, so every change to devices must be followed by
     * a matching notify call or the rows go stale.
     */
    private final DeviceAdapter deviceAdapter = new DeviceAdapter();
    /**
     * Set by startScan before isScanning turns true and reused by stopScan; it is not cleared
     * after a stop.
     */
    private BluetoothLeScanner scanner;
    /**
     * True from a successful startScan until stopScan or onScanFailed. It decides what the toggle
     * does and whether stopScan touches the scanner.
     */
    private boolean isScanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        // Scan callbacks are delivered on the main looper, so the list is only touched there.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A linear search by MAC keeps one row per device. A device seen first at -70 dBm and
            // again at -55 dBm keeps its row, and that row now shows -55 dBm.
            String mac = result.getDevice().getAddress();
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDevice().getAddress().equals(mac)) {
                    devices.set(i, result);
                    // Only the row that changed is rebound. The count in the header is unchanged,
                    // so it is not refreshed on this path.
                    deviceAdapter.notifyItemChanged(i);
                    return;
                }
            }
            devices.add(result);
            deviceAdapter.notifyItemInserted(devices.size() - 1);
            // The header count changes only when a new MAC is appended, so it is refreshed only
            // here.
            updateScanHeader();
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogManager.log(TAG, "BLE 扫描失败，错误码：" + errorCode);
            // Clearing the flag means a later stopScan does nothing, and the next tap on the
            // toggle starts a fresh scan.
            isScanning = false;
            binding.btnScanToggle.setText(getString(R.string.btn_scan_ble));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingBluetoothBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // This is the application-wide StorageManager, so the values stored here are the same ones
        // other screens read.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        binding.rvBleDevices.setLayoutManager(new LinearLayoutManager(this));
        binding.rvBleDevices.setAdapter(deviceAdapter);
        // At this point the list is empty, so the header shows zero. showActiveDevice shows any
        // device stored in an earlier session.
        updateScanHeader();
        showActiveDevice();
        setupVinSelector();

        // The toggle has three cases: stop a running scan, start one if every permission is
        // granted, or request them. onRequestPermissionsResult then starts the scan if they are
        // granted.
        binding.btnScanToggle.setOnClickListener(v -> {
            if (isScanning) {
                stopScan();
            } else if (hasScanPermissions(this)) {
                startScan();
            } else {
                ActivityCompat.requestPermissions(this, scanPermissions(), REQUEST_SCAN_PERMISSIONS);
            }
        });

        binding.btnNextThreshold.setOnClickListener(v -> {
            // Next is refused until a device MAC is stored, whether it was picked now or earlier.
            // The VIN selection is not checked here.
            String mac = storageManager.getDeviceMac();
            if (mac == null || mac.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_select_device_required), Toast.LENGTH_SHORT).show();
                return;
            }
            // Stopping before leaving ends the scan right away. onPause would call stopScan as
            // well, and that second call simply returns.
            stopScan();
            startActivity(new Intent(this, SettingThresholdActivity.class));
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A scan left running after the screen is gone would drain the battery.
        stopScan();
    }

    /**
     * Android 12 and later need the Bluetooth scan/connect permissions (connect for the device
     * name); older versions need fine location for BLE scan results. SettingThresholdActivity's
     * measurement uses the same two helpers.
     */
    static String[] scanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Returns true only when each permission from scanPermissions is granted; a single missing one
     * gives false. Both setting screens use it.
     */
    static boolean hasScanPermissions(Context context) {
        for (String permission : scanPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_SCAN_PERMISSIONS) return;
        // The permissions are checked again instead of reading grantResults, so a partial grant
        // counts as a refusal and shows the toast.
        if (hasScanPermissions(this)) {
            startScan();
        } else {
            Toast.makeText(this, getString(R.string.toast_permissions_required), Toast.LENGTH_SHORT).show();
        }
    }

    private void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // If Bluetooth is missing or off, the method stops here with a toast, before the list, the
        // flag or the button change.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.toast_enable_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Toast.makeText(this, getString(R.string.toast_scanner_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each scan starts from an empty list, so only devices in range now are shown.
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        updateScanHeader();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // The flag and the button text change before the scan starts, so stopScan and onPause see
        // it as running.
        isScanning = true;
        binding.btnScanToggle.setText(getString(R.string.btn_stop_scan_ble));
        // A null filter list means every advertising device nearby is reported, not only one MAC.
        scanner.startScan(null, settings, scanCallback);
        LogManager.log(TAG, "开始扫描附近 BLE 设备");
    }

    private void stopScan() {
        // Calling this when no scan is running does nothing, so onPause and Next can both call it
        // freely.
        if (!isScanning) return;
        isScanning = false;
        binding.btnScanToggle.setText(getString(R.string.btn_scan_ble));
        // The same callback object that was passed to startScan identifies which scan to stop.
        scanner.stopScan(scanCallback);
        LogManager.log(TAG, "停止扫描，共发现 " + devices.size() + " 个设备");
    }

    private void updateScanHeader() {
        binding.tvScanHeader.setText(getString(R.string.discovered_ble_header, devices.size()));
    }

    private void showActiveDevice() {
        String mac = storageManager.getDeviceMac();
        if (mac == null || mac.isEmpty()) {
            binding.tvActiveDeviceInfo.setText(getString(R.string.no_device_selected));
        } else {
            // The row text is the name followed by the MAC in brackets. For example, a null name
            // with MAC AA:BB:CC:DD:EE:FF gives the unspecified-device label followed by
            // (AA:BB:CC:DD:EE:FF).
            binding.tvActiveDeviceInfo.setText(displayName(storageManager.getDeviceName()) + " (" + mac + ")");
        }
    }

    private String displayName(String name) {
        // A null name and an empty name both fall back to the unspecified-device label.
        return name != null && !name.isEmpty() ? name : getString(R.string.unspecified_device);
    }

    private void selectDevice(ScanResult result) {
        String mac = result.getDevice().getAddress();
        // A device that advertises no name gives null here. That null is stored and logged as is,
        // and only the toast uses the fallback label.
        String name = result.getDevice().getName();
        storageManager.setDeviceMac(mac);
        storageManager.setDeviceName(name);
        showActiveDevice();
        LogManager.log(TAG, "已绑定设备：" + name + "（" + mac + "）");
        Toast.makeText(this, getString(R.string.toast_selected_device, displayName(name)), Toast.LENGTH_SHORT).show();
    }

    private void setupVinSelector() {
        // The VINs saved at login, comma-separated; an empty string gives an empty spinner.
        String vinsStr = storageManager.getVins();
        // For example, "V1,V2" gives two entries. Nothing is trimmed, so any spaces around the
        // commas stay in the VIN strings.
        String[] vins = vinsStr == null || vinsStr.isEmpty() ? new String[0] : vinsStr.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vins);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spVinSelector.setAdapter(adapter);

        String selectedVin = storageManager.getSelectedVin();
        // This preselects the stored VIN. If it is not in the list, the spinner stays on its first
        // entry, and the initial selection report then stores that entry.
        for (int i = 0; i < vins.length; i++) {
            if (vins[i].equals(selectedVin)) {
                binding.spVinSelector.setSelection(i);
                break;
            }
        }

        binding.spVinSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial position; only a different VIN is stored.
                if (!vins[position].equals(storageManager.getSelectedVin())) {
                    // The position indexes the same vins array the adapter was built from, so it
                    // always matches the row the user picked.
                    storageManager.setSelectedVin(vins[position]);
                    LogManager.log(TAG, "已选择车辆 VIN：" + vins[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Each row mirrors the entry in devices at the same index.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
        private class Holder extends RecyclerView.ViewHolder {
            final ItemBluetoothDeviceBinding row;

            Holder(ItemBluetoothDeviceBinding row) {
                super(row.getRoot());
                this.row = row;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The parent is passed only for layout parameters; the RecyclerView attaches the row
            // itself.
            return new Holder(ItemBluetoothDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ScanResult result = devices.get(position);
            holder.row.tvDeviceName.setText(displayName(result.getDevice().getName()));
            holder.row.tvDeviceMac.setText(result.getDevice().getAddress());
            // The RSSI is formatted as a plain integer, so a reading of -62 shows as "-62 dBm".
            holder.row.tvDeviceRssi.setText(String.format(Locale.getDefault(), "%d dBm", result.getRssi()));
            // The position is read when the row is tapped, not when it was bound. The stored
            // result is therefore the one currently in that row, including the newest update for
            // its MAC.
            holder.itemView.setOnClickListener(v -> selectDevice(devices.get(holder.getAdapterPosition())));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }
}
