/*
 * Keeps every setting and cached value of the app in one SharedPreferences file, so a value
 * written by one screen or the service is read back by any other, also after a restart. Each
 * getter returns its default until the matching setter has written a value. Doubles are stored as
 * their raw long bits. applyTheme and setThemeMode map the theme code (1 light, 2 dark, else follow
 * the system) to the AppCompat night mode, so a new pick takes effect at once.
 */
package com.cyvovik.bydautolock.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class StorageManager {

    private static final String PREFS_NAME = "byd_autolock_prefs";
    private static final String KEY_THEME_MODE = "theme_mode";

    private final SharedPreferences prefs;

    public StorageManager(Context context) {
        prefs = prefsOf(context);
    }

    private static SharedPreferences prefsOf(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void applyTheme(Context context) {
        applyThemeCode(prefsOf(context).getInt(KEY_THEME_MODE, 0));
    }

    private static void applyThemeCode(int code) {
        AppCompatDelegate.setDefaultNightMode(code == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : code == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private String getStr(String key, String def) { return prefs.getString(key, def); }
    private void putStr(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private int getInt(String key, int def) { return prefs.getInt(key, def); }
    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private boolean getBool(String key, boolean def) { return prefs.getBoolean(key, def); }
    private void putBool(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private long getLong(String key, long def) { return prefs.getLong(key, def); }
    private void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private double getDouble(String key, double def) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : def;
    }
    private void putDouble(String key, double value) { putLong(key, Double.doubleToRawLongBits(value)); }

    // Account and session
    public boolean hasCredentials() { return getBool("has_credentials", false); }
    public void setHasCredentials(boolean value) { putBool("has_credentials", value); }
    public String getUsername() { return getStr("username", ""); }
    public void setUsername(String value) { putStr("username", value); }
    public String getPassword() { return getStr("password", ""); }
    public void setPassword(String value) { putStr("password", value); }
    public String getPin() { return getStr("pin", ""); }
    public void setPin(String value) { putStr("pin", value); }
    public boolean isGuestAccount() { return getBool("guest_account", false); }
    public void setGuestAccount(boolean value) { putBool("guest_account", value); }
    /** One of the network keys of SettingAuthActivity; "dynasty" matches BydConfig.china(). */
    public String getBrandNetwork() { return getStr("brand_network", "dynasty"); }
    public void setBrandNetwork(String value) { putStr("brand_network", value); }
    /** Nothing writes it; "1" is the target brand of BydConfig.china(). */
    public String getTargetBrand() { return getStr("target_brand", "1"); }
    public String getUserId() { return getStr("user_id", ""); }
    public void setUserId(String value) { putStr("user_id", value); }
    public String getSignToken() { return getStr("sign_token", ""); }
    public void setSignToken(String value) { putStr("sign_token", value); }
    public String getEncryToken() { return getStr("encry_token", ""); }
    public void setEncryToken(String value) { putStr("encry_token", value); }
    public String getEmpowerId() { return getStr("empower_id", ""); }
    public void setEmpowerId(String value) { putStr("empower_id", value); }
    public String getPermissionStatus() { return getStr("permission_status", ""); }
    public void setPermissionStatus(String value) { putStr("permission_status", value); }
    public String getVehicleState() { return getStr("vehicle_state", ""); }
    public void setVehicleState(String value) { putStr("vehicle_state", value); }
    public String getNRealcarId() { return getStr("n_realcar_id", ""); }
    public void setNRealcarId(String value) { putStr("n_realcar_id", value); }
    public String getEnergyType() { return getStr("energy_type", ""); }
    public void setEnergyType(String value) { putStr("energy_type", value); }

    // Vehicles: the list is comma-separated, e.g. "A,B"; no VIN selected is null.
    public String getVins() { return getStr("vins", ""); }
    public void setVins(String value) { putStr("vins", value); }
    public String getSelectedVin() { return getStr("selected_vin", null); }
    public void setSelectedVin(String value) { putStr("selected_vin", value); }

    // Bluetooth device and RSSI thresholds (dBm); an empty MAC means no device is bound.
    public String getDeviceMac() { return getStr("device_mac", ""); }
    public void setDeviceMac(String value) { putStr("device_mac", value); }
    public String getDeviceName() { return getStr("device_name", null); }
    public void setDeviceName(String value) { putStr("device_name", value); }
    public int getUnlockRssi() { return getInt("unlock_rssi", -60); }
    public void setUnlockRssi(int value) { putInt("unlock_rssi", value); }
    public int getLockRssi() { return getInt("lock_rssi", -80); }
    public void setLockRssi(int value) { putInt("lock_rssi", value); }
    /** Smoothing factor of the service's moving average; nothing writes it. */
    public float getRssiAlpha() { return prefs.getFloat("rssi_alpha", 0.3f); }

    // Cached vehicle status; zero (or less) means unknown.
    public int getCachedBattery() { return getInt("cached_battery", 0); }
    public void setCachedBattery(int value) { putInt("cached_battery", value); }
    public double getCachedRange() { return getDouble("cached_range", 0.0); }
    public void setCachedRange(double value) { putDouble("cached_range", value); }
    /** 2 locked, 1 unlocked. */
    public int getCachedLocked() { return getInt("cached_locked", 0); }
    public void setCachedLocked(int value) { putInt("cached_locked", value); }
    /** 1 closed, 2 open. */
    public int getCachedWindow() { return getInt("cached_window", 0); }
    public void setCachedWindow(int value) { putInt("cached_window", value); }
    public long getCachedStatusTime() { return getLong("cached_status_time", 0L); }
    public void setCachedStatusTime(long value) { putLong("cached_status_time", value); }

    // Last known car position, the geofence centre.
    public double getLastVehicleLat() { return getDouble("last_vehicle_lat", 0.0); }
    public void setLastVehicleLat(double value) { putDouble("last_vehicle_lat", value); }
    public double getLastVehicleLng() { return getDouble("last_vehicle_lng", 0.0); }
    public void setLastVehicleLng(double value) { putDouble("last_vehicle_lng", value); }
    public long getLastVehicleTime() { return getLong("last_vehicle_time", 0L); }
    public void setLastVehicleTime(long value) { putLong("last_vehicle_time", value); }
    public void setLastVehicleSource(String value) { putStr("last_vehicle_source", value); }

    // Service and automation settings
    public boolean isServiceEnabled() { return getBool("service_enabled", false); }
    public void setServiceEnabled(boolean value) { putBool("service_enabled", value); }
    public boolean isAutoUnlockOnApproach() { return getBool("auto_unlock_on_approach", true); }
    public void setAutoUnlockOnApproach(boolean value) { putBool("auto_unlock_on_approach", value); }
    public boolean isAutoLockOnDeparture() { return getBool("auto_lock_on_departure", true); }
    public void setAutoLockOnDeparture(boolean value) { putBool("auto_lock_on_departure", value); }
    public boolean isUnlockCooldownEnabled() { return getBool("unlock_cooldown_enabled", true); }
    public void setUnlockCooldownEnabled(boolean value) { putBool("unlock_cooldown_enabled", value); }
    public int getUnlockCooldownSeconds() { return getInt("unlock_cooldown_seconds", 30); }
    public void setUnlockCooldownSeconds(int value) { putInt("unlock_cooldown_seconds", value); }
    public boolean isLockCooldownEnabled() { return getBool("lock_cooldown_enabled", true); }
    public void setLockCooldownEnabled(boolean value) { putBool("lock_cooldown_enabled", value); }
    public int getLockCooldownSeconds() { return getInt("lock_cooldown_seconds", 30); }
    public void setLockCooldownSeconds(int value) { putInt("lock_cooldown_seconds", value); }
    /** 0 balanced, 1 low latency, 2 low power: the position in ble_scan_mode_options. */
    public int getBleScanMode() { return getInt("ble_scan_mode", 0); }
    public void setBleScanMode(int value) { putInt("ble_scan_mode", value); }
    /** 0 follow system, 1 light, 2 dark. */
    public int getThemeMode() { return getInt(KEY_THEME_MODE, 0); }
    public void setThemeMode(int value) { putInt(KEY_THEME_MODE, value); applyThemeCode(value); }

    // Settings that no screen writes, read at their defaults.
    public boolean isGeofencingEnabled() { return getBool("geofencing_enabled", true); }
    public boolean isDebugLoggingEnabled() { return getBool("debug_logging_enabled", true); }
    public boolean isAutoAcOnUnlock() { return getBool("auto_ac_on_unlock", false); }
    public double getAcTargetTemp() { return getDouble("ac_target_temp", 24.0); }
    public int getAcDuration() { return getInt("ac_duration", 10); }
    /** 2 internal circulation, any other value external. */
    public int getAcCycleMode() { return getInt("ac_cycle_mode", 1); }
    /** 0 or less lets the car choose the fan level. */
    public int getAcWindLevel() { return getInt("ac_wind_level", 0); }
}
