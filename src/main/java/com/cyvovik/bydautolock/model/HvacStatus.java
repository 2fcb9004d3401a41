/*
 * Holds one climate-control reading: cabin, outside and target temperatures, the AC flag, fan
 * level and two coded modes. Only toString interprets the codes, turning cycleMode and
 * airConditioningMode into readable names.
 */
package com.cyvovik.bydautolock.model;

public class HvacStatus {
    private double interiorTemperature;
    private double exteriorTemperature;
    private double targetTemperature;
    private boolean isAcOn;
    /**
     * Stored as given; no range is checked or decoded anywhere here.
     */
    private int windLevel;
    private int cycleMode; // 2 = INTERNAL, others = EXTERNAL
    private int airConditioningMode; // 1 = AUTO, 2 = MANUAL

    public double getInteriorTemperature() {
        return interiorTemperature;
    }

    public void setInteriorTemperature(double interiorTemperature) {
        this.interiorTemperature = interiorTemperature;
    }

    public double getExteriorTemperature() {
        return exteriorTemperature;
    }

    public void setExteriorTemperature(double exteriorTemperature) {
        this.exteriorTemperature = exteriorTemperature;
    }

    public double getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(double targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public boolean isAcOn() {
        return isAcOn;
    }

    public void setAcOn(boolean acOn) {
        isAcOn = acOn;
    }

    public int getWindLevel() {
        return windLevel;
    }

    public void setWindLevel(int windLevel) {
        this.windLevel = windLevel;
    }

    public int getCycleMode() {
        return cycleMode;
    }

    public void setCycleMode(int cycleMode) {
        // No check on the code; any int is accepted and only toString maps it.
        this.cycleMode = cycleMode;
    }

    public int getAirConditioningMode() {
        return airConditioningMode;
    }

    public void setAirConditioningMode(int airConditioningMode) {
        // Accepts any int; values other than 1 and 2 print as UNKNOWN.
        this.airConditioningMode = airConditioningMode;
    }

    @Override
    public String toString() {
        return "HvacStatus{" +
                "interiorTemp=" + interiorTemperature + "°C" +
                ", exteriorTemp=" + exteriorTemperature + "°C" +
                ", targetTemp=" + targetTemperature + "°C" +
                ", isAcOn=" + isAcOn +
                ", windLevel=" + windLevel +
                ", cycleMode=" + (cycleMode == 2 ? "INTERNAL" : "EXTERNAL") +
                ", airConditioningMode=" + (airConditioningMode == 1 ? "AUTO" : (airConditioningMode == 2 ? "MANUAL" : "UNKNOWN")) +
                '}';
    }
}
