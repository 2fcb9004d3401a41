/*
 * HTTP client for the car maker's cloud. Each call posts a JSON body to a path under BydConfig's
 * base URL on one background thread and hands the parsed reply to its BydApiCallback on the main
 * thread. Login keeps the session tokens, which go with every later request; the vehicle list
 * keeps the first car's metadata. Both are reported to the registered listeners.
 *
 * Protocol: POST {base}/app/account/login {username, password, guest, targetBrand, brandFlag}
 *   -> {userId, signToken, encryToken}; every other call sends {userId, signToken, encryToken}:
 *   /app/vehicle/list -> {vehicles: [{vin, empowerId, permissionStatus, vehicleState, nRealcarId,
 *   energyType}]}; /app/vehicle/status {vin, realtime} -> {battery, rangeKm, doorsLocked,
 *   windowsOpen, powerGear, epb, speed}; /app/vehicle/gps {vin} -> {latitude, longitude, speed,
 *   time}; /app/control/{lock, unlock, closeWindows, engineOff, climateOff, climateOn} {vin, pin}
 *   (climateOn adds temperature, duration, cycleMode, windLevel). Replies are
 *   {"code":0,"data":{...}}, or {"code":n,"message":"..."} when refused; HTTP 401 means the
 *   session expired or was refused.
 */
package com.cyvovik.bydautolock.bydapi;

