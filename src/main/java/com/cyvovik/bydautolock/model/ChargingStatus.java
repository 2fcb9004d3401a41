/*
 * Plain holder for one charging reading: charging and plug flags, remaining time split into hours
 * and minutes, charge rate and battery percent. getTimeToFullMinutes folds the two time parts into
 * a single minute count, and toString prints the fields with kW and % units.
 */
package com.cyvovik.bydautolock.model;

public class ChargingStatus {
    private boolean isCharging;
    private boolean isConnected;
    private int remainingHours;
    private int remainingMinutes;
    private double chargeRate;
    private int batteryPercentage;

    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int getRemainingHours() {
        return remainingHours;
    }

    public void setRemainingHours(int remainingHours) {
        this.remainingHours = remainingHours;
    }

    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    public void setRemainingMinutes(int remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }

    public double getChargeRate() {
        return chargeRate;
    }

    public void setChargeRate(double chargeRate) {
        this.chargeRate = chargeRate;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public int getTimeToFullMinutes() {
        // A negative value in either part is treated as unknown and gives -1 instead of a mixed
        // total.
        if (remainingHours < 0 || remainingMinutes < 0) return -1;
        // Example: 1 h 25 min gives 1 * 60 + 25 = 85 minutes.
        return remainingHours * 60 + remainingMinutes;
    }

    @Override
    public String toString() {
        // Prints the raw hour and minute fields, so an unknown negative part shows as-is rather
        // than as -1.
        return "ChargingStatus{" +
                "isCharging=" + isCharging +
                ", isConnected=" + isConnected +
                ", remainingTime=" + remainingHours + "h " + remainingMinutes + "m" +
                ", chargeRate=" + chargeRate + "kW" +
                ", battery=" + batteryPercentage + "%" +
                '}';
    }
}
