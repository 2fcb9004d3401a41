/*
 * Sets up process-wide state when the app starts. It publishes a static instance, applies the
 * theme and starts logging, then builds a StorageManager whose stored brand and network choose the
 * config for the shared vehicle service holder. Stored credentials, PIN, session tokens and
 * vehicle metadata are pushed into that service, with defaults used for missing values, and two
 * listeners write refreshed tokens and metadata back to storage. Last, it stores cached status
 * values, a VIN and an empower ID when none are stored.
 */
package com.cyvovik.bydautolock;

import android.app.Application;
import android.util.Log;

import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

/**
 * Main Application class.
 *
 * Extends [Application] to provide a global context and handles the early initialization
 * of [StorageManager], [BydVehicleService], and [LogManager] as soon as the process starts.
 */
public class BydAutoLockApplication extends Application {

    private static final String TAG = "BydAutoLockApp";
    private static BydAutoLockApplication instance;
    private StorageManager storageManager;

    /**
     * Returns null until onCreate has run.
     */
    public static BydAutoLockApplication getInstance() {
        return instance;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the setup steps, so getInstance already returns this object while they
        // run.
        instance = this;

        // Apply user-selected theme mode (system, light, dark) globally on startup
        StorageManager.applyTheme(this);

        // 1. Initialize LogManager for system tracing
        LogManager.init(this);

        // 2. Initialize StorageManager & restore service states on startup
        storageManager = new StorageManager(this);
        // Reads brand and network from storage, so the StorageManager must be created first; the
        // config is built only here, once per process.
        BydConfig config = BydConfig.china(
                storageManager.getTargetBrand(),
                storageManager.getBrandNetwork()
        );
        BydServiceHolder.init(config);

        // Initialize and apply guest account status immediately
        if (BydServiceHolder.getInstance() != null) {
            BydServiceHolder.getInstance().setGuestAccount(storageManager.isGuestAccount());
        }

        String user = storageManager.getUsername();
        if (user == null || user.isEmpty()) {
            user = "10000000000"; // Fallback default
        }
        String pass = storageManager.getPassword();
        if (pass == null || pass.isEmpty()) {
            pass = "YOUR_PASSWORD"; // Fallback default
        }
        String pin = storageManager.getPin();
        // The null check comes first so length() is never called on null; any length other than 6
        // is replaced, e.g. a stored "1234" becomes "000000".
        if (pin == null || pin.isEmpty() || pin.length() != 6) {
            pin = "000000"; // Fallback default (6 digits)
        }

        // Credentials and PIN go to the holder even when getInstance returned no service.
        BydServiceHolder.setCredentials(user, pass);
        BydServiceHolder.setControlPin(pin);

        // If we have cached network tokens, restore them to the BydVehicleService singleton on start
        BydVehicleService bydService = BydServiceHolder.getInstance();
        // With no service, no tokens are restored and no listeners are registered, so refreshed
        // tokens are not saved to storage.
        if (bydService != null) {
            String uId = storageManager.getUserId();
            // Each token is set only when non-empty; otherwise the service keeps its own value.
            if (uId != null && !uId.isEmpty()) bydService.setUserId(uId);

            String sign = storageManager.getSignToken();
            if (sign != null && !sign.isEmpty()) bydService.setSignToken(sign);

            String encry = storageManager.getEncryToken();
            if (encry != null && !encry.isEmpty()) bydService.setEncryToken(encry);

            String empId = storageManager.getEmpowerId();
            if (empId == null || empId.isEmpty()) {
                empId = "YOUR_EMPOWER_ID"; // Fallback default
            }
            // Always set, using the default when storage has none, unlike the tokens above.
            bydService.setEmpowerId(empId);
            // Passed as stored, with no null or empty check.
            bydService.setPermissionStatus(storageManager.getPermissionStatus());
            bydService.setVehicleState(storageManager.getVehicleState());

            String realId = storageManager.getNRealcarId();
            if (realId != null && !realId.isEmpty()) bydService.setNRealcarId(realId);
            bydService.setEnergyType(storageManager.getEnergyType());

            // Set up the listeners so refreshed metadata and session tokens are saved back to the storage manager
            bydService.setAuthMetadataListener((empowerId, permissionStatus, vehicleState, nRealcarId, energyType) -> {
                // Each field is written only when non-null and non-empty, so a refresh that
                // returns some fields blank does not erase the stored values.
                if (empowerId != null && !empowerId.isEmpty()) {
                    storageManager.setEmpowerId(empowerId);
                }
                if (permissionStatus != null && !permissionStatus.isEmpty()) {
                    storageManager.setPermissionStatus(permissionStatus);
                }
                if (vehicleState != null && !vehicleState.isEmpty()) {
                    storageManager.setVehicleState(vehicleState);
                }
                if (nRealcarId != null && !nRealcarId.isEmpty()) {
                    storageManager.setNRealcarId(nRealcarId);
                }
                if (energyType != null && !energyType.isEmpty()) {
                    storageManager.setEnergyType(energyType);
                }
            });

            bydService.setSessionListener(new BydVehicleService.SessionListener() {
                @Override
                public void onSessionUpdated(String uid, String st, String et) {
                    // Like the metadata listener, this skips blank values and keeps the stored
                    // token.
                    if (storageManager != null) {
                        if (uid != null && !uid.isEmpty()) storageManager.setUserId(uid);
                        if (st != null && !st.isEmpty()) storageManager.setSignToken(st);
                        if (et != null && !et.isEmpty()) storageManager.setEncryToken(et);
                        Log.d(TAG, "Persisted updated session tokens to StorageManager.");
                    }
                }

                @Override
                public void onSessionExpired() {
                    // Only logged; the stored tokens are not cleared.
                    Log.w(TAG, "BYD session expired.");
                }
            });

            Log.d(TAG, "Restored BYD service tokens and empower metadata on startup.");
        }

        // 3. Initialize cached/mockup values if none are stored
        if (storageManager.getCachedLocked() <= 0) storageManager.setCachedLocked(2);
        // Zero or negative counts as unset, so a real stored 0 is overwritten on every start, e.g.
        // a cached battery of 0 becomes 88.
        if (storageManager.getCachedWindow() <= 0) storageManager.setCachedWindow(1);
        if (storageManager.getCachedBattery() <= 0) storageManager.setCachedBattery(88);
        if (storageManager.getCachedRange() <= 0.0) storageManager.setCachedRange(550.0);
        // Seeded with the current time, so an empty status time never stays at zero.
        if (storageManager.getCachedStatusTime() <= 0L) storageManager.setCachedStatusTime(System.currentTimeMillis());

        // Preset default VIN and empower ID when none are stored
        if (storageManager.getSelectedVin() == null || storageManager.getSelectedVin().isEmpty()) {
            // The VIN list is replaced only when no VIN is selected, so a stored list without a
            // selection is overwritten.
            storageManager.setSelectedVin("VIN00000000000000");
            storageManager.setVins("VIN00000000000000");
        }
        // The service already got a default empower ID above, but storage is written only here and
        // only when it holds none.
        if (storageManager.getEmpowerId() == null || storageManager.getEmpowerId().isEmpty()) {
            storageManager.setEmpowerId("YOUR_EMPOWER_ID");
        }
    }
}
