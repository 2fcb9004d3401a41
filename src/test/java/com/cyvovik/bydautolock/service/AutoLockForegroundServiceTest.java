/*
 * Runs the auto-lock foreground service end to end under Robolectric against a FakeBydCloud:
 * storage is filled as after setup, the shared service holder logs in, and the Settings switch's
 * start Intent is used to build and start the service. Its BLE scan callback is then fed
 * advertisements of the stored device, where a strong signal must unlock the car and a weak one
 * must lock it and then close its windows and stop its engine. The main screen must then show the
 * far state, and the notification's three actions are sent in turn to unlock, lock and stop. The
 * cloud and its base-URL property live for the whole class.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.FakeBydCloud;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivityTest;
import com.cyvovik.bydautolock.ui.SettingsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The auto service from the Settings switch to the stand-in cloud: near unlocks, far runs the lock
 * chain, the main screen shows the state, and the notification unlocks, locks and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLockForegroundServiceTest {
    /**
     * Every advertisement fed by feed() carries this address, the same one stored as the followed
     * device.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The only car on the account; it is stored both as the VIN list and as the selected VIN.
     */
    private static final String VIN = "VIN0000000000001";
    private static FakeBydCloud cloud;

    /** Before the application starts, so its service holder is built against the stand-in. */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = FakeBydCloud.start(0);
        cloud.addAccount("driver", "secret", "123456", VIN);
        System.setProperty("bydapi.baseUrl", cloud.getBaseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        // Cleared after the class so other test classes are not pointed at this stopped cloud.
        System.clearProperty("bydapi.baseUrl");
        cloud.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 40 rounds, each advancing looper time by 500 ms and sleeping 20 ms of real time so
        // replies from other threads can be posted; about 20 s of looper time in all. It returns
        // quietly on timeout, and callers assert afterwards.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /**
     * Advertisements of the stored device every half second of looper time. The service times its
     * confirmations by the wall clock, so each also waits a tenth of a second for real.
     */
    private static void feed(BluetoothAdapter adapter, ScanCallback callback, int rssi, BooleanSupplier done)
            throws InterruptedException {
        // At most 80 advertisements, that is 40 s of looper time and about 8 s of wall time,
        // stopping as soon as done holds.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            callback.onScanResult(1, SettingBluetoothActivityTest.result(adapter, MAC, rssi));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    @Test
    public void settingsSwitchStartsServiceThatUnlocksNearAndLocksFar() throws Exception {
        BydAutoLockApplication app = (BydAutoLockApplication) RuntimeEnvironment.getApplication();
        StorageManager storage = app.getStorageManager();
        // Storage is filled as a finished setup would leave it: credentials, PIN, one VIN listed
        // and selected, and the device MAC.
        storage.setHasCredentials(true);
        storage.setUsername("driver");
        storage.setPassword("secret");
        storage.setPin("123456");
        storage.setVins(VIN);
        storage.setSelectedVin(VIN);
        storage.setDeviceMac(MAC);
        // Scan, connect, location and notification permissions are granted up front, and the
        // adapter is then enabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        boolean[] loggedIn = {false};
        // loggedIn is a one-element array so the anonymous callback can set it; idleUntil runs the
        // looper until the reply arrives.
        BydServiceHolder.getInstance().login("driver", "secret", new BydApiCallback<String>() {
            @Override public void onSuccess(String userId) { loggedIn[0] = true; }
            @Override public void onError(String message, Exception e) { }
        });
        idleUntil(() -> loggedIn[0]);
        assertTrue(loggedIn[0]);
        FakeBydCloud.Car car = cloud.car(VIN);
        // The car starts locked so the unlock on approach shows up as a change.
        car.doorsLocked = true;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click only requests the start; Robolectric records the Intent, and the service is
        // then built from that same Intent and started through the controller.
        settings.findViewById(R.id.switch_service_settings).performClick();
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(AutoLockForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<AutoLockForegroundService> controller =
                Robolectric.buildService(AutoLockForegroundService.class, started).create().startCommand(0, 1);
        // The looper is run until the scanner holds a callback, and the first one is taken as the
        // service's.
        idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // A strong -45 dBm signal is fed until the cloud's car is unlocked.
        feed(adapter, callback, -45, () -> !car.doorsLocked);
        assertFalse(car.doorsLocked);

        // Windows open and engine on give the lock chain something to close and stop.
        car.windowsOpen = true;
        car.engineOn = true;
        // A weak -95 dBm signal is fed until the doors lock; the window and engine changes may
        // land later, hence the extra wait.
        feed(adapter, callback, -95, () -> car.doorsLocked);
        idleUntil(() -> !car.windowsOpen && !car.engineOn);
        assertTrue(car.doorsLocked);
        assertFalse(car.windowsOpen);
        assertFalse(car.engineOn);

        // A fresh main screen built after the far lock must show the far zone and the telemetry
        // card.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.zone_state_far), ((TextView) main.findViewById(R.id.tv_proximity_state)).getText().toString());
        TextView serviceDesc = main.findViewById(R.id.tv_service_desc);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_telemetry_card).getVisibility());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is used; its actions are sent in the order unlock, lock, stop, as
        // the assertion after each send shows.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        notification.actions[0].actionIntent.send();
        idleUntil(() -> !car.doorsLocked);
        assertFalse(car.doorsLocked);
        notification.actions[1].actionIntent.send();
        idleUntil(() -> car.doorsLocked);
        assertTrue(car.doorsLocked);
        notification.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop action makes the service stop itself and clear the stored enabled flag; after
        // the controller destroys it, the main screen reads the inactive text.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(storage.isServiceEnabled());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.service_inactive), serviceDesc.getText().toString());

        // The geofence's 3 minute fast-scan timer must not start scanning again once stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // An empty set also shows the callback taken earlier is no longer registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
