/*
 * Builds a settings screen whose widgets read their starting state from the application-wide
 * StorageManager and write each change straight back to it, so there is no separate save step.
 * onCreate gets the binding and the StorageManager first, because every setup helper it then calls
 * uses both. Toggling the master switch or changing the scan mode also starts, stops or restarts
 * AutoLockForegroundService. The text summaries for the bound device, signal thresholds and
 * account channel are refreshed in onResume, so values edited in the child screens opened from
 * here show up on return.
 */
package com.cyvovik.bydautolock.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingsBinding;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private ActivitySettingsBinding binding;
    private StorageManager storageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run before the setup helpers below, since each one reads its initial widget state
        // from this StorageManager.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // 返回键
        binding.btnBack.setOnClickListener(v -> finish());

        setupMasterServiceSwitch();
        setupAutomationSwitches();
        setupCooldownSelectors();
        setupThemeMode();
        setupScanModeSelector();
        setupNavigationButtons();
        setupUpdateSection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners in this class never touch these summaries, so they are rebuilt here each
        // time the screen regains focus, for example after returning from the bluetooth, threshold
        // or auth screens.
        updateInfoSummaries();
    }

    private void setupMasterServiceSwitch() {
        // The checked state is set before the listener is attached, so syncing the switch to the
        // stored value does not start or stop the service.
        binding.switchServiceSettings.setChecked(storageManager.isServiceEnabled());
        binding.switchServiceSettings.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is saved before the service call, so it reflects the user's choice
            // even if starting the service fails.
            storageManager.setServiceEnabled(isChecked);
            Intent serviceIntent = new Intent(SettingsActivity.this, AutoLockForegroundService.class);
            if (isChecked) {
                // From API 26 on, a service started this way is expected to move itself into the
                // foreground shortly after starting; older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                Toast.makeText(SettingsActivity.this, "蓝牙感应守护已开启", Toast.LENGTH_SHORT).show();
            } else {
                stopService(serviceIntent);
                Toast.makeText(SettingsActivity.this, "蓝牙感应守护已关闭", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateInfoSummaries() {
        // 绑定设备
        String deviceName = storageManager.getDeviceName();
        String mac = storageManager.getDeviceMac();
        // A null or empty MAC counts as no bound device. The stored name is only shown when a MAC
        // exists, and a generic label replaces a null name.
        if (mac == null || mac.isEmpty()) {
            binding.tvCurrentDevice.setText("未绑定设备，点击前往搜索绑定");
        } else {
            binding.tvCurrentDevice.setText((deviceName != null ? deviceName : "已绑定设备") + " (" + mac + ")");
        }

        // 距离阈值
        int unlockRssi = storageManager.getUnlockRssi();
        int lockRssi = storageManager.getLockRssi();
        // The integers are printed as stored. For example, unlock -60 and lock -80 give "...: -60
        // dBm | ...: -80 dBm", with digits formatted for the device locale.
        binding.tvCurrentThresholds.setText(String.format(Locale.getDefault(), "靠近解锁: %d dBm | 远离锁车: %d dBm", unlockRssi, lockRssi));

        // 账号通道与授权模式
        String brand = storageManager.getBrandNetwork();
        boolean isGuest = storageManager.isGuestAccount();
        // The first label is the fallback for a null brand or any key not matched below. Calling
        // equals on the literal keeps a null brand from throwing.
        String displayBrand = "方程豹";
        if ("dynasty".equals(brand)) {
            displayBrand = "王朝";
        } else if ("ocean".equals(brand)) {
            displayBrand = "海洋";
        } else if ("denza".equals(brand)) {
            displayBrand = "腾势";
        } else if ("yangwang".equals(brand)) {
            displayBrand = "仰望";
        }
        // The guest flag selects one of two mode labels, which are appended after the channel
        // label.
        binding.tvCurrentAccount.setText(displayBrand + "通道 · " + (isGuest ? "亲友/副号授权模式" : "车主主账号模式"));
    }

    private void setupAutomationSwitches() {
        // Each checkbox writes its flag on every change, with no other side effect on this screen.
        binding.cbAutoUnlock.setChecked(storageManager.isAutoUnlockOnApproach());
        binding.cbAutoUnlock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setAutoUnlockOnApproach(isChecked);
        });

        binding.cbAutoLock.setChecked(storageManager.isAutoLockOnDeparture());
        binding.cbAutoLock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setAutoLockOnDeparture(isChecked);
        });
    }

    private void setupCooldownSelectors() {
        String[] options = getResources().getStringArray(R.array.cooldown_options);
        // Index i of the option strings is taken to mean values[i] seconds. If the resource array
        // has more than six entries, the listeners' length check ignores the extra positions.
        int[] values = {10, 20, 30, 60, 120, 300};

        // --- 解锁冷却时长选择器 ---
        ArrayAdapter<String> unlockAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        unlockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spUnlockCooldown.setAdapter(unlockAdapter);
        
        int currentUnlockSeconds = storageManager.getUnlockCooldownSeconds();
        // This is the fallback when the stored value is not in the list. For example, a stored 45
        // matches nothing, so the third option (30 s) is shown, and selecting it persists 30.
        int unlockIndex = 2; // 默认 30s
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentUnlockSeconds) {
                unlockIndex = i;
                break;
            }
        }
        binding.spUnlockCooldown.setSelection(unlockIndex);

        binding.spUnlockCooldown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < values.length) {
                    storageManager.setUnlockCooldownSeconds(values[position]);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The cooldown checkbox only enables or disables the spinner. Unchecking it keeps the
        // chosen seconds stored, so re-enabling restores the previous duration.
        boolean isUnlockCdEnabled = storageManager.isUnlockCooldownEnabled();
        binding.spUnlockCooldown.setEnabled(isUnlockCdEnabled);
        binding.cbUnlockCooldown.setChecked(isUnlockCdEnabled);

        binding.cbUnlockCooldown.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setUnlockCooldownEnabled(isChecked);
            binding.spUnlockCooldown.setEnabled(isChecked);
        });

        // --- 锁车冷却时长选择器 ---
        ArrayAdapter<String> lockAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        lockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spLockCooldown.setAdapter(lockAdapter);

        int currentLockSeconds = storageManager.getLockCooldownSeconds();
        // Uses the same fallback to index 2 as the unlock selector when the stored seconds match
        // no entry.
        int lockIndex = 2;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentLockSeconds) {
                lockIndex = i;
                break;
            }
        }
        binding.spLockCooldown.setSelection(lockIndex);

        binding.spLockCooldown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < values.length) {
                    storageManager.setLockCooldownSeconds(values[position]);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        boolean isLockCdEnabled = storageManager.isLockCooldownEnabled();
        binding.spLockCooldown.setEnabled(isLockCdEnabled);
        binding.cbLockCooldown.setChecked(isLockCdEnabled);

        binding.cbLockCooldown.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setLockCooldownEnabled(isChecked);
            binding.spLockCooldown.setEnabled(isChecked);
        });
    }

    private void setupThemeMode() {
        // Theme codes: 1 checks the light button, 2 the dark button, and any other stored value
        // checks the follow-system button.
        int currentTheme = storageManager.getThemeMode();
        if (currentTheme == 1) {
            binding.rbThemeLight.setChecked(true);
        } else if (currentTheme == 2) {
            binding.rbThemeDark.setChecked(true);
        } else {
            binding.rbThemeSystem.setChecked(true);
        }

        binding.rgThemeMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Stays 0 for the system button or any other checked id, which matches how a value
            // other than 1 or 2 is read above.
            int newMode = 0;
            if (checkedId == R.id.rb_theme_light) {
                newMode = 1;
            } else if (checkedId == R.id.rb_theme_dark) {
                newMode = 2;
            }
            
            // Writes only on an actual change, so the initial radio sync and re-checking the
            // current mode cause no write.
            if (newMode != storageManager.getThemeMode()) {
                storageManager.setThemeMode(newMode);
            }
        });
    }

    private void setupScanModeSelector() {
        String[] options = getResources().getStringArray(R.array.ble_scan_mode_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spBleScanMode.setAdapter(adapter);

        // The stored mode is used directly as the spinner position. An out-of-range value leaves
        // the spinner at its default first item.
        int currentMode = storageManager.getBleScanMode();
        if (currentMode >= 0 && currentMode < options.length) {
            binding.spBleScanMode.setSelection(currentMode);
        }

        binding.spBleScanMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Comparing against the stored mode keeps the spinner's own selection callback for
                // the current position, or re-picking the same item, from restarting the service.
                if (position != storageManager.getBleScanMode()) {
                    storageManager.setBleScanMode(position);
                    
                    // 如果服务正在运行，重新启动它以应用最新的扫描模式
                    if (storageManager.isServiceEnabled()) {
                        Intent intent = new Intent(SettingsActivity.this, AutoLockForegroundService.class);
                        // stopService runs before the start so a running instance is torn down,
                        // rather than just receiving another start command.
                        stopService(intent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setupNavigationButtons() {
        binding.btnOpenBluetooth.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, SettingBluetoothActivity.class));
        });

        binding.btnOpenThreshold.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, SettingThresholdActivity.class));
        });

        binding.btnOpenAuth.setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, SettingAuthActivity.class));
        });

        // Tries the per-package battery-optimization exemption request first. If launching it
        // throws (for example, no activity handles the action), it falls back to the general
        // optimization list. If that also fails, it shows a toast.
        binding.btnSettingsBattery.setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e2) {
                    Toast.makeText(SettingsActivity.this, "无法打开系统电池优化设置", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupUpdateSection() {
        // The version is not read from the package, and the same text goes into the badge, the
        // info line and the footer.
        String versionName = "v1.4";
        int versionCode = BuildConfig.VERSION_CODE;
        String versionText = versionName + " (Build " + versionCode + ")";
        
        binding.tvSettingsVersionBadge.setText(versionText);
        
        binding.tvSettingsVersionInfo.setText("当前版本：" + versionText + " · 20261117");
        
        binding.tvFooterVersion.setText(versionText);

        // 绑定立即更新按钮
        binding.btnCheckUpdate.setOnClickListener(v -> {
            // The toast is shown before the launch attempt, so it appears even when no browser can
            // open the link. In that case the failure toast follows it.
            Toast.makeText(this, "正在打开下载链接，请下载后直接覆盖安装...", Toast.LENGTH_LONG).show();
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/Taishan-debug.apk"));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(this, "无法调用浏览器下载: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // 绑定复制地址按钮
        binding.btnCopyUpdateUrl.setOnClickListener(v -> {
            // Copying happens only when the clipboard service is available, and the confirmation
            // toast is shown only in that case.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Taishan APK Update URL", "https://updates.example/Taishan-debug.apk");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "下载直链已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
