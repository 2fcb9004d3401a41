/*
 * Collects account username, password, six-digit PIN, guest flag and brand network, and verifies
 * them by logging in and fetching the vehicle list. Saved values prefill the form, and the brand
 * spinner writes each choice to storage immediately. The test chains two asynchronous callbacks: a
 * successful login triggers the vehicle-list fetch. Only a non-empty list saves credentials,
 * tokens and VINs, sets hasCredentials and moves on to SettingBluetoothActivity. Progress is
 * echoed to an on-screen console through logToConsole, which any thread may call.
 */
package com.cyvovik.bydautolock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivitySettingAuthBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity to setup and test BYD China account credentials.
 * Features brand selection, login test, vehicle VIN retrieval, and debug console.
 */
public class SettingAuthActivity extends AppCompatActivity {
    private static final String TAG = "SettingAuthActivity";
    /**
     * Spinner positions index this array, so its order has to line up with the entries of the
     * brand_network_options resource shown in the spinner.
     */
    private static final String[] BRAND_NETWORKS = {"dynasty", "ocean", "denza", "yangwang", "fangchengbao"};

    private ActivitySettingAuthBinding binding;
    private StorageManager storageManager;
    /**
     * Only used inside runOnUiThread, so all formatting happens on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        BydAutoLockApplication app = (BydAutoLockApplication) getApplication();
        // Storage comes from the application object; the cast requires the app to run as
        // BydAutoLockApplication.
        storageManager = app.getStorageManager();

        loadSavedConfig();
        setupBrandSpinner();
        
        binding.btnTestConnection.setOnClickListener(v -> testConnectionAndSave());
    }

    private void setupBrandSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.brand_network_options));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spBrandNetwork.setAdapter(adapter);
        
        // Initial selection
        binding.spBrandNetwork.setSelection(brandIndex(storageManager.getBrandNetwork()));
        
        binding.spBrandNetwork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the array, e.g. if the resource lists more entries, are ignored
                // and nothing is stored.
                if (position >= 0 && position < BRAND_NETWORKS.length) {
                    storageManager.setBrandNetwork(BRAND_NETWORKS[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Linear search returning the array position; "ocean" gives 1. A null or unknown value gives
     * 0, because equals against null is false.
     */
    private int brandIndex(String network) {
        for (int i = 0; i < BRAND_NETWORKS.length; i++) {
            if (BRAND_NETWORKS[i].equals(network)) {
                return i;
            }
        }
        return 0;
    }

    private void loadSavedConfig() {
        binding.etUsername.setText(storageManager.getUsername());
        binding.etPassword.setText(storageManager.getPassword());
        binding.etPin.setText(storageManager.getPin());
        binding.swGuestAccount.setChecked(storageManager.isGuestAccount());
    }

    /**
     * Logcat output happens at once on the calling thread; the console update is posted to the UI
     * thread. The full text is rebuilt on each call, and the scroll is posted so that it runs
     * after the new text is laid out.
     */
    private void logToConsole(String message) {
        Log.d(TAG, message);
        runOnUiThread(() -> {
            String timestamp = timeFormat.format(new Date());
            String currentText = binding.tvConsoleText.getText().toString();
            // A leading newline keeps each entry on its own line below the status text set when a
            // test starts.
            String newText = currentText + "\n[" + timestamp + "] " + message;
            binding.tvConsoleText.setText(newText);
            
            // Auto scroll to bottom
            binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
        });
    }

