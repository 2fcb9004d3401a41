/*
 * Builds the parameter set for a seat or steering-wheel heat and ventilation command and flattens
 * it into an ordered map. Each factory sets chairType and fills only the fields for its target,
 * and every other field keeps its default. toMap always emits all ten numeric fields in a fixed
 * order, plus chairType when it is set.
 */
package com.cyvovik.bydautolock.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents parameters for seat climate remote control.
 */
public class SeatClimateParams {
    private String chairType;          // "1"=主驾, "2"=副驾, "5"=方向盘
    /**
     * These defaults are sent unchanged unless a factory or setter overrides them.
     */
    private int remoteMode = 1;
    private int mainHeat = 3;
    private int mainVentilation = 0;
    private int copilotHeat = 3;
    private int copilotVentilation = 0;
    private int lrSeatHeatState = 0;
    private int lrSeatVentilationState = 0;
    private int rrSeatHeatState = 0;
    private int rrSeatVentilationState = 0;
    /**
     * The default 3 matches the off value that steeringWheel(false) sets.
     */
    private int steeringWheelHeatState = 3;

    // Factory methods
    public static SeatClimateParams driver(int heatLevel, int ventLevel) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "1";
        // Levels are stored as given, with no range check.
        p.mainHeat = heatLevel;
        p.mainVentilation = ventLevel;
        return p;
    }

    public static SeatClimateParams copilot(int heatLevel, int ventLevel) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "2";
        p.copilotHeat = heatLevel;
        p.copilotVentilation = ventLevel;
        return p;
    }

    public static SeatClimateParams steeringWheel(boolean on) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "5";
        // Example: steeringWheel(true) stores 1, while false stores 3, the same as the default.
        p.steeringWheelHeatState = on ? 1 : 3;  // 1=开, 3=关
        return p;
    }

    // Getters and setters
    public String getChairType() { return chairType; }
    public void setChairType(String v) { this.chairType = v; }
    public int getRemoteMode() { return remoteMode; }
    public void setRemoteMode(int v) { this.remoteMode = v; }
    public int getMainHeat() { return mainHeat; }
    public void setMainHeat(int v) { this.mainHeat = v; }
    public int getMainVentilation() { return mainVentilation; }
    public void setMainVentilation(int v) { this.mainVentilation = v; }
    public int getCopilotHeat() { return copilotHeat; }
    public void setCopilotHeat(int v) { this.copilotHeat = v; }
    public int getCopilotVentilation() { return copilotVentilation; }
    public void setCopilotVentilation(int v) { this.copilotVentilation = v; }
    public int getLrSeatHeatState() { return lrSeatHeatState; }
    public void setLrSeatHeatState(int v) { this.lrSeatHeatState = v; }
    public int getLrSeatVentilationState() { return lrSeatVentilationState; }
    public void setLrSeatVentilationState(int v) { this.lrSeatVentilationState = v; }
    public int getRrSeatHeatState() { return rrSeatHeatState; }
    public void setRrSeatHeatState(int v) { this.rrSeatHeatState = v; }
    public int getRrSeatVentilationState() { return rrSeatVentilationState; }
    public void setRrSeatVentilationState(int v) { this.rrSeatVentilationState = v; }
    public int getSteeringWheelHeatState() { return steeringWheelHeatState; }
    public void setSteeringWheelHeatState(int v) { this.steeringWheelHeatState = v; }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the keys come out in the order they are put
        // below.
        Map<String, Object> m = new LinkedHashMap<>();
        // chairType is left out entirely when null, as on an instance from the no-arg constructor;
        // the numeric fields are always present.
        if (chairType != null) m.put("chairType", chairType);
        // The int fields are boxed to Integer values in the map.
        m.put("remoteMode", remoteMode);
        m.put("mainHeat", mainHeat);
        m.put("mainVentilation", mainVentilation);
        m.put("copilotHeat", copilotHeat);
        m.put("copilotVentilation", copilotVentilation);
        m.put("lrSeatHeatState", lrSeatHeatState);
        m.put("lrSeatVentilationState",lrSeatVentilationState);
        m.put("rrSeatHeatState", rrSeatHeatState);
        m.put("rrSeatVentilationState", rrSeatVentilationState);
        m.put("steeringWheelHeatState", steeringWheelHeatState);
        return m;
    }
}
