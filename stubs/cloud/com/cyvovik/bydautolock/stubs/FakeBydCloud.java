/*
 * Stand-in for the car maker's cloud, which can't be had here. A small HTTP server on the
 * loopback address that speaks the JSON protocol of bydapi.BydVehicleService (see its top
 * comment). It keeps accounts (password, control PIN, VINs, latest login's brand values), the
 * sessions issued at login and each car's state, answers every call from that state and changes
 * it on control commands. It refuses a login without brand values, a wrong password, a wrong PIN,
 * a VIN not on the account, and (HTTP 401) an unknown or expired token. Tests and the launcher
 * start it, add accounts and point the app at it with the
 * system property bydapi.baseUrl = getBaseUrl().
 */
package com.cyvovik.bydautolock.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FakeBydCloud {

    /** One car's state; tests read and set the fields directly. */
    public static class Car {
        public volatile boolean doorsLocked = true;
        public volatile boolean windowsOpen;
        public volatile boolean engineOn;
        public volatile boolean climateOn;
        public volatile double climateTemp = 22;
        public volatile double latitude = 22.5431;
        public volatile double longitude = 114.0579;
        /** km/h; above 0 the car reports itself as driving. */
        public volatile double speed;
        public volatile long gpsTime = System.currentTimeMillis();
        public volatile int battery = 80;
        public volatile double rangeKm = 400;
        public volatile String energyType = "EV";
        final int id;

        Car(int id) {
            this.id = id;
        }
    }

    private static class Account {
        final String password;
        final String pin;
        final String userId;
        final List<String> vins;
        /** "targetBrand/brandFlag" of the latest login. */
        String loginBrand;

        Account(String password, String pin, String userId, List<String> vins) {
            this.password = password;
            this.pin = pin;
            this.userId = userId;
            this.vins = vins;
        }
    }

    private static class Session {
        final Account account;
        final String encryToken;
        final boolean guest;

        Session(Account account, String encryToken, boolean guest) {
            this.account = account;
            this.encryToken = encryToken;
            this.guest = guest;
        }
    }

    /** A refused call: the HTTP status and the reply's code and message. */
    private static class Refused extends Exception {
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Car> cars = new HashMap<>();
    /** Keyed by sign token. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer server;

    private FakeBydCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the loopback address; port 0 picks a free one. */
    public static FakeBydCloud start(int port) throws IOException {
        return new FakeBydCloud(port);
    }

    public String getBaseUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    /** Adds an account owning the given cars; a VIN seen for the first time gets a new car. */
    public synchronized void addAccount(String username, String password, String pin, String... vins) {
        for (String vin : vins) cars.computeIfAbsent(vin, v -> new Car(cars.size() + 1));
        accounts.put(username, new Account(password, pin,
                String.valueOf(100000 + accounts.size() + 1), Arrays.asList(vins)));
    }

    /** The car's live state, or null for an unknown VIN. */
    public synchronized Car car(String vin) {
        return cars.get(vin);
    }

    /** "targetBrand/brandFlag" that the account's latest login sent, or null before one. */
    public synchronized String loginBrand(String username) {
        Account account = accounts.get(username);
        return account == null ? null : account.loginBrand;
    }

    /** Drops every issued session, so the next call with its tokens gets the expired reply. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                request = new JSONObject(buf.toString("UTF-8"));
            }
            JSONObject data;
            synchronized (this) {
                data = answer(exchange.getRequestURI().getPath(), request);
            }
            reply = new JSONObject().put("code", 0).put("data", data);
        } catch (Refused r) {
            status = r.status;
            reply = error(r.code, r.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error(400, "bad request: " + e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply's data for one call, changing the state as the call asks. */
    private JSONObject answer(String path, JSONObject req) throws Exception {
        if (path.equals("/app/account/login")) {
            Account account = accounts.get(req.optString("username"));
            if (account == null || !account.password.equals(req.optString("password"))) {
                throw new Refused(200, 1001, "wrong username or password");
            }
            account.loginBrand = req.getString("targetBrand") + "/" + req.getString("brandFlag");
            String signToken = UUID.randomUUID().toString();
            String encryToken = UUID.randomUUID().toString();
            sessions.put(signToken, new Session(account, encryToken, req.optBoolean("guest")));
            return new JSONObject().put("userId", account.userId)
                    .put("signToken", signToken).put("encryToken", encryToken);
        }

        Session session = sessions.get(req.optString("signToken"));
        if (session == null || !session.encryToken.equals(req.optString("encryToken"))
                || !session.account.userId.equals(req.optString("userId"))) {
            throw new Refused(401, 401, "session expired");
        }
        if (path.equals("/app/vehicle/list")) {
            JSONArray list = new JSONArray();
            for (String vin : session.account.vins) {
                Car car = cars.get(vin);
                list.put(new JSONObject().put("vin", vin)
                        .put("empowerId", "E" + car.id)
                        .put("permissionStatus", session.guest ? "guest" : "owner")
                        .put("vehicleState", car.engineOn ? "on" : "off")
                        .put("nRealcarId", String.valueOf(car.id))
                        .put("energyType", car.energyType));
            }
            return new JSONObject().put("vehicles", list);
        }

        String vin = req.optString("vin");
        if (!session.account.vins.contains(vin)) throw new Refused(200, 1002, "unknown VIN");
        Car car = cars.get(vin);
        switch (path) {
            case "/app/vehicle/status":
                return new JSONObject().put("battery", car.battery).put("rangeKm", car.rangeKm)
                        .put("doorsLocked", car.doorsLocked).put("windowsOpen", car.windowsOpen)
                        // Gear 3 is driving; parked cars report gear 1 with the parking brake on.
                        .put("powerGear", car.speed > 0 ? 3 : 1).put("epb", car.speed > 0 ? 0 : 1)
                        .put("speed", car.speed);
            case "/app/vehicle/gps":
                return new JSONObject().put("latitude", car.latitude).put("longitude", car.longitude)
                        .put("speed", car.speed).put("time", car.gpsTime);
            default:
                break;
        }

        if (!path.startsWith("/app/control/")) throw new Refused(404, 404, "no such call: " + path);
        if (!session.account.pin.equals(req.optString("pin"))) throw new Refused(200, 1003, "wrong PIN");
        switch (path.substring("/app/control/".length())) {
            case "lock":
                car.doorsLocked = true;
                break;
            case "unlock":
                car.doorsLocked = false;
                break;
            case "closeWindows":
                car.windowsOpen = false;
                break;
            case "engineOff":
                car.engineOn = false;
                car.climateOn = false;
                break;
            case "climateOn":
                car.climateOn = true;
                car.climateTemp = req.getDouble("temperature");
                break;
            case "climateOff":
                car.climateOn = false;
                break;
            default:
                throw new Refused(404, 404, "no such call: " + path);
        }
        return new JSONObject();
    }
}