import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.model.GpsInfo;
import com.cyvovik.bydautolock.model.VehicleStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BydVehicleService {

    /** Told when login issues new tokens and when the cloud refuses the session. */
    public interface SessionListener {
        void onSessionUpdated(String userId, String signToken, String encryToken);

        void onSessionExpired();
    }

    /** Told the car metadata that a vehicle list reply carries. */
    public interface AuthMetadataListener {
        void onAuthMetadata(String empowerId, String permissionStatus, String vehicleState,
                            String nRealcarId, String energyType);
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    private static final int TIMEOUT_MS = 15000;

    private final BydConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "byd-api");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean guestAccount;
    private volatile String userId;
    private volatile String signToken;
    private volatile String encryToken;
    private volatile String empowerId;
    private volatile String permissionStatus;
    private volatile String vehicleState;
    private volatile String nRealcarId;
    private volatile String energyType;
    private volatile SessionListener sessionListener;
    private volatile AuthMetadataListener authMetadataListener;

    public BydVehicleService(BydConfig config) {
        this.config = config;
    }

    public void login(String username, String password, BydApiCallback<String> callback) {
        run(callback, () -> {
            JSONObject data = post("/app/account/login", new JSONObject().put("username", username)
                    .put("password", password).put("guest", guestAccount)
                    .put("targetBrand", config.getTargetBrand()).put("brandFlag", config.getBrandFlag()));
            String uid = data.getString("userId");
            String st = data.getString("signToken");
            String et = data.getString("encryToken");
            userId = uid;
            signToken = st;
            encryToken = et;
            SessionListener l = sessionListener;
            if (l != null) mainHandler.post(() -> l.onSessionUpdated(uid, st, et));
            return uid;
        });
    }

    public void fetchVehicleList(BydApiCallback<List<String>> callback) {
        run(callback, () -> {
            JSONArray cars = post("/app/vehicle/list", signed(null)).getJSONArray("vehicles");
            List<String> vins = new ArrayList<>();
            for (int i = 0; i < cars.length(); i++) vins.add(cars.getJSONObject(i).getString("vin"));
            if (cars.length() > 0) {
                JSONObject car = cars.getJSONObject(0);
                String emp = car.optString("empowerId");
                String perm = car.optString("permissionStatus");
                String state = car.optString("vehicleState");
                String real = car.optString("nRealcarId");
                String energy = car.optString("energyType");
                empowerId = emp;
                permissionStatus = perm;
                vehicleState = state;
                nRealcarId = real;
                energyType = energy;
                AuthMetadataListener l = authMetadataListener;
                if (l != null) mainHandler.post(() -> l.onAuthMetadata(emp, perm, state, real, energy));
            }
            return vins;
        });
    }

    /** realtime asks for a fresh reading rather than the last one the cloud holds. */
    public void fetchVehicleStatus(String vin, boolean realtime, BydApiCallback<VehicleStatus> callback) {
        run(callback, () -> {
            JSONObject d = post("/app/vehicle/status", signed(vin).put("realtime", realtime));
            VehicleStatus s = new VehicleStatus();
            s.setBatteryPercentage(d.getInt("battery"));
            s.setDrivingRange(d.getDouble("rangeKm"));
            s.setLocked(d.getBoolean("doorsLocked"));
            s.setLockStateKnown(true);
            s.setWindowsClosed(!d.getBoolean("windowsOpen"));
            s.setWindowStateKnown(true);
            s.setPowerGear(d.getInt("powerGear"));
            s.setEpb(d.getInt("epb"));
            s.setSpeed(d.getDouble("speed"));
            return s;
        });
    }

    /** Gear, parking brake, speed and lock state, read fresh before a command. */
    public void fetchDrivingState(String vin, BydApiCallback<VehicleStatus> callback) {
        fetchVehicleStatus(vin, true, callback);
    }

    public void fetchGpsInfo(String vin, BydApiCallback<GpsInfo> callback) {
        run(callback, () -> {
            JSONObject d = post("/app/vehicle/gps", signed(vin));
            return new GpsInfo(d.getDouble("latitude"), d.getDouble("longitude"),
                    d.getDouble("speed"), d.getLong("time"));
        });
    }

    public void lock(String vin, String pin, BydApiCallback<Boolean> callback) {
        control("lock", vin, pin, callback);
    }

    public void unlock(String vin, String pin, BydApiCallback<Boolean> callback) {
        control("unlock", vin, pin, callback);
    }

    public void closeWindows(String vin, String pin, BydApiCallback<Boolean> callback) {
        control("closeWindows", vin, pin, callback);
    }

    /** Engine off, which also stops the climate. */
    public void turnOffEngine(String vin, String pin, BydApiCallback<Boolean> callback) {
        control("engineOff", vin, pin, callback);
    }

    /** A null windLevel leaves the fan level to the car. */
    public void startClimate(String vin, double temperature, int duration, int cycleMode,
                             Integer windLevel, String pin, BydApiCallback<Boolean> callback) {
        run(callback, () -> command("climateOn", signed(vin).put("pin", pin).put("temperature", temperature)
                .put("duration", duration).put("cycleMode", cycleMode).putOpt("windLevel", windLevel)));
    }

    public void stopClimate(String vin, String pin, BydApiCallback<Boolean> callback) {
        control("climateOff", vin, pin, callback);
    }

    public void setGuestAccount(boolean guest) { guestAccount = guest; }
    public void setSessionListener(SessionListener listener) { sessionListener = listener; }
    public void setAuthMetadataListener(AuthMetadataListener listener) { authMetadataListener = listener; }

    public void setUserId(String v) { userId = v; }
    public void setSignToken(String v) { signToken = v; }
    public String getSignToken() { return signToken; }
    public void setEncryToken(String v) { encryToken = v; }
    public String getEncryToken() { return encryToken; }
    public void setEmpowerId(String v) { empowerId = v; }
    public String getEmpowerId() { return empowerId; }
    public void setPermissionStatus(String v) { permissionStatus = v; }
    public String getPermissionStatus() { return permissionStatus; }
    public void setVehicleState(String v) { vehicleState = v; }
    public String getVehicleState() { return vehicleState; }
    public void setNRealcarId(String v) { nRealcarId = v; }
    public String getNRealcarId() { return nRealcarId; }
    public void setEnergyType(String v) { energyType = v; }
    public String getEnergyType() { return energyType; }

    private void control(String action, String vin, String pin, BydApiCallback<Boolean> callback) {
        run(callback, () -> command(action, signed(vin).put("pin", pin)));
    }

    /** A command the cloud accepted has been carried out, so its result is true. */
    private Boolean command(String action, JSONObject body) throws Exception {
        post("/app/control/" + action, body);
        return true;
    }

    private JSONObject signed(String vin) throws Exception {
        return new JSONObject().put("userId", userId).put("signToken", signToken)
                .put("encryToken", encryToken).putOpt("vin", vin);
    }

    /** Runs the call on the background thread; its result or failure goes to the main thread. */
    private <T> void run(BydApiCallback<T> callback, Call<T> call) {
        executor.execute(() -> {
            try {
                T result = call.run();
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage(), e));
            }
        });
    }

    /** Posts body to path and returns the reply's data; throws with the refusal's message. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        int status;
        String text;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            text = buf.toString("UTF-8");
            conn.disconnect();
        } catch (IOException e) {
            // AutoLockForegroundService retries failures whose message starts with this prefix.
            throw new IOException("网络错误：" + e.getMessage(), e);
        }
        if (status == 401) {
            SessionListener l = sessionListener;
            if (l != null) mainHandler.post(l::onSessionExpired);
            throw new Exception("HTTP 401：会话已过期");
        }
        if (status != 200) throw new Exception("HTTP " + status);
        JSONObject reply = new JSONObject(text);
        if (reply.optInt("code", -1) != 0) throw new Exception(reply.optString("message", "请求被拒绝"));
        JSONObject data = reply.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }
}
