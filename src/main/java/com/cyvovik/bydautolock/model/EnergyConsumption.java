/*
 * Holds one energy reading: odometer and instant power as numbers, and the average and recent 50
 * km consumption as preformatted strings that are stored and printed unchanged. toString labels
 * the odometer in km and the power in W.
 */
package com.cyvovik.bydautolock.model;

public class EnergyConsumption {
    private double odometer;
    private double instantPower;
    /**
     * Kept as text, so no arithmetic happens here; an unset value prints as null in toString.
     */
    private String avgEnergyConsumption;
    private String recent50kmEnergy;

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public double getInstantPower() {
        return instantPower;
    }

    public void setInstantPower(double instantPower) {
        this.instantPower = instantPower;
    }

    public String getAvgEnergyConsumption() {
        return avgEnergyConsumption;
    }

    public void setAvgEnergyConsumption(String avgEnergyConsumption) {
        this.avgEnergyConsumption = avgEnergyConsumption;
    }

    public String getRecent50kmEnergy() {
        return recent50kmEnergy;
    }

    public void setRecent50kmEnergy(String recent50kmEnergy) {
        this.recent50kmEnergy = recent50kmEnergy;
    }

    @Override
    public String toString() {
        return "EnergyConsumption{" +
                "odometer=" + odometer + "km" +
                ", instantPower=" + instantPower + "W" +
                ", avgConsumption='" + avgEnergyConsumption + '\'' +
                ", recent50km='" + recent50kmEnergy + '\'' +
                '}';
    }
}
