/*
 * Keeps one process-wide BydVehicleService, a control PIN and login credentials in static fields,
 * so every caller in the process reads the same values. getInstance builds a service with the
 * China preset on first use unless init ran earlier; the PIN and credentials stay null until their
 * setters are called.
 */
package com.cyvovik.bydautolock.bydapi;

/**
 * Process-level holder for the BydVehicleService singleton
 * and shared credentials.
 */
public class BydServiceHolder {
    private static BydVehicleService instance;
    private static String controlPin;
    private static String username;
    private static String password;

    public static synchronized BydVehicleService getInstance() {
        if (instance == null) {
            instance = new BydVehicleService(BydConfig.china());
        }
        return instance;
    }

    public static synchronized void init(BydConfig config) {
        // Replaces any existing instance outright; a reference obtained from getInstance before
        // this call keeps pointing at the old service.
        instance = new BydVehicleService(config);
    }

    public static void setControlPin(String pin) {
        controlPin = pin;
    }

    public static String getControlPin() {
        return controlPin;
    }

    public static void setCredentials(String u, String p) {
        username = u;
        password = p;
    }

    public static String getUsername() { return username; }
    public static String getPassword() { return password; }
}
