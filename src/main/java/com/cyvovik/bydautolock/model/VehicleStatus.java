/*
 * Holds one vehicle status snapshot, pairing the lock, window and door flags with separate known
 * flags so a default value is not mistaken for a confirmed reading. powerGear and epb start at -1
 * for unknown and speed at zero; isDrivingState and hasValidDrivingState judge driving from gear
 * and speed. isConfirmedUnlocked combines the lock flag with its known flag, and toString prints
 * only battery, range, lock, climate and cabin temperature.
 */
package com.cyvovik.bydautolock.model;

public class VehicleStatus {
    private int batteryPercentage;
    private double drivingRange;
    /**
     * Defaults to false, which reads as unlocked, so it should be read together with
     * lockStateKnown.
     */
    private boolean isLocked;
    private boolean isClimateOn;
    private double interiorTemperature;
    private boolean lockStateKnown = false;  // whether lock state has been confirmed
    /**
     * Starts true before any reading, so windowStateKnown has to be checked before trusting it.
     */
    private boolean windowsClosed = true;
    private boolean windowStateKnown = false; // whether window state has been confirmed
    private boolean doorsClosed = true;
    private boolean doorStateKnown = false;   // whether door state has been confirmed
    private int powerGear = -1;              // -1=unknown, 3=driving
    /**
     * Only stored and returned; nothing here reads it.
     */
    private int epb = -1;                    // -1=unknown
    private double speed = 0.0;

    /** Returns true if the car is in driving state (power ON or in motion). */
    public boolean isDrivingState() {
        // Either signal is enough: gear 3 with speed 0, or any positive speed with gear -1, counts
        // as driving.
        return powerGear == 3 || speed > 0;
    }

    /** Returns true if we have valid readings to judge driving state. */
    public boolean hasValidDrivingState() {
        // Gear -1 with speed 0 means nothing has been read yet; any gear other than -1, including
        // 0, counts as a valid reading.
        return powerGear != -1 || speed > 0;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public double getDrivingRange() {
        return drivingRange;
    }

    public void setDrivingRange(double drivingRange) {
        this.drivingRange = drivingRange;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isLockStateKnown() {
        return lockStateKnown;
    }

    public void setLockStateKnown(boolean lockStateKnown) {
        this.lockStateKnown = lockStateKnown;
    }

    public boolean isWindowsClosed() {
        return windowsClosed;
    }

    public void setWindowsClosed(boolean windowsClosed) {
        this.windowsClosed = windowsClosed;
    }

    public boolean isWindowStateKnown() {
        return windowStateKnown;
    }

    public void setWindowStateKnown(boolean windowStateKnown) {
        this.windowStateKnown = windowStateKnown;
    }

    public boolean isDoorsClosed() {
        return doorsClosed;
    }

    public void setDoorsClosed(boolean doorsClosed) {
        this.doorsClosed = doorsClosed;
    }

    public boolean isDoorStateKnown() {
        return doorStateKnown;
    }

    public void setDoorStateKnown(boolean doorStateKnown) {
        this.doorStateKnown = doorStateKnown;
    }

    public boolean isConfirmedUnlocked() {
        // A never-confirmed lock state returns false, so the default isLocked of false is not
        // reported as unlocked.
        return lockStateKnown && !isLocked;
    }

    public boolean isClimateOn() {
        return isClimateOn;
    }

    public void setClimateOn(boolean climateOn) {
        isClimateOn = climateOn;
    }

    public double getInteriorTemperature() {
        return interiorTemperature;
    }

    public void setInteriorTemperature(double interiorTemperature) {
        this.interiorTemperature = interiorTemperature;
    }

    public int getPowerGear() {
        return powerGear;
    }

    public void setPowerGear(int powerGear) {
        this.powerGear = powerGear;
    }

    public int getEpb() {
        return epb;
    }

    public void setEpb(int epb) {
        this.epb = epb;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        // The door, window, known flags, gear, epb and speed fields are left out of this text.
        return "VehicleStatus{" +
                "batteryPercentage=" + batteryPercentage + '%' +
                ", drivingRange=" + drivingRange + "km" +
                ", isLocked=" + isLocked +
                ", isClimateOn=" + isClimateOn +
                ", interiorTemp=" + interiorTemperature + "°C" +
                '}';
    }
}