    private void testConnectionAndSave() {
        String username = binding.etUsername.getText().toString().trim();
        // The password is trimmed like the other fields, so leading or trailing spaces are dropped
        // both in the test and in what gets saved.
        String password = binding.etPassword.getText().toString().trim();
        String pin = binding.etPin.getText().toString().trim();

        // Only the PIN's length is checked, not that it is all digits. One shared toast covers an
        // empty username, an empty password and a wrong PIN length.
        if (username.isEmpty() || password.isEmpty() || pin.length() != 6) {
            Toast.makeText(this, getString(R.string.toast_pin_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Freeze UI with overlay
        binding.layoutProgressOverlay.setVisibility(View.VISIBLE);
        // Resets the console so each test starts from a fresh log.
        binding.tvConsoleText.setText(getString(R.string.status_starting_test));
        
        logToConsole(getString(R.string.log_configuring_region, "CN"));
        // Logs the spinner's display label, not the network key stored for it.
        logToConsole(getString(R.string.log_brand_selected, binding.spBrandNetwork.getSelectedItem().toString()));

        // Configure Client and Service
        storageManager.setGuestAccount(binding.swGuestAccount.isChecked());
        
        // The holder is initialised with the China config built from stored brand values, and only
        // then given credentials and PIN.
        BydServiceHolder.init(
                BydConfig.china(storageManager.getTargetBrand(), storageManager.getBrandNetwork())
        );
        BydServiceHolder.setCredentials(username, password);
        BydServiceHolder.setControlPin(pin);
        
        BydVehicleService service = BydServiceHolder.getInstance();
        if (service != null) {
            // The guest flag is also passed straight to the service instance used for this login.
            service.setGuestAccount(binding.swGuestAccount.isChecked());
        }
        
        logToConsole(getString(R.string.log_authenticating, username));
        
        service.login(username, password, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                // Called from the login callback; logToConsole handles the hop to the UI thread
                // itself.
                logToConsole(getString(R.string.log_login_success, userId));
                logToConsole(getString(R.string.log_fetching_vins));

                service.fetchVehicleList(new BydApiCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> vins) {
                        // Wrapped in runOnUiThread so views are touched on the UI thread, whatever
                        // thread delivers the callback.
                        runOnUiThread(() -> {
                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                            // A null or empty list saves nothing and leaves the user on this
                            // screen to retry.
                            if (vins == null || vins.isEmpty()) {
                                logToConsole(getString(R.string.log_no_vehicles_warning));
                                Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_no_vehicles), Toast.LENGTH_LONG).show();
                                return;
                            }

                            logToConsole(getString(R.string.log_vins_found, vins.size(), vins.toString()));

                            // Save credentials and vehicle list to Storage
                            storageManager.setUsername(username);
                            storageManager.setPassword(password);
                            storageManager.setPin(pin);
                            storageManager.setUserId(userId);
                            storageManager.setSignToken(service.getSignToken());
                            storageManager.setEncryToken(service.getEncryToken());
                            String empId = service.getEmpowerId();
                            // Empower id and real-car id only overwrite storage when non-empty, so
                            // previously stored values survive an empty response.
                            if (empId != null && !empId.isEmpty()) {
                                storageManager.setEmpowerId(empId);
                            }
                            storageManager.setPermissionStatus(service.getPermissionStatus());
                            storageManager.setVehicleState(service.getVehicleState());
                            String realId = service.getNRealcarId();
                            if (realId != null && !realId.isEmpty()) {
                                storageManager.setNRealcarId(realId);
                            }
                            storageManager.setEnergyType(service.getEnergyType());
                            
                            // Joins with commas and no trailing separator: ["A", "B"] gives "A,B".
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < vins.size(); i++) {
                                sb.append(vins.get(i));
                                if (i < vins.size() - 1) sb.append(",");
                            }
                            storageManager.setVins(sb.toString());
                            String currentSelected = storageManager.getSelectedVin();
                            // A prior selection is kept if it is still in the returned list;
                            // otherwise the first VIN is selected.
                            if (currentSelected == null || !vins.contains(currentSelected)) {
                                storageManager.setSelectedVin(vins.get(0));
                            }
                            // The credentials flag is set last, after every other value has been
                            // written.
                            storageManager.setHasCredentials(true);
                            
                            logToConsole(getString(R.string.log_save_success));
                            Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_connection_verified), Toast.LENGTH_SHORT).show();
                            
                            // Continue to Bluetooth setup
                            Intent intent = new Intent(SettingAuthActivity.this, SettingBluetoothActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so going back from Bluetooth setup does
                            // not return here.
                            finish();
                        });
                    }

                    @Override
                    public void onError(String msg, Exception e) {
                        runOnUiThread(() -> {
                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                            // The error text is chosen in order: the callback's message, then the
                            // exception's message, then fixed fallback text.
                            String displayMsg = msg != null ? msg : (e != null ? e.getMessage() : "未知错误");
                            Log.e(TAG, "Fetch vehicle list failed", e);
                            logToConsole(getString(R.string.log_fetch_failed, displayMsg));
                            Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_fetch_vins_failed), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }

            @Override
            public void onError(String msg, Exception e) {
                runOnUiThread(() -> {
                    binding.layoutProgressOverlay.setVisibility(View.GONE);
                    // Same precedence as the fetch error, with a different fallback text for login
                    // failure.
                    String displayMsg = msg != null ? msg : (e != null ? e.getMessage() : "账号或密码错误");
                    Log.e(TAG, "Authentication failed", e);
                    logToConsole(getString(R.string.log_auth_failed, displayMsg));
                    Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_auth_failed), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
